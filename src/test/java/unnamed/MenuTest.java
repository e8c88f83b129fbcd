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
        Strings.started = false;
        GameCanvas2.initMenu();
        assertEquals(1, GameCanvas2.menuSelected);
        Host.press(-1, -5);
        assertTrue(Strings.started);
        assertSame(GameMenu.pauseScreen, GameMenu.currentScreen);
        assertSame(Game.texts[126], GameCanvas2.dialogLines);
        assertEquals(new String(Game.texts[152 + Strings.startOffset]), new String(Strings.score).trim());

        home();
        Strings.started = false;
        Strings.tier = 3;
        Host.open(1);
        assertTrue(Strings.started);
        assertEquals(0, Strings.tier);
        assertFalse(GameCanvas2.dialogOpen);
        assertSame(GameMenu.pauseScreen, GameMenu.currentScreen);
    }

    @Test
    public void arrowsTurnTheMenusAndTheLastRowsLeaveThem() {
        Strings.started = true;
        GameCanvas2.menuSelected = 0;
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
        Host.select(3);
        Host.press(-5);
        assertEquals(2, GameCanvas2.state);
        assertEquals(208 << 16, GameCanvas2.panelTarget);
        Host.waitFor(() -> GameCanvas2.panelY == GameCanvas2.panelTarget, 5000);

        Host.open(0);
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
        Strings.started = true;
        Strings.difficulty = 1;
        Host.open(0);
        Host.select(0);
        Host.press(-5);
        Host.select(1);
        Host.press(-4, -4, -4);
        assertEquals(3, Strings.difficulty);
        Host.press(-3);
        assertEquals(2, Strings.difficulty);
        assertEquals(2, ((ValueEntry) GameMenu.currentScreen.items[1]).value);
        Host.press(-2, -4, -2, -4);
        assertEquals(2, Strings.speed);
        assertEquals(1, Strings.volume);

        home();
        Host.open(1);
        Host.select(0);
        Strings.startDirection = 0;
        Strings.tiles[7] = 1;
        Strings.tiles[9] = 2;
        Host.press(-2, -4);
        assertEquals(1, Strings.startDirection);
        assertEquals(2, Strings.tiles[7]);
        assertEquals(1, Strings.tiles[9]);
        Host.press(-2, -4);
        assertEquals(1, Strings.startOffset);

        home();
        Host.open(2);
        Host.select(2);
        Host.press(-4);
        assertEquals(1, Strings.textureMode);
        Host.press(-5);
        assertEquals("fire steps an editable row round", 0, Strings.textureMode);
        assertEquals(0x990000, panelPixel());
        Host.press(-4);
        assertEquals("the textured panel shows the hatch", 0x660000, panelPixel());
        Host.select(0);
        Host.press(-4);
        assertEquals(Strings.musicVolume / 10 + 1, GameMenu.timerHud.value);
        assertEquals(0, Strings.musicVolume);
        assertEquals(0, GameMenu.playerHud.value);
        Host.press(-2, -4, -4);
        assertEquals(20, Strings.musicVolume);
        assertEquals(0, Strings.sfxVolume);
        assertEquals(0, GameMenu.timerHud.value);
    }

    private static int panelPixel() {
        Image image = Image.createImage(60, 60);
        Game.paintButton(image.getGraphics(), 5, 5, 50, 50, -1, 0, null);
        return Host.pixel(image, 30, 30);
    }

    @Test
    public void savedSettingsComeBackAndDefaultsCanStartABattle() throws Exception {
        Strings.difficulty = 3;
        Strings.startOffset = 2;
        Strings.tiles[5] = 4;
        Strings.save();
        Strings.difficulty = 1;
        Strings.startOffset = 0;
        Strings.tiles = new byte[256];
        Strings.reset();
        assertEquals(3, Strings.difficulty);
        assertEquals(2, Strings.startOffset);
        assertEquals(4, Strings.tiles[5]);

        RecordStore.deleteRecordStore("settings");
        Strings.reset();
        assertEquals(1, Strings.difficulty);
        assertFalse(Strings.started);
        GameMenu.handleCommand((byte) 63, 0);
        assertEquals(3, GameCanvas2.state);
        assertTrue(Game.units[1] != null && Game.units[2] == null);
        Game.onMenuAction(0, 1);
    }

    @Test
    public void theCharacterRowShowsTheArmyPreview() {
        Strings.started = true;
        Strings.startGame();
        Host.open(1);
        assertArrayEquals(Game.texts[152 + Strings.startOffset], new String(Strings.score).trim().getBytes());
        Host.select(2);
        Host.press(-4);
        Host.press(-5);
        assertTrue(GameCanvas2.dialogOpen);
        assertSame(Game.texts[152 + Strings.startOffset], GameCanvas2.dialogArmy.mapData);
        assertSame(Game.texts[181 + Strings.startOffset], GameCanvas2.dialogLines);
        assertEquals(Strings.startDirection, GameCanvas2.dialogArmy.direction);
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
        ScrollText page = new ScrollText(Game.texts[0], "A\\nB\\nC\\nD".getBytes());
        Field lines = ScrollText.class.getDeclaredField("lineCount");
        lines.setAccessible(true);
        assertEquals(4, lines.get(page));
    }

    @Test
    public void theCampaignRowShowsThePlayersShare() {
        Strings.tiles = new byte[256];
        for (int i = 0; i < 64; i++) {
            Strings.tiles[i] = (byte) (Strings.startDirection + 1);
        }
        GameMenu.buildScreens();
        assertEquals("Campaign (25%)", new String(GameMenu.mainScreen.items[1].label));
    }
}
