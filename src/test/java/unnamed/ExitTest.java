/*
 * Checks that the exit entry stops the frame loop and that destroyApp saved: reloading over a
 * cleared tier brings back the tier 4 set before exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Host.start();
        Settings.tier = 4;
        Host.open(4);
        Host.waitFor(() -> GameCanvas2.exitRequested, 5000);
        ByteUtil.sleep(500);
        long frame = GameCanvas2.now;
        ByteUtil.sleep(300);
        assertEquals("the frame loop has ended", frame, GameCanvas2.now);
        Settings.tier = 0;
        Settings.load();
        assertEquals("destroyApp saved", 4, Settings.tier);
    }
}
