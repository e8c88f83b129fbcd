/*
 * End-to-end tests of a quick battle, run in the headless emulator that Host starts: each test
 * reaches the player's first turn through the menus with battle(), presses keys through Host, and
 * then reads the static state of Game, Board and Settings. That state is shared across tests and
 * is also changed by the game's own thread, so each test first goes home through Host and uses
 * Host.waitFor for anything that thread sets, instead of reading it right after a key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {

    /**
     * Boots the MIDlet and waits until loading has ended and the main menu shows, before any test
     * presses a key.
     */
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /** A new quick battle against the given fleets, at the start of the player's first turn. */
    private static void battle(int enemies) {
        // Leaves any battle or menu screen first, so that a fresh quick battle reads the settings
        // set below.
        Host.home();
        Settings.enemyCount = (byte) enemies;
        // Fixed so that every battle starts with the same stock of shots, whatever an earlier test
        // left in Settings.
        Settings.weaponStock = 2;
        Host.quickBattle();
        Host.placeFleets();
        // Dismisses the turn banner that placeFleets waited for, so that the next key reaches the
        // board.
        Host.closeDialogs();
    }

    /**
     * Counts the revealed cells over the whole 16 by 16 board; used to check that the computer
     * fleets have fired.
     */
    private static int revealedCells() {
        int count = 0;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                count += Board.revealed[x][y] ? 1 : 0;
            }
        }
        return count;
    }

    /** The first cell from the given one on, row by row inside the rim, that holds no own ship and was not shot at. */
    private static int[] openCell(int x, int y) {
        // && binds tighter than ||, so a cell is skipped if it holds an own ship or is already
        // revealed; water and enemy cells count as open.
        while (Board.cells[x][y] != null && Board.cells[x][y].owner == Game.units[0] || Board.revealed[x][y]) {
            // Walks columns 2 to 13 and then wraps to column 2 of the next row, e.g. from (13, 8)
            // to (2, 9), so that the neighbours at ±1 checked after a cross shot stay inside the
            // arrays.
            x = x < 13 ? x + 1 : 2;
            y += x == 2 ? 1 : 0;
        }
        return new int[] {x, y};
    }

    @Test
    public void fireOnTheTitlePlacesEveryFleetAndBeginsThePlayersTurn() {
        Host.home();
        Settings.enemyCount = 3;
        Host.quickBattle();
        // Before fire on the title, the army of the third computer fleet already exists.
        assertEquals(0, Game.screenState);
        assertNotNull(Game.units[3]);
        Image screen = Image.createImage(240, 320);
        Game.paint(screen.getGraphics());
        assertEquals("the backdrop covers the screen before", 0x5080d0, Host.pixel(screen, 2, 300));
        Host.placeFleets();
        assertSame(Game.texts[150], GameCanvas2.dialogLines);
        for (int i = 0; i < 4; i++) {
            Army army = Game.units[i];
            int cells = 0;
            for (int u = 0; u < army.unitCount; u++) {
                int own = 0;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        own += Board.cells[x][y] == army.units[u] ? 1 : 0;
                    }
                }
                // Board.cells holds one unit per cell, so each ship counting exactly its size
                // means that no two ships overlap; every army, the player's included, must cover
                // 13 cells.
                assertEquals("each ship on its own cells", army.units[u].size, own);
                cells += own;
            }
            assertEquals(13, cells);
            // Nothing has been hit yet, so remaining still equals totalSize.
            assertEquals(army.totalSize, army.remaining);
        }
    }

    @Test
    public void shotsHitMissAndShowBannersOnOwnOrShotCells() {
        battle(1);
        int[] cell = Host.enemyCell();
        // One kind 0 hit counts one hit and one found ship, reveals the cell and takes one shot
        // from the stock, leaving 299.
        Host.shoot(0, cell[0], cell[1]);
        assertEquals(1, Game.hitCount);
        assertEquals(1, Game.shipsFound);
        assertTrue(Board.revealed[cell[0]][cell[1]]);
        assertEquals(299, Game.units[0].counts[0]);

        int x = 0;
        int y = 0;
        // Scans row by row from (0, 0) for water not yet shot at, so that the next shot is a sure
        // miss.
        while (Board.cells[x][y] != null || Board.revealed[x][y]) {
            x = (x + 1) % 16;
            y += x == 0 ? 1 : 0;
        }
        Host.shoot(0, x, y);
        assertEquals(1, Game.missCount);

        int turn = Game.turnCounter;
        // Fire on a cell already shot at, then on an own ship, only shows a banner (texts 129 and
        // 127); the turn does not pass and the screen stays in state 2.
        Host.aim(0, x, y);
        Host.press(-5);
        assertSame(Game.texts[129], GameCanvas2.dialogLines);
        Unit own = Game.units[0].units[0];
        Host.aim(0, own.column, own.row);
        Host.press(-5);
        assertSame(Game.texts[127], GameCanvas2.dialogLines);
        assertEquals(turn, Game.turnCounter);
        assertEquals(2, Game.screenState);
    }

    @Test
    public void everyKindOfShotLandsByItsRule() {
        battle(1);
        Unit ship = Game.units[1].units[2];
        // Kind 3 on one cell of the enemy's third ship sinks all of it, and its stock is left at
        // 5.
        Host.shoot(3, ship.column, ship.row);
        assertEquals("the strike sinks the whole ship", ship.size, ship.hits);
        assertEquals(1, Game.shipsSunk);
        assertEquals(5, Game.units[0].counts[3]);

        int[] at = openCell(8, 8);
        // Kind 4 must reveal the aimed cell and its four orthogonal neighbours.
        Host.shoot(4, at[0], at[1]);
        boolean[][] seen = Board.revealed;
        assertTrue(seen[at[0]][at[1]] && seen[at[0]][at[1] - 1] && seen[at[0] - 1][at[1]] && seen[at[0] + 1][at[1]]
                && seen[at[0]][at[1] + 1]);

        at = openCell(3, 12);
        Host.shoot(2, at[0], at[1]);
        // Replays the kind 2 pattern with a Random seeded from Game.lastAim; the 24-bit mask keeps
        // the remainder non-negative, e.g. a draw of -7 becomes 16777209, and 16777209 % 12 is 9.
        java.util.Random pattern = new java.util.Random(Game.lastAim);
        for (int i = 0; i < 5; i++) {
            int pick = (pattern.nextInt() & 0xffffff) % 12;
            assertTrue("scatter cell " + pick, Board.revealed[at[0] + Game.neighborDx[pick]][at[1] + Game.neighborDy[pick]]);
        }

        // Kind 5 at the corner places one mark; markAlert[0] must be set exactly when the 2 by 2
        // block from (0, 0) to (1, 1) holds a cell of a live enemy ship.
        Host.shoot(5, 0, 0);
        assertEquals(1, Board.markCount);
        boolean live = false;
        for (int x = 0; x <= 1; x++) {
            for (int y = 0; y <= 1; y++) {
                Unit unit = Board.cells[x][y];
                live |= unit != null && unit.owner != Game.units[0] && unit.hits != unit.size;
            }
        }
        assertEquals(live, Board.markAlert[0]);
    }

    @Test
    public void aLineShotRunsFromTheEdgeToTheFirstShip() {
        battle(1);
        Unit ship = Game.units[1].units[0];
        int column = ship.column;
        // Choosing kind 1 enters aim state 7, where right and left step aimAngle by one; the loop
        // steps it to the ship's column.
        Host.aim(1, Game.cursorX, Game.cursorY);
        assertEquals(7, Game.screenState);
        while (Game.aimAngle != column) {
            Main.canvas.keyPressed(Game.aimAngle < column ? -4 : -3);
        }
        int first = 0;
        // Finds the first row from the top whose cell holds a ship not yet sunk; water and sunk
        // ships let the line pass on.
        while (Board.cells[column][first] == null || Board.cells[column][first].hits == Board.cells[column][first].size) {
            first++;
        }
        Host.fire();
        // Every row from the edge down to, and including, that ship's cell must be revealed.
        for (int row = 0; row <= first; row++) {
            assertTrue("row " + row, Board.revealed[column][row]);
        }
    }

    @Test
    public void everyComputerFleetShootsInTheSameTurn() {
        battle(3);
        int revealed = revealedCells();
        int turn = Game.turnCounter;
        int[] at = openCell(2, 2);
        Host.shoot(0, at[0], at[1]);
        // The turn shows before the fleets, in order, pick their next shots on the game's thread.
        Host.waitFor(() -> Game.units[3].moveIndex == Game.turnCounter, 5000);
        // Each computer army's moveIndex must match the new turn, and any shot queued in the 8
        // slots must belong to that turn.
        for (int i = 1; i < 4; i++) {
            assertEquals("queued for the new turn", Game.turnCounter, Game.units[i].moveIndex);
        }
        for (int i = 0; i < 8; i++) {
            assertTrue("no shot left from the last turn", Game.queuedUnits[i] == null || Game.queuedTurns[i] == Game.turnCounter);
        }
        // The player's shot plus at least one from each of the three fleets must reveal at least
        // four more cells.
        assertTrue(revealedCells() >= revealed + 4);
    }

    @Test
    public void whenTheTimeRunsOutThePlayerPasses() {
        battle(1);
        int turn = Game.turnCounter;
        // With 300 ms left the timer runs out soon: the game enters state 3 with moveMode 6, and
        // then, within 40 s, reaches state 2 on a later turn.
        Game.timeRemaining = 300;
        Host.waitFor(() -> Game.screenState == 3, 5000);
        assertEquals(6, Game.moveMode);
        Host.waitFor(() -> Game.screenState == 2 && Game.turnCounter > turn, 40000);
        // Passing spends no plain shot, so that stock is still at its starting 300.
        assertEquals(300, Game.units[0].counts[0]);
    }

    @Test
    public void theLeftPanelOffersOnlyKindsInStock() {
        battle(1);
        // With kinds 1 and 2 empty, down from kind 0 must land on 3 and up must return to 0, so
        // the empty kinds are skipped.
        Game.units[0].counts[1] = 0;
        Game.units[0].counts[2] = 0;
        Host.press(-6);
        assertTrue(Game.fastForward);
        Host.press(-2);
        assertEquals(3, Game.weapon);
        Host.press(-1);
        assertEquals(0, Game.weapon);
        Host.press(-5);
        assertFalse(Game.fastForward);
    }

    @Test
    public void theRightPanelSetsSoundPausesQuitsAndSurrenders() {
        battle(2);
        Settings.sfxVolume = 0;
        // Right on tab 2 raises the effect volume from 0 to 10; two rows down and fire pause the
        // game.
        Host.tab(2);
        assertTrue(Game.rushing);
        Host.press(-4);
        assertEquals(10, Settings.sfxVolume);
        Host.press(-2, -2, -5);
        assertTrue(Game.suspended);
        long left = Game.timeRemaining;
        ByteUtil.sleep(300);
        // The turn timer must not move during 300 ms of pause, and answering choice 0 resumes
        // play.
        assertEquals("the turn timer stands while paused", left, Game.timeRemaining);
        Host.answer(0);
        assertFalse(Game.suspended);

        Host.tab(1);
        // Tab 1 asks with text 149; yes leaves the player with no ships, the battle ends in state
        // 5, and from state 12 choice 1 leads to canvas state 1.
        Host.press(-5);
        assertSame(Game.texts[149], GameCanvas2.dialogLines);
        Host.answer(0);
        Host.waitFor(() -> Game.screenState == 5, 5000);
        assertEquals(0, Game.units[0].remaining);
        Host.closeDialogs();
        Host.press(-5);
        assertEquals(12, Game.screenState);
        Host.press(-5);
        Host.answer(1);
        assertEquals(1, GameCanvas2.state);

        battle(1);
        Host.tab(0);
        // Tab 0 asks with text 147, and choice 0 leaves the battle for canvas state 1.
        Host.press(-5);
        assertSame(Game.texts[147], GameCanvas2.dialogLines);
        Host.answer(0);
        assertEquals(1, GameCanvas2.state);
    }

    @Test
    public void sinkingEveryEnemyShipWinsAndOffersARematch() {
        battle(1);
        Army enemy = Game.units[1];
        // Reveals every enemy ship but the first, so that sinking that one with kind 3 must end
        // the battle in state 5.
        for (int i = 1; i < enemy.unitCount; i++) {
            Board.revealUnit(enemy.units[i]);
        }
        Unit last = enemy.units[0];
        Host.shoot(3, last.column, last.row);
        assertEquals(5, Game.screenState);
        assertEquals(0, enemy.remaining);
        // At least 500 plus 100 for each sunk ship, e.g. 900 with four sunk.
        assertTrue(Game.turnScore >= 500 + Game.shipsSunk * 100);
        Host.closeDialogs();
        Host.press(-5);
        assertEquals(12, Game.screenState);
        Host.press(-5);
        // Choice 0 on the offered rematch must restart against the same Army object with all its
        // ships whole.
        Host.answer(0);
        Host.waitFor(() -> Game.screenState == 2, 10000);
        assertSame(enemy, Game.units[1]);
        assertEquals(enemy.totalSize, enemy.remaining);
    }
}
