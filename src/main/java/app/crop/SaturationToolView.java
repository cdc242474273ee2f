/*
 * Full-screen saturation editor. It shows a preview bitmap in a zoomable image view and tints it
 * live through a colour-matrix filter as the slider moves. On OK it renders the chosen saturation
 * into a full-size bitmap on a background thread and hands both bitmaps to the listener. Preview
 * preparation and the final render both run off the main thread and post back to it, checking the
 * released flag around each step so a torn-down view ignores late results. Cancel, OK completion
 * and detaching all end in release, which does its work only once.
 */
package app.crop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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

public final class SaturationToolView extends BaseEditorView {

    public LinearLayout bottomBar;
    public SeekBar saturationBar;
    public TextView valueText;
    public ImageView originalImageButton;
    public ZoomImageView zoomView;
    public RelativeLayout imageContainer;
    /**
     * Full-resolution bitmap used for the final render; it is stored only when the prepared
     * preview is posted back.
     */
    public Bitmap originalBitmap;
    /**
     * Bitmap shown on screen; the live filter and the show-original button act only while it is
     * set and not recycled.
     */
    public Bitmap previewBitmap;
    /**
     * Zoom matrix to restore, checked in onAttachedToWindow, so it must be set before the view is
     * attached to have effect.
     */
    public Matrix zoomState;
    /**
     * Reused by applySaturationFilter on every slider move; renderSaturation builds its own local
     * matrix on the worker thread instead.
     */
    public final ColorMatrix colorMatrix = new ColorMatrix();

    public TextView titleText;
    public Button okButton;
    public Button cancelButton;
    public RelativeLayout desktopContainer;
    public ProgressBar progressBar;
    public RelativeLayout dimmingView;

    /**
     * Set by release; background work and posted callbacks check it so they stop once the tool is
     * torn down.
     */
    public boolean released = false;
    public CropCallback listener;

    public SaturationToolView(Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public void setOnEditorActionListener(CropCallback listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onBackPressed() {
        // Back is handled only when cancelling is possible: the cancel button exists and is
        // visible, and a listener is set. showProcessing can hide that button during large
        // renders, and then back is not handled here.
        if (cancelButton == null || cancelButton.getVisibility() != View.VISIBLE || listener == null) {
            return false;
        }
        cancel();
        return true;
    }

    public void setZoomState(Matrix matrix) {
        this.zoomState = matrix;
    }

    /**
     * Returns the zoom view's copy of its current image matrix, or null after release.
     */
    public Matrix getZoomState() {
        if (zoomView != null) {
            return zoomView.getZoomState();
        }
        return null;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without a saved matrix, the zoom view keeps its default fit.
        if (zoomState == null) {
            return;
        }
        zoomView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ZoomReadyListener(this)
        );
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching always tears the tool down; release itself guards against running twice.
        release();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // A lone bitmap serves as the full-resolution source, and the preview is then derived from
        // it on the worker thread.
        setSourceBitmaps(bitmap, null);
    }

    @Override
    public final void setSourceBitmaps(Bitmap fullResBitmap, Bitmap previewBitmap) {
        if (zoomView == null) {
            return;
        }
        // Shows the supplied preview at once, or clears the image when none was given, while the
        // real preview is prepared.
        zoomView.setImageBitmap(previewBitmap);
        // The slider bar stays hidden until a preview is in place for the filter to act on.
        bottomBar.setVisibility(View.INVISIBLE);
        new Thread(() -> {
            Bitmap preview = previewBitmap != null
                ? previewBitmap
                : BitmapUtils.resizeAndSharpen(fullResBitmap, 2500, true);
            final ZoomImageView view = zoomView;
            // zoomView is read once into a local because release may null the field while the
            // worker runs.
            if (view != null && !released) {
                view.post(() -> {
                    // Checked again on the UI thread, since release may run between posting and
                    // execution.
                    if (released) {
                        return;
                    }
                    // Both bitmaps are stored here on the UI thread, and the filter is applied
                    // right after so the preview shows the current slider value.
                    originalBitmap = fullResBitmap;
                    zoomView.setImageBitmap(preview);
                    this.previewBitmap = preview;
                    applySaturationFilter();
                    bottomBar.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    public final void initViews(Context context) {
        View.inflate(context, R.layout.view_photo_editor_tool_saturation, this);
        imageContainer = findViewById(R.id.photo_editor_saturation_tool_image_container);
        zoomView = new ZoomImageView(context, 0);
        android.widget.RelativeLayout.LayoutParams imageParams = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT
        );
        imageContainer.addView(zoomView, imageParams);
        originalImageButton = findViewById(R.id.photo_editor_saturation_tool_show_original_image_button);
        // While pressed, the preview is shown without the saturation filter
        originalImageButton.setOnTouchListener((view, motionEvent) -> {
            // Without a usable preview, the touch is not consumed.
            if (previewBitmap == null || previewBitmap.isRecycled()) {
                return false;
            }
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    zoomView.setColorFilter(null);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    view.setPressed(false);
                    // Reapplies from the current slider position rather than from a saved filter.
                    applySaturationFilter();
                    return true;
                default:
                    return false;
            }
        });

        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        titleText = findViewById(R.id.photo_editor_saturation_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_saturation_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_saturation_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_saturation_tool_dimming_view);

        valueText = findViewById(R.id.photo_editor_saturation_tool_saturation_value);
        // 17 density-independent pixels converted to pixels; at density 2.0 this is 34 px.
        float pixels = 17f * valueText.getResources().getDisplayMetrics().density;
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        valueText.setIncludeFontPadding(false);
        valueText.setGravity(Gravity.CENTER);
        // The listener is created here but attached only after the initial progress is set, so
        // setup does not trigger a filter pass.
        SeekBar.OnSeekBarChangeListener seekListener = new SaturationSeekListener(this);
        bottomBar = findViewById(R.id.photo_editor_saturation_tool_bottom_bar);
        saturationBar = findViewById(R.id.photo_editor_saturation_tool_saturation_bar);
        // A range of 0..100 starting at 50 matches getActualSaturationValue, so the tool opens at
        // the neutral factor 1.
        saturationBar.setMax(100);
        saturationBar.setProgress(50);
        valueText.setText(BitmapUtils.formatProgressLabel(saturationBar.getProgress()));
        // The same visibility rule as SaturationSeekListener, applied once for the initial value.
        if (saturationBar.getProgress() == 50) {
            originalImageButton.setVisibility(View.GONE);
        } else {
            originalImageButton.setVisibility(View.VISIBLE);
        }
        saturationBar.setOnSeekBarChangeListener(seekListener);
        saturationBar.setProgressTintList(
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color))
        );
        saturationBar.setThumbTintList(
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color))
        );
        okButton = findViewById(R.id.photo_editor_saturation_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_saturation_tool_cancel_button);
        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));
        okButton.setOnClickListener(view -> {
            // Unchanged saturation: nothing to render, behave like cancel
            if (saturationBar.getProgress() == 50) {
                ViewFadeHelper.fadeView(view, 0.3f, 150L, this::cancel);
                return;
            }
            if (desktopContainer != null) {
                desktopContainer.setEnabled(false);
            }
            ViewFadeHelper.fadeView(view, 0.3f, 150L, () -> {
                if (originalBitmap == null || originalBitmap.isRecycled()) {
                    showProcessing(false);
                } else {
                    // Large means over 2500 px on either side: 3000×2000 counts as large,
                    // 2000×2000 does not.
                    boolean isLargeImage = originalBitmap.getWidth() > 2500
                        || originalBitmap.getHeight() > 2500;
                    showProcessing(isLargeImage);
                }
                // The factor is read on the UI thread before the worker starts, so later slider
                // moves do not affect this render.
                float saturationValue = getActualSaturationValue();
                // renderSaturation runs on its own thread and posts the result back to the UI
                // thread itself.
                new Thread(() -> renderSaturation(saturationValue)).start();
            });
        });
        cancelButton.setOnClickListener(view ->
            ViewFadeHelper.fadeView(view, 0.3f, 150L, this::cancel)
        );
    }

    /**
     * Teardown that runs once: it clears the filter and drawables, removes the zoom view, detaches
     * listeners and nulls the view and bitmap references.
     */
    public final void release() {
        if (released) {
            return;
        }
        // Set before anything is cleared, so pending worker code and posted callbacks already see
        // it.
        released = true;
        if (zoomView != null) {
            zoomView.setColorFilter(null);
            zoomView.setImageDrawable(null);
        }
        if (imageContainer != null) {
            imageContainer.removeAllViews();
        }
        if (originalImageButton != null) {
            originalImageButton.setOnTouchListener(null);
            originalImageButton.setImageDrawable(null);
        }
        if (saturationBar != null) {
            saturationBar.setOnSeekBarChangeListener(null);
        }
        if (okButton != null) {
            okButton.setOnClickListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        titleText = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        imageContainer = null;
        zoomView = null;
        originalImageButton = null;
        bottomBar = null;
        saturationBar = null;
        valueText = null;
        originalBitmap = null;
        previewBitmap = null;
        zoomState = null;
        listener = null;
        BitmapUtils.runGc();
    }

    /**
     * The listener is notified before release, because release nulls it.
     */
    public final void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
        release();
    }

    /**
     * The filter is applied to the view, not to the bitmap's pixels, so the preview stays
     * unmodified and the original button can show it just by clearing the filter.
     */
    public final void applySaturationFilter() {
        if (zoomView == null || previewBitmap == null || previewBitmap.isRecycled()) {
            return;
        }
        float saturationFactor = getActualSaturationValue();
        colorMatrix.reset();
        colorMatrix.setSaturation(saturationFactor);
        zoomView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    // Progress 0..100 maps to saturation 0..2, with 50 leaving the image unchanged
    private float getActualSaturationValue() {
        // For example, progress 75 gives 1.5, and progress 0 gives 0, which setSaturation renders
        // as greyscale.
        return saturationBar.getProgress() / 50f;
    }

    /**
     * Dims the content with the overlay and may swap the title and buttons for a progress bar.
     */
    public final void showProcessing(boolean showProgress) {
        if (desktopContainer != null) {
            Resources resources = getResources();
            // The fraction resource supplies the overlay alpha, which is combined with the overlay
            // colour to tint the dimming view.
            float alpha = resources.getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
            int color = ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color);
            dimmingView.setBackgroundColor(BitmapUtils.withAlpha(alpha, color));
            dimmingView.setVisibility(View.VISIBLE);
        }
        // The progress bar appears only for large images on devices below Android 10 or with under
        // 3 GB of total memory; otherwise only the dimming shows.
        if (showProgress && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3f)) {
            if (okButton != null) {
                okButton.setVisibility(View.INVISIBLE);
            }
            if (cancelButton != null) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
            if (titleText != null) {
                titleText.setVisibility(View.INVISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on a worker thread. It draws the full bitmap through a new saturation filter into a
     * bitmap of the same size and density, derives a preview from that result, then on the UI
     * thread passes both to the listener and releases the tool.
     */
    public final void renderSaturation(float saturationFactor) {
        if (released) {
            return;
        }
        Bitmap source = originalBitmap;
        Bitmap resultBitmap;
        // A missing or recycled source leaves the result null, and that null is still passed on
        // for the preview and to the listener.
        if (source != null && !source.isRecycled()) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(saturationFactor);
            // Falls back to ARGB_8888 when getSafeConfig returns null for the source.
            Bitmap.Config config = BitmapUtils.getSafeConfig(source) != null
                ? BitmapUtils.getSafeConfig(source)
                : Bitmap.Config.ARGB_8888;
            resultBitmap = Bitmap.createBitmap(
                source.getWidth(),
                source.getHeight(),
                config
            );
            // Density is copied so the result reports the same scaled size as the source.
            resultBitmap.setDensity(source.getDensity());
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            // Drawing at the origin through the colour filter copies every pixel with the
            // saturation applied.
            canvas.drawBitmap(source, 0f, 0f, paint);
        } else {
            resultBitmap = null;
        }
        // released is checked again after each slow step so the work stops once the tool has been
        // torn down.
        if (released) {
            return;
        }
        Bitmap previewResult = BitmapUtils.resizeAndSharpen(resultBitmap, 2500, true);
        
        if (released) {
            return;
        }
        
        // Delivery happens on the UI thread; release sets the flag, so a second posted delivery
        // would return early.
        post(() -> {
            if (released) {
                return;
            }
            if (listener != null) {
                listener.onDone(resultBitmap, previewResult);
            }
            release();
        });
    }
}
