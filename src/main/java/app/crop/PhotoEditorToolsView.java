package app.crop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedDispatcherOwner;
import androidx.activity.ViewTreeOnBackPressedDispatcherOwner;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import com.allario.photoeditor.R;
import com.allario.photoeditor.api.AspectRatioOption;
import com.allario.photoeditor.api.FilterSettings;
import com.allario.photoeditor.api.PhotoEditorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the preview, the tool toolbar and at most one open tool view at a time. Done, cancel and
 * detaching from the window all end in releaseResources(), and destroyed never goes back to false,
 * so an instance serves only one editing session.
 */
public final class PhotoEditorToolsView extends BaseEditorView
{
    /**
     * Button used to apply and exit the editor.
     */
    public Button doneButton;

    /**
     * Button used to cancel editing.
     */
    public Button cancelButton;

    /**
     * Main container layout for the entire editor UI.
     */
    public RelativeLayout toolsRootLayout;

    /**
     * Layout that hosts the preview image area.
     */
    public RelativeLayout imageContainerLayout;

    /**
     * Main zoomable image preview view.
     */
    public ZoomImageView imageView;

    /**
     * Root layout for tool buttons.
     */
    public LinearLayout buttonsContainer;

    /**
     * Scrollable horizontal container for tool buttons.
     */
    public HorizontalScrollView scrollView;

    /**
     * Working copy of the bitmap being edited (density = 0 while editing).
     */
    public Bitmap workingBitmap;

    /**
     * The bitmap currently shown in {@link #imageView}; a scaled-down copy of
     * {@link #workingBitmap}, also passed to tool views via
     * {@link BaseEditorView#setSourceBitmaps}.
     */
    public Bitmap previewBitmap;

    /**
     * Density of the source bitmap.
     * Saved in {@link #setSourceBitmaps} and re-applied in
     * {@link #getEditedBitmap()}.
     */
    public int bitmapDensity;

    /**
     * The currently active tool view, or {@code null} if none is attached.
     */
    public BaseEditorView activeToolView;
    /**
     * True once a tool view is attached. While it is set, the done button ignores clicks.
     */
    public boolean toolActive = false;

    /**
     * Back-press callback attached to the host {@link androidx.activity.OnBackPressedDispatcher}
     * when this view is in a window that has a lifecycle.
     */
    public BackPressCallback backPressCallback;

    /**
     * Exit-confirmation switch.
     * {@code true} (default) shows an AlertDialog before cancelling;
     * {@code false} calls {@code cancel()} immediately via {@code confirmExit()}.
     */
    public boolean showExitConfirmationDialog = true;

    /**
     * Settings for the photo-editor filter tool, forwarded to every
     * {@link FilterToolView} opened during this session.
     */
    public FilterSettings filterSettings;

    /**
     * Tells whether the user can adjust the intensity of the filters or not.
     */
    public boolean filterIntensityAdjustable = true;

    /**
     * Rendering style for the filter preview thumbnails shown in the filter
     * tool panel.
     *
     * <p>Defaults to
     * {@link PhotoEditorView.FilterThumbnailStyle#SQUARE_NO_CAPTION_NO_GAP}.</p>
     *
     * @see PhotoEditorView.FilterThumbnailStyle
     */
    public PhotoEditorView.FilterThumbnailStyle filterThumbnailStyle = PhotoEditorView.FilterThumbnailStyle.SQUARE_NO_CAPTION_NO_GAP;

    /**
     * The aspect-ratio presets passed to the crop tool, or {@code null} if none were set.
     */
    public ArrayList<AspectRatioOption> cropAspectRatioOptions;

    /**
     * The toolbar items to display, in order.
     *
     * <p>Defaults to all
     * tools via {@code Arrays.asList(PhotoEditorView.Tool.values())}.
     * Replace with {@link #setTools(PhotoEditorView.Tool...)} or
     * {@link #setTools(List)} before attaching to window.</p>
     *
     * @see #setTools(PhotoEditorView.Tool...)
     * @see #setTools(List)
     */
    public ArrayList<PhotoEditorView.Tool> tools;

    /**
     * Drawable resource IDs for the sticker tool.
     * Set via {@link #setStickerResourceIds(int[])}.
     */
    public int[] stickerResourceIds;

    /**
     * Font resource IDs handed to the text tool.
     *
     * @see #fontNameResIds
     */
    public int[] fontResIds;

    /**
     * Font display-name string resource IDs handed to the text tool.
     *
     * @see #fontResIds
     */
    public int[] fontNameResIds;

    /**
     * Listener notified when editing is done or cancelled.
     */
    public CropCallback hostListener;

    /**
     * Set to {@code true} by {@link #releaseResources()}; pending callbacks check this flag
     * and bail early.
     */
    public volatile boolean destroyed = false;

    /**
     * Inflates the layout and wires up the root and preview views.
     *
     * @param context activity context
     */
    public PhotoEditorToolsView(Context context)
    {
        super(context);

        // A mutable copy, because releaseResources() clears this list and Arrays.asList has a
        // fixed size.
        tools = new ArrayList<>(Arrays.asList(PhotoEditorView.Tool.values()));

        initViews(context);
    }

    /**
     * Verify the license key.
     *
     * <p>On first call the status manager is created with a verifier that uses the public key
     * from {@code R.raw.photo_editor_public_key} (or no key if it cannot be loaded).</p>
     *
     * @param licenseKey license key.
     */
    public void setLicenseKey(String licenseKey)
    {
        Context mContext = context;

        // Initialized only once per process. If the public key cannot be loaded, a verifier with a
        // null key is used. The status is checked on every call.
        if (AppStatusManager.instance == null)
        {
            try
            {
                AppStatusManager.setInstance(new LicenseVerifier(LicenseVerifier.loadPublicKey(mContext, R.raw.photo_editor_public_key)));
            }
            catch (Exception e)
            {
                AppStatusManager.setInstance(new LicenseVerifier(null));
            }
        }

        AppStatusManager.getInstance()
                .status(context, licenseKey);
    }

    /**
     * Set filter settings to control filter output.
     *
     * @param filterSettings settings instance; pass the same
     *                       {@code FilterSettings} object across multiple
     *                       editor instances to persist selections
     */
    public void setFilterSettings(FilterSettings filterSettings)
    {
        this.filterSettings = filterSettings;
    }

    /**
     * Controls whether the user can adjust the intensity of filters or not.
     *
     * @param filterIntensityAdjustable {@code true} to allow intensity adjustment,
     *                                  {@code false} to hide the intensity slider.
     *                                  Default is {@code true}.
     */
    public void setFilterIntensityAdjustable(boolean filterIntensityAdjustable)
    {
        this.filterIntensityAdjustable = filterIntensityAdjustable;
    }

    /**
     * Sets the style used by {@link FilterToolView} when rendering
     * filter preview thumbnails.
     *
     * @param style one of the {@link PhotoEditorView.FilterThumbnailStyle} values; defaults to
     *              {@link PhotoEditorView.FilterThumbnailStyle#SQUARE_NO_CAPTION_NO_GAP}.
     * @see PhotoEditorView.FilterThumbnailStyle
     */
    public void setFilterThumbnailStyle(PhotoEditorView.FilterThumbnailStyle style)
    {
        this.filterThumbnailStyle = style;
    }

    /**
     * Controls the exit-confirmation alert-dialog.
     *
     * @param isEnableConfirmationMessage Whether to show a confirmation alert-dialog before editor closes.
     *                                    Default is {@code true}.
     */
    public void setShowExitConfirmationMessage(boolean isEnableConfirmationMessage)
    {
        showExitConfirmationDialog = isEnableConfirmationMessage;
    }

    /**
     * Sets the drawable resource IDs offered by the sticker tool.
     *
     * <p>Passing a {@code null} or empty array is a no-op.</p>
     *
     * @param resourceIds drawable resource IDs (e.g. {@code R.drawable.my_sticker_01})
     */
    public void setStickerResourceIds(int[] resourceIds)
    {
        // A null or empty array keeps the previous value. The clone keeps later changes to the
        // caller's array out of this view.
        if (resourceIds == null || resourceIds.length == 0)
        {
            return;
        }
        stickerResourceIds = resourceIds.clone();
    }

    /**
     * Replace the default tool list with a custom set of tools, displayed in the provided order.
     *
     * @param tools one or more {@link PhotoEditorView.Tool} values; must not be {@code null}
     * @see #setTools(List)
     */
    public void setTools(PhotoEditorView.Tool... tools)
    {
        // Calling with no arguments gives an empty list, which the List overload ignores.
        setTools(Arrays.asList(tools));
    }

    /**
     * List variant of {@link #setTools(PhotoEditorView.Tool...)}.
     *
     * <p>A {@code null} or empty list is ignored.</p>
     *
     * @param tools list of {@link PhotoEditorView.Tool} values in the desired display order
     * @see #setTools(PhotoEditorView.Tool...)
     */
    public void setTools(List<PhotoEditorView.Tool> tools)
    {
        if (tools == null || tools.isEmpty())
        {
            return;
        }
        // A copy, so the caller's list is unaffected by later changes and by releaseResources().
        this.tools = new ArrayList<>(tools);
    }

    /**
     * Overrides the aspect-ratio options shown by the crop tool.
     * <p>
     * The supplied list is copied; a {@code null} or empty list is ignored.
     *
     * @param options list of {@link AspectRatioOption}
     */
    public void setCropAspectRatioOptions(List<AspectRatioOption> options)
    {
        if (options == null || options.isEmpty())
        {
            return;
        }
        // A copy, so releaseResources() can clear it without touching the caller's list.
        this.cropAspectRatioOptions = new ArrayList<>(options);
    }

    /**
     * Registers the back-press callback and builds the tool menu if it is still empty.
     */
    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The callback is registered only once per instance. It is bound to the lifecycle owner,
        // so the dispatcher drops it when that lifecycle is destroyed.
        if (backPressCallback == null)
        {
            LifecycleOwner lifecycleOwner = ViewTreeLifecycleOwner.get(this);
            OnBackPressedDispatcherOwner onBackPressedDispatcherOwner = ViewTreeOnBackPressedDispatcherOwner.get(this);

            // Without both owners no back handling is registered, and onBackPressed() is never
            // called through the dispatcher.
            if (lifecycleOwner != null && onBackPressedDispatcherOwner != null)
            {
                backPressCallback = new BackPressCallback(this, onBackPressedDispatcherOwner);
                onBackPressedDispatcherOwner.getOnBackPressedDispatcher()
                        .addCallback(lifecycleOwner, backPressCallback);
            }
        }

        ViewGroup toolMenu = buttonsContainer;
        // The menu is built only while the container is empty, so re-attaching does not add
        // duplicate buttons.
        if (toolMenu != null && toolMenu.getChildCount() == 0)
        {
            // Posted so the build runs after attach has finished and resources and context are
            // settled.
            post(this::buildToolMenu);
        }
    }

    /**
     * Set editor-actions listener
     *
     * @param listener instance of {@link CropCallback}
     */
    @Override
    public void setOnEditorActionListener(CropCallback listener)
    {
        hostListener = listener;
    }

    /**
     * Releases all resources.
     */
    @Override
    public final void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // After detach the instance is released for good and cannot be reused by re-attaching.
        releaseResources();
    }

    /**
     * Back-press handler.
     *
     * <p>Forwards to the active tool view's own {@code onBackPressed()} implementation if one is
     * open; otherwise shows the exit confirmation dialog and returns {@code true}.</p>
     */
    @Override
    public final boolean onBackPressed()
    {
        BaseEditorView currentActiveToolView = activeToolView;
        if (currentActiveToolView != null)
        {
            // An open tool handles back itself; the exit confirmation is shown only when no tool
            // is open.
            return currentActiveToolView.onBackPressed();
        }

        confirmExit();
        return true;
    }

    /**
     * One-bitmap entry point.
     *
     * <p>Shows an error toast for a {@code null} bitmap; otherwise delegates to
     * {@link #setSourceBitmaps(Bitmap, Bitmap)} with {@code overlaySource = null}.</p>
     */
    @Override
    public void setImageBitmap(final Bitmap originalBitmap)
    {
        if (originalBitmap == null)
        {
            // The done button is hidden so the user cannot finish without an image.
            doneButton.setVisibility(INVISIBLE);
            Toast.makeText(getContext(), "Photo Editor: bitmap == null", Toast.LENGTH_LONG).show();
            return;
        }
        setSourceBitmaps(originalBitmap, null);
    }

    /**
     * Prepares the working bitmap and its preview on a background thread, then shows the
     * preview in {@link #imageView}.
     *
     * <p>If the source bitmap is unusable, {@link #cancel()} is called.</p>
     *
     * @param sourceBitmap  the primary bitmap; must not be {@code null}
     * @param overlaySource not used by this view
     */
    @Override
    public final void setSourceBitmaps(Bitmap sourceBitmap, Bitmap overlaySource)
    {
        // After releaseResources() imageView is null, so the call is ignored.
        if (imageView == null)
        {
            return;
        }

        // Hidden until the preview bitmap is ready, so no empty editor is shown.
        toolsRootLayout.setVisibility(INVISIBLE);

        setAlpha(0f);

        // The conversion, copy and downscale run off the UI thread. The editor stays invisible
        // (alpha 0, root INVISIBLE) until the UI-thread post below shows the preview. A cancel()
        // from this thread is moved to the main looper.
        new Thread(() ->
        {
            if (destroyed)
            {
                return;
            }

            if (sourceBitmap.isRecycled())
            {
                cancel();
                return;
            }

            // Read before the working copy's density is set to 0, because getEditedBitmap()
            // restores this value.
            this.bitmapDensity = sourceBitmap.getDensity();

            Bitmap srcCopy = BitmapUtils.toArgbSrgb(sourceBitmap);
            workingBitmap = srcCopy;

            // toArgbSrgb can return its input unchanged, so srcCopy may be the caller's own
            // bitmap. The identity check below handles that case.
            if (srcCopy == null || workingBitmap.isRecycled())
            {
                cancel();
                return;
            }

            // Never edit the caller's bitmap in place.
            if (workingBitmap == sourceBitmap)
            {
                // If no config can be derived, the mutable copy falls back to ARGB_8888.
                Bitmap.Config config = BitmapUtils.getSafeConfig(workingBitmap);
                if (config == null)
                {
                    config = Bitmap.Config.ARGB_8888;
                }
                workingBitmap = sourceBitmap.copy(config, true);
            }

            if (workingBitmap == null || workingBitmap.isRecycled())
            {
                cancel();
                return;
            }

            // Work density-neutral; the original density is restored in getEditedBitmap().
            workingBitmap.setDensity(Bitmap.DENSITY_NONE);

            // Smaller preview copy (2500 px limit) for display.
            final Bitmap bmp = BitmapUtils.resizeAndSharpen(workingBitmap, 2500, true);

            // releaseResources() may run on the UI thread while this work is in progress, so
            // destroyed is checked again before anything is posted.
            if (imageView != null && !destroyed)
            {
                // Run GC before posting to the UI thread.
                BitmapUtils.runGc();

                // Posted to the main looper, not through imageView: this thread starts while the
                // editor is being attached, and a View.post made then can be dropped.
                new Handler(Looper.getMainLooper()).post(() ->
                {
                    // Checked again here because the view may have been released between the
                    // background work and this callback.
                    if (destroyed)
                    {
                        return;
                    }

                    if (workingBitmap.isRecycled())
                    {
                        cancel();
                        return;
                    }

                    previewBitmap = bmp;

                    imageView.setImageBitmap(bmp);

                    toolsRootLayout.setVisibility(VISIBLE);

                    setAlpha(1f);

                    // On the next animation frame, forces a layout and a redraw so the root, which
                    // was just made visible, is measured with the new image.
                    toolsRootLayout.postOnAnimation(() ->
                    {
                        if (destroyed)
                        {
                            return;
                        }

                        RelativeLayout rootLayout = toolsRootLayout;
                        if (rootLayout != null)
                        {
                            rootLayout.requestLayout();
                            rootLayout.postInvalidateOnAnimation();
                        }
                    });
                });
            }
        }).start();
    }

    /**
     * Returns the final edited bitmap.
     *
     * <p>Depending on the license status a watermark is added via
     * {@link BitmapUtils#addWatermark(Bitmap)}; the density is restored to
     * {@link #bitmapDensity}.</p>
     *
     * <p>Returns {@code null} if {@link #workingBitmap} is missing or recycled.</p>
     *
     * @return the edited bitmap, or {@code null} if unavailable
     */
    public Bitmap getEditedBitmap()
    {
        Bitmap bitmap = workingBitmap;

        if (bitmap == null || bitmap.isRecycled())
        {
            return null;
        }

        // Only status 2 reads the cached status: values 1 and 3 get the watermark and other codes
        // pass the bitmap through. Every other status always gets the watermark.
        if (AppStatusManager.getInstance().status == 2)
        {
            // With status 2 the cached status decides about the watermark.
            AppStatusManager manager = AppStatusManager.getInstance();
            if (manager.cachedStatus == 1 || manager.cachedStatus == 3)
            {
                bitmap = BitmapUtils.addWatermark(bitmap);
            }
            // The result is stored back into workingBitmap. A later call therefore starts from the
            // bitmap this call returned.
            workingBitmap = bitmap;
        }
        else
        {
            workingBitmap = BitmapUtils.addWatermark(workingBitmap);
        }


        // Re-apply the original density.
        workingBitmap.setDensity(bitmapDensity);

        return workingBitmap;
    }

    /**
     * Build the toolbar buttons for every tool in {@link #tools}, attach click handlers, and add
     * them to {@link #buttonsContainer} in list order.
     *
     * <p>After each button is added, the scroll view is scrolled to the start of the toolbar:
     * {@code FOCUS_RIGHT} for RTL locales and {@code FOCUS_LEFT} for LTR.</p>
     */
    public final void buildToolMenu()
    {
        // The build is posted from attach; a release before it runs has dropped the tool list.
        if (destroyed)
        {
            return;
        }
        Resources res = getResources();

        int captionHeight = res.getDimensionPixelSize(R.dimen.photo_editor_tool_menu_caption_height);
        int topMargin = res.getDimensionPixelSize(R.dimen.photo_editor_tool_menu_padding_top);
        int sideMargin = res.getDimensionPixelSize(R.dimen.photo_editor_tool_menu_padding_left_and_right);

        // The item width grows with the system font scale, capped at 1.7. For an 80 px item,
        // fontScale 1.3 gives 104 px and fontScale 2.0 gives 136 px.
        float widthScale = Math.min(res.getConfiguration().fontScale, 1.7f);
        int itemWidth = res.getDimensionPixelSize(R.dimen.photo_editor_tool_menu_item_width);

        int scaledItemWidth = Math.round(widthScale * itemWidth);
        // The icon gets the panel height minus the top padding and the caption. For example, 100 -
        // 10 - 20 gives 70 px.
        int iconViewHeight = res
                .getDimensionPixelSize(R.dimen.photo_editor_bottom_panel_height)
                - topMargin
                - captionHeight;

        int toolCount = tools.size();
        final Context ctx = getContext();

        // Without a context no buttons are built, and the toolbar stays empty.
        if (ctx != null)
        {
            for (int i = 0; i < toolCount; i++)
            {
                PhotoEditorView.Tool tool = tools.get(i);
                int icon;

                // Each Tool value needs a case here and in the title switch below. The default
                // branches leave 0.
                switch (tool)
                {
                    case BRIGHTNESS:
                        icon = R.drawable.photo_editor_icon_brightness;
                        break;
                    case CONTRAST:
                        icon = R.drawable.photo_editor_icon_contrast;
                        break;
                    case CROP:
                        icon = R.drawable.photo_editor_icon_crop;
                        break;
                    case FILTER:
                        icon = R.drawable.photo_editor_icon_filter;
                        break;
                    case FLIP:
                        icon = R.drawable.photo_editor_icon_flip;
                        break;
                    case ROTATE:
                        icon = R.drawable.photo_editor_icon_rotate;
                        break;
                    case VIGNETTE:
                        icon = R.drawable.photo_editor_icon_vignette;
                        break;
                    case SATURATION:
                        icon = R.drawable.photo_editor_icon_saturation;
                        break;
                    case COLORS:
                        icon = R.drawable.photo_editor_icon_colors;
                        break;
                    case SHARPEN:
                        icon = R.drawable.photo_editor_icon_sharpness;
                        break;
                    case WARMTH:
                        icon = R.drawable.photo_editor_icon_warmth;
                        break;
                    case TONE_CURVE:
                        icon = R.drawable.photo_editor_icon_tone_curve;
                        break;
                    case DRAW:
                        icon = R.drawable.photo_editor_icon_draw;
                        break;
                    case STICKER:
                        icon = R.drawable.photo_editor_icon_sticker;
                        break;
                    case TEXT:
                        icon = R.drawable.photo_editor_icon_text;
                        break;
                    default:
                        icon = 0;
                }

                int title;

                switch (tool)
                {
                    case BRIGHTNESS:
                        title = R.string.photo_editor_tool_brightness_title;
                        break;
                    case CONTRAST:
                        title = R.string.photo_editor_tool_contrast_title;
                        break;
                    case CROP:
                        title = R.string.photo_editor_tool_crop_title;
                        break;
                    case FILTER:
                        title = R.string.photo_editor_tool_filter_title;
                        break;
                    case FLIP:
                        title = R.string.photo_editor_tool_flip_title;
                        break;
                    case ROTATE:
                        title = R.string.photo_editor_tool_rotate_title;
                        break;
                    case VIGNETTE:
                        title = R.string.photo_editor_tool_vignette_title;
                        break;
                    case SATURATION:
                        title = R.string.photo_editor_tool_saturation_title;
                        break;
                    case COLORS:
                        title = R.string.photo_editor_tool_colors_title;
                        break;
                    case SHARPEN:
                        title = R.string.photo_editor_tool_sharpen_title;
                        break;
                    case WARMTH:
                        title = R.string.photo_editor_tool_warmth_title;
                        break;
                    case TONE_CURVE:
                        title = R.string.photo_editor_tool_tone_curve_title;
                        break;
                    case DRAW:
                        title = R.string.photo_editor_tool_draw_title;
                        break;
                    case STICKER:
                        title = R.string.photo_editor_tool_sticker_title;
                        break;
                    case TEXT:
                        title = R.string.photo_editor_tool_text_title;
                        break;
                    default:
                        title = 0;
                }

                // This method runs from a post, so release may already have happened. The check is
                // repeated for every button.
                Context context = getContext();
                if (destroyed || buttonsContainer == null || context == null)
                {
                    return;
                }

                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER_HORIZONTAL);

                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(scaledItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonLp.setMargins(sideMargin, topMargin, sideMargin, 0);
                container.setLayoutParams(buttonLp);

                ImageView iv = new ImageView(context);
                iv.setImageDrawable(AppCompatResources.getDrawable(ctx, icon));
                int iconTint = ContextCompat.getColor(ctx, R.color.photo_editor_icon_color);
                iv.setImageTintList(ColorStateList.valueOf(iconTint));
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setLayoutParams(new LinearLayout.LayoutParams(scaledItemWidth, iconViewHeight));
                iv.setBackgroundColor(Color.TRANSPARENT);

                TextView label = new TextView(context);
                LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int twoDp = Math.round(2f * context.getResources().getDisplayMetrics().density);
                // The negative top margin pulls the caption 2 dp closer to the icon. At density
                // 2.75 this is round(5.5) = 6 px.
                labelLp.topMargin = -twoDp;
                label.setLayoutParams(labelLp);
                label.setText(context.getString(title));
                int textSizePx = context.getResources().getDimensionPixelSize(R.dimen.photo_editor_tool_menu_text_size);
                // The dimension is already in pixels, so the unit is PX and the value is not
                // scaled again.
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
                label.setHeight(captionHeight);
                label.setMaxLines(1);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setTypeface(null, Typeface.NORMAL);
                label.setBackgroundColor(Color.TRANSPARENT);
                int textColor = ContextCompat.getColor(context, R.color.photo_editor_text_color);
                label.setTextColor(textColor);
                label.setGravity(Gravity.CENTER);

                // The tool opens after the 150 ms fade. openTool() ignores the click if a tool is
                // already open.
                container.setOnClickListener(v ->
                        ViewFadeHelper.fadeView(v, 0.3f, 150L,
                                () -> openTool(tool)));

                container.addView(iv);
                container.addView(label);

                // Checked again right before the view is added, so nothing is added to a released
                // container.
                if (destroyed)
                {
                    return;
                }
                buttonsContainer.addView(container);

                if (scrollView != null)
                {
                    // The scroll is re-posted after every button so the toolbar rests at its
                    // reading-direction start. That is the right end for RTL locales and the left
                    // end for LTR.
                    scrollView.post(() ->
                    {
                        if (destroyed)
                        {
                            return;
                        }
                        Locale currentLocale = Locale.getDefault();
                        int direction = TextUtils.getLayoutDirectionFromLocale(currentLocale);

                        if (direction == View.LAYOUT_DIRECTION_RTL)
                        {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                        else
                        {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Exit-confirmation flow.
     *
     * <p>If {@link #showExitConfirmationDialog} is {@code true}, shows a {@link AlertDialog}
     * with Yes / No buttons, styled with {@link R.style#PhotoEditorDialogTheme}.
     *
     * <p>If {@link #showExitConfirmationDialog} is {@code false}, calls {@link #cancel()} directly
     * without showing a dialog.</p>
     */
    public final void confirmExit()
    {
        if (showExitConfirmationDialog)
        {
            Context context = getContext();
            if (context != null)
            {
                AlertDialog dialog = new AlertDialog
                        .Builder(context, R.style.PhotoEditorDialogTheme)
                        .setTitle("")
                        .setMessage(context.getString(R.string.photo_editor_exit_confirmation_message))
                        .setPositiveButton(context.getString(R.string.photo_editor_yes_button), (di, which) -> cancel())
                        .setNegativeButton(context.getString(R.string.photo_editor_no_button), (di, which) ->
                        {
                            // Do nothing
                        })
                        .create();
                dialog.setOnShowListener(di ->
                {
                    Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                    boolean isCapital = context.getResources().getBoolean(R.bool.photo_editor_button_text_all_caps);
                    if (yes != null)
                    {
                        yes.setAllCaps(isCapital);
                    }
                    if (no != null)
                    {
                        no.setAllCaps(isCapital);
                    }
                    if (neutral != null)
                    {
                        neutral.setAllCaps(isCapital);
                    }
                });
                dialog.show();
                if (dialog.getWindow() != null)
                {
                    dialog.getWindow().setBackgroundDrawableResource(R.color.photo_editor_dialog_background_color);
                }
            }
        }
        else
        {
            cancel();
        }
    }

    /**
     * Attaches a tool view to the root layout at full size and hands it the working and preview
     * bitmaps on the next animation frame.
     *
     * <p>No-ops if a tool is already active ({@link #activeToolView} is non-null) or there is no
     * usable working bitmap.</p>
     *
     * @param toolView the pre-constructed tool view to attach (must not be {@code null})
     */
    public final void attachToolView(BaseEditorView toolView)
    {
        // Only one tool can be open at a time. Without a usable working bitmap no tool opens.
        if (activeToolView != null || workingBitmap == null || workingBitmap.isRecycled())
        {
            return;
        }
        activeToolView = toolView;
        toolActive = true;

        // Fill the whole root layout, aligned to the top.
        RelativeLayout.LayoutParams toolViewLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        toolViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        activeToolView.setLayoutParams(toolViewLp);

        activeToolView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.photo_editor_background_primary));

        // Added over the preview inside the root layout. It is removed with the other children in
        // releaseResources().
        toolsRootLayout.addView(activeToolView);

        // Hidden until the bitmaps are handed over.
        activeToolView.setAlpha(0);

        activeToolView.postOnAnimation(() ->
        {
            if (destroyed)
            {
                return;
            }
            if (activeToolView == null)
            {
                return;
            }
            // activeToolView is read again because release may have cleared it before this frame.
            // The tool receives the full working bitmap and the smaller preview.
            activeToolView.setSourceBitmaps(workingBitmap, previewBitmap);

            // The draw tool stays hidden here.
            if (!(activeToolView instanceof DrawToolView))
            {
                activeToolView.setAlpha(1);
            }
        });

        // Notified when the tool is done or cancelled.
        activeToolView.setOnEditorActionListener(new ToolEditorListener(this));
    }

    /**
     * Instantiates and attaches the tool view matching {@code tool}.
     *
     * <p>No-ops if there is no current context or {@link #activeToolView} is already set.</p>
     *
     * @param tool one of the {@link PhotoEditorView.Tool} enum values
     */
    public final void openTool(PhotoEditorView.Tool tool)
    {
        Context context = getContext();

        // Clicks on other tools are ignored while one is open.
        if (activeToolView != null || context == null)
        {
            return;
        }

        switch (tool)
        {
            case FILTER:
                FilterToolView filterView = new FilterToolView(context, filterSettings, filterIntensityAdjustable, filterThumbnailStyle);
                attachToolView(filterView);
                break;
            case BRIGHTNESS:
                BrightnessTool brightnessView = new BrightnessTool(context);
                // The tool starts from the preview's current zoom.
                brightnessView.setZoomState(imageView.getZoomState());
                attachToolView(brightnessView);
                break;
            case CONTRAST:
                ContrastTool contrastView = new ContrastTool(context);
                contrastView.setZoomState(imageView.getZoomState());
                attachToolView(contrastView);
                break;
            case VIGNETTE:
                attachToolView(new VignetteToolView(context));
                break;
            case FLIP:
                attachToolView(new FlipToolView(context));
                break;
            case CROP:
            {
                attachToolView(new CropToolView(context));
                if (cropAspectRatioOptions != null)
                {
                    ((CropToolView) activeToolView).setCropAspectRatioOptions(cropAspectRatioOptions);
                }
                break;
            }
            case ROTATE:
                attachToolView(new RotateToolView(context));
                break;
            case SATURATION:
                SaturationToolView saturationView = new SaturationToolView(context);
                saturationView.setZoomState(imageView.getZoomState());
                attachToolView(saturationView);
                break;
            case COLORS:
                attachToolView(new ColorAdjustView(context));
                break;
            case SHARPEN:
                SharpenTool sharpenView = new SharpenTool(context);
                sharpenView.setZoomState(imageView.getZoomState());
                attachToolView(sharpenView);
                break;
            case WARMTH:
                WarmthToolView warmthView = new WarmthToolView(context);
                warmthView.setZoomState(imageView.getZoomState());
                attachToolView(warmthView);
                break;
            case TONE_CURVE:
                attachToolView(new ToneCurveToolView(context));
                break;
            case DRAW:
                attachToolView(new DrawToolView(context));
                break;
            case STICKER:
                attachToolView(new StickerToolView(context));
                ((StickerToolView) activeToolView).setStickerResourceIds(stickerResourceIds);
                break;
            case TEXT:
            {
                attachToolView(new TextToolView(context));
                TextToolView textView = (TextToolView) activeToolView;
                // Fonts and their names are assigned before setupFontWheel() so that method sees
                // them.
                textView.fontResIds = fontResIds;
                textView.fontNames = fontNameResIds;
                textView.setupFontWheel();
                break;
            }
        }
    }

    /**
     * Inflate the view, locate all sub-views by ID.
     *
     * @param context Android context.
     */
    public final void initViews(Context context)
    {
        View view = View.inflate(context, R.layout.view_photo_editor_tools, this);
        // BitmapUtils keeps the application context statically, which does not hold on to the
        // activity.
        BitmapUtils.appContext = context.getApplicationContext();

        toolsRootLayout = view.findViewById(R.id.photo_editor_tools_rootLayout);
        imageContainerLayout = view.findViewById(R.id.photo_editor_tools_image_container);

        imageView = new ZoomImageView(context, 0);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The zoom view is created in code and fills the image container.
        imageContainerLayout.addView(imageView, llp);

        buttonsContainer = view.findViewById(R.id.photo_editor_tools_buttons_container);
        scrollView = view.findViewById(R.id.photo_editor_tools_scroll_view);
        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        doneButton = view.findViewById(R.id.photo_editor_tools_done_button);
        cancelButton = view.findViewById(R.id.photo_editor_tools_cancel_button);

        doneButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_done_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));

        doneButton.setOnClickListener(v ->
        {
            // While a tool is open, done belongs to that tool and this button does nothing.
            if (toolActive)
            {
                return;
            }

            ViewFadeHelper.fadeView(v, 0.3f, 150L, () ->
            {
                if (destroyed)
                {
                    return;
                }

                // The edited bitmap is taken before release drops workingBitmap. The listener
                // receives it first, then everything is released.
                Bitmap finalBitmap = getEditedBitmap();
                if (hostListener != null)
                {
                    hostListener.onDone(finalBitmap, null);
                }
                releaseResources();
            });
        });

        // Cancel goes through the same confirmation as the back key.
        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150L, this::confirmExit));
    }

    /**
     * Releases all resources.
     *
     * <p>Clears drawables and child views, removes the back-press callback and click listeners,
     * empties the option lists and drops all view, bitmap and listener references.</p>
     *
     * <p>No-ops if called more than once (guarded by {@link #destroyed}).</p>
     */
    public final void releaseResources()
    {
        // Makes repeated calls harmless. destroyed is set first so already-posted callbacks see it
        // and return.
        if (destroyed)
        {
            return;
        }
        destroyed = true;

        if (imageView != null)
        {
            imageView.setImageDrawable(null);
        }
        if (imageContainerLayout != null)
        {
            imageContainerLayout.removeAllViews();
        }

        if (buttonsContainer != null)
        {
            final ArrayList<ImageView> imageViewList = new ArrayList<>();
            // Toolbar icons lose their drawables before the buttons are removed.
            BitmapUtils.collectImageViews(buttonsContainer, imageViewList);

            for (ImageView imageView : imageViewList)
            {
                imageView.setImageDrawable(null);
            }

            buttonsContainer.removeAllViews();
            imageViewList.clear();
        }

        if (backPressCallback != null)
        {
            // Unregisters from the back dispatcher so a later back press no longer reaches this
            // view.
            backPressCallback.remove();
        }

        if (doneButton != null)
        {
            doneButton.setOnClickListener(null);
        }
        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(null);
        }

        if (cropAspectRatioOptions != null)
        {
            cropAspectRatioOptions.clear();
        }
        if (tools != null)
        {
            // tools and cropAspectRatioOptions are copies owned by this view, so clearing them
            // does not touch the caller's lists.
            tools.clear();
        }
        if (toolsRootLayout != null)
        {
            toolsRootLayout.removeAllViews();
        }

        backPressCallback = null;
        cropAspectRatioOptions = null;
        filterSettings = null;
        stickerResourceIds = null;
        tools = null;
        fontResIds = null;
        fontNameResIds = null;
        hostListener = null;

        doneButton = null;
        cancelButton = null;
        toolsRootLayout = null;
        imageContainerLayout = null;
        imageView = null;
        buttonsContainer = null;
        scrollView = null;
        workingBitmap = null;
        previewBitmap = null;
        activeToolView = null;

        BitmapUtils.runGc();
    }

    /**
     * Dispatches the cancel callback on the main thread.
     *
     * <p>The first branch ensures that {@code onCancel()} is always called from the main thread
     * even when cancel() is called
     * from a background thread.</p>
     */
    public final void cancel()
    {
        // Outside the main thread, onCancel() and releaseResources() are moved to the main looper.
        // The listener therefore always runs there, before the release.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            new Handler(Looper.getMainLooper())
                    .post(() ->
                    {
                        if (hostListener != null)
                        {
                            hostListener.onCancel();
                        }

                        releaseResources();
                    });
        }
        else
        {
            if (hostListener != null)
            {
                hostListener.onCancel();
            }

            releaseResources();
        }
    }
}
