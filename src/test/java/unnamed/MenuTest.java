/*
 * Drives the game's menus through the Host helpers by pressing key codes, then checks the static
 * fields of Settings, GameMenu, GameCanvas2 and Game that those presses change. Host.start runs
 * once for the class and Host.home runs before each test. Tests also call home() between sections.
 * Static state carries over from earlier tests, so each test sets the Settings fields it depends
 * on before pressing anything. ScrollText's private fields are read through reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Before
    public void home() {
        Host.home();
    }

    @Test
    public void firstStartOpensTheProfileAndStartsACampaign() {
        // Clearing started makes initMenu take the first-start path, which leaves row 1 selected.
        Settings.started = false;
        GameCanvas2.initMenu();
        assertEquals(1, GameCanvas2.menuSelected);
        // -1 moves the selection up one row and -5 fires it. On a first start that begins a
        // campaign, shows dialog text 126 and names the player.
        Host.press(-1, -5);
        assertTrue(Settings.started);
        assertSame(GameMenu.pauseScreen, GameMenu.currentScreen);
        assertSame(Game.texts[126], GameCanvas2.dialogLines);
        // playerName is padded, so it is trimmed before it is compared with text 152 plus the
        // character index.
        assertEquals(new String(Game.texts[152 + Settings.playerCharacter]), new String(Settings.playerName).trim());

        home();
        // Opening row 1 while not started also starts a campaign and resets tier from 3 to 0, but
        // unlike the path above it opens no dialog.
        Settings.started = false;
        Settings.tier = 3;
        Host.open(1);
        assertTrue(Settings.started);
        assertEquals(0, Settings.tier);
        assertFalse(GameCanvas2.dialogOpen);
        assertSame(GameMenu.pauseScreen, GameMenu.currentScreen);
    }

    @Test
    public void arrowsTurnTheMenusAndTheLastRowsLeaveThem() {
        Settings.started = true;
        GameCanvas2.menuSelected = 0;
        // Both directions wrap: -1 on row 0 goes to the last row 4, and -2 on row 4 comes back to
        // 0.
        Host.press(-1);
        assertEquals(4, GameCanvas2.menuSelected);
        Host.press(-2);
        assertEquals(0, GameCanvas2.menuSelected);

        Host.open(2);
        assertEquals(1, GameCanvas2.state);
        assertSame(GameMenu.gameScreen, GameMenu.currentScreen);
        Host.press(-1);
        assertEquals(3, GameMenu.gameScreen.index);
        Host.press(-2);
        assertEquals(0, GameMenu.gameScreen.index);
        // Firing row 3 of the game screen moves to state 2 and sets a panel target. The wait gives
        // panelY up to 5000 ms to reach that target before the next step.
        Host.select(3);
        Host.press(-5);
        assertEquals(2, GameCanvas2.state);
        assertEquals(208 << 16, GameCanvas2.panelTarget);
        Host.waitFor(() -> GameCanvas2.panelY == GameCanvas2.panelTarget, 5000);

        Host.open(0);
        // The first main-menu item is itself a screen. Firing it makes it current, its handler
        // points back to mainScreen, and its row 4 returns there.
        TextBase page = GameMenu.mainScreen.items[0];
        Host.press(-5);
        assertSame(page, GameMenu.currentScreen);
        assertSame(GameMenu.mainScreen, page.handler);
        Host.select(4);
        Host.press(-5);
        assertSame(GameMenu.mainScreen, GameMenu.currentScreen);
        assertEquals(1, GameCanvas2.state);
    }

    @Test
    public void settingRowsChangeTheirSettings() {
        Settings.started = true;
        Settings.enemyCount = 1;
        Host.open(0);
        Host.select(0);
        Host.press(-5);
        Host.select(1);
        // -4 raises the count by one and stops at 3, so three presses from 1 end at 3 and not 4.
        Host.press(-4, -4, -4);
        assertEquals(3, Settings.enemyCount);
        Host.press(-3);
        assertEquals(2, Settings.enemyCount);
        // The row's ValueEntry holds the same value as the setting it edits.
        assertEquals(2, ((ValueEntry) GameMenu.currentScreen.items[1]).value);
        // -2 moves down to the next row before each -4 press, so one press lands on weaponStock
        // and one on volume.
        Host.press(-2, -4, -2, -4);
        assertEquals(2, Settings.weaponStock);
        assertEquals(1, Settings.volume);

        home();
        Host.open(1);
        Host.select(0);
        Settings.playerColor = 0;
        Settings.tiles[7] = 1;
        Settings.tiles[9] = 2;
        // Raising playerColor from 0 to 1 swaps the tiles that hold old color + 1 (1) with those
        // that hold new color + 1 (2).
        Host.press(-2, -4);
        assertEquals(1, Settings.playerColor);
        assertEquals(2, Settings.tiles[7]);
        assertEquals(1, Settings.tiles[9]);
        Host.press(-2, -4);
        assertEquals(1, Settings.playerCharacter);

        home();
        Host.open(2);
        Host.select(2);
        Host.press(-4);
        assertEquals(1, Settings.textureMode);
        Host.press(-5);
        // Fire on an editable row steps its value round like -4, so mode 1 goes back to 0.
        assertEquals("fire steps an editable row round", 0, Settings.textureMode);
        // Mode 0 paints the plain panel colour at the centre, and mode 1 paints the darker hatch.
        assertEquals(0x990000, panelPixel());
        Host.press(-4);
        assertEquals("the textured panel shows the hatch", 0x660000, panelPixel());
        Host.select(0);
        Host.press(-4);
        // After one -4 press on row 0, musicVolume is 0 and timerHud shows 0 / 10 + 1 = 1.
        assertEquals(Settings.musicVolume / 10 + 1, GameMenu.timerHud.value);
        assertEquals(0, Settings.musicVolume);
        assertEquals(0, GameMenu.playerHud.value);
        // Two -4 presses on the next row take music from 0 to 20, ten per press. That zeroes
        // sfxVolume and timerHud.
        Host.press(-2, -4, -4);
        assertEquals(20, Settings.musicVolume);
        assertEquals(0, Settings.sfxVolume);
        assertEquals(0, GameMenu.timerHud.value);
    }

    /**
     * Paints a 50 by 50 button at (5, 5) into a 60 by 60 image and samples its centre pixel.
     */
    private static int panelPixel() {
        Image image = Image.createImage(60, 60);
        Game.paintButton(image.getGraphics(), 5, 5, 50, 50, -1, 0, null);
        return Host.pixel(image, 30, 30);
    }

    @Test
    public void savedSettingsComeBackAndDefaultsCanStartABattle() throws Exception {
        Settings.enemyCount = 3;
        Settings.playerCharacter = 2;
        Settings.tiles[5] = 4;
        Settings.save();
        Settings.enemyCount = 1;
        Settings.playerCharacter = 0;
        // Replacing tiles with a fresh array shows that load refills it, not just the old array.
        Settings.tiles = new byte[256];
        Settings.load();
        assertEquals(3, Settings.enemyCount);
        assertEquals(2, Settings.playerCharacter);
        assertEquals(4, Settings.tiles[5]);

        // With the "settings" record store deleted, load falls back to defaults: one enemy and not
        // started.
        RecordStore.deleteRecordStore("settings");
        Settings.load();
        assertEquals(1, Settings.enemyCount);
        assertFalse(Settings.started);
        // Command 63 on defaults starts a battle in state 3 with units[1] filled and units[2]
        // empty, in line with enemyCount 1.
        GameMenu.handleCommand((byte) 63, 0);
        assertEquals(3, GameCanvas2.state);
        assertTrue(Game.units[1] != null && Game.units[2] == null);
        Game.onMenuAction(0, 1);
    }

    @Test
    public void theCharacterRowShowsTheArmyPreview() {
        Settings.started = true;
        Settings.playerCharacter = 0;
        Settings.startCampaign();
        Host.open(1);
        assertArrayEquals(Game.texts[152 + Settings.playerCharacter], new String(Settings.playerName).trim().getBytes());
        Host.select(2);
        // Three -3 presses and one -4 from character 0 end at character 1, whose name is text 153.
        Host.press(-3, -3, -3, -4);
        assertArrayEquals(Game.texts[153], new String(Settings.playerName).trim().getBytes());
        Host.press(-5);
        assertTrue(GameCanvas2.dialogOpen);
        assertSame(Game.texts[152 + Settings.playerCharacter], GameCanvas2.dialogArmy.name);
        // The preview dialog shows the army named by text 152 + character, in the player's colour,
        // with text 181 + character as its lines.
        assertSame(Game.texts[181 + Settings.playerCharacter], GameCanvas2.dialogLines);
        assertEquals(Settings.playerColor, GameCanvas2.dialogArmy.color);
    }

    @Test
    public void helpTopicsScrollAndClose() throws Exception {
        Host.open(3);
        Host.select(1);
        Host.press(-5);
        assertTrue(GameMenu.currentScreen instanceof ScrollText);
        Field offset = ScrollText.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        ByteUtil.sleep(200);
        // -2 scrolls down one line and -1 back up, and fire closes the page to the options screen.
        Host.press(-2);
        assertEquals(1, offset.get(GameMenu.currentScreen));
        Host.press(-1);
        assertEquals(0, offset.get(GameMenu.currentScreen));
        Host.press(-5);
        assertSame(GameMenu.optionsScreen, GameMenu.currentScreen);

        Host.select(4);
        Host.press(-5);
        Field text = ScrollText.class.getDeclaredField("text");
        text.setAccessible(true);
        assertTrue(new String((byte[]) text.get(GameMenu.currentScreen)).contains("Version 1.0.0"));
    }

    @Test
    public void aShortHelpTextWithSeveralForcedBreaksWrapsToOneLineEach() throws Exception {
        // The string holds a literal backslash followed by n, not a newline character. ScrollText
        // treats each such pair as a forced break, so four letters give four lines.
        ScrollText page = new ScrollText(Game.texts[0], "A\\nB\\nC\\nD".getBytes());
        Field lines = ScrollText.class.getDeclaredField("lineCount");
        lines.setAccessible(true);
        assertEquals(4, lines.get(page));
    }

    @Test
    public void theCampaignRowShowsThePlayersShare() {
        Settings.tiles = new byte[256];
        // Each tile holding playerColor + 1 counts toward the player, so 64 of 256 tiles gives 25%
        // in the label that buildScreens rebuilds.
        for (int i = 0; i < 64; i++) {
            Settings.tiles[i] = (byte) (Settings.playerColor + 1);
        }
        GameMenu.buildScreens();
        assertEquals("Campaign (25%)", new String(GameMenu.mainScreen.items[1].label));
    }
}
