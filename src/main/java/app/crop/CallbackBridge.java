package app.crop;

import app.editor.sticker.Callback;

/**
 * Holds the owning TextToolView and implements Callback on its behalf.
 */
public final class CallbackBridge implements Callback {

    public final TextToolView owner;

    public CallbackBridge(TextToolView owner){
        this.owner = owner;
    }
}
