package app.crop;

import android.view.ViewTreeObserver.OnGlobalLayoutListener;

/**
 * Applies the saved zoom state of a {@link WarmthToolView} once its photo view has a drawable,
 * then unregisters itself and clears the saved state.
 */
public final class ZoomRestoreListener2 implements OnGlobalLayoutListener
{
    public final WarmthToolView zoomView;

    public ZoomRestoreListener2(WarmthToolView zoomView)
    {
        this.zoomView = zoomView;
    }

    @Override
    public final void onGlobalLayout()
    {
        // Global layout fires repeatedly. The zoom is applied only once a drawable is present.
        if (zoomView.photoView.getDrawable() != null)
        {
            zoomView.photoView.setZoomState(zoomView.zoomState);
            // Removing the listener and clearing the state means the zoom is restored exactly
            // once.
            zoomView.photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            zoomView.zoomState = null;
        }
    }
}
