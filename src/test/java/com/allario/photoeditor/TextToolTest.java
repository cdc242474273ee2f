/*
 * Tests the text tool through the host: picking a font on the wheel, glow, weight and alignment,
 * adding text through its dialog, recolouring the selected text, editing by double tap, and baking
 * onto the image. Helpers press buttons, set colour sliders to a fraction of their track, answer
 * the text dialog, and draw the whole window. Drawing the window clears the dirty flags, so later
 * requests to redraw can be seen. Baked pixels are checked against the sticker's box, mapped from
 * view coordinates to bitmap coordinates.
 */
package com.allario.photoeditor;

import static com.allario.photoeditor.Host.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.allario.photoeditor.api.PhotoEditorView;
import com.allario.photoeditor.api.PhotoEditorView.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.crop.ColorSlider;
import app.crop.TextToolView;
import app.editor.sticker.StickerView;
import app.editor.sticker.TextSticker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextToolTest {

    private static final int PHOTO = Color.rgb(40, 90, 160);

    /**
     * A down and an up at (1, 1) with the same time make a quick press inside the view.
     */
    static void press(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, 1, 1, t);
        touch(v, MotionEvent.ACTION_UP, 1, 1, t);
    }

    /** Sets a colour slider to the fraction t of its track. */
    static void slide(ColorSlider s, float t) {
        long time = SystemClock.uptimeMillis();
        // The thumb centre ranges from thumbRadius to width − thumbRadius, so t = 0.5 lands in the
        // middle of the track.
        float x = s.thumbRadius + (s.getWidth() - 2 * s.thumbRadius) * t;
        touch(s, MotionEvent.ACTION_DOWN, x, 1, time);
        touch(s, MotionEvent.ACTION_UP, x, 1, time);
    }

    /** Types the text into the dialog that is showing and presses its OK. */
    static void typeAndConfirm(Host host, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The newest dialog must be the text dialog and must be showing; after OK the looper runs
        // so the result is delivered.
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.photo_editor_editTextInput)).setText(text);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
    }

    /** Draws the screen as a frame would; views drawn since their last change are not dirty. */
    static void drawScreen(Host host) {
        View decor = host.activity.getWindow().getDecorView();
        // The decor view is drawn into a throwaway bitmap of its own size.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
    }

    @Test
    public void typedTextAppearsWithChosenStyleIsEditedByDoubleTapAndBaked() {
        Host host = Host.open(Host.solid(400, 300, PHOTO));
        TextToolView tt = host.openTool(Tool.TEXT, TextToolView.class);
        // The idle lets the tool fade in and the wheel lay out its rows.
        host.idle(300);

        // Drag the font wheel up by two rows, slowly, so it snaps without a fling.
        RecyclerView wheel = tt.fontWheel;
        // The first child's height sets the drag distance of two rows.
        int row = wheel.getChildAt(0).getHeight();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, x, y, t);
        // Ten moves 200 ms apart spread the two-row drag over two seconds, which keeps the release
        // speed low.
        for (int i = 1; i <= 10; i++) touch(wheel, MotionEvent.ACTION_MOVE, x, y - 2 * row * i / 10f, t + 200L * i);
        touch(wheel, MotionEvent.ACTION_UP, x, y - 2 * row, t + 2200);
        // A long idle lets the wheel settle on the row it snapped to.
        host.idle(1000);

        // Glow: red at full width (5 dp); bold; right alignment.
        slide(tt.glowColorPicker.lightnessSlider, 0.5f);
        // Progress 100 gives a glow radius of 5, and progress 20 gives 1 in the later test, which
        // fits radius = progress / 20.
        tt.glowWidthBar.setProgress(100);
        press(tt.weightBoldButton);
        press(tt.alignRightButton);

        press(tt.addTextButton);
        host.idle(200);
        // The style chosen before the text is added applies to the new sticker.
        typeAndConfirm(host, "Hello photo");
        StickerView sv = tt.stickerView;
        // The sticker view is fitted to the image's 4:3 box.
        assertEquals(sv.getWidth() * 0.75f, sv.getHeight(), 1f);
        TextSticker ts = (TextSticker) sv.getCurrentSticker();
        assertEquals("Hello photo", ts.sourceText);
        // The fill stays white by default, while the glow is red from the glow picker's lightness
        // at half.
        assertEquals(Color.WHITE, ts.textPaint.getColor());
        assertEquals(Color.RED, ts.shadowColor);
        assertEquals(5f, ts.shadowRadius, 0f);
        assertTrue(ts.shadowEnabled);
        // Bold is weight level 3, which sets the variable-font weight axis to 800.
        assertEquals(3, ts.weightLevel);
        assertEquals("'wght' 800", ts.textPaint.getFontVariationSettings());
        // Right alignment is stored as ALIGN_OPPOSITE.
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, ts.alignment);
        // Two rows up from where the wheel started lands on font index 2.
        assertEquals(2, ts.fontIndex);
        // Drawn at full size: the box fits the text, which is neither shrunk nor cut.
        drawScreen(host);
        assertEquals(ts.maxTextSize, ts.textPaint.getTextSize(), 0f);
        assertEquals("Hello photo", ts.sourceText);

        // Fill green on the selected sticker; the preview is asked to redraw.
        slide(tt.fillColorPicker.hueSlider, 1 / 3f);
        slide(tt.fillColorPicker.lightnessSlider, 0.5f);
        assertEquals(Color.GREEN, ts.textPaint.getColor());
        assertTrue(sv.isDirty());

        // Double tap opens the edit dialog with the text.
        float[] c = {ts.getWidth() / 2f, ts.getHeight() / 2f};
        ts.matrix.mapPoints(c);
        t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart make a double tap on the sticker.
        touch(sv, MotionEvent.ACTION_DOWN, c[0], c[1], t);
        touch(sv, MotionEvent.ACTION_UP, c[0], c[1], t + 50);
        touch(sv, MotionEvent.ACTION_DOWN, c[0], c[1], t + 150);
        touch(sv, MotionEvent.ACTION_UP, c[0], c[1], t + 200);
        host.idle(100);
        assertEquals("Hello photo", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.photo_editor_editTextInput)).getText().toString());
        // The dialog opened with the current text, and confirming replaces it on the same sticker.
        typeAndConfirm(host, "Hi");
        assertEquals("Hi", ts.sourceText);

        // The text box is mapped into view coordinates before OK bakes it.
        RectF box = new RectF(0, 0, ts.getWidth(), ts.getHeight());
        ts.matrix.mapRect(box);
        // The bake fits the image into the sticker view's box, as the preview shows it.
        float k = Math.min(sv.getWidth() / 400f, sv.getHeight() / 300f);
        // Shifting by the letterbox margins puts the box in the image's own frame; for a view of
        // exactly 4:3 the margins are zero.
        box.offset(-(sv.getWidth() - 400 * k) / 2, -(sv.getHeight() - 300 * k) / 2);
        host.closeTool(tt.okButton);

        Bitmap result = host.tools.workingBitmap;
        assertEquals(400, result.getWidth());
        // Every green pixel, scaled into view units as (px·k, py·k), must fall inside the box, and
        // more than 20 must exist to show the text was drawn.
        int inside = 0, outside = 0;
        for (int py = 0; py < 300; py++) {
            for (int px = 0; px < 400; px++) {
                if (result.getPixel(px, py) != Color.GREEN) continue;
                if (box.contains(px * k, py * k)) inside++; else outside++;
            }
        }
        assertTrue(inside > 20);
        assertEquals(0, outside);
        // A corner far from the text keeps the photo colour.
        assertEquals(PHOTO, result.getPixel(5, 5));

        // Cancel or Back with a text, and OK with none, leave the image as it was.
        Bitmap kept = host.tools.workingBitmap;
        TextToolView again = host.openTool(Tool.TEXT, TextToolView.class);
        host.idle(300);
        press(again.addTextButton);
        host.idle(200);
        typeAndConfirm(host, "Gone");
        assertEquals(1, again.stickerView.getStickerCount());
        // Cancel, Back, and OK with no text each leave the same working bitmap, and the host gets
        // no onCancel.
        host.closeTool(again.cancelButton);
        assertSame(kept, host.tools.workingBitmap);
        TextToolView back = host.openTool(Tool.TEXT, TextToolView.class);
        host.idle(300);
        press(back.addTextButton);
        host.idle(200);
        typeAndConfirm(host, "Gone");
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.waitFor(() -> host.tools.activeToolView == null);
        assertSame(kept, host.tools.workingBitmap);
        TextToolView empty = host.openTool(Tool.TEXT, TextToolView.class);
        host.idle(300);
        host.closeTool(empty.okButton);
        assertSame(kept, host.tools.workingBitmap);
        assertEquals(0, host.cancels);
    }

    @Test
    public void styleChangesRedrawTheSelectedText() {
        Host host = Host.open(Host.solid(400, 300, PHOTO));
        TextToolView tt = host.openTool(Tool.TEXT, TextToolView.class);
        host.idle(300);
        press(tt.addTextButton);
        host.idle(200);
        typeAndConfirm(host, "Hi");
        StickerView sv = tt.stickerView;
        TextSticker ts = (TextSticker) sv.getCurrentSticker();

        drawScreen(host);
        // After a full draw the sticker view is clean, so each style change below must mark it
        // dirty again.
        assertFalse(sv.isDirty());
        press(tt.alignLeftButton);
        // Left alignment is stored as ALIGN_NORMAL.
        assertEquals(Layout.Alignment.ALIGN_NORMAL, ts.alignment);
        assertTrue(sv.isDirty());

        drawScreen(host);
        press(tt.weightLightButton);
        // Light is weight level 1.
        assertEquals(1, ts.weightLevel);
        assertTrue(sv.isDirty());

        drawScreen(host);
        tt.glowWidthBar.setProgress(20);
        assertEquals(1f, ts.shadowRadius, 0f);
        assertTrue(sv.isDirty());

        drawScreen(host);
        // Lightness at the end of the track gives white.
        slide(tt.glowColorPicker.lightnessSlider, 1f);
        assertEquals(Color.WHITE, ts.shadowColor);
        assertTrue(sv.isDirty());
    }

    @Test
    public void availableFontsReachTheWheel() {
        int[] names = {R.string.photo_editor_font_05_oswald, R.string.photo_editor_font_09_lora};
        int[] fonts = {R.font.photo_editor_font_05_oswald_variable_font_wght, R.font.photo_editor_font_09_lora_variable_font_wght};
        Host host = Host.open(Host.solid(40, 30, PHOTO), v -> v.setAvailableFonts(names, fonts));
        TextToolView tt = host.openTool(Tool.TEXT, TextToolView.class);
        host.idle(300);
        // The tool keeps the very array instance the host passed, and the wheel shows one row per
        // font, named from the string resources.
        assertSame(fonts, tt.fontResIds);
        assertEquals(2, tt.fontWheel.getAdapter().getItemCount());
        assertEquals("Oswald", ((TextView) tt.fontWheel.getChildAt(0)).getText().toString());
        assertEquals("Lora", ((TextView) tt.fontWheel.getChildAt(1)).getText().toString());
        // Mismatched lengths, two names against one font, throw.
        assertThrows(IllegalArgumentException.class, () -> new PhotoEditorView(host.activity).setAvailableFonts(names, new int[1]));
    }
}
