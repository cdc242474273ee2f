package app.crop;

/**
 * FloatPair
 * ---------
 * A small, immutable container that holds two float values.
 * <p>
 * Example:
 * <pre>
 * FloatPair size = new FloatPair(1920f, 1080f);
 * float w = size.a;
 * float h = size.b;
 * </pre>
 */
public final class FloatPair {

    /**
     * First value
     */
    public final float a;

    /**
     * Second value
     */
    public final float b;

    /**
     * Creates a new immutable FloatPair.
     *
     * @param a first float value
     * @param b second float value
     */
    public FloatPair(float a, float b) {
        // Values are stored as given, with no checks. NaN and infinities are allowed.
        this.a = a;
        this.b = b;
    }
}
