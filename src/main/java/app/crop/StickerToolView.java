package app.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.editor.sticker.DrawableSticker;
import app.editor.sticker.StickerIcon;
import app.editor.sticker.StickerView;
import app.editor.sticker.Sticker;

import com.allario.photoeditor.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@code StickerToolView} provides a UI tool within the photo editor to allow adding stickers to an image.
 * <p>
 * It displays an image in a {@link StickerView}, allows users to add sticker overlays by tapping on a horizontal
 * scroll of preloaded stickers, and applies those stickers to the source bitmap upon user confirmation.
 * </p>
 *
 * <p>
 * Key Features:
 * <ul>
 *   <li>Supports loading default or custom sticker resource IDs</li>
 *   <li>Handles high-resolution bitmap scaling and preview optimization</li>
 *   <li>Performs image compositing with stickers applied at correct positions and scales</li>
 *   <li>Animates interactions and cleans up its resources</li>
 * </ul>
 *
 * <p>
 * Typical usage:
 * <ol>
 *   <li>Add to layout, set callbacks, provide source bitmap</li>
 *   <li>User selects and positions stickers over the image</li>
 *   <li>On confirmation, results are passed back via the {@link CropCallback}</li>
 * </ol>
 */
public final class StickerToolView extends BaseEditorView {

    /**
     * Longest-side cap in pixels for the preview, for each placed sticker and for the scaled
     * result. A source wider or taller than this counts as large in applyStickers.
     */
    private static final int PRELOAD_THRESHOLD = 2500;
    /**
     * Passed to fadeView as the target alpha, so a tapped control fades to 30% opacity over 150 ms
     * before its action runs.
     */
    private static final float FADE_ALPHA = 0.3f;
    private static final long ANIM_DURATION_MS = 150;
    public int[] stickerIds;
    public TextView titleView;
    public Button okButton;
    public Button cancelButton;
    public RelativeLayout desktopContainer;
    public ProgressBar progressBar;
    public RelativeLayout dimmingView;
    public RelativeLayout stickerViewContainer;
    public StickerView stickerView;
    public HorizontalScrollView stickerScroll;
    public LinearLayout buttonsContainer;
    public int[] customStickerIds;
    /**
     * Holds at most four threads, or fewer on devices with fewer cores. release() shuts it down
     * and sets it to null, so loadStickers checks for both.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(Math.min(4, Runtime.getRuntime().availableProcessors()));
    public CropCallback listener;
    public boolean released = false;
    /**
     * Refits on every layout pass so the sticker area follows the container size. It does nothing
     * until sourceBitmap is set and the container has been measured. release() removes it.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        if (this.sourceBitmap == null) {
            return;
        }
        int w = stickerViewContainer.getWidth();
        int h = stickerViewContainer.getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        fitImageToBounds(this.sourceBitmap, w, h);
    };
    public ImageView imageView;
    public Bitmap sourceBitmap;
    /**
     * Set once and never cleared, so the panel is filled at most once per instance.
     */
    public boolean loadScheduled = false;

    /**
     * Creates a new {@code StickerToolView} instance.
     *
     * @param context the context
     */
    public StickerToolView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Lifecycle callback when view is attached.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads only into an empty panel. Posting defers decoding until after the attach pass.
        if (buttonsContainer != null && buttonsContainer.getChildCount() == 0) {
            post(this::loadStickers);
        }
    }

    /**
     * Lifecycle callback when pressing the back button.
     */
    @Override
    public final boolean onBackPressed() {
        // Back acts as cancel only while the cancel button is visible. On slow devices
        // setProcessing hides it, so Back is not consumed during processing.
        if (cancelButton != null && cancelButton.getVisibility() == VISIBLE && listener != null) {
            cancel();
            return true;
        }
        return false;
    }

    /**
     * Lifecycle callback when detached from window.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases everything, so an instance cannot be reattached and reused.
        release();
    }

    /**
     * Sets the callback.
     *
     * @param listener the callback to set.
     */
    @Override
    public void setOnEditorActionListener(CropCallback listener) {
        this.listener = listener;
    }

    /**
     * Sets custom sticker resource IDs to be used in the tool.
     *
     * <p>The resources should be local raw drawable resource IDs (e.g., {@code R.drawable.xxx}).
     * These will override the default stickers when loading stickers in the scrollable panel.</p>
     *
     * @param resIds an array of drawable resource IDs to set as stickers.
     */
    public void setStickerResourceIds(int[] resIds) {
        if (resIds == null) {
            return;
        }
        // The copy keeps later changes to the caller's array out of the panel. A null argument
        // keeps the previous set.
        customStickerIds = resIds.clone();
    }

    /**
     * Sets a new image to be used as the background for adding stickers.
     *
     * <p>If the provided {@link Bitmap} is null, the update is skipped.</p>
     *
     * @param originalBitmap the new {@link Bitmap} to display.
     */
    @Override
    public void setImageBitmap(Bitmap originalBitmap) {
        if (originalBitmap == null) {
            return;
        }
        // With no preview given, setSourceBitmaps builds one on a worker thread.
        setSourceBitmaps(originalBitmap, null);
    }

    /**
     * Sets source bitmaps to the background.
     *
     * @param previewBitmap  the scaled bitmap to display
     * @param originalBitmap the original full-resolution bitmap
     */
    @Override
    public final void setSourceBitmaps(final Bitmap originalBitmap, Bitmap previewBitmap) {
        if (imageView == null) {
            return;
        }
        // Shows the given preview at once, or clears the image if it is null, while the downscaled
        // copy is built.
        imageView.setImageBitmap(previewBitmap);
        // Move heavy computation off UI thread
        new Thread(() -> {
            Bitmap preScaledImage = previewBitmap;
            if (preScaledImage == null) {
                preScaledImage = BitmapUtils.resizeAndSharpen(originalBitmap, PRELOAD_THRESHOLD, true);
            }
            final ImageView view = imageView;
            if (view == null || released) {
                return;
            }
            final Bitmap scaledPreview = preScaledImage;
            // sourceBitmap is assigned only here, on the UI thread, and it stays the
            // full-resolution image that stickers are composited onto. The release check is
            // repeated because release() can run between the worker finishing and this post
            // executing.
            view.post(() -> {
                if (released) return;
                sourceBitmap = originalBitmap;
                imageView.setImageBitmap(scaledPreview);
            });
        }).start();
    }

    /**
     * Asynchronously loads sticker drawables into the sticker panel.
     */
    public final void loadStickers() {
        if (!isAttachedToWindow() || released) {
            return;
        }
        if (buttonsContainer == null || stickerScroll == null || loadScheduled) {
            return;
        }
        loadScheduled = true;
        // Hide panel until rendering is complete
        buttonsContainer.setVisibility(INVISIBLE);
        // Custom IDs are used only when non-empty. An empty array falls back to the earlier or
        // default set.
        if (customStickerIds != null && customStickerIds.length > 0) {
            stickerIds = customStickerIds;
        }
        if (stickerIds == null) {
            stickerIds = new int[]{
                    R.drawable.photo_editor_sticker_1,
                    R.drawable.photo_editor_sticker_2,
                    R.drawable.photo_editor_sticker_3
            };
        }
        // Decode tasks finish in any order, so results are kept by index and the counter
        // identifies the last one.
        SparseArray<LinearLayout> slots = new SparseArray<>();
        AtomicInteger loadedCount = new AtomicInteger();
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        Resources res = ctx.getResources();
        ExecutorService pool = executor;
        if (pool == null || pool.isShutdown()) {
            return;
        }
        for (int i = 0; i < stickerIds.length; i++) {
            final int index = i; // capture current index
            // One task per sticker. Each task writes only its own index.
            pool.execute(() -> decodeSticker(pool, res, index, slots, loadedCount));
        }
    }

    public final void decodeSticker(ExecutorService pool, Resources res, int index, SparseArray<LinearLayout> slots, AtomicInteger loadedCount) {
        // shutdownNow() interrupts workers, so tasks still queued or running after release stop
        // here.
        // Read once: release() nulls stickerIds on the main thread.
        final int[] ids = stickerIds;
        if (released || ids == null || pool.isShutdown() || Thread.currentThread().isInterrupted()) {
            return;
        }
        int sizePx = getResources().getDimensionPixelSize(R.dimen.photo_editor_bottom_panel_height);
        // Thumbnails are bounded to at least 250 px, whatever the panel height.
        if (sizePx < 250) {
            sizePx = 250;
        }
        int stickerResId = ids[index];
        // Decode target is twice the bound. For example, a 300 px bound gives 600.
        final int target = Math.max(1, Math.round(sizePx * 2f));
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, stickerResId, opts);
        int inSampleSize = 1;
        int rw = opts.outWidth;
        int rh = opts.outHeight;
        // Doubles the sample size until both sides fit the target. For example, 2000x1500 with a
        // target of 600 gives 4, so the decode is 500x375.
        while ((rw / inSampleSize) > target || (rh / inSampleSize) > target) {
            inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = inSampleSize;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeResource(res, stickerResId, opts);
        if (bitmap != null) {
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            final int maxAllowed = sizePx;
            final int longest = Math.max(bw, bh);
            // Sampling only guarantees at most twice the bound, so the longest side is scaled down
            // to the bound here. For example, 500x375 with a bound of 300 gives a scale of 0.6 and
            // a size of 300x225.
            if (longest > maxAllowed) {
                float scale = (float) maxAllowed / (float) longest;
                int newW = Math.max(1, Math.round(bw * scale));
                int newH = Math.max(1, Math.round(bh * scale));
                Bitmap scaled = BitmapUtils.resizeStepwise(bitmap, newW, newH);
                // Recycles the intermediate only when the resize returned a different bitmap.
                if (scaled != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
        }
        final Bitmap finalBitmap = bitmap;
        // Posted even when the bitmap is null, so the counter still reaches the total and the
        // panel is shown.
        post(() -> addStickerView(finalBitmap, index, slots, loadedCount));
    }

    public final void addStickerView(final Bitmap thumbnail, final int index,
                                     final SparseArray<LinearLayout> slots,
                                     final AtomicInteger loadedCount) {
        Context ctx = getContext();
        if (released || buttonsContainer == null || ctx == null) {
            return;
        }
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemLp.setMargins(30, 10, 10, 10);
        item.setLayoutParams(itemLp);

        ImageView thumbView = new ImageView(ctx);
        thumbView.setImageBitmap(thumbnail);
        thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Each thumbnail sits in a 70dp square. FIT_CENTER keeps its aspect ratio.
        int sizePx = Math.round(70f * ctx.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(sizePx, sizePx);
        thumbView.setLayoutParams(imgLp);
        thumbView.setBackgroundColor(Color.TRANSPARENT);
        // A tap fades the item, then decodes the full sticker for this index.
        item.setOnClickListener(v -> ViewFadeHelper.fadeView(v, FADE_ALPHA, ANIM_DURATION_MS, () -> addStickerByIndex(index)));
        item.addView(thumbView);

        synchronized (slots) {
            slots.put(index, item);
        }
        // Only the callback that completes the count adds views, in index order. The panel
        // therefore matches stickerIds whatever order decoding finished in. Empty slots are
        // skipped.
        if (loadedCount.incrementAndGet() == stickerIds.length) {
            // All stickers loaded, add them in order
            for (int i = 0; i < stickerIds.length; i++) {
                View v = slots.get(i);
                if (v != null) buttonsContainer.addView(v);
            }
            if (released || stickerScroll == null) {
                return;
            }
            // Posted so the widths include the new children. In RTL the scroll starts at the right
            // end. max is clamped to 0 when the content is narrower than the scroll view.
            stickerScroll.post(() -> {
                if (released) return;
                final int dir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
                View content = stickerScroll.getChildAt(0);
                if (content != null) {
                    int max = Math.max(0, content.getWidth() - stickerScroll.getWidth());
                    stickerScroll.scrollTo((dir == View.LAYOUT_DIRECTION_RTL) ? max : 0, 0);
                }
                buttonsContainer.setVisibility(VISIBLE);
                // On the next frame, forces a layout and redraw after the visibility change.
                buttonsContainer.postOnAnimation(() -> {
                    if (released || buttonsContainer == null) return;
                    buttonsContainer.requestLayout();
                    buttonsContainer.postInvalidateOnAnimation();
                });
            });
        }
    }

    /**
     * Loads and adds the selected sticker to the {@link StickerView}.
     *
     * @param index index of the sticker to load
     */
    public final void addStickerByIndex(int index) {
        // An index past the end is ignored, as is any index after release() has nulled the array.
        if (stickerIds == null || stickerIds.length <= index) {
            return;
        }
        // Decodes the full resource on the calling thread, then caps it at PRELOAD_THRESHOLD.
        Bitmap stickerBitmap = BitmapFactory.decodeResource(getContext().getResources(), stickerIds[index]);
        stickerBitmap = BitmapUtils.resizeAndSharpen(stickerBitmap, PRELOAD_THRESHOLD, false);
        if (stickerBitmap == null) {
            return;
        }
        final Drawable drawable = new BitmapDrawable(getResources(), stickerBitmap);
        stickerView.addSticker(new DrawableSticker(drawable));
    }

    /**
     * Initializes the UI and internal structure.
     *
     * @param context the context
     */
    public final void init(Context context) {
        inflate(context, R.layout.view_photo_editor_tool_sticker, this);
        titleView = findViewById(R.id.photo_editor_sticker_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_sticker_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_sticker_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_sticker_tool_dimming_view);
        stickerViewContainer = findViewById(R.id.photo_editor_sticker_tool_sticker_view_container);
        // The background image is the first child of the sticker view, so fitImageToBounds sizes
        // both together.
        stickerView = new StickerView(context);
        FrameLayout.LayoutParams stickerLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        stickerLp.gravity = Gravity.CENTER;
        stickerView.setLayoutParams(stickerLp);
        stickerView.setShowIcons(true);
        stickerView.setShowBorder(true);
        stickerView.setBringToFrontCurrentSticker(false);
        imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stickerView.addView(imageView);
        stickerViewContainer.addView(stickerView);
        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));
        if (stickerViewContainer != null && !released) {
            // One-time fit after the first layout. If sourceBitmap is not set yet, the layout
            // listener fits it later.
            stickerViewContainer.post(() -> {
                if (released) {
                    return;
                }
                int fullW = stickerViewContainer.getWidth();
                int fullH = stickerViewContainer.getHeight();
                if (fullW > 0 && fullH > 0 && sourceBitmap != null) {
                    fitImageToBounds(sourceBitmap, fullW, fullH);
                }
            });
            stickerViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        stickerScroll = findViewById(R.id.photo_editor_sticker_tool_horizontal_scroll_view);
        buttonsContainer = findViewById(R.id.photo_editor_sticker_tool_buttons_container);
        okButton = findViewById(R.id.photo_editor_sticker_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_sticker_tool_cancel_button);
        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));
        okButton.setOnClickListener(v -> {
            // OK with no stickers placed behaves like cancel, and no result is delivered.
            if (stickerView.getStickerCount() == 0) {
                ViewFadeHelper.fadeView(v, FADE_ALPHA, ANIM_DURATION_MS, this::cancel);
                return;
            }
            if (desktopContainer != null) {
                desktopContainer.setEnabled(false);
            }
            ViewFadeHelper.fadeView(v, FADE_ALPHA, ANIM_DURATION_MS, this::applyStickers);
        });
        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, FADE_ALPHA, ANIM_DURATION_MS, this::cancel));
    }

    /**
     * Releases all resources and removes listeners to prevent memory leaks.
     * <p>
     * After this call the editor should not be used again.
     */
    public final void release() {
        // Idempotent: detach, cancel and the end of applyStickers can all call it.
        if (released) {
            return;
        }
        released = true;

        // 1) Image view best-effort reset
        if (imageView != null) {
            // Only the reference is cleared. The bitmap is not recycled.
            imageView.setImageDrawable(null);
            imageView = null;
        }

        // 2) Buttons container and child image views
        if (buttonsContainer != null) {
            ArrayList<ImageView> ivs = new ArrayList<>();
            BitmapUtils.collectImageViews(buttonsContainer, ivs);
            for (ImageView iv : ivs) {
                iv.setImageDrawable(null);
            }
            ivs.clear();
            buttonsContainer.removeAllViews();
            buttonsContainer = null;
        }

        // 3) Sticker view (release internal refs)
        if (stickerView != null) {
            stickerView.locked = true;
            stickerView.invalidate();

            // Copy list to avoid concurrent modification
            ArrayList<Sticker> copy = new ArrayList<>(stickerView.getStickers());

            for (Sticker sticker : copy) {
                // Failures are swallowed so one sticker cannot stop the rest from being released.
                try {
                    sticker.detach();
                    sticker.release();
                } catch (Exception ignored) {
                }
            }
            stickerView.removeAllStickers();
            stickerView.callback = null;

            ArrayList<StickerIcon> iconsCopy = new ArrayList<>(stickerView.getIcons());

            for (StickerIcon icon : iconsCopy) {
                try {
                    Drawable d = icon.drawable;
                    if (d != null) d.setCallback(null);
                    icon.drawable = null;
                } catch (Exception ignored) {
                }
            }
            stickerView.getIcons().clear();

            stickerView = null;
        }

        // 4) UI elements & listeners
        if (okButton != null) {
            okButton.setOnClickListener(null);
            okButton = null;
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
            cancelButton = null;
        }

        if (stickerViewContainer != null) {
            // Remove global layout listener to avoid leaks
            ViewTreeObserver vto = stickerViewContainer.getViewTreeObserver();
            // Removing a listener from a dead ViewTreeObserver throws IllegalStateException.
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(layoutListener);
            }
            stickerViewContainer.removeAllViews();
            stickerViewContainer = null;
        }

        // 5) Executor
        if (executor != null && !executor.isShutdown()) {
            // Interrupts running decode tasks and drops queued ones.
            executor.shutdownNow();
        }
        executor = null;

        // 6) Null out remaining refs
        titleView = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        sourceBitmap = null;
        stickerScroll = null;
        stickerIds = null;
        customStickerIds = null;
        // No callback can fire after this point.
        listener = null;

        // 7) Final nudge to GC (best-effort)
        BitmapUtils.runGc();
    }

    /**
     * Handles cancellation of the tool.
     */
    public final void cancel() {
        // The listener is notified before release() nulls it.
        if (listener != null) {
            listener.onCancel();
        }
        release();
    }

    /**
     * Toggles processing UI feedback for long-running operations.
     *
     * @param isProcessing whether the operation is in progress
     */
    public final void setProcessing(boolean isProcessing) {
        if (desktopContainer != null) {
            Resources res = getResources();
            // With base 1, the fraction is returned unscaled.
            float alpha = res.getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
            int baseColor = ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color);
            // The overlay is shown whenever desktopContainer exists, even when isProcessing is
            // false.
            dimmingView.setBackgroundColor(BitmapUtils.withAlpha(alpha, baseColor));
            dimmingView.setVisibility(VISIBLE);
        }
        if (isProcessing) {
            // A slow device is one below Android 10 or with under 3 GB of RAM. Only then are the
            // buttons and title hidden and the spinner shown. Nothing here restores them.
            final boolean slowDevice = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ||
                    (BitmapUtils.getTotalMemoryGb() < 3f);
            if (slowDevice) {
                if (okButton != null) okButton.setVisibility(INVISIBLE);
                if (cancelButton != null) cancelButton.setVisibility(INVISIBLE);
                if (titleView != null) titleView.setVisibility(INVISIBLE);
                if (progressBar != null) progressBar.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Applies all placed stickers to the original image and returns the final result.
     */
    public final void applyStickers() {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            setProcessing(false);
        } else {
            // Large means either side exceeds 2500, for example 4000x3000.
            boolean isLarge = sourceBitmap.getWidth() > PRELOAD_THRESHOLD || sourceBitmap.getHeight() > PRELOAD_THRESHOLD;
            setProcessing(isLarge);
        }
        // View sizes are read here on the UI thread and passed to the worker with the snapshot.
        final int cw = stickerView.getWidth();
        final int ch = stickerView.getHeight();

        // Always work on a snapshot of current stickers
        final ArrayList<Sticker> stickers = new ArrayList<>(stickerView.getStickers());
        final Bitmap source = sourceBitmap;

        stickerView.locked = true;
        stickerView.invalidate();

        // Do the actual processing off the UI thread
        new Thread(() -> {
            // released is checked between steps so work is dropped after cancel or detach. onDone
            // and release() run on the UI thread.
            if (released) return;
            final Bitmap overlaid = BitmapUtils.applyOverlays(source, cw, ch, stickers);
            if (released) return;
            Bitmap resized = BitmapUtils.resizeAndSharpen(overlaid, PRELOAD_THRESHOLD, true);
            if (released) return;
            post(() -> {
                if (released) return;
                if (listener != null) {
                    // The listener receives the full-resolution composite and a copy capped at
                    // PRELOAD_THRESHOLD.
                    listener.onDone(overlaid, resized);
                }
                release();
            });
        }).start();
    }

    /**
     * Scales the background image to fit inside the visible bounds of the container,
     * preserving aspect ratio.
     *
     * @param bitmap the source bitmap used to determine the aspect ratio
     * @param w      container width
     * @param h      container height
     */
    public final void fitImageToBounds(Bitmap bitmap, int w, int h) {
        // Letterbox fit. For a 1000x800 container and a 4000x2000 image (aspect 2.0 > 1.25), the
        // box is 1000x500. For a 1000x2000 image (aspect 0.5), it is 400x800.
        float aspect = bitmap.getWidth() / (float) bitmap.getHeight();
        int fitWidth, fitHeight;
        if (w / (float) h > aspect) {
            fitHeight = h;
            fitWidth = Math.round(h * aspect);
        } else {
            fitWidth = w;
            fitHeight = Math.round(w / aspect);
        }
        // This runs on every layout pass, and setting params requests another pass, so a box that
        // already fits is left alone.
        ViewGroup.LayoutParams current = stickerView.getLayoutParams();
        if (current != null && current.width == fitWidth && current.height == fitHeight) {
            return;
        }
        // Replaces the FrameLayout params set in init and centers the sticker view in the
        // container.
        RelativeLayout.LayoutParams stickerLp = new RelativeLayout.LayoutParams(fitWidth, fitHeight);
        stickerLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        stickerView.setLayoutParams(stickerLp);
        ViewGroup.LayoutParams imageLp = imageView.getLayoutParams();
        imageLp.width = fitWidth;
        imageLp.height = fitHeight;
        imageView.setLayoutParams(imageLp);
        // FIT_XY does not distort because the box already has the image's aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }
}
