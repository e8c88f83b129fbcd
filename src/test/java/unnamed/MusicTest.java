/*
 * Checks that the menu and battle players take turns as the app moves between menu and battle,
 * that the sound and music levels start and stop them, and that pausing and resuming the midlet
 * freezes a battle and continues it. Player states are compared with 400, which is Player.STARTED.
 * The assertNotEquals checks therefore only show that a player is not playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MusicTest {

    private static final int STARTED = 400;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Before
    public void home() {
        Host.home();
    }

    @Test
    public void menuAndBattleMusicTakeTurns() {
        assertEquals(STARTED, MusicCanvas.menuPlayer.getState());
        // Holding the old player object keeps the check on that instance even if MusicCanvas
        // replaces its field.
        Player menu = MusicCanvas.menuPlayer;
        Host.quickBattle();
        assertNotEquals(STARTED, menu.getState());
        assertEquals(STARTED, MusicCanvas.battlePlayer.getState());
        Player battle = MusicCanvas.battlePlayer;
        Host.press(-7);
        Host.home();
        assertNotEquals(STARTED, battle.getState());
        assertEquals(STARTED, MusicCanvas.menuPlayer.getState());
    }

    @Test
    public void soundAndMusicLevelsSetTheVolumeAndExcludeEachOther() {
        Host.open(2);
        Host.select(1);
        // Lowering music to 0 stops the menu player, and three -4 presses start it again.
        while (Settings.musicVolume > 0) {
            Host.press(-3);
        }
        assertNotEquals(STARTED, MusicCanvas.menuPlayer.getState());
        Host.press(-4, -4, -4);
        assertEquals(STARTED, MusicCanvas.menuPlayer.getState());
        Host.select(0);
        // One -4 press on the sound row sets sfx to 10 and zeroes music, which stops the menu
        // player.
        Host.press(-4);
        assertEquals(10, Settings.sfxVolume);
        assertEquals(0, Settings.musicVolume);
        assertNotEquals(STARTED, MusicCanvas.menuPlayer.getState());

        Host.home();
        Host.quickBattle();
        Host.placeFleets();
        Host.closeDialogs();
        Host.tab(3);
        Host.press(-4, -4);
        assertEquals(20, Settings.musicVolume);
        assertEquals(0, Settings.sfxVolume);
        assertEquals(STARTED, MusicCanvas.battlePlayer.getState());
    }

    @Test
    public void aPausedBattleGoesOnWhereItWasWhenResumed() {
        Settings.musicVolume = 40;
        Host.quickBattle();
        Host.placeFleets();
        Host.closeDialogs();
        Army player = Game.units[0];
        Main.midlet.pauseApp();
        // The wait ends once two reads of the frame clock 200 ms apart match, which means the
        // frames have stopped.
        Host.waitFor(() -> {
            long frame = GameCanvas2.now;
            ByteUtil.sleep(200);
            return frame == GameCanvas2.now;
        }, 2000);
        long left = Game.timeRemaining;
        ByteUtil.sleep(300);
        assertEquals(left, Game.timeRemaining);
        // Stopping the battle player here means the STARTED check after resuming shows that
        // startApp restarted it.
        MusicCanvas.stopPlayer(MusicCanvas.battlePlayer);

        Main.midlet.startApp();
        Host.waitFor(() -> Game.timeRemaining < left, 2000);
        assertEquals(2, Game.screenState);
        // The same Army object shows that the battle went on rather than being set up again.
        assertSame(player, Game.units[0]);
        assertEquals(STARTED, MusicCanvas.battlePlayer.getState());
    }
}
