/*
 * Runs the brightness, contrast, vignette and sharpen tools inside the editor under Robolectric
 * with native graphics, so the checks read real pixel values. Each test opens a Host on a small
 * bitmap, opens a tool, drags its seek bar with synthetic touch events, closes the tool and
 * compares pixels of the working bitmap within 1 per channel. Vignette and sharpen positions are
 * stored in preferences, so a later Host can start from a value saved earlier in the same test.
 * The last test checks that neutral OK, cancel and back leave the image and both editor bitmaps
 * untouched.
 */
package com.allario.photoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.allario.photoeditor.api.PhotoEditorView.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.crop.BrightnessTool;
import app.crop.ContrastTool;
import app.crop.SharpenTool;
import app.crop.VignetteToolView;

/** BRIGHTNESS, CONTRAST, VIGNETTE and SHARPEN run from the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustToolsTest {

    @Test
    public void brightnessAt75AddsForty() {
        Host host = Host.open(greys());
        BrightnessTool tool = host.openTool(Tool.BRIGHTNESS, BrightnessTool.class);
        // Progress 75 reads as "+25" and lifts each grey by 40: 100, 128 and 200 become 140, 168
        // and 240.
        slide(host, tool.brightnessBar, 75);
        assertEquals("+25", tool.valueText.getText().toString());
        host.closeTool(tool.okButton);
        assertGreys(host.tools.workingBitmap, 140, 168, 240);
    }

    @Test
    public void contrastAt100SpreadsAroundMidGrey() {
        Host host = Host.open(greys());
        ContrastTool tool = host.openTool(Tool.CONTRAST, ContrastTool.class);
        slide(host, tool.contrastBar, 100);
        host.closeTool(tool.okButton);
        // At progress 100 the mid grey 128 is unchanged while 100 falls to 79 and 200 rises to
        // 254.
        assertGreys(host.tools.workingBitmap, 79, 128, 254);
    }

    @Test
    public void vignetteDarkensOrLightensTheCornersAndKeepsTheCentre() {
        Host dark = Host.open(Host.solid(100, 60, Color.rgb(128, 128, 128)));
        VignetteToolView tool = dark.openTool(Tool.VIGNETTE, VignetteToolView.class);
        assertEquals(50, tool.vignetteSeekBar.getProgress());
        // Progress 0 darkens the corner to about 2 and the left middle to about 26, keeping the
        // centre at 128.
        slide(dark, tool.vignetteSeekBar, 0);
        dark.closeTool(tool.okButton);
        assertCentreCornerLeftMid(dark.tools.workingBitmap, 128, 2, 26);

        // The bar starts from the saved position.
        Host light = Host.open(Host.solid(100, 60, Color.rgb(128, 128, 128)));
        tool = light.openTool(Tool.VIGNETTE, VignetteToolView.class);
        assertEquals(0, tool.vignetteSeekBar.getProgress());
        // Progress 100 lightens instead: corner about 253, left middle about 230.
        slide(light, tool.vignetteSeekBar, 100);
        light.closeTool(tool.okButton);
        assertCentreCornerLeftMid(light.tools.workingBitmap, 128, 253, 230);
    }

    @Test
    public void sharpenHandsBackTheImageUnchangedAndQuickMovesKeepThePreview() {
        Host host = Host.open(greys());
        Bitmap working = host.tools.workingBitmap;
        Bitmap editorPreview = host.tools.previewBitmap;
        int[] before = pixels(working);
        SharpenTool tool = host.openTool(Tool.SHARPEN, SharpenTool.class);
        assertEquals("50", tool.valueText.getText().toString());

        // Two moves in one looper turn: the first result is overtaken by the second.
        slide(host, tool.sharpnessBar, 10);
        slide(host, tool.sharpnessBar, 80);
        // The label reads "81" while the preference below stores the bar's progress of 80.
        assertEquals("81", tool.valueText.getText().toString());
        try {
            // Blocks until an empty task submitted after both moves has run, then lets the host
            // idle.
            tool.executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        host.idle(300);
        // Overlapping previews must not recycle a bitmap still being shown.
        assertFalse(tool.previewBitmap.isRecycled());
        assertFalse(((BitmapDrawable) tool.imageView.getDrawable()).getBitmap().isRecycled());
        assertFalse(editorPreview.isRecycled());
        assertEquals(80, host.activity.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE)
                .getInt("sharpness", -1));

        host.closeTool(tool.okButton);
        // OK keeps the same working bitmap with its pixels unchanged but replaces the editor
        // preview.
        assertSame(working, host.tools.workingBitmap);
        assertNotSame(editorPreview, host.tools.previewBitmap);
        assertArrayEquals(before, pixels(working));
    }

    @Test
    public void neutralOkCancelAndBackKeepTheImage() {
        // The greys are 100, 128 and 200, so any change to them is visible in the final check.
        Host host = Host.open(greys());
        Bitmap working = host.tools.workingBitmap;
        Bitmap preview = host.tools.previewBitmap;

        BrightnessTool brightness = host.openTool(Tool.BRIGHTNESS, BrightnessTool.class);
        host.waitFor(brightness.brightnessBar::isShown);
        host.closeTool(brightness.okButton);
        ContrastTool contrast = host.openTool(Tool.CONTRAST, ContrastTool.class);
        host.waitFor(contrast.contrastBar::isShown);
        host.closeTool(contrast.okButton);
        VignetteToolView vignette = host.openTool(Tool.VIGNETTE, VignetteToolView.class);
        host.waitFor(vignette.vignetteSeekBar::isShown);
        host.closeTool(vignette.okButton);

        brightness = host.openTool(Tool.BRIGHTNESS, BrightnessTool.class);
        slide(host, brightness.brightnessBar, 75);
        host.closeTool(brightness.cancelButton);
        SharpenTool sharpen = host.openTool(Tool.SHARPEN, SharpenTool.class);
        slide(host, sharpen.sharpnessBar, 90);
        host.closeTool(sharpen.cancelButton);

        vignette = host.openTool(Tool.VIGNETTE, VignetteToolView.class);
        slide(host, vignette.vignetteSeekBar, 20);
        // Back is pressed with the vignette tool open after a move, and must close the tool as a
        // cancel.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.waitFor(() -> host.tools.activeToolView == null);

        assertSame(working, host.tools.workingBitmap);
        assertSame(preview, host.tools.previewBitmap);
        assertGreys(working, 100, 128, 200);
        // The editor itself was neither cancelled nor finished by any of this.
        assertEquals(0, host.cancels);
        assertNull(host.done);
    }

    /** A 3x1 strip of greys 100, 128 and 200. */
    private static Bitmap greys() {
        Bitmap b = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        int[] v = {100, 128, 200};
        for (int x = 0; x < 3; x++) b.setPixel(x, 0, Color.rgb(v[x], v[x], v[x]));
        return b;
    }

    /** Waits for the bar to show, then drags its thumb to {@code p} as a finger would. */
    private static void slide(Host host, SeekBar bar, int p) {
        host.waitFor(bar::isShown);
        // Maps progress to the track between the paddings: with 10 px padding each side, width 220
        // and max 100, progress 75 gives x = 10 + 200 * 0.75 = 160.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * p / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // Down, move and up all share one time and point, so the thumb jumps straight to p.
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            assertTrue(bar.dispatchTouchEvent(e));
            e.recycle();
        }
        // The bar must land exactly on p, or the pixel checks would test a different setting.
        assertEquals(p, bar.getProgress());
    }

    private static void assertGreys(Bitmap b, int... expected) {
        for (int x = 0; x < expected.length; x++) assertGrey(b, x, 0, expected[x]);
    }

    private static void assertCentreCornerLeftMid(Bitmap b, int centre, int corner, int leftMid) {
        assertGrey(b, 50, 30, centre);
        assertGrey(b, 0, 0, corner);
        assertGrey(b, 0, 30, leftMid);
    }

    /** ColorMatrix and gradient rounding: within 1 of the expected grey, opaque. */
    private static void assertGrey(Bitmap b, int x, int y, int v) {
        int c = b.getPixel(x, y);
        String at = "(" + x + "," + y + ") " + Integer.toHexString(c);
        // Alpha must be exactly opaque; only the colour channels get a tolerance of 1.
        assertEquals(at, 255, Color.alpha(c));
        assertEquals(at, v, Color.red(c), 1);
        assertEquals(at, v, Color.green(c), 1);
        assertEquals(at, v, Color.blue(c), 1);
    }

    private static int[] pixels(Bitmap b) {
        // Row-major copy used to compare the whole image before and after a tool.
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }
}
