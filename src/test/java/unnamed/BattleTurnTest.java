/*
 * Plays the level 1 tutorial with the keys in @Order sequence, with one game shared by all the
 * tests: loading, the help box, selecting and walking, undo, an enemy turn, spy mode, the pause
 * dialog, quips, the battle menu and finally a full win. Each test starts from the state the one
 * before it left; for example, the undo test needs the brawler at (4,4) with one move left. Checks
 * read Menu's fields by reflection and count the screen pixels near a colour inside a rectangle of
 * the 176 by 220 display.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The player's turn on level 1 (the tutorial: Stewie and a brawler against one brawler), played with the keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTurnTest extends BattleTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLACK = 0;

    /**
     * Counts the pixels in the box from (x0,y0) up to but not including (x1,y1) whose summed red,
     * green and blue differences from the colour are below 12. For example, (250,5,0) against pure
     * red differs by 5 + 5 + 0 = 10 and is counted.
     */
    static int count(int rgb, int x0, int y0, int x1, int y1) {
        BufferedImage s = GameHarness.screen();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = s.getRGB(x, y);
                n += Math.abs((c >> 16 & 255) - (rgb >> 16)) + Math.abs((c >> 8 & 255) - (rgb >> 8 & 255))
                        + Math.abs((c & 255) - (rgb & 255)) < 12 ? 1 : 0; // the phone's display rounds colours
            }
        }
        return n;
    }

    @Test
    @Order(1)
    void loadingShowsOneBarThenTheMapWithBothSidesAndTheCameraOnAPlayerUnit() throws Exception {
        // The code is typed here rather than through enter(), so the loading phase can be watched
        // while state is still 0.
        boot();
        for (char c : "*0111*".toCharArray()) {
            GameHarness.tap(c);
        }
        assertTrue(GameHarness.waitFor(20000, () -> GameState.battle != null));
        boolean barSeen = false;
        int last = -1;
        // While state is 0, loadProgress must never go down, which would show the bar restarting,
        // and some red must show in the bar's box.
        while ((byte) get("state") == 0) {
            int timer = get("loadProgress");
            assertTrue(timer >= last, "the loading bar started again");
            last = timer;
            barSeen |= count(RED, 45, 126, 60, 133) > 0;
            GameHarness.sleep(5);
        }
        assertTrue(barSeen);
        assertEquals(2, players().length);
        assertEquals(1, enemies().length);
        SpriteUnit focus = get("focusUnit");
        assertSame(selected(), focus);
        assertEquals(0, focus.side);
        // Half the screen, 88 by 110, is taken off the unit's centre, so the camera puts the
        // focused unit in the middle of the screen.
        assertTrue(GameHarness.waitFor(1000, () -> Menu.spriteGroup.offsetX == focus.frontSprite.getCenterX() - 88
                && Menu.spriteGroup.offsetY == focus.frontSprite.getCenterY() - 110));
    }

    @Test
    @Order(2)
    void theTutorialHelpShowsItsTextOnceAndTheRightKeyClosesIt() {
        // State 2 with phase 1 is the help box. The right soft key returns to state 1, and after
        // 1.5 seconds it must still be 1, so the help does not come back.
        assertTrue(GameHarness.waitFor(5000, () -> (byte) get("state") == 2 && (byte) get("phase") == 1));
        GameHarness.sleep(200);
        assertTrue(count(BLACK, 30, 40, 146, 150) > 2000, "no help box"); // the black box
        assertTrue(count(0xFFFFFF, 30, 40, 146, 150) > 300, "no help text"); // white letters
        key(GameHarness.SOFT_RIGHT);
        assertEquals(1, (byte) get("state"));
        GameHarness.sleep(1500);
        assertEquals(1, (byte) get("state")); // once only
    }

    @Test
    @Order(3)
    void leftAndRightPickTheOtherUnitWhichBlinksAndStarSwitchesTheHealthBars() {
        SpriteUnit first = selected();
        key(GameHarness.RIGHT);
        SpriteUnit second = selected();
        assertNotSame(first, second);
        key(GameHarness.LEFT);
        assertSame(first, selected());
        boolean shown = first.frontSprite.visible;
        assertTrue(GameHarness.waitFor(1500, () -> first.frontSprite.visible != shown), "no blink");
        // Each '*' moves to the next health-bar mode: all bars, then the selected unit's and the
        // enemies', then none. The third press brings healthBarMode back to 0.
        int all = count(GREEN, 0, 0, 176, 220);
        key('*'); // the selected unit and the enemies
        int some = count(GREEN, 0, 0, 176, 220);
        key('*'); // none
        int none = count(GREEN, 0, 0, 176, 220);
        key('*');
        assertTrue(all > some && some > 0 && none == 0, all + " " + some + " " + none);
        assertEquals(0, (byte) get("healthBarMode"));
    }

    @Test
    @Order(4)
    void upShowsTheReachableCellsAndADiagonalKeyWalksOneCell() {
        // The brawler stands at (3,3) with 3 moves; kind 8 is the brawler.
        SpriteUnit brawler = select(8); // at (3,3), 3 moves
        key(GameHarness.UP);
        assertEquals(1, (byte) get("menuMode"));
        // With 3 moves, the 20 reachable cells leave out Stewie's cell and the barrel at (4,5).
        assertEquals(20, ((int[][]) get("reachable")).length); // 3 moves: no Stewie's cell, no barrel (4,5)
        assertTrue(count(0xFFEE00, 0, 20, 176, 190) > 100, "no cell markers");
        assertTrue(count(0xE99833, 0, 0, 176, 19) > 1000, "no hint bar");
        // '3' steps +x to (4,3) and '9' steps +y to (4,4); each step costs one move, so 3 becomes
        // 1.
        key('3');
        assertTrue(idle(3000) && brawler.gridX == 4 && brawler.gridY == 3);
        key('9');
        assertTrue(idle(3000) && brawler.gridX == 4 && brawler.gridY == 4);
        assertEquals(1, brawler.movesLeft);
    }

    /**
     * The undo widget's int at index 2, which is 5 while undo is possible and 9 when it is grey.
     */
    static int undoFont() {
        Widget undo = get("undoItem");
        return undo.getInt(2);
    }

    @Test
    @Order(5)
    void theMenusUndoTakesBackTheLastStepAndIsGreyWithTheErrorSoundWhenItCannot() {
        SpriteUnit brawler = selected();
        key(GameHarness.SOFT_LEFT); // "Menu": the battle menu opens on "Undo"
        assertTrue(GameHarness.waitFor(1000, () -> (byte) get("subPhase") == 1));
        assertEquals(5, undoFont());
        key(GameHarness.FIRE);
        // Undo takes back only the last step, (4,4) to (4,3), and gives its move back: 1 becomes
        // 2, and canUndo turns false.
        assertTrue(GameHarness.waitFor(1000, () -> brawler.gridX == 4 && brawler.gridY == 3));
        assertTrue(brawler.movesLeft == 2 && !brawler.canUndo && (byte) get("subPhase") == 0);
        key(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(1000, () -> (byte) get("subPhase") == 1));
        assertEquals(9, undoFont()); // grey
        // With the heal slot set first, reaching errorSound shows that the grey Undo played the
        // error sound.
        SoundManager.activeSlot = GameState.healSound;
        key(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(1000, () -> SoundManager.activeSlot == GameState.errorSound));
        assertTrue(brawler.gridX == 4 && brawler.gridY == 3 && brawler.movesLeft == 2);
        key(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(1000, () -> (byte) get("subPhase") == 0));
    }

    /**
     * Waits for the idle turn, then up to a second for the unit to reach the cell.
     */
    static boolean at(SpriteUnit u, int x, int y) {
        return idle(3000) && GameHarness.waitFor(1000, () -> u.gridX == x && u.gridY == y);
    }

    @Test
    @Order(6)
    void theRightKeyEndsTheTurnTheEnemyWalksAShortestPathAndHitsThenThePlayerPlaysOnWhereRoughGroundCostsTwo() {
        SpriteUnit brawler = selected(), enemy = enemies()[0];
        // Stepping back to (4,4) uses one of the 2 moves. The barrel at (4,5) costs two, so with
        // one move left '9' does nothing. '3' to (5,4) then uses the last move.
        key(GameHarness.UP);
        key('9');
        assertTrue(at(brawler, 4, 4));
        key('9'); // the barrel (4,5) needs two moves: nothing happens
        GameHarness.sleep(300);
        assertTrue(at(brawler, 4, 4));
        key('3'); // (5,4), four cells from the enemy at (6,7)
        assertTrue(at(brawler, 5, 4));
        assertEquals(0, brawler.movesLeft);
        key(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(10000, () -> brawler.health < brawler.maxHealth && idle(100)), "no hit");
        // The enemy starts 1 + 3 = 4 cells from (5,4), so it walks three steps and ends next to
        // the brawler.
        assertEquals(3, Math.abs(enemy.gridX - 6) + Math.abs(enemy.gridY - 7)); // three steps,
        assertEquals(1, Math.abs(enemy.gridX - 5) + Math.abs(enemy.gridY - 4)); // next to the brawler
        // Brawler damage is 4 to 7, so at least 4 points are gone after the hit.
        assertTrue(brawler.health <= brawler.maxHealth - 4);
        // The new player turn gives the brawler its 3 moves again.
        assertEquals(3, brawler.movesLeft);
        select(8);
        key(GameHarness.UP);
        // If the enemy did not stop on (4,4), the route is (4,4) then the barrel; otherwise it is
        // (5,5) then the barrel. Either way, 1 move plus the barrel's 2 uses all 3.
        boolean left = !(enemy.gridX == 4 && enemy.gridY == 4);
        key(left ? '7' : '9');
        assertTrue(left ? at(brawler, 4, 4) : at(brawler, 5, 5));
        key(left ? '9' : '7'); // onto the barrel
        assertTrue(at(brawler, 4, 5));
        assertEquals(0, brawler.movesLeft);
    }

    @Test
    @Order(7)
    void zeroIsSpyModeWhereTheArrowsScrollTheCameraWithinTheMapUntilTheRightKey() {
        // '0' turns spy mode on, and the hint bar's colour is filled in across the top of the
        // screen.
        key('0');
        assertTrue((boolean) get("spyMode"));
        assertTrue(count(0xE99833, 0, 0, 176, 19) > 1000, "no 'Spy Mode' bar");
        int x = Menu.spriteGroup.offsetX;
        // Holding right for 1.5 seconds is enough to reach the right edge, where offsetX stops at
        // maxCamX - 166.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.sleep(1500);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.sleep(100);
        int right = Menu.spriteGroup.offsetX;
        assertTrue(right > x);
        assertEquals((int) get("maxCamX") - (176 - 10), right); // stops at the map's edge
        int y = Menu.spriteGroup.offsetY;
        GameHarness.press(GameHarness.UP);
        GameHarness.sleep(200);
        GameHarness.release(GameHarness.UP);
        assertTrue(Menu.spriteGroup.offsetY < y);
        key(GameHarness.SOFT_RIGHT);
        assertFalse((boolean) get("spyMode"));
        assertTrue(GameHarness.waitFor(1000, () -> count(0xE99833, 0, 0, 176, 19) < 100));
    }

    @Test
    @Order(8)
    void hidingTheGameShowsThePausedDialogAndTheRightKeyResumes() {
        // hideNotify is called on the loop directly and moves the battle to the paused dialog
        // (state 2, phase 3).
        fensaro.FamilyGuy.gameLoop.hideNotify(); // as when a call comes in
        assertEquals(2, (byte) get("state"));
        assertEquals(3, (byte) get("phase"));
        assertTrue(GameHarness.waitFor(1000, () -> count(0xFF9934, 25, 73, 151, 147) > 4000), "no dialog");
        key(GameHarness.FIRE); // only the right key resumes
        assertEquals(2, (byte) get("state"));
        key(GameHarness.SOFT_RIGHT);
        assertEquals(1, (byte) get("state"));
        assertEquals(0, (byte) get("phase"));
    }

    @Test
    @Order(9)
    void withQuipsOnAPortraitWithALineComesAfterHalfAMinuteIdleAndGoesAfterAFewSeconds() throws Exception {
        assertTrue(GameState.areDialoguesOn()); // the options' second switch
        Widget quip = get("quipPanel");
        assertFalse(quip.visible);
        synchronized (FamilyGuy()) {
            set("quipTime", GameCanvas2.lastFrameTime - 30500); // idle for half a minute
        }
        assertTrue(GameHarness.waitFor(2000, () -> quip.visible));
        assertTrue(GameHarness.waitFor(500, () -> count(0xFFFFFF, 40, 160, 176, 205) > 50), "no line on screen");
        long shown = System.currentTimeMillis();
        // The panel stays up for more than 2.5 seconds and is gone within 5.
        assertTrue(GameHarness.waitFor(5000, () -> !quip.visible));
        assertTrue(System.currentTimeMillis() - shown > 2500);
    }

    static int[] pixels(BufferedImage i) {
        // The 116 by 130 pixel block starting at (30,30), inside the help box, compared before and
        // after scrolling.
        return i.getRGB(30, 30, 116, 130, null, 0, 116);
    }

    /**
     * The sound widget's int at index 2, which is 7 while sound is on and 8 while it is off.
     */
    static int soundFont() {
        Widget sound = get("soundToggle");
        return sound.getInt(2);
    }

    @Test
    @Order(10)
    void theBattleMenuTogglesSoundShowsScrollingHelpAndQuitsAfterAYes() {
        key(GameHarness.SOFT_LEFT);
        // The menu opens on Undo and two ups wrap round to Sound, so the list runs Undo, Help,
        // Sound.
        key(GameHarness.UP);
        key(GameHarness.UP); // Undo, Help, Sound
        assertEquals(7, soundFont());
        key(GameHarness.FIRE);
        assertFalse(GameState.isSoundOn());
        assertEquals(8, soundFont()); // the label's colour follows
        key(GameHarness.FIRE);
        assertTrue(GameState.isSoundOn());
        assertEquals(7, soundFont());
        key(GameHarness.DOWN); // Help
        key(GameHarness.FIRE);
        assertEquals(1, (byte) get("phase"));
        assertTrue(GameHarness.waitFor(1000, () -> count(0xFFFFFF, 30, 30, 146, 160) > 300), "no help text");
        BufferedImage top = GameHarness.screen();
        // Each down scrolls the help by sliderStep, so two downs give a scroll of 2 * sliderStep.
        key(GameHarness.DOWN);
        key(GameHarness.DOWN);
        assertEquals(2 * (int) get("sliderStep"), ((MenuScreen) get("slider")).getScrollY()); // two lines down
        assertTrue(GameHarness.waitFor(500, () -> !Arrays.equals(pixels(GameHarness.screen()), pixels(top))),
                "the text did not move");
        key(GameHarness.SOFT_RIGHT);
        assertEquals(1, (byte) get("state"));
        key(GameHarness.SOFT_LEFT);
        // From Undo, one down wraps round to Quit. Fire asks the question (phase 2), the right
        // soft key answers no and the left soft key answers yes.
        key(GameHarness.DOWN); // from Undo round to Quit
        key(GameHarness.FIRE);
        assertEquals(2, (byte) get("phase")); // "Quit this battle?"
        key(GameHarness.SOFT_RIGHT); // no
        assertEquals(1, (byte) get("state"));
        key(GameHarness.SOFT_LEFT);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        key(GameHarness.SOFT_LEFT); // yes
        assertTrue(GameHarness.waitFor(15000, () -> BitmapText.getState() == MAIN_MENU), "not back at the main menu");
    }

    @Test
    @Order(11)
    void theTutorialIsPlayedToAWinWithTheKeys() throws Exception {
        enter("0111");
        SpriteUnit enemy = enemies()[0];
        // At most 15 turns: in each one, every player unit standing next to the enemy that has not
        // acted hits it, and the turn is ended while the enemy still lives.
        for (int turn = 0; turn < 15 && GameState.battle != null && selected() != null; turn++) {
            assertTrue(idle(20000));
            for (SpriteUnit u : players()) { // whoever stands next to the enemy hits it
                int dx = enemy.gridX - u.gridX, dy = enemy.gridY - u.gridY;
                if (Math.abs(dx) + Math.abs(dy) == 1 && !u.acted && enemy.health > 0) {
                    select(u.kind);
                    key(GameHarness.DOWN);
                    // The key follows the enemy's direction: '3' for +x, '7' for -x, '9' for +y
                    // and '1' for -y.
                    key(dx == 1 ? '3' : dx == -1 ? '7' : dy == 1 ? '9' : '1');
                    GameHarness.waitFor(10000, () -> idle(10) || selected() == null);
                }
            }
            if (enemy.health > 0) {
                key(GameHarness.SOFT_RIGHT);
                GameHarness.waitFor(3000, () -> selected() == null || selected().side == 1);
            }
        }
        // Winning leads to the result screen with GameState.won set.
        assertTrue(GameHarness.waitFor(15000, () -> BitmapText.getState() == RESULT), "no result screen");
        assertTrue(GameState.won);
        assertEquals(1, GameState.level);
    }
}
