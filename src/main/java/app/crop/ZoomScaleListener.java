/*
 * Pinch handler that scales the SketchImageView's image matrix around the gesture focus. The scale
 * is clamped between the view's fitScale and 5, then the image is recentered and the matrix
 * reapplied.
 */
package app.crop;

import android.view.ScaleGestureDetector;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final SketchImageView zoomView;

    public ZoomScaleListener(SketchImageView zoomView) {
        this.zoomView = zoomView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        float currentScale = zoomView.getScale();
        float newScale = currentScale * scaleFactor;

        float minScale = zoomView.fitScale;
        float maxScale = 5.0f;

        // Example: at scale 4, a factor of 1.5 would give 6, so the factor becomes 5 / 4 = 1.25
        // and the scale lands exactly on 5.
        if (newScale < minScale) {
            scaleFactor = minScale / currentScale;
        } else if (newScale > maxScale) {
            scaleFactor = maxScale / currentScale;
        }

        zoomView.imageMatrix.postScale(
                scaleFactor,
                scaleFactor,
                detector.getFocusX(),
                detector.getFocusY()
        );

        zoomView.centerImage();
        zoomView.setImageMatrix(zoomView.imageMatrix);
        // Returning true tells the detector the step was consumed, so the next factor is measured
        // from this point.
        return true;
    }
}
