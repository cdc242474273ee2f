/*
 * Holds editor configuration, filled in by the setters, until the view is attached to a window. On
 * attach it builds a full-size PhotoEditorToolsView inside the inflated root layout and hands it
 * the image and every setting. When the tools view reports done or cancel, the result goes to
 * OnEditorActionListener and release tears everything down. Detaching also releases. Because
 * isReleased never resets, each instance shows the editor at most once, and setImageBitmap and the
 * setters must come before attach.
 */
package com.allario.photoeditor.api;

import app.crop.BitmapUtils;
import app.crop.CropCallback;
import app.crop.PhotoEditorToolsView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoEditorView extends RelativeLayout {

    /** Thumbnail visual style for filters in filter tool */
    public enum FilterThumbnailStyle {
        ROUNDED_NO_CAPTION_NO_GAP,
        ROUNDED_NO_CAPTION_GAP,
        CIRCLE_NO_CAPTION_NO_GAP,
        CIRCLE_NO_CAPTION_GAP,
        SQUARE_NO_CAPTION_NO_GAP,
        SQUARE_NO_CAPTION_GAP,
        ROUNDED_WITH_CAPTION_NO_GAP,
        ROUNDED_WITH_CAPTION_GAP,
        CIRCLE_WITH_CAPTION_NO_GAP,
        CIRCLE_WITH_CAPTION_GAP,
        SQUARE_WITH_CAPTION_STYLE1_NO_GAP,
        SQUARE_WITH_CAPTION_STYLE1_GAP,
        SQUARE_WITH_CAPTION_STYLE2
    }

    /** Editing tools available in the photo editor. */
    public enum Tool {
        /** Apply a color filter. */
        FILTER,
        /** Adjust overall brightness of the image. */
        BRIGHTNESS,
        /** Adjust contrast (difference between light and dark areas). */
        CONTRAST,
        /** Apply a vignette effect (darkened edges). */
        VIGNETTE,
        /** Flip the image. */
        FLIP,
        /** Crop the image to a specific region or aspect ratio. */
        CROP,
        ROTATE,
        SATURATION,
        COLORS,
        SHARPEN,
        WARMTH,
        TONE_CURVE,
        DRAW,
        /** Add and edit stickers on the image. */
        STICKER,
        /** Add and style text on the image. */
        TEXT
    }

    /**
     * onError fires only when startup fails in showToolsView; each of the three callbacks is
     * followed by release, so the view is unusable afterwards.
     */
    public interface OnEditorActionListener{
        void onDone(Bitmap image);
        void onCancel();
        void onError(String errorMessage);
    }

    private boolean filterIntensityAdjustable = true;
    private FilterThumbnailStyle filterThumbnailStyle = FilterThumbnailStyle.SQUARE_WITH_CAPTION_STYLE2;
    private boolean showExitConfirmationMessage = true;
    private PhotoEditorToolsView photoEditorToolsView;
    private OnEditorActionListener editorActionListener;
    private List<AspectRatioOption> aspectRatioOptions;
    /**
     * Defaults to every Tool in enum declaration order; setTools replaces the list only with a
     * non-empty one.
     */
    private List<Tool> tools = new ArrayList<>(Arrays.asList(Tool .values()));
    private int[] customStickerResourceIds;
    private int[] fontNameResIds;
    private int[] fontResIds;
    private FilterSettings filterSettings;
    private Bitmap image;
    private RelativeLayout rootLayout;
    private String licenseKey;
    /**
     * One-way flag that makes release run once and stops showToolsView from rebuilding after
     * teardown.
     */
    private boolean isReleased = false;

    public PhotoEditorView(Context context) {
        super(context);
        init(context);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.view_photo_editor, this);
        PhotoEditorInfo.logVersion();

        rootLayout = findViewById(R.id.photo_editor_view_rootLayout);
        // Background is the overlay color with its alpha taken from a fraction resource, read with
        // base 1 so the raw fraction is used.
        setBackgroundColor(BitmapUtils.withAlpha(
                getResources().getFraction(R.fraction.photo_editor_overlay_alpha_opening, 1, 1),
                ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_opening_color)));
    }

    /**
     * Idempotent teardown shared by the done, cancel, error and detach paths.
     */
    private void release() {
        if (isReleased) return;
        isReleased = true;

        // These lists are the same instances passed to the tools view, so clearing them empties
        // them for anything still holding them.
        if (aspectRatioOptions != null) aspectRatioOptions.clear();
        if (tools != null) tools.clear();

        // Detach the tools view and its callback first, so that clearing the root layout and
        // nulling the listener cannot race a late callback through the old CropCallback.
        removePhotoEditorToolsView();
        if (rootLayout != null) rootLayout.removeAllViews();
        rootLayout = null;

        image = null;
        filterSettings = null;
        aspectRatioOptions = null;
        customStickerResourceIds = null;
        tools = null;
        photoEditorToolsView = null;
        fontNameResIds = null;
        fontResIds = null;
        licenseKey = null;
        editorActionListener = null;

        BitmapUtils.runGc();
    }

    private void removePhotoEditorToolsView() {
        PhotoEditorToolsView toolsView = photoEditorToolsView;
        if (toolsView == null) return;

        // Dropping the callback stops the anonymous CropCallback from calling release or the outer
        // listener after removal.
        toolsView.setOnEditorActionListener(null);
        if (toolsView.getParent() instanceof ViewGroup) {
            ((ViewGroup) toolsView.getParent()).removeView(photoEditorToolsView);
        }
        photoEditorToolsView = null;
    }

    private void showToolsView() {
        // Skip if already torn down or already built, so repeated attach events create only one
        // tools view.
        if (isReleased || photoEditorToolsView != null) return;

        // The bitmap may have been recycled after setImageBitmap accepted it, so it is checked
        // again here; failure reports onError and then releases.
        if (image == null || image.isRecycled()) {
            if (editorActionListener != null) editorActionListener.onError("PhotoEditorView: No source image set. Call setImageBitmap() before the view is attached to the window.");
            release();
            return;
        }

        Context context = getContext();
        if (context == null) {
            if (editorActionListener != null) editorActionListener.onError("PhotoEditorView: Context is not available. The view is not attached to a window yet. Ensure the view is attached before initializing the editor.");
            release();
            return;
        }

        photoEditorToolsView = new PhotoEditorToolsView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_TOP);
        photoEditorToolsView.setLayoutParams(params);
        photoEditorToolsView.setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));
        rootLayout.addView(photoEditorToolsView);

        // The bitmap is handed to the tools view and this view drops its own reference, so it no
        // longer holds the image.
        photoEditorToolsView.setImageBitmap(this.image);
        image = null;
        photoEditorToolsView.setShowExitConfirmationMessage(showExitConfirmationMessage);
        photoEditorToolsView.setLicenseKey(licenseKey);
        photoEditorToolsView.setFilterSettings(filterSettings);
        photoEditorToolsView.setFilterIntensityAdjustable(filterIntensityAdjustable);
        photoEditorToolsView.setFilterThumbnailStyle(filterThumbnailStyle);
        photoEditorToolsView.setCropAspectRatioOptions(aspectRatioOptions);
        photoEditorToolsView.setTools(tools);
        photoEditorToolsView.setStickerResourceIds(customStickerResourceIds);
        photoEditorToolsView.fontNameResIds = fontNameResIds;
        photoEditorToolsView.fontResIds = fontResIds;
        photoEditorToolsView.setOnEditorActionListener(new CropCallback() {
            @Override
            public void onDone(Bitmap currentBitmap, Bitmap lastModifiedBitmap) {
                // lastModifiedBitmap is ignored; a null currentBitmap skips onDone, yet release
                // still runs, so the caller then gets no callback at all.
                if (currentBitmap != null && editorActionListener != null) {
                    editorActionListener.onDone(currentBitmap);
                }
                release();
            }
            @Override
            public void onCancel() {
                if (editorActionListener != null) editorActionListener.onCancel();
                release();
            }
        });
    }

    /** Always returns {@code false}; back presses are not consumed. */
    public boolean handleBackPressed() {
        return false;
    }

    public void setOnEditorActionListener(OnEditorActionListener listener) {
        editorActionListener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching after the tools view exists does nothing; after a detach, isReleased blocks
        // any rebuild instead.
        if (photoEditorToolsView != null) return;
        showToolsView();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching is final: the same instance will not show the editor again if re-attached.
        release();
    }

    public void setFilterSettings(FilterSettings settings) {
        this.filterSettings = settings;
    }

    public void setFilterIntensityAdjustable(boolean filterIntensityAdjustable) {
        this.filterIntensityAdjustable = filterIntensityAdjustable;
    }

    public void setLicenseKey(String psdLicense) {
        this.licenseKey = psdLicense;
    }

    public void setFilterThumbnailStyle(FilterThumbnailStyle style) {
        this.filterThumbnailStyle = style;
    }

    public void setShowExitConfirmationMessage(boolean showExitConfirmationMessage) {
        this.showExitConfirmationMessage = showExitConfirmationMessage;
    }

    /** Sets the font display names and their corresponding font resource IDs (fontResIds values). Arrays must be parallel. */
    public void setAvailableFonts(@NonNull int[] nameResIds, @NonNull int[] fontResIds) {
        // Index i of nameResIds names the font in fontResIds at index i; both arrays are kept by
        // reference, not copied.
        if (nameResIds.length != fontResIds.length)
            throw new IllegalArgumentException("nameResIds and fontResIds must have the same length");
        this.fontNameResIds = nameResIds;
        this.fontResIds = fontResIds;
    }

    public void setStickerResourceIds(int[] stickerResourceIds) {
        // A null or empty array is ignored and keeps the previous value, which starts as null; a
        // non-empty one is cloned, so later caller edits have no effect.
        if (stickerResourceIds == null || stickerResourceIds.length == 0) return;
        this.customStickerResourceIds = stickerResourceIds.clone();
    }

    public void setTools(Tool... tools) {
        setTools(Arrays.asList(tools));
    }

    public void setTools(List<Tool> tools) {
        // A null or empty list is ignored, so the tool set can never be emptied; the copy also
        // keeps the clear in release from touching the caller's list.
        if (tools == null || tools.isEmpty()) return;
        this.tools = new ArrayList<>(tools);
    }

    public void setCropAspectRatioOptions(List<AspectRatioOption> options) {
        // A null or empty list is ignored; until a non-empty one arrives, null is passed to the
        // tools view.
        if (options == null || options.isEmpty()) return;
        this.aspectRatioOptions = new ArrayList<>(options);
    }

    /**
     * Sets the source image. Must be called BEFORE the view is attached to the window.
     */
    public void setImageBitmap(Bitmap source) {
        // Validated here so bad input fails at the call site; showToolsView checks again on
        // attach.
        if (source == null)
            throw new IllegalArgumentException("PhotoEditorView: bitmap must not be null.");
        if (source.isRecycled())
            throw new IllegalArgumentException("PhotoEditorView: bitmap must not be recycled.");
        this.image = source;
    }
}
