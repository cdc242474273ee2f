/*
 * Checks that the tools view's licence setter records both a blank key and a key whose signature
 * does not match as invalid in the shared status manager.
 */
package com.allario.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.crop.AppStatusManager;
import app.crop.PhotoEditorToolsView;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void blankAndForeignKeysAreRefused() {
        PhotoEditorToolsView view = new PhotoEditorToolsView(RuntimeEnvironment.getApplication());
        view.setLicenseKey("  ");
        assertEquals(AppStatusManager.STATUS_INVALID, AppStatusManager.getInstance().status);

        // A 512-byte signature filled with sevens, encoded without line wraps, gives a well-formed
        // key whose check must fail.
        byte[] signature = new byte[512];
        Arrays.fill(signature, (byte) 7);
        view.setLicenseKey("License Key: " + Base64.encodeToString(signature, Base64.NO_WRAP) + " [someone else]");
        assertEquals(AppStatusManager.STATUS_INVALID, AppStatusManager.getInstance().status);
        // The failed key must not leave a verified status in the cache.
        assertNotEquals(AppStatusManager.STATUS_VERIFIED, AppStatusManager.getInstance().cachedStatus);
    }
}
