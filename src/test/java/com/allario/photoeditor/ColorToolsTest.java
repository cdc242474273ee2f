/*
 * Drives the editor's colour tools through a Host, the way a user would. Each test opens a tool
 * from the toolbar, moves its controls, and closes it with OK, Cancel or Back. It then checks the
 * editor's working bitmap. An unchanged close is checked with assertSame, so the bitmap object
 * itself must survive, not just its pixels. The tone curve is changed by real touch drags sent
 * through the activity window. The other tools set their seek bars directly, after waiting for the
 * preview bitmap.
 */
package com.allario.photoeditor;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.allario.photoeditor.api.PhotoEditorView.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.crop.ColorAdjustView;
import app.crop.SaturationToolView;
import app.crop.ToneCurveToolView;
import app.crop.ToneCurveView;
import app.crop.WarmthToolView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorToolsTest {

    /**
     * Drags a curve point from one 0..1 position to another through the window, with the plot
     * square ToneCurveView draws (centred, inset by twice the 6dp point radius).
     */
    private static void drag(Host host, ToneCurveView view, float fromX, float fromY, float toX, float toY) {
        // The drag is dispatched to the decor view, so the plot square has to be located in window
        // coordinates rather than in the view's own.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float inset = 12f * view.getResources().getDisplayMetrics().density;
        float side = Math.min(view.getWidth(), view.getHeight()) - 2 * inset;
        float left = at[0] + view.getWidth() / 2f - side / 2f;
        // Curve values grow upwards while screen y grows downwards, so points are placed from the
        // bottom edge: a 0..1 y of 1 lands at bottom - side, the top of the square.
        float bottom = at[1] + view.getHeight() / 2f + side / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[][] points = {{fromX, fromY}, {toX, toY}, {toX, toY}};
        for (int i = 0; i < 3; i++) {
            // Events are spaced 16 ms apart, and the UP repeats the MOVE position so the point is
            // released where it was moved to.
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, actions[i], left + points[i][0] * side, bottom - points[i][1] * side, 0);
            host.activity.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void toneCurveDraggedToFallingLineInvertsAndOkWithoutCurveCancels() {
        Host host = Host.open(Host.solid(40, 30, Color.rgb(200, 100, 50)));
        Bitmap before = host.tools.workingBitmap;
        // Opening the tool and pressing OK without touching the curve must leave the very same
        // bitmap object in place.
        ToneCurveToolView untouched = host.openTool(Tool.TONE_CURVE, ToneCurveToolView.class);
        host.waitFor(() -> untouched.resultBitmap != null);
        host.closeTool(untouched.okButton);
        assertSame(before, host.tools.workingBitmap);

        ToneCurveToolView tool = host.openTool(Tool.TONE_CURVE, ToneCurveToolView.class);
        host.waitFor(() -> tool.resultBitmap != null && tool.toneCurveView.getHeight() > 0);
        ToneCurveView curve = tool.toneCurveView;
        // Each middle drag starts on the diagonal at 64, 128 or 192 out of 255. With both ends
        // also moved, all five points sit on the falling line y = 1 - x, so each channel v becomes
        // 255 - v: 200, 100, 50 turns into 55, 155, 205.
        float a = 64 / 255f, m = 128 / 255f, c = 192 / 255f;
        drag(host, curve, 0, 0, 0, 1);
        drag(host, curve, 1, 1, 1, 0);
        drag(host, curve, a, a, 0.25f, 0.75f);
        drag(host, curve, m, m, 0.5f, 0.5f);
        drag(host, curve, c, c, 0.75f, 0.25f);
        // Lets the preview redraw after the last drag, before its pixel is read.
        host.idle(100);
        Host.assertRgb(55, 155, 205, tool.resultBitmap.getPixel(3, 3));
        host.closeTool(tool.okButton);
        Host.assertRgb(55, 155, 205, host.tools.workingBitmap.getPixel(3, 3));
    }

    @Test
    public void colorsScaleEachChannelAndCancelKeepsImage() {
        Host host = Host.open(Host.solid(40, 30, Color.rgb(100, 100, 100)));
        Bitmap before = host.tools.workingBitmap;
        ColorAdjustView cancelled = host.openTool(Tool.COLORS, ColorAdjustView.class);
        host.waitFor(() -> cancelled.previewBitmap != null);
        // The bar is moved but Cancel is pressed, so the image must stay the same object.
        cancelled.redBar.setProgress(75);
        host.closeTool(cancelled.cancelButton);
        assertSame(before, host.tools.workingBitmap);

        ColorAdjustView colors = host.openTool(Tool.COLORS, ColorAdjustView.class);
        host.waitFor(() -> colors.previewBitmap != null);
        // The expected pixels fit a per-channel scale of progress / 50: 75 gives 1.5 x 100 = 150
        // red, 25 gives 0.5 x 100 = 50 blue, and green, left alone, stays 100.
        colors.redBar.setProgress(75);
        colors.blueBar.setProgress(25);
        host.closeTool(colors.okButton);
        Host.assertRgb(150, 100, 50, host.tools.workingBitmap.getPixel(0, 0));
    }

    @Test
    public void saturationZeroTurnsRedGreyAndBackKeepsImage() {
        Host host = Host.open(Host.solid(40, 30, Color.RED));
        Bitmap before = host.tools.workingBitmap;
        SaturationToolView backed = host.openTool(Tool.SATURATION, SaturationToolView.class);
        host.waitFor(() -> backed.previewBitmap != null);
        backed.saturationBar.setProgress(0);
        // Back goes through the activity's dispatcher, as the system button would, and must
        // discard the zeroed saturation.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.waitFor(() -> host.tools.activeToolView == null);
        assertSame(before, host.tools.workingBitmap);

        SaturationToolView tool = host.openTool(Tool.SATURATION, SaturationToolView.class);
        host.waitFor(() -> tool.previewBitmap != null);
        tool.saturationBar.setProgress(0);
        host.closeTool(tool.okButton);
        // With all three channels equal, zero saturation has turned pure red into grey.
        Host.assertRgb(54, 54, 54, host.tools.workingBitmap.getPixel(0, 0));
    }

    @Test
    public void warmthMovesGreyWarmOrCoolAndOkAtNeutralCancels() {
        // Each row holds a bar position followed by the expected red, green and blue of the
        // mid-grey pixel. 100 warms it (red up, blue down) and 0 cools it (red down, blue up).
        int[][] cases = {{100, 149, 136, 99}, {0, 106, 119, 159}};
        for (int[] w : cases) {
            // A fresh host is made per case, since OK replaces the working bitmap and each case
            // needs the original grey.
            Host host = Host.open(Host.solid(40, 30, Color.rgb(128, 128, 128)));
            Bitmap before = host.tools.workingBitmap;
            WarmthToolView neutral = host.openTool(Tool.WARMTH, WarmthToolView.class);
            host.waitFor(() -> neutral.previewBitmap != null);
            // OK with the bar where it opened counts as no change and keeps the same bitmap
            // object.
            host.closeTool(neutral.okButton);
            assertSame(before, host.tools.workingBitmap);

            WarmthToolView tool = host.openTool(Tool.WARMTH, WarmthToolView.class);
            host.waitFor(() -> tool.previewBitmap != null);
            tool.warmthBar.setProgress(w[0]);
            host.closeTool(tool.okButton);
            Host.assertRgb(w[1], w[2], w[3], host.tools.workingBitmap.getPixel(0, 0));
        }
    }
}
