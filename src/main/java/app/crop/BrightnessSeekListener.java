/*
 * Forwards brightness slider changes to its tool. Each progress change refreshes the value label,
 * toggles the show-original button and then reapplies brightness, in that order.
 */
package app.crop;

import android.view.View;
import android.widget.SeekBar;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final BrightnessTool tool;

    public BrightnessSeekListener(BrightnessTool tool) {
        this.tool = tool;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        BrightnessTool brightnessTool = this.tool;
        brightnessTool.valueText.setText(BitmapUtils.formatProgressLabel(brightnessTool.brightnessBar.getProgress()));
        // Progress 50 counts as unchanged, so the compare-to-original button is hidden there and
        // shown for any other value.
        if (brightnessTool.brightnessBar.getProgress() == 50) {
            brightnessTool.originalButton.setVisibility(View.GONE);
        } else {
            brightnessTool.originalButton.setVisibility(View.VISIBLE);
        }
        this.tool.applyBrightness();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
