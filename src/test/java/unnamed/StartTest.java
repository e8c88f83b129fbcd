/*
 * Checks what Host.start leaves after launch: the recorded sequence of states, the final load
 * progress, and that every text, font, image and the sine table were loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void goesFromSplashThroughLoadingToMainMenu() {
        // States are recorded as space-separated numbers, with an optional leading -1 before 14, 0
        // and 2.
        assertTrue(Host.states.toString(), Host.states.toString().matches("(-1 )?14 0 2 "));
        assertEquals(18, GameCanvas2.loadProgress);
    }

    @Test
    public void loadsEveryTextFontImageAndTheSineTable() {
        // Texts 0 to 192 must each exist and hold at least one byte.
        for (int i = 0; i < 193; i++) {
            assertNotNull("text " + i, Game.texts[i]);
            assertNotEquals("text " + i, 0, Game.texts[i].length);
        }
        for (int font = 0; font < 4; font++) {
            assertNotNull("font " + font, BitmapFont.glyphImages[font]);
            BitmapFont.selectFont(font);
            // A width above 4 for "Wg" shows that the selected font measures real glyphs.
            assertTrue(BitmapFont.measureText("Wg".getBytes()) > 4);
        }
        Object[] images = {GameCanvas2.bgImage, GameCanvas2.menuImage, Game.borderTop, Game.borderSide,
            Game.bannerImage, Game.unitSheet, Game.sprites, Game.effectSheet, Game.tileImage, Game.scrollerImage,
            Game.menuPanel, Game.rangeMarker, Game.backgroundImage, Game.overlayImage, Game.highlightImage,
            Game.fogImage, Game.hatchPattern, Game.portraits, Game.boardImage};
        for (int i = 0; i < images.length; i++) {
            assertNotNull("image " + i, images[i]);
        }
        // The table spans a full turn in 256 steps, scaled by 256. A quarter turn (64) gives 256,
        // and an eighth (32) gives 256 × sin 45°, about 181.
        assertEquals(0, Game.sineTable[0]);
        assertEquals(256, Game.sineTable[64]);
        assertEquals(181, Game.sineTable[32]);
        assertEquals(-256, Game.sineTable[192]);
    }
}
