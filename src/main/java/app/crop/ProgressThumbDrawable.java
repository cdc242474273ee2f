package app.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Track-and-knob thumb: a track whose left end is `startThickness` tall and right end
 * `endThickness` tall, with a circle that grows and slides to the right as progress goes from 0
 * to 1.
 */
public final class ProgressThumbDrawable extends Drawable {

    public final Paint paint;
    public float startThickness = 17f;
    public float endThickness = 40f;
    public float progress = 0f;
    public int color = Color.BLACK;

    public ProgressThumbDrawable(float startThickness, float endThickness, int trackColor, int knobColor) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(trackColor);

        this.startThickness = startThickness;
        invalidateSelf();

        this.endThickness = endThickness;
        invalidateSelf();

        // `color` is used only for the knob; the track is drawn with the paint's track color.
        this.color = knobColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        
        float yCenter = bounds.top + (bounds.height() / 2f);
        float left = bounds.left;
        float right = bounds.right;

        float startRadius = startThickness / 2f;
        float endRadius = endThickness / 2f;

        Path path = new Path();
        
        // The right end uses radius `endThickness`/2 and the left end radius `startThickness`/2,
        // so the outline narrows from right to left.
        path.moveTo(right, yCenter - endRadius);
        path.arcTo(new RectF(right - endThickness, yCenter - endRadius, right, yCenter + endRadius), 270, 180);
        path.lineTo(left + startRadius, yCenter + startRadius);
        path.arcTo(new RectF(left, yCenter - startRadius, left + startThickness, yCenter + startRadius), 90, 180);
        path.lineTo(right - endRadius, yCenter - endRadius);
        path.close();

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        // With the defaults 17 by 40: 4.5 at progress 0, 16 at progress 1.
        float knobRadius = startThickness / 2f + (endThickness - startThickness) * progress / 2f - 4f;
        float minX = left + (startThickness / 2f);
        float maxX = right - (endThickness / 2f);
        // The knob center runs from the center of the left end cap to the center of the right end
        // cap.
        float knobX = minX + (maxX - minX) * progress;

        // Copied from the track paint so a color filter set on the track also applies to the knob.
        Paint knobPaint = new Paint(paint);
        knobPaint.setColor(color);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setAntiAlias(true);

        canvas.drawCircle(knobX, yCenter, knobRadius, knobPaint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
