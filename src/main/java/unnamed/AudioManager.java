/*
 * Picks a MIME type string for an audio buffer from its leading bytes, and turns exit and menu
 * command events into emulated soft-key presses on the game canvas. The nested canvas compares
 * each command by reference with the stored commands and passes the matching soft-key id to
 * pressSoftKey. The first press reads the platform property once and may turn emulation off. While
 * emulation is on, each press starts a thread that presses a key code, waits 200 ms and releases
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AudioManager {

    private static final class SoundCanvas extends Canvas implements CommandListener {
        /**
         * Static, so all instances and spawned press threads share one slot, and a thread reads it
         * only when it runs.
         */
        public static int pendingSoftKey;

        public final synchronized void commandAction(final Command command, final Displayable displayable) {
            try {
                if(command == AudioManager.getExitCommand()) {
                    this.pressSoftKey(AudioManager.exitSoftKey);
                }
                else if(command == AudioManager.getMenuCommand()) {
                    this.pressSoftKey(AudioManager.menuSoftKey);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        public final void pressSoftKey(final int softKey) {
            // The flag is cleared even when reading the property throws, so the check runs at most
            // once and a failure leaves emulation on.
            if(AudioManager.platformCheckPending) {
                try {
                    String platform = System.getProperty("microedition.platform");
                    if((platform != null) && ((platform.equals("GX25")) || (platform.equals("GX15")))) {
                        AudioManager.softKeysEmulated = false;
                    }
                }
                catch(Throwable ignored) {
                }

                AudioManager.platformCheckPending = false;
            }

            if(AudioManager.softKeysEmulated) {
                SoundCanvas.pendingSoftKey = softKey;
                // Simulates a short soft key press on a separate thread
                Runnable task = new Runnable() {
                    public final void run() {
                        GameCanvas canvas = AudioManager.getGameCanvas();
                        // Ids other than 1 and 2 press nothing; an interrupted sleep is printed
                        // and the release still follows.
                        if(SoundCanvas.pendingSoftKey == 1) {
                            canvas.pressKey(-6);

                            try {
                                Thread.sleep(200L);
                            }
                            catch(InterruptedException e) {
                                e.printStackTrace();
                            }

                            canvas.releaseKey(-6);
                        }
                        else {
                            if(SoundCanvas.pendingSoftKey != 2) {
                                return;
                            }

                            canvas.pressKey(-7);

                            try {
                                Thread.sleep(200L);
                            }
                            catch(InterruptedException e) {
                                e.printStackTrace();
                            }

                            canvas.releaseKey(-7);
                        }
                    }
                };
                new Thread(task).start();
            }
        }

        public final void paint(Graphics g){

        }
    }

    public static boolean softKeysEmulated = true;
    static private Command exitCommand;
    static private Command menuCommand;
    static private GameCanvas gameCanvas;
    /**
     * In the press thread, menuSoftKey 1 maps to key code -6 and exitSoftKey 2 maps to -7.
     */
    public static int exitSoftKey = 2;
    public static int menuSoftKey = 1;
    public static boolean platformCheckPending;

    static {
        new AudioManager.SoundCanvas();
        platformCheckPending = true;
    }

    /**
     * Unmatched input falls back to "audio/midi", including a first-byte match whose later checks
     * fail; header must reach every index read.
     */
    public static final String detectAudioType(byte[] header) {
        if(header[0] == 82){
            if(header[8] == 87){
                return "audio/x-wav";
            }
            if(header[8] == 81){
                return "audio/vnd.qcelp";
            }
        }
        else if(header[0] == 77 && header[1] == 84){
            return "audio/midi";
        }
        else if(header[0] == 35){
            return "audio/amr";
        }
        else if(header[0] == 77 && header[1] == 77){
            // The byte at index 15 plus 16 locates the three marker bytes, e.g. 4 makes the check
            // read indices 20 to 22.
            int offset = header[15];
            offset += 16;
            if(header[offset] == 65 && header[offset + 1] == 84 && header[offset + 2] == 82){
                return "audio/adpmc";
            }
            else if(header[offset] == 77 && header[offset + 1] == 84 && header[offset + 2] == 82){
                return "audio/adpmc";
            }
            else if(header[offset] == 77 && header[offset + 1] == 77 && header[offset + 2] == 77){
                return "audio/smaf-phrase";
            }
        }
        else if((header[0] & 0xFF) == 255){
            return "audio/mp3";
        }
        return "audio/midi";
    }

    public static final Command getExitCommand() {
        return exitCommand;
    }

    public static final Command getMenuCommand() {
        return menuCommand;
    }

    public static final GameCanvas getGameCanvas() {
        return gameCanvas;
    }
}
