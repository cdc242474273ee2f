/*
 * Receives a slider's value; ColorSlider passes a fraction clamped to 0..1.
 */
package app.crop;

public interface OnValueChangedListener {
    void onValueChanged(float value);
}
