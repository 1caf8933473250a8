/*
 * Turns key codes into game action numbers. It uses either the platform's getGameAction, or a
 * fixed table for digit, star, pound and several negative device codes that falls back to the
 * platform. 999 means no action could be read.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KeyMapper
{
	public static boolean useNativeKeys;

	static
	{
		useNativeKeys = false;
	}

	public static final void initDisplay(MIDlet midlet)
	{
		Display.getDisplay(midlet);
	}

	public final static int mapKey(Canvas canvas, int keyCode)
	{
		if (useNativeKeys)
		{
			try
			{
				return canvas.getGameAction(keyCode);
			}
			catch (Exception exception)
			{
				System.out.println("invalid getGameAction key");
				return 999;
			}
		}
		else
		{
			// Actions follow Canvas numbering: 1 up, 2 left, 5 right, 6 down, 8 fire, 9-12 game
			// keys A-D, and 0 none.
			int[][] keyMap =
			{
				{ -1, 1 }, { -4, 5 }, { -2, 6 }, { -3, 2 },
				{ -6, 2 }, { -7, 5 }, { -5, 8 }, { -10, 8 },
				{ 49, 0 }, { 50, 1 }, { 51, 0 }, { 52, 2 },
				{ 53, 8 }, { 54, 5 }, { 55, 9 }, { 56, 6 },
				{ 57, 10 }, { 48, 0 }, { 42, 11 }, { 35, 12 }
			};

			int index = 0;
			while (index < keyMap.length)
			{
				if (keyMap[index][0] == keyCode)
				{
					return keyMap[index][1];
				}
				index++;
			}

			int action = 999;
			try
			{
				action = canvas.getGameAction(keyCode);
			}
			catch (Exception ignored)
			{
			}
			return action;
		}
	}
}
