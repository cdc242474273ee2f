/*
 * Loads a set of font resources once into a static array and hands them out by index. On Android Q
 * and later each font gets the same five fallback families, added in fixed order. Earlier versions
 * load through ResourcesCompat without fallbacks. getFont returns Typeface.DEFAULT before loading
 * and for any bad index or empty slot.
 */
package app.crop;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;

import androidx.core.content.res.ResourcesCompat;

import com.allario.photoeditor.R;

import java.io.IOException;

public abstract class FontLoader {
    public static Typeface[] cachedFonts = null;

    public static synchronized void loadFonts(Context context, int[] fonts) throws IOException {
        // Only the first call loads; later calls return at once even with a different array, so
        // indexes keep referring to the first one.
        if (cachedFonts == null) {
            cachedFonts = new Typeface[fonts.length];

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // A fallback that fails to build throws out of the method after the array exists,
                // so later calls skip loading and every slot stays null.
                Font font1 = new Font.Builder(context.getResources(), R.font.photo_editor_font_fallback_01_noto_sans_arabic_variable_font_wdth_wght).build();
                FontFamily family1 = new FontFamily.Builder(font1).build();

                Font font2 = new Font.Builder(context.getResources(), R.font.photo_editor_font_fallback_02_noto_sans_hebrew_variable_font_wdth_wght).build();
                FontFamily family2 = new FontFamily.Builder(font2).build();

                Font font3 = new Font.Builder(context.getResources(), R.font.photo_editor_font_fallback_03_noto_sans_thai_variable_font_wdth_wght).build();
                FontFamily family3 = new FontFamily.Builder(font3).build();

                Font font4 = new Font.Builder(context.getResources(), R.font.photo_editor_font_fallback_04_noto_sans_devanagari_variable_font_wdth_wght).build();
                FontFamily family4 = new FontFamily.Builder(font4).build();

                Font font5 = new Font.Builder(context.getResources(), R.font.photo_editor_font_fallback_05_noto_sans_bengali_variable_font_wdth_wght).build();
                FontFamily family5 = new FontFamily.Builder(font5).build();

                for (int i = 0; i < fonts.length; i++) {

                    try {
                        Font font0 = new Font.Builder(context.getResources(), fonts[i]).build();
                        FontFamily family0 = new FontFamily.Builder(font0).build();
                        cachedFonts[i] = new Typeface.CustomFallbackBuilder(family0).addCustomFallback(family1).addCustomFallback(family2).addCustomFallback(family3).addCustomFallback(family4).addCustomFallback(family5).build();
                    } catch (IOException e) {
                        // A font that fails to build leaves the default typeface in its slot, and
                        // the remaining fonts still load.
                        cachedFonts[i] = Typeface.DEFAULT;
                    }
                }
            } else {

                for (int i = 0; i < fonts.length; i++) {
                    cachedFonts[i] = ResourcesCompat.getFont(context, fonts[i]);
                }
            }
        }
    }

    public static Typeface getFont(int index) {
        if (cachedFonts == null || index < 0 || index >= cachedFonts.length || cachedFonts[index] == null) {
            return Typeface.DEFAULT;
        }
        return cachedFonts[index];
    }
}
