/*
 * Runs the flip tool: the user mirrors an image horizontally and/or vertically on a preview, then
 * confirms to get a flipped full-resolution bitmap. setSourceBitmaps shows a preview, refines it
 * on a background thread, and reveals the flip buttons only once basePreview and originalBitmap
 * are stored. Each flip tap toggles a flag and redraws the preview from basePreview. OK runs
 * confirm on a worker thread, which applies the same flags to originalBitmap, makes a scaled copy
 * and posts both to the listener. The released flag is checked at every stage, because release()
 * runs on detach, on cancel and after done and nulls the fields that pending work reads.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

public final class FlipToolView extends BaseEditorView {
    @Nullable
    public TextView titleView;
    @Nullable
    public Button okButton;
    @Nullable
    public Button cancelButton;
    @Nullable
    public RelativeLayout desktopContainer;
    @Nullable
    public ProgressBar progressBar;
    @Nullable
    public RelativeLayout dimmingView;
    @Nullable
    public RelativeLayout imageContainer;
    @Nullable
    public ZoomImageView previewView;
    /**
     * Assigned only inside the UI-thread post in setSourceBitmaps, at the same moment as
     * basePreview, and used by confirm as the source for the output.
     */
    @Nullable
    public Bitmap originalBitmap;
    /**
     * Unflipped preview. Each flip redraws from this bitmap rather than from the shown one, so
     * toggling a flag twice returns exactly to the start and flips never stack up.
     */
    @Nullable
    public Bitmap basePreview;
    @Nullable
    public CropCallback listener;
    @Nullable
    public ImageView flipHorizontalButton;
    @Nullable
    public ImageView flipVerticalButton;

    /**
     * The whole edit state. Preview and output both apply horizontal first, then vertical, from
     * these two flags.
     */
    public boolean flippedHorizontal = false;
    public boolean flippedVertical = false;
    /**
     * Volatile because the worker threads in setSourceBitmaps and confirm read it while release()
     * writes it on the UI thread.
     */
    public volatile boolean released = false;

    public FlipToolView(Context context) {
        super(context);

        initViews(context);
    }

    @Override
    public void setOnEditorActionListener(@Nullable CropCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            setSourceBitmaps(bitmap, null);
        }
    }

    @Override
    public final void setSourceBitmaps(@Nullable Bitmap fullResBitmap, @Nullable Bitmap previewBitmap) {
        // previewView is null after release(), so a released view ignores new sources.
        if (previewView == null)
            return;

        // A new source resets both flips. The flip buttons stay hidden until basePreview exists,
        // so a tap cannot arrive before it is set.
        flippedHorizontal = false;
        flippedVertical = false;
        flipHorizontalButton.setVisibility(View.INVISIBLE);
        flipVerticalButton.setVisibility(View.INVISIBLE);

        // Shows the supplied preview at once (or clears the view when none is given) while the
        // refined one is prepared.
        previewView.setImageBitmap(previewBitmap);

        // Process in background thread to avoid blocking the UI.
        new Thread(() -> {
            Bitmap refinedPreview;

            if (previewBitmap != null) {
                refinedPreview = previewBitmap;
            } else {
                // With no preview supplied, one is derived from the full-resolution bitmap with a
                // limit of 2500, the same value the OK handler uses to call an image large.
                refinedPreview = BitmapUtils.resizeAndSharpen(fullResBitmap, 2500, true);
            }

            // Read into a local because release() on the UI thread may null the field while this
            // thread runs.
            ZoomImageView view = previewView;
            if (view == null || released)
                return;

            // released is checked again inside the post because release() can run between the
            // check above and this runnable. Since flips need basePreview and it is set together
            // with originalBitmap, a flag can only become true once originalBitmap exists.
            view.post(() -> {
                if (released)
                    return;

                originalBitmap = fullResBitmap;
                previewView.setImageBitmap(refinedPreview);
                basePreview = refinedPreview;
                flipHorizontalButton.setVisibility(View.VISIBLE);
                flipVerticalButton.setVisibility(View.VISIBLE);
            });
        }).start();
    }

    public final void initViews(Context context) {
        // Inflates the layout, then looks up children by id. The preview is a ZoomImageView
        // created in code and added to imageContainer to fill it.
        inflate(context, R.layout.view_photo_editor_tool_flip, this);
        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        titleView = findViewById(R.id.photo_editor_flip_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_flip_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_flip_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_flip_tool_dimming_view);
        imageContainer = findViewById(R.id.photo_editor_flip_tool_image_container);

        previewView = new ZoomImageView(context, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageContainer.addView(previewView, params);

        flipHorizontalButton = findViewById(R.id.photo_editor_flip_tool_flip_horizontal_button);
        flipVerticalButton = findViewById(R.id.photo_editor_flip_tool_flip_vertical_button);

        // Each click goes through ViewFadeHelper.fadeView with the real action as its last
        // argument.
        flipHorizontalButton.setOnClickListener((v) -> ViewFadeHelper.fadeView(v, 0.3f, 150, FlipToolView.this::flipHorizontal));

        flipVerticalButton.setOnClickListener((v) -> ViewFadeHelper.fadeView(v, 0.3f, 150, FlipToolView.this::flipVertical));

        okButton = findViewById(R.id.photo_editor_flip_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_flip_tool_cancel_button);

        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));

        okButton.setOnClickListener((v) -> {
            // With no flip set there is nothing to produce, so OK behaves like cancel and no
            // bitmap is created.
            if (!flippedHorizontal && !flippedVertical) {
                ViewFadeHelper.fadeView(v, 0.3f, 150, this::cancel);
                return;
            }

            if (desktopContainer != null) {
                desktopContainer.setEnabled(false);
            }
            ViewFadeHelper.fadeView(v, 0.3f, 150, () -> {
                if (originalBitmap != null) {
                    // For example, a 3000x2000 source gives true because the width exceeds 2500,
                    // while 2000x2000 gives false. Only a large source asks for the progress
                    // state.
                    boolean isLarge = originalBitmap.getWidth() > 2500 || originalBitmap.getHeight() > 2500;
                    showProcessing(isLarge);
                } else {
                    showProcessing(false);
                }
                // confirm creates full-resolution bitmaps, so it runs off the UI thread and posts
                // its result back.
                new Thread(this::confirm).start();
            });
        });

        cancelButton.setOnClickListener((v) -> ViewFadeHelper.fadeView(v, 0.3f, 150, this::cancel));
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public final boolean onBackPressed() {
        // If the tool is active - cancel editing
        if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE && listener != null) {
            cancel();
            return true;
        }

        return false;
    }

    public final void release() {
        // Idempotent: a second call returns at once. released is set before anything is cleared,
        // so worker threads checking it stop before touching nulled fields.
        if (released)
            return;

        released = true;

        if (previewView != null) {
            previewView.setImageDrawable(null);
        }
        if (imageContainer != null) {
            imageContainer.removeAllViews();
        }
        if (okButton != null)
            okButton.setOnClickListener(null);
        if (cancelButton != null)
            cancelButton.setOnClickListener(null);
        if (flipHorizontalButton != null) {
            flipHorizontalButton.setOnClickListener(null);
            flipHorizontalButton.setImageDrawable(null);
        }
        if (flipVerticalButton != null) {
            flipVerticalButton.setOnClickListener(null);
            flipVerticalButton.setImageDrawable(null);
        }
        titleView = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        imageContainer = null;
        previewView = null;
        originalBitmap = null;
        basePreview = null;
        flipHorizontalButton = null;
        flipVerticalButton = null;
        listener = null;

        BitmapUtils.runGc();
    }

    public final void cancel() {
        // The listener is notified before release() sets it to null.
        if (listener != null) {
            listener.onCancel();
        }

        release();
    }

    public final void showProcessing(boolean showProgress) {
        // The dimming overlay is shown whenever desktopContainer exists. The buttons, title and
        // spinner change only when showProgress is true.
        if (desktopContainer != null) {
            // getFraction with base and pbase of 1 returns the resource fraction unchanged as an
            // alpha value.
            float backgroundAlpha = getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
            int backgroundColor = BitmapUtils.withAlpha(backgroundAlpha, ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color));
            dimmingView.setBackgroundColor(backgroundColor);
            dimmingView.setVisibility(View.VISIBLE);
        }

        if (showProgress) {
            // On Android 10 or later with at least 3 GB reported, the controls stay as they are
            // and only the dimming shows. For example, a 4 GB Android 10 device keeps OK and
            // cancel visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && BitmapUtils.getTotalMemoryGb() >= 3.0f) {
                return;
            }
            if (okButton != null) {
                okButton.setVisibility(View.INVISIBLE);
            }
            if (cancelButton != null) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
            if (titleView != null) {
                titleView.setVisibility(View.INVISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void confirm() {
        // Runs on a worker thread started by the OK handler.
        if (released)
            return;

        Bitmap resultBitmap = originalBitmap;
        // release() on the UI thread may have nulled the field after the check above.
        if (resultBitmap == null)
            return;

        if (flippedHorizontal) {
            Matrix matrix = new Matrix();
            // preScale(-1, 1) mirrors left-right and preScale(1, -1) mirrors top-bottom.
            // createBitmap applies the matrix without filtering, and the source density is copied
            // to the new bitmap.
            matrix.preScale(-1.0f, 1.0f);
            Bitmap flippedBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, false);
            flippedBitmap.setDensity(resultBitmap.getDensity());
            resultBitmap = flippedBitmap;
        }
        if (flippedVertical) {
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);
            Bitmap flippedBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, false);
            flippedBitmap.setDensity(resultBitmap.getDensity());
            resultBitmap = flippedBitmap;
        }

        // Checked between heavy steps so a release during processing skips the remaining work.
        if (released)
            return;

        // Companion scaled copy made with the same call and limit used for the preview.
        Bitmap scaledBitmap = BitmapUtils.resizeAndSharpen(resultBitmap, 2500, true);

        if (released)
            return;

        Bitmap finalResultBitmap = resultBitmap;
        // Delivered on the UI thread: the listener gets the full-resolution result and the scaled
        // copy, then the view releases itself.
        post(() -> {
            if (released)
                return;

            if (listener != null) {
                listener.onDone(finalResultBitmap, scaledBitmap);
            }

            release();
        });
    }

    public final void flipVertical() {
        // Null until the background preview is ready, when the flip buttons are still hidden.
        Bitmap bitmap = basePreview;
        if (bitmap == null)
            return;

        flippedVertical = !flippedVertical;

        // Both flags are applied to the base preview, so with horizontal already set, turning
        // vertical on shows the image turned 180 degrees.
        if (flippedHorizontal) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1.0f, 1.0f);
            Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            flippedBitmap.setDensity(bitmap.getDensity());
            bitmap = flippedBitmap;
        }
        if (flippedVertical) {
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);
            Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            flippedBitmap.setDensity(bitmap.getDensity());
            bitmap = flippedBitmap;
        }
        previewView.setImageBitmap(bitmap);
    }

    public final void flipHorizontal() {
        // Same rebuild as flipVertical, differing only in which flag is toggled.
        Bitmap bitmap = basePreview;
        if (bitmap == null)
            return;

        flippedHorizontal = !flippedHorizontal;

        if (flippedHorizontal) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1.0f, 1.0f);
            Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            flippedBitmap.setDensity(bitmap.getDensity());
            bitmap = flippedBitmap;
        }
        if (flippedVertical) {
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);
            Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            flippedBitmap.setDensity(bitmap.getDensity());
            bitmap = flippedBitmap;
        }
        previewView.setImageBitmap(bitmap);
    }
}
