/*
 * Checks that a freshly started GameCanvas reaches the main menu, menuState 0, within twenty
 * seconds.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMainMenu() throws Exception {
        GameHarness.start();
        assertTrue("the splash and loading screens lead to the main menu",
                GameHarness.waitFor("menuState", 0, 20000));
    }
}
