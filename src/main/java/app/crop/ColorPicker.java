/*
 * Builds a vertical stack of three ColorSlider views and keeps them in step with one color. Slider
 * moves arrive through onHueChanged, onLightnessChanged and onAlphaChanged, which update the
 * fields, refresh the base colors of the sliders below, and report getColor to the listener.
 * setColor runs the other way, deriving hue, lightness and alpha from an ARGB value and moving the
 * sliders without notifying the listener. release, also run on detach, unhooks and drops the
 * sliders and leaves the picker disabled.
 */
package app.crop;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;

import com.allario.photoeditor.R;

/**
 * Picks a color from three sliders: hue, a black-to-hue-to-white blend, and alpha. The field
 * hueColor holds only the pure hue. Lightness and alpha are applied when the color is read.
 */
public final class ColorPicker extends LinearLayout {

    /**
     * Created in init and set to null by release.
     */
    public ColorSlider hueSlider;
    public ColorSlider lightnessSlider;
    public ColorSlider alphaSlider;
    /**
     * Hue in degrees, 0..360, from the hue slider fraction times 360.
     */
    public float hue = 0f;
    /**
     * 0..0.5 blends black toward the pure hue, 0.5..1 blends the hue toward white, and 0.5 is the
     * pure hue.
     */
    public float lightness = 0.5f;
    /**
     * Opacity fraction 0..1, applied by getColor only while showAlpha is set.
     */
    public float alpha = 1f;

    public int hueColor;
    public boolean showAlpha = true;

    public LinearLayout sliderContainer;
    public OnColorChangedListener colorChangedListener;
    /**
     * Makes release run once; nothing resets it.
     */
    public boolean released = false;

    public ColorPicker(Context context) {
        super(context);
        init(context);
    }

    /**
     * Gives the alpha slider an opaque base, so its gradient runs from transparent to the current
     * color. Example with pure red: lightness 0.25 gives factor 0.5 and (127, 0, 0), since 127.5
     * is truncated; lightness 0.75 gives (255, 127, 127).
     */
    private int getColorWithoutAlpha() {
        int midColor = hueColor;
        int color;
        if (lightness < 0.5f) {
            float startWeight = 1f - toBlendFactor(lightness);
            color = Color.rgb((int) ((Color.red(Color.BLACK) * startWeight) + (Color.red(midColor) * toBlendFactor(lightness))),
                    (int) ((Color.green(Color.BLACK) * startWeight) + (Color.green(midColor) * toBlendFactor(lightness))),
                    (int) ((Color.blue(Color.BLACK) * startWeight) + (Color.blue(midColor) * toBlendFactor(lightness))));

        } else {

            float startWeight = 1f - toBlendFactor(lightness - 0.5f);
            color = Color.rgb((int) ((Color.red(midColor) * startWeight) + (Color.red(Color.WHITE) * toBlendFactor(lightness - 0.5f))),
                    (int) ((Color.green(midColor) * startWeight) + (Color.green(Color.WHITE) * toBlendFactor(lightness - 0.5f))),
                    (int) ((Color.blue(midColor) * startWeight) + (Color.blue(Color.WHITE) * toBlendFactor(lightness - 0.5f))));
        }

        return color;
    }

    // Maps a half range (0..0.5) onto a full blend factor (0..1)
    private float toBlendFactor(float x) {
        return x * 2f;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching ends the picker: nothing rebuilds the sliders on a later attach.
        release();
    }

    /**
     * Clears each slider's listener before releasing it so no late value change reaches this
     * picker, then empties the container and drops the external listener.
     */
    public void release() {
        if (released) return;
        released = true;

        if (hueSlider != null) {
            hueSlider.setOnValueChangedListener(null);
            hueSlider.release();
        }
        if (lightnessSlider != null) {
            lightnessSlider.setOnValueChangedListener(null);
            lightnessSlider.release();
        }
        if (alphaSlider != null) {
            alphaSlider.setOnValueChangedListener(null);
            alphaSlider.release();
        }
        if (sliderContainer != null) {
            sliderContainer.removeAllViews();
        }
        sliderContainer = null;
        hueSlider = null;
        lightnessSlider = null;
        alphaSlider = null;
        colorChangedListener = null;
        setEnabled(false);
    }

    /**
     * Hiding only changes visibility; while hidden, getColor forces alpha to 255 and ignores the
     * stored value.
     */
    public void setShowAlpha(boolean show) {
        this.showAlpha = show;
        if (alphaSlider != null) {
            alphaSlider.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Radius is half the height so the thumb's diameter matches the track height; each slider's
     * params are changed in place and a new layout is requested.
     */
    public void setSliderHeight(int height) {
        if (hueSlider != null) {
            hueSlider.getLayoutParams().height = height;
            hueSlider.setThumbRadius((float) height / 2f);
            hueSlider.requestLayout();
        }
        if (lightnessSlider != null) {
            lightnessSlider.getLayoutParams().height = height;
            lightnessSlider.setThumbRadius((float) height / 2f);
            lightnessSlider.requestLayout();
        }
        if (alphaSlider != null) {
            alphaSlider.getLayoutParams().height = height;
            alphaSlider.setThumbRadius((float) height / 2f);
            alphaSlider.requestLayout();
        }
    }

    public int getColor() {
        int midColor = hueColor;
        int color;
        if (lightness < 0.5f) {
            float startWeight = 1f - toBlendFactor(lightness);
            color = Color.rgb((int) ((Color.red(Color.BLACK) * startWeight) + (Color.red(midColor) * toBlendFactor(lightness))),
                    (int) ((Color.green(Color.BLACK) * startWeight) + (Color.green(midColor) * toBlendFactor(lightness))),
                    (int) ((Color.blue(Color.BLACK) * startWeight) + (Color.blue(midColor) * toBlendFactor(lightness))));

        } else {

            float startWeight = 1f - toBlendFactor(lightness - 0.5f);
            color = Color.rgb((int) ((Color.red(midColor) * startWeight) + (Color.red(Color.WHITE) * toBlendFactor(lightness - 0.5f))),
                    (int) ((Color.green(midColor) * startWeight) + (Color.green(Color.WHITE) * toBlendFactor(lightness - 0.5f))),
                    (int) ((Color.blue(midColor) * startWeight) + (Color.blue(Color.WHITE) * toBlendFactor(lightness - 0.5f))));
        }

        if (showAlpha) {
            // Example: alpha 0.5 gives (int) 127.5, which is 127.
            return ColorUtils.setAlphaComponent(color, (int) (alpha * 255f));
        } else {
            return ColorUtils.setAlphaComponent(color, 255);
        }
    }

    /**
     * Needs the sliders created by init, which release sets to null. Slider setValue never calls
     * listeners, so this moves the picker without firing onColorChanged.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        this.hue = hsv[0];
        hueColor = Color.HSVToColor(new float[]{hue, 1f, 1f});
        alpha = (float) Color.alpha(color) / 255f;
        // Weighted luma in 0..1 of the pure hue and of the input color.
        float hueLuma = (0.299f * (float) Color.red(hueColor) + 0.587f * (float) Color.green(hueColor) + 0.114f * (float) Color.blue(hueColor)) / 255f;
        float inputLuma = (0.299f * (float) Color.red(color) + 0.587f * (float) Color.green(color) + 0.114f * (float) Color.blue(color)) / 255f;

        // Colors darker than the pure hue map into 0..0.5 and brighter ones into 0.5..1. If
        // inputLuma is below hueLuma then hueLuma is above 0. A fully saturated hue never has luma
        // 1, so neither division is by zero.
        if (inputLuma < hueLuma) {
            // Example: opaque (128, 0, 0) has hue 0, hueLuma 0.299 and inputLuma about 0.150, so
            // lightness is about 0.251, which getColor blends back to a red of about 128.
            this.lightness = (inputLuma / hueLuma) * 0.5f;
        } else {
            this.lightness = 0.5f + ((inputLuma - hueLuma) / (1f - hueLuma)) * 0.5f;
        }

        hueSlider.setValue(hue / 360f);
        lightnessSlider.setBaseColor(hueColor);
        lightnessSlider.setValue(lightness);
        // The input color itself becomes the alpha slider's base; ColorSlider replaces its alpha
        // when drawing.
        alphaSlider.setBaseColor(color);
        alphaSlider.setValue(alpha);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.colorChangedListener = listener;
    }

    public void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        // attachToRoot true puts the layout inside this view, and the sliders go into its
        // container from top to bottom: hue, lightness, alpha.
        LayoutInflater.from(context).inflate(R.layout.photo_editor_color_picker_view, this, true);

        sliderContainer = findViewById(R.id.photo_editor_color_picker_sliderContainer);

        // 20 dp tall sliders with 6 dp margins on every side, converted to pixels for this
        // display.
        int sliderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, context.getResources().getDisplayMetrics());

        hueSlider = new ColorSlider(context);
        LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sliderHeight);
        hueParams.setMargins(margin, margin, margin, margin);
        sliderContainer.addView(hueSlider, hueParams);

        lightnessSlider = new ColorSlider(context);
        LinearLayout.LayoutParams lightnessParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sliderHeight);
        lightnessParams.setMargins(margin, margin, margin, margin);
        sliderContainer.addView(lightnessSlider, lightnessParams);

        alphaSlider = new ColorSlider(context);
        LinearLayout.LayoutParams alphaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sliderHeight);
        alphaParams.setMargins(margin, margin, margin, margin);
        sliderContainer.addView(alphaSlider, alphaParams);
        // Follows showAlpha as it stands now; setShowAlpha changes it later.
        alphaSlider.setVisibility(showAlpha ? View.VISIBLE : View.GONE);

        hueSlider.setMode(SliderMode.HUE);
        lightnessSlider.setMode(SliderMode.MID_BLEND);
        alphaSlider.setMode(SliderMode.ALPHA);

        // Each slider reports a 0..1 fraction to the matching handler below.
        hueSlider.setOnValueChangedListener(this::onHueChanged);
        lightnessSlider.setOnValueChangedListener(this::onLightnessChanged);
        alphaSlider.setOnValueChangedListener(this::onAlphaChanged);

        // hueColor must be set before getColorWithoutAlpha reads it. At the initial lightness of
        // 0.5 the blend factor is 0, so the alpha slider starts on pure red.
        hueColor = Color.HSVToColor(new float[]{hue, 1f, 1f});
        lightnessSlider.setBaseColor(hueColor);
        alphaSlider.setBaseColor(getColorWithoutAlpha());
    }

    public void onAlphaChanged(float t) {

        // Alpha feeds no slider base, so only the listener needs telling.
        alpha = t;
        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged(getColor());
        }
    }

    public void onLightnessChanged(float t) {
        lightness = t;
        // Only the alpha slider's base depends on lightness; the hue and lightness tracks stay as
        // they are.
        alphaSlider.setBaseColor(getColorWithoutAlpha());
        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged(getColor());
        }
    }

    public void onHueChanged(float t) {
        // hueColor is updated first because both slider bases derive from it.
        hue = t * 360f;
        // Example: fraction 0.5 gives 180 degrees, so hueColor is cyan (0, 255, 255).
        hueColor = Color.HSVToColor(new float[]{hue, 1f, 1f});
        lightnessSlider.setBaseColor(hueColor);
        alphaSlider.setBaseColor(getColorWithoutAlpha());
        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged(getColor());
        }
    }
}
