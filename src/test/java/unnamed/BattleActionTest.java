/*
 * Drives level 4's battle with the same key presses a user would make and checks each kind of
 * action: a melee kill, a gunner's ray, a medic's heal, a capture and the missiles of two allies.
 * The tests run in @Order sequence and share one running game: the first boots and enters the
 * level, later ones find the units where earlier ones left them, and the missile tests quit and
 * enter again with another ally code. A target is moved into place with place, the actor is picked
 * with select, and then DOWN followed by a digit key acts in that direction. Results are read from
 * Menu's fields by reflection, from SoundManager.activeSlot and from screen pixels.
 */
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

    /**
     * The popup's text is a zero-terminated run of byte characters in GameState.textData; its
     * start offset is the short stored in the text table at the popupText entry. Callers only look
     * at the first character: "-" for damage, "+" for a heal.
     */
    static String popup() {
        int at = BitmapText.readShort(GameState.textData, Constants.textTable, Constants.popupText);
        StringBuilder s = new StringBuilder();
        for (int i = at; GameState.textData[i] != 0; i++) {
            s.append((char) GameState.textData[i]);
        }
        return s.toString().trim();
    }

    /**
     * True as soon as one pixel close to this colour appears in the play area between the top bar
     * and the bottom bar (x 0 to 175, y 20 to 189), using count's colour tolerance.
     */
    static boolean onScreen(int rgb) {
        return BattleTurnTest.count(rgb, 0, 20, 176, 190) > 0;
    }

    @Test
    @Order(1)
    void aMeleeHitShowsItsPopupAndTheDeadUnitBlinksVanishesAndLeavesTheTurnToTheUnitsThatCanAct() throws Exception {
        boot();
        enter("0411"); // ally 1: kind 0, the capturer
        assertTrue(idle(10000));
        // Kind 8 is the player's brawler and kind 5 is the enemy brawler, the same kinds
        // BattleRulesTest rolls damage for.
        SpriteUnit brawler = unit(players(), 8), enemy = unit(enemies(), 5);
        place(enemy, 5, 3); // next to the brawler at (4,3)
        // With one health point left, any roll of the brawler's 4 to 7 kills, so the death, blink
        // and removal can be checked.
        enemy.health = 1;
        brawler.movesLeft = 0; // it has walked its moves
        select(8);
        // Setting a different slot first means the enemyDestroyedSound check below can only pass
        // if that sound was started by this hit.
        SoundManager.activeSlot = GameState.healSound;
        key(GameHarness.DOWN);
        // The digit keys aim by grid direction, as the tutorial test below maps them: '3' is +x,
        // '7' is -x, '9' is +y and '1' is -y. Here '3' aims from (4,3) at the enemy on (5,3).
        key('3');
        assertTrue(GameHarness.waitFor(3000, () -> onScreen(0xFF0000) && popup().startsWith("-")), "no popup");
        // The first visibility state is saved so that any flip afterwards counts as a blink,
        // whichever state the sprite started in.
        boolean shown = enemy.frontSprite.visible;
        assertTrue(GameHarness.waitFor(2000, () -> enemy.frontSprite.visible != shown), "no blink");
        assertTrue(idle(5000));
        // A dead unit has to leave both the enemy array and the sprite group; leaving either one
        // behind would fail here.
        assertFalse(Arrays.asList(enemies()).contains(enemy));
        assertFalse(Menu.spriteGroup.contains(enemy.frontSprite));
        assertEquals(GameState.enemyDestroyedSound, SoundManager.activeSlot);
        // The "units" field lists the player's units that can still act. Once the brawler has
        // acted it drops out, so the list has one entry fewer than the player's side.
        SpriteUnit[] canAct = get("units");
        assertEquals(players().length - 1, canAct.length);
        assertFalse(Arrays.asList(canAct).contains(brawler));
        assertNotSame(brawler, selected());
    }

    @Test
    @Order(2)
    void aGunnersRayHitsAlongAClearLineWithItsFlashAndTheZapSound() throws Exception {
        SpriteUnit enemy = unit(enemies(), 6);
        // '9' aims along +y, so a target three cells down the same column is in line for the ray.
        place(enemy, 4, 7); // three cells below the gunner at (4,4)
        select(9);
        key(GameHarness.DOWN);
        // The key is held down until the spark and the red popup appear, then it is released.
        GameHarness.press('9');
        assertTrue(GameHarness.waitFor(3000, () -> get("sparkEffect") != null && onScreen(0xFF0000)), "no ray");
        GameHarness.release('9');
        assertTrue(idle(5000));
        // The gunner's roll is 3 to 6 (see damageAndHealRollsStayWithinTheUnitsStats). Assuming
        // the enemy started this test at full health, that leaves it between maxHealth - 6 and
        // maxHealth - 3.
        assertTrue(enemy.health >= enemy.maxHealth - 6 && enemy.health <= enemy.maxHealth - 3, "" + enemy.health);
        assertEquals(GameState.zapSound, SoundManager.activeSlot);
    }

    @Test
    @Order(3)
    void aMedicHealsAWoundedFriendWithTheHealEffectAGreenPopupAndTheHealSound() throws Exception {
        SpriteUnit brawler = unit(players(), 8);
        place(brawler, 3, 2); // left of the medic at (4,2)
        // Eight points down is enough room for any heal of 4 to 7 without the cap at maxHealth.
        brawler.health = brawler.maxHealth - 8;
        select(10);
        key(GameHarness.DOWN);
        GameHarness.press('7'); // facing down-left
        assertTrue(GameHarness.waitFor(3000, () -> get("healEffect") != null), "no heal effect");
        AnimatedSprite effect = get("healEffect");
        // A higher depth places the effect in front of the medic's own sprite in the draw order.
        assertTrue(effect.depth > selected().frontSprite.depth, "the heal effect is hidden behind the medic");
        GameHarness.release('7');
        assertTrue(GameHarness.waitFor(3000, () -> onScreen(0x00FF00) && popup().startsWith("+")), "no popup");
        assertTrue(idle(5000));
        // Eight points down plus a heal of 4 to 7 leaves the brawler between maxHealth - 4 and
        // maxHealth - 1.
        assertTrue(brawler.health >= brawler.maxHealth - 4 && brawler.health <= brawler.maxHealth - 1);
        assertEquals(GameState.healSound, SoundManager.activeSlot);
    }

    @Test
    @Order(4)
    void theCapturerTurnsAnEnemyThatFightsItsOwnSideForTwoEnemyTurns() throws Exception {
        SpriteUnit capturer = unit(players(), 0), enemy = unit(enemies(), 5);
        place(enemy, 2, 5); // two cells below the capturer at (2,3)
        // The hash of the front sprite's image array tells whether the array was replaced when the
        // unit changed sides.
        int front = enemy.frontSprite.images.hashCode();
        select(0);
        key(GameHarness.DOWN);
        key('9');
        assertTrue(GameHarness.waitFor(5000, () -> enemy.captured) && idle(5000), "no capture");
        assertTrue(front != enemy.frontSprite.images.hashCode()); // it wears the player's colours
        assertEquals(GameState.moveSound, SoundManager.activeSlot);
        // The right soft key ends the player's turn. The wait lasts until an enemy unit is
        // selected and then until play is back at the player's idle turn.
        key(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(15000, () -> selected().side == 1) && idle(20000), "no enemy turn");
        // One enemy turn has passed since the capture, so the counter stands at 1.
        assertEquals(1, enemy.capturedTurns);
        assertTrue(enemy.captured && capturer.acted);
        // The captured unit counts as having gone for its own side if it ends the turn one step
        // (Manhattan distance 1) from another enemy.
        boolean nextToAnEnemy = false;
        for (SpriteUnit e : enemies()) {
            nextToAnEnemy |= e != enemy && Math.abs(e.gridX - enemy.gridX) + Math.abs(e.gridY - enemy.gridY) == 1;
        }
        assertTrue(nextToAnEnemy, "it did not go for its own side");
        key(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(15000, () -> selected().side == 1) && idle(20000), "no enemy turn");
        // After the second enemy turn the capture has ended, and the capturer may act again.
        assertFalse(enemy.captured);
        assertFalse(capturer.acted);
    }

    /** Shoots the ally's missile down at units put at (2,4) and (2,5); checks it flew to the end cell (2,endY). */
    static void fire(SpriteUnit first, SpriteUnit second, int endY) throws Exception {
        // With a null first unit only the second one stands on the line, which is how the single
        // missile's stop on the first unit is checked.
        if (first != null) {
            place(first, 2, 4);
        }
        place(second, 2, 5);
        SpriteUnit ally = select(GameState.chosenAlly);
        key(GameHarness.DOWN);
        key('9');
        // actionPending turns true once the shot has started; idle then waits for it to be over.
        assertTrue(GameHarness.waitFor(3000, () -> (boolean) get("actionPending")), "no shot");
        assertTrue(idle(8000));
        // The missile drawn with the ally's bodySprite is taken out of the sprite group when its
        // flight ends.
        assertFalse(Menu.spriteGroup.contains(ally.bodySprite));
        assertEquals(GameState.tileX(4, endY), ally.bodySprite.posX); // the missile's flight ends 2 cells to the
        assertEquals(GameState.tileY(4, endY) + 10, ally.bodySprite.posY); // right of the end cell, as drawn
    }

    @Test
    @Order(5)
    void thePiercingMissileHitsEveryUnitOnItsLineAndWithTheSoundOffNothingPlays() throws Exception {
        // Quitting and entering again with another code gives a fresh level 4 with a different
        // ally.
        quit();
        enter("0412"); // ally 2: kind 1
        assertTrue(idle(10000));
        SpriteUnit medic = unit(enemies(), 7), gunner = unit(enemies(), 6);
        // toggleSound flips the setting, and sound was on when this test started, so this turns it
        // off; it is switched back on below.
        GameState.toggleSound();
        assertFalse(GameState.isSoundOn());
        // With the heal slot set beforehand, an unchanged slot after the shot shows that neither
        // the zap nor the smash sound was played.
        SoundManager.activeSlot = GameState.healSound;
        fire(medic, gunner, 7); // on through both, to the end of its range
        assertEquals(GameState.healSound, SoundManager.activeSlot); // no zap, no smash
        GameState.toggleSound();
        // Both targets lost the same amount, so the piercing missile applied one roll to each unit
        // it passed through.
        int hit = medic.maxHealth - medic.health;
        assertTrue(hit >= 3 && hit <= 6, "" + hit);
        assertEquals(hit, gunner.maxHealth - gunner.health);
    }

    @Test
    @Order(6)
    void theSingleMissileHitsTheFirstUnitOnItsLine() throws Exception {
        quit();
        enter("0415"); // ally 5: kind 4
        assertTrue(idle(10000));
        SpriteUnit medic = unit(enemies(), 7);
        // The medic at (2,5) is the first unit on the line, and the end cell is 5, so the missile
        // stopped there.
        fire(null, medic, 5);
        assertEquals(GameState.smashSound, SoundManager.activeSlot);
        int hit = medic.maxHealth - medic.health;
        // This ally's missile hits for 4 to 7 and plays smashSound.
        assertTrue(hit >= 4 && hit <= 7, "" + hit);
    }
}
