/*
 * Natural cubic spline through values at x = 0, 1, …, size-1. The constructor solves a tridiagonal
 * system for the quadratic terms, with zero terms at both ends, using a forward sweep and back
 * substitution. It then derives each segment's cubic and linear terms from them. interpolate picks
 * the segment and evaluates it; it needs at least two knots, because with fewer the clamped index
 * goes negative.
 */
package app.crop;

public final class SplineInterpolator {
    public final double[] knotValues;
    public final double[] cubicCoeffs;
    public final double[] linearCoeffs;
    public final double[] quadraticCoeffs;
    public final int size;
    /**
     * With no values, every array stays empty and construction stops here.
     */
    public SplineInterpolator(double[] vals) {
        size = vals.length;
        knotValues = new double[size];
        cubicCoeffs = new double[size];
        quadraticCoeffs = new double[size];
        linearCoeffs = new double[size];
        if (size == 0) return;
        System.arraycopy(vals, 0, knotValues, 0, size);
        quadraticCoeffs[0] = 0.0;
        quadraticCoeffs[size - 1] = 0.0;
        // Right-hand side of the system; e.g. knots 0, 1, 4 give (0-2+4)*3 = 6 at the middle knot.
        for (int i = 1; i < size - 1; ++i) quadraticCoeffs[i] = (knotValues[i - 1] - 2 * knotValues[i] + knotValues[i + 1]) * 3.0;
        double[] temp = new double[size];
        temp[0] = 0.0;
        // Forward sweep for a system with 4 on the diagonal and 1 beside it; temp keeps each row's
        // scaled off-diagonal for back substitution.
        for (int i = 1; i < size - 1; ++i) {
            double prev = temp[i - 1];
            double w = 4.0 - prev;
            quadraticCoeffs[i] = (quadraticCoeffs[i] - quadraticCoeffs[i - 1]) / w;
            temp[i] = 1.0 / w;
        }
        // Back substitution; both end terms stay zero. In the 0, 1, 4 example the middle term
        // becomes 6/4 = 1.5.
        for (int i = size - 2; i > 0; --i) quadraticCoeffs[i] = quadraticCoeffs[i] - temp[i] * quadraticCoeffs[i + 1];
        cubicCoeffs[size - 1] = 0.0;
        linearCoeffs[size - 1] = 0.0;

        // Example (0, 1, 4): segment 0 gets cubic 0.5 and linear 0.5, reaching 1 at dx=1; segment
        // 1 gets cubic -0.5 and linear 2, reaching 4.
        for (int i = 0; i < size - 1; ++i) {
            // Per segment, value = knot + linear*dx + quadraticCoeffs*dx^2 + cubic*dx^3, with dx in
            // 0..1.
            cubicCoeffs[i] = (quadraticCoeffs[i + 1] - quadraticCoeffs[i]) / 3.0;
            linearCoeffs[i] = knotValues[i + 1] - knotValues[i] - quadraticCoeffs[i] - cubicCoeffs[i];
        }
    }

    public double interpolate(double x) {
        int idx = (int) Math.floor(x);
        // Out-of-range x uses the end segments, so it extrapolates them; e.g. with 3 knots, x=2.5
        // uses segment 1 with dx=1.5.
        idx = (idx < 0) ? 0 : (idx >= size - 1) ? size - 2 : idx;
        double dx = x - idx;
        double baseVal = knotValues[idx];
        double firstOrder = linearCoeffs[idx];
        double secondOrder = quadraticCoeffs[idx];
        double thirdOrder = cubicCoeffs[idx];
        // Evaluates the segment polynomial in nested (Horner) form.
        return ((thirdOrder * dx + secondOrder) * dx + firstOrder) * dx + baseVal;
    }
}
