/*
 * Selects ColorSlider's coloring; ColorSlider switches on ordinal, so order matters.
 */
package app.crop;

public enum SliderMode {
    HUE,
    MID_BLEND,
    ALPHA,
}
