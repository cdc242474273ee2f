package app.crop;

import android.view.ViewTreeObserver.OnGlobalLayoutListener;

/**
 * Applies the saved zoom state of a {@link WarmthToolView} once its photo view has a drawable,
 * then unregisters itself and clears the saved state.
 */
public final class WarmthZoomRestoreListener implements OnGlobalLayoutListener
{
    public final WarmthToolView toolView;

    public WarmthZoomRestoreListener(WarmthToolView toolView)
    {
        this.toolView = toolView;
    }

    @Override
    public final void onGlobalLayout()
    {
        // Global layout fires repeatedly. The zoom is applied only once a drawable is present.
        if (toolView.photoView.getDrawable() != null)
        {
            toolView.photoView.setZoomState(toolView.zoomState);
            // Removing the listener and clearing the state means the zoom is restored exactly
            // once.
            toolView.photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            toolView.zoomState = null;
        }
    }
}
