/*
 * Tests of the campaign: each test starts a fresh one from the main menu, sets who owns which of
 * the 256 territories in Settings.tiles, opens the next fight through the Play page, and then
 * checks the map screen, the stake, and how a win, loss or forfeit moves territories, tier and
 * score. Owners follow the coding of Settings.tiles, with 5 for staked tiles; since the player's
 * colour is 0, the player's tiles are owner 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CampaignTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Before
    public void newCampaign() {
        Host.home();
        // Runs before each test, so that every test starts from an empty map at tier 0 with the
        // player as owner 1.
        Settings.started = true;
        Settings.playerColor = 0;
        Settings.startCampaign();
    }

    private static int tiles(int owner) {
        return Game.countTiles(owner);
    }

    private static void own(int owner, int count) {
        // Gives owner the first count neutral tiles, scanning from tile 0; count must be at most
        // the number of neutral tiles left.
        for (int i = 0; count > 0; i++) {
            if (Settings.tiles[i] == 0) {
                Settings.tiles[i] = (byte) owner;
                count--;
            }
        }
    }

    /** Starts the campaign's next fight from its row and goes on to its map screen. */
    private static void fight() {
        // Main menu entry 0, then row 1 of its page; then waits for the battle canvas (state 3)
        // and fires past its title to the map, screen state 10.
        Host.open(0);
        Host.select(1);
        Host.press(-5);
        Host.waitFor(() -> GameCanvas2.state == 3, 5000);
        Host.press(-5);
        Host.waitFor(() -> Game.screenState == 10, 10000);
    }

    private static void sink(Army army) {
        // Revealing every cell of an army's ships sinks them without spending turns; advanceTurn
        // then settles the result.
        for (int i = 0; i < army.unitCount; i++) {
            Board.revealUnit(army.units[i]);
        }
    }

    @Test
    public void theMapShowsTheTerritoriesAndLeadsToTheFight() {
        own(3, 10);
        fight();
        assertEquals(1, Game.gameMode);
        assertSame(Game.texts[96 + Game.levelSeed], GameCanvas2.dialogLines);
        // There must be one more staked tile than countAliveUnits() returns.
        assertEquals(Game.countAliveUnits() + 1, tiles(5));
        assertEquals("Your share: 0%", Game.turnStatusText);

        Image screen = Image.createImage(240, 320);
        Game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Each owner-3 tile is painted in barColors[3] in a grid of 11-pixel cells that starts at
        // (30, 42); the sample is taken 4 pixels in, e.g. tile 17 at (45, 57).
        for (int i = 0; i < 256; i++) {
            if (Settings.tiles[i] == 3) {
                screen.getRGB(pixel, 0, 1, 30 + i % 16 * 11 + 4, 42 + i / 16 * 11 + 4, 1, 1);
                assertEquals(Army.barColors[3], pixel[0] & 0xffffff);
            }
        }

        Host.closeDialogs();
        Host.press(-5);
        assertEquals(2, Game.screenState);
        assertSame(Game.texts[150], GameCanvas2.dialogLines);
    }

    @Test
    public void aRandomFightKeepsItsSeedUntilItEndsAndAScriptedOneComesAboveTheTier() {
        fight();
        int seed = Settings.mapSeed;
        int enemies = Game.countAliveUnits();
        Host.home();
        fight();
        // An unfinished random fight comes back with the same mapSeed and the same number of
        // fleets, and lastAttackTier stays -1.
        assertEquals(seed, Settings.mapSeed);
        assertEquals(enemies, Game.countAliveUnits());
        assertEquals(-1, Game.lastAttackTier);

        Host.home();
        Settings.tiles = new byte[256];
        // With 100 tiles owned, the next fight has tier 2, two live armies, 20 shots of kind 5 and
        // 5 staked tiles.
        own(1, 100);
        fight();
        assertEquals(2, Game.lastAttackTier);
        assertEquals(2, Game.countAliveUnits());
        assertEquals(20, Game.units[0].counts[5]);
        assertEquals(5, tiles(5));

        Host.home();
        Settings.weaponStock = 2;
        Host.quickBattle();
        Host.placeFleets();
        // The quick battle that follows must not keep the fight's stock.
        assertEquals("a quick battle after a scripted fight has its own stock", 6, Game.units[0].counts[1]);
    }

    @Test
    public void aWonFightGivesTheStakeAndCostsEachBeatenFleetATerritory() {
        own(1, 30);
        own(2, 5);
        own(3, 5);
        own(4, 5);
        // 30 tiles for the player and 5 for each other owner, at tier 1.
        Settings.tier = 1;
        fight();
        int stake = tiles(5);
        int[] before = {0, tiles(1), tiles(2), tiles(3), tiles(4)};
        for (int i = 1; i < 4; i++) {
            if (Game.units[i] != null) {
                sink(Game.units[i]);
            }
        }
        // Sinks every computer fleet, so that a single advanceTurn settles the win.
        Game.advanceTurn();
        assertEquals(5, Game.screenState);
        // The player gains the whole stake and each beaten fleet loses one tile, e.g. 5 becomes 4;
        // the tier stays 1, mostTiles follows the new count, and reloading the saved record
        // restores the tiles and the score.
        assertEquals(before[1] + stake, tiles(1));
        for (int i = 1; i < 4; i++) {
            if (Game.units[i] != null) {
                assertEquals(before[Game.units[i].color + 1] - 1, tiles(Game.units[i].color + 1));
            }
        }
        assertEquals(1, Settings.tier);
        assertEquals(tiles(1), Settings.mostTiles);
        assertFalse(Settings.seeded);
        int total = Settings.totalScore;
        assertTrue(total >= 500);
        Settings.tiles = new byte[256];
        Settings.load();
        assertEquals(before[1] + stake, tiles(1));
        assertEquals(total, Settings.totalScore);
    }

    @Test
    public void aLostFightCostsATerritoryPerSurvivingFleetWhichClaimsTwo() {
        own(1, 30);
        fight();
        // After a loss the stake is gone, the player loses one tile per fleet counted here, and
        // the first computer army's owner gains two.
        int enemies = Game.countAliveUnits() - 1;
        int colour = Game.units[1].color + 1;
        int theirs = tiles(colour);
        sink(Game.units[0]);
        Game.advanceTurn();
        assertEquals(5, Game.screenState);
        assertEquals(0, tiles(5));
        assertEquals(30 - enemies, tiles(1));
        assertEquals(theirs + 2, tiles(colour));
    }

    @Test
    public void winningTheLastFightStartsTheCampaignOver() {
        // With 251 tiles at tier 4 the fight has tier 5; winning it resets tiles, tier, score and
        // mostTiles as a new campaign does, and two fires from screen 13 lead to canvas state 1.
        own(1, 251);
        Settings.tier = 4;
        Settings.totalScore = 9000;
        fight();
        assertEquals(5, Game.lastAttackTier);
        for (int i = 1; i < 4; i++) {
            sink(Game.units[i]);
        }
        Game.advanceTurn();
        assertEquals(0, tiles(1));
        assertEquals(0, Settings.tier);
        assertEquals(0, Settings.totalScore);
        assertEquals(15, Settings.mostTiles);
        Host.closeDialogs();
        Host.press(-5);
        assertEquals(13, Game.screenState);
        Host.press(-5);
        assertEquals(1, GameCanvas2.state);
    }

    @Test
    public void quittingASeededFightForfeitsIt() {
        // Quitting through tab 0 of the right panel with choice 0 clears the stake and costs one
        // tile per enemy fleet, as a loss does.
        own(1, 30);
        fight();
        int enemies = Game.countAliveUnits() - 1;
        Host.closeDialogs();
        Host.press(-5);
        Host.closeDialogs();
        Host.tab(0);
        Host.press(-5);
        Host.answer(0);
        assertEquals(1, GameCanvas2.state);
        assertEquals(0, tiles(5));
        assertEquals(30 - enemies, tiles(1));
    }
}
