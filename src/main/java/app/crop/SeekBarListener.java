/*
 * Handles changes to a ContrastTool's contrast slider. It refreshes the signed label, shows the
 * compare button only when the bar is away from 50, and reapplies the filter. It reads
 * holder.contrastBar rather than the progress argument, and it runs for programmatic changes too,
 * since fromUser is never checked.
 */
package app.crop;

import android.view.View;
import android.widget.SeekBar;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final ContrastTool holder;
    public SeekBarListener(ContrastTool tool) { holder = tool; }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        holder.contrastValueText.setText(BitmapUtils.formatProgressLabel(holder.contrastBar.getProgress()));
        if (holder.contrastBar.getProgress() == 50) {
            holder.showOriginalButton.setVisibility(View.GONE);
        } else {
            holder.showOriginalButton.setVisibility(View.VISIBLE);
        }
        holder.applyContrastFilter();
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
