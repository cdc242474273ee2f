/*
 * Shows a contrast adjustment screen: a zoomable preview with a live color-matrix filter driven by
 * a seek bar, plus OK, cancel and hold-to-show-original controls. setSourceBitmaps prepares the
 * preview on a background thread and posts it back to the UI thread. The OK button renders the
 * full-size result on another thread and hands it to the CropCallback through onDone. The released
 * flag is shared by these threads: release clears every view field, so each posted step checks the
 * flag before touching views. Cancel, back, detaching and completion all end in release, which
 * does its work only once.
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

public final class ContrastTool extends BaseEditorView {


    public RelativeLayout imageContainer;
    public ZoomImageView zoomImageView;
    public ImageView showOriginalButton;

    public TextView titleView;
    public Button okButton;
    public Button cancelButton;
    public RelativeLayout desktopContainer;
    public ProgressBar progressBar;
    public RelativeLayout dimmingView;
    public TextView contrastValueText;


    public LinearLayout bottomBar;




    public SeekBar contrastBar;

    /**
     * Reused by applyContrastFilter for the on-screen preview; applyContrastBitmap builds its own
     * matrix on the worker thread instead of sharing this one.
     */
    public final ColorMatrix colorMatrix = new ColorMatrix();

    public Bitmap previewBitmap;

    /**
     * Set through setZoomState before attachment; onAttachedToWindow registers the
     * ZoomStateListener only when this is non-null.
     */
    public Matrix zoomState;



    public CropCallback listener;



    public ContrastTool(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Maps seek bar progress 0..100 linearly onto contrast 0.25..1.75: progress 0 gives 0.25, 50
     * gives 1.0 (image unchanged), 100 gives 1.75. It reads contrastBar, so it can only be called
     * before release nulls it.
     */
    private float getActualContrastValue() {
        return 0.25f + (contrastBar.getProgress() / 100f) * 1.5f;
    }

    @Override
    public void setOnEditorActionListener(CropCallback listener) {
        this.listener = listener;
    }

    /**
     * Set once by release; background work and posted runnables check it after each step because
     * views and bitmaps are nulled from then on.
     */
    public boolean released = false;

    /**
     * Back is consumed only while the cancel button is visible and a listener exists.
     * showProcessingOverlay can hide the cancel button during large-image processing, and back is
     * then left to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (cancelButton != null && cancelButton.getVisibility() == VISIBLE) {
            if (listener != null) {
                cancel();
                return true;
            }
        }
        return false;
    }

    public void setZoomState(Matrix matrix) {
        this.zoomState = matrix;
    }

    /**
     * Reads the live state from zoomImageView rather than the zoomState field, and returns null
     * once release has cleared the view.
     */
    public Matrix getZoomState() {
        return zoomImageView != null ? zoomImageView.getZoomState() : null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (zoomState == null) return;
        zoomImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ZoomStateListener(this));
    }

    /**
     * Detaching releases everything, so this view cannot be reattached and reused.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * A null bitmap is ignored; otherwise the preview is derived from it in setSourceBitmaps.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            setSourceBitmaps(bitmap, null);
        }
    }

    public Bitmap sourceBitmap;

    @Override
    public void setSourceBitmaps(Bitmap source, Bitmap preview) {
        // The passed preview, possibly null, is shown at once, and the bottom bar is hidden so the
        // seek bar and buttons cannot be used until the filtered preview is ready.
        if (zoomImageView == null) return;
        zoomImageView.setImageBitmap(preview);

        bottomBar.setVisibility(INVISIBLE);

        new Thread(() -> {
            // Without a supplied preview, one is made from the source with
            // BitmapUtils.resizeAndSharpen (limit 2500) off the UI thread.
            final Bitmap previewBitmap = preview != null ? preview : BitmapUtils.resizeAndSharpen(source, 2500, true);

            final ZoomImageView view = zoomImageView;
            if (view != null && !released) {
                view.post(() -> {
                    // Checked again inside the posted runnable because release may run between
                    // posting and execution; the fields are assigned only here, on the UI thread.
                    if (released) return;
                    this.sourceBitmap = source;
                    zoomImageView.setImageBitmap(previewBitmap);
                    this.previewBitmap = previewBitmap;
                    applyContrastFilter();
                    bottomBar.setVisibility(VISIBLE);
                });
            }
        }).start();
    }

    public void initViews(Context context) {
        inflate(context, R.layout.view_photo_editor_tool_contrast, this);

        imageContainer = findViewById(R.id.photo_editor_contrast_tool_image_container);
        // The ZoomImageView is created in code and added filling imageContainer, which release
        // empties again.
        zoomImageView = new ZoomImageView(context, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageContainer.addView(zoomImageView, lp);

        showOriginalButton = findViewById(R.id.photo_editor_contrast_tool_show_original_image_button);
        showOriginalButton.setOnTouchListener((v, event) -> {
            // Before a preview exists, or after release, the touch is not consumed.
            if (zoomImageView == null || previewBitmap == null || previewBitmap.isRecycled()) return false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    // Pressing removes the filter to show the unfiltered preview; lifting, cancel
                    // or an outside touch restores the current contrast.
                    zoomImageView.setColorFilter(null);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    v.setPressed(false);
                    applyContrastFilter();
                    return true;
            }
            return false;
        });

        this.setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        titleView = findViewById(R.id.photo_editor_contrast_tool_title);

        desktopContainer = findViewById(R.id.photo_editor_contrast_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_contrast_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_contrast_tool_dimming_view);

        contrastValueText = findViewById(R.id.photo_editor_contrast_tool_contrast_value);
        float baseTextSize = 17;
        // Converts 17 density-independent units to pixels, e.g. density 2.0 gives 34 px, and sets
        // the size in pixel units so the user's font scale is not applied.
        float scaledTextSize = baseTextSize * contrastValueText.getResources().getDisplayMetrics().density;
        contrastValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
        contrastValueText.setIncludeFontPadding(false);
        contrastValueText.setGravity(Gravity.CENTER);

        SeekBar.OnSeekBarChangeListener listener = new SeekBarListener(this);

        bottomBar = findViewById(R.id.photo_editor_contrast_tool_bottom_bar);

        contrastBar = findViewById(R.id.photo_editor_contrast_tool_contrast_bar);
        contrastBar.setMax(100);
        contrastBar.setProgress(50);

        contrastValueText.setText(BitmapUtils.formatProgressLabel(contrastBar.getProgress()));

        // Progress 50 means contrast 1.0, an unchanged image, so the compare button is hidden;
        // right after setProgress(50) this always takes the first branch.
        if (contrastBar.getProgress() == 50) {
            showOriginalButton.setVisibility(GONE);
        } else {
            showOriginalButton.setVisibility(VISIBLE);
        }
        contrastBar.setOnSeekBarChangeListener(listener);
        contrastBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color)));
        contrastBar.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color)));

        okButton = findViewById(R.id.photo_editor_contrast_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_contrast_tool_cancel_button);

        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));

        okButton.setOnClickListener(v -> {
            // At progress 50 there is nothing to apply, so OK behaves like cancel and onDone is
            // not called.
            if (contrastBar.getProgress() == 50) {
                ViewFadeHelper.fadeView(v, 0.3f, 150, this::cancel);
                return;
            }

            // Disable the desktop container immediately
            if (desktopContainer != null) {
                // Disabled at once, before the 150 ms fade finishes.
                desktopContainer.setEnabled(false);
            }

            ViewFadeHelper.fadeView(v, 0.3f, 150, () -> {
                if (sourceBitmap != null) {
                    // Images wider or taller than 2500 px count as large, which may switch the
                    // overlay to the progress indicator.
                    boolean isVeryLargeImg = (sourceBitmap.getWidth() > 2500 || sourceBitmap.getHeight() > 2500);
                    showProcessingOverlay(isVeryLargeImg);
                } else {
                    showProcessingOverlay(false);
                }

                // The contrast is read on the UI thread before the worker starts, because release
                // can null contrastBar while the worker runs.
                final float finalContrastValue = getActualContrastValue();

                new Thread(() -> applyContrastBitmap(finalContrastValue)).start();
            });
        });
        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150, this::cancel));
    }

    /**
     * Repeat calls return at once. Listeners are detached and every view, bitmap and callback
     * reference is cleared.
     */
    public void release() {
        if (released) return;
        released = true;

        if (zoomImageView != null) {
            zoomImageView.setColorFilter(null);
            zoomImageView.setImageDrawable(null);
        }
        if (imageContainer != null) {
            imageContainer.removeAllViews();
        }
        if (showOriginalButton != null) {
            showOriginalButton.setOnTouchListener(null);
            showOriginalButton.setImageDrawable(null);
        }
        if (contrastBar != null) contrastBar.setOnSeekBarChangeListener(null);
        if (okButton != null) okButton.setOnClickListener(null);
        if (cancelButton != null) cancelButton.setOnClickListener(null);

        titleView = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        imageContainer = null;
        zoomImageView = null;
        showOriginalButton = null;
        bottomBar = null;




        contrastBar = null;
        contrastValueText = null;

        sourceBitmap = null;
        previewBitmap = null;
        zoomState = null;
        listener = null;


        BitmapUtils.runGc();
    }

    /**
     * The listener is told before release clears it.
     */
    public void cancel() {
        if (listener != null) listener.onCancel();
        release();
    }

    /**
     * Scales each RGB channel about mid-gray: out = contrast·in + 128·(1 − contrast). With
     * contrast 1.5 the offset is −64, so 200 becomes 236, 50 becomes 11 and 128 stays 128; alpha
     * passes through unchanged.
     */
    public void applyContrastFilter() {
        if (zoomImageView == null || previewBitmap == null || previewBitmap.isRecycled()) return;

        float contrast = getActualContrastValue();
        float p = 128f * (1f - contrast);

        colorMatrix.set(new float[]{contrast, 0, 0, 0, p, 0, contrast, 0, 0, p, 0, 0, contrast, 0, p, 0, 0, 0, 1, 0});
        zoomImageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    public void showProcessingOverlay(boolean isLargeImage) {
        if (desktopContainer != null) {
            // Dims the screen with the color resource at the alpha fraction taken from resources.
            float alpha = getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
            int baseColor = ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color);
            int translucent = BitmapUtils.withAlpha(alpha, baseColor);
            dimmingView.setBackgroundColor(translucent);
            dimmingView.setVisibility(VISIBLE);
        }

        // The busy state, with a spinner and the buttons and title hidden, is used only for large
        // images on devices below Android Q or with less than LOW_END_DEVICE_RAM_THRESHOLD
        // gigabytes of total memory; otherwise only the dimming appears.
        if (isLargeImage && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < LOW_END_DEVICE_RAM_THRESHOLD)) {
            if (okButton != null) okButton.setVisibility(INVISIBLE);
            if (cancelButton != null) cancelButton.setVisibility(INVISIBLE);
            if (titleView != null) titleView.setVisibility(INVISIBLE);
            if (progressBar != null) progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Runs on the worker thread started by the OK button. Renders the full-size source through the
     * same matrix as the preview, then posts onDone with the result and a preview made from it,
     * and releases. Checking released between the heavy steps abandons the work once the tool has
     * been closed.
     */
    public void applyContrastBitmap(float contrast) {
        if (released) return;

        Bitmap processedBitmap = null;

        // Copied to a local because release may null the field from the UI thread mid-run.
        Bitmap source = sourceBitmap;
        if (source != null && !source.isRecycled()) {
            float p = 128f * (1f - contrast);

            float[] contrastArray = new float[]{contrast, 0, 0, 0, p, 0, contrast, 0, 0, p, 0, 0, contrast, 0, p, 0, 0, 0, 1, 0};

            ColorMatrix colorMatrix = new ColorMatrix(contrastArray);
            // Falls back to ARGB_8888 when BitmapUtils.getSafeConfig gives null.
            Bitmap.Config config = BitmapUtils.getSafeConfig(source) != null ? BitmapUtils.getSafeConfig(source) : Bitmap.Config.ARGB_8888;
            processedBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
            // Density is copied so the result displays at the same size as the source.
            processedBitmap.setDensity(source.getDensity());

            Canvas canvas = new Canvas(processedBitmap);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

            canvas.drawBitmap(source, 0, 0, paint);
        }

        if (released) return;

        final Bitmap finalBitmap = processedBitmap;
        final Bitmap previewResult = BitmapUtils.resizeAndSharpen(processedBitmap, 2500, true);

        if (released) return;

        post(() -> {
            if (released) {
                return;
            }

            // onDone runs before release so the listener is still set; release then clears it.
            if (listener != null) {
                listener.onDone(finalBitmap, previewResult);
            }
            release();
        });
    }

    /**
     * In gigabytes, compared with BitmapUtils.getTotalMemoryGb.
     */
    private static final float LOW_END_DEVICE_RAM_THRESHOLD = 3f;

}
