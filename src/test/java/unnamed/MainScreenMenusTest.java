package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameHarness.*;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

import fensaro.FamilyGuy;

/** The menu screens' jobs walked in order, as a new player would, in one emulator (cheats off). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainScreenMenusTest {
    static final int MENU = 133, HELP = 138, OPTIONS = 146, MAP = 134, LOADING = 22, RESULT = 8, QUIT = 20;
    static final int WHITE = 0xFFFFFF;
    static MIDlet game;
    /**
     * After the restart in the quit-and-restart test the game's classes are new; stat must use
     * this loader, since direct references still read the old classes' statics.
     */
    static ClassLoader loader = MainScreenMenusTest.class.getClassLoader(); // the game's, new after a restart
    static int[] optionsBothOff;

    // ---- helpers shared with MainScreenCheatsTest

    /** A static of the running game: a field, or the result of a method without arguments. */
    static Object stat(String cls, String name) {
        try {
            // The class is initialised if it is not yet, so its statics hold values when read.
            Class<?> c = Class.forName("unnamed." + cls, true, loader);
            // a method handle: Method.invoke would define accessor classes in MicroEmulator's class loader, which fails
            return name.endsWith("()") ? MethodHandles.publicLookup().unreflect(
                    c.getMethod(name.substring(0, name.length() - 2))).invoke() : c.getField(name).get(null);
        } catch (Throwable e) {
            // MethodHandle.invoke declares Throwable, so everything is turned into an assertion
            // failure.
            throw new AssertionError(e);
        }
    }

    static int state() {
        return (Integer) stat("BitmapText", "getState()");
    }

    /** The menu screen's selected item (its own field). */
    static int selection() {
        try {
            Object screen = stat("GameState", "menuScreen");
            // getDeclaredField looks only at the screen's own runtime class, not its superclasses.
            java.lang.reflect.Field f = screen.getClass().getDeclaredField("selection");
            f.setAccessible(true);
            return f.getInt(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Steps to an item with DOWN/UP (RIGHT/LEFT in the map and the ally pick); a held key may step twice. */
    static void steer(int item) {
        boolean across = state() == MAP || state() == 7;
        // At most 12 taps, so a selection that never reaches the item fails the assertion instead
        // of looping.
        for (int i = 0; i < 12 && selection() != item; i++) {
            int was = selection();
            tap(was < item ? (across ? RIGHT : DOWN) : (across ? LEFT : UP));
            // A timeout here is ignored; the next round taps again.
            waitFor(3000, () -> selection() != was);
        }
        // The pause lets a second step from a held key show before the check.
        sleep(500);
        assertEquals(item, selection(), "item not reached");
    }

    static void choose(int item, int next) {
        steer(item);
        go(FIRE, next);
    }

    static void await(int s) {
        assertTrue(waitFor(20000, () -> state() == s), "expected state " + s + ", is " + state());
        sleep(300); // the "on enter" frames and the selection pulse settle
    }

    static void go(int key, int s) {
        tap(key);
        await(s);
    }

    static void type(String keys) {
        // Each character is sent as its own key code, as the emulator's digits, '*' and '#' are.
        for (char c : keys.toCharArray()) tap(c);
    }

    /** Starts the game and skips the intro screens with FIRE, as BootTest did. */
    static MIDlet boot(String... props) throws Exception {
        MIDlet m = start(props);
        boot2(m);
        return m;
    }

    static int[] region(int x, int y, int w, int h) {
        BufferedImage s = screen();
        return s.getRGB(x, y, w, h, null, 0, w);
    }

    /** Pixels of about one colour (the display rounds) in a region: the font's glyphs are white, so text is readable. */
    static long count(int rgb, int x, int y, int w, int h) {
        return Arrays.stream(region(x, y, w, h)).filter(c -> near(c, rgb)).count();
    }

    static boolean near(int c, int rgb) {
        // The sum of the three channel differences must stay below 12: 0xFCFCFC is near white
        // (3+3+3=9), 0xF8F8F8 is not (7+7+7=21).
        return Math.abs((c >> 16 & 255) - (rgb >> 16 & 255)) + Math.abs((c >> 8 & 255) - (rgb >> 8 & 255))
                + Math.abs((c & 255) - (rgb & 255)) < 12;
    }

    /** Text written on a bar: most rows holding white glyph pixels are mostly of that bar's colour. */
    static boolean onBar(int bar, int x, int y, int w, int h) {
        int[] p = region(x, y, w, h);
        int rows = 0, barRows = 0;
        for (int r = 0; r < h; r++) {
            int white = 0, barred = 0;
            for (int c = 0; c < w; c++) {
                if (near(p[r * w + c], WHITE)) white++;
                else if (near(p[r * w + c], bar)) barred++;
            }
            if (white > 0) rows++;
            // A row counts as barred when more than half its pixels are of the bar's colour, more
            // than 88 of 176.
            if (white > 0 && barred > w / 2) barRows++;
        }
        // At least half the text rows must be barred; with no white at all the result is false.
        return rows > 0 && 2 * barRows >= rows;
    }

    /** The battle reached: GameState.battle is a Menu and the current screen. */
    static void assertBattle() {
        assertTrue(waitFor(20000, () -> GameState.battle != null && FamilyGuy.gameLoop.screen == GameState.battle),
                "battle not reached; state " + state());
    }

    /**
     * Ends the running battle as Menu does once it is decided (GameState.recordBattleResult, then a MainScreen(false)):
     * with levelCheat the battle still needs an action first, which cannot be done quickly by keys yet.
     */
    static void endBattle(boolean won, boolean allyFell, int next) {
        assertBattle();
        // The result is ignored; the fixed pause that follows covers the rest.
        waitFor(20000, () -> GameState.menuScreen == null); // Menu has freed the menus: its loading is over
        sleep(1000);
        // The result is recorded on the display's serial queue, in turn with the game's own events
        // and paints.
        Display.getDisplay(game).callSerially(() -> {
            GameState.recordBattleResult(won, allyFell);
            // menuScreen is set before nextScreen, so the new screen is in place when the loop
            // switches to it.
            GameState.menuScreen = new MainScreen(false);
            FamilyGuy.gameLoop.nextScreen = GameState.menuScreen;
        });
        await(next);
    }

    // ---- the jobs

    @Test
    @Order(1)
    void startShowsEachIntroScreenAndAKeySkipsIt() throws Exception {
        game = start();
        assertEquals("1.0.0", game.getAppProperty("MIDlet-Version"));
        // Logo 1 is state 1; the long wait below covers its slow start.
        assertTrue(waitFor(20000, () -> state() == 1), "logo 1 not shown; state " + state());
        // logo 1 loads the sounds on its first frames (slow here), so its 4 s may be over when it is painted
        assertTrue(waitFor(60000, () -> state() == 2), "logo 1 does not end; state " + state());
        int[] before = null;
        for (int s = 2; s <= 3; s++) { // logo 2, logo 3: a key skips each long before its 3.5 s
            final int logo = s;
            assertTrue(waitFor(5000, () -> state() == logo && !BitmapText.isStateStarting()), "logo " + logo + " not shown");
            long shown = System.currentTimeMillis(); // entered, and keys count from now on
            sleep(150);
            // On the first logo before is null, so only content is checked; logo 3 must differ
            // from logo 2.
            int[] now = region(0, 0, 176, 220);
            assertTrue(screenHasContent() && !Arrays.equals(before, now), "logo " + logo + " is not shown");
            before = now;
            tap(FIRE);
            assertTrue(waitFor(3000, () -> state() == logo + 1), "no next screen after logo " + logo);
            // Measured from the moment the logo was entered, so a slow poll cannot pass for a
            // skip.
            assertTrue(System.currentTimeMillis() - shown < 3000, "a key did not skip logo " + logo);
        }
        sleep(300); // state 4 holds the version screen
        assertEquals("Version: 1.0.0", Widget.label);
        assertTrue(count(WHITE, 0, 170, 176, 50) > 30, "the version line is not readable");
        go(FIRE, MENU);
        assertTrue(count(WHITE, 0, 30, 176, 80) > 200, "the main menu items are not readable");
        assertTrue(onBar(0, 40, 120, 136, 80), "the footer text is not on its black bar");
    }

    @Test
    @Order(2)
    void mainMenuMovesTheSelectionWithoutTracesAndBackAsksToQuit() {
        int[] list = region(0, 30, 176, 90);
        steer(1);
        assertFalse(Arrays.equals(list, region(0, 30, 176, 90)), "the selection is not shown moving");
        steer(0);
        // The wait lets the old arrows clear; the assertion below gives the message if they never
        // do.
        waitFor(3000, () -> Arrays.equals(list, region(0, 30, 176, 90)));
        assertArrayEquals(list, region(0, 30, 176, 90), "the old selection arrows stay on screen");
        go(SOFT_RIGHT, QUIT);
        assertTrue(count(WHITE, 0, 0, 176, 200) > 30, "the quit question is not readable");
        go(SOFT_RIGHT, MENU); // No
        choose(1, HELP); // without saved progress the second item is Help: Continue is absent
        go(SOFT_RIGHT, MENU);
    }

    @Test
    @Order(3)
    void helpShowsItsPagesScrollsTheLongOneAndAboutShowsTheVersion() {
        choose(1, HELP);
        assertTrue(onBar(0xE99833, 0, 0, 176, 30), "the title is not on its orange bar");
        go(FIRE, 139); // how to play: three pages, then back to the help menu
        go(FIRE, 140);
        go(FIRE, 13);
        go(FIRE, HELP);
        choose(1, 142); // controls: longer than its box
        assertTrue(GameState.arrowSprites[2].visible && !GameState.arrowSprites[3].visible, "only the down arrow belongs at the top");
        int[] top = region(0, 10, 176, 150);
        // At most 20 DOWN taps; the wait below fails if the end is not reached.
        for (int i = 0; i < 20 && GameState.arrowSprites[2].visible; i++) tap(DOWN);
        assertTrue(waitFor(3000, () -> !GameState.arrowSprites[2].visible), "the end of the text is never reached");
        assertTrue(GameState.arrowSprites[3].visible, "no up arrow after scrolling down");
        assertFalse(Arrays.equals(top, region(0, 10, 176, 150)), "the text did not scroll");
        go(SOFT_RIGHT, HELP);
        for (int page = 143; page <= 145; page++) {
            // Pages 143 to 145 are help items 2 to 4.
            choose(page - 141, page);
            assertFalse(GameState.arrowSprites[2].visible, "page " + page + " fits its box, yet shows a down arrow");
            assertTrue(count(WHITE, 0, 10, 176, 150) > 100, "page " + page + " is not readable");
            if (page == 145) {
                assertEquals("VERSION 1.0.0", Widget.label);
                int[] about = region(0, 10, 176, 150);
                Widget.addLabel(null, "another label"); // a second label keeps its own text
                sleep(500);
                assertArrayEquals(about, region(0, 10, 176, 150), "the version line shows another label's text");
            }
            go(SOFT_RIGHT, HELP);
        }
        go(SOFT_RIGHT, MENU);
    }

    @Test
    @Order(4)
    void optionsToggleSoundAndDialogues() {
        choose(2, OPTIONS);
        int[] items = region(0, 30, 176, 40);
        assertTrue(GameState.isSoundOn() && GameState.areDialoguesOn());
        tap(FIRE);
        assertTrue(waitFor(3000, () -> !GameState.isSoundOn()), "sound still on");
        sleep(500);
        assertFalse(Arrays.equals(items, region(0, 30, 176, 40)), "the sound label did not change");
        choose(1, OPTIONS);
        assertTrue(waitFor(3000, () -> !GameState.areDialoguesOn()), "dialogues still on");
        steer(0);
        // Kept for the restart test, which expects the same pixels once both options are loaded
        // Off.
        optionsBothOff = region(0, 30, 176, 40);
        go(SOFT_RIGHT, MENU);
    }

    /** New game from the main menu to the map; the opponent picked, then the loading screen and the battle. */
    static void newGame(int opponent) {
        go(FIRE, 139);
        go(FIRE, 140);
        go(FIRE, 13);
        go(FIRE, MAP);
        choose(opponent, LOADING);
        assertEquals(opponent, GameState.opponent);
        assertBattle();
    }

    @Test
    @Order(5)
    void newGameLeadsThroughTheStoryAndTheMapToTheBattle() {
        go(FIRE, 139);
        go(FIRE, 140);
        go(FIRE, 13);
        go(FIRE, MAP);
        int[] map = region(0, 0, 176, 220);
        steer(1);
        assertFalse(Arrays.equals(map, region(0, 0, 176, 220)), "RIGHT did not choose another opponent");
        tap(FIRE);
        assertTrue(waitFor(10000, () -> count(0xFF9934, 0, 0, 176, 220) > 1000 && count(0xFF0000, 0, 100, 176, 40) > 0),
                "no loading box with a progress bar");
        assertEquals(1, GameState.opponent);
        assertBattle();
    }

    @Test
    @Order(6)
    void resultScreensOfALostAndAWonBattle() {
        endBattle(false, false, RESULT);
        assertFalse(GameState.won);
        assertTrue(count(WHITE, 0, 0, 176, 70) > 50, "no quip in the top third");
        assertTrue(onBar(0xE99833, 0, 85, 176, 27), "the result is not written on its orange bar");
        int[] lost = region(0, 70, 176, 80);
        go(FIRE, LOADING); // Try Again: the same opponent, straight to the battle
        endBattle(true, false, RESULT);
        assertEquals(1, GameState.level);
        assertFalse(Arrays.equals(lost, region(0, 70, 176, 80)), "the won screen reads like the lost one");
        choose(1, MENU);
    }

    @Test
    @Order(7)
    void newGameWithProgressWarnsFirst() {
        go(FIRE, 19);
        go(SOFT_RIGHT, MENU); // No keeps the progress
        assertFalse(GameState.isReset());
        go(FIRE, 19);
        go(FIRE, 139); // Yes starts over
        assertTrue(GameState.isReset());
        assertEquals(0, GameState.level);
        go(SOFT_RIGHT, MENU);
        choose(1, HELP); // Continue is gone again
        go(SOFT_RIGHT, MENU);
    }

    @Test
    @Order(8)
    void quitEndsTheGameAndARestartContinuesWithTheSavedChoices() throws Exception {
        newGame(2); // some progress: opponent 2 beaten once
        endBattle(true, false, RESULT);
        choose(1, MENU);
        choose(4, QUIT); // the last of five items
        go(FIRE, 23);
        assertTrue(count(WHITE, 0, 0, 176, 200) > 30, "the goodbye text is not readable");
        // Pressed without a release: the MIDlet is gone before a release could be delivered.
        press(FIRE); // the MIDlet ends at once
        assertTrue(waitFor(5000, () -> FamilyGuy.gameLoop == null), "the game loop still runs");
        assertTrue(waitFor(5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof FamilyGuy)), "the game is still shown");

        MIDlet again = start(); // fresh classes, the same record store "FG"
        loader = again.getClass().getClassLoader();
        boot2(again);
        // Read through stat, since GameState here would be the classes from before the restart.
        assertEquals(false, stat("GameState", "isSoundOn()"));
        assertEquals(false, stat("GameState", "areDialoguesOn()"));
        choose(3, OPTIONS);
        assertArrayEquals(optionsBothOff, region(0, 30, 176, 40), "the options do not read Off after the restart");
        go(SOFT_RIGHT, MENU);
        choose(1, LOADING); // Continue: the saved opponent, no ally yet, so straight to its next battle
        assertEquals(1, stat("GameState", "level"));
        assertEquals(2, stat("GameState", "opponent"));
        assertTrue(waitFor(10000, () -> {
            Object battle = stat("GameState", "battle");
            return battle != null && battle.getClass().getSimpleName().equals("Menu");
        }), "the battle was not reached after Continue");
    }

    @Test
    @Order(9)
    void aFailedReadOfTheSaveStoreSpoilsNoLaterRead() {
        // A store of its own, so the game's "FG" store is left as it is.
        RecordFile store = RecordFile.openStore("reads", true);
        store.appendEmptyRecord(0, 0);
        store.writeByte(0, (byte) 5);
        // Reading a record that does not exist gives 0; the read of record 0 after it must still
        // work.
        assertEquals(0, store.readByte(3)); // no such record
        assertEquals(5, store.readByte(0));
        store.closeStore();
    }

    static void boot2(MIDlet m) {
        game = m;
        // Each round taps FIRE and waits up to 340 ms for MENU, until 90 s have passed.
        assertTrue(waitFor(90000, () -> {
            if (state() == MENU) return true;
            tap(FIRE);
            return waitFor(340, () -> state() == MENU);
        }), "main menu not reached; state " + state());
        sleep(300);
    }
}
