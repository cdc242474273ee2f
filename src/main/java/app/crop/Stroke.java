package app.crop;

import java.util.ArrayList;

public final class Stroke {

    public final int color;
    public final float width;
    public final boolean eraser;
    /**
     * The stroke's points; the list starts empty and stays mutable though the field is final.
     */
    public final ArrayList<FloatPair> points = new ArrayList<>();

    public Stroke(int color, float width, boolean eraser) {
        this.color = color;
        this.width = width;
        this.eraser = eraser;
    }
}
