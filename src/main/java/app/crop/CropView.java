/*
 * Draws a crop frame over an ImageView's image and turns touches into moves and resizes of that
 * frame. attachImage hooks the image's layout changes, and initCropRect places the frame once this
 * view has a size and the image bounds can be read. Until then a chosen aspect ratio waits in
 * pendingAspectRatio. The bounds are cached in imageRect and read again whenever imageRectValid is
 * cleared. Moves, resizes and ratio changes pass through clampToImage, and onDraw dims the image
 * outside cropRect, then draws the border, corner marks and a thirds grid.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.widget.ImageView;

public final class CropView extends View {

    /**
     * Source of the image bounds; null until attachImage and again after resetState.
     */
    public ImageView imageView;

    /**
     * Translucent black, alpha 150 of 255, that dims the image outside the crop frame.
     */
    public final Paint overlayPaint = new Paint();

    public final Paint borderPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);

    public final Paint handlePaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);

    /**
     * Crop frame in this view's coordinates; while all four sides are zero it has never been
     * placed, and onDraw draws nothing.
     */
    public final RectF cropRect = new RectF();

    /**
     * 24dp reach for grabbing a corner or edge on touch-down, e.g. 48px at density 2.
     */
    public final float touchRadius;

    /**
     * 40dp lower bound for both sides of cropRect, applied by enforceMinSize.
     */
    public final float minCropSize;

    /**
     * Width-to-height ratio taken as x / y that resizes and clamps keep; null lets the frame
     * change freely.
     */
    public PointF aspectRatio = null;

    /**
     * Set on touch-down to the part grabbed: 0x01 nothing, 0x02 the whole frame, 0x03 to 0x06 the
     * top-left, top-right, bottom-left and bottom-right corners, 0x07 left, 0x08 top, 0x09 right,
     * 0x0A bottom; back to 0x01 on lift or cancel.
     */
    public int dragMode = 0x01;

    /**
     * Last touch position; each move is measured from it and then it is advanced, so deltas are
     * per event, not from touch-down.
     */
    public float touchX;
    public float touchY;

    /**
     * Ratio requested before the frame was placed; initCropRect applies it and then clears it.
     */
    public PointF pendingAspectRatio = null;

    /**
     * When set, initCropRect takes the ratio from the bitmap's own width and height instead of
     * pendingAspectRatio.
     */
    public boolean useImageRatio = false;

    public boolean cropInitialized = false;

    /**
     * Copy of cropRect taken before a resize step and restored if that step collapses the frame.
     */
    public final RectF previousRect = new RectF();

    /**
     * Applies the ratio at once if the frame is placed, otherwise queues it; clearing
     * useImageRatio makes this explicit ratio win in initCropRect.
     */
    public void setAspectRatioDeferred(PointF ratio) {
        if (cropInitialized) {
            setAspectRatio(ratio);
        } else {
            pendingAspectRatio = ratio;
            useImageRatio = false;
        }
    }

    /**
     * Cached image bounds; imageRectValid tells whether they are current, and any layout change of
     * the image clears it.
     */
    public final RectF imageRect = new RectF();
    public boolean imageRectValid = false;

    public OnLayoutChangeListener layoutListener;

    /**
     * True from attachImage until initCropRect succeeds; onSizeChanged and the layout listener
     * retry placement while it is set.
     */
    public boolean setupPending = false;

    public CropView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        overlayPaint.setColor(Color.argb(150, 0, 0, 0));

        borderPaint.setStyle(Paint.Style.STROKE);
        // Stroke of 2dp; onDraw insets the border by half of it.
        borderPaint.setStrokeWidth(
                2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);

        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.WHITE);

        touchRadius = 24 * getResources()
                .getDisplayMetrics().density;

        minCropSize = 40 * getResources()
                .getDisplayMetrics().density;
    }

    public final void attachImage(ImageView imageView) {
        // Detaches the listener from any previously attached image before replacing it. A ratio
        // chosen before the image arrived stays pending for initCropRect.
        resetState();

        this.imageView = imageView;

        // A layout change of the image marks the cached bounds stale and redraws; if placement is
        // still waiting and this view has a size, it is tried again.
        layoutListener = (v, l, t, r, b, oL, oT, oR, oB) -> {

            imageRectValid = false;

            postInvalidateOnAnimation();

            if (setupPending && !cropInitialized
                    && getWidth() > 0 && getHeight() > 0) {
                initCropRect();
            }
        };

        imageView.addOnLayoutChangeListener(layoutListener);

        // Set before the attempt below so that, if the bounds are not readable yet, a later layout
        // or size change retries.
        setupPending = true;

        // An already sized view may get no further onSizeChanged, so placement is tried now.
        if (getWidth() > 0 && getHeight() > 0) {
            initCropRect();
        }
    }


    /**
     * Unhooks from the current image and marks the frame unplaced; cropRect, aspectRatio,
     * pendingAspectRatio and useImageRatio are left as they are.
     */
    public final void resetState() {
        if (imageView != null && layoutListener != null) {
            imageView.removeOnLayoutChangeListener(layoutListener);
        }

        layoutListener = null;

        imageView = null;

        setupPending = false;

        imageRectValid = false;

        imageRect.setEmpty();

        cropInitialized = false;
    }

    /**
     * Returns a copy, so callers can't change the frame behind this view's back.
     */
    public RectF getCropRect() {
        return new RectF(cropRect);
    }

    /**
     * Stores the ratio and, if it is not null, shrinks the frame about its centre to the largest
     * rectangle of that ratio inside it. For example, 400x200 at 1:1 has currentRatio 2 > 1, so
     * the height stays 200 and the width becomes 200. A null ratio only frees later resizes and
     * leaves the frame unchanged.
     */
    public void setAspectRatio(PointF ratio) {
        this.aspectRatio = ratio;

        if (ratio != null) {
            float cx = cropRect.centerX();
            float cy = cropRect.centerY();

            float w = cropRect.width();
            float h = cropRect.height();

            float targetRatio = ratio.x / ratio.y;
            float currentRatio = w / h;

            float nw, nh;

            // Wider than the target: keep the height and trim the width; otherwise keep the width
            // and trim the height.
            if (currentRatio > targetRatio) {
                nh = h;
                nw = nh * targetRatio;
            } else {
                nw = w;
                nh = nw / targetRatio;
            }

            cropRect.set(
                    cx - nw / 2,
                    cy - nh / 2,
                    cx + nw / 2,
                    cy + nh / 2
            );

            clampToImage();
            // Runs after the clamp, so a frame grown to minCropSize can reach past a very small
            // image.
            enforceMinSize();
            postInvalidateOnAnimation();
        }
    }

    @Override
    public final void onSizeChanged(
            int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);


        // Places the frame once this view gets a non-zero size while a placement is pending.
        if (setupPending && w > 0 && h > 0) {
            initCropRect();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An all-zero frame has never been placed, so there is nothing to draw.
        if (cropRect.left == 0
                && cropRect.top == 0
                && cropRect.right == 0
                && cropRect.bottom == 0) {
            return;
        }

        // Refreshes the cached bounds if a layout change marked them stale; when they can't be
        // read, the whole view is dimmed instead.
        if (!imageRectValid && imageView != null) {

            RectF actualImageRect =
                    CropToolView.getImageRect(imageView);

            if (actualImageRect != null) {
                imageRect.set(actualImageRect);
                imageRectValid = true;
            } else {
                imageRect.setEmpty();
            }
        }

        RectF drawRect;

        if (imageRectValid && !imageRect.isEmpty()) {

            // Rounds outward to whole pixels so the dim covers every pixel the image touches, e.g.
            // left 10.4 becomes 10 and right 300.2 becomes 301.
            RectF snapped = new RectF(imageRect);

            snapped.left = (float) Math.floor(snapped.left);
            snapped.top = (float) Math.floor(snapped.top);
            snapped.right = (float) Math.ceil(snapped.right);
            snapped.bottom = (float) Math.ceil(snapped.bottom);

            drawRect = snapped;
        } else {
            drawRect = new RectF(0, 0,
                    getWidth(), getHeight());
        }

        // Offscreen layer so the CLEAR below erases only the overlay just drawn into it, leaving a
        // clear window over cropRect when the layer is merged back.
        int save = canvas.saveLayer(
                0, 0,
                getWidth(), getHeight(),
                null
        );

        overlayPaint.setStyle(Paint.Style.FILL);

        canvas.drawRect(drawRect, overlayPaint);

        Paint clearPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG);

        clearPaint.setXfermode(
                new PorterDuffXfermode(
                        PorterDuff.Mode.CLEAR
                )
        );

        canvas.drawRect(cropRect, clearPaint);

        canvas.restoreToCount(save);

        // Insetting by half the stroke keeps the whole border line inside cropRect, e.g. a 4px
        // stroke moves each side in by 2px.
        float halfStroke =
                borderPaint.getStrokeWidth() / 2f;

        RectF borderRect = new RectF(cropRect);

        borderRect.inset(
                halfStroke, halfStroke
        );

        canvas.drawRect(borderRect, borderPaint);

        // Each call passes borderRect's own corner values, which drawCorner matches exactly to
        // pick the L shape.
        drawCorner(canvas,
                borderRect.left,
                borderRect.top,
                borderRect);

        drawCorner(canvas,
                borderRect.right,
                borderRect.top,
                borderRect);

        drawCorner(canvas,
                borderRect.left,
                borderRect.bottom,
                borderRect);

        drawCorner(canvas,
                borderRect.right,
                borderRect.bottom,
                borderRect);

        // Two inner lines per axis split the frame into thirds, e.g. a width of 300 puts lines at
        // left+100 and left+200.
        float stepX =
                borderRect.width() / 3f;

        float stepY =
                borderRect.height() / 3f;

        for (int i = 1; i <= 2; i++) {

            float x =
                    borderRect.left
                            + stepX * i;

            canvas.drawLine(
                    x,
                    borderRect.top,
                    x,
                    borderRect.bottom,
                    borderPaint
            );

            float y =
                    borderRect.top
                            + stepY * i;

            canvas.drawLine(
                    borderRect.left,
                    y,
                    borderRect.right,
                    y,
                    borderPaint
            );
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getActionMasked()) {

            // Picks what the touch grabbed in priority order: corners within touchRadius, then the
            // left and right edges, then top and bottom, then the inside, else nothing. A touch
            // near two parts takes the first match, so corners win over edges.
            case MotionEvent.ACTION_DOWN:

                touchX = ev.getX();
                touchY = ev.getY();

                if ((float) Math.hypot(
                        touchX - cropRect.left,
                        touchY - cropRect.top
                ) <= touchRadius)
                    dragMode = 0x03;

                else if ((float) Math.hypot(
                        touchX - cropRect.right,
                        touchY - cropRect.top
                ) <= touchRadius)
                    dragMode = 0x04;

                else if ((float) Math.hypot(
                        touchX - cropRect.left,
                        touchY - cropRect.bottom
                ) <= touchRadius)
                    dragMode = 0x05;

                else if ((float) Math.hypot(
                        touchX - cropRect.right,
                        touchY - cropRect.bottom
                ) <= touchRadius)
                    dragMode = 0x06;

                else if (Math.abs(
                        touchX - cropRect.left
                ) <= touchRadius
                        && touchY >= cropRect.top
                        && touchY <= cropRect.bottom
                )
                    dragMode = 0x07;

                else if (Math.abs(
                        touchX - cropRect.right
                ) <= touchRadius
                        && touchY >= cropRect.top
                        && touchY <= cropRect.bottom
                )
                    dragMode = 0x09;

                else if (Math.abs(
                        touchY - cropRect.top
                ) <= touchRadius
                        && touchX >= cropRect.left
                        && touchX <= cropRect.right
                )
                    dragMode = 0x08;

                else if (Math.abs(
                        touchY - cropRect.bottom
                ) <= touchRadius
                        && touchX >= cropRect.left
                        && touchX <= cropRect.right
                )
                    dragMode = 0x0A;

                else if (cropRect.contains(
                        touchX,
                        touchY
                ))
                    dragMode = 0x02;

                else
                    dragMode = 0x01;

                // Keeps parent views from intercepting the rest of this gesture while the frame is
                // dragged.
                getParent()
                        .requestDisallowInterceptTouchEvent(
                                true);

                // Returns true even when nothing was grabbed, so the gesture keeps arriving here
                // and moves are ignored in mode 0x01.
                return true;

            case MotionEvent.ACTION_MOVE:

                float x = ev.getX();
                float y = ev.getY();

                // Delta since the previous event, not since touch-down.
                float dx = x - touchX;
                float dy = y - touchY;

                // Whole-frame drag: translate, then clampToImage pushes the frame back inside,
                // resizing it only if it no longer fits.
                if (dragMode == 0x02) {

                    cropRect.offset(dx, dy);

                    clampToImage();

                } else if (dragMode != 0x01) {

                    // Snapshot taken before resizing, so a collapsed result can be rolled back.
                    previousRect.set(cropRect);

                    // The value from AlignmentValues.ordinal picks which sides follow the finger:
                    // cases 0x02 to 0x05 move two sides at once, and 0x06 to 0x09 move one.
                    switch (AlignmentValues.ordinal(dragMode)) {

                        case 0x02:

                            cropRect.left += dx;
                            cropRect.top += dy;

                            break;

                        case 0x03:

                            cropRect.right += dx;
                            cropRect.top += dy;

                            break;

                        case 0x04:

                            cropRect.left += dx;
                            cropRect.bottom += dy;

                            break;

                        case 0x05:

                            cropRect.right += dx;
                            cropRect.bottom += dy;

                            break;

                        case 0x06:

                            cropRect.left += dx;

                            break;

                        case 0x07:

                            cropRect.top += dy;

                            break;

                        case 0x08:

                            cropRect.right += dx;

                            break;

                        case 0x09:

                            cropRect.bottom += dy;

                            break;
                    }

                    // Restores the ratio after the free resize by deriving one dimension from the
                    // other.
                    if (aspectRatio != null) {

                        float targetRatio =
                                aspectRatio.x
                                        / aspectRatio.y;

                        switch (AlignmentValues.ordinal(dragMode)) {

                            case 0x02:
                            case 0x03:
                            case 0x04:
                            case 0x05:

                                // Two-side cases: the height comes from the new width and the
                                // moved vertical side takes the change, e.g. a width of 320 at
                                // 16:9 gives a height of 180. Cases 0x02 and 0x03 moved top, so
                                // top is recomputed; 0x04 and 0x05 recompute bottom.
                                float nh =
                                        cropRect.width()
                                                / targetRatio;

                                switch (AlignmentValues.ordinal(dragMode)) {

                                    case 0x02:
                                    case 0x03:

                                        cropRect.top =
                                                cropRect.bottom
                                                        - nh;

                                        break;

                                    case 0x04:
                                    case 0x05:

                                        cropRect.bottom =
                                                cropRect.top
                                                        + nh;

                                        break;
                                }

                                break;

                            // Only left or right moved: the height is derived from the width and
                            // spread evenly about the vertical centre.
                            case 0x06:
                            case 0x08:

                                float newHeight =
                                        cropRect.width()
                                                / targetRatio;

                                float cy =
                                        (cropRect.top
                                                + cropRect.bottom)
                                                / 2f;

                                cropRect.top =
                                        cy - newHeight / 2;

                                cropRect.bottom =
                                        cy + newHeight / 2;

                                break;

                            // Only top or bottom moved: the width is derived from the height and
                            // spread about the horizontal centre, e.g. a height of 90 at 16:9
                            // gives a width of 160.
                            case 0x07:
                            case 0x09:

                                float newWidth =
                                        cropRect.height()
                                                * targetRatio;

                                float cx =
                                        (cropRect.left
                                                + cropRect.right)
                                                / 2f;

                                cropRect.left =
                                        cx - newWidth / 2;

                                cropRect.right =
                                        cx + newWidth / 2;

                                break;
                        }
                    }

                    // An edge dragged onto or past the opposite one is rolled back to
                    // previousRect before the minimum size is applied.
                    if (cropRect.width() < 1
                            || cropRect.height() < 1) {

                        cropRect.set(previousRect);
                    }

                    // Grows the frame before clamping, so the clamp can still pull a grown frame
                    // back inside the image.
                    enforceMinSize();

                    clampToImage();
                }

                // Advances the reference point in every mode, including 0x01, so deltas stay per
                // event.
                touchX = x;
                touchY = y;

                postInvalidateOnAnimation();

                return true;

            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL:

                // Back to the no-op mode; the frame keeps its last position.
                dragMode = 0x01;

                return true;
        }

        // Other actions, such as a second pointer going down, fall through to the default
        // handling.
        return super.onTouchEvent(ev);
    }

    /**
     * Places the frame 10% inside each side of the image bounds, then applies any queued ratio. If
     * the bounds can't be read it returns early and leaves setupPending set, so a later layout or
     * size change retries. For example, a 1000x800 image at (0,100) gives a frame from 100 to 900
     * across and 180 to 820 down.
     */
    public final void initCropRect() {

        if (imageView == null) {
            return;
        }

        if (!imageRectValid) {

            RectF actualImageRect =
                    CropToolView.getImageRect(imageView);

            if (actualImageRect != null) {
                imageRect.set(actualImageRect);
                imageRectValid = true;
            } else {
                imageRect.setEmpty();
            }
        }

        // Empty bounds mean the image is not laid out yet, so placement waits.
        if (imageRect.isEmpty()) {
            return;
        }

        float marginX =
                imageRect.width() * 0.1f;

        float marginY =
                imageRect.height() * 0.1f;

        cropRect.set(
                imageRect.left + marginX,
                imageRect.top + marginY,
                imageRect.right - marginX,
                imageRect.bottom - marginY
        );

        // On a tiny image the inner 80% can be smaller than minCropSize, so the frame is grown
        // about its centre.
        enforceMinSize();

        // From here on, setAspectRatioDeferred applies ratios at once instead of queuing them.
        cropInitialized = true;

        // The image's own ratio wins over a queued one. The flag is consumed, so it affects only
        // this placement, and it takes effect only for a BitmapDrawable with a non-empty bitmap.
        if (useImageRatio) {

            useImageRatio = false;

            ImageView iv = imageView;

            if (iv != null) {

                Drawable d = iv.getDrawable();

                if (d instanceof BitmapDrawable) {

                    Bitmap b =
                            ((BitmapDrawable) d).getBitmap();

                    if (b != null
                            && b.getWidth() > 0
                            && b.getHeight() > 0) {

                        setAspectRatio(
                                new PointF(
                                        b.getWidth(),
                                        b.getHeight()
                                )
                        );
                    }
                }
            }

        } else if (pendingAspectRatio != null) {

            // Cleared before use so it is applied only once.
            PointF pr = pendingAspectRatio;

            pendingAspectRatio = null;

            setAspectRatio(pr);
        }

        postInvalidateOnAnimation();
        // Placement has succeeded, so later layout changes only refresh the bounds.
        setupPending = false;
    }


    /**
     * Draws an L-shaped mark of two filled bars, len long and thick wide, running from the given
     * corner along both of its sides into the frame. The corner is found by exact float equality
     * with rect's sides, so callers must pass rect's own values; any other point draws nothing.
     */
    public final void drawCorner(
            Canvas c,
            float x,
            float y,
            RectF rect
    ) {

        // Arms are 18dp long; the thickness is at least 3dp and never thinner than the border
        // stroke.
        float len =
                18 * getResources()
                        .getDisplayMetrics().density;

        float thick =
                Math.max(
                        borderPaint.getStrokeWidth(),
                        3 * getResources()
                                .getDisplayMetrics().density
                );

        Paint p = handlePaint;

        // handlePaint's colour is overwritten with the border colour on each call.
        p.setColor(
                borderPaint.getColor()
        );

        p.setStyle(Paint.Style.FILL);

        if (x == rect.left
                && y == rect.top) {

            c.drawRect(
                    x,
                    y,
                    x + len,
                    y + thick,
                    p
            );

            c.drawRect(
                    x,
                    y,
                    x + thick,
                    y + len,
                    p
            );

        } else if (x == rect.right
                && y == rect.top) {

            c.drawRect(
                    x - len,
                    y,
                    x,
                    y + thick,
                    p
            );

            c.drawRect(
                    x - thick,
                    y,
                    x,
                    y + len,
                    p
            );

        } else if (x == rect.left
                && y == rect.bottom) {

            c.drawRect(
                    x,
                    y - thick,
                    x + len,
                    y,
                    p
            );

            c.drawRect(
                    x,
                    y - len,
                    x + thick,
                    y,
                    p
            );

        } else if (x == rect.right
                && y == rect.bottom) {

            c.drawRect(
                    x - len,
                    y - thick,
                    x,
                    y,
                    p
            );

            c.drawRect(
                    x - thick,
                    y - len,
                    x,
                    y,
                    p
            );
        }
    }

    /**
     * Grows any side shorter than minCropSize to exactly minCropSize about its centre and never
     * shrinks one, e.g. with minCropSize 80, a width of 50 centred at 100 becomes 60 to 140. It
     * does not clamp, so the result can reach past the image.
     */
    public final void enforceMinSize() {

        float w =
                cropRect.width();

        float h =
                cropRect.height();

        if (w < minCropSize) {

            float cx =
                    cropRect.centerX();

            cropRect.left =
                    cx - minCropSize / 2;

            cropRect.right =
                    cx + minCropSize / 2;
        }

        if (h < minCropSize) {

            float cy =
                    cropRect.centerY();

            cropRect.top =
                    cy - minCropSize / 2;

            cropRect.bottom =
                    cy + minCropSize / 2;
        }
    }

    /**
     * Keeps cropRect inside the image bounds. It first shifts the frame; only if the frame is
     * still larger than the image does it cut it to the bounds, refit the ratio and clip again.
     */
    public final void clampToImage() {

        // ---------------------------------------------------
        // 1. Safety Checks
        // ---------------------------------------------------

        if (imageView == null) {
            return;
        }

        if (!imageRectValid) {

            RectF actualImageRect =
                    CropToolView.getImageRect(imageView);

            if (actualImageRect != null) {
                imageRect.set(actualImageRect);
                imageRectValid = true;
            } else {
                imageRect.setEmpty();
            }
        }

        if (imageRect.isEmpty()) {
            return;
        }

        // ---------------------------------------------------
        // 2. Quick Containment Test
        // ---------------------------------------------------

        if (imageRect.contains(cropRect)) {
            return;
        }

        // ---------------------------------------------------
        // 3. Move Rectangle Back Into Bounds
        // ---------------------------------------------------

        if (cropRect.left < imageRect.left) {
            // Shifts never resize. When the frame is wider than the image, the right-side shift
            // undoes this one: for an image at 0 to 400, a frame at -50 to 450 goes to 0 to 500,
            // then to -100 to 400, which step 4 then catches.
            cropRect.offset(imageRect.left - cropRect.left, 0);
        }

        if (cropRect.top < imageRect.top) {
            cropRect.offset(0, imageRect.top - cropRect.top);
        }

        if (cropRect.right > imageRect.right) {
            cropRect.offset(imageRect.right - cropRect.right, 0);
        }

        if (cropRect.bottom > imageRect.bottom) {
            cropRect.offset(0, imageRect.bottom - cropRect.bottom);
        }

        // ---------------------------------------------------
        // 4. Detect Oversized Rectangle
        // ---------------------------------------------------

        boolean tooWide =
                cropRect.width() - imageRect.width() > 0.5f;

        // The 0.5px slack keeps float rounding from cutting a frame that is the same size as the
        // image.
        boolean tooTall =
                cropRect.height() - imageRect.height() > 0.5f;

        if (tooWide || tooTall) {

            // cropRect is larger than imageRect.
            // Any offset fix fails because rectangle cannot fit.
            // Shrink crop frame instead of forcing impossible offsets.

            // ---------------------------------------------------
            // 5. Fit Crop Frame Inside Image
            // ---------------------------------------------------

            if (cropRect.left < imageRect.left) {
                // Cutting to the bounds loses the ratio; the next step restores it by trimming the
                // longer side about the centre, which only shrinks the frame.
                cropRect.left = imageRect.left;
            }

            if (cropRect.top < imageRect.top) {
                cropRect.top = imageRect.top;
            }

            if (cropRect.right > imageRect.right) {
                cropRect.right = imageRect.right;
            }

            if (cropRect.bottom > imageRect.bottom) {
                cropRect.bottom = imageRect.bottom;
            }

            // ---------------------------------------------------
            // 6. Preserve Aspect Ratio
            // ---------------------------------------------------

            if (aspectRatio != null) {

                // Division by aspectRatio.y uses the stored ratio as given, the same way
                // setAspectRatio does.
                float targetRatio =
                        aspectRatio.x / aspectRatio.y;

                float width =
                        cropRect.width();

                float height =
                        cropRect.height();

                float currentRatio =
                        width / height;

                float centerX =
                        cropRect.centerX();

                float centerY =
                        cropRect.centerY();

                if (currentRatio > targetRatio) {

                    // Too wide

                    float newWidth =
                            height * targetRatio;

                    cropRect.left =
                            centerX - newWidth / 2f;

                    cropRect.right =
                            centerX + newWidth / 2f;

                } else {

                    // Too tall

                    float newHeight =
                            width / targetRatio;

                    cropRect.top =
                            centerY - newHeight / 2f;

                    cropRect.bottom =
                            centerY + newHeight / 2f;
                }

                // --------------------------------------------------
                // Prevent Extrusion After Aspect Adjustment
                // --------------------------------------------------

                if (cropRect.left < imageRect.left) {
                    cropRect.left = imageRect.left;
                }

                if (cropRect.top < imageRect.top) {
                    cropRect.top = imageRect.top;
                }

                if (cropRect.right > imageRect.right) {
                    cropRect.right = imageRect.right;
                }

                if (cropRect.bottom > imageRect.bottom) {
                    cropRect.bottom = imageRect.bottom;
                }
            }

            // ---------------------------------------------------
            // 7. Ensure Minimum Size
            // ---------------------------------------------------

            enforceMinSize();

            // Only this branch invalidates. The callers invalidate on their own after
            // clamping.
            postInvalidateOnAnimation();
        }
    }
}
