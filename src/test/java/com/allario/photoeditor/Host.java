package com.allario.photoeditor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.allario.photoeditor.api.PhotoEditorView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.crop.BaseEditorView;
import app.crop.PhotoEditorToolsView;

/** A host activity with a PhotoEditorView, driven as a user would: clicks, then the main looper runs. */
public final class Host implements PhotoEditorView.OnEditorActionListener {

    public final ActivityController<AppCompatActivity> controller;
    public final AppCompatActivity activity;
    public final PhotoEditorView view;
    public PhotoEditorToolsView tools;
    public Bitmap done;
    public int cancels;
    public String error;

    /** Attaches the editor; its toolbar build and preview are still queued. */
    Host(Bitmap image, Consumer<PhotoEditorView> setup) {
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        activity = controller.get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        controller.setup();
        view = new PhotoEditorView(activity);
        if (image != null) view.setImageBitmap(image);
        view.setOnEditorActionListener(this);
        if (setup != null) setup.accept(view);
        activity.setContentView(view);
        tools = find(view, PhotoEditorToolsView.class);
    }

    /** Attaches the editor with the image and waits for the preview and the toolbar. */
    public static Host open(Bitmap image, Consumer<PhotoEditorView> setup) {
        Host host = new Host(image, setup);
        if (host.tools != null) host.waitFor(() -> host.tools.previewBitmap != null && host.tools.buttonsContainer.getChildCount() > 0);
        return host;
    }

    public static Host open(Bitmap image) {
        return open(image, null);
    }

    /** Runs the main looper for the given time: fades take 150 ms. */
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(20);
        }
    }

    public void click(View v) {
        assertNotNull(v);
        assertTrue(v.performClick());
        idle(200);
    }

    /** Clicks the toolbar button at the tool's place and waits until the tool has its bitmaps. */
    public <T extends BaseEditorView> T openTool(PhotoEditorView.Tool tool, Class<T> type) {
        int index = 0;
        for (PhotoEditorView.Tool t : tools.tools) {
            if (t == tool) break;
            index++;
        }
        click(tools.buttonsContainer.getChildAt(index));
        idle(100);
        assertTrue(type.isInstance(tools.activeToolView));
        return type.cast(tools.activeToolView);
    }

    /** Clicks a tool's button and waits until the tool has closed. */
    public void closeTool(View button) {
        click(button);
        waitFor(() -> tools.activeToolView == null);
    }

    /** Presses Done and returns what the host got. */
    public Bitmap pressDone() {
        click(tools.doneButton);
        return done;
    }

    @Override
    public void onDone(Bitmap image) {
        done = image;
    }

    @Override
    public void onCancel() {
        cancels++;
    }

    @Override
    public void onError(String errorMessage) {
        error = errorMessage;
    }

    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A bitmap of one colour. */
    public static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Asserts a pixel's R, G and B within 1 (ColorMatrix rounding). */
    public static void assertRgb(int r, int g, int b, int color) {
        String msg = "expected (" + r + "," + g + "," + b + ") got (" + android.graphics.Color.red(color) + ","
                + android.graphics.Color.green(color) + "," + android.graphics.Color.blue(color) + ")";
        assertTrue(msg, Math.abs(android.graphics.Color.red(color) - r) <= 1
                && Math.abs(android.graphics.Color.green(color) - g) <= 1
                && Math.abs(android.graphics.Color.blue(color) - b) <= 1);
    }

    /** Sends one touch event at the given event time. */
    public static void touch(View v, int action, float x, float y, long time) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Sends one touch event now. */
    public static void touch(View v, int action, float x, float y) {
        touch(v, action, x, y, SystemClock.uptimeMillis());
    }
}
