package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host (once per test JVM) and drives it as a user.
 */
final class Host {

    static final StringBuilder states = new StringBuilder();

    static void start() throws Exception {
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
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
                "320", "--propertiesjad", "src/main/jad/unnamed.jad", "unnamed.Main"});
        waitFor(() -> GameCanvas2.loadProgress == 18, 30000);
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
            assertTrue("timed out", System.currentTimeMillis() < end);
            ByteUtil.sleep(10);
        }
    }

    /** Presses keys as the user does, letting a frame pass after each. */
    static void press(int... keys) {
        for (int key : keys) {
            Main.canvas.keyPressed(key);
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
            press(-3);
        }
        press(-5);
    }

    /** Play, then the quick-battle page, then its start row, with the given enemy fleets. */
    static void quickBattle() {
        Strings.started = true;
        open(0);
        select(0);
        press(-5);
        select(0);
        press(-5);
        waitFor(() -> GameCanvas2.state == 3, 5000);
    }

    /** From the battle's title screen, places the fleets and waits for the player's turn. */
    static void placeFleets() {
        press(-5);
        waitFor(() -> Game.screenState == 2 && GameCanvas2.dialogOpen, 10000);
        press(-5);
    }
}
