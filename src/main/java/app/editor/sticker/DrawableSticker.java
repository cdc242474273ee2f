package app.editor.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A sticker showing a drawable at its intrinsic size.
 */
public final class DrawableSticker extends Sticker {

    private Drawable drawable;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getWidth() {
        Drawable d = drawable;
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        Drawable d = drawable;
        return d == null ? 0 : d.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once: release() may null the field while a bake draws on a worker thread.
        Drawable d = drawable;
        if (d == null) return;
        canvas.save();
        canvas.concat(matrix);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public void release() {
        drawable = null;
    }
}
