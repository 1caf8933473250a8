package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** With "levelCheat: Lose" the first action ends the battle as lost; the retry plays the same level again. */
class BattleLoseTest extends BattleTest {

    @Test
    void theFirstActionLosesTheBattleAndTheRetryPlaysTheSameLevel() throws Exception {
        boot("levelCheat", "Lose");
        // With the cheat, this single action ends the battle.
        BattleWinTest.hitOnce();
        assertFalse(GameState.won);
        assertEquals(1, GameState.level);
        // The loss leaves the saved progress at level 1, so the retry loads the same level.
        assertEquals(1, BattleWinTest.savedLevel());
        assertEquals(GameState.defeatJingle, playing()); // the failure jingle
        BattleWinTest.next();
        assertEquals(1, GameState.level);
        assertEquals(3, enemies().length); // the open yard again, all its enemies back
    }
}
