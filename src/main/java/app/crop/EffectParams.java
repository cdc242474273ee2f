package app.crop;

import java.util.ArrayList;

public final class EffectParams {

    public final int index;
    public final float amount;
    public final boolean enabled;
    /**
     * The stroke's points; the list starts empty and stays mutable though the field is final.
     */
    public final ArrayList<FloatPair> items = new ArrayList<>();

    public EffectParams(int index, float amount, boolean enabled) {
        this.index = index;
        this.amount = amount;
        this.enabled = enabled;
    }
}
