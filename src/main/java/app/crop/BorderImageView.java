/*
 * An image view that clips its image to a circle, rounded rectangle or plain rectangle inside its
 * padding, then paints up to two outlines over it: a wider gap ring, then a stroke ring on top.
 * buildPath recomputes the clip path from the current size, padding, radius and circle flag; size,
 * padding, radius and shape changes call it, and onDraw calls it again if the path is empty.
 * Colors are taken only from a ColorStateList's default color.
 */
package app.crop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatImageView;

public final class BorderImageView extends AppCompatImageView {

    /**
     * Both paints are reused on every draw; onDraw resets their joins and caps to match the
     * current shape.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path path = new Path();
    public final RectF contentRect = new RectF();
    public final RectF strokeRect = new RectF();
    public final RectF gapRect = new RectF();

    /**
     * Pixel widths; zero turns off that ring.
     */
    public int strokeWidth = 0;
    public int gapWidth = 0;
    public int strokeColor = 0;
    public int gapColor = 0;

    public float cornerRadius = 0f;
    public boolean circle = false;

    public BorderImageView(Context context) {
        super(context);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        gapPaint.setStyle(Paint.Style.STROKE);
        gapPaint.setStrokeJoin(Paint.Join.ROUND);
        gapPaint.setStrokeCap(Paint.Cap.ROUND);

        setWillNotDraw(false);
    }

    public void setGapColor(ColorStateList color) {
        // A null list sets the color to 0, which is transparent.
        gapColor = color == null ? 0 : color.getDefaultColor();
        invalidate();
    }

    public final void setStrokeColor(ColorStateList color) {
        strokeColor = color == null ? 0 : color.getDefaultColor();
        invalidate();
    }

    public void setCornerRadius(float radius) {
        // Negative radii clamp to 0, which means square corners.
        cornerRadius = Math.max(0f, radius);
        // Before layout the size is 0, so buildPath leaves the path empty and onDraw rebuilds it
        // later.
        buildPath(getWidth(), getHeight());
        invalidate();
    }

    public void setCircle(boolean circle) {
        this.circle = circle;
        buildPath(getWidth(), getHeight());
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildPath(w, h);
    }

    @Override
    public final void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        buildPath(getWidth(), getHeight());
        invalidate();
    }

    @Override
    public final void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        buildPath(getWidth(), getHeight());
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        // With no size there is nothing to clip or outline.
        if (w <= 0 || h <= 0) {
            super.onDraw(canvas);
            return;
        }

        if (circle || cornerRadius > 0f) {
            if (path.isEmpty()) buildPath(w, h);
            int save = canvas.save();
            canvas.clipPath(path);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }

        // Outlines are drawn only when some width is positive and strokeColor is nonzero, so a gap
        // color with stroke color 0 draws nothing.
        if (strokeWidth > 0 || gapWidth > 0) {
            if (strokeColor == 0) return;
        } else {
            return;
        }

        // Square corners get miter joins and butt caps so the rectangle corners stay sharp.
        if (!circle && cornerRadius <= 0f) {
            strokePaint.setStrokeJoin(Paint.Join.MITER);
            strokePaint.setStrokeCap(Paint.Cap.BUTT);

            gapPaint.setStrokeJoin(Paint.Join.MITER);
            gapPaint.setStrokeCap(Paint.Cap.BUTT);
        } else {
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);

            gapPaint.setStrokeJoin(Paint.Join.ROUND);
            gapPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (gapWidth > 0) {
            gapPaint.setColor(gapColor);

            // The gap line is strokeWidth+gapWidth wide and centered at half that width, so its
            // outer edge sits 0.2 from the view edge; e.g. stroke 4, gap 2 gives inset 3.2 and a
            // band from 0.2 to 6.2, and the stroke then covers 0 to 4.
            float inset = (strokeWidth * 0.5f + gapWidth * 0.5f) + 0.2f;
            gapPaint.setStrokeWidth(strokeWidth + gapWidth);

            gapRect.set(inset, inset, w - inset, h - inset);

            if (circle) {
                float r = Math.min(gapRect.width(), gapRect.height()) * 0.5f;
                // The circle is centered on the whole view, not the padded content area.
                canvas.drawCircle(w * 0.5f, h * 0.5f, r, gapPaint);
            } else if (cornerRadius > 0f) {
                // The radius shrinks by the inset so the curve stays concentric with the outer
                // corner; e.g. radius 10 with inset 3.2 gives 6.8.
                float r = Math.max(0f, cornerRadius - inset);
                canvas.drawRoundRect(gapRect, r, r, gapPaint);
            } else {
                canvas.drawRect(gapRect, gapPaint);
            }
        }

        if (strokeWidth > 0) {
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);

            // For example, stroke 4 with no gap gives inset 2.5 and a band from 0.5 to 4.5.
            float inset = strokeWidth * 0.5f;

            // When no gap exists, inset by an extra half pixel.
            if (gapWidth == 0) inset += 0.5f;

            strokeRect.set(inset, inset, w - inset, h - inset);

            if (circle) {
                float r = Math.min(strokeRect.width(), strokeRect.height()) * 0.5f;
                canvas.drawCircle(w * 0.5f, h * 0.5f, r, strokePaint);
            } else if (cornerRadius > 0f) {
                float r = Math.max(0f, cornerRadius - inset);
                canvas.drawRoundRect(strokeRect, r, r, strokePaint);
            } else {
                canvas.drawRect(strokeRect, strokePaint);
            }
        }
    }

    public final void buildPath(int w, int h) {
        path.reset();

        contentRect.set(
                getPaddingLeft(),
                getPaddingTop(),
                w - getPaddingRight(),
                h - getPaddingBottom()
        );

        // A content area with no size leaves the path empty.
        if (contentRect.width() <= 0f || contentRect.height() <= 0f || w <= 0 || h <= 0) return;

        if (circle) {
            float cx = contentRect.centerX();
            float cy = contentRect.centerY();
            float r = Math.min(contentRect.width(), contentRect.height()) * 0.5f;
            path.addCircle(cx, cy, r, Path.Direction.CW);
        } else if (cornerRadius > 0f) {
            // The corner radius shrinks by the larger of left and top padding; e.g. radius 12 with
            // padding 4 clips with radius 8.
            float padding = Math.max(getPaddingLeft(), getPaddingTop());
            float safe = Math.max(0f, cornerRadius - padding);
            path.addRoundRect(contentRect, safe, safe, Path.Direction.CW);
        } else {
            path.addRect(contentRect, Path.Direction.CW);
        }

        path.close();
    }
}
