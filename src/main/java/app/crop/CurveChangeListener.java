/*
 * Callback that receives the whole list of curve points each time a curve changes.
 */
package app.crop;

import android.graphics.PointF;

import java.util.List;

public interface CurveChangeListener {
    void onCurvePointsChanged(List<PointF> points);
}
