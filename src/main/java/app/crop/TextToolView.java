/*
 * Runs the text tool of a photo editor: it shows a preview of a source bitmap inside a StickerView
 * sized to the bitmap's aspect ratio, lets the user add and edit TextSticker overlays, and bakes
 * them onto the bitmap on confirm. Fill color, glow color and width, alignment, weight and font
 * are each written to the "PhotoEditorPreferences" store when they change, and initViews and
 * setupFontWheel read them back; most of these changes also update the current text sticker at
 * once. Text comes in through dialogs, and confirming new text builds a sticker from the pickers,
 * the saved font index, the alignment and the weight. The OK path snapshots the stickers, renders
 * them on a worker thread and hands both results to the CropCallback, while cancel only notifies
 * it. Both paths end in release(), which sets the released flag that the worker threads and most
 * posted callbacks check before touching views.
 */
package app.crop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.sticker.Sticker;
import app.editor.sticker.StickerIcon;
import app.editor.sticker.StickerView;
import app.editor.sticker.TextSticker;
import app.editor.sticker.TextWeights;

import com.allario.photoeditor.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Overrides setOnEditorActionListener, onBackPressed, setImageBitmap and setSourceBitmaps from
 * BaseEditorView. The constructor builds the view tree through initViews, and the font wheel is
 * built separately by setupFontWheel.
 */
public final class TextToolView extends BaseEditorView {

    /**
     * Receives onDone from applyText and onCancel from cancel. release() sets it to null, so a
     * result that arrives after release goes nowhere.
     */
    public CropCallback listener;
    /**
     * Set once by release() and never reset. Worker threads and posted runnables read it so they
     * stop before touching views that release() has set to null.
     */
    public boolean released = false;

    public TextView titleView;
    public Button okButton;
    public Button cancelButton;

    public RelativeLayout desktopContainer;

    public ProgressBar progressBar;

    public RelativeLayout dimmingView;

    public RelativeLayout stickerViewContainer;

    public StickerView stickerView;
    public ImageView previewImage;
    /**
     * The full-resolution source, used for the aspect-ratio layout and for baking; the ImageView
     * may show a smaller copy. It is null until the loading thread posts back, and null again
     * after release().
     */
    public Bitmap previewBitmap;

    public ImageView addTextButton;
    public ImageView alignLeftButton;
    public ImageView alignCenterButton;
    public ImageView alignRightButton;

    public ImageView weightLightButton;
    public ImageView weightRegularButton;
    public ImageView weightBoldButton;

    public RelativeLayout fillPickerContainer;
    public ColorPicker fillColorPicker;

    public RelativeLayout glowPickerContainer;
    public ColorPicker glowColorPicker;
    public SeekBar glowWidthBar;

    /**
     * The alignment given to new stickers and shown by the highlighted button. initViews restores
     * it from preferences and falls back to ALIGN_CENTER.
     */
    public Layout.Alignment alignment;
    // Weight levels: 1 = light, 2 = regular, 3 = bold
    public int weightLevel = 2;

    public RecyclerView fontWheel;
    public CenterSnapHelper fontSnapHelper;
    /**
     * String resource ids for the wheel labels. Index i here matches index i in fontResIds and the
     * index passed to FontLoader.getFont.
     */
    public int[] fontNames;
    public int[] fontResIds;
    public boolean userScrolling = false;
    public boolean scrollingToFont = false;
    /**
     * The last font index applied by onFontSnapped. Starting at -1 means the first snap always
     * applies, even when it lands on index 0.
     */
    public int selectedFontPosition = -1;

    /**
     * Refits the StickerView to the bitmap on every global layout pass of the container. It skips
     * while no bitmap is set, and while the container measures zero on either side, which would
     * give layoutPreview a meaningless container ratio.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        if (previewBitmap != null) {
            final int containerWidth = stickerViewContainer.getWidth();
            final int containerHeight = stickerViewContainer.getHeight();
            if (containerWidth != 0 && containerHeight != 0) {
                layoutPreview(previewBitmap, containerWidth, containerHeight);
            }
        }
    };

    public TextToolView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Maps the bar's progress of 0 to 100 linearly onto 0 up to the pixel size of 5dp. Progress 50
     * yields half of dpToPx(5f) and progress 0 yields 0, which is the value that turns the shadow
     * off in onTextConfirmed and onGlowColorChanged. With no bar, as after release, it returns 0.
     */
    final float getGlowWidthValue() {
        if (glowWidthBar != null) {
            final float max = BitmapUtils.dpToPx(5f, getContext());
            return (glowWidthBar.getProgress() / 100f) * max;
        }
        return 0f;
    }

    @Override
    public void setOnEditorActionListener(final CropCallback listener) {
        this.listener = listener;
    }

    /**
     * Consumes back only when the cancel button is showing and a listener exists. showProcessing
     * hides that button for heavy bakes, so during such a bake back is passed on instead of
     * cancelling.
     */
    @Override
    public final boolean onBackPressed() {
        if (cancelButton == null || cancelButton.getVisibility() != VISIBLE) {
            return false;
        }
        if (listener != null) {
            cancel();
            return true;
        }
        return false;
    }

    /**
     * Leaving the window runs release(), which returns at once if cancel or applyText has already
     * released.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * A null bitmap is ignored. Otherwise the bitmap loads with no low-resolution copy, so the
     * worker in setSourceBitmaps derives one.
     */
    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        setSourceBitmaps(bitmap, null);
    }

    /**
     * Shows lowResBitmap at once, then on a new thread derives a display copy from bitmapToLoad
     * when no low-res copy was given. The result is posted to the UI thread, where previewBitmap
     * is set to the full source and the copy is displayed. released is checked before posting and
     * again inside the posted block, because release() may run in between.
     */
    @Override
    public final void setSourceBitmaps(final Bitmap bitmapToLoad, final Bitmap lowResBitmap) {
        if (previewImage == null) {
            return;
        }

        // With a null lowResBitmap this clears the image until the worker's copy arrives.
        previewImage.setImageBitmap(lowResBitmap);

        new Thread(() -> {
            Bitmap workingBitmap = lowResBitmap;
            if (workingBitmap == null) {
                // The limit of 2500 is the same figure applyText uses to decide whether a bake is
                // heavy.
                workingBitmap = BitmapUtils.resizeAndSharpen(bitmapToLoad, 2500, true);
            }
            final ImageView imageView = previewImage;
            if (imageView != null && !released) {
                final Bitmap finalDisplayBitmap = workingBitmap;
                imageView.post(() -> {
                    if (released) {
                        return;
                    }
                    // previewBitmap is assigned only here, on the UI thread, so the layout
                    // listener and applyText see it only after the display copy is in place.
                    previewBitmap = bitmapToLoad;
                    previewImage.setImageBitmap(finalDisplayBitmap);
                    // A bitmap of the same size requests no layout, and the layout listener fits
                    // the box only on a layout pass.
                    previewImage.requestLayout();
                });
            }
        }).start();
    }

    /**
     * Resets all three buttons to the secondary color and highlights the one that matches
     * alignment. It then pushes the alignment onto the current text sticker, setting its layout to
     * null before invalidating, and saves the enum name, which initViews reads back through
     * valueOf.
     */
    public final void updateAlignmentButtons() {
        final int color = ContextCompat.getColor(getContext(), R.color.photo_editor_background_secondary);
        final int highlight = ContextCompat.getColor(getContext(), R.color.photo_editor_background_primary);

        alignLeftButton.setBackgroundColor(color);
        alignCenterButton.setBackgroundColor(color);
        alignRightButton.setBackgroundColor(color);

        // A switch on a null alignment throws, so initViews assigns a value before its first call.
        switch (alignment) {
            case ALIGN_NORMAL:
                alignLeftButton.setBackgroundColor(highlight);
                break;
            case ALIGN_CENTER:
                alignCenterButton.setBackgroundColor(highlight);
                break;
            case ALIGN_OPPOSITE:
                alignRightButton.setBackgroundColor(highlight);
                break;
        }

        // Only a TextSticker takes the alignment; any other current sticker, or none, leaves the
        // stickers untouched while the buttons and the preference still change.
        final Sticker sticker = stickerView == null ? null : stickerView.getCurrentSticker();
        if (sticker instanceof TextSticker) {
            final TextSticker textSticker = (TextSticker) sticker;
            textSticker.alignment = this.alignment;
            textSticker.layout = null;
            stickerView.invalidate();
        }

        // Stored as the constant's name, for example "ALIGN_OPPOSITE" after the right button.
        final SharedPreferences.Editor editor = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("textToolAlign", this.alignment.name());
        editor.apply();
    }

    /**
     * Follows the same pattern as updateAlignmentButtons for weight levels 1 to 3. It highlights
     * the button, applies the level to the current sticker through setWeightLevel, and stores it
     * as LIGHT, REGULAR or BOLD, a name that initViews turns back into a level with
     * TextWeights.fromName.
     */
    public final void updateWeightButtons() {
        final int color = ContextCompat.getColor(getContext(), R.color.photo_editor_background_secondary);
        final int highlight = ContextCompat.getColor(getContext(), R.color.photo_editor_background_primary);

        weightLightButton.setBackgroundColor(color);
        weightRegularButton.setBackgroundColor(color);
        weightBoldButton.setBackgroundColor(color);

        switch (weightLevel) {
            case 1:
                weightLightButton.setBackgroundColor(highlight);
                break;
            case 2:
                weightRegularButton.setBackgroundColor(highlight);
                break;
            case 3:
                weightBoldButton.setBackgroundColor(highlight);
                break;
        }

        final Context context = BitmapUtils.appContext;
        final TextSticker sticker = (TextSticker) (stickerView == null ? null : stickerView.getCurrentSticker());
        if (sticker != null) {
            sticker.setWeightLevel(weightLevel);
            stickerView.invalidate();
        }
        final SharedPreferences prefs = context.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        final String weightName;
        switch (weightLevel) {
            case 1:
                weightName = "LIGHT";
                break;
            case 2:
                weightName = "REGULAR";
                break;
            case 3:
                weightName = "BOLD";
                break;
            // A level outside 1 to 3 ends here with an exception, after the buttons and the
            // sticker were already updated, so callers must keep weightLevel in that range.
            default:
                throw new NullPointerException();
        }
        editor.putString("textToolWeight", weightName);
        editor.apply();
    }

    /**
     * Builds the vertical font wheel once; a second call returns early when the adapter is already
     * set. It hands fontResIds to FontLoader.loadFonts, restores the saved index clamped to the
     * list, attaches a center snap helper, and posts the first scroll.
     */
    public final void setupFontWheel() {
        if (fontWheel != null && fontWheel.getAdapter() != null) {
            return;
        }

        fontWheel = findViewById(R.id.photo_editor_text_tool_photo_editor_font_wheel);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        fontWheel.setLayoutManager(layoutManager);
        fontWheel.setClipToPadding(false);
        fontWheel.setNestedScrollingEnabled(false);

        // Both arrays list 25 fonts in the same order. Adding a font means adding it at the same
        // index in both, because the wheel position indexes fonts through FontLoader.getFont.
        if (fontNames == null) {
            fontNames = new int[]{
                    R.string.photo_editor_font_01_roboto,
                    R.string.photo_editor_font_02_rubik,
                    R.string.photo_editor_font_03_quicksand,
                    R.string.photo_editor_font_04_gantari,
                    R.string.photo_editor_font_05_oswald,
                    R.string.photo_editor_font_06_jura,
                    R.string.photo_editor_font_07_red_rose,
                    R.string.photo_editor_font_08_kameron,
                    R.string.photo_editor_font_09_lora,
                    R.string.photo_editor_font_10_fraunces,
                    R.string.photo_editor_font_11_platypi,
                    R.string.photo_editor_font_12_petrona,
                    R.string.photo_editor_font_13_dancing_script,
                    R.string.photo_editor_font_14_caveat,
                    R.string.photo_editor_font_15_sour_gummy,
                    R.string.photo_editor_font_16_merienda,
                    R.string.photo_editor_font_17_winky_rough,
                    R.string.photo_editor_font_18_expletus,
                    R.string.photo_editor_font_19_stick_no_bills,
                    R.string.photo_editor_font_20_kode_mono,
                    R.string.photo_editor_font_21_orbitron,
                    R.string.photo_editor_font_22_tektur,
                    R.string.photo_editor_font_23_doto,
                    R.string.photo_editor_font_24_texturina,
                    R.string.photo_editor_font_25_sansita_swashed
            };
        }

        if (fontResIds == null) {
            fontResIds = new int[]{
                    R.font.photo_editor_font_01_roboto_variable_font_wdth_wght,
                    R.font.photo_editor_font_02_rubik_variable_font_wght,
                    R.font.photo_editor_font_03_quicksand_variable_font_wght,
                    R.font.photo_editor_font_04_gantari_variable_font_wght,
                    R.font.photo_editor_font_05_oswald_variable_font_wght,
                    R.font.photo_editor_font_06_jura_variable_font_wght,
                    R.font.photo_editor_font_07_red_rose_variable_font_wght,
                    R.font.photo_editor_font_08_kameron_variable_font_wght,
                    R.font.photo_editor_font_09_lora_variable_font_wght,
                    R.font.photo_editor_font_10_fraunces_variable_font_soft_wonk_opsz_wght,
                    R.font.photo_editor_font_11_platypi_variable_font_wght,
                    R.font.photo_editor_font_12_petrona_variable_font_wght,
                    R.font.photo_editor_font_13_dancing_script_variable_font_wght,
                    R.font.photo_editor_font_14_caveat_variable_font_wght,
                    R.font.photo_editor_font_15_sour_gummy_variable_font_wdth_wght,
                    R.font.photo_editor_font_16_merienda_variable_font_wght,
                    R.font.photo_editor_font_17_winky_rough_variable_font_wght,
                    R.font.photo_editor_font_18_expletus_sans_variable_font_wght,
                    R.font.photo_editor_font_19_stick_no_bills_variable_font_wght,
                    R.font.photo_editor_font_20_kode_mono_variable_font_wght,
                    R.font.photo_editor_font_21_orbitron_variable_font_wght,
                    R.font.photo_editor_font_22_tektur_variable_font_wdth_wght,
                    R.font.photo_editor_font_23_doto_variable_font_round_wght,
                    R.font.photo_editor_font_24_texturina_variable_font_opsz_wght,
                    R.font.photo_editor_font_25_sansita_swashed_variable_font_wght
            };
        }

        // An IOException from loading is rethrown unchecked, so setupFontWheel does not return
        // normally when loading fails.
        try {
            FontLoader.loadFonts(BitmapUtils.appContext, fontResIds);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        final SharedPreferences prefs = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        int selectedIndex = prefs.getInt("textToolFontIndex", 0);

        // Clamps the saved index: with 25 fonts, a stored 30 and a stored -3 both become 0.
        if (fontResIds != null && selectedIndex > fontResIds.length - 1) {
            selectedIndex = 0;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        final FontListAdapter adapter = new FontListAdapter(fontNames);
        fontWheel.setAdapter(adapter);

        fontSnapHelper = new CenterSnapHelper();
        fontSnapHelper.attachToRecyclerView(fontWheel);

        final int targetIndex = selectedIndex;
        // Posted so the wheel has been measured when scrollToFontIndex computes its centering
        // padding from the wheel height.
        fontWheel.post(() -> scrollToFontIndex(targetIndex));

        fontWheel.addOnScrollListener(new RecyclerScrollListener(this));
    }

    /**
     * Scrolls the wheel so that position lands in the middle, and saves it as textToolFontIndex.
     * So that the first and last rows can reach the center, the top and bottom padding are each
     * set to half of the wheel height minus one row height. The row height comes from the first
     * visible child; failing that, from measuring a throwaway holder with the first label and
     * font; failing that, it is 56dp.
     */
    public final void scrollToFontIndex(final int position) {
        if (fontWheel == null || released) {
            return;
        }

        if (fontWheel.getLayoutManager() instanceof LinearLayoutManager) {
            View itemView = null;
            if (fontWheel.getChildCount() > 0) {
                itemView = fontWheel.getChildAt(0);
            }

            // Example: a 400px wheel with 100px rows gets 150px of padding above and below, so row
            // 0 can sit between 150 and 250, centered.
            int itemHeight = itemView != null && itemView.getHeight() > 0 ? itemView.getHeight() : 0;

            if (itemHeight <= 0) {
                final FontListAdapter adapter = (FontListAdapter) fontWheel.getAdapter();
                if (adapter == null || adapter.getItemCount() == 0) {
                    // The 56dp fallback, used when no row can be measured, is 168px at density 3.
                    itemHeight = (int) (56 * fontWheel.getResources().getDisplayMetrics().density);
                } else {
                    final TextViewHolder tempHolder = FontListAdapter.createTextViewHolder(fontWheel);
                    tempHolder.title.setText(adapter.labelResIds[0]);

                    tempHolder.title.setTypeface(FontLoader.getFont(0));

                    final View tempItem = tempHolder.itemView;
                    // AT_MOST the wheel width lets the label wrap as it would in the list. The
                    // height is unspecified, so the measured height is the row's natural height.
                    final int widthSpec = View.MeasureSpec.makeMeasureSpec(fontWheel.getWidth(), View.MeasureSpec.AT_MOST);
                    final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    tempItem.measure(widthSpec, heightSpec);
                    itemHeight = tempItem.getMeasuredHeight();

                    if (itemHeight <= 0) {
                        itemHeight = (int) (56 * fontWheel.getResources().getDisplayMetrics().density);
                    }
                }
            }

            final int height = fontWheel.getHeight();
            // Clamped at 0, so a wheel shorter than one row, or one not yet measured, gets no
            // negative padding.
            final int padding = Math.max(0, (height - itemHeight) / 2);

            // The padding is reset only when it changed, because setPadding requests a new layout.
            if (fontWheel.getPaddingTop() != padding || fontWheel.getPaddingBottom() != padding) {
                fontWheel.setClipToPadding(false);
                fontWheel.setPadding(0, padding, 0, padding);
            }
        }

        final RecyclerView.LayoutManager layoutManager = fontWheel.getLayoutManager();

        // Any other layout manager gets a plain smooth scroll without the centering scroller; the
        // index is still saved.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            fontWheel.smoothScrollToPosition(position);
            scrollingToFont = true;
            BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE)
                    .edit().putInt("textToolFontIndex", position).apply();
            return;
        }

        final LinearSmoothScroller scroller = new CenterSmoothScroller(getContext(), fontWheel);
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
        scrollingToFont = true;

        // The index is saved when the scroll starts, not when it snaps, so it holds the target
        // even before onFontSnapped runs.
        BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE)
                .edit().putInt("textToolFontIndex", position).apply();
    }

    /**
     * Applies the font under the snap point to the current text sticker. The snap view's adapter
     * position is the font index. A position equal to the last applied one is ignored, so repeated
     * callbacks for the same row do nothing. A new position is saved, set on the sticker as
     * typeface together with its index, and the sticker box is refit to the text.
     */
    public final void onFontSnapped(final RecyclerView recyclerView) {
        if (fontSnapHelper == null || stickerView == null) {
            return;
        }
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        final View centerView = fontSnapHelper.findSnapView(layoutManager);
        if (centerView == null) {
            return;
        }
        final int position = layoutManager.getPosition(centerView);

        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        if (position == selectedFontPosition) {
            return;
        }
        // Recorded before the sticker check. If no text sticker is current, this position counts
        // as applied, and making a sticker current later does not apply it until another font is
        // chosen.
        selectedFontPosition = position;

        BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE)
                .edit().putInt("textToolFontIndex", position).apply();

        final Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof TextSticker) {
            final TextSticker textSticker = (TextSticker) sticker;
            // The index is passed along with the typeface so the sticker keeps the position that
            // belongs to its font.
            textSticker.setTypeface(FontLoader.getFont(position), position);
            textSticker.resizeToText();
            stickerView.invalidate();
        }
    }

    /**
     * Stores the raw progress of 0 to 100, not pixels. initViews restores it, with 50 as the
     * default.
     */
    public final void saveGlowWidth() {
        final SharedPreferences prefs = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("textToolGlowWidth", glowWidthBar.getProgress());
        editor.apply();
    }

    /**
     * Opens the input dialog for a new sticker: OK hands the input to onTextConfirmed, and cancel
     * only dismisses. getButton is read in the show listener, after the dialog's views exist, to
     * apply the all-caps setting from a boolean resource.
     */
    public final void showNewTextDialog() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // Inflated with a null parent, because the dialog supplies its own container through
        // setView.
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.photo_editor_dialog_multiline_input, null);
        final EditText input = dialogView.findViewById(R.id.photo_editor_editTextInput);

        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.PhotoEditorDialogTheme)
                .setTitle("")
                .setView(dialogView)
                .setPositiveButton(context.getString(R.string.photo_editor_ok_button), (dialogInterface, which) ->
                        onTextConfirmed(input, context, dialogInterface, which)
                )
                .setNegativeButton(context.getString(R.string.photo_editor_cancel_button), (dialogInterface, which) ->
                        dialogInterface.dismiss()
                )
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            if (released) {
                return;
            }
            final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            final Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            final boolean isAllCaps = getContext().getResources().getBoolean(R.bool.photo_editor_button_text_all_caps);

            if (positive != null) {
                positive.setAllCaps(isAllCaps);
            }
            if (negative != null) {
                negative.setAllCaps(isAllCaps);
            }
            if (neutral != null) {
                neutral.setAllCaps(isAllCaps);
            }
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.photo_editor_dialog_background_color);
        }

        // Focus together with SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard along with the
        // dialog.
        input.requestFocus();
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Edits an existing sticker with its sourceText filled in. Confirming empty text removes the
     * sticker; any other text replaces the old text and refits the box. The input uses
     * first-strong text direction and START|TOP gravity, so right-to-left text starts from its own
     * edge.
     */
    public final void showEditTextDialog(final TextSticker textSticker) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.photo_editor_dialog_multiline_input, null);
        final EditText input = dialogView.findViewById(R.id.photo_editor_editTextInput);

        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        input.setGravity(Gravity.START | Gravity.TOP);

        input.setText(textSticker.sourceText);

        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.PhotoEditorDialogTheme)
                .setTitle("")
                .setView(dialogView)
                .setPositiveButton(context.getString(R.string.photo_editor_ok_button), (dialogInterface, which) -> {
                    if (released) {
                        return;
                    }
                    final String updatedText = input.getText().toString();
                    // Clearing the text is how a sticker is deleted from this dialog.
                    if (updatedText.isEmpty()) {
                        if (stickerView != null) {
                            stickerView.remove(textSticker);
                        }
                        return;
                    }
                    textSticker.setText(updatedText);
                    textSticker.resizeToText();
                    stickerView.invalidate();
                })
                .setNegativeButton(context.getString(R.string.photo_editor_cancel_button), (dialogInterface, which) ->
                        dialogInterface.dismiss()
                )
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            final Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            final boolean isAllCaps = context.getResources().getBoolean(R.bool.photo_editor_button_text_all_caps);

            if (positive != null) {
                positive.setAllCaps(isAllCaps);
            }
            if (negative != null) {
                negative.setAllCaps(isAllCaps);
            }
            if (neutral != null) {
                neutral.setAllCaps(isAllCaps);
            }
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.photo_editor_dialog_background_color);
        }

        input.requestFocus();
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Builds a new sticker from the dialog text and the current tool state: fill color, glow color
     * and width, saved font index, alignment and weight. Nothing is added for empty text, after
     * release, or when either picker is gone.
     */
    public final void onTextConfirmed(final EditText input, final Context context, final DialogInterface dialogInterface, final int which) {
        if (released) {
            return;
        }

        final String text = input.getText().toString();
        if (text.isEmpty() || fillColorPicker == null || glowColorPicker == null) {
            return;
        }

        final TextSticker newSticker = new TextSticker(context);
        newSticker.setText(text);

        final int textColor = fillColorPicker.getColor();
        newSticker.textPaint.setColor(textColor);

        final int shadowColor = glowColorPicker.getColor();
        final float shadowWidth = getGlowWidthValue();
        newSticker.shadowColor = shadowColor;
        newSticker.shadowRadius = shadowWidth;
        // A glow width of 0, from bar progress 0, leaves the shadow disabled.
        newSticker.shadowEnabled = shadowWidth != 0f;

        newSticker.alignment = Layout.Alignment.ALIGN_CENTER;
        newSticker.layout = null;

        if (fontResIds != null) {
            final Context appContext = BitmapUtils.appContext;
            final SharedPreferences prefs = appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
            // Reads the font index from preferences, not from selectedFontPosition, so the sticker
            // gets the last saved wheel index even before the wheel is set up. Values out of range
            // clamp to 0, as in setupFontWheel.
            int fontIndex = prefs.getInt("textToolFontIndex", 0);

            if (fontIndex > fontResIds.length - 1) {
                fontIndex = 0;
            }
            if (fontIndex < 0) {
                fontIndex = 0;
            }
            newSticker.setTypeface(FontLoader.getFont(fontIndex), fontIndex);
        }

        // The sticker ends up with the tool's current alignment, the one highlighted by
        // updateAlignmentButtons.
        newSticker.alignment = alignment;
        newSticker.layout = null;

        newSticker.setWeightLevel(weightLevel);

        stickerView.addSticker(newSticker);
        // Fits the box to the text, as editing does; the 100x50dp starting box would shrink or
        // cut it.
        newSticker.resizeToText();
    }

    /**
     * Returning true on ACTION_DOWN claims the gesture so the ACTION_UP arrives here, and the
     * choice is made on UP only. The other weight and alignment handlers below follow the same
     * pattern.
     */
    public final boolean onBoldTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                weightLevel = 3;
                updateWeightButtons();
                break;
        }
        return false;
    }

    public final boolean onRegularTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                weightLevel = 2;
                updateWeightButtons();
                break;
        }
        return false;
    }

    public final boolean onLightTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                weightLevel = 1;
                updateWeightButtons();
                break;
        }
        return false;
    }

    public final boolean onAlignRightTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                updateAlignmentButtons();
                break;
        }
        return false;
    }

    public final boolean onAlignCenterTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                alignment = Layout.Alignment.ALIGN_CENTER;
                updateAlignmentButtons();
                break;
        }
        return false;
    }

    /**
     * ALIGN_NORMAL follows the text direction and aligns right in right-to-left text, which is why
     * initViews swaps the icons of this button and the right one for such locales.
     */
    public final boolean onAlignLeftTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                updateAlignmentButtons();
                break;
        }
        return false;
    }

    /**
     * Reads the color from the picker, not from the argument. The cast throws if the current
     * sticker is not a TextSticker. The glow width is reapplied too, so shadowEnabled follows the
     * bar.
     */
    public final void onGlowColorChanged(final int color) {
        final int glowColor = glowColorPicker.getColor();

        final TextSticker textSticker = (TextSticker) (stickerView == null ? null : stickerView.getCurrentSticker());
        if (textSticker != null) {
            final float glowWidth = getGlowWidthValue();
            textSticker.shadowColor = glowColor;
            textSticker.shadowRadius = glowWidth;
            textSticker.shadowEnabled = glowWidth != 0f;
            stickerView.invalidate();
        }

        // Saved on every change; initViews restores it, with the default glow color resource as
        // fallback.
        final SharedPreferences prefs = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("textToolGlowColor", glowColor);
        editor.apply();
    }

    /**
     * Like onGlowColorChanged, it ignores its argument and reads the picker. It recolors the
     * current sticker's paint and saves the color, which initViews restores on the next build of
     * the tool.
     */
    public final void onFillColorChanged(final int color) {
        final int fillColor = fillColorPicker.getColor();

        final TextSticker textSticker = (TextSticker) (stickerView == null ? null : stickerView.getCurrentSticker());
        if (textSticker != null) {
            textSticker.textPaint.setColor(fillColor);
            stickerView.invalidate();
        }

        final SharedPreferences prefs = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("textToolFillColor", fillColor);
        editor.apply();
    }

    /**
     * Inflates the tool layout and builds the sticker canvas in code: a StickerView holding the
     * preview ImageView, placed inside stickerViewContainer. It then restores the saved glow
     * width, fill and glow colors, alignment and weight, and wires the buttons. The bar's progress
     * and the picker colors are set before their listeners are attached, so restoring them does
     * not pass through the change handlers.
     */
    public final void initViews(final Context context) {
        inflate(context, R.layout.view_photo_editor_tool_text, this);
        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        titleView = findViewById(R.id.photo_editor_text_tool_title);

        desktopContainer = findViewById(R.id.photo_editor_text_tool_desktop_container);

        progressBar = findViewById(R.id.photo_editor_text_tool_progress_bar);

        dimmingView = findViewById(R.id.photo_editor_text_tool_dimming_view);

        stickerViewContainer = findViewById(R.id.photo_editor_text_tool_sticker_view_container);

        stickerView = new StickerView(context);
        final FrameLayout.LayoutParams stLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        stLp.gravity = Gravity.CENTER;
        stickerView.setLayoutParams(stLp);
        stickerView.setShowIcons(true);
        stickerView.setShowBorder(true);
        stickerView.setBringToFrontCurrentSticker(false);

        previewImage = new ImageView(context);
        previewImage.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The preview image is a child of the StickerView, so layoutPreview sizes the two
        // together.
        stickerView.addView(previewImage);

        stickerViewContainer.addView(stickerView);

        // The StickerView calls back through a CallbackBridge holding this view; release() sets it
        // to null so the StickerView no longer points here.
        stickerView.callback = new CallbackBridge(this);

        fillPickerContainer = findViewById(R.id.photo_editor_text_tool_color_picker_fill_container);
        fillColorPicker = new ColorPicker(context);
        final RelativeLayout.LayoutParams pickerLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Both pickers share one slider height, taken from the dimension resource.
        final int sliderHeight = getResources().getDimensionPixelSize(R.dimen.photo_editor_text_tool_color_picker_slider_height);
        fillColorPicker.setSliderHeight(sliderHeight);
        fillPickerContainer.addView(fillColorPicker, pickerLp);

        glowPickerContainer = findViewById(R.id.photo_editor_text_tool_color_picker_glow_container);
        glowColorPicker = new ColorPicker(context);
        final RelativeLayout.LayoutParams glowPickerLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        glowColorPicker.setSliderHeight(sliderHeight);
        glowPickerContainer.addView(glowColorPicker, glowPickerLp);

        glowWidthBar = findViewById(R.id.photo_editor_text_tool_glow_width_bar);
        glowWidthBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color)));
        glowWidthBar.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color)));
        glowWidthBar.setMax(100);
        // A default progress of 50 means half of the 5dp glow on first use.
        final int savedProgress = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE).getInt("textToolGlowWidth", 50);
        glowWidthBar.setProgress(savedProgress);
        glowWidthBar.setOnSeekBarChangeListener(new StickerGlowSeekListener(this));

        fillColorPicker.setColor(BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE)
                .getInt("textToolFillColor", ContextCompat.getColor(BitmapUtils.appContext, R.color.photo_editor_text_tool_default_text_color)));
        fillColorPicker.setOnColorChangedListener(this::onFillColorChanged);
        glowColorPicker.setColor(BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE)
                .getInt("textToolGlowColor", ContextCompat.getColor(BitmapUtils.appContext, R.color.photo_editor_text_tool_default_glow_color)));
        glowColorPicker.setOnColorChangedListener(this::onGlowColorChanged);

        if (stickerViewContainer != null && !released) {
            // One posted attempt after the first layout, in case a bitmap is already set. Later
            // size changes are handled by the global layout listener added below.
            stickerViewContainer.post(() -> {
                if (released || stickerViewContainer == null) {
                    return;
                }

                final int containerWidth = stickerViewContainer.getWidth();
                final int containerHeight = stickerViewContainer.getHeight();

                if (containerWidth > 0 && containerHeight > 0 && previewBitmap != null) {
                    layoutPreview(previewBitmap, containerWidth, containerHeight);
                }
            });

            stickerViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            okButton = findViewById(R.id.photo_editor_text_tool_ok_button);
            okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
            okButton.setOnClickListener(v -> {
                // With no stickers there is nothing to bake, so OK acts as cancel.
                if (stickerView.getStickerCount() == 0) {
                    ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel);
                    return;
                }
                if (desktopContainer != null) {
                    desktopContainer.setEnabled(false);
                }
                // Both branches run their action only after the 150ms fade of the pressed button.
                ViewFadeHelper.fadeView(v, 0.3f, 150L, this::applyText);
            });

            cancelButton = findViewById(R.id.photo_editor_text_tool_cancel_button);
            cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));
            cancelButton.setOnClickListener(v ->
                    ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel)
            );

            addTextButton = findViewById(R.id.photo_editor_text_tool_add_text_button);
            addTextButton.setOnTouchListener((view, motionEvent) -> {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        ViewFadeHelper.fadeView(view, 0.3f, 150L, this::showNewTextDialog);
                        break;
                }
                return false;
            });

            alignLeftButton = findViewById(R.id.photo_editor_text_tool_align_left_button);
            alignLeftButton.setOnTouchListener(this::onAlignLeftTouch);

            alignCenterButton = findViewById(R.id.photo_editor_text_tool_align_center_button);
            alignCenterButton.setOnTouchListener(this::onAlignCenterTouch);

            alignRightButton = findViewById(R.id.photo_editor_text_tool_align_right_button);
            alignRightButton.setOnTouchListener(this::onAlignRightTouch);

            final SharedPreferences prefs = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
            // An unrecognized name makes valueOf throw, which falls back to ALIGN_CENTER, and
            // updateAlignmentButtons then saves the result back.
            final String savedAlignStr = prefs.getString("textToolAlign", Layout.Alignment.ALIGN_CENTER.name());
            try {
                alignment = Layout.Alignment.valueOf(savedAlignStr);
            } catch (Exception e) {
                alignment = Layout.Alignment.ALIGN_CENTER;
            }
            updateAlignmentButtons();

            weightLightButton = findViewById(R.id.photo_editor_text_tool_weight_light_button);
            weightLightButton.setOnTouchListener(this::onLightTouch);

            weightRegularButton = findViewById(R.id.photo_editor_text_tool_weight_regular_button);
            weightRegularButton.setOnTouchListener(this::onRegularTouch);

            weightBoldButton = findViewById(R.id.photo_editor_text_tool_weight_bold_button);
            weightBoldButton.setOnTouchListener(this::onBoldTouch);

            final String savedWeightStr = prefs.getString("textToolWeight", "REGULAR");
            try {
                // Any exception from fromName falls back to level 2, regular; updateWeightButtons
                // then stores that value.
                weightLevel = TextWeights.fromName(savedWeightStr);
            } catch (Exception e) {
                weightLevel = 2;
            }
            updateWeightButtons();

            // In a right-to-left locale the start side is the right edge, so the left button,
            // which sets ALIGN_NORMAL, takes the align-right icon and the right button takes the
            // align-left icon.
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                alignLeftButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.photo_editor_icon_text_align_right));
                alignRightButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.photo_editor_icon_text_align_left));
            }

            // A boolean resource decides whether the new-text dialog opens by itself. It is posted
            // so that it runs from the view's message queue rather than inside the constructor.
            if (context.getResources().getBoolean(R.bool.photo_editor_text_tool_auto_open_input_dialog)) {
                post(this::showNewTextDialog);
            }
        }
    }

    /**
     * Tears the tool down once; a second call returns at once. It locks and empties the
     * StickerView, detaching and releasing each sticker, drops the icon drawables and their
     * callbacks, clears the listeners on buttons, pickers, bar and wheel, removes the layout
     * listener, and sets the view fields to null so posted callbacks that test released or null
     * find nothing to touch. Finally it calls BitmapUtils.runGc.
     */
    public final void release() {
        if (released) {
            return;
        }
        released = true;

        if (previewImage != null) {
            previewImage.setImageDrawable(null);
        }

        if (stickerView != null) {
            stickerView.locked = true;
            stickerView.invalidate();

            // Iterates a copy, so detach or release cannot disturb the loop by changing the live
            // list. A sticker that throws is skipped, so the rest are still released.
            for (final Sticker s : new ArrayList<>(stickerView.getStickers())) {
                try {
                    s.detach();
                    s.release();
                } catch (Exception ignored) {
                }
            }
            stickerView.removeAllStickers();

            stickerView.callback = null;
            for (final StickerIcon icon : new ArrayList<>(stickerView.getIcons())) {
                try {
                    final Drawable drawable = icon.drawable;
                    if (drawable != null) {
                        drawable.setCallback(null);
                    }
                    icon.drawable = null;
                } catch (Exception ignored) {
                }
            }
            stickerView.getIcons().clear();
        }

        if (okButton != null) {
            okButton.setOnClickListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        if (addTextButton != null) {
            addTextButton.setOnClickListener(null);
        }
        if (alignLeftButton != null) {
            alignLeftButton.setOnClickListener(null);
        }
        if (alignCenterButton != null) {
            alignCenterButton.setOnClickListener(null);
        }
        if (alignRightButton != null) {
            alignRightButton.setOnClickListener(null);
        }
        if (weightLightButton != null) {
            weightLightButton.setOnClickListener(null);
        }
        if (weightRegularButton != null) {
            weightRegularButton.setOnClickListener(null);
        }
        if (weightBoldButton != null) {
            weightBoldButton.setOnClickListener(null);
        }

        if (stickerViewContainer != null) {
            final ViewTreeObserver vto = stickerViewContainer.getViewTreeObserver();
            // removeOnGlobalLayoutListener throws on an observer that is no longer alive, hence
            // the isAlive check.
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(layoutListener);
            }
            stickerViewContainer.removeAllViews();
        }

        if (fillColorPicker != null) {
            fillColorPicker.setOnColorChangedListener(null);
            fillColorPicker.release();
        }
        if (glowColorPicker != null) {
            glowColorPicker.setOnColorChangedListener(null);
            glowColorPicker.release();
        }
        if (fillPickerContainer != null) {
            fillPickerContainer.removeAllViews();
        }
        if (glowPickerContainer != null) {
            glowPickerContainer.removeAllViews();
        }

        if (glowWidthBar != null) {
            glowWidthBar.setOnSeekBarChangeListener(null);
            glowWidthBar.setThumb(null);
            glowWidthBar.setProgressDrawable(null);
        }

        if (fontSnapHelper != null) {
            fontSnapHelper.attachToRecyclerView(null);
        }
        if (fontWheel != null) {
            fontWheel.clearOnScrollListeners();
            fontWheel.setOnFlingListener(null);
            fontWheel.setAdapter(null);
            fontWheel.setLayoutManager(null);
        }

        titleView = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        previewImage = null;
        previewBitmap = null;
        stickerViewContainer = null;
        stickerView = null;
        addTextButton = null;
        alignLeftButton = null;
        alignCenterButton = null;
        alignRightButton = null;
        weightLightButton = null;
        weightRegularButton = null;
        weightBoldButton = null;
        fillPickerContainer = null;
        fillColorPicker = null;
        glowPickerContainer = null;
        glowColorPicker = null;
        glowWidthBar = null;
        fontWheel = null;
        fontSnapHelper = null;
        fontNames = null;
        fontResIds = null;
        listener = null;

        BitmapUtils.runGc();
    }

    /**
     * The listener is told before release(), which sets it to null.
     */
    public final void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
        release();
    }

    /**
     * Dims the screen with the processing overlay color at the resource alpha. For a heavy job on
     * a device below Android 10, or one with under 3 GB of total memory, it also hides OK, cancel
     * and the title, and shows the progress bar.
     */
    public final void showProcessing(final boolean heavy) {
        if (desktopContainer != null) {
            dimmingView.setBackgroundColor(BitmapUtils.withAlpha(
                    getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1),
                    ContextCompat.getColor(super.context, R.color.photo_editor_overlay_alpha_tool_processing_color)));
            dimmingView.setVisibility(VISIBLE);
        }

        // Example: a heavy bake on Android 10 with 4 GB only dims the screen, while a heavy bake
        // on Android 9 also swaps the buttons for the progress bar.
        if (!heavy || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && BitmapUtils.getTotalMemoryGb() >= 3f)) {
            return;
        }

        if (okButton != null) {
            okButton.setVisibility(INVISIBLE);
        }
        if (cancelButton != null) {
            cancelButton.setVisibility(INVISIBLE);
        }
        if (titleView != null) {
            titleView.setVisibility(INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Bakes the stickers into the source bitmap, and reports both the full bake and a copy passed
     * through resizeAndSharpen with the 2500 limit. A bitmap wider or taller than 2500px counts as
     * heavy: 3000x2000 is heavy, and 2500x2500 is not.
     */
    public final void applyText() {
        if (previewBitmap == null || previewBitmap.isRecycled()) {
            showProcessing(false);
        } else {
            showProcessing(previewBitmap.getWidth() > 2500 || previewBitmap.getHeight() > 2500);
        }

        // Size, sticker list and bitmap are captured on the main thread. The worker reads only
        // this snapshot, so later changes to the live list and release() don't reach the bake.
        final int viewWidth = stickerView.getWidth();
        final int viewHeight = stickerView.getHeight();
        final ArrayList<Sticker> stickers = new ArrayList<>(stickerView.getStickers());
        final Bitmap source = previewBitmap;
        stickerView.locked = true;
        stickerView.invalidate();

        new Thread(() -> {
            // released is checked between the costly steps, so a cancel or detach during the bake
            // stops the work early, and the listener then never receives onDone.
            if (released) {
                return;
            }
            // The overlays are drawn using the StickerView's on-screen size, so sticker positions
            // are read against that box, which layoutPreview keeps at the image's aspect ratio.
            final Bitmap baked = BitmapUtils.applyOverlays(source, viewWidth, viewHeight, stickers);
            if (released) {
                return;
            }
            final Bitmap scaled = BitmapUtils.resizeAndSharpen(baked, 2500, true);
            if (released) {
                return;
            }

            // The results are delivered on the UI thread, and release() follows right after
            // onDone.
            post(() -> {
                if (released) {
                    return;
                }
                if (listener != null) {
                    listener.onDone(baked, scaled);
                }
                release();
            });
        }).start();
    }

    /**
     * Fits the bitmap's aspect ratio inside the container, filling the container along the tighter
     * side. It gives that size to both the StickerView and the preview ImageView, so the
     * StickerView's size, which applyText passes to the bake, covers the image area.
     */
    public final void layoutPreview(final Bitmap bitmap, final int cWidth, final int cHeight) {
        final float imgRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        final float contRatio = (float) cWidth / cHeight;

        int targetWidth;
        int targetHeight;

        // When the container is wider than the image, the height fills it: a 4000x3000 image
        // (ratio 1.333) in a 1080x600 container (ratio 1.8) gets 800x600.
        if (contRatio > imgRatio) {
            targetHeight = cHeight;
            targetWidth = Math.round(cHeight * imgRatio);
        } else {
            // Otherwise the width fills it: the same image in a 1080x1200 container (ratio 0.9)
            // gets 1080x810.
            targetWidth = cWidth;
            targetHeight = Math.round(cWidth / imgRatio);
        }

        // This runs on every layout pass, and setting params requests another pass, so a box that
        // already fits is left alone.
        final ViewGroup.LayoutParams current = stickerView.getLayoutParams();
        if (current != null && current.width == targetWidth && current.height == targetHeight) {
            return;
        }

        // RelativeLayout params match stickerViewContainer, the parent, and CENTER_IN_PARENT
        // splits the leftover space evenly on both sides.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(targetWidth, targetHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        stickerView.setLayoutParams(params);

        final ViewGroup.LayoutParams ivParams = previewImage.getLayoutParams();
        ivParams.width = targetWidth;
        ivParams.height = targetHeight;
        previewImage.setLayoutParams(ivParams);

        // The box now has the source's aspect ratio, so FIT_XY fills it edge to edge, without the
        // margins FIT_CENTER could leave.
        previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }
}
