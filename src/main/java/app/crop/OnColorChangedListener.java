package app.crop;

/**
 * Receives the colour chosen in a {@link ColorPicker}.
 */
public interface OnColorChangedListener {
    void onColorChanged(int color);
}
