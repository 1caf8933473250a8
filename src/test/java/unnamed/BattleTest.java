package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Helpers of the battle tests: reach a battle with the cheat code and read or drive Menu (GameState.battle). */
abstract class BattleTest {
    static final int MAIN_MENU = 133, LOADING = 22, RESULT = 8;

    /** Boots the game with the cheats on (plus the given properties) and waits for the main menu. */
    static void boot(String... props) throws Exception {
        // The cheats switch comes first, then the caller's key and value pairs as given.
        String[] all = new String[props.length + 2];
        all[0] = "MIDlet-Cheats-En";
        all[1] = "true";
        System.arraycopy(props, 0, all, 2, props.length);
        GameHarness.start(all);
        // the logo screens move on by themselves (a key there could also select the menu's first entry)
        assertTrue(GameHarness.waitFor(60000, () -> BitmapText.getState() == MAIN_MENU), "main menu not reached");
        GameHarness.sleep(500);
    }

    /** Types the cheat code *LLWS* in the menus and waits until the battle is playable; returns the Menu. */
    static Menu enter(String code) throws Exception {
        Menu old = GameState.battle;
        for (char c : ("*" + code + "*").toCharArray()) {
            GameHarness.tap(c);
        }
        // A new battle object (not the one from before), of class Menu exactly, whose state has
        // left 0 (loading).
        assertTrue(GameHarness.waitFor(30000, () -> GameState.battle != null && GameState.battle != old
                && GameState.battle.getClass() == Menu.class && (byte) get("state") != 0), "battle not loaded");
        return GameState.battle;
    }

    static Field field(String name) throws Exception {
        Field f = Menu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            // Checked exceptions are wrapped so waitFor lambdas can call get().
            return (T) field(name).get(GameState.battle);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(GameState.battle, value);
    }

    /** Calls one of Menu's private methods on the running battle (int and boolean arguments, units). */
    static Object call(String name, Object... args) throws Exception {
        // Matched by name and argument count only. The first match is invoked, and Method.invoke
        // unboxes Integer and Boolean arguments.
        for (Method m : Menu.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // The loop's lock is held while the private method runs.
                synchronized (FamilyGuy()) {
                    return m.invoke(GameState.battle, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The game loop object: holding its lock keeps the loop and paint still while a test changes the battle. */
    static Object FamilyGuy() {
        return fensaro.FamilyGuy.gameLoop;
    }

    static SpriteUnit selected() {
        return get("selected");
    }

    static SpriteUnit[] players() {
        return get("playerUnits");
    }

    static SpriteUnit[] enemies() {
        return get("enemyUnits");
    }

    static SpriteUnit unit(SpriteUnit[] side, int kind) {
        for (SpriteUnit u : side) {
            if (u.kind == kind) {
                return u;
            }
        }
        throw new AssertionError("no unit of kind " + kind);
    }

    /** Presses right until the unit of this kind is the selected one. */
    static SpriteUnit select(int kind) {
        // At most 8 presses of right, which steps the selection through the units.
        for (int i = 0; i < 8 && selected().kind != kind; i++) {
            key(GameHarness.RIGHT);
        }
        assertTrue(selected().kind == kind, "kind " + kind + " not selectable");
        return selected();
    }

    /** A key as a user presses it, then time for the game to handle it. */
    static void key(int code) {
        GameHarness.tap(code);
        GameHarness.sleep(100);
    }

    /** Waits until the battle is back at the player's idle turn (no walk, shot or action running). */
    static boolean idle(long ms) {
        return GameHarness.waitFor(ms, () -> GameState.battle != null && (byte) get("turnMode") == 4
                && !(boolean) get("actionPending") && selected() != null && selected().side == 0);
    }

    /** Puts a unit on a cell, as if it had walked there (test setup where walking would be slow or random). */
    static void place(SpriteUnit u, int x, int y) throws Exception {
        synchronized (FamilyGuy()) {
            u.setGrid(x, y);
            // The sprite's screen position and depth are set with the grid cell, or it would still
            // be drawn at the old place.
            u.setPosition((int) call("unitScreenX", u, x, y), (int) call("unitScreenY", u, x, y));
            call("setDepth", u, x, y);
        }
    }

    /** Quits the battle through its menu (from "Undo" down round to "Quit", then yes) back to the main menu. */
    static void quit() {
        // Menu, down from Undo round to Quit, confirm, then yes.
        key(GameHarness.SOFT_LEFT);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        key(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(15000, () -> BitmapText.getState() == MAIN_MENU), "main menu not reached");
        GameHarness.sleep(500);
    }

    /** The sound slot SoundManager last started on the phone's player. */
    static int playing() throws Exception {
        // playingSlot is private in SoundManager and is read by reflection.
        Field f = SoundManager.class.getDeclaredField("playingSlot");
        f.setAccessible(true);
        return (int) f.get(null);
    }
}
