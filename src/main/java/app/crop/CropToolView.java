/*
 * Hosts the crop tool: a zoomable image with a crop overlay on top, an aspect-ratio picker, and OK
 * and cancel buttons. A source bitmap comes in through setSourceBitmaps, which prepares a display
 * copy on a worker thread and then attaches the image to the overlay. The chosen ratio index is
 * kept in shared preferences and reapplied on attach and whenever the option list changes. OK maps
 * the overlay rectangle back to source pixels, crops on a worker thread and hands both results to
 * the CropCallback, while cancel notifies it instead. Both paths end in release, after which the
 * released flag turns pending work and late calls into no-ops.
 */
package app.crop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;
import com.allario.photoeditor.api.AspectRatioOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CropToolView extends BaseEditorView {

    public ImageView ratioButton;
    public TextView ratioTitle;
    public Button cancelButton;
    public Button okButton;
    public ArrayList<AspectRatioOption> aspectRatioOptions;
    public ZoomImageView imageView;
    public CropView cropOverlay;
    /**
     * Full-resolution bitmap that crops are cut from; it is set only once the display copy is
     * ready, so applyCrop before then finds it null and cancels.
     */
    public Bitmap sourceBitmap;

    public CropToolView(Context context) {
        super(context);
        initViews(context);
    }

    public RelativeLayout dimmingView;
    public FrameLayout imageContainer;

    public CropCallback listener;
    /**
     * Set once by release and never cleared; worker threads and posted runnables check it so
     * nothing touches views or the listener after teardown.
     */
    public boolean released = false;

    public RelativeLayout desktopContainer;
    public ProgressBar progressBar;
    public TextView titleText;

    @Override
    public void setOnEditorActionListener(CropCallback listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onBackPressed() {
        // Back is consumed only while the cancel button is visible and a listener is set; when
        // showProcessing hides that button, a back press falls through to the dispatcher instead
        // of cancelling.
        if (cancelButton == null || cancelButton.getVisibility() != VISIBLE || listener == null) return false;
        cancel();
        return true;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted rather than called directly, so the saved ratio is applied on a later main-thread
        // pass after attachment finishes.
        post(this::restoreAspectRatio);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching tears the tool down for good; a view attached again after this stays released.
        release();
    }

    @Override
    public void setImageBitmap(Bitmap inputSourceBitmap) {
        if (inputSourceBitmap == null) return;
        setSourceBitmaps(inputSourceBitmap, null);
    }

    @Override
    public final void setSourceBitmaps(Bitmap bitmap, Bitmap displayBitmap) {
        // Any display bitmap passed in is shown at once; with null the image is cleared until the
        // worker finishes.
        imageView.setImageBitmap(displayBitmap);
        // The ratio button stays hidden until the overlay has an image, so the ratio dialog cannot
        // be opened against an empty crop area.
        ratioButton.setVisibility(INVISIBLE);
        new Thread(() -> {
            // With no display bitmap given, one is derived from the source by resizeAndSharpen
            // with a 2500 limit, off the main thread.
            Bitmap displayBitmapResult = displayBitmap != null ? displayBitmap :
                    BitmapUtils.resizeAndSharpen(bitmap, 2500, true);
            final ZoomImageView view = imageView;
            // Release may run while the worker is busy, so the flag is checked before posting and
            // again inside the posted runnable.
            if (view == null || released) return;
            view.post(() -> {
                if (released) return;
                sourceBitmap = bitmap;
                imageView.setImageBitmap(displayBitmapResult);
                // The overlay is attached only after the image view holds its final bitmap, so
                // attachImage gets the view in that state.
                if (cropOverlay != null) cropOverlay.attachImage(imageView);
                ratioButton.setVisibility(VISIBLE);
            });
        }).start();
    }

    public void setCropAspectRatioOptions(List<AspectRatioOption> options) {
        // Null or empty lists are rejected outright rather than falling back to the defaults.
        if (options == null || options.isEmpty()) {
            throw new IllegalArgumentException("options must not be empty");
        }
        if (aspectRatioOptions != null) {
            aspectRatioOptions.clear();
            aspectRatioOptions = null;
        }
        // A copy is kept, so later changes to the caller's list do not affect the options; the
        // saved index is then reapplied to the new list.
        aspectRatioOptions = new ArrayList<>(options);

        SharedPreferences prefs = BitmapUtils.appContext
                .getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        selectAspectRatio(prefs.getInt("cropSelectedAspectRatio", 0));
    }

    public final void populateDefaultOptions() {
        // Defaults fill in only when no options are set, so a list from setCropAspectRatioOptions
        // is never overwritten. The saved preference is an index into this list, so reordering it
        // changes which ratio a stored index means.
        if (aspectRatioOptions != null && !aspectRatioOptions.isEmpty()) return;
        Context context = getContext();
        aspectRatioOptions = new ArrayList<>(Arrays.asList(
                AspectRatioOption.free(context.getString(R.string.photo_editor_tool_crop_aspect_ratio_free)),
                AspectRatioOption.original(context.getString(R.string.photo_editor_tool_crop_aspect_ratio_original)),
                AspectRatioOption.fixed(1f, 1f, "1 : 1"),
                AspectRatioOption.fixed(3f, 2f, "3 : 2"),
                AspectRatioOption.fixed(2f, 3f, "2 : 3"),
                AspectRatioOption.fixed(4f, 3f, "4 : 3"),
                AspectRatioOption.fixed(3f, 4f, "3 : 4"),
                AspectRatioOption.fixed(5f, 3f, "5 : 3"),
                AspectRatioOption.fixed(3f, 5f, "3 : 5"),
                AspectRatioOption.fixed(5f, 4f, "5 : 4"),
                AspectRatioOption.fixed(4f, 5f, "4 : 5"),
                AspectRatioOption.fixed(7f, 5f, "7 : 5"),
                AspectRatioOption.fixed(5f, 7f, "5 : 7"),
                AspectRatioOption.fixed(16f, 9f, "16 : 9"),
                AspectRatioOption.fixed(9f, 16f, "9 : 16"),
                AspectRatioOption.fixed(21f, 9f, "21 : 9"),
                AspectRatioOption.fixed(9f, 21f, "9 : 21")
        ));
    }

    public final void selectAspectRatio(int index) {
        if (released) return;
        populateDefaultOptions();
        // A stale saved index, for example 20 against the 17 default options, falls back to 0, the
        // first option.
        if (index < 0 || index >= aspectRatioOptions.size()) index = 0;
        final AspectRatioOption option = aspectRatioOptions.get(index);
        if (ratioTitle != null) ratioTitle.setText(option.label);
        if (option.kind == AspectRatioOption.Kind.ORIGINAL) {
            // Before the overlay has set up its crop, it is told to use the image's own ratio
            // later; afterwards the ratio is read from the bitmap now shown, so 4000 by 3000 gives
            // PointF(4000, 3000).
            if (!cropOverlay.cropInitialized) {
                cropOverlay.useImageRatio = true;
                cropOverlay.pendingAspectRatio = null;
            } else {
                ImageView src = cropOverlay.imageView;
                if (src != null && src.getDrawable() instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) src.getDrawable()).getBitmap();
                    // A missing or zero-sized bitmap leaves the current ratio unchanged.
                    if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                        cropOverlay.setAspectRatio(new PointF(bitmap.getWidth(), bitmap.getHeight()));
                    }
                }
            }
        } else if (option.kind == AspectRatioOption.Kind.FREE) {
            // Null means a free crop with no fixed ratio; fixed options pass their width and
            // height parts, such as 16 and 9.
            cropOverlay.setAspectRatioDeferred(null);
        } else {
            cropOverlay.setAspectRatioDeferred(new PointF(option.w, option.h));
        }
    }

    public final void showRatioDialog() {
        if (cropOverlay == null) return;
        populateDefaultOptions();
        // Labels are built in list order, so the clicked position in the dialog equals the option
        // index that onAspectRatioChosen stores.
        final CharSequence[] labels = new CharSequence[aspectRatioOptions.size()];
        for (int i = 0; i < aspectRatioOptions.size(); i++) {
            labels[i] = aspectRatioOptions.get(i).label;
        }
        Context ctx = getContext();
        if (ctx == null) return;
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(ctx,
                R.layout.photo_editor_dialog_list_item, labels);
        View title = LayoutInflater.from(ctx).inflate(R.layout.photo_editor_dialog_title_centered, null);
        ((TextView) title.findViewById(R.id.dialogTitle))
                .setText(ctx.getString(R.string.photo_editor_tool_crop_choose_aspect_ratio));
        Dialog dialog = new AlertDialog.Builder(ctx, R.style.PhotoEditorDialogTheme)
                .setCustomTitle(title)
                .setAdapter(adapter, this::onAspectRatioChosen)
                .create();
        dialog.show();
        // The window background is set after show, and only when the dialog has a window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.photo_editor_dialog_background_color);
        }
    }

    public final void onAspectRatioChosen(DialogInterface dialog, int which) {
        if (released) return;
        SharedPreferences prefs = BitmapUtils.appContext
                .getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        // The index is saved before it is applied, so the next attach or new option list restores
        // this choice.
        prefs.edit().putInt("cropSelectedAspectRatio", which).apply();
        selectAspectRatio(which);
    }

    public final void applyCrop() {
        // The progress-bar form of the processing state is requested when either side of the
        // source exceeds 2500 pixels, for example 4000 by 2000.
        showProcessing(sourceBitmap != null
                && (sourceBitmap.getWidth() > 2500
                || sourceBitmap.getHeight() > 2500));
        final Bitmap inputSourceBitmap = sourceBitmap;
        final CropRegion region;
        if (inputSourceBitmap != null && !inputSourceBitmap.isRecycled() && cropOverlay != null) {
            // Overlay coordinates are mapped to source pixels through the drawable's
            // fit-and-center rectangle inside the image view.
            RectF drawingRect = getImageRect(imageView);
            if (drawingRect == null) {
                region = null;
            } else {
                RectF cropRect = new RectF(cropOverlay.getCropRect());
                // intersect trims the crop rectangle to the part lying over the image and returns
                // false when the two do not overlap at all.
                if (cropRect.intersect(drawingRect)) {
                    // Worked case: a 5000 by 4000 source drawn in a 1000 by 800 rect at top 100
                    // gives scale 5; a crop from (100, 200) to (500, 600) becomes offset 500, 500
                    // and size 2000 by 2000.
                    float widthScaleFactor = inputSourceBitmap.getWidth() / drawingRect.width();
                    float heightScaleFactor = inputSourceBitmap.getHeight() / drawingRect.height();
                    int xOffset = Math.round((cropRect.left - drawingRect.left) * widthScaleFactor);
                    int yOffset = Math.round((cropRect.top - drawingRect.top) * heightScaleFactor);
                    int cropWidth = Math.round(cropRect.width() * widthScaleFactor);
                    int cropHeight = Math.round(cropRect.height() * heightScaleFactor);
                    // Rounding can push the region a pixel past the bitmap, so offsets are clamped
                    // at zero and sizes trimmed at the right and bottom edges.
                    if (xOffset < 0) xOffset = 0;
                    if (yOffset < 0) yOffset = 0;
                    if (xOffset + cropWidth > inputSourceBitmap.getWidth()) cropWidth = inputSourceBitmap.getWidth() - xOffset;
                    if (yOffset + cropHeight > inputSourceBitmap.getHeight()) cropHeight = inputSourceBitmap.getHeight() - yOffset;
                    // Regions of one pixel or less on either side are dropped, which sends
                    // applyCrop to cancel.
                    if (cropWidth > 1 && cropHeight > 1) {
                        region = new CropRegion(xOffset, yOffset, cropWidth, cropHeight);
                    } else region = null;
                } else region = null;
            }
        } else region = null;

        if (inputSourceBitmap != null && region != null) {
            // Cropping runs off the main thread. Every path that leaves region null ends in
            // cancel().
            new Thread(() -> cropBitmap(inputSourceBitmap, region)).start();
        } else cancel();
    }

    public final void cropBitmap(Bitmap bitmap, CropRegion region) {
        // Runs on the worker thread; released is checked before and after each heavy step so a
        // torn-down tool neither starts nor delivers work.
        if (released) return;
        final Bitmap croppedBitmap;
        if (bitmap != null && !bitmap.isRecycled() && region != null) {
            croppedBitmap = Bitmap.createBitmap(bitmap, region.x, region.y,
                    region.width, region.height);
            // The cropped copy keeps the source bitmap's density.
            croppedBitmap.setDensity(bitmap.getDensity());
        } else croppedBitmap = null;
        if (released) return;
        // A second bitmap is derived from the crop with the same 2500 limit used for display
        // copies; both are passed to onDone.
        final Bitmap sharpenedBitmap = BitmapUtils.resizeAndSharpen(croppedBitmap, 2500, true);
        if (released) return;
        post(() -> {
            if (released) return;
            // The listener is called on the main thread, and the tool releases itself right after
            // delivering.
            if (listener != null) listener.onDone(croppedBitmap, sharpenedBitmap);
            release();
        });
    }

    public final void restoreAspectRatio() {
        SharedPreferences prefs = BitmapUtils.appContext
                .getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        // Uses the same key and default as setCropAspectRatioOptions, so a missing preference
        // selects the first option.
        selectAspectRatio(prefs.getInt("cropSelectedAspectRatio", 0));
    }

    public final void initViews(Context context) {
        // Layout views are looked up after inflating; the image view and the overlay are created
        // in code instead.
        inflate(context, R.layout.view_photo_editor_tool_crop, this);
        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        titleText = findViewById(R.id.photo_editor_crop_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_crop_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_crop_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_crop_tool_dimming_view);
        imageContainer = findViewById(R.id.photo_editor_crop_tool_image_container);

        imageView = new ZoomImageView(context);
        FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The image view takes no clicks or focus; the overlay, added after it, is drawn above it
        // and is the one made clickable.
        imageView.setClickable(false);
        imageView.setFocusable(false);
        imageContainer.addView(imageView, imageLp);

        cropOverlay = new CropView(context);
        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cropOverlay.setClickable(true);
        cropOverlay.setFocusable(true);
        imageContainer.addView(cropOverlay, overlayLp);

        ratioTitle = findViewById(R.id.photo_editor_crop_tool_current_ratio_title);
        ratioButton = findViewById(R.id.photo_editor_crop_tool_choose_ratio_button);
        if (ratioButton != null) {
            // Each button action is handed to ViewFadeHelper.fadeView as the action to run rather
            // than being run directly.
            ratioButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3F, 150L, this::showRatioDialog));
        }

        okButton = findViewById(R.id.photo_editor_crop_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_crop_tool_cancel_button);

        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        okButton.setOnClickListener(v -> {
            if (desktopContainer != null) desktopContainer.setEnabled(false);
            ViewFadeHelper.fadeView(v, 0.3F, 150L, this::applyCrop);
        });

        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));
        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3F, 150L, this::cancel));
    }

    public final void release() {
        // Repeated calls return at once; the flag is set first so worker threads and posted
        // runnables stop as soon as teardown begins.
        if (released) return;
        released = true;
        if (imageView != null) imageView.setImageDrawable(null);
        // Views are removed and click listeners cleared before the references are nulled; the
        // bitmap, options and listener are dropped as well.
        if (imageContainer != null) imageContainer.removeAllViews();
        if (ratioButton != null) ratioButton.setOnClickListener(null);
        if (okButton != null) okButton.setOnClickListener(null);
        if (cancelButton != null) cancelButton.setOnClickListener(null);
        if (aspectRatioOptions != null) aspectRatioOptions.clear();
        if (cropOverlay != null) cropOverlay.resetState();
        titleText = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        imageContainer = null;
        imageView = null;
        cropOverlay = null;
        sourceBitmap = null;
        ratioTitle = null;
        ratioButton = null;
        listener = null;
        aspectRatioOptions = null;
        BitmapUtils.runGc();
    }

    public final void cancel() {
        // The listener is notified before release, because release sets it to null.
        if (listener != null) listener.onCancel();
        release();
    }

    public final void showProcessing(boolean useProgressBar) {
        // The dimming view is tinted with the alpha fraction and color from resources, and only
        // while the desktop container is still present.
        if (desktopContainer != null) {
            float dimAlpha = getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
            int color = ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color);
            dimmingView.setBackgroundColor(BitmapUtils.withAlpha(dimAlpha, color));
            dimmingView.setVisibility(VISIBLE);
        }
        // Buttons and title give way to the progress bar only for large images on Android below Q
        // or when getTotalMemoryGb reports under 3, for example a 4000-pixel source with 2
        // reported.
        if (useProgressBar && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3)) {
            if (okButton != null) okButton.setVisibility(INVISIBLE);
            if (cancelButton != null) cancelButton.setVisibility(INVISIBLE);
            if (titleText != null) titleText.setVisibility(INVISIBLE);
            if (progressBar != null) progressBar.setVisibility(VISIBLE);
        }
    }

    // Bounds of the drawable inside the view when scaled to fit and centered.
    public static RectF getImageRect(ImageView imageView) {
        final Drawable drawable = imageView.getDrawable();
        if (drawable == null) return null;
        final int availableWidth = imageView.getWidth()
                - imageView.getPaddingLeft() - imageView.getPaddingRight();
        final int availableHeight = imageView.getHeight()
                - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // An empty view area or a drawable without intrinsic size yields null, which applyCrop
        // turns into cancel.
        if (availableWidth <= 0 || availableHeight <= 0) return null;
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) return null;
        final float scale;
        final float dx;
        final float dy;
        // Cross-multiplying compares aspect ratios without division. For example, a 2000 by 1000
        // drawable in a 1000 by 1000 view is wider, so scale is 0.5 and dy is 250, giving (0, 250,
        // 1000, 750).
        if (drawableWidth * availableHeight > availableWidth * drawableHeight) {
            scale = (float) availableWidth / drawableWidth;
            dx = 0f;
            dy = (availableHeight - drawableHeight * scale) * 0.5f;
        } else {
            // Otherwise the height fills the space and the leftover width is split evenly on both
            // sides.
            scale = (float) availableHeight / drawableHeight;
            dx = (availableWidth - drawableWidth * scale) * 0.5f;
            dy = 0f;
        }
        // Padding is added back so the rectangle is in the view's own coordinates.
        final float left = imageView.getPaddingLeft() + dx;
        final float top = imageView.getPaddingTop() + dy;
        return new RectF(left, top, left + drawableWidth * scale, top + drawableHeight * scale);
    }
}
