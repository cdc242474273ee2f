/*
 * Forwards a double tap on a TextSticker to the owner's edit dialog, ignoring other stickers and
 * any tap once the owner is released.
 */
package app.crop;

import app.editor.sticker.Callback;
import app.editor.sticker.Sticker;
import app.editor.sticker.TextSticker;

public final class CallbackBridge implements Callback {

    public final TextToolView owner;

    public CallbackBridge(TextToolView owner){
        this.owner = owner;
    }

    @Override
    public void onStickerDoubleTapped(Sticker s) {
        if (!owner.released && s instanceof TextSticker) owner.showEditTextDialog((TextSticker) s);
    }
}
