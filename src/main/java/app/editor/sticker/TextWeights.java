package app.editor.sticker;

/**
 * Saved names of the text weight levels.
 */
public enum TextWeights {
    LIGHT(1),
    REGULAR(2),
    BOLD(3);

    public final int level;

    TextWeights(int level) {
        this.level = level;
    }

    /**
     * "LIGHT" gives 1, "REGULAR" 2 and "BOLD" 3. Any other name throws.
     */
    public static int fromName(String name) {
        return valueOf(name).level;
    }
}
