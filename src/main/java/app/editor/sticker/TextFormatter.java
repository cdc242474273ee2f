package app.editor.sticker;

import androidx.emoji2.text.EmojiCompat;

/**
 * Adds emoji spans to sticker text when EmojiCompat is ready.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /**
     * Nothing to prepare; safe to call any number of times.
     */
    public static void init() {
    }

    public static CharSequence format(CharSequence s) {
        if (s == null) return "";
        try {
            EmojiCompat e = EmojiCompat.get();
            if (e.getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) return e.process(s);
        } catch (Throwable ignore) {
            // EmojiCompat is not set up: plain text.
        }
        return s;
    }
}
