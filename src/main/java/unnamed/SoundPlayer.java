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

	private void createPlayer()
	{
		try
		{
			String s = AudioManager.detectAudioType(data);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

			player = Manager.createPlayer(inputStream, s);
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

	public final void playerUpdate(Player p, String s, Object obj)
	{
		if (s == PlayerListener.STARTED)
		{
			state = 0;
			return;
		}
		if (s == PlayerListener.STOPPED || s == PlayerListener.END_OF_MEDIA)
		{
			state = 1;
			return;
		}
		if (s == PlayerListener.CLOSED)
		{
			state = 3;
		}
	}

	public SoundPlayer(byte[] soundData, int duration)
	{
		int[][] _toneData =
		{
			{ 28, 21 }, { 31, 23 }, { 33, 24 }, { 37, 26 },
			{ 41, 28 }, { 44, 29 }, { 49, 31 }, { 55, 33 },
			{ 62, 35 }, { 65, 36 }, { 73, 38 }, { 82, 40 },
			{ 87, 41 }, { 98, 43 }, { 110, 45 }, { 123, 47 },
			{ 131, 48 }, { 147, 50 }, { 165, 52 }, { 175, 53 },
			{ 196, 55 }, { 220, 57 }, { 247, 59 }, { 262, 60 },
			{ 294, 62 }, { 330, 64 }, { 349, 65 }, { 392, 67 },
			{ 440, 69 }, { 494, 71 }, { 523, 72 }, { 587, 74 },
			{ 659, 76 }, { 698, 77 }, { 784, 79 }, { 880, 81 },
			{ 988, 83 }, { 1047, 84 }, { 1175, 86 }, { 1319, 88 },
			{ 1397, 89 }, { 1568, 91 }, { 1760, 93 }, { 1976, 95 },
			{ 2093, 96 }, { 2349, 98 }, { 2637, 100 }, { 2793, 101 },
			{ 3136, 103 }, { 3520, 105 }, { 3951, 107 }, { 4186, 108 }
		};

		state = 3;
		toneFrequency = 0;
		data = null;
		loopCount = 1;

		load(soundData, duration);
	}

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
				if (activePlayer != null && activePlayer != player)
				{
					if (activePlayer.getState() != Player.CLOSED)
					{
						activePlayer.stop();
						activePlayer.deallocate();
					}
					player.prefetch();
				}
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
