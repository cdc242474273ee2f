/*
 * Whenever any of ColorAdjustView's seek bars changes, by the user or from code, refreshes the
 * value labels first and then reapplies the color matrix. Touch start and stop do nothing.
 */
package app.crop;

import android.widget.SeekBar;

public final class ToolSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final ColorAdjustView owner;

    public ToolSeekListener(ColorAdjustView owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        owner.updateValueLabels();
        owner.applyColorMatrix();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
