/*
 * Full-screen brightness editor. It shows a zoomable preview with a live color-matrix filter
 * driven by a 0..100 slider, and on OK renders the full-size bitmap off the UI thread and hands
 * both results to the CropCallback. Bitmaps arrive through setSourceBitmaps, which builds a
 * preview on a worker thread and only then reveals the bottom bar. Slider moves go through
 * BrightnessSeekListener to applyBrightness. Every background step and posted runnable checks the
 * shared released flag, because release is reached from cancel, detach or a finished save, nulls
 * every view and bitmap, and may run while work is still in flight.
 */
package app.crop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

public final class BrightnessTool extends BaseEditorView {

    /**
     * Reused by each applyBrightness call on the UI thread, which rewrites it in place rather than
     * allocating a new matrix.
     */
    public final ColorMatrix colorMatrix;
    public CropCallback callback;
    public RelativeLayout desktopContainer;

    public ProgressBar progressBar;
    public RelativeLayout dimmingView;

    public RelativeLayout imageContainer;
    public ZoomImageView imageView;
    public ImageView originalButton;
    public LinearLayout bottomBar;
    public Button okButton;
    public Button cancelButton;
    public TextView titleText;

    public Bitmap originalBitmap;
    public Bitmap previewBitmap;

    public TextView valueText;
    public Matrix zoomState;

    public SeekBar brightnessBar;

    /**
     * Set by release and never cleared; worker threads and posted runnables read it to abandon
     * work after teardown.
     */
    public boolean released = false;

    public BrightnessTool(Context ctx) {
        super(ctx);
        colorMatrix = new ColorMatrix();
        initViews(ctx);
    }

    @Override
    public void setOnEditorActionListener(CropCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the cancel button is visible. During heavy processing
        // showProcessing hides that button, so back then falls through to the caller.
        if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE && callback != null) {
            cancel();
            return true;
        }
        return false;
    }

    public void setZoomState(Matrix zoomState) {
        this.zoomState = zoomState;
    }

    public Matrix getZoomState() {
        return imageView != null ? imageView.getZoomState() : null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The InitialLayoutListener is registered only when setZoomState supplied a matrix before
        // the view was attached.
        if (zoomState == null) return;
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new InitialLayoutListener(this));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void setImageBitmap(Bitmap source) {
        if (source == null) return;
        setSourceBitmaps(source, null);
    }

    @Override
    public void setSourceBitmaps(Bitmap source, Bitmap preview) {
        if (imageView == null) return;

        // Shows the given preview at once (a null preview clears the image) and hides the bottom
        // bar, so OK cannot be pressed before originalBitmap is set.
        imageView.setImageBitmap(preview);
        bottomBar.setVisibility(View.INVISIBLE);

        // The preview is built off the UI thread. When no preview is given, the source is passed
        // through resizeAndSharpen with a limit of 2500.
        new Thread(() -> {
            Bitmap initialPreview = preview != null
                    ? preview
                    : BitmapUtils.resizeAndSharpen(source, 2500, true);

            // Copied to a local because release may null the field from the UI thread at any
            // moment. The posted block checks released again because teardown can happen between
            // the post and its run.
            ZoomImageView view = imageView;
            if (view != null && !released) {
                view.post(() -> {
                    if (released) return;
                    originalBitmap = source;
                    imageView.setImageBitmap(initialPreview);
                    previewBitmap = initialPreview;
                    applyBrightness();
                    bottomBar.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    public void initViews(Context ctx) {
        inflate(ctx, R.layout.view_photo_editor_tool_brightness, this);

        imageContainer = findViewById(R.id.photo_editor_brightness_tool_image_container);
        imageView = new ZoomImageView(ctx, 0);
        imageContainer.addView(imageView, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        originalButton = findViewById(R.id.photo_editor_brightness_tool_show_original_image_button);
        // Holding the button removes the color filter to show the unfiltered preview, and lifting,
        // cancelling or touching outside reapplies the current brightness. With no usable preview
        // the touch is not consumed.
        originalButton.setOnTouchListener((v, event) -> {
            if (imageView == null || previewBitmap == null || previewBitmap.isRecycled()) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    imageView.setColorFilter(null);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    v.setPressed(false);
                    applyBrightness();
                    return true;
            }
            return false;
        });

        setBackgroundColor(ContextCompat.getColor(ctx, R.color.photo_editor_background_primary));

        titleText = findViewById(R.id.photo_editor_brightness_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_brightness_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_brightness_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_brightness_tool_dimming_view);
        valueText = findViewById(R.id.photo_editor_brightness_tool_brightness_value);
        // Density times 17 in pixel units, so a 2.0-density screen gets 34 px.
        valueText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                valueText.getResources().getDisplayMetrics().density * 17.0f
        );
        valueText.setIncludeFontPadding(false);
        valueText.setGravity(Gravity.CENTER);

        BrightnessSeekListener brightnessSeekListener = new BrightnessSeekListener(this);

        bottomBar = findViewById(R.id.photo_editor_brightness_tool_bottom_bar);

        brightnessBar = findViewById(R.id.photo_editor_brightness_tool_brightness_bar);
        brightnessBar.setMax(100);
        brightnessBar.setProgress(50);
        valueText.setText(BitmapUtils.formatProgressLabel(brightnessBar.getProgress()));

        // Progress 50 is the zero offset, so the show-original button is offered only once the
        // slider leaves the midpoint.
        if (brightnessBar.getProgress() == 50) {
            originalButton.setVisibility(GONE);
        } else {
            originalButton.setVisibility(VISIBLE);
        }

        brightnessBar.setOnSeekBarChangeListener(brightnessSeekListener);
        brightnessBar.setProgressTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));
        brightnessBar.setThumbTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));

        okButton = findViewById(R.id.photo_editor_brightness_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_brightness_tool_cancel_button);

        okButton.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_button_cancel_color));

        okButton.setOnClickListener(v -> {
            // At the midpoint the offset is 0, so OK behaves like cancel and skips rendering.
            if (brightnessBar.getProgress() == 50) {
                ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel);
                return;
            }

            if (desktopContainer != null) desktopContainer.setEnabled(false);
            ViewFadeHelper.fadeView(v, 0.3f, 150L, () -> {
                // A source wider or taller than 2500 px counts as heavy, which lets showProcessing
                // replace the controls with a progress bar on weaker devices.
                boolean heavy = originalBitmap != null
                        && !originalBitmap.isRecycled()
                        && (originalBitmap.getWidth() > 2500 || originalBitmap.getHeight() > 2500);
                showProcessing(heavy);

                // The offset is read on the UI thread before the worker starts, since release may
                // null brightnessBar while the save is running.
                final float finalBrightnessValue = getActualBrightnessValue();

                new Thread(() -> saveResult(finalBrightnessValue)).start();
            });
        });

        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel));
    }

    public void release() {
        // Only the first call does the teardown, because release can be reached from cancel,
        // detach and a finished save.
        if (released) return;
        released = true;

        // Listeners and drawables are detached before the fields are nulled, so no widget calls
        // back into the released tool.
        if (imageView != null) {
            imageView.setColorFilter(null);
            imageView.setImageDrawable(null);
        }
        if (imageContainer != null) imageContainer.removeAllViews();

        if (originalButton != null) {
            originalButton.setOnTouchListener(null);
            originalButton.setImageDrawable(null);
        }

        if (brightnessBar != null) {
            brightnessBar.setOnSeekBarChangeListener(null);
        }

        if (okButton != null) okButton.setOnClickListener(null);
        if (cancelButton != null) cancelButton.setOnClickListener(null);

        titleText = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        imageContainer = null;
        imageView = null;
        originalButton = null;
        bottomBar = null;
        brightnessBar = null;
        valueText = null;

        originalBitmap = null;
        previewBitmap = null;
        zoomState = null;
        callback = null;
        BitmapUtils.runGc();
    }

    public void cancel() {
        if (callback != null) callback.onCancel();
        release();
    }

    // Maps the 0..100 slider position to a brightness offset of -80..80.
    private float getActualBrightnessValue() {
        // Example: progress 75 gives 0.75 * 160 - 80 = 40, and progress 0 gives -80.
        return brightnessBar.getProgress() / 100.0f * 160 - 80;
    }

    public void applyBrightness() {
        if (imageView == null || previewBitmap == null || previewBitmap.isRecycled()) return;

        float brightness = getActualBrightnessValue();

        // The fifth column adds the offset to red, green and blue while alpha passes through
        // unchanged. An offset of 40 lifts a channel of 100 to 140, and results are clamped to
        // 0..255.
        colorMatrix.set(new float[]{
                1f, 0, 0, 0, brightness,
                0, 1f, 0, 0, brightness,
                0, 0, 1f, 0, brightness,
                0, 0, 0, 1f, 0
        });

        // The filter only changes how the preview is drawn and leaves previewBitmap untouched,
        // which is why the original button can simply remove it.
        imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    public void showProcessing(boolean isHeavy) {
        if (desktopContainer != null) {
            float overlayAlpha = getResources().getFraction(
                    R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1
            );
            int overlayColor = ContextCompat.getColor(super.context, R.color.photo_editor_overlay_alpha_tool_processing_color);
            dimmingView.setBackgroundColor(BitmapUtils.withAlpha(overlayAlpha, overlayColor));
            dimmingView.setVisibility(VISIBLE);
        }

        // The progress bar replaces the buttons and title only for heavy sources on devices below
        // Android Q, or where BitmapUtils.getTotalMemoryGb reports under 3.
        if (isHeavy &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        || BitmapUtils.getTotalMemoryGb() < 3.0f)) {
            if (okButton != null) okButton.setVisibility(INVISIBLE);
            if (cancelButton != null) cancelButton.setVisibility(INVISIBLE);
            if (titleText != null) titleText.setVisibility(INVISIBLE);
            if (progressBar != null) progressBar.setVisibility(VISIBLE);
        }
    }

    public void saveResult(float brightnessValue) {
        // Runs on a worker thread. released is checked before each costly step, so a tool torn
        // down mid-save stops early and never calls back.
        if (released) return;

        Bitmap result = null;

        Bitmap original = originalBitmap;
        if (original != null && !original.isRecycled()) {
            // Built fresh rather than reusing colorMatrix, which the UI thread may be rewriting
            // while this thread renders.
            ColorMatrix saveMatrix = new ColorMatrix(new float[]{
                    1f, 0, 0, 0, brightnessValue,
                    0, 1f, 0, 0, brightnessValue,
                    0, 0, 1f, 0, brightnessValue,
                    0, 0, 0, 1f, 0
            });

            // Falls back to ARGB_8888 when BitmapUtils.getSafeConfig yields no config for the
            // source.
            Bitmap.Config config = BitmapUtils.getSafeConfig(original) != null
                    ? BitmapUtils.getSafeConfig(original)
                    : Bitmap.Config.ARGB_8888;
            result = Bitmap.createBitmap(
                    original.getWidth(),
                    original.getHeight(),
                    config
            );
            // Copies the source density so the result reports the same density as the original.
            result.setDensity(original.getDensity());

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(saveMatrix));
            // Drawing through the filtered paint applies the same offset the preview showed to the
            // full-resolution source.
            canvas.drawBitmap(original, 0, 0, paint);
        }

        if (released) return;
        // A preview copy of the result is made with the same 2500 limit used for the initial
        // preview.
        Bitmap previewResult = BitmapUtils.resizeAndSharpen(result, 2500, true);

        if (released) return;
        Bitmap finalResult = result;
        // Delivery happens on the UI thread. After onDone the tool releases itself, which also
        // nulls callback.
        post(() -> {
            if (released) return;
            if (callback != null) callback.onDone(finalResult, previewResult);
            release();
        });
    }
}
