package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void goesFromSplashThroughLoadingToMainMenu() throws Exception {
        Host.start();
        assertTrue(Host.states.toString(), Host.states.toString().matches(".*14 0 2 .*"));
        assertEquals(18, GameCanvas2.loadProgress);
    }
}
