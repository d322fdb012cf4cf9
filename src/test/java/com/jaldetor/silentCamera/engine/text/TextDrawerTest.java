package com.jaldetor.silentCamera.engine.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Robolectric has no GL renderer, so this checks the layout loadFont computes from the font
// (real glyph metrics in NATIVE graphics), which places the timestamp; not the drawn quads.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextDrawerTest {
    private static final String FONT = "font/digital-7.ttf";
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void textGrowsWithFontSizeAndCharacters() {
        TextDrawer small = new TextDrawer(assets);
        TextDrawer large = new TextDrawer(assets);
        assertTrue(small.loadFont(FONT, 40, 0, 0));
        // Cell padding leaves the text's own size alone.
        assertTrue(large.loadFont(FONT, 80, 4, 4));
        String time = "12:00";
        String stamp = "2024.01.31 12:00";

        assertTrue(small.getTextHeight() > 40);
        assertEquals(2 * small.getTextHeight(), large.getTextHeight(), 2f);
        assertTrue(small.getTextWidth(time) > 0);
        assertEquals(2 * small.getTextWidth(time), large.getTextWidth(time), 1f);
        // The font is monospaced: 16 characters are 16/5 as wide as 5.
        assertEquals(small.getTextWidth(time) * 16 / 5, small.getTextWidth(stamp), 0.01f);
        // Characters outside the atlas are drawn as '?'.
        assertEquals(small.getTextWidth("?"), small.getTextWidth("\uC624"), 0f);
    }

    @Test
    public void missingFontIsRefused() {
        assertFalse(new TextDrawer(assets).loadFont("font/missing.ttf", 40, 0, 0));
    }
}
