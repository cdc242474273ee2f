/*
 * Applies the glow seek bar to the selected text sticker's shadow color, radius and enabled state,
 * redraws the sticker view, and asks the owner to store the width.
 */
package app.crop;

import android.widget.SeekBar;

import app.editor.sticker.TextSticker;

public final class StickerGlowSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextToolView owner;

    public StickerGlowSeekListener(TextToolView owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (owner.stickerView != null) {
            // The current sticker is cast to TextSticker, so this listener expects only text
            // stickers to be selected.
            TextSticker sticker = (TextSticker) owner.stickerView.getCurrentSticker();

            if (sticker != null) {
                int color = owner.glowColorPicker.getColor();
                // The width comes from the owner, not from the progress argument.
                float width = owner.getGlowWidthValue();

                sticker.shadowColor = color;
                sticker.shadowRadius = width;
                // A width of 0 turns the shadow off, and any other value turns it on.
                sticker.shadowEnabled = width != 0;
                owner.stickerView.invalidate();
            }
        }

        // Runs even when no sticker or sticker view exists.
        owner.saveGlowWidth();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
