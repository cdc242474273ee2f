package app.editor.sticker;

import android.view.MotionEvent;

/**
 * Receives the touches that land on a {@link StickerIcon}.
 */
public interface StickerTouchListener {

    void onSingleTap(StickerView view, MotionEvent event);

    void onTouchDown(StickerView view, MotionEvent event);

    void onTouchMove(StickerView view, MotionEvent event);
}
