package com.allario.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allario.photoeditor.api.PhotoEditorView.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.crop.BrightnessTool;
import app.crop.FlipToolView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostTest {

    @Test
    public void opensWithPreviewAndToolbarInSetToolsOrder() {
        Bitmap source = Host.solid(3000, 2000, Color.rgb(10, 20, 30));
        Host host = Host.open(source, v -> v.setTools(Tool.TEXT, Tool.CROP, Tool.FILTER));
        assertEquals(2500, host.tools.previewBitmap.getWidth());
        assertEquals(1666, host.tools.previewBitmap.getHeight());
        assertEquals(3, host.tools.buttonsContainer.getChildCount());
        String[] captions = {"Text", "Crop", "Filter"};
        for (int i = 0; i < 3; i++) {
            LinearLayout button = (LinearLayout) host.tools.buttonsContainer.getChildAt(i);
            assertEquals(captions[i], ((TextView) button.getChildAt(1)).getText().toString());
        }
        assertTrue(source.isMutable());
        assertEquals(Color.rgb(10, 20, 30), source.getPixel(0, 0));
    }

    @Test
    public void toolOpensOverEditorOneAtATimeAndCancelKeepsImage() {
        Host host = Host.open(Host.solid(40, 30, Color.RED));
        Bitmap before = host.tools.workingBitmap;
        FlipToolView flip = host.openTool(Tool.FLIP, FlipToolView.class);
        assertSame(host.tools.toolsRootLayout, flip.getParent());
        host.click(host.tools.buttonsContainer.getChildAt(1));
        assertSame(flip, host.tools.activeToolView);
        host.closeTool(flip.findViewById(R.id.photo_editor_flip_tool_cancel_button));
        assertSame(before, host.tools.workingBitmap);
        assertNull(flip.getParent());
        BrightnessTool brightness = host.openTool(Tool.BRIGHTNESS, BrightnessTool.class);
        assertNotNull(brightness);
    }
}
