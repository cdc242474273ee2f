/*
 * Restores a saved zoom state to the tool's zoom image view after a global layout, once that view
 * has a drawable. It then unregisters itself and drops the saved state, so the state is applied
 * only once.
 */
package app.crop;

import android.view.ViewTreeObserver.OnGlobalLayoutListener;

public final class ZoomStateLayoutListener implements OnGlobalLayoutListener {
    public final ToneCurveToolView toolView;

    public ZoomStateLayoutListener(final ToneCurveToolView toolView) {
        this.toolView = toolView;
    }

    @Override
    public final void onGlobalLayout() {
        if (this.toolView.zoomImageView.getDrawable() == null) {
            return;
        }
        this.toolView.zoomImageView.setZoomState(this.toolView.zoomState);
        this.toolView.zoomImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.toolView.zoomState = null;
    }
}
