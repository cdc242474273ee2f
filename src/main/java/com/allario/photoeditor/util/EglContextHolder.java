/*
 * Sets up an offscreen OpenGL ES 2 rendering target through EGL. create initializes the default
 * display, picks an RGBA8888 config that supports ES2 and pbuffers, and builds a context plus a
 * pbuffer surface of the requested size. makeCurrent must run on the thread that issues GL calls
 * before any of them. release undoes the setup by unbinding, destroying the surface and context,
 * and terminating the display.
 */
package com.allario.photoeditor.util;

import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Tiny EGL wrapper that demands a GLES2 context and can bind to a pbuffer surface.
 */
public final class EglContextHolder {
    public final EGLDisplay display;
    public final EGLContext context;
    public final EGLSurface surface;

    public EglContextHolder(EGLDisplay d, EGLContext c, EGLSurface s) {
        display = d; context = c; surface = s;
    }

    /**
     * Throws RuntimeException at the first EGL step that fails. width and height go straight into
     * the pbuffer attributes.
     */
    public static EglContextHolder create(int width, int height) {
        EGLDisplay dpy = android.opengl.EGL14.eglGetDisplay(android.opengl.EGL14.EGL_DEFAULT_DISPLAY);
        if (dpy == android.opengl.EGL14.EGL_NO_DISPLAY) throw new RuntimeException("No EGL display");
        int[] vers = new int[2];
        // The major version lands in vers[0] and the minor in vers[1].
        if (!android.opengl.EGL14.eglInitialize(dpy, vers, 0, vers, 1))
            throw new RuntimeException("eglInitialize failed");

        int[] attribs = {
                android.opengl.EGL14.EGL_RED_SIZE, 8,
                android.opengl.EGL14.EGL_GREEN_SIZE, 8,
                android.opengl.EGL14.EGL_BLUE_SIZE, 8,
                android.opengl.EGL14.EGL_ALPHA_SIZE, 8,
                android.opengl.EGL14.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
                android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT,
                android.opengl.EGL14.EGL_NONE
        };
        android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
        int[] num = new int[1];
        // Asks for at most one config. A call that succeeds but sets num[0] to 0 means nothing
        // matched the attributes, and that is treated as a failure too.
        if (!android.opengl.EGL14.eglChooseConfig(dpy, attribs, 0, configs, 0, 1, num, 0) || num[0] == 0)
            throw new RuntimeException("eglChooseConfig failed");

        int[] ctxAttrs = {
                android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                android.opengl.EGL14.EGL_NONE
        };
        android.opengl.EGLContext ctx = android.opengl.EGL14.eglCreateContext(
                dpy, configs[0], android.opengl.EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
        // Both a null result and EGL_NO_CONTEXT count as failure.
        if (ctx == null || ctx == android.opengl.EGL14.EGL_NO_CONTEXT)
            throw new RuntimeException("eglCreateContext failed");

        int[] surfAttrs = {
                android.opengl.EGL14.EGL_WIDTH,  width,
                android.opengl.EGL14.EGL_HEIGHT, height,
                android.opengl.EGL14.EGL_NONE
        };
        android.opengl.EGLSurface surf = android.opengl.EGL14.eglCreatePbufferSurface(
                dpy, configs[0], surfAttrs, 0);
        if (surf == null || surf == android.opengl.EGL14.EGL_NO_SURFACE) {
            // The caller retries smaller, so this attempt's context and display are freed first.
            android.opengl.EGL14.eglDestroyContext(dpy, ctx);
            android.opengl.EGL14.eglTerminate(dpy);
            throw new RuntimeException("eglCreatePbufferSurface failed");
        }

        return new EglContextHolder(dpy, ctx, surf);
    }

    /**
     * Binds the context to the calling thread, with the pbuffer as both the draw and the read
     * surface. Throws if EGL refuses.
     */
    public void makeCurrent() {
        if (!android.opengl.EGL14.eglMakeCurrent(display, surface, surface, context))
            throw new RuntimeException("eglMakeCurrent failed");
    }

    /**
     * Each step has its own try, so one that throws does not skip the later ones, and every
     * failure is dropped. Unbinding comes first so the surface and context are no longer current
     * when they are destroyed.
     */
    public void release() {
        try {
            android.opengl.EGL14.eglMakeCurrent(display,
                    android.opengl.EGL14.EGL_NO_SURFACE,
                    android.opengl.EGL14.EGL_NO_SURFACE,
                    android.opengl.EGL14.EGL_NO_CONTEXT);
        } catch (Throwable ignore) {}
        try { android.opengl.EGL14.eglDestroySurface(display, surface);   } catch (Throwable ignore) {}
        try { android.opengl.EGL14.eglDestroyContext(display, context);   } catch (Throwable ignore) {}
        try { android.opengl.EGL14.eglTerminate(display);                 } catch (Throwable ignore) {}
    }
}
