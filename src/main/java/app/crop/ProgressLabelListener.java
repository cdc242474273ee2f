/*
 * On each warmth slider change, shows the new value in the label, hides the show-original button
 * at the neutral value 50 and shows it at any other value, then reapplies the warmth filter.
 */
package app.crop;

import android.view.View;
import android.widget.SeekBar;

public final class ProgressLabelListener implements SeekBar.OnSeekBarChangeListener {

    public final WarmthToolView panel;

    public ProgressLabelListener(WarmthToolView panel) {
        this.panel = panel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        panel.warmthValueText.setText(BitmapUtils.formatProgressLabel(panel.warmthBar.getProgress()));
        int val = panel.warmthBar.getProgress();
        // Only exactly 50 hides the button; 49 or 51 show it.
        if (val == 50) {
            panel.showOriginalButton.setVisibility(View.GONE);
        } else {
            panel.showOriginalButton.setVisibility(View.VISIBLE);
        }
        panel.applyWarmthFilter();
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
