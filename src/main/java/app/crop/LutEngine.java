package app.crop;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Plain CPU 3D LUT support: parses .cube files and applies a Lut3D to a bitmap with
 * trilinear interpolation. Holds no static mutable state, so it is safe from any thread.
 */
public final class LutEngine {

    private LutEngine() {
    }

    /**
     * Parses a .cube text. Blank and '#' lines are skipped and TITLE is ignored. LUT_3D_SIZE
     * (2..256) is required; DOMAIN_MIN / DOMAIN_MAX are optional. The keywords come first, then
     * exactly N^3 "R G B" lines, red fastest. The stream is not closed.
     */
    public static Lut3D parseCube(InputStream in) throws IOException {
        if (in == null) throw new IOException("No LUT stream");
        // Not closed on purpose: closing the reader would close the caller's stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

        int size = -1;
        float[] domainMin = {0f, 0f, 0f};
        float[] domainMax = {1f, 1f, 1f};
        float[] data = null;
        int expected = 0;
        int count = 0;

        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] tokens = line.split("\\s+");

            if (data == null) {
                String keyword = tokens[0];
                if (keyword.equals("TITLE")) {
                    continue;
                } else if (keyword.equals("LUT_1D_SIZE")) {
                    throw new IOException("1D LUTs are not supported");
                } else if (keyword.equals("LUT_3D_SIZE")) {
                    if (tokens.length != 2) throw new IOException("Bad LUT_3D_SIZE line");
                    try {
                        size = Integer.parseInt(tokens[1]);
                    } catch (NumberFormatException e) {
                        throw new IOException("Bad LUT_3D_SIZE value", e);
                    }
                    if (size < 2 || size > 256) throw new IOException("LUT_3D_SIZE out of range: " + size);
                    continue;
                } else if (keyword.equals("DOMAIN_MIN")) {
                    parseTriple(tokens, domainMin);
                    continue;
                } else if (keyword.equals("DOMAIN_MAX")) {
                    parseTriple(tokens, domainMax);
                    continue;
                }
                // First data line: the size must be known by now.
                if (size < 0) throw new IOException("Missing LUT_3D_SIZE");
                expected = size * size * size;
                data = new float[expected * 3];
            }

            if (count >= expected) throw new IOException("Too many LUT entries");
            if (tokens.length != 3) throw new IOException("Bad LUT entry: " + line);
            int base = count * 3;
            try {
                data[base] = Float.parseFloat(tokens[0]);
                data[base + 1] = Float.parseFloat(tokens[1]);
                data[base + 2] = Float.parseFloat(tokens[2]);
            } catch (NumberFormatException e) {
                throw new IOException("Bad LUT entry: " + line, e);
            }
            count++;
        }

        if (size < 0) throw new IOException("Missing LUT_3D_SIZE");
        if (data == null || count != expected) {
            throw new IOException("Expected " + (size * size * size) + " LUT entries, got " + count);
        }
        for (int c = 0; c < 3; c++) {
            if (!(domainMax[c] > domainMin[c])) throw new IOException("Empty LUT domain");
        }

        Lut3D lut = new Lut3D(size, data);
        System.arraycopy(domainMin, 0, lut.domainMin, 0, 3);
        System.arraycopy(domainMax, 0, lut.domainMax, 0, 3);
        return lut;
    }

    private static void parseTriple(String[] tokens, float[] out) throws IOException {
        if (tokens.length != 4) throw new IOException("Bad " + tokens[0] + " line");
        try {
            for (int i = 0; i < 3; i++) out[i] = Float.parseFloat(tokens[i + 1]);
        } catch (NumberFormatException e) {
            throw new IOException("Bad " + tokens[0] + " value", e);
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of src's size and density with the LUT applied, mixed with
     * the input by intensity (0 keeps the input, 1 is the full LUT). Alpha is kept and src is
     * never changed. Null for a null or recycled src or a null or unusable lut.
     */
    public static Bitmap applyLut(Bitmap src, Lut3D lut, float intensity) {
        if (src == null || src.isRecycled() || lut == null || lut.data == null) return null;
        final int n = lut.size;
        if (n < 2 || lut.data.length < n * n * n * 3) return null;

        final int width = src.getWidth();
        final int height = src.getHeight();
        final float[] data = lut.data;

        // Per channel and per 8-bit value: the lower grid index and the fraction towards the next.
        int[][] index = new int[3][256];
        float[][] frac = new float[3][256];
        for (int c = 0; c < 3; c++) {
            float min = lut.domainMin[c];
            float range = lut.domainMax[c] - min;
            for (int v = 0; v < 256; v++) {
                float t = (v / 255f - min) / range;
                if (!(t > 0f)) t = 0f;
                else if (t > 1f) t = 1f;
                t *= (n - 1);
                int i0 = (int) t;
                if (i0 > n - 2) i0 = n - 2;
                index[c][v] = i0;
                frac[c][v] = t - i0;
            }
        }

        final int strideR = 3;
        final int strideG = n * 3;
        final int strideB = n * n * 3;

        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setDensity(src.getDensity());

        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            src.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int color = row[x];
                int r = (color >>> 16) & 0xFF;
                int g = (color >>> 8) & 0xFF;
                int b = color & 0xFF;

                float fr = frac[0][r];
                float fg = frac[1][g];
                float fb = frac[2][b];
                int base = index[2][b] * strideB + index[1][g] * strideG + index[0][r] * strideR;

                int result = color & 0xFF000000;
                for (int c = 0; c < 3; c++) {
                    int p = base + c;
                    // Interpolate along red, then green, then blue.
                    float c00 = data[p] + (data[p + strideR] - data[p]) * fr;
                    float c10 = data[p + strideG] + (data[p + strideG + strideR] - data[p + strideG]) * fr;
                    float c01 = data[p + strideB] + (data[p + strideB + strideR] - data[p + strideB]) * fr;
                    float c11 = data[p + strideB + strideG] + (data[p + strideB + strideG + strideR] - data[p + strideB + strideG]) * fr;
                    float c0 = c00 + (c10 - c00) * fg;
                    float c1 = c01 + (c11 - c01) * fg;
                    float mapped = c0 + (c1 - c0) * fb;

                    int channel = c == 0 ? r : (c == 1 ? g : b);
                    float v = channel / 255f;
                    float o = v + (mapped - v) * intensity;
                    if (!(o > 0f)) o = 0f;
                    else if (o > 1f) o = 1f;
                    int value = Math.round(o * 255f);
                    result |= value << (16 - 8 * c);
                }
                row[x] = result;
            }
            out.setPixels(row, 0, width, 0, y, width, 1);
        }
        return out;
    }
}
