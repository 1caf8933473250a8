/*
 * Plays one sound clip through a Media API Player built from in-memory data, and tracks its state
 * from player events. The static activePlayer is shared across instances, so starting one clip
 * stops and deallocates whichever other player was started last. load builds the player and
 * restart rewinds and plays it with a loop count. stop and release both halt it, and release also
 * frees its resources.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Audio playback controller
// Handles media playback state and active player tracking
public final class SoundPlayer implements PlayerListener
{
	private int toneDuration;
	private int toneFrequency;

	// 0 = playing, 1 = stopped, 3 = closed
	private int state;
	private Player player;
	private byte[] data;
	private int loopCount;
	public static Player activePlayer;

	public final void load(byte[] soundData, int duration) throws IllegalArgumentException
	{
		data = soundData;
		createPlayer();
		state = 1;
	}

	/**
	 * Failures are only printed and leave player null; play retries by building the player again.
	 */
	private void createPlayer()
	{
		try
		{
			String contentType = AudioManager.detectAudioType(data);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

			player = Manager.createPlayer(inputStream, contentType);
			player.addPlayerListener(this);
			player.realize();
			player.setLoopCount(1);
			inputStream.close();
			return;
		}
		catch (Exception exception)
		{
			System.out.println(exception.toString());
		}
	}

	public final void playerUpdate(Player source, String event, Object eventData)
	{
		if (event == PlayerListener.STARTED)
		{
			state = 0;
			return;
		}
		if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA)
		{
			state = 1;
			return;
		}
		if (event == PlayerListener.CLOSED)
		{
			state = 3;
		}
	}

	/**
	 * state starts at 3, and load sets it to 1 whether or not building the player succeeded.
	 */
	public SoundPlayer(byte[] soundData, int duration)
	{
		state = 3;
		toneFrequency = 0;
		data = null;
		loopCount = 1;

		load(soundData, duration);
	}

	/**
	 * Rewinds to the start if the clip has already played, then plays it count times. 0 means loop
	 * without end, because setLoopCount takes -1 for that.
	 */
	public final synchronized void restart(int count) throws IllegalArgumentException
	{
		try
		{
			if (player != null && player.getMediaTime() != 0L)
			{
				player.setMediaTime(0L);
			}
		}
		catch (MediaException exception)
		{
			System.out.println(exception.toString());
		}
		catch (Exception exception2)
		{
			System.out.println(exception2.toString());
		}
		loopCount = (count == 0) ? -1 : count;
		play();
	}

	public final synchronized void play()
	{
		try
		{
			if (toneFrequency != 0)
			{
				Manager.playTone(toneFrequency, toneDuration, 100);
			}
			else
			{
				if (player == null)
				{
					createPlayer();
				}
				// When a different player was started last, it is stopped and freed before this
				// one is prefetched, so the earlier clip stops sounding.
				if (activePlayer != null && activePlayer != player)
				{
					if (activePlayer.getState() != Player.CLOSED)
					{
						activePlayer.stop();
						activePlayer.deallocate();
					}
					player.prefetch();
				}
				// setLoopCount is not allowed on a started player, so the count is set only when
				// the player is not running.
				if (player.getState() != Player.STARTED && player.getState() != Player.CLOSED)
				{
					player.setLoopCount(loopCount);
				}
				if (player.getState() != Player.CLOSED)
				{
					player.start();
				}
				activePlayer = player;
				state = 0;
			}
		}
		catch (MediaException exception)
		{
			System.out.println(exception.toString());
		}
		catch (Exception exception2)
		{
			System.out.println(exception2.toString());
		}
	}

	public final synchronized void stop()
	{
		try
		{
			if (toneFrequency == 0 && player != null && player.getState() != Player.CLOSED)
			{
				player.stop();
				state = 1;
			}
		}
		catch (MediaException exception)
		{
			System.out.println(exception.toString());
		}
		catch (Exception exception2)
		{
			System.out.println(exception2.toString());
		}
	}

	/**
	 * Stops and deallocates the player and marks the state closed (3), although deallocate does
	 * not close the player itself.
	 */
	public final void release()
	{
		try
		{
			if (toneFrequency == 0 && player != null && player.getState() != Player.CLOSED)
			{
				player.stop();
			}
		}
		catch (MediaException exception)
		{
			System.out.println(exception.toString());
		}
		try
		{
			player.deallocate();
		}
		catch (Exception exception2)
		{
			System.out.println(exception2.toString());
		}
		state = 3;
	}
}
