package app.crop;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * On a double tap, zooms from the minimum scale to a scale of 1 around the tapped point,
 * or otherwise fits the image back to the view. Always consumes the gesture.
 */
public final class DoubleTapZoomListener extends GestureDetector.SimpleOnGestureListener {
        public final ZoomImageView zoomView;

        public DoubleTapZoomListener(ZoomImageView zoomView) {
            this.zoomView = zoomView;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            ZoomImageView zoom = zoomView;
            float x = e.getX();
            float y = e.getY();

            // Returns true even when nothing is done, so the double tap is still consumed.
            if (zoom.released || zoom.matrix == null || zoom.getDrawable() == null) return true;

            float current = zoom.getScale();
            // A tolerance of 0.01 absorbs float drift in the matrix scale.
            boolean atMinimum = Math.abs(current - zoom.minScale) < 0.01f;

            if (atMinimum) {
                // This factor brings the scale to 1. For example, at a minimum of 0.25 it is 4.
                float factor = 1f / current;
                zoom.matrix.postScale(factor, factor, x, y);
                // Recentered after scaling around the tap point.
                zoom.centerImage();
                zoom.setImageMatrix(zoom.matrix);
            } else {
                zoom.fitToView();
            }

            return true;
        }
    }
