package app.crop;

import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;

/**
 * Applies the tool view's pending zoom state once the zoom image has a drawable, then detaches
 * itself.
 */
public final class ZoomStateLayoutListener implements OnGlobalLayoutListener {
    public final ToneCurveToolView toolView;

    public ZoomStateLayoutListener(final ToneCurveToolView toolView) {
        this.toolView = toolView;
    }

    @Override
    public final void onGlobalLayout() {
        // With no drawable yet the zoom cannot apply, so the listener stays registered and retries
        // on the next layout.
        if (((ImageView) this.toolView.zoomImageView).getDrawable() == null) {
            return;
        }
        this.toolView.zoomImageView.setZoomState(this.toolView.zoomState);
        ((View)this.toolView.zoomImageView).getViewTreeObserver().removeOnGlobalLayoutListener((OnGlobalLayoutListener)this);
        // Cleared only after it is applied.
        this.toolView.zoomState = null;
    }
}
