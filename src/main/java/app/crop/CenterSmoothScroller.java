/*
 * Smooth scroller for a RecyclerView that brings a target item to the middle of the visible area
 * instead of the nearest edge, at a speed tied to screen density. It asks the list's layout
 * manager for the scroll direction and returns no vector when that manager cannot provide one.
 */
package app.crop;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public final class CenterSmoothScroller extends LinearSmoothScroller {

    public final RecyclerView recyclerView;

    public CenterSmoothScroller(Context ctx, RecyclerView recyclerView) {
        super(ctx);
        this.recyclerView = recyclerView;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) {
            return ((RecyclerView.SmoothScroller.ScrollVectorProvider) lm).computeScrollVectorForPosition(targetPosition);
        }
        return null;
    }

    // Centers the target view inside the visible box.
    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        // Example: a view spanning 100..200 in a 0..1000 box has centers 150 and 500, giving 350.
        // The snap preference is ignored.
        int viewCenter = (viewStart + viewEnd) / 2;
        int boxCenter = (boxStart + boxEnd) / 2;
        return boxCenter - viewCenter;
    }

    @Override
    public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Milliseconds per pixel: at 480 dpi this is 0.125, so 1000 px takes about 125 ms.
        return 60f / displayMetrics.densityDpi;
    }

    @Override
    public int getVerticalSnapPreference() {
        return SNAP_TO_ANY;
    }
}
