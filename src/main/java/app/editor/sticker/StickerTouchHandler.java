/*
 * Turns single-finger move events into a combined scale and rotation of the view's handled
 * sticker. It compares the touch's distance and angle from the view's midPoint with the
 * oldDistance and oldRotation stored for the gesture. Each move rebuilds moveMatrix from
 * downMatrix and writes it into the sticker's matrix, so those gesture fields must already hold
 * the starting values. rotationStarted and rotationOffset carry the rotation dead zone across
 * moves.
 */
package app.editor.sticker;

import android.view.MotionEvent;

/**
 * {@link StickerTouchListener} that scales and rotates the handled sticker
 * around the gesture mid point while the finger moves.
 */
public final class StickerTouchHandler implements StickerTouchListener {

    @Override
    public void onSingleTap(StickerView view, MotionEvent event) {
        if (view.getOnStickerOperationListener() != null) {
            view.getCurrentSticker();
        }
    }

    @Override
    public void onTouchDown(StickerView view, MotionEvent event) {
        // no-op
    }

    @Override
    public void onTouchMove(StickerView view, MotionEvent event) {
        Sticker sticker = view.handlingSticker;
        if (sticker == null) return;

        float newDistance = calculateDistance(view.midPoint.x, view.midPoint.y, event.getX(), event.getY());

        float newRotation = calculateRotation(view.midPoint.x, view.midPoint.y, event.getX(), event.getY());

        // Restart from the gesture's starting matrix so each move applies the total change since
        // touch down instead of compounding on the previous move.
        view.moveMatrix.set(view.downMatrix);

        // For example, a finger that moves from 100 to 150 px away from the mid point gives a
        // factor of 1.5.
        float scaleFactor = newDistance / view.oldDistance;

        sticker.getBoundPoints(view.bitmapPoints);
        // The eight floats are four corner x/y pairs; bounds is mapped in place, so bitmapPoints
        // keeps the unmapped corners.
        System.arraycopy(view.bitmapPoints, 0, view.bounds, 0, 8);

        view.downMatrix.mapPoints(view.bounds);

        // Keep the sticker's top edge from shrinking below the minimum width
        float[] p = view.bounds;
        float dx = p[0] - p[2];
        float dy = p[1] - p[3];
        float width = (float) Math.sqrt(dy * dy + dx * dx);
        // For example, an edge 200 px wide scaled by 0.2 gives 40; with a 50 px minimum the factor
        // becomes 0.25, which leaves the edge exactly at the minimum.
        if (width * scaleFactor < view.minStickerWidth) {
            scaleFactor = view.minStickerWidth / width;
        }

        view.moveMatrix.postScale(scaleFactor, scaleFactor, view.midPoint.x, view.midPoint.y);

        float degreeDiff = newRotation - view.oldRotation;
        // Wrap the difference into -180..180 so crossing the atan2 seam turns the short way; for
        // example, 350 becomes -10.
        while (degreeDiff > 180) {
            degreeDiff -= 360;
        }
        while (degreeDiff < -180) {
            degreeDiff += 360;
        }
        // Rotation only starts once the gesture has turned more than 10 degrees
        if (!view.rotationStarted && Math.abs(degreeDiff) > 10) {
            view.rotationStarted = true;
            // The offset removes the 10 degree dead zone, so a first difference of 12 rotates by 2
            // rather than jumping straight to 12.
            view.rotationOffset = Math.signum(degreeDiff) * 10;
        }
        if (view.rotationStarted) {
            degreeDiff -= view.rotationOffset;
            view.moveMatrix.postRotate(degreeDiff, view.midPoint.x, view.midPoint.y);
        }
        sticker.matrix.set(view.moveMatrix);
    }

    private static float calculateRotation(float x1, float y1, float x2, float y2) {
        // Angle in degrees, from -180 to 180, of the vector that points from the touch to the mid
        // point.
        return (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
    }

    private static float calculateDistance(float x1, float y1, float x2, float y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }
}
