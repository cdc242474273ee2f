// Plain stand-in for the GPU this machine lacks: there is no GPU here, so EGL reports no config and
// the GL paths fall back to their own catch/CPU paths.
package com.allario.photoeditor.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGL14.class)
public class ShadowEGL14 extends org.robolectric.shadows.ShadowEGL14 {

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attrib_list, int attrib_listOffset,
            EGLConfig[] configs, int configsOffset, int config_size, int[] num_config, int num_configOffset) {
        num_config[num_configOffset] = 0;
        return true;
    }
}
