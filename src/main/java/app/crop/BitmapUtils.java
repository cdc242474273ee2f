/*
 * Bitmap helpers for an image editor: downscaling with optional sharpening, sRGB conversion,
 * sticker compositing, a tiled text watermark, and small value and view helpers. Resizing tries
 * the GL scaler first and falls back to resizeStepwise, which chains drawScaled passes. Each
 * produced bitmap takes its source's density. The static appContext must be set before
 * getTotalMemoryGb is called; the sharpening path in resizeAndSharpen calls it.
 */
package app.crop;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import app.editor.sticker.Sticker;

import com.allario.photoeditor.util.BitmapScalerGL;
import com.allario.photoeditor.util.SharpnessProcessingGL;

import java.util.List;

public abstract class BitmapUtils {
    public static Context appContext;
    /**
     * Watermark text stored masked; addWatermark restores each character with XOR 0x07 before
     * drawing.
     */
    public static final byte[] watermarkBytes = {66, 113, 102, 107, 114, 102, 115, 110, 104, 105, 39, 74, 104, 99, 98};
    /**
     * Rounds dp times screen density, e.g. 24dp at density 2.75 gives 66px.
     */
    public static int dpToPx(float dp, Context context) { return Math.round(dp * context.getResources().getDisplayMetrics().density); }
    /**
     * Scales src so its longer edge equals maxEdge, keeping the aspect ratio. A source already
     * within bounds comes back as a mutable copy, never the same object. The scaled result may
     * then be sharpened; if sharpening is skipped or fails, the unsharpened scaled bitmap is
     * returned. src itself is never recycled here.
     */
    @Nullable
    public static Bitmap resizeAndSharpen(@Nullable Bitmap src, int maxEdge, boolean sharpen) {
        if (src == null) return null;
        int originalDensity = src.getDensity();
        int w0 = src.getWidth(), h0 = src.getHeight();
        if (w0 <= maxEdge && h0 <= maxEdge) {
            Bitmap.Config srcConfig = getSafeConfig(src);
            // A recycled bitmap, a null config or HARDWARE (which cannot be mutable) falls back to
            // ARGB_8888.
            if (srcConfig == null || srcConfig == Bitmap.Config.HARDWARE) srcConfig = Bitmap.Config.ARGB_8888;
            Bitmap out = src.copy(srcConfig, true);
            out.setDensity(src.getDensity());
            return out;
        }
        int outW, outH;
        // Integer division truncates the short edge, e.g. 4000x3000 with maxEdge 2048 gives
        // 2048x1536.
        if (w0 > h0) { outH = (h0 * maxEdge) / w0; outW = maxEdge; }
        else { outW = (w0 * maxEdge) / h0; outH = maxEdge; }
        Bitmap out = null;
        // Any GL error is swallowed; a null result sends the work to the CPU stepwise path.
        try { out = BitmapScalerGL.resizeBitmapHigherQualityGL(src, outW, outH); } catch (Throwable ignored) {}
        if (out == null) out = resizeStepwise(src, outW, outH);
        if (out != null) out.setDensity(originalDensity);
        if (sharpen) {
            Bitmap sharp = null;
            if (out != null) {
                try {
                    boolean canSharp = true;
                    // If appContext is unset this throws, and the outer catch returns the
                    // unsharpened scaled bitmap.
                    boolean lowMemory = getTotalMemoryGb() < 2.0f;
                    // On devices with less than 2 GB total memory, sharpening is skipped when
                    // either edge exceeds 5000px.
                    if (lowMemory && (out.getWidth() > 5000 || out.getHeight() > 5000)) canSharp = false;
                    int actualW = out.getWidth(), actualH = out.getHeight();
                    if (actualW < 10 || actualH < 10) canSharp = false;
                    if (canSharp) {
                        int outDensity = out.getDensity();
                        try {
                            int maxDim = Math.max(actualW, actualH);
                            // Radius grows linearly from 0.2 (300px) to 1.0 (600px) and then to 1.5 (8000px)
                            float radius;
                            // Example: maxDim 450 gives (150/300)*0.8+0.2 = 0.6; maxDim 2048 gives
                            // 1448/7400*0.5+1.0 ≈ 1.10.
                            if (maxDim <= 300) { radius = 0.2f; }
                            else if (maxDim <= 600) { radius = (maxDim - 300f) / 300f * 0.8f + 0.2f; }
                            else if (maxDim > 8000) { radius = 1.5f; }
                            else { radius = (maxDim - 600f) / (8000f - 600f) * 0.5f + 1.0f; }
                            float sharpenFactor;
                            if (maxDim <= 600) { sharpenFactor = 1.0f; }
                            else if (maxDim <= 8000) { sharpenFactor = 1.3f; }
                            else { sharpenFactor = 1.5f; }
                            sharp = SharpnessProcessingGL.sharpen(out, radius, sharpenFactor);
                            if (sharp != null) sharp.setDensity(outDensity);
                        } catch (Throwable ignored) { sharp = null; }
                    }
                } catch (Throwable e) {
                    runGc();
                    return out;
                }
                // If sharpening was skipped or failed, the scaled bitmap is returned unchanged.
                if (sharp == null) sharp = out;
            }
            // Once a sharpened copy replaces it, the intermediate is recycled; if recycling
            // throws, that intermediate is returned instead. When scaling produced null, the
            // result is null.
            if (out != null && out != sharp && out != src) {
                try { if (!out.isRecycled()) out.recycle(); } catch (Throwable e) { runGc(); return out; }
            }
            return sharp;
        }
        return out;
    }
    /**
     * Single filtered draw into a new ARGB_8888 bitmap of exactly dstW x dstH; the source is left
     * untouched.
     */
    @Nullable
    public static Bitmap drawScaled(@Nullable Bitmap src, int dstW, int dstH) {
        if (src == null) return null;
        Bitmap out = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
        out.setDensity(src.getDensity());
        out.setHasAlpha(true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new RectF(0, 0, dstW, dstH), paint);
        return out;
    }
    /**
     * A null GL result makes setDensity throw, which also lands in the catch and falls back to
     * stepwise scaling.
     */
    @Nullable
    public static Bitmap resizeWithFallback(@Nullable Bitmap src, int dstW, int dstH) {
        if (src == null) return null;
        try {
            Bitmap out = BitmapScalerGL.resizeBitmapHigherQualityGL(src, dstW, dstH);
            out.setDensity(src.getDensity());
            return out;
        } catch (Throwable e) {
            runGc();
            Bitmap out = resizeStepwise(src, dstW, dstH);
            if (out != null) out.setDensity(src.getDensity());
            return out;
        }
    }
    /**
     * Downscales in repeated passes, dividing each edge by step and clamping at the target, until
     * both edges match it exactly. When both edges grow, one drawScaled call does all the work.
     * Intermediates are recycled, but src never is.
     */
    public static Bitmap resizeStepwise(Bitmap src, int dstW, int dstH) {
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            if (dstW > w && dstH > h) { return drawScaled(src, dstW, dstH); }
            float downX = (float) w / dstW;
            float downY = (float) h / dstH;
            float downMax = Math.max(downX, downY);
            float step;
            // Larger reductions use bigger steps to keep the pass count low, e.g. 4000 to 1000
            // (ratio 4, step 1.4) passes through widths 2857, 2041, 1458, 1041 and then clamps to
            // 1000.
            if (downMax > 10.0f) step = 2.0f;
            else if (downMax > 8.0f) step = 1.9f;
            else if (downMax > 6.0f) step = 1.7f;
            else step = 1.4f;
            Bitmap cur = src;
            while (true) {
                // An edge already at or below its target jumps straight to it, so the loop ends
                // once both edges match.
                int nextW = w > dstW ? Math.max(Math.round(w / step), dstW) : dstW;
                int nextH = h > dstH ? Math.max(Math.round(h / step), dstH) : dstH;
                Bitmap next = drawScaled(cur, nextW, nextH);
                if (cur != src && cur != next && !cur.isRecycled()) cur.recycle();
                cur = next;
                w = nextW;
                h = nextH;
                if (w == dstW && h == dstH) return cur;
            }
        } catch (Throwable e) {
            // On any failure, such as running out of memory mid-chain, it retries with one direct
            // scale from src.
            runGc();
            return drawScaled(src, dstW, dstH);
        }
    }

    /**
     * Requests a collection on a new thread so the caller is not blocked.
     */
    public static void runGc() { new Thread(System::gc).start(); }

    /**
     * Depth-first walk that appends every ImageView in the tree, in child order.
     */
    public static void collectImageViews(View v, List<ImageView> out) {
        if (v instanceof ImageView) out.add((ImageView) v);
        else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectImageViews(g.getChildAt(i), out);
        }
    }
    /**
     * Returns null for a null or recycled bitmap so callers can pick their own default config.
     */
    @Nullable
    public static Bitmap.Config getSafeConfig(@Nullable Bitmap src) {
        if (src == null) return null;
        if (src.isRecycled()) return null;
        return src.getConfig();
    }
    /**
     * Returns the image as ARGB_8888 in sRGB, first copying HARDWARE bitmaps to software. An input
     * already in that form is returned as is. If the copy or the new allocation fails, the input
     * or its software copy comes back unconverted, so callers cannot rely on the format.
     */
    @Nullable
    public static Bitmap toArgbSrgb(@Nullable Bitmap in) {
        if (in == null || in.isRecycled()) return null;
        int src_density = in.getDensity();
        Bitmap src = in;
        if (src.getConfig() == Bitmap.Config.HARDWARE) {
            Bitmap soft = null;
            try { soft = src.copy(Bitmap.Config.ARGB_8888, true); }
            catch (Throwable ignored) { return src; }
            if (soft != null) {
                try { soft.setDensity(src_density); src = soft; }
                catch (Throwable ignored) { return soft; }
            }
        }
        Bitmap.Config srcConfig = getSafeConfig(src);
        if (srcConfig == Bitmap.Config.ARGB_8888 && src.getColorSpace() != null && src.getColorSpace().equals(ColorSpace.get(ColorSpace.Named.SRGB))) return src;
        try {
            Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888, true, ColorSpace.get(ColorSpace.Named.SRGB));
            out.setDensity(src_density);
            new Canvas(out).drawBitmap(src, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
            return out;
        } catch (OutOfMemoryError e) { return src; }
    }
    /**
     * Turns a slider value centered on 50 into a signed label: 50 gives "0", 73 gives "+23", 20
     * gives "-30".
     */
    public static String formatProgressLabel(int progress) { int v = progress - 50; return (v > 0) ? ("+" + v) : String.valueOf(v); }
    /**
     * Draws stickers onto a full-resolution copy of in. Sticker coordinates are in view space,
     * where the bitmap is fit-centered inside viewW x viewH. mat undoes that fit by translating
     * the fitted rect to the origin and scaling it up to bitmap pixels. With no stickers or a
     * non-positive view size, in is returned as is.
     */
    @Nullable public static Bitmap applyOverlays(@Nullable Bitmap in, int viewW, int viewH, @Nullable List<Sticker> stickers) { if (in == null) return null; if (stickers == null || stickers.isEmpty()) return in; int bFullW = in.getWidth(), bFullH = in.getHeight(); if (viewW <= 0 || viewH <= 0) return in;
        float viewAspect = (float) viewW / viewH, bitmapAspect = (float) bFullW / bFullH, left = 0, top = 0, eW = bFullW, eH = bFullH; RectF rect = new RectF();
        // Example: a 4000x3000 bitmap in a 1080x1920 view is wider, so it fits at 1080x810 with
        // top 555, and the scale back is 4000/1080 ≈ 3.7.
        if (bitmapAspect > viewAspect) {
            eW = viewW; eH = viewW / bitmapAspect; left = 0f; top = (viewH - eH) * 0.5f;
            rect.set(left, top, left + eW, top + eH);
        } else {
            eH = viewH; eW = viewH * bitmapAspect; left = (viewW - eW) * 0.5f; top = 0f;
            rect.set(left, top, left + eW, top + eH);
        } Matrix mat = new Matrix(); mat.setTranslate(-rect.left, -rect.top); mat.postScale(bFullW / rect.width(), bFullH / rect.height());
        Bitmap out = Bitmap.createBitmap(bFullW, bFullH, Bitmap.Config.ARGB_8888); out.setDensity(in.getDensity()); Canvas c = new Canvas(out);
        // Forces anti-aliasing, bitmap filtering and dithering on every paint used by the sticker
        // draws.
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        c.drawBitmap(in, 0f, 0f, null); for (Sticker sticker : stickers) { if (sticker == null) continue; c.save(); c.concat(mat); sticker.draw(c); c.restore(); }
        return out;
    }
    /**
     * Total device RAM divided by 2^30, i.e. in GiB; a null appContext throws here.
     */
    public static float getTotalMemoryGb() {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.totalMem / 1.0737418E9f;
    }
    /**
     * Clamps p to 0..1 and scales it to an alpha byte, e.g. 0.5 gives Math.round(127.5) = 128.
     */
    public static int withAlpha(float p, int color) {
        p = Math.max(0f, Math.min(1f, p));
        int a = Math.round(255f * p);
        return ColorUtils.setAlphaComponent(color, a);
    }
    /**
     * Returns a new ARGB_8888 copy with rotated, tiled text blended over it; the original is left
     * unchanged. Returns null if the copy fails.
     */
    @Nullable
    public static Bitmap addWatermark(@Nullable Bitmap original) {
        if (original == null) {
            return null;
        }
// Create a mutable copy first.
        Bitmap bmp = original.copy(Bitmap.Config.ARGB_8888, true);
        if (bmp == null) return null;
        bmp.setDensity(original.getDensity());
// Create the canvas that will hold the watermark (Foreground)
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap watermarkLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        watermarkLayer.setDensity(bmp.getDensity());
        Canvas canvas = new Canvas(watermarkLayer);
        StringBuilder sb = new StringBuilder();
        char[] ref = new char[watermarkBytes.length];
        // Each stored byte is XORed with 0x07 to restore its character.
        for (int i = 0; i < watermarkBytes.length; i++) ref[i] = (char) (watermarkBytes[i] ^ 0x07);
        sb.append(new String(ref)).append(" - ");
        String watermarkText = sb.toString();
// Calculate dense text layout
        float diag = (float) Math.hypot(width, height);
// 4% of diagonal for a clean size
        float textSize = Math.max(18f, diag * 0.04f);
// Base paint for the text
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setSubpixelText(true);
// 1) Outline
        Paint outlinePaint = new Paint(textPaint);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(textSize * 0.06f);
        outlinePaint.setColor(Color.argb(255, 50, 50, 50));
// 2) Fill
        Paint fillPaint = new Paint(textPaint);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(255, 255, 255, 255));
// Layout logic
        Rect tb = new Rect();
        fillPaint.getTextBounds(watermarkText, 0, watermarkText.length(), tb);
        float textW = fillPaint.measureText(watermarkText);
        Paint.FontMetrics fm = fillPaint.getFontMetrics();
        float lineH = fm.descent - fm.ascent;
        // Shifts the baseline so each line of text is vertically centered on its row's y.
        float baselineOffset = -(fm.ascent + fm.descent) / 2f;
// Dense spacing for repeating watermark
        float dx = textW;
        float dy = lineH * 1.8f;
        float diagonal = (float) Math.hypot(width, height);
        // The grid spans the full diagonal in both axes around the center, so the tiles still
        // reach every corner after rotation.
        int rows = (int) (diagonal / dy) + 2;
        canvas.save();
        float cx = width / 2f;
        float cy = height / 2f;
        // Moving the origin to the center makes the rotation below pivot around the middle of the
        // image.
        canvas.translate(cx, cy);
// Rotate
        canvas.rotate(-30f);
        for (int r = -rows; r <= rows; r++) {
            float y = r * dy;
            // Odd rows, including negative ones where r % 2 is -1, shift by half a tile to form a
            // staggered pattern.
            float rowOffset = (r % 2 == 0) ? 0f : (dx / 2f);
            float startX = -diagonal;
            float endX = diagonal;
            for (float x = startX; x <= endX; x += dx) {
                float drawX = x + rowOffset - (dx / 2f);
                float drawY = y + baselineOffset;
// Draw outline + fill
                canvas.drawText(watermarkText, drawX, drawY, outlinePaint);
                canvas.drawText(watermarkText, drawX, drawY, fillPaint);
            }
        }
        canvas.restore();
// Composite: Draw the watermark layer on top of the original bitmap
        Canvas resultCanvas = new Canvas(bmp);
        Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
// ~0.55 opacity (watermark is visible but doesn't fully hide background)
        layerPaint.setAlpha(140);
        resultCanvas.drawBitmap(watermarkLayer, 0, 0, layerPaint);
        // The layer is only needed for compositing; just bmp is returned.
        watermarkLayer.recycle();
        return bmp;
    }
}
