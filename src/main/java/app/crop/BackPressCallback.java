/*
 * Routes back presses to the editor tool view first; when the view does not consume one, the
 * callback steps aside so the dispatcher handles it normally.
 */
package app.crop;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherOwner;

public final class BackPressCallback extends OnBackPressedCallback {

    public final PhotoEditorToolsView host;
    public final OnBackPressedDispatcherOwner owner;

    public BackPressCallback(PhotoEditorToolsView host, OnBackPressedDispatcherOwner owner) {
        super(true);
        this.host = host;
        this.owner = owner;
    }

    @Override
    public final void handleOnBackPressed() {
        if (!host.onBackPressed()) {
            // Disabling first keeps the dispatcher from calling this callback again; re-enabling
            // lets later presses reach the view.
            setEnabled(false);
            owner.getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    }
}
