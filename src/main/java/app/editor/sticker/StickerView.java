/*
 * Draws stickers over the child views and lets the user select, drag and delete them by touch. The
 * sticker list order is the drawing order, so later stickers cover earlier ones and findSticker
 * searches from the end to hit the topmost one. A sticker added before the view has a size waits
 * in pendingPlacement until onSizeChanged centres it. A touch-down tries the selected sticker's
 * corner icons first and the stickers second; later moves either translate a copy of downMatrix or
 * go to the touched icon's handler, which shares the public gesture fields.
 */
package app.editor.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws stickers over its children (the image) and lets the user move, scale, rotate and delete
 * them. View coordinates are sticker coordinates: each sticker's matrix maps into this view.
 */
public final class StickerView extends FrameLayout {

    /**
     * Touch modes: DRAG moves the selected sticker, ICON sends moves and the release to the icon
     * touched at down, NONE ignores moves.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ICON = 2;

    /**
     * Drawing order: later entries are drawn above earlier ones and are hit first.
     */
    private final List<Sticker> stickers = new ArrayList<>();
    /**
     * Tested in this order by findIcon, so where two icon discs overlap the earlier icon wins.
     */
    private final List<StickerIcon> icons = new ArrayList<>();
    /** While true, touches are ignored and no border or icons are drawn. */
    public boolean locked = false;
    public Callback callback;
    private boolean showIcons = false;
    private boolean showBorder = false;
    /**
     * When true, a sticker picked by touch-down moves to the end of the list and so draws on top.
     */
    private boolean bringToFrontCurrentSticker = false;

    // State shared with the icon handlers (StickerTouchHandler).
    public Sticker handlingSticker;
    /**
     * Gesture start values set on an icon touch-down: the sticker's mapped centre, the finger's
     * distance from it and, in degrees, the angle of the vector from the finger to the centre.
     */
    public final PointF midPoint = new PointF();
    /**
     * The selected sticker's matrix at touch-down, for both icon and drag gestures.
     */
    public final Matrix downMatrix = new Matrix();
    /**
     * Scratch matrix for a drag: downMatrix plus the finger's offset, copied into the sticker on
     * each move.
     */
    public final Matrix moveMatrix = new Matrix();
    public float oldDistance;
    public float oldRotation;
    public final float[] bitmapPoints = new float[8];
    public final float[] bounds = new float[8];
    public final float minStickerWidth;
    public boolean rotationStarted;
    public float rotationOffset;

    /**
     * The selected sticker's four mapped corners as x,y pairs, refilled before each draw and each
     * icon hit test.
     */
    private final float[] corners = new float[8];
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    /** Stickers added before this view had a size; placed in onSizeChanged. */
    private final List<Sticker> pendingPlacement = new ArrayList<>();
    private int mode = MODE_NONE;
    private StickerIcon currentIcon;
    /**
     * Drag offsets are measured from this down point rather than the previous move, so rounding
     * never builds up.
     */
    private float downX;
    private float downY;

    public StickerView(Context context) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp times density: on a density of 2 the minimum width is 96 px, the border
        // 3 px and each icon radius 28 px.
        minStickerWidth = 48f * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.5f * density);
        borderPaint.setColor(Color.WHITE);
        // Translucent black disc drawn behind each icon drawable.
        iconPaint.setColor(0x99000000);

        final float radius = 14f * density;
        // The delete icon sits on corner point 0; the other icon sits on point 3, the corner
        // opposite it.
        icons.add(new StickerIcon(ContextCompat.getDrawable(context, R.drawable.photo_editor_sticker_icon_delete),
                StickerIcon.LEFT_TOP, radius, new DeleteHandler()));
        icons.add(new StickerIcon(ContextCompat.getDrawable(context, R.drawable.photo_editor_sticker_icon_scale),
                StickerIcon.RIGHT_BOTTOM, radius, new StickerTouchHandler()));

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap on an icon, with no listener, or while locked is not handled here.
                if (locked || callback == null || findIcon(e.getX(), e.getY()) != null) return false;
                Sticker sticker = findSticker(e.getX(), e.getY());
                if (sticker != null) callback.onStickerDoubleTapped(sticker);
                return sticker != null;
            }
        });
        // With long press off, a held finger can still start a drag without a long-press callback
        // firing.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
        // Redraw so the change shows at once.
        invalidate();
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        invalidate();
    }

    public void setBringToFrontCurrentSticker(boolean bringToFront) {
        // No redraw needed: this only affects the next touch-down.
        this.bringToFrontCurrentSticker = bringToFront;
    }

    public Sticker getCurrentSticker() {
        // The sticker last added or picked; null after it is removed or when a touch-down misses
        // every sticker.
        return handlingSticker;
    }

    public Callback getOnStickerOperationListener() {
        return callback;
    }

    public List<Sticker> getStickers() {
        // The live list, not a copy; its order is the drawing order.
        return stickers;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    /**
     * The live icon list; callers may clear it.
     */
    public List<StickerIcon> getIcons() {
        return icons;
    }

    /**
     * Appends the sticker, centres it at up to half the view's size (never enlarged) and selects
     * it.
     */
    public void addSticker(Sticker sticker) {
        // A null sticker is ignored and the selection is kept.
        if (sticker == null) return;
        stickers.add(sticker);
        // The new sticker is selected at once, even while its placement is still pending.
        handlingSticker = sticker;
        if (getWidth() > 0 && getHeight() > 0) {
            placeSticker(sticker);
        } else {
            // With no size there is nothing to centre on, so placement waits for onSizeChanged.
            pendingPlacement.add(sticker);
        }
        invalidate();
    }

    public boolean remove(Sticker sticker) {
        boolean removed = stickers.remove(sticker);
        // Also dropped from the pending list so a later resize does not place a removed sticker.
        pendingPlacement.remove(sticker);
        if (handlingSticker == sticker) handlingSticker = null;
        invalidate();
        return removed;
    }

    public void removeAllStickers() {
        stickers.clear();
        pendingPlacement.clear();
        handlingSticker = null;
        invalidate();
    }

    private void placeSticker(Sticker sticker) {
        int w = sticker.getWidth();
        int h = sticker.getHeight();
        int viewW = getWidth();
        int viewH = getHeight();
        // A sticker or view with no size keeps its current matrix.
        if (w <= 0 || h <= 0 || viewW <= 0 || viewH <= 0) return;
        // For example, a 600x300 sticker in a 1000x800 view gets min(1, 0.5 * 1.667) = 0.833.
        float scale = Math.min(1f, 0.5f * Math.min((float) viewW / w, (float) viewH / h));
        // setScale replaces the whole matrix, so any earlier transform is discarded before the
        // centring translate.
        sticker.matrix.setScale(scale, scale);
        // For the 600x300 example the scaled size is 500x250, so the offset is (250, 275).
        sticker.matrix.postTranslate((viewW - w * scale) / 2f, (viewH - h * scale) / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The list is cleared after placing, so later resizes leave stickers where the user moved
        // them.
        if (w > 0 && h > 0 && !pendingPlacement.isEmpty()) {
            for (Sticker sticker : pendingPlacement) {
                placeSticker(sticker);
            }
            pendingPlacement.clear();
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so stickers appear over the image.
        super.dispatchDraw(canvas);
        for (int i = 0; i < stickers.size(); i++) {
            Sticker sticker = stickers.get(i);
            if (sticker != null) sticker.draw(canvas);
        }
        Sticker selected = handlingSticker;
        // While locked or with no selection, stickers are still drawn but no border or icons.
        if (locked || selected == null) return;
        selected.getMappedBoundPoints(corners);
        if (showBorder) {
            float[] p = corners;
            // The edges join points 0-1, 0-2, 1-3 and 2-3, so points 0 and 3 are opposite corners
            // and no diagonal is drawn.
            canvas.drawLine(p[0], p[1], p[2], p[3], borderPaint);
            canvas.drawLine(p[0], p[1], p[4], p[5], borderPaint);
            canvas.drawLine(p[2], p[3], p[6], p[7], borderPaint);
            canvas.drawLine(p[4], p[5], p[6], p[7], borderPaint);
        }
        if (showIcons) {
            for (StickerIcon icon : icons) {
                // Icons are repositioned on every draw so they follow the sticker as it moves.
                placeIcon(icon, corners);
                icon.draw(canvas, iconPaint);
            }
        }
    }

    private static void placeIcon(StickerIcon icon, float[] p) {
        // LEFT_TOP (0) reads p[0] and p[1]; RIGHT_BOTTOM (3) reads p[6] and p[7].
        int i = icon.position * 2;
        icon.x = p[i];
        icon.y = p[i + 1];
    }

    /**
     * The icon of the selected sticker under (x, y), or null.
     */
    private StickerIcon findIcon(float x, float y) {
        // Hidden icons never take a touch.
        if (!showIcons || handlingSticker == null) return null;
        // Corners are recomputed because the sticker may have moved since the last draw.
        handlingSticker.getMappedBoundPoints(corners);
        for (StickerIcon icon : icons) {
            placeIcon(icon, corners);
            if (icon.contains(x, y)) return icon;
        }
        return null;
    }

    /**
     * The topmost sticker under (x, y), or null.
     */
    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            if (sticker != null && sticker.contains(x, y)) return sticker;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) return false;
        // Every event reaches the detector before the switch, so double taps are seen alongside
        // drag handling.
        gestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // Icons are checked first because they sit on corners that may lie over another
                // sticker.
                currentIcon = findIcon(x, y);
                if (currentIcon != null) {
                    mode = MODE_ICON;
                    // handlingSticker is non-null here, since findIcon returns null without a
                    // selection.
                    handlingSticker.getMappedCenterPoint(midPoint);
                    oldDistance = (float) Math.hypot(x - midPoint.x, y - midPoint.y);
                    // For a centre of (100, 100) and a finger at (150, 100), oldDistance is 50 and
                    // oldRotation is atan2(0, -50), which is 180 degrees.
                    oldRotation = (float) Math.toDegrees(Math.atan2(midPoint.y - y, midPoint.x - x));
                    downMatrix.set(handlingSticker.matrix);
                    rotationStarted = false;
                    rotationOffset = 0f;
                    if (currentIcon.handler != null) currentIcon.handler.onTouchDown(this, event);
                } else {
                    // A miss clears the selection, which hides the border and icons.
                    handlingSticker = findSticker(x, y);
                    if (handlingSticker != null) {
                        mode = MODE_DRAG;
                        downMatrix.set(handlingSticker.matrix);
                        if (bringToFrontCurrentSticker) {
                            // Removing and re-adding moves the sticker to the end of the list, the
                            // top of the drawing order.
                            stickers.remove(handlingSticker);
                            stickers.add(handlingSticker);
                        }
                    } else {
                        mode = MODE_NONE;
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The selection is checked again because a handler may have removed the sticker.
                if (mode == MODE_ICON && currentIcon != null && currentIcon.handler != null && handlingSticker != null) {
                    currentIcon.handler.onTouchMove(this, event);
                } else if (mode == MODE_DRAG && handlingSticker != null) {
                    moveMatrix.set(downMatrix);
                    moveMatrix.postTranslate(x - downX, y - downY);
                    handlingSticker.matrix.set(moveMatrix);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // onSingleTap fires on every release of an icon touch, even after moves, so the
                // delete icon removes its sticker on release.
                if (mode == MODE_ICON && currentIcon != null && currentIcon.handler != null) {
                    currentIcon.handler.onSingleTap(this, event);
                }
                mode = MODE_NONE;
                currentIcon = null;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // The gesture is dropped without a redraw; the sticker keeps its last moved
                // position.
                mode = MODE_NONE;
                currentIcon = null;
                return true;
            default:
                // Other actions, such as extra pointers, are consumed but not acted on.
                return true;
        }
    }

    /**
     * The delete icon: a tap removes the selected sticker.
     */
    private static final class DeleteHandler implements StickerTouchListener {

        @Override
        public void onSingleTap(StickerView view, MotionEvent event) {
            // remove also clears handlingSticker, so the border and icons disappear.
            if (view.handlingSticker != null) view.remove(view.handlingSticker);
        }

        @Override
        public void onTouchDown(StickerView view, MotionEvent event) {
        }

        @Override
        public void onTouchMove(StickerView view, MotionEvent event) {
        }
    }
}
