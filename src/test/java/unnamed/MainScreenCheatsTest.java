/*
 * Walks cheat codes and the screens that need several levels behind them, in one emulator booted
 * once with cheats enabled, reusing MainScreenMenusTest's key, state and pixel helpers. The tests
 * share the running game and run in @Order sequence: each starts on the screen the previous one
 * left, main menu or result screen, so reordering or skipping one breaks the rest. Codes are typed
 * as '*', digits, '*' key taps, and battles are ended by endBattle injecting a result rather than
 * by play.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.MainScreenMenusTest.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Cheat codes, and the screens after a battle that need a few levels behind them (MIDlet-Cheats-En: true). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainScreenCheatsTest {
    /**
     * Further BitmapText.getState() values, alongside MENU, MAP, LOADING and RESULT from
     * MainScreenMenusTest.
     */
    static final int ALLY_PICK = 7, ALLY_JOINS = 9, ENDING = 21;

    /**
     * Runs once for the class, so every test below shares one booted game; cheat codes need
     * MIDlet-Cheats-En true, which GameHarness otherwise sets to false.
     */
    @BeforeAll
    static void boot() throws Exception {
        MainScreenMenusTest.boot("MIDlet-Cheats-En", "true");
    }

    @Test
    @Order(1)
    void debugCodeTogglesAndABadCodeIsIgnored() {
        type("*6253*");
        assertTrue(waitFor(3000, () -> GameState.debugMode), "6253 did not toggle debug mode");
        go(FIRE, 139); // the keys work again at once after a code
        go(SOFT_RIGHT, MENU);
        type("*0181*"); // opponent 8 does not exist
        sleep(1500);
        // A rejected code must leave the main menu in place; the 1.5 s pause gives the game time
        // to react before the check.
        assertEquals(MENU, state());
        go(FIRE, 139);
        go(SOFT_RIGHT, MENU);
    }

    @Test
    @Order(2)
    void levelCodeJumpsToThatBattleWithTheOpponentAndTheAlly() {
        type("*0532*");
        await(LOADING);
        assertEquals(4, GameState.level);
        assertEquals(2, GameState.opponent);
        assertEquals(1, GameState.chosenAlly);
        assertBattle();
        endBattle(false, false, RESULT);
        choose(1, MENU);
    }

    @Test
    @Order(3)
    void everyThirdLevelAnAllyJoins() {
        type("*0311*"); // level 3 against opponent 1
        await(LOADING);
        endBattle(true, false, ALLY_JOINS);
        assertEquals(3, GameState.level);
        assertEquals(0, GameState.joiningAlly);
        // More than 100 near-white pixels over 176x200 means glyphs were drawn, since the font is
        // white.
        assertTrue(count(WHITE, 0, 0, 176, 200) > 100, "the new ally's page is not readable");
        go(FIRE, RESULT);
        assertEquals(-1, GameState.joiningAlly);
    }

    @Test
    @Order(4)
    void theAllyPickRefusesTheAllyWhoFellLastTime() {
        go(FIRE, MAP); // Next Battle: a new opponent is due
        for (int i = 3; i >= 0; i--) { // four opponents left; the portrait shows which: never Brian's (frame 1)
            steer(i);
            // For each of the four items, the frame is the item index plus 2, so frame 1 never
            // appears.
            assertEquals(i + 2, portrait().currentFrame);
        }
        go(FIRE, ALLY_PICK);
        assertTrue(onBar(0, 0, 95, 176, 50), "the hint is not on its black banner");
        choose(1, LOADING); // Brian
        assertEquals(0, GameState.chosenAlly);
        endBattle(false, true, RESULT); // lost, and Brian fell
        go(FIRE, ALLY_PICK); // Try Again
        // Proves the error sound is not already playing, so the wait below can only pass because
        // of the refusal.
        assertNotEquals(GameState.errorSound, SoundManager.activeSlot);
        choose(1, ALLY_PICK); // Brian again: refused
        assertTrue(waitFor(3000, () -> SoundManager.activeSlot == GameState.errorSound), "no error sound");
        choose(0, LOADING); // no ally this time
        assertEquals(-1, GameState.chosenAlly);
        endBattle(false, false, RESULT);
    }

    /**
     * Reads MainScreen's private portraitSprite from the current menuScreen; reflection failures
     * become an AssertionError so the test fails rather than erroring.
     */
    static AnimatedSprite portrait() {
        try {
            Field f = MainScreen.class.getDeclaredField("portraitSprite");
            f.setAccessible(true);
            return (AnimatedSprite) f.get(GameState.menuScreen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @Order(5)
    void afterTheLastLevelTheEndingShowsThenTheMainMenu() throws Exception {
        type("*1811*");
        await(LOADING);
        endBattle(true, false, ENDING);
        assertTrue(GameState.isReset(), "the progress is kept after the last level");
        // the text comes over the picture after 1.2 s
        assertTrue(waitFor(5000, () -> count(WHITE, 0, 0, 176, 200) > 100), "the ending text is not readable");
        tap(FIRE);
        // Zero near-white pixels means the whole text was removed by that single key.
        assertTrue(waitFor(3000, () -> count(WHITE, 0, 0, 176, 200) == 0), "the first key did not remove the text");
        go(FIRE, MENU);
        Field blocks = BitmapText.class.getDeclaredField("imageBlocks");
        blocks.setAccessible(true);
        // Back on the main menu, entry 3 of BitmapText's static imageBlocks must have been
        // released to null.
        assertTrue(((byte[][]) blocks.get(null))[3] == null, "the ending's image block 3 stays loaded");
    }
}
