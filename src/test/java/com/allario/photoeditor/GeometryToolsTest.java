/*
 * Exercises the flip, rotate and crop tools inside the editor host, plus the crop frame's own
 * touch handling on a standalone CropView. Tiny images with known pixels make geometry checkable
 * pixel by pixel. A 2x1 red-green strip serves flips and turns, and a gradient whose colour holds
 * each pixel's own x and y serves crops. The frame helper resets the crop rectangle before every
 * drag, so each expected rectangle starts from the same 200 x 200 square. Unchanged edits and
 * cancelled tools must keep the very same bitmap object and report nothing to the host.
 */
package com.allario.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.allario.photoeditor.api.AspectRatioOption;
import com.allario.photoeditor.api.PhotoEditorView.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import app.crop.CropToolView;
import app.crop.CropView;
import app.crop.FlipToolView;
import app.crop.RotateToolView;

/** FLIP, ROTATE and CROP run from the editor, and the crop frame's drags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryToolsTest {

    @Test
    public void flipHorizontalSwapsLeftAndRight() {
        Host host = Host.open(redGreen());
        FlipToolView tool = host.openTool(Tool.FLIP, FlipToolView.class);
        tap(host, tool.flipHorizontalButton);
        host.closeTool(tool.okButton);
        // Flipping swaps the two pixels, so green now sits at x 0.
        assertPixels(host.tools.workingBitmap, 2, 1, Color.GREEN, Color.RED);
    }

    @Test
    public void rotateRightThenLeftTurnsByQuarters() {
        Host host = Host.open(redGreen());
        RotateToolView tool = host.openTool(Tool.ROTATE, RotateToolView.class);
        tap(host, tool.rotateRightButton);
        host.closeTool(tool.okButton);
        // A right turn makes the strip 1 wide and 2 tall, with the former left pixel, red, on top.
        assertPixels(host.tools.workingBitmap, 1, 2, Color.RED, Color.GREEN);

        tool = host.openTool(Tool.ROTATE, RotateToolView.class);
        tap(host, tool.rotateLeftButton);
        host.closeTool(tool.okButton);
        // The rotate tool now opens on the turned bitmap, and turning left restores the original
        // 2x1 order.
        assertPixels(host.tools.workingBitmap, 2, 1, Color.RED, Color.GREEN);
    }

    @Test
    public void cropOkUntouchedKeepsTheMiddle80Percent() {
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // Each pixel's red and green equal its own x and y, so an output colour shows which source
        // pixel landed there.
        for (int y = 0; y < 50; y++) for (int x = 0; x < 100; x++) source.setPixel(x, y, Color.rgb(x, y, 0));
        Host host = Host.open(source);
        CropToolView tool = host.openTool(Tool.CROP, CropToolView.class);
        // The ratio button appearing marks the crop tool as ready.
        host.waitFor(tool.ratioButton::isShown);
        host.closeTool(tool.okButton);
        Bitmap out = host.tools.workingBitmap;
        assertEquals(80, out.getWidth());
        assertEquals(40, out.getHeight());
        // The untouched frame is inset 10% per side: 100 x 50 becomes 80 x 40, starting at source
        // (10, 5) and ending at (89, 44).
        assertEquals(Color.rgb(10, 5, 0), out.getPixel(0, 0));
        assertEquals(Color.rgb(89, 44, 0), out.getPixel(79, 39));
    }

    @Test
    public void ratioDialogListsTheHostsOptionsOrTheDefaultsAndAFixedRatioShapesTheFrame() {
        Host host = Host.open(Host.solid(100, 50, Color.BLUE));
        CropToolView tool = host.openTool(Tool.CROP, CropToolView.class);
        String[] defaults = ratioLabels(host, tool);
        // The default list has 17 entries, from Free and Original through to 9 : 21.
        assertEquals(17, defaults.length);
        assertEquals("Free", defaults[0]);
        assertEquals("Original", defaults[1]);
        assertEquals("9 : 21", defaults[16]);
        // ratioLabels leaves the dialog open, so it is dismissed here before the second host
        // opens.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A list supplied by the host replaces the defaults entirely.
        Host custom = Host.open(Host.solid(100, 50, Color.BLUE), v -> v.setCropAspectRatioOptions(Arrays.asList(
                AspectRatioOption.free("Any"), AspectRatioOption.fixed(1, 1, "Square"))));
        tool = custom.openTool(Tool.CROP, CropToolView.class);
        assertEquals("[Any, Square]", Arrays.toString(ratioLabels(custom, tool)));
        // Choosing Square reshapes the frame at once to equal sides, within half a pixel.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        custom.idle(100);
        assertEquals("Square", tool.ratioTitle.getText().toString());
        RectF frame = tool.cropOverlay.getCropRect();
        assertEquals(frame.width(), frame.height(), 0.5f);
        custom.closeTool(tool.cancelButton);

        // The choice is saved and comes back with the next opening.
        tool = custom.openTool(Tool.CROP, CropToolView.class);
        custom.waitFor(tool.ratioButton::isShown);
        assertEquals("Square", tool.ratioTitle.getText().toString());
        frame = tool.cropOverlay.getCropRect();
        assertEquals(frame.width(), frame.height(), 0.5f);
        custom.closeTool(tool.okButton);
        // A square frame on the 100 x 50 image gives a 40 x 40 crop.
        assertEquals(40, custom.tools.workingBitmap.getWidth());
        assertEquals(40, custom.tools.workingBitmap.getHeight());
    }

    @Test
    public void cropFrameMovesResizesKeepsItsMinimumAndItsRatio() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setImageBitmap(Host.solid(100, 100, Color.BLUE));
        CropView crop = new CropView(context);
        // The image and crop views share one 1000 x 1000 parent, so the frame is computed in the
        // same pixels the touches use.
        parent.addView(image, 1000, 1000);
        parent.addView(crop, 1000, 1000);
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1000, 1000);
        crop.attachImage(image);
        // The starting frame is again inset 10% per side.
        assertEquals(new RectF(100, 100, 900, 900), crop.getCropRect());

        // Touching inside the frame at (200, 200) moves it whole by (10, 20).
        assertEquals(new RectF(110, 120, 310, 320), drag(crop, 200, 200, 10, 20));
        // Touching the top-left corner moves only that corner, so right and bottom stay at 300.
        assertEquals(new RectF(110, 120, 300, 300), drag(crop, 100, 100, 10, 20));
        float min = 40 * context.getResources().getDisplayMetrics().density;
        // Pulling the bottom-right corner 190 inwards would leave 10 x 10, but the frame stops at
        // its 40 dp minimum.
        RectF small = drag(crop, 300, 300, -190, -190);
        assertEquals(min, small.width(), 0.01f);
        assertEquals(min, small.height(), 0.01f);

        crop.setAspectRatio(new PointF(1, 1));
        // With a 1:1 ratio, moving the bottom-right corner by (40, 10) grows both sides by 40 to
        // 240, so here the 40 sets both sides.
        assertEquals(new RectF(100, 100, 340, 340), drag(crop, 300, 300, 40, 10));
    }

    @Test
    public void unchangedFlipOrRotateAndCropCancelOrBackKeepTheImage() {
        Host host = Host.open(redGreen());
        Bitmap working = host.tools.workingBitmap;

        FlipToolView flip = host.openTool(Tool.FLIP, FlipToolView.class);
        tap(host, flip.flipHorizontalButton);
        // Two horizontal flips cancel out, as do a right turn followed by a left one, so each OK
        // must keep the original bitmap object.
        tap(host, flip.flipHorizontalButton);
        host.closeTool(flip.okButton);
        RotateToolView rotate = host.openTool(Tool.ROTATE, RotateToolView.class);
        tap(host, rotate.rotateRightButton);
        tap(host, rotate.rotateLeftButton);
        host.closeTool(rotate.okButton);
        CropToolView crop = host.openTool(Tool.CROP, CropToolView.class);
        host.waitFor(crop.ratioButton::isShown);
        // Crop is closed once with Cancel and once with Back, and neither may change the image.
        host.closeTool(crop.cancelButton);
        crop = host.openTool(Tool.CROP, CropToolView.class);
        host.waitFor(crop.ratioButton::isShown);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.waitFor(() -> host.tools.activeToolView == null);

        assertSame(working, host.tools.workingBitmap);
        assertPixels(working, 2, 1, Color.RED, Color.GREEN);
        // Nothing on these paths may report a cancel or a finished image to the host.
        assertEquals(0, host.cancels);
        assertNull(host.done);
    }

    /** A 2x1 image: red, then green. */
    private static Bitmap redGreen() {
        Bitmap b = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, Color.RED);
        b.setPixel(1, 0, Color.GREEN);
        return b;
    }

    /** Waits until the tool shows the button, then taps it. */
    private static void tap(Host host, View button) {
        // A tool's buttons may not be shown right away, so the click waits until the button is
        // visible.
        host.waitFor(button::isShown);
        host.click(button);
    }

    /** Opens the ratio dialog and returns its labels; the dialog stays open. */
    private static String[] ratioLabels(Host host, CropToolView tool) {
        host.waitFor(tool.ratioButton::isShown);
        host.click(tool.ratioButton);
        // The ratio button opens an AlertDialog with a list, and Robolectric's shadow returns the
        // latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListAdapter adapter = dialog.getListView().getAdapter();
        String[] labels = new String[adapter.getCount()];
        // Labels are read from the list adapter, and the dialog stays open for the caller to click
        // or dismiss.
        for (int i = 0; i < labels.length; i++) labels[i] = adapter.getItem(i).toString();
        return labels;
    }

    /** Sets the frame to (100,100)-(300,300), then drags a finger from (x,y) by (dx,dy). */
    private static RectF drag(CropView crop, float x, float y, float dx, float dy) {
        // Resetting here makes every drag start from the same (100,100)-(300,300) frame, whatever
        // the previous drag left.
        crop.cropRect.set(100, 100, 300, 300);
        long t = SystemClock.uptimeMillis();
        float[][] points = {{x, y}, {x + dx, y + dy}, {x + dx, y + dy}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // All three events share one time, and each must be consumed by the crop view or the
            // assertion fails.
            MotionEvent e = MotionEvent.obtain(t, t, actions[i], points[i][0], points[i][1], 0);
            assertTrue(crop.dispatchTouchEvent(e));
            e.recycle();
        }
        return crop.getCropRect();
    }

    private static void assertPixels(Bitmap b, int w, int h, int... colors) {
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
        for (int i = 0; i < colors.length; i++) {
            // Colours are listed row by row, so index i is the pixel at (i % w, i / w); hex
            // strings make a mismatch readable.
            assertEquals("pixel " + i, Integer.toHexString(colors[i]), Integer.toHexString(b.getPixel(i % w, i / w)));
        }
    }
}
