package app.crop;

// Maps CropView drag modes and TextSticker font weights to the case numbers their switches use.
public abstract class AlignmentValues {

    /**
     * One entry per text alignment. TextAlignmentMap copies the first three.
     */
    public static final int[] values = {1, 2, 3};

    // CropView drag modes 0x03..0x0A land on cases 0x02..0x09.
    public static int ordinal(int m) {
        return m - 1;
    }

    // Weight 1/2/3 (light/regular/bold) maps to case 0/1/2.
    public static int ordinalOf(int w) {
        return w - 1;
    }
}
