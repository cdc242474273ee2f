/*
 * Double-tap handler that edits the sketch view's image matrix directly, then has the view
 * re-clamp and apply it. Every double tap is consumed, whichever branch runs.
 */
package app.crop;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    public final SketchImageView zoomView;

    public DoubleTapListener(SketchImageView view) {
        this.zoomView = view;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        SketchImageView view = this.zoomView;
        float focusX = e.getX();
        float focusY = e.getY();
        float currentScale = view.getScale();
        // At the fitted scale, zoom to 1:1 around the tap point; otherwise fit again
        if (Math.abs(currentScale - view.fitScale) < 0.01f) {
            // Scaling by the reciprocal brings the scale to exactly 1: a fitted scale of 0.4 gives
            // a factor of 2.5, and 0.4 × 2.5 = 1.
            float factor = 1.0f / currentScale;
            view.imageMatrix.postScale(factor, factor, focusX, focusY);
            view.centerImage();
            view.setImageMatrix(view.imageMatrix);
            return true;
        }
        view.fitToView();
        return true;
    }
}
