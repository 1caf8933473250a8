package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** With "levelCheat: Win" the first action ends the battle as won; the next level is saved and comes next. */
class BattleWinTest extends BattleTest {

    /** The level kept in the game's record store (GameState.saveFlags). */
    static int savedLevel() throws Exception {
        // The store is a private static, so it is read by reflection with a null instance.
        Field store = GameState.class.getDeclaredField("saveStore");
        store.setAccessible(true);
        // Only the low five bits of byte 3 hold the level, so it reads as 0 to 31 whatever the
        // upper bits hold.
        return ((RecordFile) store.get(null)).readByte(3) & 31;
    }

    /** Hits an enemy put next to the brawler; the battle then ends at once and the result screen comes. */
    static void hitOnce() throws Exception {
        Menu battle = enter("0211"); // level 2, world 1
        assertTrue(idle(10000));
        place(unit(enemies(), 6), 5, 2); // right of the brawler at (4,2)
        select(8);
        key(GameHarness.DOWN);
        key('3');
        // Either sign counts as the end: a new battle object, or the text screen leaving its
        // loading state.
        assertTrue(GameHarness.waitFor(10000, () -> GameState.battle != battle || BitmapText.getState() != LOADING),
                "the battle did not end");
        assertTrue(GameHarness.waitFor(15000, () -> BitmapText.getState() == RESULT), "no result screen");
    }

    /** Continues from the result screen with the select key until the next battle is playable. */
    static Menu next() throws Exception {
        Menu old = GameState.battle;
        assertTrue(GameHarness.waitFor(30000, () -> {
            // Only a battle other than the one left, and past state 0, counts as playable; the old
            // battle or a fresh one at state 0 keeps the loop going.
            if (GameState.battle != null && GameState.battle != old && (byte) get("state") != 0) {
                return true;
            }
            // FIRE is held back during loading, so no key press lands in a screen before it is
            // ready.
            if (BitmapText.getState() != LOADING) {
                key(GameHarness.FIRE);
            }
            return false;
        }), "no next battle");
        return GameState.battle;
    }

    @Test
    void theFirstActionWinsTheBattleTheNextLevelIsSavedAndComesNext() throws Exception {
        boot("levelCheat", "Win");
        hitOnce();
        assertTrue(GameState.won);
        assertEquals(2, GameState.level);
        assertEquals(2, savedLevel());
        assertEquals(GameState.victoryJingle, playing()); // the victory jingle
        next();
        assertEquals(2, GameState.level);
        assertEquals(1, unit(enemies(), 11).side); // level 3 is the leader's hall
    }
}
