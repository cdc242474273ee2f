package app.editor.sticker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * An icon drawn at one corner of the selected sticker. Touches on it go to its handler.
 */
public final class StickerIcon {

    public static final int LEFT_TOP = 0;
    public static final int RIGHT_BOTTOM = 3;

    public Drawable drawable;
    /** LEFT_TOP or RIGHT_BOTTOM. */
    public final int position;
    public final float radius;
    public final StickerTouchListener handler;
    /** Centre in StickerView coordinates, updated from the sticker's mapped corners. */
    public float x;
    public float y;

    public StickerIcon(Drawable drawable, int position, float radius, StickerTouchListener handler) {
        this.drawable = drawable;
        this.position = position;
        this.radius = radius;
        this.handler = handler;
    }

    /**
     * Draws a disc with the paint, then the drawable bounded to centre +- radius.
     */
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawCircle(x, y, radius, paint);
        Drawable d = drawable;
        if (d == null) return;
        d.setBounds(Math.round(x - radius), Math.round(y - radius), Math.round(x + radius), Math.round(y + radius));
        d.draw(canvas);
    }

    public boolean contains(float px, float py) {
        float dx = px - x;
        float dy = py - y;
        return dx * dx + dy * dy <= radius * radius;
    }
}
