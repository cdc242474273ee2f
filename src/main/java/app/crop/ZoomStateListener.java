/*
 * Restores a saved zoom state once a layout pass finds a drawable on the host's image view, then
 * unregisters itself and clears the state so that this happens only once.
 */
package app.crop;

import android.view.ViewTreeObserver;

public final class ZoomStateListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ContrastTool host;

    public ZoomStateListener(ContrastTool host) {
        this.host = host;
    }

    @Override
    public void onGlobalLayout() {
        if (host.zoomImageView.getDrawable() != null) {
            host.zoomImageView.setZoomState(host.zoomState);
            host.zoomImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            host.zoomState = null;
        }
    }
}
