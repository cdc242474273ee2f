/*
 * Builds switch lookup tables that map ordinals to case numbers 1 to 3, so that 0 means unmapped.
 * ordinalMap takes its length from the three values copied from AlignmentValues.values.
 * alignmentCases is sized to all the Layout.Alignment constants, so any constant not listed keeps
 * 0. Each assignment sits in its own try so that a missing enum constant leaves only that entry
 * unmapped.
 */
package app.crop;

import android.text.Layout;

// Maps AlignmentValues ordinals and Layout.Alignment ordinals to switch case numbers.
public abstract class TextAlignmentMap {
    public static final int[] alignmentCases;
    public static final int[] ordinalMap;

    static {
        int[] values = new int[3];
        System.arraycopy(AlignmentValues.values, 0, values, 0, 3);
        ordinalMap = new int[values.length];
        try {
            ordinalMap[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[2] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        alignmentCases = new int[Layout.Alignment.values().length];
        try {
            alignmentCases[Layout.Alignment.ALIGN_NORMAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            alignmentCases[Layout.Alignment.ALIGN_CENTER.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            alignmentCases[Layout.Alignment.ALIGN_OPPOSITE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
