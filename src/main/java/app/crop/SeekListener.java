/*
 * On every progress change, user-driven or not, saves the bar's progress as the selected filter's
 * intensity and then refreshes the blended preview.
 */
package app.crop;

import android.widget.SeekBar;

public final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    public final FilterToolView owner;

    public SeekListener(FilterToolView owner){
        this.owner = owner;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        FilterToolView.saveFilterIntensity(owner.selectedIndex, owner.intensitySeekBar.getProgress());
        owner.blendFilteredPreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
