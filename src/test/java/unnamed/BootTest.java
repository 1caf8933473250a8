package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;

class BootTest {
    private static final int MAIN_MENU = 133;

    @Test
    void bootsToTheMainMenu() throws Exception {
        MIDlet game = GameHarness.start();
        assertEquals("1.0.0", game.getAppProperty("MIDlet-Version"));
        assertEquals("false", game.getAppProperty("MIDlet-Cheats-En"));
        // FIRE every ~500 ms skips the logo screens; no key once the menu is up.
        boolean reached = GameHarness.waitFor(30000, () -> {
            if (BitmapText.getState() == MAIN_MENU) {
                return true;
            }
            GameHarness.tap(GameHarness.FIRE);
            return GameHarness.waitFor(340, () -> BitmapText.getState() == MAIN_MENU);
        });
        assertTrue(reached, "main menu not reached; state " + BitmapText.getState());
        assertTrue(GameHarness.waitFor(5000, GameHarness::screenHasContent), "the screen is blank");
    }
}
