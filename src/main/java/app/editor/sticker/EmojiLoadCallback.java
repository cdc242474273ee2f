package app.editor.sticker;

import androidx.emoji2.text.EmojiCompat;

/**
 * Clears a text sticker's formatted text once EmojiCompat has loaded, so the next draw formats
 * it again with emoji spans.
 */
public final class EmojiLoadCallback extends EmojiCompat.InitCallback {

    public final TextSticker sticker;

    public EmojiLoadCallback(TextSticker sticker) {
        this.sticker = sticker;
    }

    @Override
    public void onInitialized() {
        sticker.displayText = null;
        sticker.layout = null;
    }

    @Override
    public void onFailed(Throwable throwable) {
        // The plain text keeps being used.
    }
}
