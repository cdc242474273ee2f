/*
 * Drives ExampleActivity in a Robolectric JVM with native graphics and a fixed phone-sized screen:
 * it builds the activity from system properties, finds the tool view in the editor's tree, pumps
 * the main looper until preview and toolbar are ready, saves a window screenshot, then clicks the
 * tool view's Done button.
 */
package com.allario.photoeditor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import app.crop.PhotoEditorToolsView;

/**
 * Starts ExampleActivity under Robolectric as a device would:
 * mvn -q test -Dtest=ExampleRun -Dimage=photo.png -Dout=result.png [-Dscreen=screen.png]
 * It waits for the preview and the toolbar, writes the screen to -Dscreen, presses Done and
 * leaves the edited image in -Dout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // "image" passes through unchanged, so a missing property becomes a null extra; "out"
        // defaults to result.png in the working directory.
        Intent intent = new Intent().putExtra("image", System.getProperty("image"))
                .putExtra("out", System.getProperty("out", "result.png"));
        // setup() runs the activity through create, start, resume and visible, so the editor is
        // built before the search.
        ActivityController<ExampleActivity> controller =
                Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity activity = controller.get();
        PhotoEditorToolsView tools = find(activity.editor);
        // The sleep gives other threads time to post their work, and idle() then runs whatever the
        // main looper has pending.
        while (tools.previewBitmap == null || tools.buttonsContainer.getChildCount() == 0) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view; the qualifiers give 411 x 891 dp at xxhdpi's 3x density, that
        // is 1233 x 2673 px for a full-window decor.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream stream = new FileOutputStream(System.getProperty("screen", "screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        tools.doneButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Depth-first pre-order search returning the first match, or null when none is in the tree.
     */
    private static PhotoEditorToolsView find(View view) {
        if (view instanceof PhotoEditorToolsView) return (PhotoEditorToolsView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PhotoEditorToolsView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
