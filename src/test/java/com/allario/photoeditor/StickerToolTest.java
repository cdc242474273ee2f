/*
 * Tests the sticker tool through the host: adding stickers from the toolbar, dragging, the corner
 * icon that scales and rotates, the delete icon, picking the topmost sticker, a locked view, and
 * baking onto the full-size image. Touches go to the StickerView in its own coordinates, and
 * positions are read back through each sticker's matrix. The expected pixel places in the baked
 * bitmap are found by scaling those view coordinates up to the bitmap.
 */
package com.allario.photoeditor;

import static com.allario.photoeditor.Host.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allario.photoeditor.api.PhotoEditorView.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import app.crop.BitmapUtils;
import app.crop.StickerToolView;
import app.editor.sticker.DrawableSticker;
import app.editor.sticker.Sticker;
import app.editor.sticker.StickerView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerToolTest {

    /**
     * The photo colour differs from every sticker colour, so a pixel that still has it shows that
     * no sticker landed there.
     */
    private static final int PHOTO = Color.rgb(40, 90, 160);

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * A drag has a single move step, so the whole offset arrives in one event.
     */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Sticker point (u, v) in StickerView coordinates. */
    static PointF map(Sticker s, float u, float v) {
        float[] p = {u, v};
        s.matrix.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    /**
     * Eight values, one (x, y) pair per corner. The tests take pairs 0 and 1 as the top edge, pair
     * 0 as the delete-icon corner and pair 3 as the scale-and-rotate corner.
     */
    static float[] corners(Sticker s) {
        float[] p = new float[8];
        s.getMappedBoundPoints(p);
        return p;
    }

    /**
     * The sticker buttons appear only after the tool opens, so callers wait until the row is
     * visible and filled.
     */
    static StickerToolView openSticker(Host host) {
        StickerToolView st = host.openTool(Tool.STICKER, StickerToolView.class);
        host.waitFor(() -> st.buttonsContainer.getVisibility() == View.VISIBLE && st.buttonsContainer.getChildCount() > 0);
        return st;
    }

    @Test
    public void stickerIsPlacedMovedScaledDeletedAndBakedWhereItStood() {
        Host host = Host.open(Host.solid(400, 300, PHOTO), v -> v.setStickerResourceIds(
                new int[]{R.drawable.photo_editor_sticker_2, R.drawable.photo_editor_sticker_3}));
        Bitmap before = host.tools.workingBitmap;
        StickerToolView st = openSticker(host);
        // Two resource ids were set, so there are two buttons.
        assertEquals(2, st.buttonsContainer.getChildCount());

        host.click(st.buttonsContainer.getChildAt(0));
        StickerView sv = st.stickerView;
        assertEquals(1, sv.getStickerCount());
        Sticker circle = sv.getStickers().get(0);
        Bitmap art = BitmapFactory.decodeResource(host.activity.getResources(), R.drawable.photo_editor_sticker_2);
        // The placed sticker draws the same art that the resource decodes to.
        assertTrue(art.sameAs(((BitmapDrawable) circle.getDrawable()).getBitmap()));
        // Art point (48, 48) is taken as the middle; a new sticker is placed with it at the view's
        // centre, within half a pixel.
        PointF centre = map(circle, 48, 48);
        assertEquals(sv.getWidth() / 2f, centre.x, 0.5f);
        assertEquals(sv.getHeight() / 2f, centre.y, 0.5f);

        // Drag the body by (30, 20).
        drag(sv, centre.x, centre.y, centre.x + 30, centre.y + 20);
        PointF mid = map(circle, 48, 48);
        assertEquals(centre.x + 30, mid.x, 0.01f);
        assertEquals(centre.y + 20, mid.y, 0.01f);

        // The corner icon: twice the distance and a quarter turn give scale 2 and 90 - 10 degrees.
        float[] p = corners(circle);
        float width = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
        // The corner's offset from the middle, turned a quarter and doubled as (−2dy, 2dx), gives
        // the drag target.
        float dx = p[6] - mid.x, dy = p[7] - mid.y;
        drag(sv, p[6], p[7], mid.x - 2 * dy, mid.y + 2 * dx);
        p = corners(circle);
        assertEquals(2 * width, (float) Math.hypot(p[2] - p[0], p[3] - p[1]), 0.1f);
        assertEquals(80f, (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0])), 0.1f);

        // A second sticker, removed with its delete icon at the top-left corner.
        host.click(st.buttonsContainer.getChildAt(1));
        assertEquals(2, sv.getStickerCount());
        // The newest sticker is the selected one. Its top-left corner holds the delete icon, so a
        // tap there removes it and leaves only the circle.
        float[] q = corners(sv.getCurrentSticker());
        tap(sv, q[0], q[1]);
        assertEquals(Collections.singletonList(circle), sv.getStickers());

        // k converts view coordinates to bitmap pixels, on the premise that the sticker view spans
        // the 400-px width of the image.
        float k = 400f / sv.getWidth();
        // a is the art's middle, b lies 30 px to its right in art space, and outside lies 20 px to
        // the left of the art's edge.
        PointF a = map(circle, 48, 48), b = map(circle, 78, 48), outside = map(circle, -20, 48);
        int colour = art.getPixel(48, 48);
        // Both sample points share one art colour, so either one can be checked in the result.
        assertEquals(colour, art.getPixel(78, 48));
        host.closeTool(st.okButton);

        Bitmap result = host.tools.workingBitmap;
        assertEquals(400, result.getWidth());
        assertEquals(300, result.getHeight());
        assertEquals(colour, result.getPixel(Math.round(a.x * k), Math.round(a.y * k)));
        assertEquals(colour, result.getPixel(Math.round(b.x * k), Math.round(b.y * k)));
        assertEquals(PHOTO, result.getPixel(Math.round(outside.x * k), Math.round(outside.y * k)));
        // The earlier working bitmap still shows the photo at its centre, so baking drew into a
        // new bitmap.
        assertEquals(PHOTO, before.getPixel(200, 150));

        // Cancel or Back with a sticker, and OK with none, leave the image as it was.
        Bitmap kept = host.tools.workingBitmap;
        StickerToolView again = openSticker(host);
        host.click(again.buttonsContainer.getChildAt(0));
        assertEquals(1, again.stickerView.getStickerCount());
        // Cancel leaves the same working bitmap object in place.
        host.closeTool(again.cancelButton);
        assertSame(kept, host.tools.workingBitmap);
        StickerToolView back = openSticker(host);
        host.click(back.buttonsContainer.getChildAt(0));
        // Back closes the tool as a cancel and discards the sticker.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.waitFor(() -> host.tools.activeToolView == null);
        assertSame(kept, host.tools.workingBitmap);
        StickerToolView empty = openSticker(host);
        // OK with no sticker keeps the same bitmap rather than baking a copy.
        host.closeTool(empty.okButton);
        assertSame(kept, host.tools.workingBitmap);
        // None of these tool-level cancels reaches the host's onCancel.
        assertEquals(0, host.cancels);
    }

    @Test
    public void touchPicksTopmostStickerDragsOnlyItAndDeleteIconNeedsASelection() {
        Host host = Host.open(Host.solid(400, 300, PHOTO));
        StickerView sv = openSticker(host).stickerView;
        // Two 60-px squares are added one after the other, so the second one is on top.
        DrawableSticker under = new DrawableSticker(square(60, Color.RED));
        DrawableSticker top = new DrawableSticker(square(60, Color.GREEN));
        sv.addSticker(under);
        sv.addSticker(top);
        float cx = sv.getWidth() / 2f, cy = sv.getHeight() / 2f;

        // Both squares cover the centre, and the down picks the top one.
        touch(sv, MotionEvent.ACTION_DOWN, cx, cy);
        assertSame(top, sv.getCurrentSticker());
        touch(sv, MotionEvent.ACTION_MOVE, cx + 50, cy);
        touch(sv, MotionEvent.ACTION_UP, cx + 50, cy);
        assertEquals(cx + 50, map(top, 30, 30).x, 0.01f);
        // Only the selected sticker moves; the lower one stays at the centre.
        assertEquals(cx, map(under, 30, 30).x, 0.01f);

        // Empty space clears the selection, so a tap where the delete icon was does nothing.
        float[] u = corners(under);
        tap(sv, 5, 5);
        assertNull(sv.getCurrentSticker());
        tap(sv, u[0], u[1]);
        assertEquals(2, sv.getStickerCount());

        // The top square now spans cx + 20 to cx + 80, so cx − 20 hits only the lower square,
        // which spans cx − 30 to cx + 30.
        tap(sv, cx - 20, cy);
        assertSame(under, sv.getCurrentSticker());
        // With the lower square selected, its delete icon removes it and clears the selection.
        tap(sv, u[0], u[1]);
        assertEquals(Collections.singletonList(top), sv.getStickers());
        assertNull(sv.getCurrentSticker());

        // Locked, the view ignores taps, so not even the top sticker gets selected.
        sv.locked = true;
        tap(sv, cx + 50, cy);
        assertNull(sv.getCurrentSticker());
    }

    @Test
    public void bakeScalesTheStickerViewBoxToTheFullBitmap() {
        // 4000x3000 in a 1080x1600 container -> view 1080x810, scale 3.7037.
        Host host = Host.open(Host.solid(40, 30, PHOTO));
        Bitmap full = Host.solid(4000, 3000, PHOTO);
        StickerToolView st = new StickerToolView(host.activity);
        // The 4:3 image is limited by width in 1080 × 1600, so the view is 1080 wide and 1080 ×
        // 3000 / 4000 = 810 high.
        st.fitImageToBounds(full, 1080, 1600);
        ViewGroup.LayoutParams lp = st.stickerView.getLayoutParams();
        assertEquals(1080, lp.width);
        assertEquals(810, lp.height);

        DrawableSticker sticker = new DrawableSticker(square(300, Color.GREEN));
        sticker.matrix.setTranslate(100, 100);
        // applyOverlays scales the 1080 × 810 view box up to 4000 × 3000, a factor of 4000 / 1080
        // = 3.7037.
        Bitmap out = BitmapUtils.applyOverlays(full, 1080, 810, Collections.singletonList(sticker));
        // (100,100)-(400,400) lands on (370.4,370.4)-(1481.5,1481.5).
        assertEquals(Color.GREEN, out.getPixel(371, 371));
        // Each edge is checked one pixel inside and one pixel outside the scaled square.
        assertEquals(Color.GREEN, out.getPixel(1480, 1480));
        assertEquals(PHOTO, out.getPixel(369, 369));
        assertEquals(PHOTO, out.getPixel(1482, 1482));
        // The full bitmap passed in is left untouched.
        assertEquals(PHOTO, full.getPixel(1000, 1000));
    }

    /**
     * A plain square with its intrinsic size set, so the sticker has known bounds.
     */
    static GradientDrawable square(int size, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setSize(size, size);
        return d;
    }
}
