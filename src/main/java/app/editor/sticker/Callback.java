package app.editor.sticker;

/**
 * Receives sticker events from a {@link StickerView}.
 */
public interface Callback {

    default void onStickerDoubleTapped(Sticker sticker) {
    }
}
