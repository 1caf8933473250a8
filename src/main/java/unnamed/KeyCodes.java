package unnamed;

// Key bits produced by GameCanvas2.keyToBit: the directions, fire and the two soft keys
public final class KeyCodes
{
	public static final int UP = 1;
	public static final int DOWN = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;

	public static final int FIRE = 0x10000;
	public static final int leftSoftKey = 0x200000;
	public static final int rightSoftKey = 0x400000;

	// the battle (Menu): the left soft key, labelled "Menu", opens its menu; "Ok" (fire) picks in it
	public static final int fire = leftSoftKey;
	public static final int SELECT = leftSoftKey;
	public static final int softLeft = FIRE;
	public static final int BACK = rightSoftKey;
	public static final int softRight = rightSoftKey;
}
