package unnamed;

// Key bits produced by GameCanvas2.keyToBit: the directions, fire and the two soft keys
public final class KeyCodes
{
	public static final int UP = 1;
	public static final int DOWN = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;

	/**
	 * Fire and the soft keys use bits apart from the directions, so any keys can be ORed into one
	 * int.
	 */
	public static final int FIRE = 0x10000;
	public static final int leftSoftKey = 0x200000;
	public static final int rightSoftKey = 0x400000;
}
