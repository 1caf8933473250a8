/*
 * Checks the battle's rules on level 6 by calling Menu's private methods through BattleTest.call,
 * while holding the game loop's lock so that the running loop cannot move units between a test's
 * setup and its check. @BeforeAll boots once, enters the level, switches the sound off and stores
 * the units it looks up by kind in static fields that every test shares and repositions with
 * setGrid. Before each call a test sets Menu fields such as selected and target. Helpers turn the
 * results into sets: cells as "x,y" strings, or health changes, so a whole range can be compared
 * in one assert. The last two tests check SpriteGroup removal and SoundManager apart from the
 * battle rules.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.microedition.media.Player;

/**
 * The rules the battle jobs rest on, checked on a loaded battle (level 6, the leader's hall: long walls, fences, a
 * pillar, a barrel; the dodging ally) by calling Menu's own methods while the game loop is held still.
 */
class BattleRulesTest extends BattleTest {
    static SpriteUnit leader, medic, brawler, gunner, dodger, boss, enemyGunner, enemyMedic, enemyBrawler;

    @BeforeAll
    static void battle() throws Exception {
        boot();
        enter("0614"); // level 6, world 1, ally 4 = kind 3 (melee, dodges)
        assertTrue(idle(10000));
        // toggleSound only flips the setting, so it is called only when the sound is on.
        if (GameState.isSoundOn()) {
            GameState.toggleSound(); // every shot plays a sound: quiet makes the many rolls below quick
        }
        leader = unit(players(), 12);
        medic = unit(players(), 10);
        brawler = unit(players(), 8);
        gunner = unit(players(), 9);
        dodger = unit(players(), 3);
        boss = unit(enemies(), 11);
        enemyGunner = unit(enemies(), 6);
        enemyMedic = unit(enemies(), 7);
        enemyBrawler = unit(enemies(), 5);
    }

    static Set<String> cells(String... c) {
        return new HashSet<>(Arrays.asList(c));
    }

    /**
     * Moves the unit to (x,y), makes it the selected one and runs computeReach with this number of
     * moves. The reachable cells come back as "x,y" strings. The lock covers all three steps, so
     * the loop cannot change the selection in between.
     */
    static Set<String> reach(SpriteUnit u, int x, int y, int moves) throws Exception {
        synchronized (FamilyGuy()) {
            u.setGrid(x, y);
            set("selected", u);
            call("computeReach", moves, 1, 1, false);
            Set<String> found = new HashSet<>();
            for (int[] c : (int[][]) get("reachable")) {
                found.add(c[0] + "," + c[1]);
            }
            return found;
        }
    }

    @Test
    void reachStopsAtWallsFencesPillarsAndUnitsAndRoughGroundCostsTwo() throws Exception {
        // From (7,4) with one move, only the left and right cells are open.
        assertEquals(cells("6,4", "8,4"), reach(brawler, 7, 4, 1)); // long wall (7,3) above, fence (7,5) below
        assertEquals(cells("1,7", "2,6"), reach(brawler, 2, 7, 1)); // pillar (2,8), long wall (3,7)
        // With one move only (5,9) is open. With two moves the barrel cell (6,10), which costs
        // two, can also be reached.
        assertEquals(cells("5,9"), reach(brawler, 6, 9, 1)); // units at (6,8) (7,9); the barrel (6,10) needs two
        assertTrue(reach(brawler, 6, 9, 2).contains("6,10"));
    }

    @Test
    void theEnemyFindsOnlyShortestPathsAroundUnits() throws Exception {
        synchronized (FamilyGuy()) {
            // The brawler is put next to the boss, so the boss's cell (9,7) cannot be used as a
            // way to the brawler's cell (8,7).
            brawler.setGrid(8, 7); // next to the boss at (9,7); the enemy brawler stands at (9,9)
            set("selected", enemyBrawler);
            set("target", brawler);
            // Searches from the enemy brawler's cell (9,9) to (8,7) with one more than the unit's
            // moves left. Only the two three-step routes that avoid (9,7) may be returned.
            call("findPaths", 9, 9, 8, 7, 2, enemyBrawler.movesLeft + 1, 0, null);
            int[][][] paths = get("foundPaths");
            assertEquals(2, paths.length); // (9,8)(8,8)(8,7) and (8,9)(8,8)(8,7); (9,7) is taken
            for (int[][] p : paths) {
                assertEquals(3, p.length);
                assertEquals("8,7", p[2][0] + "," + p[2][1]);
            }
        }
    }

    /**
     * Puts the shooter and the target on these cells, selects the shooter and asks hasClearLine
     * whether a shot from (x,y) reaches (gx,gy).
     */
    static boolean clear(SpriteUnit shooter, int x, int y, SpriteUnit goal, int gx, int gy) throws Exception {
        synchronized (FamilyGuy()) {
            shooter.setGrid(x, y);
            goal.setGrid(gx, gy);
            set("selected", shooter);
            return (boolean) call("hasClearLine", x, y, gx, gy, goal);
        }
    }

    @Test
    void aShotNeedsAStraightFreeLineInRangeAndWallsOrBarrelsMayDeflectIt() throws Exception {
        // Three cells up the same column, with nothing in between, is in range.
        assertTrue(clear(enemyGunner, 6, 8, brawler, 6, 5));
        assertFalse(clear(enemyGunner, 6, 8, brawler, 6, 3)); // five cells: out of range
        assertFalse(clear(enemyGunner, 6, 8, brawler, 5, 5)); // not on a line
        assertFalse(clear(enemyGunner, 2, 10, brawler, 2, 6)); // the pillar (2,8)
        assertFalse(clear(enemyGunner, 7, 6, brawler, 7, 10)); // the medic at (7,9)
        // isObstructed is about cover, not blocking: a long wall or a barrel between shooter and
        // target makes it true and stores the covering cell in the target's hitX and hitY. The
        // pillar and the unit above make hasClearLine false instead.
        synchronized (FamilyGuy()) {
            enemyGunner.setGrid(2, 7);
            brawler.setGrid(4, 7);
            assertTrue((boolean) call("isObstructed", enemyGunner, brawler)); // long wall (3,7)
            assertEquals("3,7", brawler.hitX + "," + brawler.hitY);
            enemyGunner.setGrid(5, 10);
            brawler.setGrid(7, 10);
            assertTrue((boolean) call("isObstructed", enemyGunner, brawler)); // barrel (6,10)
            enemyGunner.setGrid(6, 8);
            brawler.setGrid(6, 5);
            assertFalse((boolean) call("isObstructed", enemyGunner, brawler));
        }
    }

    /** One action's roll by resolveAction: the target's health change (it is then healed back). */
    static int roll(SpriteUnit actor, int mode, SpriteUnit goal, boolean obstructed) throws Exception {
        // The target is set ten points below its maximum so that heals of up to 8 are not cut by
        // the cap. deflected is cleared so an earlier roll cannot carry over. Any spark sprite is
        // taken out of the group and the field set to null, so repeated rolls do not pile sprites
        // up. The target goes back to full health after each roll.
        synchronized (FamilyGuy()) {
            actor.actionMode = (byte) mode;
            set("selected", actor);
            set("target", goal);
            int before = goal.maxHealth - 10;
            goal.health = before;
            goal.obstructed = obstructed;
            goal.deflected = false;
            call("resolveAction");
            Sprite spark = get("sparkEffect");
            if (spark != null) {
                Menu.spriteGroup.remove(spark);
                set("sparkEffect", null);
            }
            int change = goal.health - before;
            goal.health = goal.maxHealth;
            return change;
        }
    }

    /**
     * The distinct health changes over 200 rolls. With ranges of four values, that many rolls are
     * expected to show every value, so the set can be compared with a whole range.
     */
    static Set<Integer> rolls(SpriteUnit actor, int mode, SpriteUnit goal, boolean obstructed) throws Exception {
        Set<Integer> seen = new HashSet<>();
        synchronized (FamilyGuy()) {
            for (int i = 0; i < 200; i++) {
                seen.add(roll(actor, mode, goal, obstructed));
            }
        }
        return seen;
    }

    /**
     * Both ends are included: range(-7, -4) is {-7, -6, -5, -4}.
     */
    static Set<Integer> range(int from, int to) {
        Set<Integer> r = new HashSet<>();
        for (int i = from; i <= to; i++) {
            r.add(i);
        }
        return r;
    }

    @Test
    void damageAndHealRollsStayWithinTheUnitsStats() throws Exception {
        assertEquals(range(-7, -4), rolls(brawler, 0, enemyBrawler, false)); // kind 5/8: 4..7
        assertEquals(range(-6, -3), rolls(gunner, 0, enemyBrawler, false)); // kind 6/9: 3..6
        assertEquals(range(4, 7), rolls(medic, 0, brawler, false)); // kind 7/10: heals 4..7
        // The leader's actionMode picks the action: 0 hits, 1 shoots and 2 heals, each with its
        // own range.
        assertEquals(range(-9, -6), rolls(leader, 0, enemyBrawler, false)); // leader: hits 6..9,
        assertEquals(range(-6, -3), rolls(leader, 1, enemyBrawler, false)); // shoots 3..6,
        assertEquals(range(5, 8), rolls(leader, 2, brawler, false)); // heals 5..8
        synchronized (FamilyGuy()) {
            // The last roll left the leader selected in heal mode with the brawler as target, so
            // one more resolveAction heals it. One point down plus a heal of 5 to 8 is capped at
            // maxHealth.
            brawler.health = brawler.maxHealth - 1;
            call("resolveAction"); // the leader heals again: no more than the maximum
            assertEquals(brawler.maxHealth, brawler.health);
        }
    }

    @Test
    void coverDeflectsHalfTheShotsAndTheAllyDodges() throws Exception {
        // Under cover some shots are deflected and give 0; the rest keep the gunner's normal 3 to
        // 6.
        Set<Integer> covered = rolls(gunner, 0, enemyBrawler, true);
        assertTrue(covered.contains(0));
        assertEquals(range(-6, -3), withoutZero(covered));
        assertTrue(rolls(enemyBrawler, 0, dodger, false).contains(0)); // "Dodge"
        // The boss's shot at the dodging ally through cover must land at least once, and every
        // landed hit stays within 3 to 6.
        Set<Integer> bossHits = withoutZero(rolls(boss, 1, dodger, true)); // the boss's shot through cover
        assertTrue(!bossHits.isEmpty() && range(-6, -3).containsAll(bossHits), bossHits.toString());
    }

    /** checkBattleEnd after an action on this target, with these units left; the game's progress is put back. */
    static String end(SpriteUnit goal, SpriteUnit[] left) throws Exception {
        // Saves both unit arrays and the level, opponent and joiningAlly values, puts the given
        // array in place of the target's side and runs checkBattleEnd. The result is read as "won"
        // or "lost" from GameState.won, or "on" if the battle did not end. Everything saved is
        // then restored, so later calls start from the same battle.
        synchronized (FamilyGuy()) {
            SpriteUnit[] p = players(), e = enemies();
            int level = GameState.level, weapon = GameState.opponent, last = GameState.joiningAlly;
            set(goal.side == 0 ? "playerUnits" : "enemyUnits", left);
            set("target", goal);
            boolean ended = (boolean) call("checkBattleEnd");
            String result = ended ? (GameState.won ? "won" : "lost") : "on";
            set("playerUnits", p);
            set("enemyUnits", e);
            GameState.level = level;
            GameState.opponent = weapon;
            GameState.joiningAlly = last;
            return result;
        }
    }

    @Test
    void aSideLosesWithoutUnitsLeaderOrFightersOrWhenOnlyACapturedUnitIsLeft() throws Exception {
        // A side loses when no units are left, when its leader (kind 12 or 11) has no health, when
        // only the medic is left, or when only a captured unit is left.
        assertEquals("on", end(enemyBrawler, enemies()));
        assertEquals("won", end(enemyBrawler, new SpriteUnit[0]));
        boss.health = 0;
        assertEquals("won", end(boss, enemies()));
        boss.health = boss.maxHealth;
        assertEquals("won", end(enemyBrawler, new SpriteUnit[] {enemyMedic}));
        enemyGunner.captured = true;
        assertEquals("won", end(enemyBrawler, new SpriteUnit[] {enemyGunner}));
        enemyGunner.captured = false;
        assertEquals("on", end(brawler, players()));
        leader.health = 0;
        assertEquals("lost", end(leader, players()));
        leader.health = leader.maxHealth;
        assertEquals("lost", end(brawler, new SpriteUnit[] {medic}));
    }

    /**
     * Removes 0 from the given set and returns that same set, so the caller's set is changed too.
     */
    static Set<Integer> withoutZero(Set<Integer> s) {
        s.remove(0);
        return s;
    }

    @Test
    void eachLeaderQuipComesFromItsMoodsOwnTexts() {
        // For kind 11 each mood has its own block of quip ids, placed one after another from
        // leaderQuipBase. Mood 1's block starts at leaderQuipBase + leaderQuipCount0, and so on;
        // 60 picks per mood must all land in that mood's block.
        int from = Constants.leaderQuipBase;
        int[] sizes = {Constants.leaderQuipCount0, Constants.leaderQuipCount1, Constants.leaderQuipCount2, Constants.leaderQuipCount3, Constants.leaderQuipCount4};
        for (byte mood = 0; mood < 5; mood++) {
            for (int i = 0; i < 60; i++) {
                int id = GameState.pickQuip((byte) 11, mood);
                assertTrue(id >= from && id < from + sizes[mood], "mood " + mood + ": text " + id);
            }
            from += sizes[mood];
        }
    }

    @Test
    void removingASpriteThatIsNotInTheGroupKeepsTheGroup() {
        // Removing a sprite that is not there must leave count unchanged, both in an empty group
        // and in a group that holds two others.
        SpriteGroup group = new SpriteGroup(2);
        group.remove(medic.frontSprite); // empty
        assertEquals(0, group.count);
        group.add(leader.frontSprite);
        group.add(brawler.frontSprite);
        group.remove(medic.frontSprite);
        assertEquals(2, group.count);
        assertTrue(group.contains(leader.frontSprite) && group.contains(brawler.frontSprite));
    }

    /**
     * SoundManager's private static fields are read and set by reflection.
     */
    static Field sound(String name) throws Exception {
        Field f = SoundManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void aSoundEffectDoesNotCutOffTheRunningTuneNorFreeItsSlot() throws Exception {
        boolean[] closed = {false};
        // A Player proxy that records whether close is called and reports state 400 from getState;
        // every other method returns null.
        Object tune = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    closed[0] |= method.getName().equals("close");
                    return method.getName().equals("getState") ? 400 : null; // STARTED
                });
        // The proxy takes the place of the background tune's player, and that slot is marked as
        // playing and active.
        Object[] players = (Object[]) sound("players").get(null);
        int bgm = GameState.bgmHandle;
        Object before = players[bgm];
        players[bgm] = tune;
        sound("playingSlot").set(null, bgm);
        SoundManager.activeSlot = bgm;
        SoundManager.enable();
        try {
            // Starting a sound effect while this tune runs returns false and leaves activeSlot,
            // the player and its open state unchanged.
            assertFalse(SoundManager.play(GameState.moveSound)); // the tune has no restart flag
            assertEquals(bgm, SoundManager.activeSlot);
            assertTrue(players[bgm] == tune && !closed[0], "the running tune was released");
        } finally {
            // The real player and an empty playingSlot (-1) are put back even when an assert
            // fails, so later tests are not left with the proxy.
            players[bgm] = before;
            sound("playingSlot").set(null, -1);
        }
        boolean[] ran = {false};
        // The check only shows that running the task led to the worker's body running.
        new SoundTimerTask(new Thread(() -> ran[0] = true)).run();
        assertTrue(ran[0], "the timer task did not run its worker");
    }
}
