package com.allario.photoeditor.api;

import androidx.annotation.NonNull;

/**
 * One selectable crop aspect ratio shown in the crop tool.
 *
 * <ul>
 *   <li>{@link Kind#FREE} — unconstrained; the user crops any shape.</li>
 *   <li>{@link Kind#ORIGINAL} — locked to the source image's ratio.</li>
 *   <li>{@link Kind#FIXED} — a specific {@code w : h} ratio.</li>
 * </ul>
 */
public final class AspectRatioOption {

    /** Which flavour of crop constraint this option represents. */
    public enum Kind { FREE, ORIGINAL, FIXED }

    public final Kind kind;
    public final float w;
    public final float h;
    public final CharSequence label;

    /**
     * Only the factories create instances, so FIXED is the only kind with non-zero w and h.
     */
    private AspectRatioOption(Kind kind, float w, float h, CharSequence label) {
        this.kind = kind;
        this.w = w;
        this.h = h;
        this.label = label;
    }

    @NonNull
    public static AspectRatioOption free(@NonNull String label) {
        // w and h are 0 for FREE and ORIGINAL and have no meaning for those kinds.
        return new AspectRatioOption(Kind.FREE, 0, 0, label);
    }

    @NonNull
    public static AspectRatioOption original(@NonNull String label) {
        return new AspectRatioOption(Kind.ORIGINAL, 0, 0, label);
    }

    @NonNull
    public static AspectRatioOption fixed(float w, float h, @NonNull CharSequence label) {
        // This rejects zero and negative sides for FIXED, for example 0 : 9.
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException("w/h must be > 0");
        }
        return new AspectRatioOption(Kind.FIXED, w, h, label);
    }
}
