package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Attacks, heals and the allies' actions on level 4 (rooms), aimed with 8 and a diagonal key. The targets are put in
 * place first: walking them there would be slow and random.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleActionTest extends BattleTest {

    static String popup() {
        int at = BitmapText.readShort(GameState.textData, Constants.textTable, Constants.popupText);
        StringBuilder s = new StringBuilder();
        for (int i = at; GameState.textData[i] != 0; i++) {
            s.append((char) GameState.textData[i]);
        }
        return s.toString().trim();
    }

    static boolean onScreen(int rgb) {
        return BattleTurnTest.count(rgb, 0, 20, 176, 190) > 0;
    }

    @Test
    @Order(1)
    void aMeleeHitShowsItsPopupAndTheDeadUnitBlinksVanishesAndLeavesTheTurnToTheUnitsThatCanAct() throws Exception {
        boot();
        enter("0411"); // ally 1: kind 0, the capturer
        assertTrue(idle(10000));
        SpriteUnit brawler = unit(players(), 8), enemy = unit(enemies(), 5);
        place(enemy, 5, 3); // next to the brawler at (4,3)
        enemy.health = 1;
        brawler.movesLeft = 0; // it has walked its moves
        select(8);
        SoundManager.activeSlot = GameState.healSound;
        key(GameHarness.DOWN);
        key('3');
        assertTrue(GameHarness.waitFor(3000, () -> onScreen(0xFF0000) && popup().startsWith("-")), "no popup");
        boolean shown = enemy.frontSprite.ready;
        assertTrue(GameHarness.waitFor(2000, () -> enemy.frontSprite.ready != shown), "no blink");
        assertTrue(idle(5000));
        assertFalse(Arrays.asList(enemies()).contains(enemy));
        assertFalse(Menu.spriteGroup.contains(enemy.frontSprite));
        assertEquals(GameState.enemyDestroyedSound, SoundManager.activeSlot);
        SpriteUnit[] canAct = get("units");
        assertEquals(players().length - 1, canAct.length);
        assertFalse(Arrays.asList(canAct).contains(brawler));
        assertNotSame(brawler, selected());
    }
}
