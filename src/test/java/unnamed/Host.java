package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, and drives it as a user.
 */
final class Host {

    static final StringBuilder states = new StringBuilder();

    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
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

    /** Presses a key and lets the frame loop run once. */
    static void press(int... keys) {
        for (int key : keys) {
            Main.canvas.keyPressed(key);
            ByteUtil.sleep(120);
        }
    }
}
