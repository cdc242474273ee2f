/*
 * Single-method callback that passes one float value to its receiver.
 */
package app.crop;

public interface ValueCallback {
    void onValueChanged(float value);
}
