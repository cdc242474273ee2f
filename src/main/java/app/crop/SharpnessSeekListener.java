/*
 * Slider listener for SharpenTool. On every change it saves the setting and updates the label, but
 * it defers the costly applySharpness call with a 100 ms debounce on the tool's handler. Releasing
 * the thumb cancels any pending call and applies the sharpness at once.
 */
package app.crop;

import android.widget.SeekBar;

public final class SharpnessSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final SharpenTool controller;

    public SharpnessSeekListener(SharpenTool controller) {
        this.controller = controller;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        controller.saveSharpness();
        // The label is one higher than the progress, so progress 0 shows 1.
        int displayValue = controller.sharpnessBar.getProgress() + 1;
        controller.valueText.setText(String.valueOf(displayValue));

        if (controller.pendingRunnable != null) {
            controller.handler.removeCallbacks(controller.pendingRunnable);
        }

        // Debounce: apply the sharpness only after the slider rests briefly.
        controller.pendingRunnable = controller::applySharpness;
        controller.handler.postDelayed(controller.pendingRunnable, 100L);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (controller.handler != null && controller.pendingRunnable != null) {
            controller.handler.removeCallbacks(controller.pendingRunnable);
        }
        controller.applySharpness();
    }
}
