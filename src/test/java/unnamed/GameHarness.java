package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/**
 * Runs a MIDlet (by default the game) in MicroEmulator without a window, wired as org.microemu.app.Headless.
 * MicroEmulator keeps its state in statics: start once per JVM (Surefire forks one JVM per test class).
 */
public final class GameHarness {
    /** Key codes of MicroEmulator's default device; the digits, '*' and '#' are their characters. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    /**
     * Written on MicroEmulator's event thread and read on the test thread; volatile makes each new
     * copy visible there.
     */
    private static volatile BufferedImage screen;

    private GameHarness() {
    }

    /** Starts fensaro.FamilyGuy with the game's properties, changed or added by pairs like "levelCheat", "Win". */
    public static MIDlet start(String... props) throws Exception {
        return startMIDlet("fensaro.FamilyGuy", props);
    }

    /** Starts a MIDlet class; its app properties come from a temporary .jad passed as --propertiesjad. */
    public static MIDlet startMIDlet(String midletClass, String... props) throws Exception {
        // Insertion order sets the order of the .jad lines; a pair with a key already present
        // replaces its value in place.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("MIDlet-1", "Family Guy,," + midletClass);
        p.put("MIDlet-Name", "Family Guy");
        p.put("MIDlet-Vendor", "fensaro");
        p.put("MIDlet-Version", "1.0.0");
        p.put("MIDlet-Sound-En", "true");
        p.put("MIDlet-Sound-Def", "true");
        p.put("MIDlet-Cheats-En", "false");
        // A trailing key without a value is dropped: "a", "b", "c" sets only a=b.
        for (int i = 0; i + 1 < props.length; i += 2) {
            p.put(props[i], props[i + 1]);
        }
        StringBuilder jad = new StringBuilder();
        p.forEach((k, v) -> jad.append(k).append(": ").append(v).append('\n'));
        File jadFile = File.createTempFile("harness", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));

        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return DISPLAY; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public boolean platformRequest(String url) { return false; }
            public InputStream getResourceAsStream(String name) {
                // Resources come through the current MIDlet's class, so after a restart they load
                // through its new class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
        };
        // Each finished paint (on MicroEmulator's event thread) leaves a copy of the screen.
        DISPLAY.addDisplayRepaintListener(image -> {
            BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
            // A copy, so later paints into the emulator's buffer do not change a screen already
            // handed out.
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(src, 0, 0, null);
            screen = copy;
        });
        // A second start in the same JVM is a restart: the record stores are kept, and MicroEmulator's own class
        // loader loads the MIDlet's classes afresh (new statics; reach them through the MIDlet's class loader).
        RecordStoreManager kept = MIDletBridge.getMicroEmulator() instanceof Common
                ? ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager() : null;
        Common common = new Common(context);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader", midletClass,
                "--propertiesjad", jadFile.getAbsolutePath()));
        if (kept != null) args.remove("--usesystemclassloader");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        // Put back only after initParams, so the restarted MIDlet reads the records written before
        // the restart.
        if (kept != null) common.setRecordStoreManager(kept);
        common.initMIDlet(true); // runs the constructor and startApp() here; errors are only logged
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Compared by name: after a restart the class comes from another class loader, and a
        // failed start leaves no MIDlet or another one current.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start (see the log)");
        }
        return midlet;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    /** Presses and releases a key, leaving the game's loop time to see each. */
    public static void tap(int key) {
        press(key);
        // Each pause lets the game's loop see the press and the release as separate events.
        sleep(80);
        release(key);
        sleep(80);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Polls the condition every 20 ms: true as soon as it holds, false after timeoutMs. */
    public static boolean waitFor(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tried before any timeout check, so a condition already true returns
        // true even with a timeout of 0.
        while (!condition.getAsBoolean()) {
            // The last check may come up to 20 ms plus one evaluation after the deadline.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** The screen as last painted, after flushing pending repaints; null before the first paint. */
    public static BufferedImage screen() {
        // Flushing first means the copy reflects every repaint requested so far.
        display().serviceRepaints();
        return screen;
    }

    /** The colour at (x, y) as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        // The mask drops the alpha byte.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** True once something was painted that is not all one colour. */
    public static boolean screenHasContent() {
        BufferedImage s = screen();
        // Every pixel is compared with the top-left one; a blank or single-colour screen gives
        // false.
        return s != null && Arrays.stream(s.getRGB(0, 0, s.getWidth(), s.getHeight(), null, 0, s.getWidth()))
                .anyMatch(c -> c != s.getRGB(0, 0));
    }
}
