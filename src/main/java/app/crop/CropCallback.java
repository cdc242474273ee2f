/*
 * Reports how a crop ends: two bitmaps when done, or a cancel.
 */
package app.crop;

import android.graphics.Bitmap;

public interface CropCallback {
    void onDone(Bitmap result, Bitmap preview);
    void onCancel();
}
