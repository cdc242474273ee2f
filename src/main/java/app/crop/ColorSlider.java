/*
 * Draws a rounded horizontal track with a circular thumb and turns touches into a value from 0 to
 * 1. The mode picks the track gradient and the thumb color: the hue spectrum, black to baseColor
 * to white, or transparent to opaque baseColor over a cached checkerboard. setValue and
 * setBaseColor only redraw, while touches also notify the listener, so ColorPicker's own updates
 * never echo back to it. release, also run on detach, drops the paints and the listener and
 * disables the view.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

public final class ColorSlider extends View {

    public Paint checkerPaint;
    public Paint trackPaint;
    public Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint thumbBorderPaint;

    public RectF trackRect = new RectF();
    /**
     * Thumb radius in pixels; the track leaves this much room at each end so the thumb stays
     * inside the view.
     */
    public float thumbRadius = BitmapUtils.dpToPx(10f, getContext());

    public int baseColor = Color.RED;
    public SliderMode mode = SliderMode.HUE;

    /**
     * Kept in 0..1 by setValue and onTouchEvent.
     */
    public float value = 1f;
    public OnValueChangedListener listener;


    // Checkerboard cache
    public Bitmap checkerboard;
    /**
     * Height the checkerboard was built for; -1 means none, so any positive height builds one.
     */
    public int cachedSize = -1;
    public boolean released = false;

    public ColorSlider(Context context) {
        super(context);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setColor(Color.BLACK);
        thumbBorderPaint.setStrokeWidth(3f);
        checkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    public void release() {
        if (released) return;
        released = true;

        if (checkerPaint != null) checkerPaint.setShader(null);
        thumbPaint = null;
        thumbBorderPaint = null;
        trackRect = null;
        trackPaint = null;
        checkerboard = null;
        checkerPaint = null;
        listener = null;
        cachedSize = -1;
        setEnabled(false);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Builds only when none exists yet; a later height change is picked up by the call in
        // onDraw.
        if (mode == SliderMode.ALPHA && checkerboard == null) {
            buildCheckerboard(h);
        }
    }

    public void setThumbRadius(float radius) {
        this.thumbRadius = radius;
        invalidate();
    }

    public void setMode(SliderMode mode) {
        this.mode = mode;
        invalidate();
    }

    public void setBaseColor(int color) {
        this.baseColor = color;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Clamps to 0..1 and redraws without calling the listener, e.g. 1.4 becomes 1.
        this.value = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The corner radius is the full height, which gives the track round ends.
        float r = (float) getHeight();
        trackRect.set(0f, 0f, (float) getWidth(), (float) getHeight());

        // Draw checkerboard for alpha mode
        if (mode == SliderMode.ALPHA) {
            // Returns at once when the cached height matches, so only a height change rebuilds the
            // bitmap.
            buildCheckerboard(getHeight());
            if (checkerPaint.getShader() != null) {
                canvas.drawRoundRect(trackRect, r, r, checkerPaint);
            }
        }

        int width = Math.max(getWidth(), 1);
        Shader trackShader = null;

        // Switches on ordinal, so the case numbers follow SliderMode's declaration order.
        switch (mode.ordinal()) {
            case 0: // HUE
                // With no positions the seven stops are spaced evenly; red at both ends matches
                // the thumb, because hue 0 and hue 360 are both red.
                int[] hueColors = new int[]{
                        Color.RED,
                        Color.YELLOW,
                        Color.GREEN,
                        Color.CYAN,
                        Color.BLUE,
                        Color.MAGENTA,
                        Color.RED // Morada → Vermelho (loop suave)
                };
                trackShader = new LinearGradient(0f, 0f, (float) width, 0f, hueColors, null, Shader.TileMode.CLAMP);
                break;

            case 1: // MID_BLEND
                trackShader = new LinearGradient(
                        0f, 0f,
                        (float) width, 0f,
                        new int[]{Color.BLACK, baseColor, Color.WHITE},
                        new float[]{0f, 0.5f, 1f},
                        Shader.TileMode.CLAMP
                );
                break;

            case 2: // ALPHA
                // Same RGB at both ends with only alpha changing, so the checkerboard shows
                // through toward the left.
                int startColor = ColorUtils.setAlphaComponent(baseColor, 0);
                int endColor = ColorUtils.setAlphaComponent(baseColor, 255);
                trackShader = new LinearGradient(0f, 0f, (float) width, 0f, startColor, endColor, Shader.TileMode.CLAMP);
                break;
        }

        trackPaint.setShader(trackShader);
        canvas.drawRoundRect(trackRect, r, r, trackPaint);

        // Calculate thumb position
        float effectiveWidth = (float) getWidth() - 2f * thumbRadius;
        // Example: width 300 and radius 10 leave 280 px of travel, so value 0.5 centers the thumb
        // at 150 and value 0 at 10.
        float cx = thumbRadius + effectiveWidth * value;
        float cy = (float) getHeight() / 2f;

        // Compute thumb color
        int thumbColor = Color.RED;
        float t = value;
        switch (mode.ordinal()) {
            case 0:
                float hueDeg = t * 360f;
                thumbColor = Color.HSVToColor(new float[]{hueDeg, 1f, 1f});
                break;
            case 1:
                // Same black to hue to white blend that ColorPicker uses, so the thumb shows the
                // opaque color the picker reports.
                int base = baseColor;
                if (t < 0.5f) {
                    float k = t * 2f;
                    thumbColor = Color.rgb((int) ((Color.red(Color.BLACK) * (1f - k)) + (Color.red(base) * k)), (int) ((Color.green(Color.BLACK) * (1f - k)) + (Color.green(base) * k)), (int) ((Color.blue(Color.BLACK) * (1f - k)) + (Color.blue(base) * k)));
                } else {
                    float k = (t - 0.5f) * 2f;
                    thumbColor = Color.rgb((int) ((Color.red(base) * (1f - k)) + (Color.red(Color.WHITE) * k)), (int) ((Color.green(base) * (1f - k)) + (Color.green(Color.WHITE) * k)), (int) ((Color.blue(base) * (1f - k)) + (Color.blue(Color.WHITE) * k)));
                }
                break;
            case 2:
                thumbColor = ColorUtils.setAlphaComponent(baseColor, (int) (t * 255f));
                break;
        }

        // Draw thumb fill
        thumbPaint.setColor(thumbColor);
        canvas.drawCircle(cx, cy, thumbRadius, thumbPaint);

        // Draw thumb border (contrast based on final color)
        int luminanceCheck = (int) (0.299f * (float) Color.red(thumbColor) + 0.587f * (float) Color.green(thumbColor) + 0.114f * (float) Color.blue(thumbColor));
        thumbBorderPaint.setColor(luminanceCheck < 128 ? Color.WHITE : Color.BLACK);
        canvas.drawCircle(cx, cy, thumbRadius, thumbBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Inverts the thumb position formula; every action, including down and up, sets the value
        // and notifies the listener, and returning true keeps the gesture's later events coming.
        // Example: width 300, radius 10 and x 85 give 75 / 280, about 0.27.
        float effectiveWidth = (float) getWidth() - 2f * thumbRadius;
        float fraction;
        if (effectiveWidth <= 0f) {
            // A view no wider than the thumb has no travel, so the touch picks 0 or 1 by which
            // half it lands in.
            fraction = event.getX() <= (float) getWidth() / 2f ? 0f : 1f;
        } else {
            fraction = (event.getX() - thumbRadius) / effectiveWidth;
        }
        this.value = Math.max(0f, Math.min(1f, fraction));
        if (listener != null) listener.onValueChanged(value);
        invalidate();
        return true;
    }

    // --- Builds an opaque checkerboard pattern ---
    public void buildCheckerboard(int height) {
        if (height <= 0 || cachedSize == height) return;
        cachedSize = height;
        // Drops the old shader and bitmap before building their replacement.
        if (checkerPaint != null) checkerPaint.setShader(null);
        checkerboard = null;

        // Two tiles per side, each a third of the height and at least 1 px; e.g. height 60 gives
        // 20 px tiles in a 40 px bitmap.
        int tile = Math.max(1, Math.round(height / 3f));
        int patternSize = tile * 2;
        Bitmap bmp = Bitmap.createBitmap(patternSize, patternSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint light = new Paint();
        light.setColor(Color.LTGRAY);
        Paint dark = new Paint();
        dark.setColor(Color.DKGRAY);

        // Draw opaque checker pattern
        c.drawRect(0, 0, tile, tile, light);
        c.drawRect(tile, 0, patternSize, tile, dark);
        c.drawRect(0, tile, tile, patternSize, dark);
        c.drawRect(tile, tile, patternSize, patternSize, light);

        checkerboard = bmp;

        // Repeat pattern
        checkerPaint.setShader(new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }
}
