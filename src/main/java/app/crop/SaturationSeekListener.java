/*
 * Slider listener for the saturation tool. Each progress change relabels the value, shows the
 * original-image button unless the bar sits at 50, and reapplies the live colour filter to the
 * preview.
 */
package app.crop;

import android.view.View;
import android.widget.SeekBar;

public final class SaturationSeekListener implements SeekBar.OnSeekBarChangeListener {
        public final SaturationToolView owner;

        public SaturationSeekListener(SaturationToolView owner) {
            this.owner = owner;
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            owner.valueText.setText(BitmapUtils.formatProgressLabel(owner.saturationBar.getProgress()));
            if (owner.saturationBar.getProgress() == 50) {
                owner.originalImageButton.setVisibility(View.GONE);
            } else {
                owner.originalImageButton.setVisibility(View.VISIBLE);
            }
            // Only the on-screen filter changes here; the full-resolution bitmap is rendered
            // later, when OK is pressed.
            owner.applySaturationFilter();
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {}
    }
