package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AudioManager {

    private static final class SoundCanvas extends Canvas implements CommandListener {
        public static int lastSound;

        public final synchronized void commandAction(final Command command, final Displayable displayable) {
            try {
                if(command == AudioManager.getExitCommand()) {
                    this.playSound(AudioManager.soundMode);
                }
                else if(command == AudioManager.getMenuCommand()) {
                    this.playSound(AudioManager.soundIndex);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        public final void playSound(final int sound) {
            if(AudioManager.platformChecked) {
                try {
                    String platform = System.getProperty("microedition.platform");
                    if((platform != null) && ((platform.equals("GX25")) || (platform.equals("GX15")))) {
                        AudioManager.soundEnabled = false;
                    }
                }
                catch(Throwable ignored) {
                }

                AudioManager.platformChecked = false;
            }

            if(AudioManager.soundEnabled) {
                SoundCanvas.lastSound = sound;
                // Simulates a short soft key press on a separate thread
                Runnable task = new Runnable() {
                    public final void run() {
                        GameCanvas player = AudioManager.getAudioPlayer();
                        if(SoundCanvas.lastSound == 1) {
                            player.pressKey(-6);

                            try {
                                Thread.sleep(200L);
                            }
                            catch(InterruptedException e) {
                                e.printStackTrace();
                            }

                            player.releaseKey(-6);
                        }
                        else {
                            if(SoundCanvas.lastSound != 2) {
                                return;
                            }

                            player.pressKey(-7);

                            try {
                                Thread.sleep(200L);
                            }
                            catch(InterruptedException e) {
                                e.printStackTrace();
                            }

                            player.releaseKey(-7);
                        }
                    }
                };
                new Thread(task).start();
            }
        }

        public final void paint(Graphics g){

        }
    }

    public static boolean soundEnabled = true;
    static private Command exitCommand;
    static private Command menuCommand;
    static private GameCanvas audioPlayer;
    public static int soundMode = 2;
    public static int soundIndex = 1;
    public static boolean platformChecked;

    static {
        new AudioManager.SoundCanvas();
        platformChecked = true;
        new Hashtable();
        new Hashtable();
    }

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

    public static final GameCanvas getAudioPlayer() {
        return audioPlayer;
    }
}
