/*
 * Shows an editable tone curve on a square plot: the five points are kept in 0..1 units, turned
 * into a lookup table by ToneCurve.buildLookupTable after each change, and drawn with a grid, an
 * identity diagonal and the table's curve. onSizeChanged sets the square that every screen and
 * unit conversion goes through. A touch grabs the nearest point, each move clamps it and rebuilds
 * the table, and the listener gets copies per move or on lift.
 */
package app.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Curve editor with five draggable points in 0..1 (x input, y output, y = 0 at the bottom). The
 * point count never changes and the endpoints stay at x = 0 and x = 1. The listener gets copies of
 * the points on every move (continuous) or when the finger lifts, never from code.
 */
public final class ToneCurveView extends View {

    /**
     * Smallest x distance a dragged point keeps from its neighbours.
     */
    private static final float MIN_GAP = 0.01f;

    /**
     * Kept in x order: movePoint never lets an inner point pass its neighbours, so indices stay
     * stable during a drag.
     */
    private final ArrayList<PointF> points = new ArrayList<>();
    /**
     * Rebuilt from points by updateCurve; onDraw reads entry v as the output for input v / 255.
     */
    private int[] curveTable;

    private CurveChangeListener listener;
    private boolean continuous;

    /**
     * Plot square in view pixels, set in onSizeChanged; empty until the first layout.
     */
    private final RectF plotRect = new RectF();
    private final Path curvePath = new Path();
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint diagonalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float pointRadius;
    private final float touchRadius;

    /**
     * Index of the point being dragged, -1 when no drag is in progress.
     */
    private int dragIndex = -1;
    private boolean dragMoved = false;

    public ToneCurveView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // At density 3 the dot radius is 18 px and the grab radius 96 px.
        pointRadius = 6f * density;
        touchRadius = 32f * density;

        // Same starting points as new ToneCurve(), scaled to 0..1.
        float[] start = {0f, 64f, 128f, 192f, 255f};
        // Points start on the diagonal, so the first curve is the identity; 64 becomes about
        // 0.251.
        for (float v : start) points.add(new PointF(v / 255f, v / 255f));

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(Math.max(1f, density));
        gridPaint.setColor(0x40FFFFFF);

        diagonalPaint.setStyle(Paint.Style.STROKE);
        diagonalPaint.setStrokeWidth(Math.max(1f, density));
        diagonalPaint.setColor(0x80FFFFFF);

        int accent = ContextCompat.getColor(context, R.color.photo_editor_seekbar_color);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(2f * density);
        curvePaint.setColor(accent);

        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.WHITE);

        updateCurve();
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public void setOnCurveChangeListener(CurveChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A centred square, inset so the end points are drawn whole.
        float inset = pointRadius * 2f;
        // Example: w = 1080, h = 600, no padding, density 3: inset is 36, side is 600 - 72 = 528,
        // the centre is (540, 300), and plotRect becomes 276, 36, 804, 564.
        float side = Math.max(0f, Math.min(w - getPaddingLeft() - getPaddingRight(),
                h - getPaddingTop() - getPaddingBottom()) - 2f * inset);
        float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        plotRect.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (plotRect.width() <= 0f || plotRect.height() <= 0f) return;

        for (int i = 0; i <= 4; i++) {
            float x = plotRect.left + plotRect.width() * i / 4f;
            float y = plotRect.top + plotRect.height() * i / 4f;
            canvas.drawLine(x, plotRect.top, x, plotRect.bottom, gridPaint);
            canvas.drawLine(plotRect.left, y, plotRect.right, y, gridPaint);
        }
        canvas.drawLine(plotRect.left, plotRect.bottom, plotRect.right, plotRect.top, diagonalPaint);

        if (curveTable != null) {
            curvePath.reset();
            for (int v = 0; v < curveTable.length; v++) {
                float x = toScreenX(v / 255f);
                float y = toScreenY(curveTable[v] / 255f);
                if (v == 0) curvePath.moveTo(x, y);
                else curvePath.lineTo(x, y);
            }
            canvas.drawPath(curvePath, curvePaint);
        }

        for (PointF p : points) {
            canvas.drawCircle(toScreenX(p.x), toScreenY(p.y), pointRadius, pointPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused while disabled or before layout, since the unit conversions divide
        // by the plot size.
        if (!isEnabled() || plotRect.width() <= 0f || plotRect.height() <= 0f) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                dragIndex = findPoint(event.getX(), event.getY());
                dragMoved = false;
                // Returning false on a down away from every point means this view gets no further
                // events of that gesture.
                if (dragIndex < 0) return false;
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragIndex < 0) return false;
                // Moves that leave the clamped point where it was cause no rebuild, redraw or
                // notification.
                if (movePoint(dragIndex, event.getX(), event.getY())) {
                    dragMoved = true;
                    updateCurve();
                    invalidate();
                    if (continuous) notifyListener();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (dragIndex < 0) return false;
                // In lift mode the listener hears once per drag, and only if a point actually
                // moved.
                if (dragMoved && !continuous) notifyListener();
                dragIndex = -1;
                dragMoved = false;
                return true;
            }
            // A cancelled gesture ends the drag without notifying; the point keeps the position it
            // was moved to.
            case MotionEvent.ACTION_CANCEL: {
                dragIndex = -1;
                dragMoved = false;
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest point within the touch radius, or -1.
     */
    private int findPoint(float x, float y) {
        int best = -1;
        // Starting from the squared touch radius admits only points within it; at density 3 that
        // is 96² = 9216 px².
        float bestDist = touchRadius * touchRadius;
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            float dx = toScreenX(p.x) - x;
            float dy = toScreenY(p.y) - y;
            float d = dx * dx + dy * dy;
            // With <= a later point wins a tie, so overlapping dots pick the higher index.
            if (d <= bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Moves a point to the touch position, keeping the endpoints at x = 0 / 1 and inner points
     * between their neighbours. Returns whether it changed.
     */
    private boolean movePoint(int index, float sx, float sy) {
        PointF p = points.get(index);
        // Screen to unit coordinates: with plotRect 276..804 across, sx = 540 gives x = 0.5; y is
        // flipped so the plot bottom is 0.
        float x = (sx - plotRect.left) / plotRect.width();
        float y = (plotRect.bottom - sy) / plotRect.height();
        int last = points.size() - 1;
        if (index == 0) {
            x = 0f;
        } else if (index == last) {
            x = 1f;
        } else {
            // Example for index 2 with neighbours at 64/255 and 192/255: x is held within about
            // 0.261..0.743.
            float lo = points.get(index - 1).x + MIN_GAP;
            float hi = points.get(index + 1).x - MIN_GAP;
            if (x < lo) x = lo;
            if (x > hi) x = hi;
        }
        if (y < 0f) y = 0f;
        else if (y > 1f) y = 1f;
        if (x == p.x && y == p.y) return false;
        p.set(x, y);
        return true;
    }

    private void updateCurve() {
        // buildLookupTable sorts its list in place, so it gets copies.
        ArrayList<PointF> copy = new ArrayList<>(points.size());
        for (PointF p : points) copy.add(new PointF(p.x, p.y));
        // Rebuilt after every change, so onDraw always shows the curve for the current points.
        curveTable = ToneCurve.buildLookupTable(copy);
    }

    /**
     * Receivers get fresh PointF copies, so keeping or changing the list never touches the view's
     * own points.
     */
    private void notifyListener() {
        if (listener == null) return;
        List<PointF> copy = new ArrayList<>(points.size());
        for (PointF p : points) copy.add(new PointF(p.x, p.y));
        listener.onCurvePointsChanged(copy);
    }

    private float toScreenX(float x) {
        return plotRect.left + x * plotRect.width();
    }

    private float toScreenY(float y) {
        return plotRect.bottom - y * plotRect.height();
    }
}
