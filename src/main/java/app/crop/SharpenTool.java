/*
 * Hosts a photo-editor screen that sharpens a bitmap with a slider, previews the effect on a
 * reduced copy and hands the full-size result to a CropCallback. setSourceBitmaps prepares the
 * preview off the main thread. applySharpness then runs sharpen on a single-thread executor and
 * posts each result back, dropping any result the slider has since overtaken. The OK button
 * sharpens the full working bitmap on a fresh thread and reports it with a preview through onDone,
 * while cancel reports onCancel. Both paths, and detaching from the window, end in release, which
 * sets destroyed and nulls the fields, so every posted callback checks destroyed before touching
 * them.
 */
package app.crop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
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
import com.allario.photoeditor.util.SharpnessProcessingGL;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SharpenTool extends BaseEditorView {

    /**
     * Longest-side bounds, in pixels, between which sharpen interpolates radius and amount; 8000
     * minus 500 gives the 7500 divisor used there.
     */
    private static final int PROXY_LARGE_SIZE = 8000;
    private static final int PROXY_SMALL_SIZE = 500;
    /**
     * Size passed to BitmapUtils.resizeAndSharpen for previews, and the side length above which
     * the OK path counts an image as large.
     */
    private static final int PROCESSING_LARGE_SIZE = 2500;
    /**
     * Radius and amount per unit of sharpness at the small and large bounds; the OFFSET and RANGE
     * constants turn them into a linear ramp, radius 3.5 to 10 and amount 2.0 to 3.5.
     */
    private static final float RADIUS_LARGE = 10f;
    private static final float AMOUNT_FACTOR_LARGE = 3.5f;
    private static final float RADIUS_START = 3.5f;
    private static final float AMOUNT_START = 2.0f;
    private static final float RADIUS_OFFSET = RADIUS_START;
    private static final float RADIUS_RANGE = RADIUS_LARGE - RADIUS_START;
    private static final float AMOUNT_OFFSET = AMOUNT_START;
    private static final float AMOUNT_RANGE = AMOUNT_FACTOR_LARGE - AMOUNT_START;

    public RelativeLayout desktopContainer;
    public RelativeLayout imageContainer;
    public ZoomImageView imageView;
    public ImageView showOriginalButton;
    public LinearLayout bottomBar;
    public ProgressBar progressBar;
    public RelativeLayout dimmingView;
    public Button okButton;
    public Button cancelButton;
    public TextView title;
    public SeekBar sharpnessBar;
    public TextView valueText;
    /**
     * Full-size working bitmap; previewBitmap is the reduced copy that is shown and sharpened
     * while the slider moves, and savedDrawable holds the sharpened image while the show-original
     * button is held.
     */
    public Bitmap originalBitmap;
    public Bitmap previewBitmap;
    public Drawable savedDrawable;
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable pendingRunnable;
    /**
     * One worker thread, so slider previews run in submission order.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * -1 matches no slider position, so the first applySharpness call always submits work.
     */
    public int lastProgress = -1;
    /**
     * onAttachedToWindow installs a ZoomRestoreListener only when this has been set beforehand.
     */
    public Matrix zoomState;
    public CropCallback listener;
    /**
     * Set once by release; background work and posted callbacks check it before touching fields
     * that release nulls.
     */
    public boolean destroyed = false;

    public SharpenTool(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Maps slider progress 0..99 onto 0.30..0.696: progress 49 gives 49 / 100 * 40 + 30 = 49.6,
     * returned as 0.496.
     */
    private float getActualSharpnessValue() {
        int raw = sharpnessBar.getProgress();
        float actualProgress = raw / 100f * 40 + 30;
        return actualProgress / 100f;
    }

    /**
     * Derives radius and amount from the longest side of the full bitmap, then sharpens the proxy
     * if one is given, else the full bitmap, through SharpnessProcessingGL. Returns null for a
     * null or recycled bitmap; the result takes the source bitmap's density.
     */
    public static Bitmap sharpen(Bitmap bitmap, Bitmap proxyBitmap, float sharpness) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        // Radius and amount grow with the image size
        float paramRadius;
        float paramAmount;
        int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize >= PROXY_LARGE_SIZE) {
            paramRadius = sharpness * RADIUS_LARGE;
            paramAmount = sharpness * AMOUNT_FACTOR_LARGE;
        } else if (maxSize < PROXY_SMALL_SIZE) {
            paramRadius = RADIUS_START * sharpness;
            paramAmount = AMOUNT_START * sharpness;
        } else {
            // Between the bounds the ramp is linear: a 4000-pixel side gives progress 3500 / 7500
            // = 0.467, radius (0.467 * 6.5 + 3.5) * s = 6.53 * s and amount (0.467 * 1.5 + 2) * s
            // = 2.7 * s.
            float progress = (maxSize - PROXY_SMALL_SIZE) / 7500f;
            paramRadius = (progress * RADIUS_RANGE + RADIUS_OFFSET) * sharpness;
            paramAmount = (progress * AMOUNT_RANGE + AMOUNT_OFFSET) * sharpness;
        }

        // The floor of 1 applies before proxy scaling, so adjustedRadius can still fall below 1.
        if (paramRadius < 1f) {
            paramRadius = 1f;
        }

        // A smaller proxy needs a radius scaled down by the same ratio
        Bitmap sourceForSharpen = proxyBitmap != null ? proxyBitmap : bitmap;
        float sourceSize = Math.max(
                bitmap.getWidth(),
                bitmap.getHeight()
        );
        float proxySize = Math.max(
                sourceForSharpen.getWidth(),
                sourceForSharpen.getHeight()
        );
        // With a 4000-pixel source and a 2500-pixel proxy the ratio is 1.6, so a radius of 3.27
        // becomes 2.04; the amount is not scaled, and without a proxy the ratio is 1.
        float sizeRatio = sourceSize / proxySize;
        float adjustedRadius = paramRadius / sizeRatio;

        Bitmap result = proxyBitmap != null
                ? SharpnessProcessingGL.sharpen(proxyBitmap, paramAmount, adjustedRadius)
                : SharpnessProcessingGL.sharpen(bitmap, paramAmount, paramRadius);

        result.setDensity(bitmap.getDensity());
        return result;
    }

    @Override
    public void setOnEditorActionListener(CropCallback listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onBackPressed() {
        // Back only cancels while the cancel button is visible; showProcessingState can hide it,
        // and then back is left to the caller.
        if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE && listener != null) {
            cancel();
            return true;
        }
        return false;
    }

    public void setZoomState(Matrix zoomState) {
        this.zoomState = zoomState;
    }

    /**
     * Reads the live matrix from the image view, not the zoomState field.
     */
    public Matrix getZoomState() {
        return imageView != null ? imageView.getZoomState() : null;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (zoomState == null) {
            return;
        }

        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ZoomRestoreListener(this));
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching ends the tool, so release runs even when neither OK nor cancel was pressed.
        release();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A lone bitmap becomes the working bitmap, and the preview is then derived from it.
        if (bitmap != null) {
            setSourceBitmaps(bitmap, null);
        }
    }

    @Override
    public final void setSourceBitmaps(final Bitmap workingBitmap, Bitmap displayBitmap) {
        if (imageView == null) {
            return;
        }

        // Shows the given preview at once, which may be null, and hides the controls until the
        // preview is ready.
        imageView.setImageBitmap(displayBitmap);
        bottomBar.setVisibility(INVISIBLE);

        new Thread(() -> {
            Bitmap localDisplayBitmap = displayBitmap;
            // Without a supplied preview, one is derived off the main thread from the working
            // bitmap by BitmapUtils.resizeAndSharpen with PROCESSING_LARGE_SIZE.
            if (localDisplayBitmap == null) {
                localDisplayBitmap = BitmapUtils.resizeAndSharpen(
                        workingBitmap,
                        PROCESSING_LARGE_SIZE,
                        true
                );
            }

            final ZoomImageView view = imageView;
            // release may have run while the preview was built; it nulls imageView, hence the
            // local copy and the destroyed check.
            if (view == null || destroyed) {
                return;
            }

            final Bitmap finalDisplayBitmap = localDisplayBitmap;

            view.post(() -> {
                if (destroyed) {
                    return;
                }
                // The bitmap fields are assigned on the main thread, the same thread that reads
                // them in applySharpness and the touch handler.
                originalBitmap = workingBitmap;
                imageView.setImageBitmap(finalDisplayBitmap);
                previewBitmap = finalDisplayBitmap;

                // Sharpens the new preview at the current slider position, unless that position
                // equals lastProgress.
                applySharpness();

                bottomBar.setVisibility(VISIBLE);
            });
        }).start();
    }

    public final void saveSharpness() {
        SharedPreferences.Editor editor = BitmapUtils.appContext
                .getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE)
                .edit();
        // Stores raw progress 0..99 under the key that initViews reads back.
        editor.putInt("sharpness", sharpnessBar.getProgress());
        editor.apply();
    }

    public final void applySharpness() {
        if (previewBitmap == null || previewBitmap.isRecycled()) {
            return;
        }
        int progress = sharpnessBar.getProgress();

        // Repeat calls at one slider position submit nothing.
        if (progress == lastProgress) {
            return;
        }
        lastProgress = progress;

        // Computed here on the main thread, so the worker uses the value for this exact position.
        final float sharpnessValue = getActualSharpnessValue();

        executor.submit(() -> {
            // Runs on the executor thread; because the preview is passed as the proxy,
            // originalBitmap only supplies the size and density here.
            Bitmap result = sharpen(originalBitmap, previewBitmap, sharpnessValue);

            post(() -> {
                if (destroyed) {
                    return;
                }
                // Drop results that a newer slider position has overtaken. Without a GPU the result
                // is the preview or source itself, which stays.
                if (progress != sharpnessBar.getProgress()) {
                    if (result != null && result != previewBitmap && result != originalBitmap && !result.isRecycled()) {
                        result.recycle();
                    }
                    return;
                }
                // Showing a fresh result also clears savedDrawable, so releasing a held
                // show-original button restores nothing older over it.
                imageView.setImageBitmap(result);
                savedDrawable = null;
            });
        });
    }

    public final void initViews(Context context) {
        // The ZoomImageView is built in code and fills the inflated container.
        inflate(context, R.layout.view_photo_editor_tool_sharpen, this);
        imageContainer = findViewById(R.id.photo_editor_sharpen_tool_image_container);
        imageView = new ZoomImageView(context, 0);
        imageContainer.addView(imageView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        showOriginalButton = findViewById(R.id.photo_editor_sharpen_tool_show_original_image_button);
        // Shows the unsharpened preview while the button is held
        showOriginalButton.setOnTouchListener((showOriginalButtonView, touchEvent) -> {
            if (previewBitmap == null || previewBitmap.isRecycled()) {
                return false;
            }
            switch (touchEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    showOriginalButtonView.setPressed(true);
                    // Saves the displayed image, normally the sharpened result, and swaps in the
                    // preview; if the preview is already shown nothing is saved, so the up event
                    // restores nothing.
                    savedDrawable = imageView.getDrawable();
                    Drawable currentDrawable = imageView.getDrawable();
                    if (currentDrawable instanceof BitmapDrawable) {
                        Bitmap currentBitmap = ((BitmapDrawable) currentDrawable).getBitmap();
                        if (!currentBitmap.equals(previewBitmap)) {
                            imageView.setImageBitmap(previewBitmap);
                        } else {
                            savedDrawable = null;
                        }
                    } else {
                        savedDrawable = null;
                    }
                    // Consuming ACTION_DOWN keeps the up and cancel events of this gesture coming
                    // to this listener.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    showOriginalButtonView.setPressed(false);
                    if (savedDrawable != null) {
                        imageView.setImageDrawable(savedDrawable);
                        savedDrawable = null;
                    }
                    return true;
                default:
                    return false;
            }
        });

        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        title = findViewById(R.id.photo_editor_sharpen_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_sharpen_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_sharpen_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_sharpen_tool_dimming_view);
        valueText = findViewById(R.id.photo_editor_sharpen_tool_sharpness_value);

        // 17 times the display density in pixels, which equals 17 dp.
        float scaledPx = valueText.getResources().getDisplayMetrics().density * 17.0f;
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPx);
        valueText.setIncludeFontPadding(false);
        valueText.setGravity(Gravity.CENTER);

        SeekBar.OnSeekBarChangeListener seekBarListener = new SharpnessSeekListener(this);

        bottomBar = findViewById(R.id.photo_editor_sharpen_tool_bottom_bar);

        sharpnessBar = findViewById(R.id.photo_editor_sharpen_tool_sharpness_bar);
        // Range 0..99; the label shows progress + 1, so 1..100, and the default 49 reads as 50.
        sharpnessBar.setMax(99);

        SharedPreferences prefs = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        int savedProgress = prefs.getInt("sharpness", 49);

        sharpnessBar.setProgress(savedProgress);

        int value = sharpnessBar.getProgress() + 1;
        valueText.setText(String.valueOf(value));

        // Attached after the saved progress is set, so restoring it fires no change callback.
        sharpnessBar.setOnSeekBarChangeListener(seekBarListener);
        sharpnessBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color)));
        sharpnessBar.setThumbTintList(
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color))
        );

        okButton = findViewById(R.id.photo_editor_sharpen_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_sharpen_tool_cancel_button);

        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));

        okButton.setOnClickListener(okButtonView -> {
            if (desktopContainer != null) {
                desktopContainer.setEnabled(false);
            }
            // The work starts only after the 150 ms fade, as the end action passed to
            // ViewFadeHelper.fadeView.
            ViewFadeHelper.fadeView(okButtonView, 0.3f, 150L, () -> {
                // Large means either side over 2500 pixels, e.g. 3000 x 2000; only then may
                // showProcessingState swap the controls for a progress bar.
                boolean isLargeImage = originalBitmap != null &&
                        (originalBitmap.getWidth() > PROCESSING_LARGE_SIZE ||
                                originalBitmap.getHeight() > PROCESSING_LARGE_SIZE);
                showProcessingState(isLargeImage);

                final float sharpnessValue = getActualSharpnessValue();

                new Thread(() -> {
                    if (destroyed) {
                        return;
                    }
                    // No proxy here, so the full working bitmap is sharpened with parameters for
                    // its own size; destroyed is checked between the slow steps so a released tool
                    // stops early.
                    Bitmap result = sharpen(originalBitmap, null, sharpnessValue);
                    if (destroyed) {
                        return;
                    }
                    Bitmap previewResult = BitmapUtils.resizeAndSharpen(result, PROCESSING_LARGE_SIZE, true);
                    if (destroyed) {
                        return;
                    }

                    post(() -> {
                        if (destroyed) {
                            return;
                        }
                        if (listener != null) {
                            listener.onDone(result, previewResult);
                        }
                        // release follows onDone, so the listener receives both bitmaps before the
                        // fields are nulled.
                        release();
                    });
                }).start();
            });
        });

        cancelButton.setOnClickListener(cancelButtonView -> ViewFadeHelper.fadeView(cancelButtonView, 0.3f, 150L, this::cancel));
    }

    public final void release() {
        // Cancel, OK and detach can each reach this method; only the first call acts.
        if (destroyed) {
            return;
        }
        destroyed = true;

        if (imageView != null) {
            imageView.setImageDrawable(null);
        }

        if (imageContainer != null) {
            imageContainer.removeAllViews();
        }

        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts the worker and drops queued previews; results already posted
            // still check destroyed.
            executor.shutdownNow();
        }

        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        if (showOriginalButton != null) {
            showOriginalButton.setOnTouchListener(null);
            showOriginalButton.setImageDrawable(null);
        }

        if (sharpnessBar != null) {
            sharpnessBar.setOnSeekBarChangeListener(null);
        }

        if (okButton != null) {
            okButton.setOnClickListener(null);
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }

        // Nulling the views and bitmaps drops this tool's references to them, so any code that
        // runs later must check destroyed first.
        title = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        imageContainer = null;
        imageView = null;
        showOriginalButton = null;
        bottomBar = null;
        sharpnessBar = null;
        valueText = null;
        originalBitmap = null;
        previewBitmap = null;
        savedDrawable = null;
        handler = null;
        pendingRunnable = null;
        executor = null;
        zoomState = null;
        listener = null;

        BitmapUtils.runGc();
    }

    public final void cancel() {
        if (listener != null) {
            // The listener is told before release nulls it.
            listener.onCancel();
        }
        release();
    }

    public final void showProcessingState(boolean showProgressBar) {
        if (desktopContainer != null) {
            // getFraction with base 1 returns the resource fraction itself, which is used as the
            // overlay alpha.
            float alpha = getResources().getFraction(
                    R.fraction.photo_editor_overlay_alpha_tool_processing,
                    1,
                    1
            );
            int baseColor = ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color);
            dimmingView.setBackgroundColor(BitmapUtils.withAlpha(alpha, baseColor));
            dimmingView.setVisibility(VISIBLE);
        }

        // Low-memory devices show a progress bar instead of the controls
        if (showProgressBar && (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3f)) {
            if (okButton != null) {
                okButton.setVisibility(INVISIBLE);
            }
            if (cancelButton != null) {
                cancelButton.setVisibility(INVISIBLE);
            }
            if (title != null) {
                title.setVisibility(INVISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(VISIBLE);
            }
        }
    }
}
