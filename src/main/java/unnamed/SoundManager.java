/*
 * Keeps a static table of sound slots. init sizes the parallel arrays once. load fills a slot with
 * a MIDI Player, a SoundPlayer for a WAV clip, or a String that only reserves the slot, and
 * records its type, loop count and flags. play and stop dispatch on that type: they start and stop
 * MIDI players and restart WAV clips, and every other type returns false. playingSlot is the slot
 * last started. activeSlot is the slot whose player play releases before it switches to another
 * non-WAV sound. Nothing plays until enable is called. init must run before any other call,
 * because everything else indexes the arrays directly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {
   public static boolean enabled = false;
   /**
    * -1 means nothing has been started yet; stop(-1) returns false.
    */
   private static int playingSlot = -1;
   /**
    * -1 means init has not run yet; that is the only case in which init allocates.
    */
   private static int slotCount = -1;
   /**
    * A null entry means the slot is free.
    */
   private static Object[] players = null;
   private static String[] names = null;
   private static int[] loopCounts = null;
   private static int[] types = null;
   private static boolean[] repeatFlags = null;
   private static boolean[] restartFlags = null;
   /**
    * Starts at 0, so the first non-WAV play releases slot 0; a released MIDI slot is reloaded
    * later by playMidi.
    */
   public static int activeSlot = 0;

   public final static void enable() {
      enabled = true;
   }

   public final static void init(int count) {
      // Once the arrays exist, later calls are ignored even with another count.
      if (slotCount == -1) {
         slotCount = count;
         players = new Object[count];
         names = new String[count];
         loopCounts = new int[count];
         types = new int[count];
         repeatFlags = new boolean[count];
         restartFlags = new boolean[count];
      }

   }

   // Type 0 loads a MIDI player, 2 and 4 only reserve a slot, 7 loads a WAV clip
   public final static int load(String name, int type, int loopCount, boolean repeat, boolean restart) {
      // An unknown type leaves -1, so no slot data is written.
      int slot = -1;
      if (type == 0) {
         slot = loadMidi(name);
      } else if (type == 2) {
         slot = reserveMmfSlot(name);
      } else if (type == 4) {
         slot = reserveMidiSlot(name);
      } else if (type == 7) {
         slot = loadWav(name);
      }

      if (slot != -1) {
         names[slot] = name;
         types[slot] = type;
         loopCounts[slot] = loopCount;
         repeatFlags[slot] = repeat;
         restartFlags[slot] = restart;
      }

      return slot;
   }

   public final static int loadMidi(String name) {
      name = (new StringBuffer()).append(name).append(".mid").toString();
      int slot = findFreeSlot();
      if (slot != -1 && players[slot] == null) {
         try {
            // If loading fails the slot index is still returned with the slot left null, so load
            // records its name and type, and playMidi later retries the load from that name.
            Player player = Manager.createPlayer(ResourceLoader.openResource(name.getClass(), name), "audio/midi");
            players[slot] = player;
         } catch (IOException e) {
         } catch (MediaException e) {
         }
      }

      return slot;
   }

   public final static int reserveMmfSlot(String name) {
      // A reserved slot holds the full file name instead of a player; play returns false for types
      // 2 and 4.
      name = (new StringBuffer()).append(name).append(".mmf").toString();
      return reserveSlot(name);
   }

   public final static int reserveMidiSlot(String name) {
      name = (new StringBuffer()).append(name).append(".mid").toString();
      return reserveSlot(name);
   }

   public final static int loadWav(String name) {
      name = String.valueOf(name).concat(String.valueOf(".wav"));
      int slot;
      if ((slot = findWavSlot()) != -1 && players[slot] == null) {
         try {
            InputStream stream = ResourceLoader.openResource(name.getClass(), name);
            int size = 0;
            // The byte count depends on the exact name; any other name gets an empty array, so
            // readFully reads nothing.
            if (name.equals("/StewieBattle.wav")) {
               size = 12268;
            } else if (name.equals("/StewieFailure.wav")) {
               size = 24096;
            } else if (name.equals("/StewieVictory.wav")) {
               size = 24090;
            }

            byte[] data = new byte[size];
            // readFully throws EOFException, an IOException, if the stream ends early, which makes
            // this method return -1.
            new DataInputStream(stream).readFully(data);

            stream.close();
            SoundPlayer soundPlayer;
            (soundPlayer = new SoundPlayer(data, 5)).load(data, 5);
            players[slot] = soundPlayer;
         } catch (IOException e) {
            slot = -1;
         }
      }

      return slot;
   }

   public final static void release(int slot) {
      // Each step is guarded, so a missing entry or one of the wrong class does not throw; for any
      // type other than 0 and 7, only the slot is cleared, which frees reserved slots too.
      if (types[slot] == 0) {
         try {
            Player player = (Player)players[slot];

            try {
               player.close();
            } catch (Exception e) {
            }
         } catch (Exception e) {
         }
      } else if (types[slot] == 7) {
         try {
            SoundPlayer soundPlayer = (SoundPlayer)players[slot];
            soundPlayer.stop();
            soundPlayer.release();
         } catch (Exception e) {
         }
      }

      // null returns the slot to findFreeSlot and findWavSlot.
      players[slot] = null;
   }

   // Marks a free slot as taken, so the next load takes another one
   private static int reserveSlot(String name) {
      int slot = findFreeSlot();
      if (slot != -1) {
         players[slot] = name;
      }
      return slot;
   }

   private static int findFreeSlot() {
      // Searches from index 0, so it can also hand out slots in the WAV range.
      for(int slot = 0; slot < slotCount; ++slot) {
         if (players[slot] == null) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * A WAV play never changes activeSlot. Example: slot 2 is a started MIDI player without the
    * restart flag and is both active and playing. play(3) for MIDI keeps slot 2, and playMidi then
    * returns false without starting slot 3.
    */
   public final static boolean play(int slot) {
      // a running tune that playMidi will not interrupt keeps its player and stays the active one
      if (types[slot] != 7 && !(activeSlot == playingSlot && !restartFlags[activeSlot] && isStarted(activeSlot))) {
         release(activeSlot);
         activeSlot = slot;
      }

      if (types[slot] == 0) {
         return playMidi(slot);
      } else if (types[slot] == 1) {
         return playTone(slot);
      } else if (types[slot] == 3) {
         return playLoop(slot);
      } else if (types[slot] == 2) {
         return playMmf(slot);
      } else if (types[slot] == 4) {
         return playVoice(slot);
      } else if (types[slot] == 6) {
         return playSample(slot);
      } else {
         return types[slot] == 7 ? playWav(slot) : false;
      }
   }

   private static boolean playMidi(int slot) {
      if (players[slot] == null) {
         // Reloads a slot that release or a failed load left empty.
         loadMidiSlot(names[slot], slot);
      }

      Player current = null;

      try {
         if (playingSlot != -1) {
            // If playingSlot holds a WAV player the cast fails, and current stays null as if
            // nothing were playing.
            current = (Player)players[playingSlot];
         }
      } catch (Exception e) {
      }

      if (enabled) {
         // A running tune without the restart flag is not interrupted
         if (current != null && current.getState() == Player.STARTED && !restartFlags[playingSlot]) {
            return false;
         } else {
            // Stops first even when slot is the one playing, so setLoopCount, which a started
            // Player rejects, never hits a running player.
            stop(playingSlot);

            try {
               Player player;
               (player = (Player)players[slot]).realize();
               player.prefetch();
               player.setLoopCount(loopCounts[slot]);
               player.start();
               playingSlot = slot;
               return true;
            } catch (MediaException e) {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   private static boolean isStarted(int slot) {
      // The instanceof test makes this false for empty, reserved and WAV slots.
      return players[slot] instanceof Player && ((Player)players[slot]).getState() == Player.STARTED;
   }

   private static boolean playTone(int slot) {
      return false;
   }

   private static boolean playSample(int slot) {
      return false;
   }

   private static boolean playLoop(int slot) {
      return false;
   }

   public final static boolean playMmf(int slot) {
      return false;
   }

   public final static boolean playVoice(int slot) {
      return false;
   }

   public final static boolean playWav(int slot) {
      if (enabled && players[slot] != null) {
         try {
            SoundPlayer soundPlayer = (SoundPlayer)players[slot];
            boolean result;
            if (slot == playingSlot && soundPlayer == null) {
               result = false;
            } else {
               // playingSlot then points at the WAV slot, so a later playMidi cast fails and it
               // treats nothing as playing.
               stop(playingSlot);
               soundPlayer.restart(1);
               playingSlot = slot;
               result = true;
            }

            return result;
         } catch (IllegalArgumentException e) {
            return false;
         } catch (RuntimeException e) {
            return false;
         }
      } else {
         return false;
      }
   }

   public final static boolean stop(int slot) {
      if (slot == -1) {
         return false;
      } else if (types[slot] == 0) {
         return stopMidi(slot);
      } else if (types[slot] == 1) {
         return stopTone(slot);
      } else if (types[slot] == 3) {
         return stopLoop(slot);
      } else if (types[slot] == 2) {
         return stopMmf(slot);
      } else if (types[slot] == 4) {
         return stopVoice(slot);
      } else if (types[slot] == 6) {
         return stopSample(slot);
      } else {
         return types[slot] == 7 ? stopWav(slot) : false;
      }
   }

   private static boolean stopMidi(int slot) {
      Player player;
      if ((player = (Player)players[slot]) != null) {
         try {
            // A player that is not started is left alone and still counts as stopped.
            if (player.getState() == Player.STARTED) {
               player.stop();
            }

            return true;
         } catch (MediaException e) {
            return false;
         }
      } else {
         return false;
      }
   }

   private static boolean stopTone(int slot) {
      return false;
   }

   private static boolean stopSample(int slot) {
      return false;
   }

   private static boolean stopLoop(int slot) {
      return false;
   }

   private static boolean stopMmf(int slot) {
      return false;
   }

   private static boolean stopVoice(int slot) {
      return false;
   }

   private static boolean stopWav(int slot) {
      return false;
   }

   /**
    * Loads into the given slot rather than searching for one; it does nothing if the slot is -1 or
    * already filled.
    */
   public final static int loadMidiSlot(String name, int slot) {
      name = (new StringBuffer()).append(name).append(".mid").toString();
      if (slot != -1 && players[slot] == null) {
         try {
            Player player = Manager.createPlayer(ResourceLoader.openResource(name.getClass(), name), "audio/midi");
            players[slot] = player;
         } catch (IOException e) {
         } catch (MediaException e) {
         }
      }

      return slot;
   }

   // WAV clip slots start at index 8, after the MIDI slots
   public final static int findWavSlot() {
      // With 8 or fewer slots this loop never runs and -1 is returned.
      for(int slot = 8; slot < slotCount; ++slot) {
         if (players[slot] == null) {
            return slot;
         }
      }

      return -1;
   }
}
