/*
 * Runs a freehand drawing screen around a SketchImageView, with a brush-size slider, a color
 * picker, draw and eraser buttons, and OK and cancel buttons. The image arrives through
 * setSourceBitmaps, which hands it to loadBitmaps once. The sketch view then reports its base
 * matrix scale into cachedMatrixScale, and getBrushSize uses that scale to turn slider progress
 * into bitmap pixels. Per-mode widths and the brush color are kept in the "PhotoEditorPreferences"
 * shared preferences; updateModeUi and initViews read them, and saveBrushWidth and onColorChanged
 * write them. OK merges and resizes on a worker thread and posts the result to the callback, and
 * cancel, detach and a finished OK each call release, whose released flag stops any async step
 * still pending.
 */
package app.crop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

/**
 * Freehand drawing tool with a brush mode and an eraser mode.
 * Uses {@link SketchImageView} for drawing.
 * On OK: merges the strokes into the source bitmap, makes a copy limited to 2500px
 * and hands both to the callback.
 * On cancel: reports the cancel and releases the view.
 */
public final class DrawToolView extends BaseEditorView {

    /**
     * Stroke width bounds in dp; getBrushSize interpolates linearly between them using slider
     * progress.
     */
    private static final float MIN_STROKE_WIDTH_DP = 1.0f;
    private static final float MAX_STROKE_WIDTH_DP = 60.0f;

    public TextView titleText;
    public Button okButton, cancelButton;
    public RelativeLayout desktopContainer;
    public ProgressBar progressBar;
    public RelativeLayout dimmingView;
    public RelativeLayout imageContainer;
    public SketchImageView sketchView;
    /**
     * Set by the first loadBitmaps call so later setSourceBitmaps calls neither reload the image
     * nor register the sketch view listeners again.
     */
    public boolean initialized = false;
    public RelativeLayout colorPickerContainer;
    public ColorPicker colorPicker;
    public View colorPickerBlocker;
    public SeekBar brushSizeBar;
    public Bitmap sourceBitmap;
    public ProgressThumbDrawable sliderDrawable;
    public ImageView drawButton, eraserButton;
    public CropCallback callback;

    /**
     * Base matrix scale reported by the sketch view; stays 1 until reported, and a non-positive
     * report is stored as 1.
     */
    public float cachedMatrixScale = 1f;
    /**
     * Set once by release; the worker thread and the posted runnables read it to drop their
     * remaining steps after release.
     */
    public boolean released = false;

    public DrawToolView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Maps the slider progress to a stroke width between 1dp and 60dp and divides it
     * by the base matrix scale, so the width is given in bitmap pixels.
     */
    final float getBrushSize() {
        // Example: if the bounds come to 2px and 120px and progress is 50, t is 0.5 and the screen
        // width is 61px; a base scale of 0.5 gives 122 bitmap pixels, and a scale of 4 gives
        // 15.25.
        float minPx = BitmapUtils.dpToPx(MIN_STROKE_WIDTH_DP, context);
        float maxPx = BitmapUtils.dpToPx(MAX_STROKE_WIDTH_DP, context);
        float t = brushSizeBar.getProgress() / 100f;
        float logicalScreenBrush = minPx + (maxPx - minPx) * t;
        // A non-positive cached scale counts as 1 to avoid dividing by it, and the result never
        // drops below 1 pixel.
        return Math.max(1f, logicalScreenBrush / (cachedMatrixScale > 0 ? cachedMatrixScale : 1f));
    }

    @Override
    public void setOnEditorActionListener(CropCallback callback) {
        this.callback = callback;
    }

    @Override
    public final boolean onBackPressed() {
        // Back is consumed only while the cancel button is visible, so it is not handled while
        // showProcessing has hidden the buttons, or after release has nulled the button and
        // callback.
        if (cancelButton != null && cancelButton.getVisibility() == VISIBLE && callback != null) {
            cancel();
            return true;
        }
        return false;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching always releases; release ignores repeat calls, so a detach after OK or cancel
        // does nothing more.
        release();
    }

    /**
     * Loads the given bitmap without a second bitmap; null is ignored.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) setSourceBitmaps(bitmap, null);
    }

    @Override
    public final void setSourceBitmaps(Bitmap highRes, Bitmap preview) {
        // sketchView is null only after release, so here the view just restores its alpha and
        // loads nothing.
        if (sketchView == null) {
            setAlpha(1f);
            return;
        }
        this.sourceBitmap = highRes;
        loadBitmaps(highRes, preview);
    }

    public final void initViews(Context context) {
        // Called from the constructor, so every field set here exists before any other method
        // runs, until release clears them.
        inflate(context, R.layout.view_photo_editor_tool_draw, this);

        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        final Resources res = context.getResources();

        titleText = findViewById(R.id.photo_editor_draw_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_draw_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_draw_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_draw_tool_dimming_view);

        sketchView = new SketchImageView(context);
        imageContainer = findViewById(R.id.photo_editor_draw_tool_image_container);
        imageContainer.addView(sketchView, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        brushSizeBar = findViewById(R.id.photo_editor_draw_tool_stroke_width_bar);
        brushSizeBar.setThumb(null);
        brushSizeBar.setStateListAnimator(null);
        // Range 0 to 100 matches the division by 100 in getBrushSize and in the drawable progress
        // below.
        brushSizeBar.setMax(100);

        SharedPreferences prefs = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        // Starts the slider at the stored width for the sketch view's current mode, defaulting to
        // 40 for the eraser and 20 for the brush; updateModeUi repeats this at the end.
        int initialBar = (sketchView != null && sketchView.eraserMode)
                ? prefs.getInt("drawToolEraserWidth", 40)
                : prefs.getInt("drawToolDrawWidth", 20);
        brushSizeBar.setProgress(initialBar);

        final float density = res.getDisplayMetrics().density;

        sliderDrawable = new ProgressThumbDrawable(
                Math.round(8f * density),
                Math.round(60f * density),
                ContextCompat.getColor(context, R.color.photo_editor_draw_tool_slider_background_color),
                ContextCompat.getColor(context, R.color.photo_editor_draw_tool_slider_thumb_color)
        );
        brushSizeBar.setProgressDrawable(sliderDrawable);
        // The drawable's fraction is set by hand from the initial progress and clamped to 0..1,
        // then redrawn so it matches before the user touches the slider.
        sliderDrawable.progress = Math.max(0f, Math.min(1f, brushSizeBar.getProgress() / 100f));
        sliderDrawable.invalidateSelf();

        brushSizeBar.setOnSeekBarChangeListener(new BrushSizeListener(this));

        colorPickerContainer = findViewById(R.id.photo_editor_draw_tool_color_picker_container);

        colorPicker = new ColorPicker(context);
        colorPicker.setShowAlpha(false);
        colorPickerContainer.addView(
                colorPicker,
                new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Restores the last color saved by onColorChanged, or the resource default when none is
        // stored.
        colorPicker.setColor(BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE)
                .getInt("drawToolDrawColor", ContextCompat.getColor(getContext(), R.color.photo_editor_draw_tool_default_drawing_color)));
        colorPicker.setSliderHeight(Math.round(30f * density));

        colorPicker.setOnColorChangedListener(this::onColorChanged);

        colorPickerBlocker = findViewById(R.id.photo_editor_draw_tool_color_picker_blocker);

        okButton = findViewById(R.id.photo_editor_draw_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_draw_tool_cancel_button);

        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));

        okButton.setOnClickListener(v -> {
            if (desktopContainer != null) desktopContainer.setEnabled(false);
            ViewFadeHelper.fadeView(v, 0.3f, 150, () -> {
                if (sourceBitmap != null) {
                    // An image is very big when either side exceeds 2500 pixels, the same limit
                    // passed to resizeAndSharpen below.
                    boolean isVeryBig = sourceBitmap.getWidth() > 2500 || sourceBitmap.getHeight() > 2500;
                    showProcessing(isVeryBig);
                } else {
                    showProcessing(false);
                }

                if (sketchView != null) {
                    // Merging and resizing run off the UI thread. The released checks skip the
                    // remaining steps once cancel or detach has run release(), which nulls the
                    // fields read here, so the worker gets them as locals.
                    final SketchImageView sketch = sketchView;
                    final Bitmap source = sourceBitmap;
                    new Thread(() -> {
                        if (released) return;
                        final Bitmap merged = sketch.mergeStrokes(source);
                        if (released) return;
                        // The merged full-size bitmap is kept, and a copy limited to 2500 pixels
                        // is made from it; the callback gets both.
                        final Bitmap resized = BitmapUtils.resizeAndSharpen(merged, 2500, true);
                        if (released) return;
                        // Results go back to the UI thread, where the callback runs and release
                        // follows, unless release already ran.
                        post(() -> {
                            if (released) return;

                            if (callback != null) {
                                callback.onDone(merged, resized);
                            }
                            release();
                        });
                    }).start();
                } else {
                    // This branch is reached only after release, so callback is already null and
                    // release returns at once.
                    cancel();
                }
            });
        });
        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150, this::cancel));

        drawButton = findViewById(R.id.photo_editor_draw_tool_draw_button);
        // Switching mode goes through updateModeUi, which reloads the stored width for the new
        // mode and applies it.
        drawButton.setOnClickListener(v -> {
            if (sketchView != null) {
                sketchView.setEraserMode(false);
                updateModeUi();
            }
        });

        eraserButton = findViewById(R.id.photo_editor_draw_tool_eraser_button);
        eraserButton.setOnClickListener(v -> {
            if (sketchView != null) {
                sketchView.setEraserMode(true);
                updateModeUi();
            }
        });

        // Applies the initial mode's alpha, color picker blocking and stroke width.
        updateModeUi();
    }

    /**
     * Releases all references held by this view, only once.
     * Called after OK, on cancel, or when the view is detached from the window.
     */
    public final void release() {
        // Guard for the several callers: the OK result, cancel and detach.
        if (released) return;
        released = true;

        // Removing the children takes the sketch view and color picker out of the view hierarchy.
        if (imageContainer != null) imageContainer.removeAllViews();
        if (colorPickerContainer != null) colorPickerContainer.removeAllViews();

        if (drawButton != null) drawButton.setImageDrawable(null);
        if (eraserButton != null) eraserButton.setImageDrawable(null);

        // Clearing the click listeners stops clicks from reaching methods that use the fields
        // nulled below.
        if (okButton != null) okButton.setOnClickListener(null);
        if (cancelButton != null) cancelButton.setOnClickListener(null);
        if (drawButton != null) drawButton.setOnClickListener(null);
        if (eraserButton != null) eraserButton.setOnClickListener(null);

        if (brushSizeBar != null) {
            brushSizeBar.setOnSeekBarChangeListener(null);
        }
        if (colorPicker != null) {
            colorPicker.setOnColorChangedListener(null);
            colorPicker.release();
        }

        if (sketchView != null) {
            sketchView.setOnBaseMatrixReadyListener(null);
            sketchView.setOnImageReadyListener(null);
        }

        // updateModeUi, saveBrushWidth, getBrushSize and onColorChanged dereference some of these
        // fields without null checks, so they must only run before release.
        titleText = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        sketchView = null;
        imageContainer = null;
        colorPickerContainer = null;
        colorPicker = null;
        colorPickerBlocker = null;
        brushSizeBar = null;
        sourceBitmap = null;
        sliderDrawable = null;
        drawButton = null;
        eraserButton = null;
        callback = null;

        BitmapUtils.runGc();
    }

    /**
     * The callback is told first because release nulls it.
     */
    public final void cancel() {
        if (callback != null) callback.onCancel();
        release();
    }

    /**
     * Themes the buttons and the color picker for the current tool mode, restores the
     * stored width for that mode and applies it to the sketch view.
     */
    public final void updateModeUi() {
        // With no sketch view the brush mode is assumed.
        boolean isErase = sketchView != null && sketchView.eraserMode;

        drawButton.setAlpha(isErase ? 0.4f : 1.0f);
        eraserButton.setAlpha(isErase ? 1.0f : 0.4f);

        colorPicker.setAlpha(isErase ? 0.4f : 1.0f);
        colorPickerBlocker.setVisibility(isErase ? VISIBLE : GONE);

        SharedPreferences prefs = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        int progressVal = isErase
                ? prefs.getInt("drawToolEraserWidth", 40)
                : prefs.getInt("drawToolDrawWidth", 20);
        brushSizeBar.setProgress(progressVal);

        if (sketchView != null) {
            // Only the active tool's width is updated; the other tool keeps its last size until
            // its mode is selected.
            final float size = getBrushSize();
            if (sketchView.eraserMode) {
                sketchView.setEraserSize(size);
            } else {
                sketchView.setBrushSize(size);
            }
        }
    }

    /**
     * Persists the current brush width for the active mode.
     */
    public final void saveBrushWidth() {
        SharedPreferences.Editor editor = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE).edit();
        final boolean isErase = sketchView != null && sketchView.eraserMode;
        if (isErase) {
            // Each mode has its own key, read back by updateModeUi and initViews.
            editor.putInt("drawToolEraserWidth", brushSizeBar.getProgress());
        } else {
            editor.putInt("drawToolDrawWidth", brushSizeBar.getProgress());
        }
        editor.apply();
    }

    public final void loadBitmaps(Bitmap sourceBitmap, Bitmap preview) {
        if (initialized) return;
        initialized = true;

        // Both widths are in bitmap pixels relative to the base scale, so they are recomputed
        // whenever a new scale is reported.
        sketchView.setOnBaseMatrixReadyListener(scale -> {
            cachedMatrixScale = scale > 0 ? scale : 1f;
            float size = getBrushSize();
            sketchView.setBrushSize(size);
            sketchView.setEraserSize(size);
        });

        // After loading, the view starts in drawing mode with the picker's color and the brush
        // tool selected.
        sketchView.loadImage(sourceBitmap, preview);
        sketchView.setDrawingMode(true);
        sketchView.setBrushColor(colorPicker.getColor());
        sketchView.setEraserMode(false);
        // With a drawable present, the matrix is reset and the image is fitted to the view.
        if (sketchView.getDrawable() != null) {
            sketchView.imageMatrix.reset();
            sketchView.setImageMatrix(sketchView.imageMatrix);
            sketchView.fitToView();
        }

        // Sizes set here use the current cachedMatrixScale, which may still be 1 until the base
        // matrix listener fires.
        sketchView.setBrushSize(getBrushSize());
        sketchView.setEraserSize(getBrushSize());

        // The view becomes fully opaque when the image is ready, unless it was released first.
        sketchView.setOnImageReadyListener(() -> {
            if (released) return;
            setAlpha(1f);
        });
    }

    public final void showProcessing(boolean isVeryBig) {
        if (desktopContainer != null) {
            // The overlay color is the base color given the fraction resource as its alpha.
            float alphaFactor = getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
            int baseColor = ContextCompat.getColor(super.context, R.color.photo_editor_overlay_alpha_tool_processing_color);
            int overlayColor = BitmapUtils.withAlpha(alphaFactor, baseColor);
            dimmingView.setBackgroundColor(overlayColor);
            dimmingView.setVisibility(VISIBLE);
        }
        // Buttons and title are hidden and the spinner shown only for a very big image on a device
        // below Android 10 or with under 3 GB of total memory; hiding cancel also stops
        // onBackPressed from handling back.
        if (isVeryBig && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3f)) {
            if (okButton != null) okButton.setVisibility(INVISIBLE);
            if (cancelButton != null) cancelButton.setVisibility(INVISIBLE);
            if (titleText != null) titleText.setVisibility(INVISIBLE);
            if (progressBar != null) progressBar.setVisibility(VISIBLE);
        }
    }

    public final void onColorChanged(int newColor) {
        // The picker's current color is read and stored rather than the argument, and it is saved
        // for the next session.
        int color = colorPicker.getColor();
        if (sketchView != null) sketchView.setBrushColor(color);
        SharedPreferences.Editor editor = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE).edit();
        editor.putInt("drawToolDrawColor", color);
        editor.apply();
    }
}
