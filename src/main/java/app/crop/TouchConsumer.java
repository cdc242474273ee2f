/*
 * Consumes every touch it receives by returning true, so none passes further.
 */
package app.crop;

import android.view.MotionEvent;
import android.view.View;

public final class TouchConsumer implements View.OnTouchListener {

    public TouchConsumer() {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return true;
    }
}
