package app.editor.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

/**
 * Base of everything a {@link StickerView} places. The matrix maps sticker coordinates
 * (0..width x 0..height) to StickerView coordinates.
 */
public abstract class Sticker {

    public final Matrix matrix = new Matrix();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Drawable getDrawable();

    /**
     * Draws the sticker. Implementations apply {@link #matrix} themselves.
     */
    public abstract void draw(Canvas canvas);

    public abstract void release();

    public Sticker copy() {
        throw new UnsupportedOperationException();
    }

    /**
     * Drops the drawable's callback. It never recycles a bitmap, because a bake may still be
     * drawing the sticker on a worker thread.
     */
    public void detach() {
        Drawable d = getDrawable();
        if (d != null) d.setCallback(null);
    }

    /**
     * Unmapped corners {0,0, w,0, 0,h, w,h}: top-left, top-right, bottom-left, bottom-right.
     */
    public void getBoundPoints(float[] p) {
        float w = getWidth();
        float h = getHeight();
        p[0] = 0f;
        p[1] = 0f;
        p[2] = w;
        p[3] = 0f;
        p[4] = 0f;
        p[5] = h;
        p[6] = w;
        p[7] = h;
    }

    /**
     * The corners of {@link #getBoundPoints} mapped to StickerView coordinates.
     */
    public void getMappedBoundPoints(float[] p) {
        getBoundPoints(p);
        matrix.mapPoints(p);
    }

    public void getMappedCenterPoint(PointF out) {
        float[] p = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(p);
        out.set(p[0], p[1]);
    }

    /**
     * Whether the StickerView point (x, y) lies on the sticker.
     */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) return false;
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[0] <= getWidth() && p[1] >= 0 && p[1] <= getHeight();
    }
}
