/*
 * Touches feed a gesture detector and a scale detector, while one-finger drags translate the
 * matrix directly here. Pans, pinches and restored matrices are followed by centerImage, which
 * clamps the translation, and then by setImageMatrix. fitToView computes the fitted scale, stored
 * in minScale as the pinch lower bound, and runs on size changes and when a drawable of a new size
 * arrives. After detaching, released is set and the matrix is nulled, and the entry points check
 * these first.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with pinch zoom, double-tap zoom and drag panning driven by an image matrix.
 * Fits the image into the view and clamps panning so the image stays within the view bounds.
 */

public final class ZoomImageView extends AppCompatImageView {

    /**
     * The matrix edited in place and handed to setImageMatrix; null after detaching.
     */
    public Matrix matrix;

    /**
     * Scratch buffer for getValues, reused so reading the scale allocates nothing.
     */
    public final float[] matrixValues = new float[9];

    /**
     * 2 while a single finger drags and 1 otherwise; only 2 lets ACTION_MOVE pan.
     */
    public int touchMode = 1;
    public final PointF lastTouch = new PointF();

    /**
     * Fitted scale from fitToView; ScaleListener stops pinches from going below it.
     */
    public float minScale = 1f;

    /**
     * Intrinsic size of the current drawable, -1 when none, used to keep the zoom when a same-size
     * drawable replaces the old one.
     */
    public int lastDrawableWidth = -1;
    public int lastDrawableHeight = -1;

    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;

    public boolean released = false;

    public ZoomImageView(Context context) {
        super(context);
        setClickable(true);
        this.matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(this.matrix);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        this.gestureDetector = new GestureDetector(context, new DoubleTapZoomListener(this));
        this.matrix.setScale(1f, 1f);
        setImageMatrix(this.matrix);
    }

    public ZoomImageView(Context context, int flags) {
        super(context, null);
        setClickable(true);
        this.matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(this.matrix);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        this.gestureDetector = new GestureDetector(context, new DoubleTapZoomListener(this));
        this.matrix.setScale(1f, 1f);
        setImageMatrix(this.matrix);
    }

    /**
     * Reads only the x scale, which equals the zoom while the matrix holds uniform scale plus
     * translation; returns 1 after detaching.
     */
    final float getScale() {
        if (this.released || this.matrix == null) {
            return 1f;
        }
        this.matrix.getValues(this.matrixValues);
        return this.matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public final void onDetachedFromWindow() {
        // Teardown runs once; afterwards getScale reports 1, getZoomState returns null and touches
        // are refused.
        super.onDetachedFromWindow();
        if (this.released) {
            return;
        }
        this.released = true;
        if (this.matrix != null) {
            this.matrix.reset();
        }
        if (this.gestureDetector != null) {
            this.gestureDetector.setOnDoubleTapListener(null);
        }
        this.matrix = null;
        this.scaleDetector = null;
        this.gestureDetector = null;
        super.setImageDrawable(null);
        setEnabled(false);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            setImageDrawable(null);
        } else {
            setImageDrawable(new BitmapDrawable(getResources(), bm));
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go unconsumed once the view is disabled or detached.
        if (!isEnabled() || this.released) {
            return false;
        }
        // Both detectors see every event before drag handling, so pinch and double tap work
        // alongside panning.
        this.gestureDetector.onTouchEvent(event);
        this.scaleDetector.onTouchEvent(event);
        PointF contentPoint = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouch.set(contentPoint);
                this.touchMode = 2;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger stops panning, so the pinch does not also drag the image.
                this.touchMode = 1;
                break;

            case MotionEvent.ACTION_MOVE:
                if (this.touchMode == 2 && event.getPointerCount() == 1) {
                    // The delta is taken from the previous event: moving from (100,200) to
                    // (130,190) shifts the image by (30,-10) before clamping.
                    float deltaX = contentPoint.x - this.lastTouch.x;
                    float deltaY = contentPoint.y - this.lastTouch.y;
                    this.matrix.postTranslate(deltaX, deltaY);
                    centerImage();
                    setImageMatrix(this.matrix);
                    // Stores the raw finger position, not the clamped image position, so an axis
                    // held at its limit does not build up an offset.
                    this.lastTouch.set(contentPoint.x, contentPoint.y);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.touchMode = 1;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Resume dragging with the pointer that stays down
                if (event.getPointerCount() - 1 == 1) {
                    // Two pointers were down, so the survivor is index 1 if index 0 lifted and
                    // index 0 otherwise; resetting lastTouch to it avoids a jump on the next move.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    float remainingX = event.getX(remaining);
                    float remainingY = event.getY(remaining);
                    this.lastTouch.set(remainingX, remainingY);
                    this.touchMode = 2;
                } else {
                    this.touchMode = 1;
                }
                break;
        }
        return true;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Refits on every size change, discarding the current zoom and pan, because the fit
        // depends on the view's size.
        fitToView();
    }

    public Matrix getZoomState() {
        if (this.released || this.matrix == null) {
            return null;
        }
        // A copy is returned, so callers cannot change the live matrix.
        return new Matrix(getImageMatrix());
    }

    public void setZoomState(Matrix m) {
        // A drawable is required, which is why the layout listeners wait for one before calling
        // this.
        if (this.released || this.matrix == null || getDrawable() == null || m == null) {
            return;
        }
        // The restored matrix is clamped against the current view and drawable sizes before it is
        // shown.
        this.matrix.set(m);
        centerImage();
        setImageMatrix(this.matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            // Resetting to -1 makes the next drawable compare as a different size, so it is
            // refitted.
            this.lastDrawableWidth = -1;
            this.lastDrawableHeight = -1;
            super.setImageDrawable(null);
            if (!this.released && this.matrix != null && getDrawable() != null) {
                this.matrix.reset();
                setImageMatrix(this.matrix);
                fitToView();
            }
            return;
        }
        if (drawable instanceof BitmapDrawable) {
            // Filtering smooths the bitmap when the matrix scales it.
            drawable.setFilterBitmap(true);
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Keep the current zoom when a drawable of the same size replaces the old one
        boolean sameSize = width == this.lastDrawableWidth && height == this.lastDrawableHeight;
        super.setImageDrawable(drawable);
        // A different size resets and refits; for example, a 1200×800 bitmap replaced by another
        // 1200×800 keeps its pan and zoom.
        if (!sameSize && !this.released && this.matrix != null && getDrawable() != null) {
            this.matrix.reset();
            setImageMatrix(this.matrix);
            fitToView();
        }
        // Recorded after the comparison, so each check compares against the previous drawable.
        this.lastDrawableWidth = width;
        this.lastDrawableHeight = height;
    }

    /**
     * Clamps the translation on each axis: an image smaller than the view is centred, and a larger
     * one is held so that no gap shows at either edge.
     */
    public final void centerImage() {
        if (this.released || this.matrix == null || getDrawable() == null) {
            return;
        }
        this.matrix.getValues(this.matrixValues);
        float translateX = this.matrixValues[Matrix.MTRANS_X];
        float translateY = this.matrixValues[Matrix.MTRANS_Y];
        float scale = this.matrixValues[Matrix.MSCALE_X];
        float imageWidth = getDrawable().getIntrinsicWidth() * scale;
        float imageHeight = getDrawable().getIntrinsicHeight() * scale;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // For example, with a view 1000 wide and an image 600 wide, maxX is 200, so any translateX
        // ends at 200. With an image 1500 wide, maxX is 0 and translateX is held within -500..0.
        float maxX = Math.max(0f, (viewWidth - imageWidth) / 2f);
        float maxY = Math.max(0f, (viewHeight - imageHeight) / 2f);
        if (!(translateX > maxX)) {
            if (translateX + imageWidth < viewWidth - maxX) {
                maxX = viewWidth - imageWidth - maxX;
            } else {
                maxX = translateX;
            }
        }
        if (!(translateY > maxY)) {
            if (translateY + imageHeight < viewHeight - maxY) {
                maxY = viewHeight - imageHeight - maxY;
            } else {
                maxY = translateY;
            }
        }
        // Shifts by the difference only, so the scale is left untouched.
        this.matrix.postTranslate(maxX - translateX, maxY - translateY);
    }

    public final void fitToView() {
        if (this.released || this.matrix == null || getDrawable() == null) {
            return;
        }
        // Before layout the width and height are 0, which gives a scale of 0 until onSizeChanged
        // refits.
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float drawableWidth = getDrawable().getIntrinsicWidth();
        float drawableHeight = getDrawable().getIntrinsicHeight();
        // The smaller ratio lets the whole image fit: a 1080×1920 view and a 4000×3000 image give
        // min(0.27, 0.64) = 0.27.
        this.minScale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
        float scaledWidth = drawableWidth * this.minScale;
        float scaledHeight = drawableHeight * this.minScale;
        // Centres the fitted image: 4000 × 0.27 = 1080 wide gives offsetX 0, and 3000 × 0.27 = 810
        // tall gives offsetY (1920 − 810) / 2 = 555.
        float offsetX = (viewWidth - scaledWidth) / 2f;
        float offsetY = (viewHeight - scaledHeight) / 2f;
        // setScale replaces the whole matrix, discarding any earlier pan or zoom.
        this.matrix.setScale(this.minScale, this.minScale);
        this.matrix.postTranslate(offsetX, offsetY);
        setImageMatrix(this.matrix);
    }
}
