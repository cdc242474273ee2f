package app.crop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;
import com.allario.photoeditor.api.FilterSetting;
import com.allario.photoeditor.api.FilterSettings;
import com.allario.photoeditor.api.PhotoEditorView;
import com.allario.photoeditor.util.SharpnessProcessingGL;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class FilterToolView extends BaseEditorView {

    public TextView titleView;
    public Button okButton;
    public Button cancelButton;
    public RelativeLayout desktopContainer;
    public ProgressBar progressBar;
    public RelativeLayout dimmingView;
    public RelativeLayout imageContainer;
    public ZoomImageView previewImage;
    public ImageView showOriginalButton;
    public RelativeLayout pleaseWaitContainer;
    public ProgressBar loadingSpinner;
    public HorizontalScrollView horizontalScrollView;
    public LinearLayout buttonsContainer;
    public LinearLayout intensityLayout;
    public SeekBar intensitySeekBar;
    /**
     * Full sampled source image; it is filtered only when OK is pressed, never for the preview.
     */
    public Bitmap originalBitmap;
    /**
     * Unfiltered preview base: either the display bitmap itself when it fits within the size
     * limit, or a resized copy made by prepareImages. It is assigned on the UI thread only.
     */
    public Bitmap scaledBitmap;
    /**
     * Drawable that was on screen when the show-original button was pressed, put back when the
     * press ends; null when nothing needs restoring.
     */
    public Drawable restoreDrawable;
    /**
     * The selected LUT applied at full strength to scaledBitmap; blendFilteredPreview fades it
     * over scaledBitmap according to the seek bar.
     */
    public Bitmap filteredBitmap;
    /**
     * Reusable blend output, reallocated only when its size no longer matches scaledBitmap.
     */
    public Bitmap blendBitmap;
    public final Paint blendPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Incremented by each updateFilterPreview; a finished preview is shown only if its id still
     * equals the latest value, so quick taps never let an older result overwrite a newer one.
     */
    public final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Square, sharpened source that every filter thumbnail is generated from; populateFilters does
     * not run until it exists.
     */
    public Bitmap thumbnailBitmap;
    /**
     * Filter entries, built lazily in populateFilters; an entry's index is also its child index in
     * buttonsContainer and its key in thumbnailViews and captionViews.
     */
    public ArrayList<ListItem> lutEntries;
    public FilterSettings filterSettings;
    public boolean showIntensity = true;
    public PhotoEditorView.FilterThumbnailStyle thumbnailStyle = PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2;
    /**
     * Provisional value; the constructor overwrites it according to the caption style.
     */
    public int thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.photo_editor_filter_menu_height_with_caption);
    /**
     * Side of each thumbnail view in pixels, computed in populateFilters from thumbnailHeight, the
     * caption height and the padding.
     */
    public int thumbnailSize;
    public int selectedIndex = 0;
    public SparseArray<BorderImageView> thumbnailViews = new SparseArray<>();
    public SparseArray<TextView> captionViews = new SparseArray<>();
    public SeekListener intensityListener;
    /**
     * Single thread, so preview filtering, thumbnail generation and the final OK processing run
     * one at a time in submission order; release shuts it down.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public Canvas blendCanvas;
    /**
     * End padding of the scroll view, set to 3 dp in populateFilters and used by scrollToFilter to
     * adjust its target and upper limit.
     */
    public int edgePadding = 0;
    public CropCallback resultListener;
    /**
     * One-way flag set by release; every queued task and posted callback checks it first, because
     * release nulls the fields they would touch.
     */
    public boolean released = false;
    /**
     * Ensures thumbnail building starts at most once per instance; it is never reset.
     */
    public boolean loadingStarted = false;

    public FilterToolView(final Context context, FilterSettings filterSettings, boolean showIntensity, PhotoEditorView.FilterThumbnailStyle thumbnailStyle) {
        super(context);
        // initViews must run first because the layout parameters changed below belong to views it
        // looks up.
        initViews(context);
        this.filterSettings = filterSettings;
        this.showIntensity = showIntensity;
        this.thumbnailStyle = thumbnailStyle;

        // Caption styles need a taller strip, so the height depends on hasCaptionStyle, which
        // reads the thumbnailStyle assigned just above.
        if (hasCaptionStyle()) {
            thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.photo_editor_filter_menu_height_with_caption);
        } else {
            thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.photo_editor_filter_menu_height_without_caption);
        }

        // The loading placeholder, the thumbnail row and its scroll view get the same height, so
        // switching between the loading state and the list does not change the layout.
        final ViewGroup.LayoutParams pleaseWaitParams = pleaseWaitContainer.getLayoutParams();
        pleaseWaitParams.height = thumbnailHeight;
        pleaseWaitContainer.setLayoutParams(pleaseWaitParams);

        final ViewGroup.LayoutParams buttonsParams = buttonsContainer.getLayoutParams();
        buttonsParams.height = thumbnailHeight;
        buttonsContainer.setLayoutParams(buttonsParams);

        final ViewGroup.LayoutParams scrollParams = horizontalScrollView.getLayoutParams();
        scrollParams.height = thumbnailHeight;
        horizontalScrollView.setLayoutParams(scrollParams);
    }

    @Override
    public void setOnEditorActionListener(CropCallback resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The listener is detached while the progress is set, so a programmatic change is not reported
     * to intensityListener, and is then reattached.
     */
    private void setFilterIntensity(int filterIntensity) {
        intensitySeekBar.setOnSeekBarChangeListener(null);
        intensitySeekBar.setProgress(filterIntensity);
        intensitySeekBar.setOnSeekBarChangeListener(intensityListener);
    }

    /**
     * Stroke width of the selection border, used both when building thumbnails and when binding
     * their bitmaps.
     */
    private int getStrokeSize() {
        return getResources().getDimensionPixelSize(R.dimen.photo_editor_filter_selection_stroke_width);
    }

    // Saves the selected intensity to preferences
    public static void saveFilterIntensity(int filterIndex, int intensity) {
        Context context = BitmapUtils.appContext;
        SharedPreferences prefs = context.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("filter_" + filterIndex + "_intensity", intensity);
        editor.apply();
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-populate the thumbnails if the container has been emptied
        if (buttonsContainer != null && buttonsContainer.getChildCount() == 0
                && thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
            // After the first load beginThumbnailLoad returns at once because loadingStarted is
            // set, so in practice this only starts a load that was not started yet.
            post(this::beginThumbnailLoad);
        }
    }

    @Override public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases everything, and release cannot be undone, so a detached instance
        // cannot be shown again.
        release();
    }

    @Override
    public final boolean onBackPressed() {
        // Back is consumed only while cancel is visible and a listener exists;
        // showProcessingOverlay can hide cancel during processing, and after release cancelButton
        // is null, so in those cases false lets the caller handle back.
        if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE && resultListener != null) {
            cancel();
            return true;
        }
        return false;
    }

    @Override public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // Without a display bitmap the preview is derived from the source bitmap
            setSourceBitmaps(bitmap, null);
        }
    }

    // Sets the original sampled bitmap and a display-optimized bitmap for fast preview
    @Override
    public final void setSourceBitmaps(Bitmap originalSampledBitmap, Bitmap displayBitmap) {
        // After release previewImage is null, so the call does nothing.
        if (previewImage == null) return;
        this.originalBitmap = originalSampledBitmap;
        // The display bitmap, which may be null, is shown right away; prepareImages later replaces
        // it with the scaled preview.
        previewImage.setImageBitmap(displayBitmap);
        // Resizing and sharpening run on a separate plain thread, not on the executor, so they are
        // not queued behind filter work.
        new Thread(() -> prepareImages(displayBitmap, originalSampledBitmap)).start();
    }

    // Applies the LUT of the given item to the bitmap, blended by the intensity
    public final Bitmap applyLutFilter(ListItem item, Bitmap bitmap, float intensity) {
        if (bitmap == null || bitmap.isRecycled()) return null;

        if (item != null) {
            // Maps intensity 0..100 linearly to 0.2..1.0, so even 0 keeps some of the filter: 0
            // gives 0.2, 50 gives 0.6, 100 gives 1.0.
            float blendAlpha = (intensity / 100f) * 0.8f + 0.2f;

            try {
                // lutResId holds the raw resource id of a cube LUT. The stream is closed even when
                // parsing throws.
                InputStream lutStream = getResources().openRawResource(item.lutResId);
                Lut3D lutData;
                try {
                    lutData = LutEngine.parseCube(lutStream);
                } finally {
                    if (lutStream != null) lutStream.close();
                }
                // The whole cube is parsed again on each call; nothing is cached between calls.
                Bitmap filteredBitmap = LutEngine.applyLut(bitmap, lutData, blendAlpha);
                return filteredBitmap == null ? bitmap : filteredBitmap;
            } catch (IOException e) {
                return bitmap;
            }
        } else {
            return bitmap;
        }
    }

    // Shows the loading state once and schedules building of the filter thumbnails
    public final void beginThumbnailLoad() {
        // loadingStarted is set only after every guard passes, so an early call made before the
        // thumbnail source exists can succeed later when prepareImages calls again.
        if (!isAttachedToWindow() || released) return;
        if (buttonsContainer == null || horizontalScrollView == null
                || pleaseWaitContainer == null || loadingSpinner == null) return;
        if (thumbnailBitmap == null || thumbnailBitmap.isRecycled()) return;
        if (loadingStarted) return;
        loadingStarted = true;
        pleaseWaitContainer.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
        horizontalScrollView.setVisibility(View.INVISIBLE);
        // populateFilters runs in a later UI-thread message, after the loading state has been set.
        post(this::populateFilters);
    }

    // Checks if the current thumbnail style has captions
    public final boolean hasCaptionStyle() {
        // Seven of the styles carry captions; the rest show thumbnails only.
        return thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.ROUNDED_WITH_CAPTION_NO_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.ROUNDED_WITH_CAPTION_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE1_NO_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE1_GAP   ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2 ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_WITH_CAPTION_NO_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_WITH_CAPTION_GAP;
    }

    // Checks if the current thumbnail style has a gap
    public final boolean hasGapStyle() {
        // Six styles draw a gap between the thumbnail and its selection stroke.
        return thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.ROUNDED_NO_CAPTION_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_NO_CAPTION_GAP   ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.ROUNDED_WITH_CAPTION_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE1_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_NO_CAPTION_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_WITH_CAPTION_GAP;
    }

    // Selects the filter at the given index and updates preview with saved intensity
    public final void selectFilter(int selectedPosition) {
        // The index is persisted as last_filter_index so bindThumbnail can restore it the next
        // time the list is built.
        selectedIndex = selectedPosition;

        Context context = BitmapUtils.appContext;
        SharedPreferences prefs = context.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_filter_index", selectedPosition).apply();

        int savedIntensity = 100;
        // With intensity hidden the strength is forced to 100, which blendFilteredPreview turns
        // into full opacity; otherwise the per-filter value saved earlier is used, and a missing
        // key gives 100.
        if (showIntensity) {
            String key = "filter_" + selectedPosition + "_intensity";
            savedIntensity = prefs.contains(key) ? prefs.getInt(key, 100) : 100;
            intensityLayout.setVisibility(View.VISIBLE);
        } else {
            savedIntensity = 100;
            intensityLayout.setVisibility(View.GONE);
        }

        // The progress must be set before updateFilterPreview, because the blend step reads it
        // from the seek bar.
        setFilterIntensity(savedIntensity);
        updateFilterPreview();

        // Update caption colors and borders
        if (captionViews != null) {
            final Context ctx = getContext();
            if (ctx == null) return;

            // Keys run from 0 to n-1 as put by populateFilters, so position i here is filter i.
            for (int i = 0; i < captionViews.size(); i++) {
                final TextView captionView = captionViews.get(i);
                final BorderImageView thumbView = thumbnailViews.get(i);
                if (captionView == null || thumbView == null) continue;
                thumbView.setGapColor(ColorStateList.valueOf(
                        ContextCompat.getColor(ctx, R.color.photo_editor_background_secondary)));
                if (i == selectedIndex) {
                    // Selected state: text + background when captions visible, border always
                    if (hasCaptionStyle()) {
                        // In square style 2 the stroke takes the background colour and is
                        // therefore not seen; selection shows only through the caption's text and
                        // background colours.
                        if (thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2) {
                            captionView.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_filter_thumbnail_style2_selected_text_color));
                            captionView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.photo_editor_filter_thumbnail_style2_selected_text_background_color));
                            thumbView.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_background_secondary)));
                        } else {
                            captionView.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_filter_thumbnail_selected_text_color));
                            captionView.setBackgroundColor(Color.TRANSPARENT);
                            thumbView.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_filter_thumbnail_selected_border_color)));
                        }
                    } else {
                        // Without captions the border colour alone marks the selection.
                        thumbView.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_filter_thumbnail_selected_border_color)));
                    }
                } else {
                    if (hasCaptionStyle()) {
                        if (thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2) {
                            captionView.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_filter_thumbnail_style2_unselected_text_color));
                            captionView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.photo_editor_filter_thumbnail_style2_unselected_text_background_color));
                            thumbView.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_background_secondary)));
                        } else {
                            captionView.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_filter_thumbnail_unselected_text_color));
                            captionView.setBackgroundColor(Color.TRANSPARENT);
                            thumbView.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_background_secondary)));
                        }
                    } else {
                        thumbView.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.photo_editor_background_secondary)));
                    }
                }
            }
        }
    }

    // Applies the selected filter to the preview on the executor and blends the result in on the UI thread
    public final void updateFilterPreview() {
        // No preview is made until prepareImages has stored scaledBitmap and populateFilters has
        // filled lutEntries, and none for an out-of-range index.
        if (scaledBitmap == null || scaledBitmap.isRecycled() || lutEntries == null
                || selectedIndex < 0 || selectedIndex >= lutEntries.size()) return;
        // If filter A is tapped and then filter B, A gets id 1 and B id 2; when A's result arrives
        // the counter is 2, so A's bitmap goes to the discard branch.
        final int requestId = requestCounter.incrementAndGet();
        // Capture everything before thread starts
        final ListItem itemToProcess = lutEntries.get(selectedIndex);
        final Bitmap processingBitmap = scaledBitmap;
        // The executor is read into a local because release nulls the field; the task checks this
        // same reference for shutdown.
        final ExecutorService poolRef = executor;
        if (poolRef == null || poolRef.isShutdown()) return;

        poolRef.execute(() -> {
            if (released || poolRef.isShutdown() || Thread.currentThread().isInterrupted()) return;

            // Filtering is always at full strength; the seek bar strength is applied afterwards by
            // blendFilteredPreview.
            Bitmap filteredResult = itemToProcess != null ? applyLutFilter(itemToProcess, processingBitmap, 100f) : processingBitmap;

            // Back on main thread - update UI
            post(() -> {
                if (released) return;
                if (requestId == requestCounter.get()) {
                    final Bitmap old = filteredBitmap;
                    filteredBitmap = filteredResult;
                    // The old result is recycled only if it is not scaledBitmap, because
                    // applyLutFilter can return its input unchanged.
                    if (old != null && old != filteredResult && !old.isRecycled() && old != scaledBitmap) {
                        try { old.recycle(); } catch (Throwable ignored) {}
                    }
                    blendFilteredPreview();
                } else {
                    // A stale result is discarded unless it is the input bitmap itself, which is
                    // still the live preview base.
                    if (filteredResult != null && filteredResult != processingBitmap && !filteredResult.isRecycled()) {
                        filteredResult.recycle();
                    }
                }
            });
        });
    }

    // Scrolls the filter list horizontally to center the selected filter
    public final void scrollToFilter(int filterIndex) {
        if (horizontalScrollView == null || buttonsContainer == null || released) return;
        // Posted to the scroll view so the child positions are read in a later message rather than
        // immediately.
        horizontalScrollView.post(() -> {
            if (released) return;
            final View selectedView = buttonsContainer.getChildAt(filterIndex);
            if (selectedView == null) return;
            final int viewLeft = selectedView.getLeft();
            final int viewCenterX = viewLeft + selectedView.getWidth() / 2;
            // The target centres the child. Example: child left 400, width 100, viewport 300 gives
            // centre 450 and target 300; in LTR with edgePadding 9 and left padding 12 it becomes
            // 300 + round(4.5 + 6) = 311.
            int targetScroll = viewCenterX - (horizontalScrollView.getWidth() / 2);
            final int leftPadding = selectedView.getPaddingLeft();
            final int rightPadding = selectedView.getPaddingRight();
            final boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_RTL;
            if (isRtl) {
                targetScroll -= Math.round((rightPadding / 2f) - (edgePadding / 2f));
            } else {
                targetScroll += Math.round((edgePadding / 2f) + (leftPadding / 2f));
            }
            // The target is clamped to 0..(content width - viewport width + edgePadding), so the
            // first and last items do not scroll past the ends.
            if (targetScroll < 0) targetScroll = 0;
            final int maxScroll = buttonsContainer.getWidth() - horizontalScrollView.getWidth() + edgePadding;
            if (targetScroll > maxScroll) targetScroll = maxScroll;
            horizontalScrollView.smoothScrollTo(targetScroll, 0);
        });
    }

    // Initializes and populates the filter list
    public final void populateFilters() {
        if (released) return;
        // The thirty entries are built once; later calls reuse the same list and the labels
        // already merged into it.
        if (lutEntries == null) {
            lutEntries = new ArrayList<>();
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_1));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_2));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_3));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_4));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_5));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_6));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_7));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_8));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_9));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_10));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_11));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_12));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_13));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_14));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_15));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_16));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_17));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_18));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_19));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_20));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_21));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_22));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_23));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_24));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_25));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_26));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_27));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_28));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_29));
            lutEntries.add(new ListItem(R.raw.photo_editor_lut_30));

            // Merge configurable labels and visibility if provided
            if (filterSettings != null) {
                List<FilterSetting> list = filterSettings.getEntries();
                // Settings are applied by position and only when the counts match exactly;
                // otherwise every entry keeps its ListItem defaults. Null settings are skipped.
                if (list != null && lutEntries.size() == list.size()) {
                    for (int i = 0; i < list.size(); i++) {
                        FilterSetting s = list.get(i);
                        if (s == null) continue;
                        ListItem item = lutEntries.get(i);
                        if (item != null) {
                            item.label = s.getTitle();
                            item.visible = s.isVisible();
                        }
                    }
                }
            }
        }

        // Prepare container
        buttonsContainer.setClipToPadding(false);
        // Clipping is turned off so children may draw outside their bounds and into the padding.
        buttonsContainer.setClipChildren(false);
        horizontalScrollView.setClipToPadding(false);
        horizontalScrollView.setClipChildren(false);

        final Context ctx = getContext();
        if (ctx == null) return;

        // Context-dependent values (once)
        final Resources resources = ctx.getResources();
        final boolean hasCaption = hasCaptionStyle();
        final boolean isRounded = (thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.ROUNDED_NO_CAPTION_NO_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.ROUNDED_NO_CAPTION_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.ROUNDED_WITH_CAPTION_NO_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.ROUNDED_WITH_CAPTION_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_NO_CAPTION_NO_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_NO_CAPTION_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_WITH_CAPTION_NO_GAP ||
                thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_WITH_CAPTION_GAP);
        // Rebuilding removes the old children; the index maps are overwritten entry by entry
        // below.
        buttonsContainer.removeAllViews();
        buttonsContainer.setVisibility(View.INVISIBLE);


        final int numFilters = lutEntries.size();
        // With no entries the loading state ends at once and bindThumbnail never runs, so the OK
        // and cancel buttons stay disabled.
        if (numFilters == 0) {
            pleaseWaitContainer.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.GONE);
            horizontalScrollView.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
            return;
        }
        // Shared by every bindThumbnail call of this pass; the call that brings it to numFilters
        // ends the loading state.
        final AtomicInteger completedCount = new AtomicInteger(0);

        // Prepare collections
        final List<BorderImageView> createdImageViews = new ArrayList<>(numFilters);
        final List<TextView> createdCaptions = new ArrayList<>(numFilters);

        // Layout constants
        final int padding = hasCaption ? resources.getDimensionPixelSize(R.dimen.photo_editor_filter_thumbnail_padding_with_caption) : resources.getDimensionPixelSize(R.dimen.photo_editor_filter_thumbnail_padding_without_caption);
        final int captionHeight = resources.getDimensionPixelSize(R.dimen.photo_editor_filter_thumbnail_caption_height);
        final int strokeSize = getStrokeSize();

        // Prepare size and padding for buttons container
        // With captions, only square style 2 gets bottom padding
        if (hasCaption) {
            int bottomPadding = (thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2) ? padding : 0;
            buttonsContainer.setPadding(padding, padding, padding, bottomPadding);
            // With captions the caption height and one padding are taken off, without captions two
            // paddings. Example: height 100, caption 20, padding 8 gives 72 with captions and 84
            // without.
            thumbnailSize = thumbnailHeight - captionHeight - padding;
        } else {
            thumbnailSize = thumbnailHeight - (padding * 2);
            buttonsContainer.setPadding(padding, padding, padding, padding);
        }

        // Prepare padding for edges to start and end
        edgePadding = BitmapUtils.dpToPx(3.0f, context);
        // The extra edge padding goes on the end side of the list: left in RTL, right in LTR.
        final boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_RTL;
        if (isRtl) {
            horizontalScrollView.setPadding(edgePadding, 0, 0, 0);
        } else {
            horizontalScrollView.setPadding(0, 0, edgePadding, 0);
        }

        // Disable edge fading to avoid dimmed ends
        horizontalScrollView.setHorizontalFadingEdgeEnabled(false);
        horizontalScrollView.setFadingEdgeLength(0);
        horizontalScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Build views for each filter
        boolean seenVisibleItem = false;
        for (int i = 0; i < numFilters; i++) {
            final ListItem item = lutEntries.get(i);
            // True only for the first entry that is not hidden; null entries count as visible.
            // Example: if entries 0 and 1 are hidden, entry 2 gets no leading gap.
            boolean isFirstVisible = !((item != null && !item.visible) || seenVisibleItem);
            if (isFirstVisible) seenVisibleItem = true;
            final LinearLayout container = new LinearLayout(ctx);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);

            final LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Gap between thumbnails, reduced by the selection stroke except for square style 2
            int adjustedPadding = padding - strokeSize;
            if (thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2) {
                adjustedPadding = padding;
            }
            if (adjustedPadding < 0) adjustedPadding = 0;
            final boolean isRtlForGaps = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_RTL;
            // The gap is placed on the side facing the previous item, which is the right side in
            // RTL.
            if (isFirstVisible) {
                // The first visible item gets no leading gap
                container.setPadding(0, 0, 0, 0);
            } else if (isRtlForGaps) {
                container.setPadding(0, 0, adjustedPadding, 0);
            } else {
                container.setPadding(adjustedPadding, 0, 0, 0);
            }
            container.setLayoutParams(containerParams);


            // Thumbnail image with selection stroke overlay
            final BorderImageView thumb = new BorderImageView(ctx);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
            // Transparent background so images don't get gray-tinted at selection edges
            thumb.setBackgroundColor(Color.TRANSPARENT);
            // Configure selection rendering cheaply
            final int selectionPadding;
            // Square style 2 draws neither stroke nor gap
            if (hasCaption && thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2) {
                thumb.strokeWidth = 0;
                thumb.gapWidth = 0;
                thumb.invalidate();
                // No stroke or gap means the image can fill the whole view.
                selectionPadding = 0;
            } else {
                // Paint gap only when the style requires it; otherwise gap stays transparent
                final int gapWidth = hasGapStyle() ? Math.max(0, getResources().getDimensionPixelSize(R.dimen.photo_editor_filter_selection_gap_width)) : 0;
                thumb.strokeWidth = Math.max(0, strokeSize);
                thumb.gapWidth = Math.max(0, gapWidth);
                thumb.invalidate();
                // This padding covers the stroke only; bindThumbnail widens it to stroke plus gap
                // once the bitmap is bound.
                selectionPadding = strokeSize;
            }

            // Prepare padding for selection stroke
            thumb.setPaddingRelative(selectionPadding, selectionPadding, selectionPadding, selectionPadding);


            // Circle styles are fully round, rounded styles use a corner radius and square styles
            // use radius 0.
            if (isRounded) {
                // Circle styles are fully round, rounded styles use a corner radius
                if (thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_NO_CAPTION_NO_GAP ||
                        thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_NO_CAPTION_GAP ||
                        thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_WITH_CAPTION_NO_GAP ||
                        thumbnailStyle == PhotoEditorView.FilterThumbnailStyle.CIRCLE_WITH_CAPTION_GAP) {
                    thumb.setCircle(true);
                } else {
                    thumb.setCircle(false);
                    thumb.setCornerRadius(resources.getDimensionPixelSize(R.dimen.photo_editor_filter_thumbnail_corner_radius));
                }
            } else {
                thumb.setCircle(false);
                thumb.setCornerRadius(0);
            }


            // Caption label (optional)
            final TextView caption;
            {
                // A caption view is built even when captions are hidden, so every index has an
                // entry in captionViews for selectFilter and bindThumbnail.
                final FrameLayout overlayContainer = new FrameLayout(ctx);
                final LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                overlayContainer.setBackgroundColor(Color.TRANSPARENT);


                if (thumbnailStyle != PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2) {
                    if (hasGapStyle()) {
                        // A negative top margin pulls the caption up over the stroke: with stroke
                        // 6 it is -4 in gap styles (round 3.6) and -3 otherwise.
                        overlayParams.topMargin = -Math.round(strokeSize * 0.6f);
                    } else {
                        overlayParams.topMargin = -Math.round(strokeSize * 0.5f);
                    }
                }
                overlayContainer.setLayoutParams(overlayParams);

                final TextView captionTextView = new TextView(ctx);
                captionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.photo_editor_filter_thumbnail_caption_text_size));

                captionTextView.setBackgroundColor(Color.TRANSPARENT);
                captionTextView.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_text_color));
                captionTextView.setGravity(Gravity.CENTER);
                captionTextView.setIncludeFontPadding(false);
                captionTextView.setMaxLines(1);
                captionTextView.setEllipsize(TextUtils.TruncateAt.END);

                final FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewParams.gravity = Gravity.CENTER;
                captionTextView.setLayoutParams(textViewParams);
                captionTextView.setHeight(captionHeight);
                caption = captionTextView;

                overlayContainer.addView(caption);
                overlayContainer.setVisibility(hasCaption ? View.VISIBLE : View.GONE);
                container.addView(thumb);
                container.addView(overlayContainer);
            }


            // Interactions
            final int filterIndex = i;
            // Each listener captures its own index, so a tap selects the matching entry.
            container.setOnClickListener(v -> selectFilter(filterIndex));

            createdImageViews.add(thumb);
            createdCaptions.add(caption);

            buttonsContainer.addView(container);
            // Hidden entries are still added, only as GONE, so child index and filter index stay
            // equal for scrollToFilter and the index maps.
            if (item != null && !item.visible) {
                container.setVisibility(View.GONE);
            }
        }

        // Index the created views for later selection updates
        for (int i = 0; i < numFilters; i++) {
            if (thumbnailViews != null) thumbnailViews.put(i, createdImageViews.get(i));
            if (captionViews != null) captionViews.put(i, createdCaptions.get(i));
        }

        // Generate filter thumbnails in the background; the loading state ends once all are bound
        final ExecutorService poolRef = executor;
        // One task per filter is queued in order on the single-thread executor, and each posts its
        // result to bindThumbnail; if the executor is gone the loading state ends here and the
        // thumbnails stay empty.
        if (poolRef != null && !poolRef.isShutdown()) {
            for (int i = 0; i < numFilters; i++) {
                final ListItem item = lutEntries.get(i);
                final int index = i;
                poolRef.execute(() -> {
                    if (released || poolRef.isShutdown() || Thread.currentThread().isInterrupted()) return;
                    // The thumbnail source is read when the task runs, not when it is queued.
                    final Bitmap base = thumbnailBitmap;
                    final Bitmap filtered = item != null ? applyLutFilter(item, base, 100f) : base;
                    String captionText;
                    // Entries without a label get their 1-based position, so index 0 shows "1".
                    if (item != null && item.label != null && !item.label.isEmpty()) {
                        captionText = item.label;
                    } else {
                        captionText = String.valueOf(index + 1);
                    }
                    post(() -> bindThumbnail(createdImageViews, index, createdCaptions, filtered, captionText, completedCount, numFilters, isRtl));
                });
            }
            // The loading state is not ended here; the last bindThumbnail call ends it.
            return;
        }
        if (pleaseWaitContainer != null) pleaseWaitContainer.setVisibility(View.GONE);
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
        if (horizontalScrollView != null) horizontalScrollView.setVisibility(View.VISIBLE);
        if (buttonsContainer != null) buttonsContainer.setVisibility(View.VISIBLE);
    }

    public final void bindThumbnail(List<BorderImageView> targetImageViews,
                               int index,
                               List<TextView> targetCaptionViews,
                               Bitmap filtered,
                               String captionText,
                               AtomicInteger completedCount,
                               int totalFilters,
                               boolean isRtl) {
        // Runs on the UI thread. The completion count goes up even when the filtered bitmap is
        // null or recycled, so one failed thumbnail does not keep the list hidden.
        if (released) return;
        final BorderImageView iv = targetImageViews.get(index);
        final TextView cap = targetCaptionViews.get(index);
        if (iv != null && filtered != null && !filtered.isRecycled()) {
            final int strokeSize = getStrokeSize();
            final int gapWidth = hasGapStyle() ? Math.max(0, getResources().getDimensionPixelSize(R.dimen.photo_editor_filter_selection_gap_width)) : 0;
            // Stroke plus gap, which is wider than the stroke-only padding set in populateFilters
            // for gap styles.
            final int selectionPadding = strokeSize + gapWidth;
            // Only update padding if something changed and not square_with_caption_style2
            if (thumbnailStyle != PhotoEditorView.FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2 &&
                (iv.getPaddingLeft() != selectionPadding || iv.getPaddingTop() != selectionPadding || iv.getPaddingRight() != selectionPadding || iv.getPaddingBottom() != selectionPadding)) {
                iv.setPaddingRelative(selectionPadding, selectionPadding, selectionPadding, selectionPadding);
            }
            iv.setImageBitmap(filtered);
        }
        // Set caption text
        cap.setText(captionText);

        // One-time finalization when all thumbnails are ready
        if (completedCount.incrementAndGet() == totalFilters) {
            SharedPreferences prefs = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
            int lastSelectedIndex = prefs.getInt("last_filter_index", 0);
            // A stored index outside the current list falls back to 0.
            if (lastSelectedIndex < 0 || lastSelectedIndex >= totalFilters) lastSelectedIndex = 0;

            // If the last selected item is hidden, pick first visible
            ListItem li = lutEntries.get(lastSelectedIndex);
            // If the saved entry is hidden, the first visible or null entry is chosen; if every
            // entry is hidden the index stays 0.
            if (li != null && !li.visible) {
               lastSelectedIndex = 0;
               for (int i = 0; i < totalFilters; i++) {
                   ListItem it = lutEntries.get(i);
                   if (it == null || it.visible) { lastSelectedIndex = i; break; }
               }
            }

            // Start at the far end of the list in RTL layouts, at the start otherwise
            final View scrollContent = horizontalScrollView.getChildAt(0);
            if (scrollContent != null) {
                // RTL starts at the far end: content 2000 wide in a 400 viewport scrolls to 1600,
                // while LTR scrolls to 0.
                int startScroll = Math.max(0, scrollContent.getWidth() - horizontalScrollView.getWidth());
                if (!isRtl) startScroll = 0;
                horizontalScrollView.scrollTo(startScroll, 0);
            }

            // selectFilter also produces the first preview, since it calls updateFilterPreview.
            selectFilter(lastSelectedIndex);
            scrollToFilter(lastSelectedIndex);
            horizontalScrollView.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
            pleaseWaitContainer.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.GONE);
            showOriginalButton.setVisibility(View.VISIBLE);
            // OK and cancel were disabled in initViews until all thumbnails were bound.
            cancelButton.setEnabled(true);
            okButton.setEnabled(true);

            // Layout and redraw of the list are requested again on the next animation frame, after
            // it has become visible.
            buttonsContainer.postOnAnimation(() -> {
                if (released) return;
                if (buttonsContainer != null) { buttonsContainer.requestLayout(); buttonsContainer.postInvalidateOnAnimation(); }
                if (horizontalScrollView != null) { horizontalScrollView.requestLayout(); horizontalScrollView.postInvalidateOnAnimation(); }
            });
        }
    }

    /**
     * Called by the constructor before any other field is used; the views found here are the ones
     * later nulled by release.
     */
    public final void initViews(final Context ctx) {
        inflate(ctx, R.layout.view_photo_editor_tool_filter, this);

        imageContainer = findViewById(R.id.photo_editor_filter_tool_image_container);
        previewImage = new ZoomImageView(ctx, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        imageContainer.addView(previewImage, params);
        showOriginalButton = findViewById(R.id.photo_editor_filter_tool_show_original_image_button);

        showOriginalButton.setVisibility(View.GONE);
        // While the button is held, the unfiltered scaledBitmap is shown; when it is released the
        // earlier drawable comes back. With no preview, false is returned and the touch is not
        // consumed.
        showOriginalButton.setOnTouchListener((v, event) -> {
            if (scaledBitmap == null || scaledBitmap.isRecycled()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setPressed(true);
                    restoreDrawable = previewImage.getDrawable();
                    if (restoreDrawable instanceof BitmapDrawable) {
                        Bitmap currentBitmap = ((BitmapDrawable) restoreDrawable).getBitmap();
                        // If the preview already shows scaledBitmap there is nothing to swap, so
                        // nothing is saved for restoring.
                        if (!currentBitmap.equals(scaledBitmap)) {
                            previewImage.setImageBitmap(scaledBitmap);
                        } else {
                            restoreDrawable = null;
                        }
                    } else {
                        restoreDrawable = null;
                    }
                    return true;
                }
                // Up, cancel and outside all end the press in the same way, so an interrupted
                // gesture still restores the filtered view.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    v.setPressed(false);
                    if (restoreDrawable != null) {
                        previewImage.setImageDrawable(restoreDrawable);
                        restoreDrawable = null;
                    }
                    return true;
                }
            }
            return false;
        });

        setBackgroundColor(ContextCompat.getColor(ctx, R.color.photo_editor_background_primary));

        titleView = findViewById(R.id.photo_editor_filter_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_filter_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_filter_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_filter_tool_dimming_view);
        pleaseWaitContainer = findViewById(R.id.photo_editor_filter_tool_please_wait_container);
        loadingSpinner = findViewById(R.id.photo_editor_filter_tool_loading_spinner);
        horizontalScrollView = findViewById(R.id.photo_editor_filter_tool_horizontal_scroll_view);
        buttonsContainer = findViewById(R.id.photo_editor_filter_tool_buttons_container);
        // The listener is created once and reused by setFilterIntensity whenever it reattaches it.
        intensityListener = new SeekListener(this);

        // Intensity controls
        intensityLayout = findViewById(R.id.photo_editor_filter_tool_intensity_linear_layout);
        // Hidden until selectFilter shows it, and only when showIntensity is true.
        intensityLayout.setVisibility(View.GONE);

        intensitySeekBar = findViewById(R.id.photo_editor_filter_tool_intensity_bar);
        // The range 0..100 matches the intensity/100 scale used by applyLutFilter and
        // blendFilteredPreview.
        intensitySeekBar.setMax(100);
        intensitySeekBar.setProgress(100);
        intensitySeekBar.setOnSeekBarChangeListener(intensityListener);

        // Themed SeekBar for better visibility
        intensitySeekBar.setProgressTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));
        intensitySeekBar.setThumbTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, R.color.photo_editor_seekbar_color)));

        okButton = findViewById(R.id.photo_editor_filter_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_filter_tool_cancel_button);

        okButton.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_button_cancel_color));

        // Disable bottom buttons until thumbnails are ready
        cancelButton.setEnabled(false);
        okButton.setEnabled(false);

        // After a short fade, OK shows the processing overlay, drops the preview bitmaps, then
        // filters the full image on the executor and delivers the result on the UI thread before
        // releasing.
        okButton.setOnClickListener(v -> {
            // Disable all user interactions while processing
            if (desktopContainer != null) desktopContainer.setEnabled(false);

            // Subtle visual feedback on OK
            ViewFadeHelper.fadeView(v, 0.3f, 150L, () -> {
                // Show dimming and, for large images, the progress bar during processing
                final boolean isLargeImage = ((originalBitmap != null) && (originalBitmap.getWidth() > 2500 || originalBitmap.getHeight() > 2500));
                showProcessingOverlay(isLargeImage);

                // Drop preview references early to reduce memory pressure
                filteredBitmap = null;
                blendCanvas = null;
                blendBitmap = null;
                BitmapUtils.runGc();

                // Run heavy work in background thread
                final ListItem selectedLutItem = lutEntries.get(selectedIndex);
                // The strength is read on the UI thread before the task is queued, so the task
                // does not touch the seek bar.
                final int filterIntensity = intensitySeekBar.getProgress();
                ExecutorService poolRef = executor;
                if (poolRef == null || poolRef.isShutdown()) return;
                // Because the executor runs one task at a time, this starts only after any preview
                // or thumbnail tasks queued before it.
                poolRef.execute(() -> {
                    if (released) return;
                    // Core processing executed off the main thread
                    final Bitmap resultBitmap = applyLutFilter(selectedLutItem, originalBitmap, filterIntensity);
                    if (released || resultBitmap == null) return;
                    // The second bitmap given to onDone is a copy resized to at most 2500 and
                    // sharpened by resizeAndSharpen.
                    final Bitmap sampleBitmap = BitmapUtils.resizeAndSharpen(resultBitmap, 2500, true);
                    if (released) return;
                    // Marshal results back to the main thread before invoking callbacks
                    post(() -> {
                        if (released) return;
                        if (resultListener != null) {
                            resultListener.onDone(resultBitmap, sampleBitmap);
                        }
                        // The panel is released right after the result is delivered.
                        release();
                    });
                });
            });
        });

        // Cancel waits for the same short fade as OK before it notifies the listener.
        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel));

    }

    public final void cancel() {
        // The listener is notified before release clears it.
        if (resultListener != null) {
            resultListener.onCancel();
        }
        release();
    }

    public final void release() {
        // A second call returns at once, so cancel, OK, back and detach can all lead here without
        // clearing twice.
        if (released) return;
        released = true;
        if (previewImage != null) previewImage.setImageDrawable(null);
        if (imageContainer != null) {
            imageContainer.removeAllViews();
        }
        if (buttonsContainer != null) {
            List<ImageView> imagesToClear = new ArrayList<>();
            // Drawables are removed from every thumbnail ImageView before the children are
            // detached.
            BitmapUtils.collectImageViews(buttonsContainer, imagesToClear);
            for (ImageView iv : imagesToClear) {
                iv.setImageDrawable(null);
            }
            buttonsContainer.removeAllViews();
            imagesToClear.clear();
        }
        if (thumbnailViews != null) thumbnailViews.clear();
        if (captionViews != null) captionViews.clear();
        if (lutEntries != null) lutEntries.clear();
        if (showOriginalButton != null) { showOriginalButton.setOnTouchListener(null); showOriginalButton.setImageDrawable(null); }
        if (intensitySeekBar != null) intensitySeekBar.setOnSeekBarChangeListener(null);
        if (okButton != null) okButton.setOnClickListener(null);
        if (cancelButton != null) cancelButton.setOnClickListener(null);
        // shutdownNow discards queued tasks and interrupts the running one; running tasks also
        // stop at their next released check.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        titleView = null; okButton = null; cancelButton = null; desktopContainer = null; progressBar = null; dimmingView = null; imageContainer = null; previewImage = null; showOriginalButton = null; pleaseWaitContainer = null; loadingSpinner = null; horizontalScrollView = null; buttonsContainer = null; intensityLayout = null; intensitySeekBar = null; originalBitmap = null; scaledBitmap = null; restoreDrawable = null; filteredBitmap = null; blendBitmap = null; thumbnailBitmap = null; lutEntries = null; filterSettings = null; thumbnailViews = null; captionViews = null; intensityListener = null; executor = null; blendCanvas = null;
        resultListener = null;
        BitmapUtils.runGc();
    }

    // Blends filteredBitmap over scaledBitmap using intensity-driven alpha
    public final void blendFilteredPreview() {
        // Without a filtered result the plain preview is shown.
        if (scaledBitmap == null || scaledBitmap.isRecycled()) return;
        if (filteredBitmap == null || filteredBitmap.isRecycled()) {
            previewImage.setImageBitmap(scaledBitmap);
            restoreDrawable = null;
            return;
        }

        // Example: progress 50 gives 0.6 and a paint alpha of int(0.6 * 255) = 153; progress 0
        // gives 0.2 and alpha 51; progress 100 gives 255.
        final float blendAlpha = (intensitySeekBar.getProgress() / 100f) * 0.8f + 0.2f;

        Bitmap base = scaledBitmap;
        Bitmap top = filteredBitmap;
        // The layers must have the same size because both are drawn at the origin; if they differ,
        // the unfiltered base is shown.
        if (base == null || top == null || base.isRecycled() || top.isRecycled() || base.getWidth() != top.getWidth() || base.getHeight() != top.getHeight()) {
            previewImage.setImageBitmap(base);
            restoreDrawable = null;
            return;
        }

        // The output bitmap and its canvas are reused across blends and rebuilt only when the size
        // changes or the bitmap was recycled.
        if (blendBitmap == null || blendBitmap.isRecycled() || blendBitmap.getWidth() != base.getWidth() || blendBitmap.getHeight() != base.getHeight()) {
            blendBitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
            blendBitmap.setDensity(base.getDensity());
            blendCanvas = new Canvas(blendBitmap);
        } else if (blendCanvas == null) {
            blendCanvas = new Canvas(blendBitmap);
        }

        // The base is drawn at full opacity, then the filtered layer on top at the seek bar alpha.
        blendCanvas.drawBitmap(base, 0, 0, null);

        int alpha = (int) (Math.max(0f, Math.min(1f, blendAlpha)) * 255f);
        blendPaint.setAlpha(alpha);
        blendCanvas.drawBitmap(top, 0, 0, blendPaint);

        // restoreDrawable is cleared because the preview has just been replaced.
        previewImage.setImageBitmap(blendBitmap);
        restoreDrawable = null;
    }

    public final void showProcessingOverlay(boolean isLargeImage) {
            // Dims the screen with a colour whose alpha comes from a fraction resource.
            if (desktopContainer != null) {
                final float alpha = getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
                dimmingView.setBackgroundColor(BitmapUtils.withAlpha(alpha, ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color)));
                dimmingView.setVisibility(View.VISIBLE);
            }

            // Hide title and buttons, show progress bar
            if (isLargeImage && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3f)) {
                if (okButton != null) okButton.setVisibility(View.INVISIBLE);
                if (cancelButton != null) cancelButton.setVisibility(View.INVISIBLE);
                if (titleView != null) titleView.setVisibility(View.INVISIBLE);
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }
    }

    // Prepares and creates temporary resized and sharpened bitmaps for preview and thumbnails
    public final void prepareImages(Bitmap sampleBitmap, Bitmap sourceBitmap) {

        // Create resized and sharpened version of main preview
        int previewMaxDimension = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? ((BitmapUtils.getTotalMemoryGb() >= 2.5) ? 2500 : 1200) : 1200;
        final Bitmap scaledBitmap;
        if (sampleBitmap != null) {
            scaledBitmap = (sampleBitmap.getWidth() > previewMaxDimension || sampleBitmap.getHeight() > previewMaxDimension)
                    ? BitmapUtils.resizeAndSharpen(sampleBitmap, previewMaxDimension, false)
                    : sampleBitmap;
        } else {
            // With no display bitmap the preview is made from the full source bitmap.
            scaledBitmap = BitmapUtils.resizeAndSharpen(sourceBitmap, previewMaxDimension, true);
        }

        // Calculate thumbnail size
        final int thumbnailSize = Math.round(thumbnailHeight * 0.8f);

        // Create square-cropped version for thumbnails
        final int scaledBitmapWidth = scaledBitmap.getWidth();
        final int scaledBitmapHeight = scaledBitmap.getHeight();
        // Centre square crop: 1200x900 gives a side of 900 at x = 150, y = 0.
        int minDimension = Math.min(scaledBitmapWidth, scaledBitmapHeight);
        int x = (scaledBitmapWidth - minDimension) / 2;
        int y = (scaledBitmapHeight - minDimension) / 2;
        Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, x, y, minDimension, minDimension);
        croppedBitmap.setDensity(scaledBitmap.getDensity());

        // Scale cropped bitmap to thumbnail size and sharpen
        Bitmap resizedForThumbnail = BitmapUtils.resizeAndSharpen(croppedBitmap, thumbnailSize, false);
        Bitmap thumbnailBitmap = SharpnessProcessingGL.sharpen(resizedForThumbnail, 1.0f, 1.0f);
        // The width is forced to exactly thumbnailSize after resizing and sharpening.
        if (thumbnailBitmap.getWidth() != thumbnailSize) {
            thumbnailBitmap = BitmapUtils.resizeWithFallback(thumbnailBitmap, thumbnailSize, thumbnailSize);
        }

        // Update UI on main thread - now lightweight since everything is prepared
        final ZoomImageView view = previewImage;
        if (view != null && !released) {
            final Bitmap finalThumbnail = thumbnailBitmap;
            // The fields are assigned only on the UI thread, so UI code never sees half-prepared
            // bitmaps; beginThumbnailLoad can go ahead now because thumbnailBitmap is set.
            view.post(() -> {
                if (released) return;
                // Set the preview image (already scaled and sharpened)
                previewImage.setImageBitmap(scaledBitmap);
                // Store main preview reference for performance
                this.scaledBitmap = scaledBitmap;
                // Store thumbnail image
                this.thumbnailBitmap = finalThumbnail;
                // Clear any existing filtered bitmap
                filteredBitmap = null;
                blendBitmap = null;
                beginThumbnailLoad();
            });
        }
    }
}
