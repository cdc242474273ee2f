/*
 * Keeps a VignetteToolView in step with its vignette seek bar. On every progress change, whether
 * from the user or from code, it refreshes the value label, shows the show-original button for any
 * value but 50, saves the progress and, while the preview bitmap is usable, re-renders the
 * vignette preview.
 */
package app.crop;

import android.view.View;
import android.widget.SeekBar;

public final class VignetteSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final VignetteToolView tool;

    public VignetteSeekBarListener(VignetteToolView tool) {
        this.tool = tool;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The value is read back from the tool's own seek bar, not taken from the callback's
        // progress argument.
        int p = tool.vignetteSeekBar.getProgress();
        tool.valueText.setText(BitmapUtils.formatProgressLabel(p));
        if (p == 50) {
            tool.showOriginalButton.setVisibility(View.GONE);
        } else {
            tool.showOriginalButton.setVisibility(View.VISIBLE);
        }
        tool.saveVignetteProgress();
        // Same work as updatePreview: re-render the preview and drop a drawable saved by an
        // earlier show-original press.
        if (tool.previewBitmap != null && !tool.previewBitmap.isRecycled()) {
            tool.editorImage.setImageBitmap(tool.createVignetteBitmap(tool.previewBitmap, p));
            tool.savedDrawable = null;
        }
    }

    /**
     * Touch start and stop need no work, because each change is handled as it arrives.
     */
    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
