package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host (once per test JVM) and drives it as a user.
 */
final class Host {

    static final StringBuilder states = new StringBuilder();

    static void start() throws Exception {
        // Logs each change of GameCanvas2.state. It starts at -2 so the first state is logged too.
        Thread watch = new Thread(() -> {
            int last = -2;
            while (true) {
                if (GameCanvas2.state != last) {
                    last = GameCanvas2.state;
                    states.append(last).append(' ');
                }
                ByteUtil.sleep(5);
            }
        });
        watch.setDaemon(true);
        watch.start();
        // Runs the MIDlet headless at 240 x 320 with an in-memory record store, so saves last only
        // as long as the JVM.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
                "320", "--propertiesjad", "src/main/jad/unnamed.jad", "unnamed.Main"});
        waitFor(() -> GameCanvas2.loadProgress == 18, 30000);
        // Any key ends the hold after loading.
        Main.canvas.keyPressed(0); // any key ends the hold after loading
        waitFor(() -> GameCanvas2.state == 2, 30000);
        ByteUtil.sleep(100);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // Fails the test once the time has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ByteUtil.sleep(10);
        }
    }

    /** Presses keys as the user does, letting a frame pass after each. */
    static void press(int... keys) {
        for (int key : keys) {
            Main.canvas.keyPressed(key);
            // 100 ms lets the frame loop handle the key before the next one.
            ByteUtil.sleep(100);
        }
    }

    /** From the main menu (state 2), turns to an entry and fires. */
    static void open(int entry) {
        while (GameCanvas2.menuSelected != entry) {
            press(-2);
        }
        press(-5);
    }

    /** Selects a row of the current menu screen. */
    static void select(int row) {
        while (GameMenu.currentScreen.index != row) {
            press(-2);
        }
    }

    /** Closes an open dialog on its left (0) or right (1) choice. */
    static void answer(int choice) {
        waitFor(() -> GameCanvas2.dialogOpen, 5000);
        if (GameCanvas2.dialogSelected != choice) {
            // With two choices, one left press moves to the other.
            press(-3);
        }
        press(-5);
    }

    /** Play, then the quick-battle page, then its start row, with the given enemy fleets. */
    static void quickBattle() {
        Settings.started = true;
        open(0);
        select(0);
        press(-5);
        select(0);
        press(-5);
        waitFor(() -> GameCanvas2.state == 3, 5000);
    }

    /** From the battle's title screen, places the fleets and waits for the player's turn and its banner. */
    static void placeFleets() {
        press(-5);
        waitFor(() -> Game.screenState == 2 && GameCanvas2.dialogOpen, 10000);
    }

    static void closeDialogs() {
        while (GameCanvas2.dialogOpen) {
            press(-5);
        }
    }

    /** A cell of a live computer ship that has not been shot at. */
    static int[] enemyCell() {
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                Unit unit = Board.cells[x][y];
                if (unit != null && unit.owner != Game.units[0] && !Board.revealed[x][y]) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /** Back to the main menu from a menu screen or a battle. */
    static void home() {
        closeDialogs();
        if (GameCanvas2.state == 3) {
            // Leaves a battle first, then command 56 returns to the main menu from any other
            // screen.
            Game.onMenuAction(0, 1);
        }
        if (GameCanvas2.state != 2) {
            GameMenu.handleCommand((byte) 56, 0);
        }
    }

    /** Picks a kind of shot in the left panel, moves the cursor with the arrows and fires. */
    static void shoot(int kind, int x, int y) {
        aim(kind, x, y);
        fire();
    }

    static void aim(int kind, int x, int y) {
        closeDialogs();
        press(-6);
        while (Game.weapon != kind) {
            press(-2);
        }
        press(-5);
        while (Game.cursorX != x) {
            // Sent without a pause: these loops rely on keyPressed moving the cursor at once.
            Main.canvas.keyPressed(Game.cursorX < x ? -4 : -3);
        }
        while (Game.cursorY != y) {
            Main.canvas.keyPressed(Game.cursorY < y ? -2 : -1);
        }
    }

    /** Opens the right panel on one of its tabs. */
    static void tab(int tab) {
        press(-7);
        while (Game.menuTab != tab) {
            press(-2);
        }
    }

    /** Fires and waits until every fleet has shot and the player's next turn (or the end) has come. */
    static void fire() {
        int turn = Game.turnCounter;
        press(-5);
        // Waits for the end (screen state 5) or for the turn count to rise on screen state 2 or 7.
        waitFor(() -> Game.screenState == 5 || (Game.screenState == 2 || Game.screenState == 7) && Game.turnCounter > turn,
                40000);
    }

    /** The colour of one pixel of an image, without its alpha. */
    static int pixel(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off.
        return pixel[0] & 0xffffff;
    }
}
