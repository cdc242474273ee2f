package app.crop;

import android.graphics.Bitmap;

/**
 * Receives the open tool's outcome: a result becomes the host's working bitmap and preview, and
 * either way the tool view is closed.
 */
public final class ToolEditorListener implements CropCallback {

    public final PhotoEditorToolsView host;

    public ToolEditorListener(PhotoEditorToolsView host) {
        this.host = host;
    }

    @Override
    public void onDone(Bitmap result, Bitmap preview) {
        if (host.destroyed) return;
        // Tools send a null result when their source was missing; that counts as a cancel.
        if (result != null && !result.isRecycled()) {
            // The previous bitmaps are not recycled: a tool may hand back the working bitmap itself.
            host.workingBitmap = result;
            host.previewBitmap = preview != null ? preview : BitmapUtils.resizeAndSharpen(result, 2500, true);
            host.imageView.setImageBitmap(host.previewBitmap);
        }
        close();
    }

    @Override
    public void onCancel() {
        if (!host.destroyed) close();
    }

    private void close() {
        BaseEditorView tool = host.activeToolView;
        host.activeToolView = null;
        host.toolActive = false;
        // Removing the view runs the tool's onDetachedFromWindow, which releases it.
        if (tool != null && host.toolsRootLayout != null) host.toolsRootLayout.removeView(tool);
    }
}
