/*
 * Snaps a fling to an item near the vertical center while limiting how far one fling can move.
 * attachToRecyclerView keeps the view so findTargetSnapPosition can measure children and
 * createScroller can build a FastSnapScroller from its context. The base LinearSnapHelper picks a
 * target from half the fling velocity, and that target is then clamped to within one item of the
 * child nearest the middle.
 */
package app.crop;

import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class CenterSnapHelper extends LinearSnapHelper {

    public RecyclerView recyclerView;

    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Halving both velocities shortens the fling the base class projects before it picks a
        // target.
        int targetPosition = super.findTargetSnapPosition(layoutManager, velocityX / 2, velocityY / 2);

        if (targetPosition != RecyclerView.NO_POSITION && recyclerView != null) {
            // Distances are measured only on the vertical axis, whatever the layout manager's
            // orientation.
            OrientationHelper helper = OrientationHelper.createVerticalHelper(layoutManager);
            final int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return targetPosition;
            }

            int closestPosition = RecyclerView.NO_POSITION;
            int closestDistanceY = Integer.MAX_VALUE;
            final int recyclerCenterY = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;

            for (int i = 0; i < childCount; i++) {
                View child = layoutManager.getChildAt(i);
                final int childCenterY = helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2;
                final int distanceY = Math.abs(childCenterY - recyclerCenterY);

                if (distanceY < closestDistanceY) {
                    closestDistanceY = distanceY;
                    assert child != null;
                    closestPosition = layoutManager.getPosition(child);
                }
            }

            // Example: if the nearest child is position 5 and the base class chose 9, the target
            // becomes 6; a choice of 2 becomes 4.
            if (closestPosition != RecyclerView.NO_POSITION) {
                if (targetPosition > closestPosition + 1) {
                    targetPosition = closestPosition + 1;
                }

                if (targetPosition < closestPosition - 1) {
                    targetPosition = closestPosition - 1;
                }
            }

        }
        return targetPosition;
    }

    public RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager) {
        // Returning null makes SnapHelper skip its own fling snap, which happens before attachment
        // or when the layout manager cannot supply scroll vectors.
        return recyclerView != null && layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider ? new FastSnapScroller(recyclerView.getContext()) : null;
    }
}
