package app.crop;

import android.view.ViewTreeObserver;

public final class ZoomReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final SaturationToolView zoomPanel;

    public ZoomReadyListener(SaturationToolView zoomPanel) {
        this.zoomPanel = zoomPanel;
    }

    @Override
    public void onGlobalLayout() {
        // Wait until the image view has a drawable before restoring the zoom state
        if (zoomPanel.zoomView.getDrawable() == null) {
            return;
        }

        zoomPanel.zoomView.setZoomState(zoomPanel.zoomState);
        // The listener removes itself after one successful restore. Clearing `zoomState` keeps it
        // from being applied again.
        zoomPanel.zoomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        zoomPanel.zoomState = null;
    }
}
