/*
 * Reacts to each brush-size slider move by pushing the editor's current brush size to its sketch
 * view, as eraser size in eraser mode and as brush size otherwise, then saving the width and
 * redrawing the slider thumb.
 */
package app.crop;

import android.widget.SeekBar;

public final class BrushSizeListener implements SeekBar.OnSeekBarChangeListener {

    public final DrawToolView editor;

    public BrushSizeListener(DrawToolView editor) {
        this.editor = editor;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (editor.sketchView != null)  {
            // The size comes from the editor, not from the progress argument.
            float absoluteSize = editor.getBrushSize();
            if (editor.sketchView.eraserMode) {
                editor.sketchView.setEraserSize(absoluteSize);
            } else {
                editor.sketchView.setBrushSize(absoluteSize);
            }
        }
        editor.saveBrushWidth();

        ProgressThumbDrawable thumb = editor.sliderDrawable;
        // Maps progress 0–100 to the thumb's 0–1 fraction, so 45 gives 0.45.
        thumb.progress = Math.max(0f, Math.min(1f, editor.brushSizeBar.getProgress() / 100f));
        thumb.invalidateSelf();
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
