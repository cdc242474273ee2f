/*
 * Abstract base for the editor tool views: it keeps the Context it was built with and a
 * CropCallback listener, and leaves back handling and bitmap input to subclasses.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

public abstract class BaseEditorView extends RelativeLayout {

    public final Context context;

    public CropCallback editorListener;

    public BaseEditorView(Context context) {

        super(context);

        this.context = context;

        // Every tool view installs a TouchConsumer as its own touch listener at construction.
        setOnTouchListener(new TouchConsumer());
    }

    public void setOnEditorActionListener(CropCallback editorListener) {

        this.editorListener = editorListener;
    }

    public CropCallback getOnEditorActionListener() {

        return editorListener;
    }

    public abstract boolean onBackPressed();

    public abstract void setSourceBitmaps(Bitmap full, Bitmap preview);

    public abstract void setImageBitmap(Bitmap imageBitmap);
}
