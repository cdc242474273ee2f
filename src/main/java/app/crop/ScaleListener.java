/*
 * Pinch handler that scales the zoom view's matrix about the gesture focus, keeps the scale
 * between the view's minScale and 5, then re-clamps the position and applies the matrix.
 */
package app.crop;

import android.view.ScaleGestureDetector;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final ZoomImageView zoomView;

    public ScaleListener(ZoomImageView view) {
        this.zoomView = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        final float MAX_SCALE = 5.0f;
        float factor = detector.getScaleFactor();
        float currentScale = this.zoomView.getScale();
        float newScale = currentScale * factor;
        // The factor is replaced so the product lands on the limit: at scale 4 a factor of 1.5
        // would reach 6, so the factor becomes 5 / 4 = 1.25.
        if (newScale < this.zoomView.minScale) {
            factor = this.zoomView.minScale / currentScale;
        } else if (newScale > MAX_SCALE) {
            factor = MAX_SCALE / currentScale;
        }
        this.zoomView.matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        this.zoomView.centerImage();
        this.zoomView.setImageMatrix(this.zoomView.matrix);
        return true;
    }
}
