/*
 * Reports the library version as a fixed string and writes it to the Android info log under a
 * fixed tag; the private constructor blocks instances, so only static members are used.
 */
package com.allario.photoeditor.api;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Version/identity info for the photo-editor library.
 */
public final class PhotoEditorInfo {

    private static final String TAG = "PhotoEditor";
    private static final String VERSION = "2.3";

    private PhotoEditorInfo() {
        // Utility class
    }

    @NonNull
    public static String getVersion() {
        return VERSION;
    }

    public static void logVersion() {
        Log.i(TAG, "Acme Imaging Suite v" + VERSION);
    }
}
