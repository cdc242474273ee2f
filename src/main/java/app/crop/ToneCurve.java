/*
 * Maps each RGB channel through a 256-entry table built from control points in 0..255. setPoints
 * copies, sorts and scales the points to 0..1 and builds lookupTable with buildLookupTable.
 * applyCurve and applyToBitmap apply that table per pixel, and createLut samples it into an 8×8×8
 * Lut3D. The constructor starts from five points on the diagonal. A null table, left by fewer than
 * two points, makes applyCurve copy pixels unchanged and createLut return null.
 */
package app.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Curves via 2048-sample monotonic spline LUT.
 */
public final class ToneCurve {

    public int[] lookupTable;       // 256-entry curve output (0-255)
    public int[] rowBuffer;         // Reusable source row buffer

    public ToneCurve() {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(0, 0));
        points.add(new PointF(64, 64));
        points.add(new PointF(128, 128));
        points.add(new PointF(192, 192));
        points.add(new PointF(255, 255));
        setPoints(points);
    }

    /**
     * Sorts the caller's list in place and clamps coordinates to 0..1; returns null for fewer than
     * two points.
     */
    public static int[] buildLookupTable(ArrayList<PointF> curvePoints) {
        final int count = curvePoints.size();
        if (count < 2) return null;

        curvePoints.sort((p1, p2) -> Float.compare(p1.x, p2.x));

        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            PointF point = curvePoints.get(i);
            x[i] = point.x < 0 ? 0 : Math.min(point.x, 1f);
            y[i] = point.y < 0 ? 0 : Math.min(point.y, 1f);
        }

        // x and y are interpolated separately as functions of the point index, so the curve is
        // traced parametrically. Sample i of 2048 uses parameter i/2047·(count−1); with five
        // points, sample 1024 lands at about 2.0, the third point.
        SplineInterpolator xInterpolator = new SplineInterpolator(x);
        SplineInterpolator yInterpolator = new SplineInterpolator(y);

        final int LUT_SIZE = 2048;
        float[] keyXVals = new float[LUT_SIZE];
        float[] keyYVals = new float[LUT_SIZE];

        int lastIndex = count - 1;
        for (int i = 0; i < LUT_SIZE; i++) {
            double t = (double) i / (LUT_SIZE - 1);
            double sampleX = t * lastIndex;

            float valX = (float) xInterpolator.interpolate(sampleX);
            keyXVals[i] = valX < 0 ? 0 : Math.min(valX, 1f);
            float valY = (float) yInterpolator.interpolate(sampleX);
            keyYVals[i] = valY < 0 ? 0 : Math.min(valY, 1f);
        }

        // Force the sampled x values to be non-decreasing
        for (int i = 1; i < LUT_SIZE; i++) {
            // Clamping to the previous value keeps x non-decreasing, so the single forward scan
            // below can find each input's segment.
            if (keyXVals[i] < keyXVals[i - 1]) keyXVals[i] = keyXVals[i - 1];
        }

        int[] rgbLut = new int[256];
        int ki = 0;
        // ki only moves forward as vi grows, so the table is built in one pass over the samples.
        // Within a segment the output is linear between neighbouring samples; a segment narrower
        // than 1e-5 takes y0 to avoid dividing by near zero.
        for (int vi = 0; vi < 256; vi++) {
            float vcf = (float) vi / 255f;
            while (ki < LUT_SIZE - 1 && keyXVals[ki + 1] < vcf) ki++;
            float out;
            if (ki >= LUT_SIZE - 1) {
                out = keyYVals[LUT_SIZE - 1];
            } else {
                float x0 = keyXVals[ki];
                float x1 = keyXVals[ki + 1];
                float y0 = keyYVals[ki];
                float y1 = keyYVals[ki + 1];
                float dx = x1 - x0;
                if (Math.abs(dx) < 1e-5f) out = y0;
                else out = y0 + (y1 - y0) * ((vcf - x0) / dx);
            }
            // Scaled and rounded to 0..255, e.g. out 0.5 gives 127.5, which rounds to 128.
            int outVal255 = Math.round(out * 255f);
            if (outVal255 < 0) outVal255 = 0;
            else if (outVal255 > 255) outVal255 = 255;
            rgbLut[vi] = outVal255;
        }
        return rgbLut;
    }

    /**
     * Null or fewer than two points clears the table. The copy leaves the caller's PointF objects
     * unchanged, and dividing by 255 maps 255 to 1.0.
     */
    public void setPoints(List<PointF> points) {
        if (points == null || points.size() < 2) {
            lookupTable = null;
            return;
        }

        ArrayList<PointF> newPoints = new ArrayList<>();
        for (PointF p : points) newPoints.add(new PointF(p.x, p.y));

        newPoints.sort((p1, p2) -> Float.compare(p1.x, p2.x));

        ArrayList<PointF> scaledPoints = new ArrayList<>();
        for (PointF p : newPoints) {
            scaledPoints.add(new PointF(p.x / 255f, p.y / 255f));
        }

        lookupTable = buildLookupTable(scaledPoints);
    }

    /**
     * The output is always ARGB_8888 at the source size, whatever the source config.
     */
    public Bitmap applyToBitmap(Bitmap source) {
        if (source == null) return null;
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        output.setDensity(source.getDensity());
        applyCurve(source, output);
        return output;
    }

    public void applyCurve(Bitmap src, Bitmap dst) {
        if (src == null || dst == null) return;
        final int width = src.getWidth();
        final int height = src.getHeight();
        // A size mismatch or a missing table copies the source with no curve applied.
        if (width != dst.getWidth() || height != dst.getHeight()) {
            new Canvas(dst).drawBitmap(src, 0, 0, null);
            return;
        }
        if (lookupTable == null) {
            new Canvas(dst).drawBitmap(src, 0, 0, null);
            return;
        }
        int[] lut = lookupTable;
        // The row buffer grows only when a wider image arrives and is reused afterwards.
        if (rowBuffer == null || rowBuffer.length < width) {
            rowBuffer = new int[width];
        }
        for (int y = 0; y < height; y++) {
            src.getPixels(rowBuffer, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = rowBuffer[x];
                // Alpha is kept, and red, green and blue all use the same table.
                int a = (c >>> 24) & 0xFF;
                int r = (c >>> 16) & 0xFF;
                int g = (c >>> 8) & 0xFF;
                int b = c & 0xFF;
                int rr = lut[r];
                int gg = lut[g];
                int bb = lut[b];
                if (rr < 0) rr = 0;
                else if (rr > 255) rr = 255;
                if (gg < 0) gg = 0;
                else if (gg > 255) gg = 255;
                if (bb < 0) bb = 0;
                else if (bb > 255) bb = 255;
                rowBuffer[x] = (a << 24) | (rr << 16) | (gg << 8) | bb;
            }
            dst.setPixels(rowBuffer, 0, width, 0, y, width, 1);
        }
    }

    /**
     * Create a 3D LUT with 8x8x8 = 512 entries representing the combined RGB curve result.
     * Each entry holds three channel outputs taken from the same 1D LUT.
     */
    public Lut3D createLut() {
        if (lookupTable == null) return null;
        final int dim = 8;
        int len = dim * dim * dim;
        float[] lut = new float[len * 3];
        int idx = 0;

        for (int z = 0; z < dim; z++) {
            // Grid coordinate z of 0..7 samples input round(255·z/7): z=1 reads entry 36, and z=7
            // reads entry 255. Entries are written with x (red) varying fastest, then y (green),
            // then z (blue).
            int zIndex = Math.round((255f) * ((float) z / (dim - 1)));
            if (zIndex < 0) zIndex = 0;
            else if (zIndex > 255) zIndex = 255;
            float bOut = (lookupTable[zIndex]) / 255f;
            for (int y = 0; y < dim; y++) {
                int yIndex = Math.round((255f) * ((float) y / (dim - 1)));
                if (yIndex < 0) yIndex = 0;
                else if (yIndex > 255) yIndex = 255;
                float gOut = (lookupTable[yIndex]) / 255f;
                for (int x = 0; x < dim; x++) {
                    int xIndex = Math.round((255f) * ((float) x / (dim - 1)));
                    if (xIndex < 0) xIndex = 0;
                    else if (xIndex > 255) xIndex = 255;
                    float rOut = (lookupTable[xIndex]) / 255f;
                    lut[idx++] = rOut;
                    lut[idx++] = gOut;
                    lut[idx++] = bOut;
                }
            }
        }
        Lut3D ls = new Lut3D(dim, lut);
        // The domain is set to 0..1 on all three axes.
        ls.domainMin[0] = ls.domainMin[1] = ls.domainMin[2] = 0f;
        ls.domainMax[0] = ls.domainMax[1] = ls.domainMax[2] = 1f;
        return ls;
    }
}
