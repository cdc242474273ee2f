package app.crop;

/**
 * FloatPair
 * ---------
 * A small, immutable container that holds two float values.
 * <p>
 * Example:
 * <pre>
 * FloatPair size = new FloatPair(1920f, 1080f);
 * float w = size.horizontal;
 * float h = size.vertical;
 * </pre>
 */
public final class FloatPair {

    /**
     * First value
     */
    public final float horizontal;

    /**
     * Second value
     */
    public final float vertical;

    /**
     * Creates a new immutable FloatPair.
     *
     * @param horizontal first float value
     * @param vertical second float value
     */
    public FloatPair(float horizontal, float vertical) {
        // Values are stored as given, with no checks. NaN and infinities are allowed.
        this.horizontal = horizontal;
        this.vertical = vertical;
    }
}
