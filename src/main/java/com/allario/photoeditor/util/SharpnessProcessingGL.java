/*
 * Sharpens a bitmap on the GPU with an unsharp-mask shader, working tile by tile inside an
 * offscreen EGL context. sharpen converts the input and clamps the radius. It creates a context,
 * trying sizes of 2048, 1024 and 512, and uploads the whole image as one texture. For each tile it
 * renders a region padded with a halo into a framebuffer texture, reads it back, flips it and
 * converts it to ARGB, and copies only the tile's interior into the output. The static helpers
 * need a current context. A static flag caches BGRA readback support and stays off once a BGRA
 * read fails.
 */
package com.allario.photoeditor.util;

import app.crop.BitmapUtils;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import static android.opengl.GLES20.*;

/**
 * OpenGL ES–tiled sharpen filter with robust fallbacks and alpha handling.
 * Reads tiles back as BGRA when GL_EXT_read_format_bgra is available, else as RGBA.
 * On any GL/EGL failure the converted source bitmap is returned.
 */
public final class SharpnessProcessingGL {

    private SharpnessProcessingGL() {}

    // Vertex/fragment shaders
    private static final String VS =
            "attribute vec2 aPos;\n" +
                    "varying vec2 vUv;\n" +
                    "void main(){\n" +
                    "  vUv = (aPos + 1.0) * 0.5;\n" +
                    "  gl_Position = vec4(aPos,0.0,1.0);\n" +
                    "}";

    /**
     * Each fragment maps vUv into the uUvMin..uUvMax part of the full image. It blurs with four
     * neighbours plus the centre weighted 4x, with every tap weighted by its alpha and using
     * unpremultiplied colour, then adds u_Amount times the difference. Example, all opaque, centre
     * 0.6, neighbours 0.4: blur = (4*0.4 + 4*0.6) / 8 = 0.5, highpass 0.1, amount 2 gives 0.8.
     * Fully transparent pixels output zero. Below alpha 0.02 the original is kept, and above 0.15
     * the sharpened value is used in full.
     */
    private static final String FS =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "uniform sampler2D u_Texture;\n" +
                    "uniform vec2 u_TexelSize;\n" +
                    "uniform float u_Amount;\n" +
                    "uniform vec2 uUvMin;\n" +
                    "uniform vec2 uUvMax;\n" +
                    "varying vec2 vUv;\n" +
                    "\n" +
                    "vec3 unpremul(vec4 c){\n" +
                    "  return c.a > 0.0 ? (c.rgb / c.a) : vec3(0.0);\n" +
                    "}\n" +
                    "\n" +
                    "void main(){\n" +
                    "  vec2 uv = mix(uUvMin, uUvMax, vUv);\n" +
                    "  vec4 tex = texture2D(u_Texture, uv);\n" +
                    "\n" +
                    "  if (tex.a <= 0.0) {\n" +
                    "    gl_FragColor = vec4(0.0);\n" +
                    "    return;\n" +
                    "  }\n" +
                    "\n" +
                    "  vec4 sL = texture2D(u_Texture, uv + u_TexelSize * vec2(-1.0,  0.0));\n" +
                    "  vec4 sR = texture2D(u_Texture, uv + u_TexelSize * vec2( 1.0,  0.0));\n" +
                    "  vec4 sD = texture2D(u_Texture, uv + u_TexelSize * vec2( 0.0, -1.0));\n" +
                    "  vec4 sU = texture2D(u_Texture, uv + u_TexelSize * vec2( 0.0,  1.0));\n" +
                    "\n" +
                    "  vec3 original = unpremul(tex);\n" +
                    "\n" +
                    "  float wL = sL.a;\n" +
                    "  float wR = sR.a;\n" +
                    "  float wD = sD.a;\n" +
                    "  float wU = sU.a;\n" +
                    "  float wC = tex.a * 4.0;\n" +
                    "  float sumW = wL + wR + wD + wU + wC;\n" +
                    "\n" +
                    "  vec3 blur = original;\n" +
                    "  if (sumW > 0.0) {\n" +
                    "    blur = (\n" +
                    "      unpremul(sL) * wL +\n" +
                    "      unpremul(sR) * wR +\n" +
                    "      unpremul(sD) * wD +\n" +
                    "      unpremul(sU) * wU +\n" +
                    "      original     * wC\n" +
                    "    ) / sumW;\n" +
                    "  }\n" +
                    "\n" +
                    "  vec3 highpass = original - blur;\n" +
                    "  vec3 sharpened = clamp(original + u_Amount * highpass, 0.0, 1.0);\n" +
                    "\n" +
                    "  float edgeFade = smoothstep(0.02, 0.15, tex.a);\n" +
                    "  vec3 finalColor = mix(original, sharpened, edgeFade);\n" +
                    "\n" +
                    "  gl_FragColor = vec4(finalColor, tex.a);\n" +
                    "}";

    /**
     * Returns null for a null or recycled input. Otherwise it returns the converted source when
     * there is nothing to do or when anything fails, and a new ARGB_8888 bitmap of the same size
     * and density on success. radiusPx is clamped to 0..10.
     */
    public static Bitmap sharpen(Bitmap srcIn, float amount, float radiusPx) {
        if (srcIn == null || srcIn.isRecycled()) return null;
        Bitmap src = BitmapUtils.toArgbSrgb(srcIn);

        int W = src.getWidth(), H = src.getHeight();
        if (radiusPx < 0f) radiusPx = 0f;
        if (radiusPx > 10f) radiusPx = 10f;
        // A zero or negative amount, or a radius that is 0 after clamping (including negative
        // input), skips GL entirely.
        if (amount <= 0f || radiusPx <= 0f) return src;

        // overlap is the halo width in pixels and is at least 1: a radius of 2.5 gives 3, and a
        // radius of 0.2 gives 1.
        int overlap = Math.max(1, (int) Math.ceil(radiusPx));
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        out.setDensity(src.getDensity());

        EglContextHolder egl = null;
        int program = 0;
        int texSrc = 0, fbo = 0, texDst = 0;
        // Prefer 2048; if the EGL context can't be created, degrade to 1024/512.
        int TILE_PREF = 2048;
        int tileW = TILE_PREF, tileH = TILE_PREF;

        try {
            // Create EGL context with a small fallback chain. Each attempt is wrapped.
            egl = tryCreateEgl(TILE_PREF);
            // Drawing goes to the framebuffer object, but tileW still follows the size of the
            // pbuffer that could be created.
            if (egl == null) {
                tileW = tileH = 1024;
                egl = tryCreateEgl(tileW);
            }
            if (egl == null) {
                tileW = tileH = 512;
                egl = tryCreateEgl(tileW);
            }
            if (egl == null) {
                throw new RuntimeException("Failed to create EGL context");
            }

            // Must happen before every GL call below, including the max-texture-size query and the
            // extension probe.
            egl.makeCurrent();

            // Clamp tile to actual GL max texture size
            int maxTex = getMaxTextureSize();
            // A maxTex of 0 means the query failed, and the tile is kept as is. Example: maxTex
            // 1536 gives tiles of 1024.
            if (maxTex > 0 && tileW > maxTex) {
                tileW = tileH = highestPowerOfTwoAtMost(maxTex);
            }
            // Guard overlap vs tile size sanity
            if (tileW <= overlap * 2 + 8) {
                tileW = tileH = Math.max(64, (overlap * 2 + 16));
            }

            // GL state once
            glDisable(GLES20.GL_DITHER);
            // Blending, dithering, culling and depth are all off so the shader output is written
            // to the FBO unchanged.
            glDisable(GLES20.GL_BLEND);
            glDisable(GLES20.GL_CULL_FACE);
            glDisable(GLES20.GL_DEPTH_TEST);
            glDepthMask(false);
            glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // Tightly packed rows for readback
            glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);

            // Program
            program = createProgram(FS);
            glUseProgram(program);
            checkGl("useProgram");

            // Locations are looked up once. The program stays bound for the whole loop, so
            // uniforms set here hold for every tile.
            int uTex = glGetUniformLocation(program, "u_Texture");
            int uTexelSize = glGetUniformLocation(program, "u_TexelSize");
            int uAmount = glGetUniformLocation(program, "u_Amount");
            int uUvMin = glGetUniformLocation(program, "uUvMin");
            int uUvMax = glGetUniformLocation(program, "uUvMax");

            // Texel size uniforms, scaled by the radius
            glUniform2f(uTexelSize, radiusPx / W, radiusPx / H);
            glUniform1f(uAmount, amount);

            // Source texture
            texSrc = loadTextureFromBitmap(src);

            // Destination texture (FBO-bound)
            int[] fboTex = new int[1];
            // A tileW×tileH texture is allocated with no data. Each tile renders into its
            // lower-left inW×inH corner.
            glGenTextures(1, fboTex, 0);
            texDst = fboTex[0];
            glBindTexture(GLES20.GL_TEXTURE_2D, texDst);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, tileW, tileH, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            int[] fboIds = new int[1];
            glGenFramebuffers(1, fboIds, 0);
            fbo = fboIds[0];
            glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
            glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texDst, 0);
            int status = glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // An incomplete framebuffer throws, and the catch below turns that into returning src.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("FBO incomplete: 0x" + Integer.toHexString(status));
            }

            // Hook src texture once
            glActiveTexture(GLES20.GL_TEXTURE0);
            glBindTexture(GLES20.GL_TEXTURE_2D, texSrc);
            glUniform1i(uTex, 0);

            // Reusable IO buffers
            int tileCap = tileW * tileH;
            // Sized for a full tile and reused for every tile. pixelIntBuffer views the same bytes
            // in native order, so each int packs one pixel's four bytes in native byte order.
            ByteBuffer pixelByteBuffer = ByteBuffer.allocateDirect(tileCap * 4)
                    .order(ByteOrder.nativeOrder());
            IntBuffer pixelIntBuffer = pixelByteBuffer.asIntBuffer();
            int[] pixelArray = new int[tileCap];
            int[] argbRows = new int[tileCap]; // flipped conversion scratch

            // Capability: bgra readback?
            final boolean hasReadFormatBGRA = hasReadFormatBGRA();

            // The advance between tiles. Each input rect is at most step + 2*overlap = tileW wide;
            // for example, tileW 2048 and overlap 3 give a step of 2042.
            int step = Math.max(1, tileW - overlap * 2);

            for (int y = 0; y < H; y += step) {
                // The last row or column of tiles takes the remainder: H 5000 with step 2042
                // visits y = 0, 2042 and 4084, with outH 2042, 2042 and 916.
                int outH = Math.min(step, H - y);
                for (int x = 0; x < W; x += step) {
                    int outW = Math.min(step, W - x);

                    // Input rect (with halo) clamped to image bounds
                    int inL = Math.max(0, x - overlap);
                    int inT = Math.max(0, y - overlap);
                    int inR = Math.min(W, x + outW + overlap);
                    int inB = Math.min(H, y + outH + overlap);
                    int inW = inR - inL;
                    int inH = inB - inT;

                    if (inW <= 0 || inH <= 0) continue;

                    // Keeps the viewport and the readback within the tileW×tileH destination
                    // texture.
                    if (inW > tileW || inH > tileH) {
                        inW = Math.min(inW, tileW);
                        inH = Math.min(inH, tileH);
                    }

                    // Render into the shared FBO texture with exact 1:1 viewport
                    glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
                    // A viewport the size of the input rect gives exactly one fragment per source
                    // pixel, sampled with NEAREST.
                    glViewport(0, 0, inW, inH);

                    // These bound the input rect as fractions of the full image. Passing uv1y as
                    // the minimum makes the viewport's bottom row sample the region's last bitmap
                    // row, so readback rows arrive bottom-up.
                    float uv0x = inL / (float) W;
                    float uv1x = (inL + inW) / (float) W;
                    float uv0y = inT / (float) H;
                    float uv1y = (inT + inH) / (float) H;
                    // shader coords: uvMin maps to bottom-left, uvMax to top-right
                    glUniform2f(uUvMin, uv0x, uv1y);
                    glUniform2f(uUvMax, uv1x, uv0y);

                    drawFullscreenQuad(program);
                    glFlush();

                    // Read back to CPU
                    clearGlErrors();
                    // Rechecked on each tile because a failed BGRA read below clears sHasReadBgra,
                    // both for the remaining tiles and for later calls.
                    boolean useBGRA = hasReadFormatBGRA && Boolean.TRUE.equals(sHasReadBgra);

                    // clear resets the position so glReadPixels writes from byte 0.
                    pixelByteBuffer.clear();
                    pixelIntBuffer.position(0);

                    if (useBGRA) {
                        glReadPixels(0, 0, inW, inH, GLES11Ext.GL_BGRA, GLES20.GL_UNSIGNED_BYTE, pixelByteBuffer);
                        // On error the read is repeated as RGBA. If the RGBA read also fails,
                        // checkGl throws and the whole call returns src.
                        if (glGetError() != GLES20.GL_NO_ERROR) {
                            // BGRA read failed: disable it and fall back to RGBA
                            sHasReadBgra = Boolean.FALSE;
                            useBGRA = false;
                            // retry with RGBA
                            pixelByteBuffer.clear();
                            pixelIntBuffer.position(0);
                            clearGlErrors();
                            glReadPixels(0, 0, inW, inH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelByteBuffer);
                            checkGl("glReadPixels RGBA fallback");
                        }
                    } else {
                        glReadPixels(0, 0, inW, inH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelByteBuffer);
                        checkGl("glReadPixels");
                    }

                    // Only the first inW*inH ints are valid. Rows have a stride of inW because
                    // PACK_ALIGNMENT is 1 and each pixel takes 4 bytes.
                    int pixelCount = inW * inH;
                    // Bulk read into pixelArray[inW*inH], then flip rows into argbRows.
                    pixelIntBuffer.position(0);
                    pixelIntBuffer.get(pixelArray, 0, pixelCount);

                    // Flip into argbRows; the BGRA path is already ARGB, the RGBA path needs a swizzle.
                    if (useBGRA) {
                        for (int row = 0; row < inH; row++) {
                            int srcRow = row * inW;
                            // GL returns rows bottom-up. Writing row r to row inH-1-r makes
                            // argbRows top-down, which is what Bitmap.setPixels expects.
                            int dst = (inH - 1 - row) * inW;
                            System.arraycopy(pixelArray, srcRow, argbRows, dst, inW);
                        }
                    } else {
                        // RGBA byte-order into int on little-endian becomes 0xAABBGGRR
                        for (int row = 0; row < inH; row++) {
                            int s = row * inW;
                            int d = (inH - 1 - row) * inW;
                            for (int i = 0; i < inW; i++) {
                                int px = pixelArray[s + i];
                                // 0xAABBGGRR -> AARRGGBB
                                int r = (px & 0x000000FF);
                                int g = (px & 0x0000FF00);
                                int b = (px & 0x00FF0000) >>> 16;
                                int a = (px & 0xFF000000);
                                int argb = a | (r << 16) | g | b;
                                argbRows[d + i] = argb;
                            }
                        }
                    }

                    // Copy only the output region
                    int offStartX = x - inL;
                    int offStartY = y - inT;
                    // argbRows has stride inW, so this skips the halo above and to the left.
                    // Example: overlap 3, x = 2042 gives inL = 2039, so offStartX = 3; at x = 0,
                    // inL = 0 and offStartX = 0.
                    int offset = offStartY * inW + offStartX;
                    // Copies outW×outH pixels from argbRows, starting at offset with a stride of
                    // inW, into out at (x, y).
                    out.setPixels(argbRows, offset, inW, x, y, outW, outH);
                }
            }

            return out;
        } catch (Throwable t) {
            // On any failure, never kill the process; return the source
            return src;
        } finally {
            // GL objects are deleted while the context is still current, and release runs
            // afterwards. The inner try/finally makes release run even if a deletion throws. A
            // zero id means that object was never created and is skipped.
            try {
                // Unbind FBO and release resources defensively
                try { GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0); } catch (Throwable ignore) {}
                if (fbo != 0)  { try { GLES20.glDeleteFramebuffers(1, new int[]{fbo}, 0); } catch (Throwable ignore) {} }
                if (texDst != 0) { try { GLES20.glDeleteTextures(1, new int[]{texDst}, 0); } catch (Throwable ignore) {} }
                if (texSrc != 0) { try { GLES20.glDeleteTextures(1, new int[]{texSrc}, 0); } catch (Throwable ignore) {} }
                if (program != 0){ try { GLES20.glUseProgram(0); GLES20.glDeleteProgram(program); } catch (Throwable ignore) {} }
            } finally {
                if (egl != null) egl.release();
            }
        }
    }

    // ---------- extension probe / helpers (the GL helpers are shared with BitmapScalerGL) ----------

    private static volatile Boolean sHasReadBgra; // null = unknown

    /**
     * Returns the cached answer when there is one. Big-endian is always false because the int
     * packing would not match ARGB. Otherwise it searches the current context's extension string
     * and caches the result.
     */
    static boolean hasReadFormatBGRA() {
        if (sHasReadBgra != null) return sHasReadBgra;
        if (!IS_LITTLE_ENDIAN) { sHasReadBgra = Boolean.FALSE; return false; }
        String ext = glGetString(GLES20.GL_EXTENSIONS);
        boolean ok = ext != null && ext.contains("GL_EXT_read_format_bgra");
        sHasReadBgra = ok;
        return ok;
    }

    private static final boolean IS_LITTLE_ENDIAN =
            ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    /**
     * Loops because GL can hold several pending error flags, and each glGetError call returns only
     * one.
     */
    static void clearGlErrors() {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) { /* drain */ }
    }

    /**
     * Returns 0 when the query throws, which callers treat as an unknown limit.
     */
    static int getMaxTextureSize() {
        int[] max = new int[1];
        try {
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
            return max[0];
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /**
     * Doubles p while it stays at most v/2. Examples: 1536 gives 1024, 4096 gives 4096, and 0
     * gives 1.
     */
    private static int highestPowerOfTwoAtMost(int v) {
        int p = 1;
        while (p <= v / 2) p <<= 1;
        return p;
    }

    // ---------- shader helpers ----------

    static int createShader(int type, String code) {
        // Throws with the compile log after deleting the shader.
        int s = glCreateShader(type);
        glShaderSource(s, code);
        glCompileShader(s);
        int[] ok = new int[1];
        glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            String log = glGetShaderInfoLog(s);
            glDeleteShader(s);
            throw new RuntimeException("Shader compile error: " + log);
        }
        return s;
    }

    /**
     * Links the shared vertex shader with the given fragment shader. Deleting the shaders after
     * linking only flags them, since the program keeps them attached until it is deleted. Throws
     * with the link log on failure.
     */
    static int createProgram(String fragmentShader) {
        int vs = createShader(GLES20.GL_VERTEX_SHADER, VS);
        int fs = createShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        int p = glCreateProgram();
        glAttachShader(p, vs);
        glAttachShader(p, fs);
        glLinkProgram(p);
        int[] ok = new int[1];
        glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        glDeleteShader(vs);
        glDeleteShader(fs);
        if (ok[0] == 0) {
            String log = glGetProgramInfoLog(p);
            glDeleteProgram(p);
            throw new RuntimeException("Program link error: " + log);
        }
        return p;
    }

    // Cache full-screen quad per program to avoid re-locating attributes every tile
    private static FloatBuffer sQuad;
    private static int sQuadLoc = -1;
    private static int sQuadProgram = 0;

    /**
     * The four vertices are in strip order (bottom-left, bottom-right, top-left, top-right),
     * forming two triangles that cover all of clip space. Throws if the program has no aPos
     * attribute.
     */
    private static void ensureQuad(int program) {
        if (sQuad == null) {
            float[] quad = new float[] {
                    -1f, -1f,
                    1f, -1f,
                    -1f,  1f,
                    1f,  1f };
            sQuad = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            sQuad.put(quad).position(0);
        }
        if (sQuadProgram != program) {
            sQuadLoc = GLES20.glGetAttribLocation(program, "aPos");
            if (sQuadLoc < 0) throw new RuntimeException("Attribute aPos not found");
            sQuadProgram = program;
        }
    }

    private static void drawFullscreenQuad(int program) {
        ensureQuad(program);
        glEnableVertexAttribArray(sQuadLoc);
        // A stride of 8 is two 4-byte floats per vertex. The attribute is enabled only for the
        // duration of this draw.
        glVertexAttribPointer(sQuadLoc, 2, GLES20.GL_FLOAT, false, 8, sQuad);
        glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(sQuadLoc);
    }

    // Also sets the unpack alignment to 1 before the upload.
    static int loadTextureFromBitmap(Bitmap bmp) {
        int[] tex = new int[1];
        glGenTextures(1, tex, 0);
        int id = tex[0];
        glBindTexture(GLES20.GL_TEXTURE_2D, id);
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        checkGl("texImage2D");
        return id;
    }

    // ---------- error check / EGL creation ----------

    static void checkGl(String where) {
        // Reads a single error flag, so any earlier unread error would be reported here too. That
        // is why the readback path drains errors first.
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(where + ": glError 0x" + Integer.toHexString(err));
        }
    }

    /**
     * Builds a square pbuffer context and returns null on any failure, so sharpen can fall back to
     * a smaller size.
     */
    static EglContextHolder tryCreateEgl(int size) {
        try {
            return EglContextHolder.create(size, size);
        } catch (Throwable t) {
            return null;
        }
    }
}
