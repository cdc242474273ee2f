package com.allario.photoeditor.util;

import app.crop.BitmapUtils;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import static android.opengl.GLES20.*;

/**
 * OpenGL ES–tiled resize with a box filter of about ceil(src/dst) bilinear taps per axis.
 * Returns a new ARGB_8888 bitmap of exactly dstW x dstH, or null on any GL/EGL failure, so the
 * caller can fall back to its CPU path.
 */
public final class BitmapScalerGL {

    private BitmapScalerGL() {}

    private static final int MAX_TAPS = 32;

    /**
     * Averages a grid of u_Taps linearly filtered taps spread evenly over the output pixel's
     * footprint in the source. The texels are premultiplied, so the plain average is correct at
     * transparent edges; the CPU un-premultiplies after readback.
     */
    private static final String FS =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "uniform sampler2D u_Texture;\n" +
                    "uniform vec2 u_Step;\n" +
                    "uniform vec2 u_Taps;\n" +
                    "uniform vec2 uUvMin;\n" +
                    "uniform vec2 uUvMax;\n" +
                    "varying vec2 vUv;\n" +
                    "void main(){\n" +
                    "  vec2 uv = mix(uUvMin, uUvMax, vUv);\n" +
                    "  vec2 start = uv - u_Step * (u_Taps - 1.0) * 0.5;\n" +
                    "  vec4 sum = vec4(0.0);\n" +
                    "  for (int j = 0; j < " + MAX_TAPS + "; j++) {\n" +
                    "    if (float(j) >= u_Taps.y) break;\n" +
                    "    for (int i = 0; i < " + MAX_TAPS + "; i++) {\n" +
                    "      if (float(i) >= u_Taps.x) break;\n" +
                    "      sum += texture2D(u_Texture, start + u_Step * vec2(float(i), float(j)));\n" +
                    "    }\n" +
                    "  }\n" +
                    "  gl_FragColor = sum / (u_Taps.x * u_Taps.y);\n" +
                    "}";

    public static Bitmap resizeBitmapHigherQualityGL(Bitmap srcIn, int dstW, int dstH) {
        if (srcIn == null || srcIn.isRecycled() || dstW <= 0 || dstH <= 0) return null;

        Bitmap src = null, out = null;
        EglContextHolder egl = null;
        int program = 0;
        int texSrc = 0, fbo = 0, texDst = 0;
        // Prefer 2048; if the EGL context can't be created, degrade to 1024/512.
        int tile = 2048;

        try {
            egl = SharpnessProcessingGL.tryCreateEgl(tile);
            if (egl == null) {
                tile = 1024;
                egl = SharpnessProcessingGL.tryCreateEgl(tile);
            }
            if (egl == null) {
                tile = 512;
                egl = SharpnessProcessingGL.tryCreateEgl(tile);
            }
            if (egl == null) {
                throw new RuntimeException("Failed to create EGL context");
            }

            egl.makeCurrent();

            src = BitmapUtils.toArgbSrgb(srcIn);
            int W = src.getWidth(), H = src.getHeight();
            // The whole source is one texture, so it must fit; 0 means the query failed.
            int maxTex = SharpnessProcessingGL.getMaxTextureSize();
            if (maxTex <= 0 || Math.max(W, H) > maxTex) return null;
            tile = Math.min(tile, maxTex);
            // The FBO texture is never larger than the output.
            int tileW = Math.min(tile, dstW), tileH = Math.min(tile, dstH);

            glDisable(GLES20.GL_DITHER);
            glDisable(GLES20.GL_BLEND);
            glDisable(GLES20.GL_CULL_FACE);
            glDisable(GLES20.GL_DEPTH_TEST);
            glDepthMask(false);
            glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);

            program = SharpnessProcessingGL.createProgram(FS);
            glUseProgram(program);
            SharpnessProcessingGL.checkGl("useProgram");

            int uTex = glGetUniformLocation(program, "u_Texture");
            int uStep = glGetUniformLocation(program, "u_Step");
            int uTaps = glGetUniformLocation(program, "u_Taps");
            int uUvMin = glGetUniformLocation(program, "uUvMin");
            int uUvMax = glGetUniformLocation(program, "uUvMax");

            // An output pixel covers W/dstW x H/dstH source texels (1/dstW x 1/dstH in uv). Taps
            // at most one texel apart, each bilinear, reach every texel of that footprint.
            int tapsX = Math.max(1, Math.min(MAX_TAPS, (int) Math.ceil(W / (double) dstW)));
            int tapsY = Math.max(1, Math.min(MAX_TAPS, (int) Math.ceil(H / (double) dstH)));
            glUniform2f(uTaps, tapsX, tapsY);
            glUniform2f(uStep, 1f / (dstW * (float) tapsX), 1f / (dstH * (float) tapsY));

            texSrc = SharpnessProcessingGL.loadTextureFromBitmap(src);
            // The taps are bilinear, so the source is sampled with GL_LINEAR.
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            int[] ids = new int[1];
            glGenTextures(1, ids, 0);
            texDst = ids[0];
            glBindTexture(GLES20.GL_TEXTURE_2D, texDst);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, tileW, tileH, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            glGenFramebuffers(1, ids, 0);
            fbo = ids[0];
            glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
            glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texDst, 0);
            int status = glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("FBO incomplete: 0x" + Integer.toHexString(status));
            }

            glActiveTexture(GLES20.GL_TEXTURE0);
            glBindTexture(GLES20.GL_TEXTURE_2D, texSrc);
            glUniform1i(uTex, 0);

            ByteBuffer pixelByteBuffer = ByteBuffer.allocateDirect(tileW * tileH * 4)
                    .order(ByteOrder.nativeOrder());
            IntBuffer pixelIntBuffer = pixelByteBuffer.asIntBuffer();
            int[] pixelArray = new int[tileW * tileH];
            int[] argbRows = new int[tileW * tileH];

            // BGRA bytes read as a little-endian int are already ARGB.
            boolean useBGRA = SharpnessProcessingGL.hasReadFormatBGRA();

            out = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);

            for (int y = 0; y < dstH; y += tileH) {
                int outH = Math.min(tileH, dstH - y);
                for (int x = 0; x < dstW; x += tileW) {
                    int outW = Math.min(tileW, dstW - x);

                    glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
                    glViewport(0, 0, outW, outH);
                    // shader coords: uvMin maps to bottom-left, uvMax to top-right
                    glUniform2f(uUvMin, x / (float) dstW, (y + outH) / (float) dstH);
                    glUniform2f(uUvMax, (x + outW) / (float) dstW, y / (float) dstH);

                    drawFullscreenQuad(program);
                    glFlush();

                    SharpnessProcessingGL.clearGlErrors();
                    pixelByteBuffer.clear();
                    if (useBGRA) {
                        glReadPixels(0, 0, outW, outH, GLES11Ext.GL_BGRA, GLES20.GL_UNSIGNED_BYTE, pixelByteBuffer);
                        if (glGetError() != GLES20.GL_NO_ERROR) {
                            // BGRA read failed: use RGBA for the rest of this call
                            useBGRA = false;
                            pixelByteBuffer.clear();
                            SharpnessProcessingGL.clearGlErrors();
                        }
                    }
                    if (!useBGRA) {
                        glReadPixels(0, 0, outW, outH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelByteBuffer);
                        SharpnessProcessingGL.checkGl("glReadPixels");
                    }

                    pixelIntBuffer.position(0);
                    pixelIntBuffer.get(pixelArray, 0, outW * outH);

                    // GL rows are bottom-up; write them top-down, as straight (un-premultiplied)
                    // ARGB, which is what Bitmap.setPixels takes.
                    for (int row = 0; row < outH; row++) {
                        int s = row * outW;
                        int d = (outH - 1 - row) * outW;
                        for (int i = 0; i < outW; i++) {
                            int px = pixelArray[s + i];
                            int a = px >>> 24, r, g, b;
                            if (useBGRA) {
                                r = (px >> 16) & 0xFF; g = (px >> 8) & 0xFF; b = px & 0xFF;
                            } else {
                                // RGBA bytes on little-endian read as 0xAABBGGRR
                                r = px & 0xFF; g = (px >> 8) & 0xFF; b = (px >> 16) & 0xFF;
                            }
                            if (a == 0) {
                                argbRows[d + i] = 0;
                                continue;
                            }
                            if (a < 255) {
                                r = Math.min(255, (r * 255 + a / 2) / a);
                                g = Math.min(255, (g * 255 + a / 2) / a);
                                b = Math.min(255, (b * 255 + a / 2) / a);
                            }
                            argbRows[d + i] = (a << 24) | (r << 16) | (g << 8) | b;
                        }
                    }
                    out.setPixels(argbRows, 0, outW, x, y, outW, outH);
                }
            }

            Bitmap result = out;
            out = null;
            return result;
        } catch (Throwable t) {
            // Never hand back a half-drawn bitmap; the caller falls back to its CPU path.
            return null;
        } finally {
            try {
                if (out != null) out.recycle();
                // A converted copy of the source is only a temporary upload buffer.
                if (src != null && src != srcIn && !src.isRecycled()) src.recycle();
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

    // ---------- helpers (the others, and the vertex shader, are SharpnessProcessingGL's) ----------

    private static void drawFullscreenQuad(int program) {
        float[] quad = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
        FloatBuffer fb = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        fb.put(quad).position(0);
        int loc = glGetAttribLocation(program, "aPos");
        if (loc < 0) throw new RuntimeException("Attribute aPos not found");
        glEnableVertexAttribArray(loc);
        glVertexAttribPointer(loc, 2, GLES20.GL_FLOAT, false, 8, fb);
        glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(loc);
    }
}
