/*
 * A photo-editor screen that adjusts image warmth with a seek bar. It previews the change as a
 * color filter on a zoomable image, and on confirm renders the full-resolution result on a worker
 * thread. setSourceBitmaps builds a preview of at most 2500px off the main thread and posts it
 * back. The hold-to-compare button clears the filter and restores it. The OK button spawns
 * applyWarmth, which bakes the same color matrix into a new bitmap and hands both full-size and
 * resized results to the CropCallback. Worker threads check the released flag before touching
 * fields, because release() nulls every view and bitmap reference.
 */
package app.crop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.os.Build;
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

public final class WarmthToolView extends BaseEditorView {

    /**
     * The whole view hierarchy is inflated and wired here, so the view fields are non-null from
     * construction until release().
     */
    public WarmthToolView(Context context) {
        super(context);
        initView(context);
    }

    // -- Views --
    public TextView title;
    public Button okButton;
    public Button cancelButton;
    public RelativeLayout desktopContainer;
    public ProgressBar progressBar;
    public RelativeLayout dimmingView;
    public RelativeLayout imageContainer;
    public ZoomImageView photoView;
    public ImageView showOriginalButton;
    public LinearLayout bottomBar;
    public SeekBar warmthBar;
    public TextView warmthValueText;

    /**
     * Full-resolution source, assigned only inside the posted runnable on the main thread and read
     * once by applyWarmth.
     */
    public Bitmap originalBitmap;
    /**
     * Bitmap currently shown in photoView; the filter and the compare button do nothing while it
     * is null or recycled.
     */
    public Bitmap previewBitmap;
    /**
     * Zoom matrix supplied before attach; onAttachedToWindow restores it once layout happens.
     */
    public Matrix zoomState;
    public CropCallback listener;

    /**
     * Set once by release() on the main thread, and checked by worker threads before and after
     * their slow steps.
     */
    public boolean released = false;
    /**
     * Reused by applyWarmthFilter, which resets it to identity on every call.
     */
    public final ColorMatrix colorMatrix = new ColorMatrix();

    /** Returns the actual warmth value (-1.0 to +1.0) based on progress bar position. */
    private float getActualWarmthValue() {
        // Progress runs 0 to 100 with 50 as neutral, so 75 gives 25 * 0.02 = 0.5, 0 gives -1.0 and
        // 100 gives +1.0.
        return (warmthBar.getProgress() - 50) * 0.02f;
    }

    @Override
    public void setOnEditorActionListener(CropCallback l) { this.listener = l; }

    @Override
    public final boolean onBackPressed() {
        // Returning false lets the caller handle back when there is no listener or the cancel
        // button is hidden, such as after showProcessing swaps it for the progress bar.
        if (cancelButton == null || cancelButton.getVisibility() != View.VISIBLE || listener == null) return false;
        cancel();
        return true;
    }

    public void setZoomState(Matrix m) { this.zoomState = m; }

    /**
     * Reads the live zoom from photoView rather than the stored zoomState field, and returns null
     * after release.
     */
    public Matrix getZoomState() { return (photoView != null) ? photoView.getZoomState() : null; }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout listener is registered only when a saved zoom exists to restore.
        if (zoomState == null) return;
        photoView.getViewTreeObserver().addOnGlobalLayoutListener(new WarmthZoomRestoreListener(this));
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases all references, so an instance cannot be reattached and reused.
        release();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A non-null bitmap is used as the source with no ready preview, which makes
        // setSourceBitmaps build one.
        if (bitmap != null) setSourceBitmaps(bitmap, null);
    }

    @Override
    public final void setSourceBitmaps(Bitmap source, Bitmap preview) {
        if (photoView == null) return;
        // The given preview, possibly null, is shown at once, and the bottom bar stays hidden
        // until the worker posts its result.
        photoView.setImageBitmap(preview);
        bottomBar.setVisibility(View.INVISIBLE);

        new Thread(() -> {
            // Without a preview, one capped at 2500px is made off the main thread.
            Bitmap initialPreview = (preview != null) ? preview : BitmapUtils.resizeAndSharpen(source, 2500, true);

            // photoView is copied to a local before the check, because release() can null the
            // field meanwhile.
            final ZoomImageView view = photoView;
            if (view == null || released) return;
            view.post(() -> {
                if (released) return;
                // Both bitmap fields are written here, on the main thread, only if the view was
                // not released while the preview was being made.
                originalBitmap = source;
                photoView.setImageBitmap(initialPreview);
                previewBitmap = initialPreview;
                // Applies whatever position the bar holds now, so a move made during loading is
                // respected.
                applyWarmthFilter();
                bottomBar.setVisibility(View.VISIBLE);
            });
        }).start();
    }

    public final void initView(Context context) {
        inflate(context, R.layout.view_photo_editor_tool_warmth, this);

        imageContainer = findViewById(R.id.photo_editor_warmth_tool_image_container);
        // The zoom view is created in code and added to fill the image container; release()
        // removes it again.
        photoView = new ZoomImageView(context, 0);
        RelativeLayout.LayoutParams imgParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageContainer.addView(photoView, imgParams);

        showOriginalButton = findViewById(R.id.photo_editor_warmth_tool_show_original_image_button);
        showOriginalButton.setOnTouchListener((v, event) -> {
            // Returning false before a preview exists lets touches pass through without toggling
            // anything.
            if (previewBitmap == null || previewBitmap.isRecycled()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    // Holding the button shows the unfiltered preview; lifting, cancelling or
                    // moving outside reapplies the current filter.
                    photoView.setColorFilter(null);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    v.setPressed(false);
                    applyWarmthFilter();
                    return true;
                default: return false;
            }
        });

        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));
        title                 = findViewById(R.id.photo_editor_warmth_tool_title);
        desktopContainer      = findViewById(R.id.photo_editor_warmth_tool_desktop_container);
        progressBar           = findViewById(R.id.photo_editor_warmth_tool_progress_bar);
        dimmingView           = findViewById(R.id.photo_editor_warmth_tool_dimming_view);

        warmthValueText = findViewById(R.id.photo_editor_warmth_tool_warmth_value);
        // 17 times the display density sets the text to 17dp expressed in pixels.
        warmthValueText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                17f * warmthValueText.getResources().getDisplayMetrics().density);
        warmthValueText.setIncludeFontPadding(false);
        warmthValueText.setGravity(Gravity.CENTER);

        SeekBar.OnSeekBarChangeListener barListener = new ProgressLabelListener(this);

        bottomBar = findViewById(R.id.photo_editor_warmth_tool_bottom_bar);

        warmthBar = findViewById(R.id.photo_editor_warmth_tool_warmth_bar);
        warmthBar.setMax(100);
        warmthBar.setProgress(50);
        warmthValueText.setText(BitmapUtils.formatProgressLabel(warmthBar.getProgress()));
        // At the neutral position there is nothing to compare, so the button starts hidden.
        showOriginalButton.setVisibility(warmthBar.getProgress() == 50 ? View.GONE : View.VISIBLE);
        warmthBar.setOnSeekBarChangeListener(barListener);

        // Seekbar colours
        int seekbarColor = ContextCompat.getColor(context, R.color.photo_editor_seekbar_color);
        warmthBar.setProgressTintList(ColorStateList.valueOf(seekbarColor));
        warmthBar.setThumbTintList(ColorStateList.valueOf(seekbarColor));

        // Buttons
        okButton     = findViewById(R.id.photo_editor_warmth_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_warmth_tool_cancel_button);
        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));

        okButton.setOnClickListener(v -> {
            // A neutral bar produces no bitmap: the button fades and then cancel() reports
            // onCancel.
            if (warmthBar.getProgress() == 50) {
                ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel);
                return;
            }
            // Blocks further input while processing runs.
            if (desktopContainer != null) desktopContainer.setEnabled(false);
            ViewFadeHelper.fadeView(v, 0.3f, 150L, () -> {
                // Images larger than 2500px count as large for the processing UI.
                // The thread is always spawned regardless.
                boolean isLargeImg = originalBitmap != null && !originalBitmap.isRecycled()
                        && (originalBitmap.getWidth() > 2500 || originalBitmap.getHeight() > 2500);
                showProcessing(isLargeImg);
                // The value is captured on the main thread before the worker starts, so later bar
                // movement cannot change the render.
                final float finalWarmthValue = getActualWarmthValue();
                new Thread(() -> applyWarmth(finalWarmthValue)).start();
            });
        });
        cancelButton.setOnClickListener(v ->
                ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel));
    }

    /** Removes ZoomImageView, special views, and all references to prevent leaks. */
    public final void release() {
        // Idempotent: only the first call clears anything, whether it comes from cancel, detach or
        // completion.
        if (released) return;
        released = true;

        // Clear ZoomImageView
        if (photoView != null) {
            photoView.setColorFilter(null);
            photoView.setImageDrawable(null);
        }
        // Removes photoView from the container before the field is nulled.
        if (imageContainer != null) imageContainer.removeAllViews();

        // Clear special views
        if (showOriginalButton != null) {
            showOriginalButton.setOnTouchListener(null);
            showOriginalButton.setImageDrawable(null);
        }
        if (warmthBar != null) warmthBar.setOnSeekBarChangeListener(null);
        if (okButton != null) okButton.setOnClickListener(null);
        if (cancelButton != null) cancelButton.setOnClickListener(null);

        // Nullify refs
        title = null; okButton = null; cancelButton = null;
        desktopContainer = null; progressBar = null; dimmingView = null;
        imageContainer = null; photoView = null; showOriginalButton = null;
        bottomBar = null; warmthBar = null; warmthValueText = null;
        originalBitmap = null; previewBitmap = null;
        zoomState = null; listener = null;

        BitmapUtils.runGc();
    }

    public final void cancel() {
        // The listener is notified before release() nulls it.
        if (listener != null) listener.onCancel();
        release();
    }

    /** Applies the warmth filter to the preview image. */
    public final void applyWarmthFilter() {
        // No-op before the preview is assigned or after release.
        if (photoView == null || previewBitmap == null || previewBitmap.isRecycled()) return;

        final float warmth = getActualWarmthValue();
        // Reset to identity, so a neutral warmth leaves an identity filter and the image
        // unchanged.
        colorMatrix.reset();
        if (warmth != 0) {
            // Multiplicative channel scaling.
            // Warmth  > 0 → red/green up, blue down
            // Warmth  < 0 → blue up, red/green down
            float r = 1.0f + (warmth * 0.20f);
            float g = 1.0f + (warmth * 0.10f);
            float b = 1.0f - (warmth * 0.20f);

            // Normalize so the average channel multiplier is 1.0
            float avg = (r + g + b) / 3.0f;
            r /= avg; g /= avg; b /= avg;

            // Saturation boost scaled by absolute warmth intensity
            ColorMatrix saturationMatrix = new ColorMatrix();
            // The boost grows linearly, giving 1.15 at ±0.5 and at most 1.3 at ±1.0.
            saturationMatrix.setSaturation(1.0f + Math.abs(warmth) * 0.30f);
            // postConcat applies the added matrix after the current one, so saturation acts first
            // and channel scaling second.
            colorMatrix.postConcat(saturationMatrix);

            // Channel scale matrix — white input (255,255,255) → (255r, 255g, 255b)
            float[] warmthArray = {
                r, 0, 0, 0, 0,   // Red scaled
                0, g, 0, 0, 0,   // Green scaled
                0, 0, b, 0, 0,   // Blue scaled
                0, 0, 0, 1, 0    // Alpha unchanged
            };
            ColorMatrix warmthMatrix = new ColorMatrix(warmthArray);
            colorMatrix.postConcat(warmthMatrix);
        }

        // A new filter is built on every call, because the view keeps the filter it was given
        // rather than the mutable matrix.
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        photoView.setColorFilter(filter);
    }

    /** Shows the dimming overlay and, when requested, swaps the buttons for the progress bar. */
    public final void showProcessing(boolean showProgressBar) {
        // Semi-transparent dimming overlay
        if (desktopContainer != null) {
            // The overlay alpha comes from a fraction resource and is combined with the overlay
            // color by BitmapUtils.withAlpha.
            float alphaFraction = getResources()
                    .getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
            int overlayColor = ContextCompat.getColor(context,
                    R.color.photo_editor_overlay_alpha_tool_processing_color);
            int blendedOverlayColor = BitmapUtils.withAlpha(alphaFraction, overlayColor);
            dimmingView.setBackgroundColor(blendedOverlayColor);
            dimmingView.setVisibility(View.VISIBLE);
        }
        // Progress bar replaces the buttons on API < 29 or when total memory is below 3 GB
        if (showProgressBar && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3.0f)) {
            if (okButton != null) okButton.setVisibility(View.INVISIBLE);
            if (cancelButton != null) cancelButton.setVisibility(View.INVISIBLE);
            if (title != null) title.setVisibility(View.INVISIBLE);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on a worker thread. It rebuilds the same matrix as applyWarmthFilter, so the full-size
     * output matches the preview.
     */
    public final void applyWarmth(float warmthValue) {
        if (released) return;
        // Read once: release() nulls the field on the UI thread while this worker runs.
        final Bitmap originalBitmap = this.originalBitmap;
        
        Bitmap actualResult = null;

        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            final ColorMatrix warmthMatrix = new ColorMatrix();
            if (warmthValue != 0) {
                // Multiplicative channel scaling
                float r = 1.0f + (warmthValue * 0.20f);
                float g = 1.0f + (warmthValue * 0.10f);
                float b = 1.0f - (warmthValue * 0.20f);

                float avg = (r + g + b) / 3.0f;
                r /= avg; g /= avg; b /= avg;

                // Saturation boost scaled by absolute warmth intensity
                ColorMatrix saturationMatrix = new ColorMatrix();
                saturationMatrix.setSaturation(1.0f + Math.abs(warmthValue) * 0.30f);
                warmthMatrix.postConcat(saturationMatrix);

                // Channel scale matrix
                float[] warmthArray = {r, 0, 0, 0, 0, 0, g, 0, 0, 0, 0, 0, b, 0, 0, 0, 0, 0, 1, 0};
                ColorMatrix warmthColorMatrix = new ColorMatrix(warmthArray);
                warmthMatrix.postConcat(warmthColorMatrix);
            }

            // Falls back to ARGB_8888 when no config is returned for the source.
            android.graphics.Bitmap.Config fullConfig = BitmapUtils.getSafeConfig(originalBitmap);
            
            if (fullConfig == null) {
                fullConfig = android.graphics.Bitmap.Config.ARGB_8888;
            }
            
            // The output has the source's exact dimensions; only the resized copy below is capped.
            actualResult = android.graphics.Bitmap.createBitmap(
                originalBitmap.getWidth(),
                originalBitmap.getHeight(),
                fullConfig);
            // Preserve density
            actualResult.setDensity(originalBitmap.getDensity());

            android.graphics.Canvas canvas = new android.graphics.Canvas(actualResult);
            android.graphics.Paint paint = new android.graphics.Paint();
            android.graphics.ColorMatrixColorFilter colorFilter =
                    new android.graphics.ColorMatrixColorFilter(warmthMatrix);
            paint.setColorFilter(colorFilter);
            // Drawing through a paint carrying the color filter bakes the matrix into the new
            // bitmap's pixels.
            canvas.drawBitmap(originalBitmap, 0, 0, paint);
        }

        // Each slow step is followed by a released check, so work stops early if the screen was
        // cancelled or detached.
        if (released) return;
        final Bitmap finalActual = actualResult;
        // A second copy capped at 2500px on its longer side is delivered alongside the full-size
        // result.
        final Bitmap resizedResult = BitmapUtils.resizeAndSharpen(finalActual, 2500, true);

        if (released) return;
        // The result is posted to the main thread. release() runs only after onDone, which has
        // taken both bitmaps.
        post(() -> {
            if (!released) {
                if (listener != null) listener.onDone(finalActual, resizedResult);
                release();
            }
        });
    }

}
