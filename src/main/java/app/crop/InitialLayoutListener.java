/*
 * One-shot layout callback: once the tool's image view has a drawable, it restores the saved zoom
 * matrix, unregisters itself and clears the saved state.
 */
package app.crop;

import android.view.ViewTreeObserver;

public final class InitialLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final BrightnessTool tool;

    public InitialLayoutListener(BrightnessTool tool) {
        this.tool = tool;
    }

    @Override
    public final void onGlobalLayout() {
        if (tool.imageView.getDrawable() == null) {
            return;
        }
        tool.imageView.setZoomState(tool.zoomState);
        tool.imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        tool.zoomState = null;
    }
}
