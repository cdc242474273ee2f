/*
 * Tests the filter tool through the editor host. Tests choose a filter thumbnail, set the
 * intensity and close the tool, and also check how host settings and thumbnail styles shape the
 * row of filter items. The second item inverts colours, which makes results on a solid colour easy
 * to predict. Each opening waits until OK is enabled before clicking. Results applied with OK
 * build on each other, because every later opening filters the bitmap the previous OK left.
 */
package com.allario.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.allario.photoeditor.api.FilterSetting;
import com.allario.photoeditor.api.FilterSettings;
import com.allario.photoeditor.api.PhotoEditorView.FilterThumbnailStyle;
import com.allario.photoeditor.api.PhotoEditorView.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.crop.BitmapUtils;
import app.crop.BorderImageView;
import app.crop.FilterToolView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterToolTest {

    private static FilterToolView openFilter(Host host) {
        FilterToolView filter = host.openTool(Tool.FILTER, FilterToolView.class);
        // Clicks are held back until the tool has enabled its OK button.
        host.waitFor(() -> filter.okButton.isEnabled());
        return filter;
    }

    private static String caption(FilterToolView filter, int i) {
        return filter.captionViews.get(i).getText().toString();
    }

    @Test
    public void invertLutAtIntensityZeroAndHundredCancelAndBackKeepImage() {
        Host host = Host.open(Host.solid(40, 30, Color.rgb(200, 100, 50)));
        Bitmap before = host.tools.workingBitmap;

        FilterToolView filter = openFilter(host);
        assertEquals(30, filter.buttonsContainer.getChildCount());
        // Without host settings, the captions are the numbers 1 to 30 in order.
        for (int i = 0; i < 30; i++) assertEquals(String.valueOf(i + 1), caption(filter, i));
        // A real choice is made before Cancel, so the test checks that a selection is discarded,
        // not an empty state.
        host.click(filter.buttonsContainer.getChildAt(1));
        host.closeTool(filter.cancelButton);
        assertSame(before, host.tools.workingBitmap);

        FilterToolView back = openFilter(host);
        host.click(back.buttonsContainer.getChildAt(1));
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.waitFor(() -> host.tools.activeToolView == null);
        assertSame(before, host.tools.workingBitmap);

        FilterToolView weak = openFilter(host);
        host.click(weak.buttonsContainer.getChildAt(1));
        weak.intensitySeekBar.setProgress(0);
        host.closeTool(weak.okButton);
        // Intensity 0 still changes the pixel, to the values expected here.
        Host.assertRgb(171, 111, 81, host.tools.workingBitmap.getPixel(5, 5));
        assertEquals(40, host.tools.workingBitmap.getWidth());

        FilterToolView full = openFilter(host);
        host.click(full.buttonsContainer.getChildAt(1));
        full.intensitySeekBar.setProgress(100);
        host.closeTool(full.okButton);
        // The image is now the result of the previous OK, so full inversion gives 255 minus each
        // of 171, 111 and 81.
        Host.assertRgb(255 - 171, 255 - 111, 255 - 81, host.tools.workingBitmap.getPixel(5, 5));
    }

    @Test
    public void settingsMapByPositionAndHiddenOnesStayGone() {
        FilterSetting[] s = new FilterSetting[30];
        // Settings are matched to items by position; each is named F plus its 1-based position,
        // and only entries 0 and 2 are hidden.
        for (int i = 0; i < 30; i++) s[i] = new FilterSetting("F" + (i + 1), i != 0 && i != 2);
        FilterSettings settings = new FilterSettings(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9],
                s[10], s[11], s[12], s[13], s[14], s[15], s[16], s[17], s[18], s[19],
                s[20], s[21], s[22], s[23], s[24], s[25], s[26], s[27], s[28], s[29]);
        Host host = Host.open(Host.solid(40, 30, Color.rgb(200, 100, 50)), v -> v.setFilterSettings(settings));

        FilterToolView filter = openFilter(host);
        assertEquals(30, filter.buttonsContainer.getChildCount());
        for (int i = 0; i < 30; i++) {
            boolean hidden = i == 0 || i == 2;
            // Hidden items stay in the container as GONE, so child indices still line up with the
            // settings.
            assertEquals(hidden ? View.GONE : View.VISIBLE, filter.buttonsContainer.getChildAt(i).getVisibility());
            if (!hidden) assertEquals("F" + (i + 1), caption(filter, i));
        }
        // The saved choice (none: 0) is hidden, so the first visible entry, lut_2 (invert), is chosen.
        assertEquals(1, filter.selectedIndex);
        host.closeTool(filter.okButton);
        // OK applies the inversion to 200, 100, 50, giving 55, 155, 205.
        Host.assertRgb(55, 155, 205, host.tools.workingBitmap.getPixel(0, 0));
    }

    @Test
    public void stylesShapeThumbnailsAndFixedIntensityIsHundred() {
        Host host = Host.open(Host.solid(40, 30, Color.rgb(200, 100, 50)), v -> {
            v.setFilterIntensityAdjustable(false);
            v.setFilterThumbnailStyle(FilterThumbnailStyle.CIRCLE_WITH_CAPTION_GAP);
        });
        // The last choice was lut_2 at intensity 0, which a hidden slider must not use.
        BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE).edit()
                .putInt("last_filter_index", 1).putInt("filter_1_intensity", 0).commit();
        // Density converts the 96 and 80 dp row heights to pixels for the comparison below.
        float density = host.activity.getResources().getDisplayMetrics().density;

        FilterThumbnailStyle[] styles = FilterThumbnailStyle.values();
        // With k = 0, the tool opens once more with the style set at construction; after that,
        // every style follows in declaration order, and all openings but the last are cancelled.
        for (int k = 0; k <= styles.length; k++) {
            FilterThumbnailStyle style = k == 0 ? FilterThumbnailStyle.CIRCLE_WITH_CAPTION_GAP : styles[k - 1];
            host.tools.setFilterThumbnailStyle(style);
            FilterToolView filter = openFilter(host);
            String name = style.name();
            boolean caption = name.contains("WITH_CAPTION");
            // In each item, child 0 is the thumbnail and child 1 the caption.
            ViewGroup item = (ViewGroup) filter.buttonsContainer.getChildAt(3);
            BorderImageView thumb = (BorderImageView) item.getChildAt(0);
            assertEquals(name, caption ? View.VISIBLE : View.GONE, item.getChildAt(1).getVisibility());
            // A caption makes the filter row taller: 96 dp instead of 80 dp.
            assertEquals(name, Math.round((caption ? 96 : 80) * density), filter.horizontalScrollView.getLayoutParams().height);
            assertEquals(name, name.startsWith("CIRCLE"), thumb.circle);
            assertEquals(name, name.startsWith("ROUNDED"), thumb.cornerRadius > 0);
            // Only names ending in _GAP, but not in NO_GAP, get a positive gap width.
            assertEquals(name, name.endsWith("_GAP") && !name.endsWith("NO_GAP"), thumb.gapWidth > 0);
            assertEquals(name, View.GONE, filter.intensityLayout.getVisibility());
            // With the slider hidden, the stored intensity 0 must be ignored and the bar reads
            // 100.
            assertEquals(name, 100, filter.intensitySeekBar.getProgress());
            if (k < styles.length) host.closeTool(filter.cancelButton);
            else host.closeTool(filter.okButton);
        }
        // The final OK applies the saved filter, item 1, at full strength, giving the inverted
        // colour.
        Host.assertRgb(55, 155, 205, host.tools.workingBitmap.getPixel(0, 0));
    }
}
