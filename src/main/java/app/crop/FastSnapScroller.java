/*
 * Scrolls a RecyclerView target into view by the shortest vertical move, spending 150 / densityDpi
 * milliseconds per pixel, for example 0.5 ms at 300 dpi.
 */
package app.crop;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

public final class FastSnapScroller extends LinearSmoothScroller {
    public FastSnapScroller(Context context) {
        super(context);
    }

    @Override
    public final int getVerticalSnapPreference() {
        return SNAP_TO_ANY;
    }

    @Override
    public final float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 150f / displayMetrics.densityDpi;
    }
}
