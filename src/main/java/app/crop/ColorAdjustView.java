/*
 * Adjusts an image's red, green and blue channels with three seek bars and returns the filtered
 * result through a CropCallback. setSourceBitmaps prepares a preview bitmap on a worker thread,
 * then on the UI thread stores both bitmaps, applies the current ColorMatrix as a filter on the
 * preview and reveals the bars. On OK, the multipliers are read on the UI thread and
 * renderFilteredBitmap redraws the full-size bitmap through the same kind of matrix on a worker
 * thread, then posts onDone back to the UI thread. The released flag is shared by the UI thread,
 * the workers and the posted runnables, so that work started before release stops at its next
 * check.
 */
package app.crop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

/**
 * Editor view for the colors tool.
 *
 * Shows a zoomable image preview with Red, Green and Blue seek bars that adjust each
 * color channel independently. OK renders a full-resolution filtered bitmap and returns
 * it via the standard {@link CropCallback#onDone} flow.
 *
 * Each seekbar range is 0–100, center (resting) at 50, mapped to 0x–2x multipliers.
 */
public final class ColorAdjustView extends BaseEditorView {
    /**
     * The view fields below are assigned in initViews and set to null by release, so code running
     * after release must null-check them or return first.
     */
    public RelativeLayout imageContainer;
    public ZoomImageView previewView;
    public ImageView showOriginalButton;
    public TextView titleView;
    public RelativeLayout desktopContainer;
    public ProgressBar progressBar;
    public RelativeLayout dimmingView;
    public Button okButton;
    public Button cancelButton;

    public LinearLayout redBarContainer;
    public SeekBar redBar;
    public TextView redValue;
    public LinearLayout greenBarContainer;
    public SeekBar greenBar;
    public TextView greenValue;
    public LinearLayout blueBarContainer;
    public SeekBar blueBar;
    public TextView blueValue;

    public Bitmap originalBitmap;   // full-size source, filtered when OK is pressed
    public Bitmap previewBitmap;    // downscaled preview source
    /**
     * Reused by applyColorMatrix for every preview update; the full-size render builds its own
     * matrix so the worker thread never touches this instance.
     */
    public final ColorMatrix colorMatrix = new ColorMatrix();
    /**
     * Becomes true once, in release, and never goes back; the workers and posted runnables check
     * it before each step.
     */
    public boolean released = false;
    public CropCallback listener;

    public ColorAdjustView(Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public void setOnEditorActionListener(CropCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the cancel button is showing. It returns false after
        // release, because cancelButton is then null, and while showProcessingOverlay has hidden
        // the buttons.
        if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE && listener != null) {
            cancel();
            return true;
        }
        return false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching from the window ends the tool the same way cancel does, but without calling
        // onCancel.
        release();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // With no sampled bitmap, the worker thread builds the preview from this one.
        setSourceBitmaps(bitmap, null);
    }

    @Override
    public void setSourceBitmaps(Bitmap display, Bitmap sampled) {
        if (previewView == null) {
            return;
        }
        // The sampled bitmap is shown at once, and the bars stay hidden until the worker has set
        // previewBitmap, so they can't move before there is a preview to filter.
        previewView.setImageBitmap(sampled);
        redBarContainer.setVisibility(View.INVISIBLE);
        greenBarContainer.setVisibility(View.INVISIBLE);
        blueBarContainer.setVisibility(View.INVISIBLE);
        new Thread(() -> {
            // The resize runs off the UI thread because it can take time on a large bitmap; 2500
            // is the size argument passed to BitmapUtils.resizeAndSharpen.
            Bitmap previewSrc = sampled != null ? sampled : BitmapUtils.resizeAndSharpen(display, 2500, true);
            ZoomImageView view = previewView;
            // Released is checked before posting and again inside the runnable, because release
            // can run while the resize is in progress or while the runnable waits in the queue.
            if (view == null || released) return;
            view.post(() -> {
                if (released) return;
                originalBitmap = display;
                previewView.setImageBitmap(previewSrc);
                previewBitmap = previewSrc;
                // Applies the bars' current positions to the new preview, in case they were
                // changed before it arrived.
                applyColorMatrix();
                redBarContainer.setVisibility(View.VISIBLE);
                greenBarContainer.setVisibility(View.VISIBLE);
                blueBarContainer.setVisibility(View.VISIBLE);
            });
        }).start();
    }

    public void initViews(Context ctx) {
        inflate(ctx, R.layout.view_photo_editor_tool_colors, this);
        imageContainer = findViewById(R.id.photo_editor_colors_tool_image_container);
        previewView = new ZoomImageView(ctx, 0);
        imageContainer.addView(previewView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showOriginalButton = findViewById(R.id.photo_editor_colors_tool_show_original_image_button);
        // Press and hold to compare: ACTION_DOWN removes the filter to show the unadjusted
        // preview, and lifting or cancelling puts it back. Returning true on ACTION_DOWN is what
        // makes the button receive the later ACTION_UP.
        showOriginalButton.setOnTouchListener((v, event) -> {
            if (previewView == null || previewBitmap == null || previewBitmap.isRecycled()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    previewView.setColorFilter(null);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    v.setPressed(false);
                    applyColorMatrix();
                    return true;
            }
            return false;
        });

        setBackgroundColor(ContextCompat.getColor(ctx, R.color.photo_editor_background_primary));
        titleView = findViewById(R.id.photo_editor_colors_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_colors_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_colors_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_colors_tool_dimming_view);

        redValue = findViewById(R.id.photo_editor_colors_tool_red_value);
        greenValue = findViewById(R.id.photo_editor_colors_tool_green_value);
        blueValue = findViewById(R.id.photo_editor_colors_tool_blue_value);

        // Converts 17 dp to pixels using density alone, so the labels ignore the user's font
        // scale; at density 2.0 this gives 34 px.
        float textSizePx = 17f * getResources().getDisplayMetrics().density;
        redValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        redValue.setIncludeFontPadding(false);
        redValue.setGravity(Gravity.CENTER);
        greenValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        greenValue.setIncludeFontPadding(false);
        greenValue.setGravity(Gravity.CENTER);
        blueValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        blueValue.setIncludeFontPadding(false);
        blueValue.setGravity(Gravity.CENTER);

        // One listener instance serves all three bars.
        ToolSeekListener seekListener = new ToolSeekListener(this);

        redBarContainer = findViewById(R.id.photo_editor_colors_tool_red_bar_container);
        redBar = findViewById(R.id.photo_editor_colors_tool_red_bar);
        // Progress 50 is the resting value, and each consumer divides progress by 50 to get the
        // channel multiplier.
        redBar.setMax(100);
        redBar.setProgress(50);
        redBar.setOnSeekBarChangeListener(seekListener);
        redBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));
        redBar.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));

        greenBarContainer = findViewById(R.id.photo_editor_colors_tool_green_bar_container);
        greenBar = findViewById(R.id.photo_editor_colors_tool_green_bar);
        greenBar.setMax(100);
        greenBar.setProgress(50);
        greenBar.setOnSeekBarChangeListener(seekListener);
        greenBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));
        greenBar.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));

        blueBarContainer = findViewById(R.id.photo_editor_colors_tool_blue_bar_container);
        blueBar = findViewById(R.id.photo_editor_colors_tool_blue_bar);
        blueBar.setMax(100);
        blueBar.setProgress(50);
        blueBar.setOnSeekBarChangeListener(seekListener);
        blueBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));
        blueBar.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));

        // This must run after the bars and showOriginalButton are assigned, because it reads them.
        updateValueLabels();

        okButton = findViewById(R.id.photo_editor_colors_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_colors_tool_cancel_button);
        okButton.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_button_cancel_color));

        okButton.setOnClickListener(v -> {
            // When all three bars are at 50 the matrix is the identity, so OK behaves like cancel
            // and skips the full-size render.
            boolean isOriginalImage = (redBar.getProgress() == 50) && (greenBar.getProgress() == 50) && (blueBar.getProgress() == 50);
            if (isOriginalImage) {
                ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel);
                return;
            }
            if (desktopContainer != null) {
                desktopContainer.setEnabled(false);
            }
            ViewFadeHelper.fadeView(v, 0.3f, 150L, () -> {
                // The progress bar is considered only when either side of the source is over 2500
                // px: 3000×2000 qualifies, 2400×2400 does not.
                boolean showProgressBar = (originalBitmap != null && !originalBitmap.isRecycled()
                        && (originalBitmap.getWidth() > 2500 || originalBitmap.getHeight() > 2500));
                showProcessingOverlay(showProgressBar);
                // The multipliers are captured here on the UI thread, because release sets the
                // bars to null while the worker may still be running.
                float redMul = redBar.getProgress() / 50f;
                float greenMul = greenBar.getProgress() / 50f;
                float blueMul = blueBar.getProgress() / 50f;
                new Thread(() -> renderFilteredBitmap(redMul, greenMul, blueMul)).start();
            });
        });
        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel));
    }

    /**
     * Idempotent: later calls return at once. It detaches listeners and clears views and
     * references, and it must come after any listener callback, since it sets listener to null.
     */
    public void release() {
        if (this.released) {
            return;
        }
        this.released = true;

        if (previewView != null) {
            previewView.setColorFilter(null);
            previewView.setImageDrawable(null);
        }
        if (imageContainer != null) imageContainer.removeAllViews();
        if (showOriginalButton != null) {
            showOriginalButton.setOnTouchListener(null);
            showOriginalButton.setImageDrawable(null);
        }
        if (redBar != null) redBar.setOnSeekBarChangeListener(null);
        if (greenBar != null) greenBar.setOnSeekBarChangeListener(null);
        if (blueBar != null) blueBar.setOnSeekBarChangeListener(null);
        if (okButton != null) okButton.setOnClickListener(null);
        if (cancelButton != null) cancelButton.setOnClickListener(null);

        previewView = null;
        imageContainer = null;
        showOriginalButton = null;
        redBar = null;
        redValue = null;
        greenBar = null;
        greenValue = null;
        blueBar = null;
        blueValue = null;
        titleView = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;

        // The bitmaps are only dropped here, not recycled.
        originalBitmap = null;
        previewBitmap = null;

        this.listener = null;
        BitmapUtils.runGc();
    }

    public void cancel() {
        // onCancel is called before release because release clears listener.
        if (this.listener != null) {
            this.listener.onCancel();
        }
        this.release();
    }

    /**
     * Requires the bars, labels and showOriginalButton to be non-null, which holds from the end of
     * initViews until release. The compare button is hidden while all bars are at rest, since
     * there would be nothing to compare.
     */
    public void updateValueLabels() {
        redValue.setText(BitmapUtils.formatProgressLabel(redBar.getProgress()));
        greenValue.setText(BitmapUtils.formatProgressLabel(greenBar.getProgress()));
        blueValue.setText(BitmapUtils.formatProgressLabel(blueBar.getProgress()));
        if ((redBar.getProgress() == 50) && (greenBar.getProgress() == 50) && (blueBar.getProgress() == 50)) {
            showOriginalButton.setVisibility(View.GONE);
        } else {
            showOriginalButton.setVisibility(View.VISIBLE);
        }
    }

    public void applyColorMatrix() {
        // Returns early until setSourceBitmaps has delivered a preview, and after release.
        if (previewView == null || previewBitmap == null || previewBitmap.isRecycled()) return;
        float rMul = redBar.getProgress() / 50f;
        float gMul = greenBar.getProgress() / 50f;
        float bMul = blueBar.getProgress() / 50f;
        // A 4×5 scaling matrix that multiplies each colour channel and leaves alpha unchanged. For
        // example, red progress 75 gives 1.5, which turns a red value of 100 into 150; ColorMatrix
        // clamps results to 0–255, and progress 0 removes the channel.
        colorMatrix.set(new float[]{
                rMul, 0f, 0f, 0f, 0f,
                0f, gMul, 0f, 0f, 0f,
                0f, 0f, bMul, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
        });
        // A ColorMatrixColorFilter copies the matrix values when it is built, so a new filter is
        // needed after each change.
        previewView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    public void showProcessingOverlay(boolean showProgressBar) {
        if (desktopContainer != null) {
            // Dims the screen with the processing colour, its alpha taken from a fraction
            // resource.
            dimmingView.setBackgroundColor(BitmapUtils.withAlpha(
                    getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1),
                    ContextCompat.getColor(super.context, R.color.photo_editor_overlay_alpha_tool_processing_color)));
            dimmingView.setVisibility(View.VISIBLE);
        }
        // The progress bar replaces the buttons only on older or low-memory devices.
        if (showProgressBar && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3f)) {
            if (okButton != null) okButton.setVisibility(View.INVISIBLE);
            if (cancelButton != null) cancelButton.setVisibility(View.INVISIBLE);
            if (titleView != null) titleView.setVisibility(View.INVISIBLE);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on a worker thread with multipliers captured on the UI thread, and reads originalBitmap
     * once into a local.
     */
    public void renderFilteredBitmap(float rMul, float gMul, float bMul) {
        if (released) return;
        Bitmap source = originalBitmap;
        Bitmap result;
        if (source != null && !source.isRecycled()) {
            // Uses the same matrix layout as applyColorMatrix, so the output matches what the
            // preview showed.
            ColorMatrix matrix = new ColorMatrix(new float[]{
                    rMul, 0f, 0f, 0f, 0f,
                    0f, gMul, 0f, 0f, 0f,
                    0f, 0f, bMul, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
            });
            // Falls back to ARGB_8888 when BitmapUtils.getSafeConfig returns null for the source.
            Bitmap.Config config = BitmapUtils.getSafeConfig(source) != null
                    ? BitmapUtils.getSafeConfig(source) : Bitmap.Config.ARGB_8888;
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
            // Copies the density so the result scales the same way as the source when drawn.
            result.setDensity(source.getDensity());
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            canvas.drawBitmap(source, 0f, 0f, paint);
        } else {
            result = null;
        }
        // Released is checked between the costly steps so that work stops soon after a cancel or
        // detach.
        if (released) return;
        final Bitmap previewResult = BitmapUtils.resizeAndSharpen(result, 2500, true);
        if (released) return;
        // Delivery happens on the UI thread, and onDone comes before release, which clears
        // listener.
        post(() -> {
            if (!released) {
                if (listener != null) {
                    listener.onDone(result, previewResult);
                }
                release();
            }
        });
    }
}
