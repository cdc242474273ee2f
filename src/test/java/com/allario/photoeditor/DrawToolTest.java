/*
 * Checks the drawing tool by sending finger strokes to its sketch view and reading the flattened
 * result from the editor's working bitmap. Strokes are given in view pixels, so each test works
 * out the view-to-image scale. That scale predicts where the line lands in the image and how thick
 * it is, measured by counting matching pixels down one column. Cancel and Back must leave the
 * earlier bitmap object untouched, and no close may report a cancel to the host.
 */
package com.allario.photoeditor;

import static com.allario.photoeditor.Host.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.allario.photoeditor.api.PhotoEditorView.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.crop.ColorSlider;
import app.crop.DrawToolView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawToolTest {

    private static final int PHOTO = Color.rgb(40, 90, 160);

    /** One finger from (x0,y0) to (x1,y1) in view pixels, in 10 moves. */
    static void stroke(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // The path is split into ten equal moves before lifting at the end point, so the view sees
        // a continuous drag rather than a jump.
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f);
        }
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /** How many pixels of the column x, around y, have the given colour. */
    static int thickness(Bitmap b, int x, int y, int color) {
        int n = 0;
        // Only 200 rows either side are scanned, clamped to the bitmap, and every matching pixel
        // in that window counts, not only a run touching y.
        for (int yy = Math.max(0, y - 200); yy < Math.min(b.getHeight(), y + 200); yy++) {
            if (b.getPixel(x, yy) == color) n++;
        }
        return n;
    }

    static DrawToolView openDraw(Host host) {
        DrawToolView draw = host.openTool(Tool.DRAW, DrawToolView.class);
        // The tool fades in; waiting for full alpha and idling a little longer lets it finish
        // layout before touches arrive.
        host.waitFor(() -> draw.getAlpha() == 1f);
        host.idle(100);
        return draw;
    }

    @Test
    public void strokeLandsInChosenColourAndWidthAndEraserClearsOnlyStrokes() {
        Host host = Host.open(Host.solid(400, 300, PHOTO));
        Bitmap before = host.tools.workingBitmap;
        DrawToolView draw = openDraw(host);
        View sketch = draw.sketchView;
        float cx = sketch.getWidth() / 2f, cy = sketch.getHeight() / 2f;
        // The image is fitted inside the sketch view, so scale turns image pixels into view
        // pixels; dividing the on-screen line width by it gives the width in the image.
        float scale = Math.min(sketch.getWidth() / 400f, sketch.getHeight() / 300f);

        // Hue at a third of the slider is green; the bar at 50 is 1 + 59 * 0.5 dp on screen.
        ColorSlider hue = draw.colorPicker.hueSlider;
        // The hue track runs between the thumb radii at both ends, so a third of the track is
        // thumbRadius plus a third of the remaining width.
        float x = hue.thumbRadius + (hue.getWidth() - 2 * hue.thumbRadius) / 3f;
        touch(hue, MotionEvent.ACTION_DOWN, x, hue.getHeight() / 2f);
        touch(hue, MotionEvent.ACTION_UP, x, hue.getHeight() / 2f);
        draw.brushSizeBar.setProgress(50);
        stroke(sketch, cx - 100, cy, cx + 100, cy);

        // A vertical eraser stroke through the middle of the line and beyond it.
        draw.eraserButton.performClick();
        stroke(sketch, cx, cy - 80, cx, cy + 80);
        host.closeTool(draw.okButton);

        Bitmap result = host.tools.workingBitmap;
        assertNotSame(before, result);
        assertEquals(400, result.getWidth());
        assertEquals(300, result.getHeight());
        assertEquals(Color.GREEN, result.getPixel(200 - 60, 150));
        // Expects the 30.5 line width divided by the fit scale, within 2 pixels, measured 60 image
        // pixels left of centre, away from the erased middle.
        assertEquals(30.5f / scale, thickness(result, 200 - 60, 150, Color.GREEN), 2f);
        // Erased: the photo shows again where the line was, and the photo is intact beyond it.
        assertEquals(PHOTO, result.getPixel(200, 150));
        assertEquals(PHOTO, result.getPixel(200, 150 + 50));
        assertEquals(PHOTO, result.getPixel(5, 5));

        // Cancel and Back leave the image as it was.
        Bitmap kept = host.tools.workingBitmap;
        DrawToolView again = openDraw(host);
        stroke(again.sketchView, cx - 100, cy + 30, cx + 100, cy + 30);
        host.closeTool(again.cancelButton);
        assertSame(kept, host.tools.workingBitmap);
        assertEquals(PHOTO, kept.getPixel(200, 150));
        DrawToolView back = openDraw(host);
        stroke(back.sketchView, cx - 100, cy + 30, cx + 100, cy + 30);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.waitFor(() -> host.tools.activeToolView == null);
        assertSame(kept, host.tools.workingBitmap);
        // None of the closes, Back included, may reach the host's onCancel.
        assertEquals(0, host.cancels);
    }

    @Test
    @Config(qualifiers = "w500dp-h800dp-xhdpi")
    public void previewStrokeIsScaledToTheFullImage() {
        // Density 2, bar 20, preview 2500x2000 fitted at 0.4 -> 64 px; full 5000x4000.
        Host host = Host.open(Host.solid(5000, 4000, PHOTO));
        DrawToolView draw = openDraw(host);
        View sketch = draw.sketchView;
        assertEquals(1000, sketch.getWidth());
        assertEquals(0.4f, draw.cachedMatrixScale, 1e-4f);
        // The 64 is the brush in preview pixels: bar 20 gives 1 + 59 x 0.2 = 12.8 dp, twice that
        // is 25.6 screen pixels, and 25.6 / 0.4 = 64.
        assertEquals(64f, draw.sketchView.brushSize, 0.01f);

        float cy = sketch.getHeight() / 2f;
        // View x 300..700 is preview x 750..1750 and full-image x 1500..3500, crossing the middle
        // column 2500.
        stroke(sketch, 300, cy, 700, cy);
        host.closeTool(draw.okButton);

        Bitmap result = host.tools.workingBitmap;
        assertEquals(5000, result.getWidth());
        assertEquals(Color.RED, result.getPixel(2500, 2000));
        // The full image is twice the preview, so the 64 px brush becomes 128 rows thick.
        assertEquals(128f, thickness(result, 2500, 2000, Color.RED), 2f);
        // Unscaled preview coordinates would have drawn here.
        assertEquals(PHOTO, result.getPixel(1250, 1000));
    }
}
