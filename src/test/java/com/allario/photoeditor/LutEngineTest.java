/*
 * Tests the cube-file parser, applying a LUT, and the tone curve's lookup table. A size-2 table
 * whose red output is r·g lets the interpolated results be worked out by hand. The parser gets
 * both inline text and the bundled raw LUT resources. Application is checked for blending, alpha,
 * density, null input and leaving the source bitmap alone.
 */
package com.allario.photoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.crop.Lut3D;
import app.crop.LutEngine;
import app.crop.ToneCurve;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LutEngineTest {

    /** Size 2, red fastest: R out = r·g, G and B unchanged (bilinear, so trilinear gives it exactly). */
    private static final String PRODUCT = "0 0 0\n0 0 0\n0 1 0\n1 1 0\n0 0 1\n0 0 1\n0 1 1\n1 1 1\n";

    /**
     * Wraps inline cube text in a UTF-8 stream for the parser.
     */
    private static Lut3D parse(String text) throws IOException {
        return LutEngine.parseCube(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parseCubeReadsHeaderAndDataAndRejectsBadFiles() throws IOException {
        // The stream records calls to close, so the test can show that parseCube leaves closing
        // the stream to the caller.
        boolean[] closed = {false};
        InputStream in = new ByteArrayInputStream(("# comment\nTITLE \"t\"\n\nDOMAIN_MIN 0 0 0\nDOMAIN_MAX 1 1 2\n"
                + "LUT_3D_SIZE 2\n" + PRODUCT).getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        Lut3D lut = LutEngine.parseCube(in);
        assertFalse(closed[0]);
        assertEquals(2, lut.size);
        // Size 2 gives 2³ = 8 entries of three floats, 24 in all. Entry 3, at offsets 9 to 11, is
        // r 1, g 1, b 0 and maps to (1, 1, 0).
        assertEquals(24, lut.data.length);
        assertArrayEquals(new float[]{1, 1, 0}, Arrays.copyOfRange(lut.data, 9, 12), 0f);
        // DOMAIN_MAX is kept as written, including its blue bound of 2.
        assertArrayEquals(new float[]{1, 1, 2}, lut.domainMax, 0f);

        // Each text must be refused with an IOException: no size line, a 1D size, one entry short
        // (dropping the first six characters removes one line), one entry over, and a value that
        // is not a number.
        String[] bad = {
                PRODUCT,                                     // no size
                "LUT_1D_SIZE 2\n" + PRODUCT,                 // 1D
                "LUT_3D_SIZE 2\n" + PRODUCT.substring(6),    // 7 entries
                "LUT_3D_SIZE 2\n" + PRODUCT + "1 1 1\n",     // 9 entries
                "LUT_3D_SIZE 2\n" + PRODUCT.replace("0 1 0", "0 x 0"),
        };
        for (String text : bad) {
            try {
                parse(text);
                fail("accepted: " + text);
            } catch (IOException expected) {
                // refused
            }
        }

        Resources res = RuntimeEnvironment.getApplication().getResources();
        // All thirty bundled LUTs, looked up by name, must parse as size 2.
        for (int n = 1; n <= 30; n++) {
            int id = res.getIdentifier("photo_editor_lut_" + n, "raw", "com.allario.photoeditor");
            try (InputStream raw = res.openRawResource(id)) {
                assertEquals("lut_" + n, 2, LutEngine.parseCube(raw).size);
            }
        }
    }

    @Test
    public void applyLutInterpolatesBlendsAndLeavesInputAlone() throws IOException {
        Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.rgb(200, 100, 50));
        src.setPixel(1, 0, Color.argb(128, 255, 255, 255));
        src.setDensity(320);
        int[] before = new int[2];
        src.getPixels(before, 0, 2, 0, 0, 2, 1);

        // At strength 0.5 only red changes, because the table passes green and blue through.
        Bitmap out = LutEngine.applyLut(src, parse("LUT_3D_SIZE 2\n" + PRODUCT), 0.5f);
        assertNotSame(src, out);
        assertEquals(320, out.getDensity());
        // R: 200/255 + (200/255 · 100/255 − 200/255) · 0.5 = 0.546 → 139.
        Host.assertRgb(139, 100, 50, out.getPixel(0, 0));
        // The half-transparent pixel keeps its alpha of 128.
        assertEquals(128, Color.alpha(out.getPixel(1, 0)));
        int[] after = new int[2];
        src.getPixels(after, 0, 2, 0, 0, 2, 1);
        // The source pixels read afterwards match those read before, so applyLut wrote only to its
        // new bitmap.
        assertArrayEquals(before, after);

        Resources res = RuntimeEnvironment.getApplication().getResources();
        try (InputStream mono = res.openRawResource(com.allario.photoeditor.R.raw.photo_editor_lut_1)) {
            // The first bundled LUT at full strength must give equal channels of about 124 for the
            // pixel (200, 100, 50).
            Host.assertRgb(124, 124, 124, LutEngine.applyLut(src, LutEngine.parseCube(mono), 1f).getPixel(0, 0));
        }

        Lut3D lut = parse("LUT_3D_SIZE 2\n" + PRODUCT);
        // A null source, a null table or a recycled source each gives null rather than an
        // exception.
        assertNull(LutEngine.applyLut(null, lut, 1f));
        assertNull(LutEngine.applyLut(src, null, 1f));
        src.recycle();
        assertNull(LutEngine.applyLut(src, lut, 1f));
    }

    @Test
    public void toneCurveTableIsIdentityByDefaultAndFallingLineInverts() {
        // A new curve's table maps each of the 256 levels to itself; the points (0, 255) and (255,
        // 0) give 255 − v.
        int[] identity = new ToneCurve().lookupTable;
        ToneCurve falling = new ToneCurve();
        falling.setPoints(Arrays.asList(new PointF(0, 255), new PointF(255, 0)));
        for (int v = 0; v < 256; v++) {
            assertEquals(v, identity[v]);
            assertEquals(255 - v, falling.lookupTable[v]);
        }
    }
}
