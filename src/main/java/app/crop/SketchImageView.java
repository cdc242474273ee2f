/*
 * Shows a bitmap through a pan-able matrix and lets the user paint or erase strokes onto a
 * transparent overlay of the same size. loadImage prepares a working bitmap on a background
 * thread, then posts showPreview to the UI thread, which installs the bitmap and overlay, clears
 * old strokes and fits the image to the view. In drawing mode, single-finger events are mapped
 * through the inverse image matrix into bitmap coordinates, painted straight into the overlay and
 * recorded as Stroke objects guarded by lock. Other touches pan the image. mergeStrokes later
 * replays the recorded strokes at the source resolution. After onDetachedFromWindow most fields
 * are null, and showPreview ignores late results.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

public final class SketchImageView extends AppCompatImageView {
    /**
     * Maps drawable coordinates to view coordinates. Each change is pushed to the view with
     * setImageMatrix. The scale is kept uniform, so MSCALE_X stands for both axes.
     */
    public Matrix imageMatrix;
    public final float[] matrixValues = new float[9];
    /**
     * Set to 2 when a pan gesture starts and to 1 after an up. A one-finger move pans only while
     * it is 2.
     */
    public int touchMode = 1;
    public final PointF lastCentroid = new PointF();
    public final PointF downPoint = new PointF();
    public float fitScale = 1f;
    public ValueCallback baseMatrixListener;
    public ToolAction imageReadyListener;
    public final float touchSlop;
    /**
     * strokeStarted turns true once a drag has moved touchSlop away from the down point. Until
     * then nothing is painted and the touch counts as a tap.
     */
    public boolean drawingMode = false, eraserMode = false, strokeStarted = false;
    public Path brushPath = new Path(), eraserPath = new Path();
    /**
     * Previous stroke point in bitmap coordinates, or -1 when no stroke is active.
     */
    public float lastX, lastY;
    /**
     * Set when a second finger lands. It keeps the drawing branch shut until the whole gesture
     * ends, so a two-finger pan never paints.
     */
    public boolean multiTouch = false;
    /**
     * widthRatio and heightRatio are the working bitmap size divided by the source size.
     * mergeStrokes divides by them to scale strokes back up.
     */
    public float brushSize = 10f, eraserSize = 20f, widthRatio = 1f, heightRatio = 1f;
    public int brushColor;
    /**
     * Overlay that strokes are painted into. It has the working bitmap's size, so bitmap
     * coordinates address its pixels one to one.
     */
    public Bitmap previewBitmap;
    public Canvas previewCanvas;
    public Paint strokePaint;
    public Matrix viewMatrix = new Matrix();
    public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public Matrix inverseMatrix = new Matrix();
    public boolean detached = false, imageReadyNotified = false;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    /**
     * Guards finishedStrokes and currentStroke. onDraw and mergeStrokes read them under it and
     * then work on a reference or a copy outside the block.
     */
    public final Object lock = new Object();
    public final ArrayList<Stroke> finishedStrokes = new ArrayList<>();
    public Stroke currentStroke = null;
    /**
     * onDraw uses only strokePreviewPaint and mergeStrokes uses only savePaint, so neither
     * reconfigures the paint the other relies on.
     */
    public final Paint strokePreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            savePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reads the horizontal scale only, which is correct as long as the matrix scale stays uniform,
     * as fitToView sets it.
     */
    final float getScale() {
        imageMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Touch slop is in pixels. ScaleType.MATRIX makes the view draw through imageMatrix instead of
     * fitting the drawable itself.
     */
    public SketchImageView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        imageMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(imageMatrix);
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
        gestureDetector = new GestureDetector(context, new DoubleTapListener(this));
        imageMatrix.setScale(1.0f, 1.0f);
        setImageMatrix(imageMatrix);
        brushColor = Color.RED;
        createPaint(brushColor);
    }

    /**
     * Builds a new Paint each time, so the previous width and xfermode are lost. The width is left
     * at the Paint default until setBrushSize or setEraserMode sets it.
     */
    public final void createPaint(int color) {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setFilterBitmap(true);
        strokePaint.setMaskFilter(new BlurMaskFilter(0.2f, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Clamps the translation only and leaves setImageMatrix to the caller. With view 1000 and
     * mapped width 600, maxX is 200: x=300 becomes 200, and x=100 also becomes 200 because 700 <
     * 800, so a smaller image stays centred. With mapped width 1500, maxX is 0: x=50 becomes 0 and
     * x=-600 becomes -500, so the edges keep covering the view.
     */
    public final void centerImage() {
        imageMatrix.getValues(matrixValues);
        final float x = matrixValues[Matrix.MTRANS_X], y = matrixValues[Matrix.MTRANS_Y];
        final float scale = matrixValues[Matrix.MSCALE_X];
        if (getDrawable() == null) return;
        final float mappedWidth = getDrawable().getIntrinsicWidth() * scale;
        final float mappedHeight = getDrawable().getIntrinsicHeight() * scale;
        final float viewWidth = getWidth(), viewHeight = getHeight();
        final float maxX = Math.max(0f, (viewWidth - mappedWidth) / 2f);
        final float maxY = Math.max(0f, (viewHeight - mappedHeight) / 2f);
        final float targetX = x > maxX ? maxX : (x + mappedWidth < viewWidth - maxX ? viewWidth - maxX - mappedWidth : x);
        final float targetY = y > maxY ? maxY : (y + mappedHeight < viewHeight - maxY ? viewHeight - maxY - mappedHeight : y);
        imageMatrix.postTranslate(targetX - x, targetY - y);
    }

    /**
     * Skipped before layout gives a size, and onSizeChanged calls it again. For a 1080x1920 view
     * and a 2000x1500 image, the scale is min(0.54, 1.28) = 0.54, giving 1080x810 and a vertical
     * offset of (1920-810)/2 = 555.
     */
    public final void fitToView() {
        if (getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) return;
        final float viewWidth = getWidth(), viewHeight = getHeight();
        final float imageWidth = getDrawable().getIntrinsicWidth(), imageHeight = getDrawable().getIntrinsicHeight();
        final float targetScale = fitScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        final float scaledWidth = imageWidth * targetScale, scaledHeight = imageHeight * targetScale;
        final float translateX = (viewWidth - scaledWidth) / 2f, translateY = (viewHeight - scaledHeight) / 2f;
        imageMatrix.setScale(targetScale, targetScale);
        imageMatrix.postTranslate(translateX, translateY);
        setImageMatrix(imageMatrix);
        // The listener receives the scale that fits the image into the view.
        if (baseMatrixListener != null) baseMatrixListener.onValueChanged(getScale());
    }

    /**
     * Runs on the UI thread through loadImage's post. Earlier strokes and paths are cleared
     * because they refer to the previous bitmap's coordinates.
     */
    public final void showPreview(Bitmap bitmap, Canvas canvas, float widthRatio, float heightRatio, Bitmap newDrawableBitmap) {
        if (detached) return;
        previewBitmap = bitmap;
        previewCanvas = canvas;
        if (brushPath != null) brushPath.reset();
        if (eraserPath != null) eraserPath.reset();
        lastX = lastY = -1;
        strokeStarted = multiTouch = false;
        synchronized (lock) {
            finishedStrokes.clear();
            currentStroke = null;
        }
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        // Replace the drawable with the newly created one
        setImageDrawable(new BitmapDrawable(getResources(), newDrawableBitmap));
        if (getDrawable() != null) {
            imageMatrix.reset();
            setImageMatrix(imageMatrix);
            fitToView();
        }
        setEnabled(true);
        invalidate();
        // The listener fires once per loadImage, which resets the flag, even though sizes may
        // later change.
        if (!imageReadyNotified) {
            imageReadyNotified = true;
            if (imageReadyListener != null) imageReadyListener.performAction();
        }
    }

    public void setOnBaseMatrixReadyListener(ValueCallback listener) {
        this.baseMatrixListener = listener;
    }

    public void setOnImageReadyListener(ToolAction listener) {
        this.imageReadyListener = listener;
    }

    /**
     * Returns -1 while there is no overlay or once it has been recycled.
     */
    public int getPreviewBitmapWidth() {
        return (previewBitmap != null && !previewBitmap.isRecycled()) ? previewBitmap.getWidth() : -1;
    }

    public int getPreviewBitmapHeight() {
        return (previewBitmap != null && !previewBitmap.isRecycled()) ? previewBitmap.getHeight() : -1;
    }

    /**
     * Tears the view down once. The detached flag both stops a second run and makes showPreview
     * drop a result that the loader thread posts later. The view is not usable again after this.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (detached) return;
        detached = true;
        baseMatrixListener = null;
        imageReadyListener = null;
        setImageDrawable(null);
        setEnabled(false);
        if (brushPath != null) brushPath.reset();
        if (eraserPath != null) eraserPath.reset();
        if (imageMatrix != null) imageMatrix.reset();
        if (gestureDetector != null) gestureDetector.setOnDoubleTapListener(null);
        synchronized (lock) {
            finishedStrokes.clear();
            currentStroke = null;
        }
        imageMatrix = null;
        scaleDetector = null;
        gestureDetector = null;
        previewBitmap = null;
        previewCanvas = null;
        strokePaint = null;
        brushPath = null;
        eraserPath = null;
        viewMatrix = null;
        bitmapPaint = null;
        inverseMatrix = null;
    }

    /**
     * A new size discards any pan and refits the drawable to the new bounds.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getDrawable() == null) return;
        imageMatrix.reset();
        setImageMatrix(imageMatrix);
        fitToView();
    }

    public void setDrawingMode(boolean enabled) {
        this.drawingMode = enabled;
    }

    /**
     * In eraser mode only the stored colour changes. It reaches the paint when
     * setEraserMode(false) rebuilds it.
     */
    public void setBrushColor(int color) {
        this.brushColor = color;
        if (!eraserMode && strokePaint != null) {
            strokePaint.setColor(brushColor);
            strokePaint.setXfermode(null);
        }
    }

    public void setBrushSize(float size) {
        // Sizes are clamped to at least 1, so 0.3 becomes 1.
        brushSize = Math.max(1f, size);
        if (!eraserMode && strokePaint != null) {
            strokePaint.setStrokeWidth(brushSize);
        }
    }

    public void setEraserSize(float size) {
        eraserSize = Math.max(1f, size);
        if (eraserMode && strokePaint != null) {
            strokePaint.setStrokeWidth(eraserSize);
        }
    }

    /**
     * The view is disabled so touches are ignored while the bitmap is prepared. It is enabled
     * again by showPreview, or directly when no working bitmap could be made.
     */
    public final void loadImage(Bitmap source, Bitmap cachedBitmap) {
        if (source == null) return;
        imageReadyNotified = false;
        final int originalWidth = source.getWidth(), originalHeight = source.getHeight();
        setEnabled(false);
        new Thread(() -> {
            Bitmap working = cachedBitmap;
            // A supplied cachedBitmap is used as it is. Otherwise BitmapUtils.resizeAndSharpen
            // builds one from source with 2500 as its size argument.
            if (working == null) {
                int maxSize = 2500;
                working = BitmapUtils.resizeAndSharpen(source, maxSize, true);
            }
            if (working == null) {
                post(() -> setEnabled(true));
                return;
            }
            final Bitmap overlay = Bitmap.createBitmap(working.getWidth(), working.getHeight(), Bitmap.Config.ARGB_8888);
            overlay.setDensity(working.getDensity());
            final Canvas overlayCanvas = new Canvas(overlay);
            overlay.eraseColor(Color.TRANSPARENT);
            // For a 5000x4000 source and a 2500x2000 working bitmap, both ratios are 0.5.
            final float wRatio = (float) working.getWidth() / originalWidth;
            final float hRatio = (float) working.getHeight() / originalHeight;
            final Bitmap finalWorking = working;
            // Results are handed to the UI thread, since showPreview changes the drawable and the
            // view state.
            post(() -> showPreview(overlay, overlayCanvas, wRatio, hRatio, finalWorking));
        }).start();
    }

    public void setEraserMode(boolean enabled) {
        this.eraserMode = enabled;
        int color = eraserMode ? Color.TRANSPARENT : brushColor;
        // createPaint builds a fresh Paint, so the mode's own width is set on it again.
        createPaint(color);
        if (strokePaint != null) {
            strokePaint.setStrokeWidth(enabled ? eraserSize : brushSize);
            if (enabled) {
                // CLEAR makes eraser strokes punch transparent holes in the overlay, removing
                // earlier paint without touching the drawable below.
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                strokePaint.setXfermode(null);
            }
        }
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            // The overlay is drawn with the same matrix as the drawable, so the two stay aligned
            // while panning.
            viewMatrix.set(getImageMatrix());
            canvas.drawBitmap(previewBitmap, viewMatrix, bitmapPaint);
        }

        Stroke stroke;
        synchronized (lock) {
            stroke = currentStroke;
        }

        // Only an in-progress brush stroke is redrawn here, as a smoothed path on top of the
        // overlay. Eraser strokes show only through the overlay itself. The canvas is concatenated
        // with the image matrix so stroke points in bitmap coordinates land in place, and it is
        // clipped to the bitmap bounds.
        if (stroke != null && stroke.points.size() >= 2 && !stroke.eraser && previewBitmap != null) {
            viewMatrix.set(getImageMatrix());
            canvas.save();
            canvas.concat(viewMatrix);
            canvas.clipRect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());

            final Paint paint = strokePreviewPaint;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(stroke.width);

            if (stroke.eraser) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setMaskFilter(null);
            } else {
                paint.setXfermode(null);
                paint.setColor(stroke.color);
                paint.setMaskFilter(null);
            }

            if (stroke.points.size() >= 2) {
                final Path path = new Path();
                FloatPair touchPoint = stroke.points.get(0);
                path.moveTo(touchPoint.horizontal, touchPoint.vertical);

                float lastX = touchPoint.horizontal, lastY = touchPoint.vertical;

                for (int i = 1; i < stroke.points.size(); i++) {
                    touchPoint = stroke.points.get(i);
                    final float currentX = touchPoint.horizontal, currentY = touchPoint.vertical;
                    // Each raw point acts as a control point and the curve ends at the midpoint to
                    // the next one. For (0,0), (10,0), (10,10) the segments are control (0,0)
                    // ending at (5,0), then control (10,0) ending at (10,5).
                    path.quadTo(lastX, lastY, (lastX + currentX) / 2f, (lastY + currentY) / 2f);
                    lastX = currentX;
                    lastY = currentY;
                }
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled passes the events on, so the view consumes nothing during
        // loading or after detach.
        if (!isEnabled()) return false;
        // The detectors see every event, including those in drawing mode.
        if (scaleDetector != null) scaleDetector.onTouchEvent(event);
        if (gestureDetector != null) gestureDetector.onTouchEvent(event);

        final int pointerCount = event.getPointerCount();
        final boolean secondFinger = pointerCount > 1;

        // Drawing handles single-finger events only. Once multiTouch is set, the rest of that
        // gesture, including its final up, goes to the pan branch below.
        if (drawingMode && !secondFinger && !multiTouch) {
            final float vx = event.getX();
            final float vy = event.getY();
            final float[] pt = {vx, vy};
            inverseMatrix.reset();
            // The inverse turns view coordinates into bitmap coordinates. With scale 0.5 and
            // translation (100,50), view (300,250) maps to ((300-100)/0.5, (250-50)/0.5) =
            // (400,400).
            getImageMatrix().invert(inverseMatrix);
            inverseMatrix.mapPoints(pt);
            final float mx = pt[0], my = pt[1];

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (eraserMode) {
                        eraserPath.reset();
                        eraserPath.moveTo(mx, my);
                    } else {
                        brushPath.reset();
                        brushPath.moveTo(mx, my);
                    }
                    lastX = mx;
                    lastY = my;
                    strokeStarted = false;
                    synchronized (lock) {
                        final int strokeColor = eraserMode ? Color.TRANSPARENT : brushColor;
                        final Paint p = strokePaint;
                        // The width is read from the live paint so the recorded stroke matches
                        // what is painted into the overlay.
                        final float currentSize = p != null ? p.getStrokeWidth() : (eraserMode ? eraserSize : brushSize);
                        currentStroke = new Stroke(strokeColor, currentSize, eraserMode);
                        currentStroke.points.add(new FloatPair(mx, my));
                    }
                    invalidate();
                    return true;

                case MotionEvent.ACTION_MOVE: {
                    final float dx = mx - lastX;
                    final float dy = my - lastY;
                    final float distance = (float) Math.hypot(dx, dy);
                    // lastX and lastY stay at the down point until the stroke starts, so this
                    // distance is measured from the down point, in bitmap pixels.
                    if (!strokeStarted && distance >= touchSlop) {
                        strokeStarted = true;
                    }
                    // Moves shorter than one bitmap pixel are dropped without updating lastX and
                    // lastY, so small moves add up until they pass that threshold.
                    if (strokeStarted && distance >= 1f) {
                        synchronized (lock) {
                            if (currentStroke != null) {
                                currentStroke.points.add(new FloatPair(mx, my));
                            }
                        }
                        // The whole path built so far is drawn into the overlay on every move,
                        // clipped to its bounds.
                        if (previewCanvas != null && strokePaint != null && previewBitmap != null) {
                            final int saveCount = previewCanvas.save();
                            previewCanvas.clipRect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
                            if (eraserMode) {
                                eraserPath.quadTo(lastX, lastY, (lastX + mx) / 2f, (lastY + my) / 2f);
                                previewCanvas.drawPath(eraserPath, strokePaint);
                            } else {
                                brushPath.quadTo(lastX, lastY, (lastX + mx) / 2f, (lastY + my) / 2f);
                                previewCanvas.drawPath(brushPath, strokePaint);
                            }
                            previewCanvas.restoreToCount(saveCount);
                        }
                        lastX = mx;
                        lastY = my;
                        invalidate();
                    }
                    return true;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // The final lineTo takes the path to the actual lift point, which the midpoint
                    // curves stop short of.
                    if (!multiTouch && strokeStarted && previewCanvas != null && strokePaint != null && previewBitmap != null) {
                        final int saveCount = previewCanvas.save();
                        previewCanvas.clipRect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
                        if (eraserMode) {
                            eraserPath.lineTo(mx, my);
                            previewCanvas.drawPath(eraserPath, strokePaint);
                            eraserPath.reset();
                        } else {
                            brushPath.lineTo(mx, my);
                            previewCanvas.drawPath(brushPath, strokePaint);
                            brushPath.reset();
                        }
                        previewCanvas.restoreToCount(saveCount);
                    }
                    multiTouch = false;
                    lastX = -1;
                    lastY = -1;
                    // Down adds one point and up adds another, so a completed stroke always holds
                    // at least two. A tap that never passed the touch slop drew nothing in the
                    // preview, so it is not kept either.
                    synchronized (lock) {
                        Stroke toSave = currentStroke;
                        if (toSave != null) {
                            toSave.points.add(new FloatPair(mx, my));
                            if (toSave.points.size() < 2 || !strokeStarted) toSave = null;
                        }
                        currentStroke = null;
                        if (toSave != null) {
                            finishedStrokes.add(toSave);
                        }
                    }
                    strokeStarted = false;
                    invalidate();
                    return true;
                }

                default:
                    return true;
            }
        }

        // More than one finger pans by their centroid. Otherwise the raw point is used.
        final PointF touchPoint = secondFinger
                ? calculateCentroid(event)
                : new PointF(event.getX(), event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastCentroid.set(touchPoint);
                downPoint.set(touchPoint);
                touchMode = 2;
                multiTouch = false;
                break;

            // The centroid is reset so the image does not jump when the finger count changes.
            // multiTouch blocks drawing for the rest of the gesture.
            case MotionEvent.ACTION_POINTER_DOWN:
                lastCentroid.set(calculateCentroid(event));
                touchMode = 2;
                multiTouch = true;
                if (strokeStarted) {
                    strokeStarted = false;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The image moves by the centroid delta, centerImage clamps the result, and only
                // then is the matrix applied.
                if (touchMode == 2 || secondFinger) {
                    final float currentCentroidX = touchPoint.x;
                    final float currentCentroidY = touchPoint.y;
                    imageMatrix.postTranslate(currentCentroidX - lastCentroid.x, currentCentroidY - lastCentroid.y);
                    centerImage();
                    setImageMatrix(imageMatrix);
                    lastCentroid.set(currentCentroidX, currentCentroidY);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (multiTouch) {
                    lastX = -1;
                    lastY = -1;
                    multiTouch = false;
                }
                touchMode = 1;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // On a pointer up the lifting finger is still counted, so a count of 2 means one
                // finger remains. touchMode 1 then stops that finger from panning, and multiTouch
                // stops it from drawing, until it lifts.
                if (pointerCount - 1 == 1) {
                    lastX = -1;
                    lastY = -1;
                }
                touchMode = 1;
                break;
        }
        return true;
    }

    /**
     * Averages all pointer positions: (100,200) and (300,400) give (200,300).
     */
    private PointF calculateCentroid(MotionEvent event) {
        float x = 0, y = 0;
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        return new PointF(x / pointerCount, y / pointerCount);
    }

    /**
     * Returns a new bitmap and leaves original unchanged. Strokes go onto a separate layer first,
     * so eraser strokes clear only earlier strokes and never the original pixels. An in-progress
     * stroke with at least two points is included.
     */
    public final Bitmap mergeStrokes(Bitmap original) {
        if (original == null || original.isRecycled()) return null;
        final ArrayList<Stroke> snapshot;
        synchronized (lock) {
            snapshot = new ArrayList<>(finishedStrokes);
            if (currentStroke != null && currentStroke.points.size() >= 2) {
                snapshot.add(currentStroke);
            }
        }
        final int width = original.getWidth();
        final int height = original.getHeight();

        final Bitmap strokeLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        strokeLayer.setDensity(original.getDensity());
        final Canvas strokeCanvas = new Canvas(strokeLayer);
        strokeLayer.eraseColor(Color.TRANSPARENT);
        savePaint.setAntiAlias(true);
        savePaint.setStyle(Paint.Style.STROKE);
        savePaint.setStrokeJoin(Paint.Join.ROUND);
        savePaint.setStrokeCap(Paint.Cap.ROUND);
        // Strokes are recorded in preview coordinates; scale them back to the original size
        final float invWRatio = (widthRatio != 0) ? (1f / widthRatio) : 1f;
        final float invHRatio = (heightRatio != 0) ? (1f / heightRatio) : 1f;

        for (Stroke stroke : snapshot) {
            if (stroke.points.size() < 2) continue;

            // With widthRatio 0.5 the factor is 2, so a width of 10 becomes 20 and the point
            // (400,400) becomes (800,800). Width follows the horizontal factor only.
            savePaint.setStrokeWidth(stroke.width * invWRatio);
            if (stroke.eraser) {
                savePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                savePaint.setMaskFilter(null);
            } else {
                savePaint.setXfermode(null);
                savePaint.setColor(stroke.color);
                savePaint.setMaskFilter(null);
            }
            final Path path = new Path();
            FloatPair touchPoint = stroke.points.get(0);
            float lastX = touchPoint.horizontal * invWRatio;
            float lastY = touchPoint.vertical * invHRatio;
            path.moveTo(lastX, lastY);
            for (int i = 1; i < stroke.points.size(); i++) {
                final float prevX = lastX, prevY = lastY;
                touchPoint = stroke.points.get(i);
                lastX = touchPoint.horizontal * invWRatio;
                lastY = touchPoint.vertical * invHRatio;
                path.quadTo(prevX, prevY, (prevX + lastX) / 2f, (prevY + lastY) / 2f);
            }

            strokeCanvas.drawPath(path, savePaint);
        }

        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setDensity(original.getDensity());
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);
        canvas.drawBitmap(strokeLayer, 0, 0, null);
        // The layer has been composited, so it is released here. The caller owns the returned
        // bitmap.
        strokeLayer.recycle();
        return result;
    }
}
