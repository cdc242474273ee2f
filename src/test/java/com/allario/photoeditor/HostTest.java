/*
 * Drives the editor end to end through the Host helper with native graphics: opening with a
 * preview and toolbar, tools running one at a time, Done, Cancel and Back, a missing image, zoom
 * gestures, the start-up log line and argument checks on the public setters. Each test builds its
 * own Host, so the activity, the editor and the listener counters start fresh. Assertions read the
 * tools view's public fields directly, and time moves on only through the host's looper helpers.
 */
package com.allario.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.allario.photoeditor.api.AspectRatioOption;
import com.allario.photoeditor.api.FilterSetting;
import com.allario.photoeditor.api.PhotoEditorInfo;
import com.allario.photoeditor.api.PhotoEditorView;
import com.allario.photoeditor.api.PhotoEditorView.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.crop.BaseEditorView;
import app.crop.FlipToolView;
import app.crop.ZoomImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostTest {

    @Test
    public void opensWithPreviewAndToolbarInSetToolsOrder() {
        Bitmap source = Host.solid(3000, 2000, Color.rgb(10, 20, 30));
        Host host = Host.open(source, v -> v.setTools(Tool.TEXT, Tool.CROP, Tool.FILTER));
        // The expected size keeps the aspect ratio: the long side of 3000 becomes 2500, and the
        // height 2000 × 2500 / 3000 = 1666.67 comes out as 1666.
        assertEquals(2500, host.tools.previewBitmap.getWidth());
        assertEquals(1666, host.tools.previewBitmap.getHeight());
        assertEquals(3, host.tools.buttonsContainer.getChildCount());
        // Captions follow the order given to setTools, not any default order, and each caption is
        // the second child of its button layout.
        String[] captions = {"Text", "Crop", "Filter"};
        for (int i = 0; i < 3; i++) {
            LinearLayout button = (LinearLayout) host.tools.buttonsContainer.getChildAt(i);
            assertEquals(captions[i], ((TextView) button.getChildAt(1)).getText().toString());
        }
        // The editor works on its own copy, and the caller's source pixels stay as they were.
        assertNotSame(source, host.tools.workingBitmap);
        assertEquals(Color.rgb(10, 20, 30), source.getPixel(0, 0));
    }

    @Test
    public void toolOpensOneAtATimeAndItsResultReplacesThePreview() {
        Host host = Host.open(Host.solid(40, 30, Color.RED));
        Bitmap before = host.tools.workingBitmap;
        FlipToolView flip = host.openTool(Tool.FLIP, FlipToolView.class);
        assertSame(host.tools.toolsRootLayout, flip.getParent());
        // Pressing another toolbar button while Flip is open leaves Flip as the active tool.
        host.click(host.tools.buttonsContainer.getChildAt(1));
        assertSame(flip, host.tools.activeToolView);
        host.closeTool(flip.findViewById(R.id.photo_editor_flip_tool_cancel_button));
        // Cancel keeps the very same working bitmap object, and the tool view is detached.
        assertSame(before, host.tools.workingBitmap);
        assertNull(flip.getParent());

        FlipToolView second = host.openTool(Tool.FLIP, FlipToolView.class);
        // The flip buttons fade in after the tool opens, so the click waits until they are
        // visible.
        host.waitFor(() -> second.flipHorizontalButton.getVisibility() == android.view.View.VISIBLE);
        host.click(second.flipHorizontalButton);
        host.closeTool(second.findViewById(R.id.photo_editor_flip_tool_ok_button));
        // OK after a flip swaps in a new working bitmap, and the image view then shows the preview
        // bitmap.
        assertNotSame(before, host.tools.workingBitmap);
        assertSame(host.tools.previewBitmap, ((BitmapDrawable) host.tools.imageView.getDrawable()).getBitmap());
    }

    @Test
    public void doneHandsOverTheWatermarkedFullSizeBitmapAndReleases() {
        Bitmap source = Host.solid(300, 200, Color.rgb(40, 40, 40));
        // A density other than the default lets the test check that Done carries it over to the
        // result.
        source.setDensity(320);
        // A key that cannot verify leaves the editor unlicensed, which the pixel check below
        // expects to show as a watermark.
        Host host = Host.open(source, v -> v.setLicenseKey("not a key"));
        Bitmap result = host.pressDone();
        assertEquals(300, result.getWidth());
        assertEquals(200, result.getHeight());
        assertEquals(320, result.getDensity());
        int[] pixels = new int[300 * 200];
        result.getPixels(pixels, 0, 300, 0, 0, 300, 200);
        // The source had only one colour, so any pixel that differs from the flat grey counts as
        // watermark.
        assertTrue("watermark", java.util.Arrays.stream(pixels).anyMatch(p -> p != Color.rgb(40, 40, 40)));
        // After the handover the tools view reports itself destroyed, and the editor's root
        // container holds no children.
        assertTrue(host.tools.destroyed);
        assertEquals(0, ((android.view.ViewGroup) host.view.getChildAt(0)).getChildCount());
    }

    @Test
    public void cancelAndBackAskBeforeLeaving() {
        Host host = Host.open(Host.solid(40, 30, Color.BLUE));
        // Cancel does not leave at once; it shows a confirmation dialog with the exit message.
        host.click(host.tools.cancelButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.activity.getString(R.string.photo_editor_exit_confirmation_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button only dismisses the question: no onCancel reaches the host and the
        // tools stay alive.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        assertEquals(0, host.cancels);
        assertFalse(host.tools.destroyed);

        // Back goes through the same confirmation; the positive button gives exactly one onCancel
        // and releases the tools.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertEquals(1, host.cancels);
        assertTrue(host.tools.destroyed);

        // With the confirmation turned off, Back cancels straight away without a dialog.
        Host quiet = Host.open(Host.solid(40, 30, Color.BLUE), v -> v.setShowExitConfirmationMessage(false));
        quiet.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, quiet.cancels);
    }

    @Test
    public void leavingBeforeTheToolbarIsBuiltOrDuringAToolsOkFadeIsQuiet() throws Exception {
        // The constructor is called directly, so the toolbar build is still queued when the
        // content view is replaced and the editor detached. Idling then runs the queued work, and
        // the tools must end up destroyed.
        Host early = new Host(Host.solid(60, 40, Color.BLUE), null);
        early.activity.setContentView(new View(early.activity));
        early.idle(500);
        assertTrue(early.tools.destroyed);

        // Back while OK fades out, after the value was changed: the tool cancels.
        Host host = Host.open(Host.solid(60, 40, Color.BLUE));
        Bitmap working = host.tools.workingBitmap;
        // Each of these tools has a SeekBar and an okButton field. The field is reached by
        // reflection because BaseEditorView is the only type known here, and getField finds public
        // fields only.
        Tool[] tools = {Tool.FILTER, Tool.BRIGHTNESS, Tool.CONTRAST, Tool.VIGNETTE, Tool.SATURATION,
                Tool.COLORS, Tool.SHARPEN, Tool.WARMTH};
        for (Tool t : tools) {
            BaseEditorView tool = host.openTool(t, BaseEditorView.class);
            SeekBar bar = Host.find(tool, SeekBar.class);
            host.waitFor(bar::isShown);
            // Picking 20 when the bar sits at 75, and 75 otherwise, guarantees the value really
            // changes; for example, a bar at 50 moves to 75.
            bar.setProgress(bar.getProgress() == 75 ? 20 : 75);
            assertTrue(((View) tool.getClass().getField("okButton").get(tool)).performClick());
            // Back arrives right after OK, while OK's fade-out runs. The tool must close as a
            // cancel, and for every tool the working bitmap stays untouched.
            host.activity.getOnBackPressedDispatcher().onBackPressed();
            host.idle(500);
            // The tool's name is the failure message, so a failure shows which tool it was.
            assertNull(t.name(), host.tools.activeToolView);
        }
        assertSame(working, host.tools.workingBitmap);
    }

    @Test
    public void noImageIsAnErrorAndTheViewReleases() {
        // Without an image, open finds no tools view and skips waiting; the error names
        // setImageBitmap and the root container is left empty.
        Host host = Host.open(null);
        assertTrue(host.error.contains("setImageBitmap"));
        assertNull(host.tools);
        assertEquals(0, ((android.view.ViewGroup) host.view.getChildAt(0)).getChildCount());
    }

    @Test
    public void previewZoomsWithPinchAndDoubleTap() {
        Host host = Host.open(Host.solid(3000, 2000, Color.GRAY));
        ZoomImageView zoom = host.tools.imageView;
        float fit = scale(zoom);
        // The 3000 × 2000 preview, fitted to the screen, starts below scale 1.
        assertTrue(fit < 1f);

        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart form a double tap, which zooms to scale 1.
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 100, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(1f, scale(zoom), 0.01f);
        // A second double tap goes back to the fitted scale. It starts 500 ms later so that it is
        // not joined with the first pair.
        zoom.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 500, MotionEvent.ACTION_DOWN, 100, 100, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 510, MotionEvent.ACTION_UP, 100, 100, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t + 600, t + 600, MotionEvent.ACTION_DOWN, 100, 100, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t + 600, t + 610, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(fit, scale(zoom), 0.001f);

        // The 2 s jump keeps the pinch apart from the taps.
        t += 2000;
        // One finger goes down at x 110, then a second at x 190; the action code carries pointer
        // index 1 in its pointer-index bits.
        zoom.dispatchTouchEvent(pinch(t, t, MotionEvent.ACTION_DOWN, 1, 40));
        zoom.dispatchTouchEvent(pinch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 40));
        // Five moves widen the spread from 80 px to 2 × 190 = 380 px, a factor of 4.75. The
        // assertion asks only for more than 1.5 times the fitted scale.
        for (int i = 1; i <= 5; i++) zoom.dispatchTouchEvent(pinch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, 40 + 30 * i));
        assertTrue(scale(zoom) > fit * 1.5f);
    }

    @Test
    public void versionIsLoggedAtStart() {
        // The log buffer is cleared so that only lines from this open are searched.
        ShadowLog.clear();
        Host.open(Host.solid(10, 10, Color.BLACK));
        assertEquals("2.3", PhotoEditorInfo.getVersion());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhotoEditor")) {
            // A match needs an INFO line under the PhotoEditor tag that ends with "v" and the
            // version string.
            logged |= item.type == Log.INFO && item.msg.endsWith("v2.3");
        }
        assertTrue(logged);
    }

    @Test
    public void settersRejectBadArguments() {
        // The view is built on the activity of an opened host but is never attached; only its
        // setters are exercised.
        PhotoEditorView view = new PhotoEditorView(Host.open(Host.solid(10, 10, Color.BLACK)).activity);
        assertThrows(IllegalArgumentException.class, () -> view.setImageBitmap(null));
        Bitmap recycled = Host.solid(5, 5, Color.BLACK);
        recycled.recycle();
        assertThrows(IllegalArgumentException.class, () -> view.setImageBitmap(recycled));
        // Font names and font resources must have the same length, so 2 against 3 is refused.
        assertThrows(IllegalArgumentException.class, () -> view.setAvailableFonts(new int[2], new int[3]));
        // Both parts of a fixed ratio must be positive; a zero or negative part throws.
        assertThrows(IllegalArgumentException.class, () -> AspectRatioOption.fixed(0, 1, "0:1"));
        assertThrows(IllegalArgumentException.class, () -> AspectRatioOption.fixed(4, -3, "4:-3"));
        // A blank name is refused for a visible filter, while a null name with visibility off is
        // accepted and reports itself as not visible.
        assertThrows(IllegalArgumentException.class, () -> new FilterSetting(" ", true));
        assertFalse(new FilterSetting(null, false).isVisible());
    }

    /**
     * Index 0 of the 3 × 3 matrix values is the x scale, which the tests use as the zoom level.
     */
    private static float scale(ZoomImageView zoom) {
        float[] values = new float[9];
        zoom.getImageMatrix().getValues(values);
        return values[0];
    }

    /** Two fingers around (150, 150), each `half` px from the centre horizontally. */
    private static MotionEvent pinch(long down, long time, int action, int pointers, float half) {
        // Pointer ids follow the index, and every pointer is a finger on the same horizontal line.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 150 + (i == 0 ? -half : half);
            coords[i].y = 150;
        }
        // Meta state, button state, device, edge flags, source and flags are all zero, and the x
        // and y precision are 1.
        return MotionEvent.obtain(down, time, action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
