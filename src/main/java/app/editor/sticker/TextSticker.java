/*
 * Renders an editable text sticker: a transparent rectangle sized around the text, drawn with the
 * text through the inherited matrix. setText and setTypeface store the text or face, reapply the
 * weight styling and clear layout. When layout is null, draw calls updateLayout, which shrinks
 * textPaint in 2px steps from maxTextSize toward minTextSize and, if the text is still too tall,
 * cuts it and appends an ellipsis. resizeToText measures the text at maxTextSize, rebuilds the
 * background and the padded textBounds, and rebuilds the matrix to keep scale, rotation and screen
 * center. textPaint, layout, textBounds and both text fields are state these steps share and
 * rewrite.
 */
package app.editor.sticker;

import app.crop.AlignmentValues;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

import com.allario.photoeditor.R;

import java.util.Locale;

public final class TextSticker extends Sticker {

    public final Context context;
    /**
     * One paint is shared by measuring, fitting and drawing. updateLayout leaves its text size at
     * the fitted value, and setWeightLevel rewrites its weight, spacing and scale, so a change to
     * it is followed by clearing layout.
     */
    public final TextPaint textPaint;
    public StaticLayout layout;   // built on demand; null means "rebuild before next use"
    /**
     * sourceText holds the plain string; displayText holds the formatted CharSequence built from
     * it by TextFormatter.format or EmojiCompat, and is what gets measured and drawn. updateLayout
     * can overwrite both with a cut version.
     */
    public String sourceText;
    public final float lineSpacingMultiplier = 1.0f;
    public CharSequence displayText;
    public EmojiLoadCallback initCallback = new EmojiLoadCallback(this);
    public int fontIndex = 0;
    public GradientDrawable background;
    /**
     * drawableBounds spans the whole background; textBounds is the inner area the text is wrapped
     * and fitted in. Both start as the full background, and resizeToText later insets textBounds
     * by the padding. Both are changed only in place via set.
     */
    public final Rect drawableBounds;
    public final Rect textBounds;
    /**
     * Passed through AlignmentValues.ordinalOf in setWeightLevel, and kept so a new text or
     * typeface can reapply the same weight.
     */
    public int weightLevel = 2;
    /**
     * Requested alignment; resolveAlignment may swap NORMAL and OPPOSITE per text before it
     * reaches a layout.
     */
    public Layout.Alignment alignment;

    public boolean shadowEnabled = false;
    public int shadowColor = Color.BLACK; // Color with alpha channel
    /**
     * Blur radius in pixels for the simulated shadow; draw skips the shadow when this is zero or
     * less.
     */
    public float shadowRadius = 4.0f;
    /**
     * Upper and lower text sizes in px used by the fitting loop, fixed at construction.
     */
    public final float maxTextSize;
    public final float minTextSize;

    public TextSticker(Context context) {
        this.context = context;

        background = null;
        // Starts with a 100x50dp transparent rectangle, so getWidth and getHeight report a size
        // before resizeToText has measured any text.
        GradientDrawable transparentDrawable = new GradientDrawable();
        transparentDrawable.setShape(GradientDrawable.RECTANGLE); // 或其他形状

        transparentDrawable.setColor(Color.TRANSPARENT); // 完全透明

        // 设置背景大小为 100x50dp
        float widthInDp = 100;
        float heightInDp = 50;
        int widthInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, context.getResources().getDisplayMetrics());
        int heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, context.getResources().getDisplayMetrics());
        transparentDrawable.setSize(widthInPx, heightInPx);
        background = transparentDrawable;
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        drawableBounds = new Rect(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        textBounds = new Rect(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());

        // 根据字体缩放和屏幕密度计算文字大小（px）
        minTextSize = 6.0f * context.getResources().getConfiguration().fontScale * context.getResources().getDisplayMetrics().density;
        // Example: density 2 and fontScale 1.5 give minTextSize 6*1.5*2 = 18px and maxTextSize
        // 32*1.5*2 = 96px.
        maxTextSize = 32.0f * context.getResources().getConfiguration().fontScale * context.getResources().getDisplayMetrics().density;
        alignment = Layout.Alignment.ALIGN_CENTER;
        textPaint.setTextSize(maxTextSize);
        TextFormatter.init();

        // EmojiCompat 仍在加载时注册初始化回调
        try {
            // Registering while EmojiCompat is loading lets initCallback react once loading ends;
            // EmojiCompat.get throws when EmojiCompat was never configured, which the catch
            // absorbs.
            if (EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_LOADING) {
                EmojiCompat.get().registerInitCallback(initCallback);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * FIRSTSTRONG_RTL takes the direction of the first strong character and treats text with none
     * as RTL. When that differs from the default locale's direction, NORMAL and OPPOSITE are
     * swapped. Example: ALIGN_NORMAL with Hebrew text under an English locale becomes
     * ALIGN_OPPOSITE; the same text under a Hebrew locale stays ALIGN_NORMAL. Centered and empty
     * text return the stored alignment unchanged.
     */
    public final Layout.Alignment resolveAlignment(CharSequence seq) {

        if(alignment == Layout.Alignment.ALIGN_CENTER)
            return alignment;

        if (seq.length() == 0) {
            return alignment;
        }

        // 判断文字方向（LTR / RTL）
        boolean isRtlText = TextDirectionHeuristics.FIRSTSTRONG_RTL.isRtl(seq, 0, seq.length());

        // 判断系统语言方向（LTR / RTL）
        boolean isRtlLocale = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

        // 文字方向与系统方向一致 -> 原样返回
        if (isRtlText == isRtlLocale) {
            return alignment;
        } else {
            // 方向相反 -> 反转
            return alignment == Layout.Alignment.ALIGN_NORMAL
                    ? Layout.Alignment.ALIGN_OPPOSITE
                    : Layout.Alignment.ALIGN_NORMAL;
        }
    }

    @Override
    public final int getWidth() {
        // Width and height come from the background's intrinsic size, set by setSize in the
        // constructor and in resizeToText.
        return background.getIntrinsicWidth();
    }

    @Override
    public final int getHeight() {
        return background.getIntrinsicHeight();
    }

    @Override
    public final void release() {
        try {
            EmojiCompat.get().unregisterInitCallback(initCallback);
            initCallback = null;
        } catch (Throwable ignored) {
        }
        if (background != null){
            background=null;
        }
        layout = null;
        displayText = null;
        sourceText = null;
    }

    @Override
    public final Drawable getDrawable() {
        return background;
    }

    /**
     * Variation settings are cleared and then set again by setWeightLevel. Layout is cleared so the
     * next draw fits the text again with the new face.
     */
    public final void setTypeface(Typeface typeface, int fontIndex) {

        this.textPaint.setTypeface(typeface);
        // Cleared so a variation of the old face is not applied to the new one; if ordinalOf
        // matches no case, setWeightLevel leaves it cleared.
        this.textPaint.setFontVariationSettings(null);
        setWeightLevel(this.weightLevel);//进行样式的处理
        this.layout = null;//处理变更后需要重新确定文字大小
        this.fontIndex = fontIndex;
    }

    /**
     * Walks sourceText by code point, so characters outside the BMP such as Extension B ideographs
     * are tested as one value rather than as two surrogates. Returns true at the first Han, kana
     * or Hangul character, and false when the resource flag is off, the text is null or none is
     * found. Example: "Hi 你好" returns true at index 3.
     */
    private boolean shouldFakeBold() {
        // 仅当资源开关开启且文本包含 CJK 字符时启用伪粗体
        if (!context.getResources().getBoolean(R.bool.photo_editor_text_tool_use_fake_bold_for_cjk)) {
            return false;
        }
        String text = sourceText;
        if (text == null) return false;
        final int len = text.length();
        for (int i = 0; i < len; ) {
            int cp = Character.codePointAt(text, i);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
            String blockName = block == null ? null : block.toString();
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS                ||
                    block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A      ||
                    block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B      ||
                    block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C      ||
                    block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D      ||
                    block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS            ||
                    block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT ||
                    // Extensions E & F are compared by block name
                    "CJK_UNIFIED_IDEOGRAPHS_EXTENSION_E".equals(blockName)                      ||
                    "CJK_UNIFIED_IDEOGRAPHS_EXTENSION_F".equals(blockName)                      ||
                    block == Character.UnicodeBlock.HIRAGANA                                   ||
                    block == Character.UnicodeBlock.KATAKANA                                  ||
                    block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS               ||
                    block == Character.UnicodeBlock.HANGUL_JAMO                                ||
                    block == Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_A                    ||
                    block == Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_B                    ||
                    block == Character.UnicodeBlock.HANGUL_SYLLABLES                           ||
                    block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Wraps at the textBounds width with textPaint's current size, so callers set the size first;
     * include padding adds font padding above and below, which counts in getHeight.
     */
    private StaticLayout buildLayout(CharSequence display) {
        return StaticLayout.Builder.obtain(display, 0, display.length(), textPaint, textBounds.width())
                .setAlignment(resolveAlignment(display))
                .setLineSpacing(0.0f, lineSpacingMultiplier)
                .setIncludePad(true)
                .build();
    }

    /**
     * Needs textBounds set and the paint styled. Leaves textPaint at the chosen size and layout
     * either null, meaning nothing to draw, or built at that size.
     */
    public final void updateLayout() {
        final int textHeight = textBounds.height();
        final int textWidth = textBounds.width();

        // displayText is rebuilt from sourceText only when it was cleared; a null sourceText is
        // formatted as empty.
        if (displayText == null) {
            displayText = TextFormatter.format(sourceText == null ? "" : sourceText);
        }

        // 若文本为空或尺寸无效，清除 layout 以免错误绘制
        if (displayText == null || displayText.length() == 0 || textHeight <= 0 || textWidth <= 0 || maxTextSize <= 0) {
            layout = null;
            return;
        }

        // Start with max size
        float size = maxTextSize;
        textPaint.setTextSize(size);

        // 计算当前排版高度， 返回计算后的高度
        StaticLayout tmpLayout = buildLayout(displayText);
        int requiredHeight = tmpLayout.getHeight();

        // Shrinks by 2px per pass and rebuilds, stopping at the first size that fits; the last
        // step is clamped to minTextSize so the equality test below can match. Example: max 96 and
        // min 18 try 96, 94, … 18; with max 84 and min 15.75 the step below 16 lands on 15.75
        // exactly.
        while (requiredHeight > textHeight && size > minTextSize) {
            size = Math.max(size - 2, minTextSize);
            textPaint.setTextSize(size);

            tmpLayout = buildLayout(displayText);
            requiredHeight = tmpLayout.getHeight();
        }

        // 如果到最小尺寸仍然装不下，则在可行宽度内按字符裁剪文本并追加省略号
        if (size == minTextSize && requiredHeight > textHeight) {
            // 在最小尺寸下构建未截断的 layout
            // Use a separate TextPaint sized to minTextSize for measuring
            TextPaint measuringPaint = new TextPaint(textPaint);
            measuringPaint.setTextSize(size);

            // Built without include padding, unlike buildLayout, to count how many lines fit
            // inside textHeight.
            StaticLayout fullLayout = StaticLayout.Builder.obtain(displayText, 0, displayText.length(), measuringPaint, textWidth)
                    .setAlignment(resolveAlignment(displayText != null ? displayText : ""))
                    .setLineSpacing(0.0f, lineSpacingMultiplier)
                    .setIncludePad(false)
                    .build();



            // getLineForVertical gives the line holding y = textHeight, the first one crossing the
            // bottom, and lastIndex picks the line before it to end with the ellipsis. If the
            // first line already crosses, lastIndex is -1 and the text is kept whole at
            // minTextSize.
            int linesFit = fullLayout.getLineCount() > 0 ? fullLayout.getLineForVertical(textHeight) : 0;

            // 根据适合的行数计算可用于内容的行数（最后一行要放省略号）
            int lastIndex = linesFit - 1;

            if (fullLayout.getLineCount() > 0 && lastIndex >= 0) {
                int lineStart = fullLayout.getLineStart(lastIndex);
                int lineEnd = fullLayout.getLineEnd(lastIndex);
                float lineWidth = fullLayout.getLineWidth(lastIndex);
                // Get ellipsis width (use U+2026)
                String ell = "\u2026";
                // The ellipsis is measured with the same minTextSize paint, so the width test
                // compares widths at one size.
                float ellipsisWidth = measuringPaint.measureText(ell);

                // reduce end until line fits including ellipsis; the width is measured before the end moves
                while (lineEnd > lineStart && textWidth < lineWidth + ellipsisWidth) {
                    // Example: textWidth 300, lineWidth 290 and an ellipsis of 20 fail the test,
                    // so the line is remeasured and shortened one char at a time until its
                    // measured part plus the ellipsis is within 300.
                    lineWidth = measuringPaint.measureText(displayText.subSequence(lineStart, lineEnd).toString());
                    lineEnd--;
                }
                {
                    // 直接使用可用的截断后文本，并追加省略号并更新原文
                    CharSequence truncated = displayText.subSequence(0, lineEnd);
                    CharSequence newText = TextUtils.concat(truncated, ell);
                    // sourceText is overwritten with the cut text, so later updateLayout,
                    // resizeToText and fake-bold checks see the shortened string, not the one
                    // given to setText.
                    sourceText = newText.toString();

                    // 重建后重建相关的view
                    try {
                        // Reprocessing lets EmojiCompat add its spans again; if it throws, the
                        // plain concatenation is used instead.
                        displayText = EmojiCompat.get().process(sourceText);
                    } catch (Throwable ex) {
                        displayText = newText;
                    }
                }
            }
        }

            // build final layout for rendering
            textPaint.setTextSize(size);
            // The final layout is built by buildLayout at the fitted size with include padding;
            // its height is not checked again after a cut.
            layout = buildLayout(displayText == null ? "" : displayText);
    }

    /**
     * Fits the sticker to the text.
     **/
    public final void resizeToText() {

        // Measurement reads displayText, so setText is expected to have run; a null sourceText
        // leaves box, layout and matrix unchanged.
        if(sourceText==null)
            return;

        // --- 1. 记录当前状态 ---
        Matrix currentMatrix = new Matrix(this.matrix);
        float[] matrixValues = new float[9];
        currentMatrix.getValues(matrixValues);

        // Treats the matrix as uniform scale plus rotation: scale is the length of the first
        // column and angle is atan2(skewX, scaleX), the negative of the rotation. Example: scale 2
        // rotated 30° gives scaleX 1.732, skewX -1 and skewY 1, so scale 2 and angle -30, which
        // postRotate(-angle) below turns back into 30.
        float scale = (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X] + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
        float angle = (float) Math.toDegrees(Math.atan2(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_X]));

        float currentWidth = background.getIntrinsicWidth();
        float currentHeight = background.getIntrinsicHeight();
        // 计算当前文本框在未变换前的中心点 (local coordinates)
        float centerX = (int) currentWidth / 2f;
        float centerY = (int) currentHeight / 2f;

        float[] pts = new float[2];
        pts[0] = centerX;
        pts[1] = centerY;
        // mapPoints 会返回变换后的坐标
        currentMatrix.mapPoints(pts);
        float worldCenterX = pts[0];
        float worldCenterY = pts[1];

        // --- 2. 计算新尺寸 ---

        // ==================== 从逻辑宽度计算到像素宽度 ====================
        // 文本测量时使用的最大宽度（dp）
        final float logicalTextWidth = 500;

        // 像素 = 值(dp) * 密度
        final float scaledDensity = this.context.getResources().getDisplayMetrics().density * this.context.getResources().getConfiguration().fontScale;
        // 四周各留 8dp 的内边距（随字体缩放）
        int padding = (int)(8 * scaledDensity);
        // Text is wrapped at 500dp to find its natural size; padding uses density times fontScale,
        // while the wrap width uses density alone. Example: density 3 and fontScale 1 give padding
        // 24px and a wrap width of 1500px.
        final int textWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logicalTextWidth, this.context.getResources().getDisplayMetrics());

        // A copy at maxTextSize measures without touching the size updateLayout left on textPaint,
        // while keeping the weight styling.
        TextPaint currentTextPaint = new TextPaint(this.textPaint);
        currentTextPaint.setTextSize(this.maxTextSize);

        // 使用 StaticLayout 测量文本需要的尺寸
        CharSequence textToMeasure = displayText == null ? "" : displayText;
        StaticLayout staticLayout = StaticLayout.Builder.obtain(textToMeasure, 0, textToMeasure.length(), currentTextPaint, textWidth)
                .setAlignment(resolveAlignment(displayText!= null?displayText:""))
                .setLineSpacing(0.0f, lineSpacingMultiplier)
                .setIncludePad(true)
                .build();

        int actualTextWidth = 0;
        // The widest line, rounded up, sets the box width, so short text gets a narrow box instead
        // of the full wrap width. Example: lines of 400.2 and 310px with padding 24 give newWidth
        // 401 + 48 = 449.
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            actualTextWidth = Math.max(actualTextWidth, (int) Math.ceil(staticLayout.getLineWidth(i)));
        }

        int newTextHeight = staticLayout.getHeight();
        int newWidth = actualTextWidth + (padding * 2);
        int newHeight = newTextHeight + (padding * 2);

        // --- 3. 创建新背景并更新状态 ---
        GradientDrawable transparentDrawable = new GradientDrawable();
        transparentDrawable.setShape(GradientDrawable.RECTANGLE); // 或其他形状

        transparentDrawable.setColor(Color.TRANSPARENT); // 完全透明

        // 设置背景大小为测量得到的尺寸
        transparentDrawable.setSize(newWidth, newHeight);
        // Background and both rects are updated before updateLayout, which fits the text into
        // textBounds, the box minus the padding on each side.
        background = transparentDrawable;
        drawableBounds.set(0, 0, newWidth, newHeight);
        textBounds.set(padding, padding, newWidth - padding, newHeight - padding);
        layout = null;  // needs to be rebuilt before use
        updateLayout();

        // --- 4. 【关键】重新应用变换以保持中心点和角度 ---

        // 计算新文本框中心点在其自身坐标系内的位置
        float newCenterX = newWidth / 2f;
        float newCenterY = newHeight / 2f;

        float[] srcCenter = new float[]{newCenterX, newCenterY};
        // 重置矩阵，准备从头应用变换
        Matrix newMatrix = this.matrix;
        // The inherited matrix is rebuilt in place from scale, angle and center alone. Scale and
        // rotation both pivot on the new center, so that point stays fixed and the final translate
        // moves it onto the old screen center.
        newMatrix.reset();

        // (a) 缩放
        // 将缩放中心设置为文本框的中心
        newMatrix.postScale(scale, scale, srcCenter[0], srcCenter[1]);

        // (b) 旋转
        // 同样，围绕中心点旋转，并应用原始角度
        newMatrix.postRotate(-angle, srcCenter[0], srcCenter[1]);

        // (c) 平移
        // 将新中心点移动到原来的世界坐标中心
        newMatrix.postTranslate(worldCenterX - srcCenter[0], worldCenterY - srcCenter[1]);

    }

    /**
     * setWeightLevel is run again because fake bold depends on the new text. Layout is cleared so
     * the next draw fits it again.
     */
    public final void setText(String text) {

        this.sourceText = text;
        // displayText is formatted right away so resizeToText can measure it before any draw.
        this.displayText = TextFormatter.format(text);
        // 标记需要重新布局，延迟到绘制时构建并调整大小
        this.layout = null;

        // EmojiCompat 仍在加载时注册初始化回调
        try {
            // Repeats the constructor's registration so text set while EmojiCompat is still
            // loading also gets the callback.
            if (EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_LOADING) {
                EmojiCompat.get().registerInitCallback(initCallback);
            }
        } catch (Throwable ignored) {
        }

        // Re-apply font style settings based on new text content (CJK detection / variations)
        setWeightLevel(this.weightLevel);
    }

    @Override
    public final Sticker copy() {
        background = null;
        throw new NullPointerException();
    }

    /**
     * Resets letter spacing, text scale and fake bold first so values from an earlier level do not
     * carry over; variation settings are replaced only inside the cases, so a result outside 0 to
     * 2 keeps the previous one. setText and setTypeface clear layout around this call, since size
     * fitting depends on these metrics.
     */
    public final void setWeightLevel(int weightLevel) {
        this.weightLevel = weightLevel;
        if (textPaint == null) return;

        // Recompute CJK fake-bold per text each time
        boolean needFakeBold = shouldFakeBold();
        this.textPaint.setLetterSpacing(0.0f);
        this.textPaint.setTextScaleX(1.0f);
        this.textPaint.setFakeBoldText(false);
        switch (AlignmentValues.ordinalOf(weightLevel)) {
            // Light: weight 250, and for CJK text a slightly tighter, narrower run through -0.04em
            // letter spacing and 95% horizontal scale.
            case 0:
                this.textPaint.setFontVariationSettings("'wght' 250");
                if (needFakeBold) {
                    this.textPaint.setLetterSpacing(-0.04f);
                    this.textPaint.setTextScaleX(0.95f);
                }
                break;
            case 1:
                this.textPaint.setFontVariationSettings("'wght' 450");
                break;
            // Bold: CJK text gets weight 450 plus synthetic bolding, other text weight 800.
            case 2:
                if (needFakeBold) {
                    this.textPaint.setFontVariationSettings("'wght' 450");
                    this.textPaint.setFakeBoldText(true);
                } else {
                    this.textPaint.setFontVariationSettings("'wght' 800");
                }
                break;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        // Empty text returns before anything is drawn, the background included.
        if (displayText == null)
            displayText = TextFormatter.format(sourceText != null ? sourceText : "");

        CharSequence textToDraw = displayText;
        if (textToDraw == null || textToDraw.length() == 0) {
            return;
        }


        Matrix m = this.matrix;
        canvas.save();
        // The background is drawn under the matrix in its own save block, filling drawableBounds.
        canvas.concat(m);

        if (background != null) {
            background.setBounds(drawableBounds);
            background.draw(canvas);
        }
        canvas.restore();


        canvas.save();
        canvas.concat(m);

        // 确保 layout 存在（内部会调整文字大小并裁剪文本）
        if (layout == null) {
            // 此处调用 updateLayout 会根据文本高度调整 textPaint 的大小并根据宽度裁剪文本。
            updateLayout();
            if (layout == null) {
                // 若仍然没有 layout（例如文本为空或尺寸无效）则退出绘制
                canvas.restore();
                return;
            }
        }

        // 在绘制时保存 layout 引用，避免中途被修改
        StaticLayout layoutLocal = layout;

        // The layout size, at least 1px each way, sizes the shadow bitmap and the alpha layers,
        // since createBitmap rejects zero.
        int textureWidth = Math.max(1, layoutLocal.getWidth());
        int textureHeight = Math.max(1, layoutLocal.getHeight());


        // textBounds 的左上角为显示区域起点；上边界 + 高度/2 - 文本高度/2 使文字垂直居中
        int textHorizontalPadding = textBounds.left;
        int textVerticalPadding = textBounds.top;
        // Example: textBounds top 24 and height 200 with a 120px layout give 24 + 100 - 60 = 64,
        // centering the text block vertically; horizontally it starts at textBounds.left and
        // aligns within the layout width.
        int yPadding = textBounds.height() / 2 + textVerticalPadding - layoutLocal.getHeight() / 2;
        canvas.translate(textHorizontalPadding, yPadding);

        // 保存当前不透明度，用于决定是否真正绘制
        int alpha = textPaint.getAlpha();


        // 模拟阴影：对文字的 alpha 掩码做模糊后着色绘制
        if ( shadowEnabled && shadowRadius > 0.0f ) {

            // The shadow is made by rendering the layout opaque into a bitmap, blurring its alpha
            // with extractAlpha and a BlurMaskFilter, and filling that mask with the shadow color.
            // extractAlpha returns the offset that places the larger blurred mask back over the
            // text, and the shadow is drawn first with no shift, so it sits centered under the
            // glyphs.
            Bitmap textBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(textBitmap);
            int prevTextPaintAlpha = textPaint.getAlpha();
            textPaint.setAlpha(0xFF); // 强制不透明以便 extractAlpha 得到清晰掩码
            layoutLocal.draw(bitmapCanvas);
            textPaint.setAlpha(prevTextPaintAlpha);

            Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blurPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));

            // 提取 Alpha 通道
            int[] offset = new int[2];
            Bitmap alphaBitmap = textBitmap.extractAlpha(blurPaint, offset);
            textBitmap.recycle(); // 不再需要原始位图
            // 阴影颜色的 alpha 由图层控制，RGB 用于填充
            int shadowAlpha = Color.alpha(shadowColor); // 正常使用用户指定的 alpha
            // Example: shadowColor 0x80FF0000 gives a layer alpha of 128 and an opaque red fill,
            // so the whole shadow is tinted at half strength in one pass.
            int shadowRGB = (shadowColor & 0x00FFFFFF) | 0xFF000000; // 不透明的 RGB 颜色用于绘制颜色填充

            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setColor(shadowRGB); // 使用我们构造的 RGB 颜色（alpha 在 saveLayer 控制）
            shadowPaint.setAlpha(255); // 画笔保持不透明，阴影透明度由 saveLayer 控制

            // 创建一个 saveLayer 来应用整体的阴影 alpha
            Paint shadowLayerPaint = new Paint();
            shadowLayerPaint.setAlpha(shadowAlpha);
            // The layer reaches twice the blur radius past the text on each side so the blurred
            // edge fits inside it.
            float expand = shadowRadius * 2f;
            int shadowSaveCount = canvas.saveLayer(
                    0f - expand, 0f - expand,
                    textureWidth + expand, textureHeight+ expand,
                    shadowLayerPaint
            );
            // 按提取时的偏移绘制模糊位图和着色（使用与文字绘制相同的坐标系）
            canvas.drawBitmap(alphaBitmap, offset[0], offset[1], shadowPaint);
            canvas.restoreToCount(shadowSaveCount);
            alphaBitmap.recycle();
        }

        {
            // Both branches draw the text the same way; the branch for P and below then also
            // redraws each ReplacementSpan at a higher resolution.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // 若完全透明则不需要绘制任何文本
                if (alpha <= 0) {
                    // nothing visible, skip drawing
                } else if (alpha >= 255) {
                    // 全不透明，直接绘制文本
                    layoutLocal.draw(canvas);
                } else {
                    // 部分透明：先绘制不透明文本到离屏以获得正确的 alpha 行为
                    Paint alphaLayerPaint = new Paint();
                    alphaLayerPaint.setAlpha(alpha);
                    // Partial alpha is applied once through a layer the size of the layout while
                    // the text draws opaque, so overlapping glyphs and spans are not faded twice.
                    int layer = canvas.saveLayer(0, 0, textureWidth, textureHeight, alphaLayerPaint);

                    int savedAlpha = textPaint.getAlpha();
                    textPaint.setAlpha(0xFF);
                    layoutLocal.draw(canvas);
                    textPaint.setAlpha(savedAlpha);

                    canvas.restoreToCount(layer);
                }
            } else {
                // 若完全透明则不需要绘制任何文本
                if (alpha <= 0) {
                    // nothing visible, skip drawing
                } else if (alpha >= 255) {
                    // 全不透明，直接绘制文本
                    layoutLocal.draw(canvas);
                } else {
                    // 部分透明：先绘制不透明文本到离屏以获得正确的 alpha 行为
                    Paint alphaLayerPaint = new Paint();
                    alphaLayerPaint.setAlpha(alpha);
                    int layer = canvas.saveLayer(0, 0, textureWidth, textureHeight, alphaLayerPaint);

                    int savedAlpha = textPaint.getAlpha();
                    textPaint.setAlpha(0xFF);
                    layoutLocal.draw(canvas);
                    textPaint.setAlpha(savedAlpha);

                    canvas.restoreToCount(layer);
                }
                // 仅在系统版本 <= P 时手动绘制彩色表情
                if (displayText instanceof Spanned) {
                    // Each ReplacementSpan, such as an EmojiCompat glyph, has already been drawn
                    // by layoutLocal.draw; when the canvas scales it up, a sharper bitmap is
                    // painted over the same box.
                    Spanned spanned = (Spanned) displayText;

                    // 获取缩放因子并计算文本缩放
                    float[] values = new float[9];
                    m.getValues(values);
                    // The on-screen scale is the larger row length of the matrix, floored at 1 so
                    // shrunk stickers are never rendered below layout resolution.
                    float sX = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_X]);
                    float sY = (float) Math.hypot(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_Y]);
                    float textScale = Math.max(1f, Math.max(sX, sY));

                    final float baseTextSize = textPaint.getTextSize();

                    // Iterate all ReplacementSpan spans with exact position mapping
                    ReplacementSpan[] spans = spanned.getSpans(0, spanned.length(), ReplacementSpan.class);
                    if (spans != null && spans.length > 0) {
                        for (ReplacementSpan span : spans) {
                            int start = spanned.getSpanStart(span);
                            int end = spanned.getSpanEnd(span);
                            if (start < 0 || end <= start) continue;

                            // Position and line metrics from StaticLayout
                            int line = layoutLocal.getLineForOffset(start);
                            float startX = layoutLocal.getPrimaryHorizontal(start);
                            int lineTop = layoutLocal.getLineTop(line);
                            int lineBaseline = layoutLocal.getLineBaseline(line);
                            int lineBottom = layoutLocal.getLineBottom(line);

                            // Replacement span width
                            int spanWidth;
                            try {
                                // A span whose getSize throws falls back to one text size of
                                // width; spans with zero width are skipped.
                                spanWidth = span.getSize(textPaint, spanned, start, end, null);
                            } catch (Throwable ignored) {
                                spanWidth = (int) Math.ceil(baseTextSize);
                            }
                            if (spanWidth <= 0) {
                                continue;
                            }

                            int drawLeft = (int) Math.floor(startX);
                            int drawRight = drawLeft + spanWidth;
                            int drawTop = lineTop;
                            int drawBottom = lineBottom;

                            int outW = Math.max(1, drawRight - drawLeft);
                            int outH = Math.max(1, drawBottom - drawTop);

                            // Target scale to avoid blurry rendering
                            int srcH = Math.max(1, drawBottom - drawTop);
                            // desiredScale is the on-screen scale capped at 2 and at 512px of
                            // bitmap height, then reduced so neither side passes 4096px. Example:
                            // a 100px line at textScale 3 gives min(3, 5.12) = 3, then capped to
                            // 2.
                            float desiredScale = Math.max(1f, Math.min(2.0f, Math.min(textScale, 512f / srcH)));
                            if (outW * desiredScale > 4096f || outH * desiredScale > 4096f) {
                                desiredScale = Math.max(1f, Math.min(desiredScale, Math.min(4096f / outW, 4096f / outH)));
                            }
                            // The ARGB_8888 byte count, 4 per pixel, above this limit resets the
                            // scale to 1, and the span then keeps its layout rendering.
                            if (outH * desiredScale * (outW * desiredScale) * 4f > 8_388_608f) {
                                desiredScale = 1f;
                            }
                            if (desiredScale <= 1.001f) {
                                // No scaling required, let StaticLayout handle it
                                continue;
                            }

                            // Render emoji to offscreen bitmap
                            Bitmap emojiBitmap = Bitmap.createBitmap(
                                    Math.max(1, Math.round(outW * desiredScale)),
                                    Math.max(1, Math.round(outH * desiredScale)),
                                    Bitmap.Config.ARGB_8888
                            );
                            emojiBitmap.setHasMipMap(true);
                            Canvas emojiCanvas = new Canvas(emojiBitmap);
                            TextPaint scaledPaint = new TextPaint(textPaint);
                            scaledPaint.setTextSize(baseTextSize * desiredScale);
                            scaledPaint.setAlpha(0xFF);

                            // Draw into offscreen with translation; coordinates are in layout space
                            emojiCanvas.save();
                            // Span coordinates are scaled, and this translate shifts them so the
                            // span box starts at the bitmap origin.
                            emojiCanvas.translate(-drawLeft * desiredScale, -drawTop * desiredScale);
                            try {
                                span.draw(emojiCanvas, spanned, start, end,
                                        Math.round(drawLeft * desiredScale),
                                        Math.round(drawTop * desiredScale),
                                        Math.round(lineBaseline * desiredScale),
                                        Math.round(drawBottom * desiredScale),
                                        scaledPaint);
                            } catch (Throwable ignored) {
                            }
                            emojiCanvas.restore();

                            // Draw scaled bitmap over same vertical span
                            Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            bmpPaint.setFilterBitmap(true);
                            bmpPaint.setDither(true);
                            if (alpha < 255) bmpPaint.setAlpha(alpha);
                            Rect src = new Rect(0, 0, emojiBitmap.getWidth(), emojiBitmap.getHeight());
                            // The bitmap is drawn back into the unscaled box, drawLeft plus the
                            // span width and lineTop to lineBottom, with the text alpha when
                            // partial; filtering smooths the downscale.
                            canvas.drawBitmap(emojiBitmap, src, new Rect(drawLeft, drawTop, drawRight, drawBottom), bmpPaint);
                            emojiBitmap.recycle();
                        }
                    }
                }
            }
        }
        // Closes the matrix save opened before the text and shadow.
        canvas.restore();
    }
}
