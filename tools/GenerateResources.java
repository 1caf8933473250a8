import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;

import javax.imageio.ImageIO;

/*
 * Writes the game's data files and the three Java classes holding ids and offsets into them, from one set
 * of tables, so that ids and files cannot drift apart:
 *   src/main/resources/menu.bin, res0.ama .. res3.ama, t.bin, fox_splash.png, *.mid, *.wav
 *   src/main/java/unnamed/Constants.java, Resources.java, ResourceIds.java
 * Run from the project root with JDK 17:  java tools/GenerateResources.java
 * Byte layouts: see the reading code (BitmapText, AnimatedSprite, Menu.readLevel, SoundManager.loadWav).
 * All art is placeholder: plain boxes in one colour per role, and two glyph sheets drawn from an AWT font.
 */
public class GenerateResources {

	static final String C = "Constants", R = "Resources", I = "ResourceIds";
	static final String RES = "src/main/resources/", JAVA = "src/main/java/unnamed/";
	static final int SCREEN_W = 176, SCREEN_H = 220, MAX_FRAMES = 32, FRAME_TABLE_SIZE = 64;

	// ---- constants of the three classes
	static final Map<String, List<String>> classes = new LinkedHashMap<>();
	static final Map<String, Integer> values = new LinkedHashMap<>();

	static void section(String cls, String comment) {
		classes.computeIfAbsent(cls, k -> new ArrayList<>()).add("\n\t// " + comment);
	}

	static int def(String cls, String name, int value, String comment) {
		return put(cls, name, "" + value, value, comment);
	}

	static int put(String cls, String name, String expr, int value, String comment) {
		if (values.put(cls + "." + name, value) != null) throw new IllegalStateException("twice: " + name);
		classes.computeIfAbsent(cls, k -> new ArrayList<>()).add("\tpublic static final int " + name + " = "
				+ expr + ";" + (comment == null ? "" : " // " + comment));
		return value;
	}

	/** A second name for the same value; written as a reference so the link stays visible. */
	static void alias(String cls, String name, String target) {
		alias(cls, name, target, values.get(target.contains(".") ? target : cls + "." + target));
	}

	static void alias(String cls, String name, String target, int v) {
		put(cls, name, target, v, "= " + v);
	}

	// ---- text table of /menu.bin
	static final List<String> texts = new ArrayList<>();

	static int text(String name, String s) {
		texts.add(s);
		int id = texts.size() - 1;
		if (name != null) def(C, name, id, quote(s));
		return id;
	}

	static int texts(String base, String... s) {
		int id = texts.size();
		def(C, base, id, s.length + " ids: " + quote(s[0]) + " .. " + quote(s[s.length - 1]));
		for (String t : s) texts.add(t);
		return id;
	}

	static String quote(String s) {
		String q = s.replace("\\", "\\\\").replace("\n", "\\n");
		return "\"" + (q.length() > 60 ? q.substring(0, 57) + "..." : q) + "\"";
	}

	static void defineTexts() {
		text(null, ""); // id 0: the empty text
		section(C, "Main menu (order fixed by MainScreen.paintMenu) and its sub menus");
		text("MAIN_MENU_1", "New Game");
		text("MAIN_MENU_2", "Continue");
		text("MAIN_MENU_3", "Help");
		text("MAIN_MENU_4", "Options");
		text("MAIN_MENU_5", "Quit");
		text("HELP_MENU_1", "How to Play");
		text("HELP_MENU_2", "Controls");
		text("HELP_MENU_3", "Units");
		text("HELP_MENU_4", "Allies");
		text("HELP_MENU_5", "About");
		text("OPTIONS_MENU_1", "Sound: On");
		text("OPTIONS_MENU_1_ALT", "Sound: Off");
		text("OPTIONS_MENU_2", "Dialogues: On");
		text("OPTIONS_MENU_2_ALT", "Dialogues: Off");
		text("NEXT_BATTLE_ITEM", "Next Battle");
		text("TRY_AGAIN_ITEM", "Try Again");
		text("MAIN_MENU_ITEM", "Main Menu");
		section(C, "Soft key labels");
		text("SELECT_LABEL", "Select");
		text("EXIT_LABEL", "Exit");
		text("NEXT_LABEL", "Next");
		text("BACK_LABEL", "Back");
		text("CONFIRM_LABEL", "Yes");
		text("CANCEL_LABEL", "No");
		section(C, "Help pages: 139 -> 140 -> 13 (How to Play), 142..145");
		text("STORY_TEXT", "Stewie has decided that the house should be his. To get it he has to win the family"
				+ " over, one at a time.\nBeat each of them in three battles and they will join your side.");
		text("RULES_TEXT", "Battles are fought in turns. On your turn each unit may move and act once, then the"
				+ " enemy takes its turn.\nYou win when the enemy leader falls or no enemy is left who can fight.");
		text("MAP_HELP_TEXT", "Pick an opponent on the map. Once someone has joined you, you may take one ally"
				+ " into each battle.\nIf Stewie falls the battle is lost, but you can try again.");
		text("CONTROLS_TEXT", "2: move mode\n8: action mode\n4 / 6: previous / next unit\n1 3 7 9: pick a"
				+ " direction\nLeft key: battle menu\nRight key: back, or end the turn\n0: look around\n*:"
				+ " health bars\n\nIn the menus:\n2 / 8: move or scroll\n4 / 6: browse\n5: select\nRight key: back");
		text("UNITS_TEXT", "Brawlers hit the unit next to them.\nGunners fire along a straight line. Cover may"
				+ " deflect a shot.\nMedics heal friends close by.\nLeaders hit, shoot and heal. When a leader"
				+ " falls the battle ends.\nRough ground costs two moves.");
		text("ALLIES_TEXT", "Everyone you beat becomes an ally. Before a battle you may pick one of them to come"
				+ " along. An ally who falls needs one battle off to rest.");
		text("ABOUT_TEXT", "FAMILY GUY\nTurn based battles.\nThis build uses placeholder art, text and"
				+ " sound.");
		section(C, "Messages");
		text("WARNING_TITLE", "New Game");
		text("WARNING_TEXT", "Starting over erases your saved progress. Are you sure?");
		text("QUIT_TEXT", "Leave the game now?");
		text("GOODBYE_TEXT", "Thanks for playing!\nSee you soon.");
		text("ENDING_TEXT", "Every battle is won and the whole family is on Stewie's side. The house is his at"
				+ " last, at least until dinner time.\n\nThe End");
		text("CHOOSE_TEXT", "All five have joined you. One last battle is waiting. Press Next.");
		text("PICK_TITLE", "Choose an Ally");
		text("PICK_HINT", "Who will help Stewie in this battle?");
		text("PICK_FOOTER", "4 / 6 to browse, 5 to choose.");
		text("MENU_FOOTER", "2 / 8 to move, 5 to select.");
		text("ALREADY_PLAYED_TEXT", "Still resting after the last battle. Pick someone else.");
		text("WIN_TEXT", "You won!");
		text("LOSE_TEXT", "You lost!");
		text("loadingText", "Loading...");
		text("pleaseWaitText", "Please wait...");
		section(C, "Opponents, allies (index = ally kind 0..4 = GameState.chosenAlly)");
		texts("LOCKED_NAME_BASE", "Brian", "Peter", "Lois", "Meg", "Chris");
		texts("NAME_BASE", "Brian", "Peter", "Lois", "Meg", "Chris");
		texts("DESCRIPTION_BASE", "Talks one enemy into fighting for you for two turns.",
				"Throws a heavy shot that hits every unit in a line.",
				"Heals friendly units up to two cells away.",
				"Fights up close and dodges half of all attacks.",
				"Throws at one enemy from a distance.");
		texts("JOINS_TEXT_BASE", "Brian joins you!", "Peter joins you!", "Lois joins you!", "Meg joins you!",
				"Chris joins you!");
		section(C, "Level names: LEVEL_NAME_BASE + GameState.level (0..17)");
		texts("LEVEL_NAME_BASE", "Living Room", "Kitchen", "Back Yard", "Garage", "Attic", "Basement", "Porch",
				"Driveway", "Bathroom", "Nursery", "Hallway", "Dining Room", "Laundry", "Tool Shed", "Tree House",
				"Rooftop", "Cellar", "Front Lawn");
		section(C, "Battle screen");
		text("menuLabel", "Menu");
		text("endTurnLabel", "End Turn");
		text("quitLabel", "Quit");
		text("soundLabel", "Sound");
		text("helpLabel", "Help");
		text("undoLabel", "Undo");
		text("quitConfirmText", "Quit this battle?");
		text("pausedText", "Paused");
		text("popupText", "     "); // written by Menu: up to 5 chars + NUL
		text("defaultHelpText", "4 / 6: previous / next unit\n2: move, then 1 3 7 9 to step\n8: act, then 1 3 7 9"
				+ " to aim\nLeft key: menu, 5 picks in it\nRight key: back, or end the turn\n0: look around\n*: health bars\n"
				+ "Defeat the enemy leader or every fighter to win.\nBlocks, big blocks and barrels are rough ground: a"
				+ " step there costs two moves.\nWalls, plants, fences and pillars block the way.");
		text("cheatHelpText", "Welcome! The blinking unit is yours to command.\nPress 2 to move it, then 1 3 7 9"
				+ " to pick a step.\nPress 8 to act and aim with 1 3 7 9.\nPress the right key to end your"
				+ " turn.\nBeat every enemy to win.");
		classes.get("Constants").add("\t// Help text shown by the battle help box; set by Menu");
		classes.get("Constants").add("\tpublic static int helpTextId = defaultHelpText;");
		defineQuips();
	}

	/*
	 * Quips, picked by GameState.pickQuip(speaker, mood). Speakers 0..4 (allies): quipBaseN + three
	 * moods of quipCountN0/N1/N2 ids (0 idle, 1 acting, 2 a friend was hit). Speakers 11/12 (both leaders) share
	 * one pool at leaderQuipBase: mood 0 idle, 1 acting, 2 hurt, 3 won (title), 4 lost (title), in that order.
	 */
	static void defineQuips() {
		String[][][] allies = {
				{ { "Is it snack time yet?", "I could be writing my novel.", "Wake me when it's over." },
						{ "Leave this to me.", "Let's talk this over.", "Trust me on this one." },
						{ "Hey, not the fur!", "Watch it!" } },
				{ { "I'm bored. Are we done?", "Anybody want a sandwich?", "I forgot why we're here." },
						{ "Here it comes!", "Out of the way!", "Watch this one!" },
						{ "Ow, my back!", "That really stung!" } },
				{ { "Let's all play nice.", "Dinner is getting cold.", "Be careful out there." },
						{ "Hold still, dear.", "This will help.", "There, all better." },
						{ "Oh my goodness!", "Somebody get a bandage!" } },
				{ { "Nobody ever asks me.", "Can I go home now?", "I'm actually good at this." },
						{ "My turn, for once!", "Finally, some action!", "Take that!" },
						{ "Why is it always me?", "Hey, that hurt!" } },
				{ { "I'm hungry.", "Is this a video game?", "I like this spot." },
						{ "Heads up!", "Catch!", "Bullseye, I hope!" }, { "Ow! Ow! Ow!", "I want to go home!" } } };
		section(C, "Quips of allies 0..4 (GameState.pickQuip speakers 0..4, moods 0..2)");
		for (int k = 0; k < 5; k++) {
			int base = texts.size();
			def(C, "quipBase" + k, base, null);
			for (int m = 0; m < 3; m++) {
				def(C, "quipCount" + "ABCDE".charAt(k) + m, allies[k][m].length, null);
				texts.addAll(Arrays.asList(allies[k][m]));
			}
		}
		String[][] leader = { { "Waiting is so dull.", "Hurry up and move!", "The clock is ticking.", "I have plans today." },
				{ "Take that!", "Right on target.", "Observe and learn.", "As planned." },
				{ "That was uncalled for.", "I felt that one.", "A minor setback." },
				{ "Well played!", "A fine victory!", "Too easy!" },
				{ "Not this time...", "Beaten, for now.", "We'll be back!" } };
		section(C, "Quips of the leaders 11/12 (moods 0..4; 3 = win title, 4 = lose title)");
		int base = def(C, "leaderQuipBase", texts.size(), null);
		for (int m = 0; m < 5; m++) def(C, "leaderQuipCount" + m, leader[m].length, null);
		for (int m = 0; m < 5; m++) {
			if (m >= 3) def(C, "leaderQuipOffset" + m, texts.size() - base, null);
			texts.addAll(Arrays.asList(leader[m]));
		}
	}

	// ---- images
	interface Paint {
		void paint(Graphics2D g, int w, int h);
	}

	static final class Row {
		int id = rows.size(), block, w, h, frames;
		String group = currentGroup;
		Paint[] looks;
		BufferedImage sheet; // glyph sheets: the single image, sized by the font
	}

	static final List<Row> rows = new ArrayList<>();
	static final List<String> groups = new ArrayList<>();
	static String currentGroup;

	/** The rows defined next are loaded by load group LOAD_GROUP_n (null: loaded directly by the code). */
	static void group(String name) {
		currentGroup = name;
		if (name != null && !groups.contains(name)) groups.add(name);
	}

	static int block; // the .ama block of the rows defined next

	/** An image row (name null: no constant of its own). */
	static Row row(String cls, String name, int w, int h, int frames, Paint... looks) {
		Row r = new Row();
		r.block = block;
		r.w = w;
		r.h = h;
		r.frames = frames;
		r.looks = looks;
		rows.add(r);
		if (name != null) def(cls, name, r.id, "block " + block + (w > 0 ? ", " + w + "x" + h : ", glyph sheet") + ", " + frames
				+ (frames > 1 ? " frames" : " frame"));
		return r;
	}

	static Row sprite(String cls, String name, int w, int h, Paint... looks) {
		return row(cls, name, w, h, MAX_FRAMES, looks);
	}

	static Row image(String cls, String name, int w, int h, Paint look) {
		return row(cls, name, w, h, 1, look);
	}

	static Color dark(int rgb) {
		return new Color(rgb).darker().darker();
	}

	static Paint box(int rgb) {
		return (g, w, h) -> {
			g.setColor(new Color(rgb));
			g.fillRect(0, 0, w, h);
			g.setColor(dark(rgb));
			g.drawRect(0, 0, w - 1, h - 1);
		};
	}

	/** An iw x ih box, centred and standing on the bottom of a transparent w x h frame. */
	static Paint stand(int rgb, int iw, int ih) {
		return (g, w, h) -> box(rgb).paint((Graphics2D) g.create((w - iw) / 2, h - ih, iw, ih), iw, ih);
	}

	/** An iw x ih mark at (x, y) of a transparent frame (body parts over a unit's box). */
	static Paint mark(int rgb, int x, int y, int iw, int ih) {
		return (g, w, h) -> box(rgb).paint((Graphics2D) g.create(x, y, iw, ih), iw, ih);
	}

	static Paint label(int rgb, String s, int size) {
		return (g, w, h) -> {
			box(rgb).paint(g, w, h);
			g.setFont(new Font("DejaVu Sans", Font.BOLD, size));
			FontMetrics fm = g.getFontMetrics();
			g.setColor(Color.WHITE);
			g.drawString(s, (w - fm.stringWidth(s)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
		};
	}

	/** Boxes with a letter; S is Stewie's colour, X and ? the enemy's, blank grey, the others allies'. */
	static Paint[] letters(int size, String chars) {
		Paint[] p = new Paint[chars.length()];
		for (int i = 0; i < p.length; i++) {
			char c = chars.charAt(i);
			p[i] = label(c == 'S' ? PLAYER : c == 'X' || c == '?' ? ENEMY : c == ' ' ? 0x666666 : ALLY, "" + c, size);
		}
		return p;
	}

	static Paint chest(int rgb) {
		return mark(rgb, 15, 12, 10, 10);
	}

	static Paint diamond(int rgb, boolean fill) {
		return (g, w, h) -> {
			int[] xs = { w / 2, w - 1, w / 2, 0 }, ys = { 0, h / 2, h - 1, h / 2 };
			if (fill) {
				g.setColor(new Color(rgb));
				g.fillPolygon(xs, ys, 4);
			}
			g.setColor(fill ? dark(rgb) : new Color(rgb));
			g.setStroke(new BasicStroke(fill ? 1 : 2));
			g.drawPolygon(xs, ys, 4);
		};
	}

	/** A triangle pointing to (dx, dy), each -1, 0 or 1. */
	static Paint arrow(int rgb, int dx, int dy) {
		return (g, w, h) -> {
			double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, len = Math.hypot(dx, dy), ux = dx / len, uy = dy / len;
			int[] xs = new int[3], ys = new int[3];
			for (int k = 0; k < 3; k++) { // the tip, then the two back corners
				double a = k == 0 ? 1 : -0.8, b = k == 0 ? 0 : k == 1 ? -0.8 : 0.8;
				xs[k] = (int) Math.round(cx + cx * (a * ux + b * uy));
				ys[k] = (int) Math.round(cy + cy * (a * uy - b * ux));
			}
			g.setColor(new Color(rgb));
			g.fillPolygon(xs, ys, 3);
			g.setColor(dark(rgb));
			g.drawPolygon(xs, ys, 3);
		};
	}

	// colours per role
	static final int PLAYER = 0x3366EE, ENEMY = 0xDD3333, ALLY = 0x77AAFF, MELEE = 0xFFAA22, RAY = 0x22DDEE,
			MEDIC = 0x33CC44, LEADER = 0xFFD700;

	static void defineRows() {
		section(C, "Image rows of /res3.ama (intro states 0..3: LOAD_GROUP_1, LOAD_GROUP_2 + LOAD_GROUP_8, LOAD_GROUP_3, LOAD_GROUP_4)");
		block = 3;
		group("LOAD_GROUP_1");
		image(C, "BACKDROP_IMAGE", SCREEN_W, SCREEN_H, label(0x203A6A, "FAMILY GUY", 18));
		group("LOAD_GROUP_2");
		Row fontA = row(C, "glyphSheetA", 0, 0, 1);
		group("LOAD_GROUP_8");
		Row fontB = row(C, "glyphSheetB", 0, 0, 1);
		// each intro screen shows its image as it starts, so the image is loaded by the previous state's groups
		group("LOAD_GROUP_2");
		image(C, "OPTIONS_SCREEN", 120, 60, box(0x2A9D8F));
		group("LOAD_GROUP_3");
		image(C, "START_SCREEN", 120, 60, box(0xE76F51));
		group("LOAD_GROUP_4");
		image(C, "FADE_SCREEN", 176, 150, label(0x264653, "FAMILY GUY", 18));
		group(null);
		image(C, "ENDING_IMAGE", SCREEN_W, SCREEN_H, box(0x5E3C99));
		fontA.sheet = glyphSheet(fontA, new Font("DejaVu Sans", Font.BOLD, 11));
		fontB.sheet = glyphSheet(fontB, new Font("DejaVu Sans", Font.PLAIN, 10));

		section(C, "Image rows of /res0.ama (menus: LOAD_GROUP_5 stays loaded, LOAD_GROUP_6 is freed for a battle)");
		block = 0;
		group("LOAD_GROUP_5");
		sprite(C, "ARROW_SPRITE", 12, 12, arrow(0xFFFFFF, -1, 0), arrow(0xFFFFFF, 1, 0),
				arrow(0xFFFFFF, 0, 1), arrow(0xFFFFFF, 0, -1));
		section(I, "Image rows used by the widgets (MenuScreen)");
		alias(I, "arrowImage", "Constants.ARROW_SPRITE");
		group("LOAD_GROUP_6");
		sprite(C, "SOFTKEY_SPRITE", 12, 20, mark(0x888888, 0, 11, 12, 4)); // only rows 10-15 lie between the content and the label (MenuScreen.buildFrame)
		sprite(C, "HEADER_SPRITE", 40, 40, letters(20, "SBPLMC?"));
		sprite(C, "BACKDROP_SPRITE", 32, 40, stand(PLAYER, 22, 38));
		sprite(C, "FOX_SPRITE", 20, 28, letters(12, "S"));
		sprite(C, "BATTLE_SPRITE", 28, 20, box(0xF4A261), box(0x2A9D8F), box(0xE9C46A));
		sprite(C, "POINTER_SPRITE", 14, 14, arrow(0xFFEE00, 0, 1), arrow(0xFF5500, 0, 1));
		image(C, "LOGO_IMAGE", SCREEN_W, 28, label(0x1D2B4F, "FAMILY GUY", 16));
		image(C, "BATTLE_BACKGROUND", SCREEN_W, SCREEN_H, (g, w, h) -> {
			box(0x4A7A3A).paint(g, w, h);
			int[][] spots = { { 7, 69 }, { 0, 147 }, { 55, 93 }, { 52, 173 }, { 116, 65 } }; // MainScreen.iconCoords
			for (int[] s : spots) box(0x8AB06A).paint((Graphics2D) g.create(s[0], s[1], 40, 30), 40, 30);
		});
		image(I, "highlightImage", SCREEN_W, SCREEN_H, box(0x1B2A3A)); // background of MenuScreen.buildFrame

		section(C, "Image rows of /res1.ama (battle: LOAD_GROUP_7)");
		block = 1;
		group("LOAD_GROUP_7");
		sprite(C, "floorSprite", 40, 20, diamond(0xD8C8A0, true));
		sprite(C, "markerSprite", 40, 20, diamond(0xFFEE00, false));
		sprite(C, "actionIconSprite", 16, 16, label(0x333333, "M", 10), label(0x333333, "<", 10),
				label(0x333333, ">", 10), label(0x993333, "A", 10), label(0x339933, "H", 10));
		sprite(C, "arrowSprite", 20, 10, arrow(0xFFEE00, -1, -1), arrow(0xFFEE00, 1, -1),
				arrow(0xFFEE00, -1, 1), arrow(0xFFEE00, 1, 1));
		sprite(C, "blockSprite", 34, 22, box(0x8C8C8C));
		sprite(C, "wallSprite", 30, 40, box(0x8B5A2B), box(0x9C6B3C));
		sprite(C, "longWallSprite", 60, 50, box(0x6B4423), box(0x7C5534));
		sprite(C, "bigBlockSprite", 70, 40, box(0x5A6A7A));
		sprite(C, "doorSprite", 24, 40, box(0xC8A060), box(0xB89050));
		sprite(C, "bonusSprite", 24, 24, box(0xFFD700), box(0xFF9F1C), box(0x2EC4B6), box(0xE71D36),
				box(0x9B5DE5));
		sprite(C, "barrelSprite", 14, 18, box(0xA0522D));
		sprite(C, "plantSprite", 24, 34, box(0x2E8B57), box(0x3CB371));
		sprite(C, "fenceSprite", 34, 30, box(0xEEEEEE), box(0xDDDDDD));
		sprite(C, "altFenceSprite", 34, 30, box(0xBBBBBB), box(0xAAAAAA));
		sprite(C, "pillarSprite", 20, 40, box(0xC0C0C0), box(0xB0B0B0));
		sprite(C, "hitSprite", 20, 20, box(0xFF4444));
		sprite(C, "sparkSprite", 16, 16, box(0xAAFFFF), box(0x66EEFF), box(0x22CCFF), box(0x0099FF));
		sprite(C, "healSprite", 20, 24, box(0xAAFFAA), box(0x66EE66), box(0x22CC22));
		sprite(C, "cursorSprite", 44, 17, diamond(0xFFFFFF, false), diamond(0xFFEE00, true)); // battle menu item: 17-5 px apart
		sprite(C, "portraitSprite", 40, 40, letters(20, " BPLMC XS"));
		section(R, "Unit images (image rows of /res1.ama, loaded by LOAD_GROUP_7)");
		sprite(R, "frontImage0", 40, 36, stand(PLAYER, 18, 30));
		sprite(R, "frontImage1", 40, 36, stand(ENEMY, 18, 30));
		sprite(R, "shadowImage", 20, 6, box(0x333333));
		sprite(R, "kind5BodyImage0", 40, 36, chest(MELEE));
		sprite(R, "kind5BodyImage1", 40, 36, chest(MELEE));
		sprite(R, "kind6BodyImage", 40, 36, chest(RAY));
		sprite(R, "kind7BodyImage0", 40, 36, chest(MEDIC));
		sprite(R, "kind7BodyImage1", 40, 36, chest(MEDIC));
		sprite(R, "kind11FrontImage0", 40, 44, stand(PLAYER, 24, 40));
		sprite(R, "kind11FrontImage1", 40, 44, stand(ENEMY, 24, 40));
		sprite(R, "kind11BodyImage0", 40, 44, mark(LEADER, 14, 18, 12, 12));
		sprite(R, "kind11BodyImage1", 40, 44, mark(LEADER, 14, 18, 12, 12));
		sprite(R, "kind11WingImage", 40, 44, mark(0x9B5DE5, 16, 6, 8, 8));
		sprite(R, "kind11TailImage0", 40, 44, mark(MEDIC, 30, 20, 8, 8));
		sprite(R, "kind11TailImage1", 40, 44, mark(MEDIC, 30, 20, 8, 8));
		sprite(R, "kind11ShadowImage", 24, 6, box(0x333333));
		sprite(R, "kind1BodyImage", 10, 10, box(0xFF8800));
		sprite(R, "kind4BodyImage", 8, 8, box(0xFFFF00));

		section(C, "Ally front images: 5 rows of /res2.ama, ALLY_IMAGE_BASE + ally kind");
		group(null);
		block = 2;
		int base = rows.size();
		def(C, "ALLY_IMAGE_BASE", base, "block 2, one row per ally kind 0..4");
		int[][] size = { { 22, 26 }, { 28, 38 }, { 24, 36 }, { 22, 34 }, { 26, 36 } };
		for (int k = 0; k < 5; k++) sprite(null, null, size[k][0], size[k][1], letters(12, "BPLMC")[k]);
		section(R, "Ally front images = Constants.ALLY_IMAGE_BASE + kind (only that row is loaded)");
		for (int k = 0; k < 5; k++) alias(R, "kind" + k + "FrontImage", "Constants.ALLY_IMAGE_BASE + " + k, base + k);
	}

	// ---- bitmap fonts
	static final String GLYPHS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?'\"-:;+/()&%*#<>=";
	static final Map<Row, byte[]> fontRecords = new LinkedHashMap<>();

	/** Draws a glyph sheet (white letters with a black outline) and its metrics record. */
	static BufferedImage glyphSheet(Row row, Font font) {
		FontMetrics fm = draw(1, 1, (g, w, h) -> {}).createGraphics().getFontMetrics(font);
		int asc = fm.getAscent(), top = 99, bottom = 0, n = GLYPHS.length(), x = 0, r = 0, sheetW = 0;
		BufferedImage[] glyph = new BufferedImage[n];
		int[] srcX = new int[n], width = new int[n], sheetRow = new int[n], perRow = new int[9];
		for (int i = 0; i < n; i++) {
			String s = GLYPHS.substring(i, i + 1);
			BufferedImage img = glyph[i] = draw(fm.charWidth(s.charAt(0)) + 4, asc + fm.getDescent() + 4, (g, w, h) -> {
				g.setFont(font);
				g.setColor(Color.BLACK); // a one pixel outline keeps the white text readable on any colour
				for (int d = 0; d < 9; d++) g.drawString(s, d % 3, asc + 1 + d / 3);
				g.setColor(Color.WHITE);
				g.drawString(s, 1, asc + 2);
			});
			width[i] = fm.charWidth(s.charAt(0)) + 1;
			for (int p = 0, iw = img.getWidth(); p < iw * img.getHeight(); p++) // find the ink
				if ((img.getRGB(p % iw, p / iw) >>> 24) != 0) {
					width[i] = Math.max(width[i], p % iw + 1);
					top = Math.min(top, p / iw);
					bottom = Math.max(bottom, p / iw);
				}
			if (x + width[i] > 255 || perRow[r] == 127) { // srcX is a byte, the count of a sheet row too
				r++;
				x = 0;
			}
			srcX[i] = x;
			sheetRow[i] = r;
			perRow[r]++;
			x += width[i];
			sheetW = Math.max(sheetW, x);
		}
		int cellH = bottom - top + 1, charHeight = cellH - 2; // the outline rows are the padding (1)
		BufferedImage sheet = new BufferedImage(sheetW, cellH * (r + 1), BufferedImage.TYPE_INT_ARGB);
		Buf rec = new Buf();
		rec.u8(charHeight);
		rec.u8(1);
		rec.u8(values.get("Constants.FONT_HAS_LOWER") | values.get("Constants.FONT_HAS_UPPER")
				| values.get("Constants.FONT_HAS_DIGITS") | values.get("Constants.FONT_HAS_SYMBOLS"));
		rec.u8(r + 1);
		for (int k = 0; k <= r; k++) rec.u8(perRow[k]);
		for (int i = 0; i < n; i++) {
			sheet.createGraphics().drawImage(glyph[i].getSubimage(0, top, width[i], cellH), srcX[i], sheetRow[i] * cellH, null);
			if (i >= 62) rec.u8(GLYPHS.charAt(i)); // symbols: (char, srcX, width); letters, digits: (srcX, width)
			rec.u8(srcX[i]);
			rec.u8(width[i]);
		}
		rec.u8(0xFF);
		fontRecords.put(row, rec.toByteArray());
		row.w = sheetW;
		row.h = sheet.getHeight();
		return sheet;
	}

	// ---- unit stats
	static void defineStats() {
		section(R, "Unit stats: MaxHealth (1..98), AttackRange, MoveRange,"
				+ " MinDamage/MaxDamage = min/max damage or heal");
		classes.get(R).add("\t// Kinds 5/8 brawler, 6/9 gunner, 7/10 medic, 11/12 leaders; allies 0 talker,"
				+ " 1 line thrower, 2 healer, 3 dodger, 4 thrower");
		int[][] stats = { { 0, 18, 2, 3 }, { 1, 24, 4, 2, 3, 6 }, { 2, 16, 2, 3, 5, 9 }, { 3, 18, 1, 4, 4, 7 },
				{ 4, 20, 4, 2, 4, 7 }, { 5, 20, 1, 3, 4, 7 }, { 6, 16, 4, 2, 3, 6 }, { 7, 14, 1, 3, 4, 7 },
				{ 11, 36, 3, 2 } };
		String[] suffix = { "MaxHealth", "AttackRange", "MoveRange", "MinDamage", "MaxDamage" };
		for (int[] s : stats) {
			if (s[1] < 1 || s[1] > 98 || s[2] + s[3] > 8 || (s.length > 4 && s[4] > s[5])) throw new IllegalStateException();
			for (int i = 1; i < s.length; i++) def(R, "kind" + s[0] + suffix[i - 1], s[i], null);
		}
		section(C, "Leader (kinds 11/12) damage and heal ranges");
		def(C, "meleeMin", 6, null);
		def(C, "meleeMax", 9, null);
		def(C, "shotMin", 3, null);
		def(C, "shotMax", 6, null);
		def(C, "healMin", 5, null);
		def(C, "healMax", 8, null);
	}

	// ---- /menu.bin
	/** Big-endian byte buffer; set16 patches a table entry written earlier. */
	static final class Buf extends ByteArrayOutputStream {
		int u8(int v) {
			write(v);
			return count - 1;
		}

		int u16(int v) {
			u8(v >> 8);
			return u8(v) - 1;
		}

		void u32(int v) {
			u16(v >>> 16);
			u16(v);
		}

		int bytes(byte[] d) {
			writeBytes(d);
			return count - d.length;
		}

		void set16(int at, int v) {
			if (v < 0 || v >= 0x8000) throw new IllegalStateException("offset " + v);
			buf[at] = (byte) (v >> 8);
			buf[at + 1] = (byte) v;
		}
	}

	static byte[] menuBin(int[] firstImage) {
		Buf m = new Buf();
		m.u16(0); // offset 0 stays free: a text offset of 0 means "no text"
		int textTable = m.size();
		for (int i = 0; i < texts.size(); i++) m.u16(0);
		int rowTable = m.size();
		for (int i = 0; i < rows.size(); i++) m.u16(0);
		int frameTable = m.size();
		for (int i = 0; i < FRAME_TABLE_SIZE; i++) m.u16(0);
		int heightTable = m.u16(0);
		int groupTable = m.size();
		int entries = 0;
		for (String gr : groups) entries += 2;
		for (Row r : rows) entries += r.group != null ? 1 : 0;
		for (int i = 0; i < entries; i++) m.u16(0);

		section(I, "Tables in /menu.bin (refs = offsets in block 0)");
		def(I, "textTable", textTable, "u16 offsets of NUL-terminated strings, by text id");
		def(I, "spriteTable", rowTable, "u16 offsets of 8-byte image row / sprite records");
		def(I, "frameTable", frameTable, "u16 offsets of 3-byte frame records (dx, dy, flags)");
		def(I, "rotationMask", 3, "frame flags: rotation = 90 * (flags & 3)");
		def(I, "flipVertical", 4, null);
		def(I, "flipHorizontal", 8, null);
		section(C, "Tables in /menu.bin");
		alias(C, "textTable", "ResourceIds.textTable");
		alias(C, "IMAGE_ROW_TABLE", "ResourceIds.spriteTable");
		def(C, "SIZE_FORMAT_TABLE", heightTable, "entry 0 -> size format byte (0 = u8 width, height)");
		def(C, "LOAD_GROUP_TABLE", groupTable, "load groups: [counter, row.., 0xFF] per group");

		// font metrics records
		int[] fontOffsets = new int[2];
		int f = 0;
		for (Map.Entry<Row, byte[]> e : fontRecords.entrySet()) fontOffsets[f++] = m.bytes(e.getValue());
		def(C, "fontMetricsA", fontOffsets[0], "metrics of bitmap font A (GameState.titleFont)");
		def(C, "fontMetricsB", fontOffsets[1], "metrics of bitmap font B (GameState.textFont)");

		// image row / sprite records
		for (Row r : rows) {
			m.set16(rowTable + 2 * r.id, m.size());
			m.u8(r.block);
			m.u16(0); // first frame record: every sprite shares the frame table from entry 0
			m.u16(firstImage[r.id]);
			m.u8(r.frames);
			m.u8(r.w);
			m.u8(r.h);
		}
		int frame = m.bytes(new byte[] { 0, 0, 0 }); // no offset, no transform
		for (int i = 0; i < FRAME_TABLE_SIZE; i++) m.set16(frameTable + 2 * i, frame);
		m.set16(heightTable, m.u8(0));

		// load groups: a counter byte each, then bytes holding row ids, then a shared 0xFF terminator
		int end = m.u8(0xFF);
		int pool = m.size();
		for (Row r : rows) m.u8(r.id);
		section(C, "Load groups: LOAD_GROUP_n = start index in the LOAD_GROUP_TABLE table");
		int index = 0;
		for (String gr : groups) {
			List<Integer> ids = new ArrayList<>();
			for (Row r : rows) if (gr.equals(r.group)) ids.add(r.id);
			def(C, gr, index, "rows " + ids);
			m.set16(groupTable + 2 * index++, m.u8(0));
			for (int id : ids) m.set16(groupTable + 2 * index++, pool + id);
			m.set16(groupTable + 2 * index++, end);
		}
		if (index > 127) throw new IllegalStateException("group table too long for a byte counter");

		// strings
		for (int i = 0; i < texts.size(); i++) {
			m.set16(textTable + 2 * i, m.size());
			for (char c : texts.get(i).toCharArray()) m.u8(c);
			m.u8(0);
		}
		return m.toByteArray();
	}

	// ---- /resN.ama
	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static BufferedImage draw(int w, int h, Paint p) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		p.paint(g, w, h);
		g.dispose();
		return img;
	}

	/** Writes the four blocks; returns the index of each row's first image inside its block. */
	static int[] writeBlocks() throws IOException {
		int[] first = new int[rows.size()];
		for (int n = 0; n < 4; n++) {
			List<byte[]> pngs = new ArrayList<>();
			List<Integer> entry = new ArrayList<>(); // >= 0: png index; < 0: ~image index to share
			for (Row r : rows) {
				if (r.block != n) continue;
				first[r.id] = entry.size();
				int distinct = r.sheet != null ? 1 : r.looks.length;
				for (int j = 0; j < r.frames; j++) {
					if (j < distinct) {
						pngs.add(png(r.sheet != null ? r.sheet : draw(r.w, r.h, r.looks[j])));
						entry.add(pngs.size() - 1);
					} else {
						entry.add(~(first[r.id] + j % distinct));
					}
				}
			}
			int k = entry.size(), at = 4 + 4 * (k + 1);
			int[] start = new int[pngs.size() + 1];
			start[0] = at;
			for (int i = 0; i < pngs.size(); i++) start[i + 1] = start[i] + pngs.get(i).length;
			Buf b = new Buf();
			b.u32(k);
			for (int e : entry) b.u32(e >= 0 ? start[e] : 0x80000000 | ~e);
			b.u32(start[pngs.size()]); // end sentinel: the size of image i is the next positive entry - start
			for (byte[] p : pngs) b.bytes(p);
			write("res" + n + ".ama", withLength(b.toByteArray()));
		}
		return first;
	}

	/** The container of menu.bin and resN.ama: int32 payload length, then the payload. */
	static byte[] withLength(byte[] payload) {
		Buf b = new Buf();
		b.u32(payload.length);
		b.bytes(payload);
		return b.toByteArray();
	}

	// ---- /t.bin
	/*
	 * Maps: one char per cell, line y = row y; the outer rows and columns are border. Scenery (code; extra
	 * cells): B 3, W 6 (y+1), w 14 (x+1), L 7 (x+1, x+2), l 13 (y+1, y+2), G 16 (2x2), D 18 (y+1), d 28 (x+1),
	 * o 33, P/p 34/36, F/f 71/72, I/i 73/74. Units, 4 chars facing (1,1) (-1,1) (-1,-1) (1,-1): player Stewie
	 * SsuU, brawler aAqQ, gunner gjyY, medic hHzZ, ally xX12; enemy leader cCKk, brawler nNmM, gunner tTrR,
	 * medic vVeE.
	 */
	static final Map<Character, Integer> CODES = new LinkedHashMap<>();
	static {
		for (String c : ("B3 W6 w14 L7 l13 G16 D18 d28 o33 P34 p36 F71 f72 I73 i74 S57 s58 u59 U60 a43 A44 q49 Q50 g31"
				+ " j32 y37 Y38 h55 H56 z61 Z62 x67 X68 169 270 c63 C64 K65 k66 n45 N46 m47 M48 t39 T40 r41 R42 v51"
				+ " V52 e53 E54").split(" "))
			CODES.put(c.charAt(0), Integer.parseInt(c.substring(1)));
	}

	static final String[][] MAPS = {
			{ // 0: tutorial, level 0
					"..........",
					"..........",
					"..S.......",
					"...a......",
					"..........",
					"....o.....",
					"..........",
					"......m...",
					"..........",
					".........." },
			{ // 1: open yard
					"............",
					"............",
					"..S.a.......",
					".x..g...P...",
					"......B.....",
					"...o.....p..",
					"........B...",
					"..B.........",
					"......o..m..",
					"....p....r..",
					".......m....",
					"............" },
			{ // 2: rooms with walls and doors
					"............",
					"............",
					"..S.h..W....",
					"..X.A.......",
					"....j..w....",
					"............",
					"..D.....d...",
					"..........I.",
					".....e.r....",
					"..G...m..i..",
					"........M...",
					"............" },
			{ // 3: leader's hall
					"............",
					".u..........",
					"..z.q.......",
					"..1.Y.L.....",
					"............",
					".......F.f..",
					"...l........",
					".........C..",
					"..I...R.....",
					".......E.N..",
					"......o.....",
					"............" },
			{ // 4: final battle
					"..............",
					"..............",
					"..U...........",
					".2..Q...d.....",
					"..Z.y.........",
					"......G.......",
					"..W......P....",
					"........f.....",
					"...F.......T..",
					"....p...V.....",
					"..i......k....",
					"........n.....",
					"..............",
					".............." } };

	/** Map per level: 0 tutorial, every third level the leader's hall, the last level the final map. */
	static final int[] LEVEL_MAP = { 0, 1, 3, 2, 1, 3, 1, 2, 3, 2, 1, 3, 1, 2, 3, 2, 1, 4 };

	static byte[] levelBytes(String[] map) {
		int h = map.length, w = map[0].length();
		boolean[][] used = new boolean[w][h];
		int players = 0, enemies = 0, guests = 0;
		int[] cells = new int[w * h];
		for (int y = 0; y < h; y++) {
			if (map[y].length() != w) throw new IllegalStateException("ragged map row " + y);
			for (int x = 0; x < w; x++) {
				char ch = map[y].charAt(x);
				if (ch == '.' || ch == ' ') continue;
				Integer code = CODES.get(ch);
				if (code == null) throw new IllegalStateException("unknown cell " + ch);
				cells[y * w + x] = code;
				int[][] cover = { { 0, 0 } };
				switch (code) {
				case 6: case 18: cover = new int[][] { { 0, 0 }, { 0, 1 } }; break;
				case 14: case 28: cover = new int[][] { { 0, 0 }, { 1, 0 } }; break;
				case 7: cover = new int[][] { { 0, 0 }, { 1, 0 }, { 2, 0 } }; break;
				case 13: cover = new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 } }; break;
				case 16: cover = new int[][] { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } }; break;
				default:
				}
				boolean unit = "SsuUaAqQgjyYhHzZxX12cCKknNmMtTrRvVeE".indexOf(ch) >= 0;
				for (int[] c : cover) {
					int cx = x + c[0], cy = y + c[1];
					if (cx < 1 || cy < 1 || cx > w - 2 || cy > h - 2 || used[cx][cy])
						throw new IllegalStateException("cell " + ch + " at " + x + "," + y + " leaves the field or overlaps");
					used[cx][cy] = true;
				}
				if (unit) {
					if ("xX12".indexOf(ch) >= 0) guests++;
					else if ("SsuUaAqQgjyYhHzZ".indexOf(ch) >= 0) players++;
					else enemies++;
				}
			}
		}
		if (players < 1 || enemies < 1 || guests > 1) throw new IllegalStateException("map needs both sides");
		Buf out = new Buf();
		out.u8(w);
		out.u8(h);
		int acc = 0, bits = 0; // 7 bits per cell, most significant bit first
		for (int c : cells) {
			acc = (acc << 7) | c;
			for (bits += 7; bits >= 8; bits -= 8) out.u8(acc >> (bits - 8));
		}
		if (bits > 0) out.u8(acc << (8 - bits));
		return out.toByteArray();
	}

	static byte[] levels() {
		Buf body = new Buf(), out = new Buf();
		int[] mapOffset = new int[MAPS.length];
		for (int i = 0; i < MAPS.length; i++) mapOffset[i] = body.bytes(levelBytes(MAPS[i]));
		out.u16(0);
		out.u8(LEVEL_MAP.length); // three count bytes, summed by Menu.readLevel
		for (int m : LEVEL_MAP) out.u16(mapOffset[m]); // relative to the end of this table
		out.bytes(body.toByteArray());
		return out.toByteArray();
	}

	// ---- sounds
	/** A Standard MIDI File, format 0: program, then notes {key, ticks} one after the other. */
	static byte[] midi(int channel, int program, int... keyTicks) {
		Buf t = new Buf(), out = new Buf();
		t.bytes(new byte[] { 0, (byte) (0xC0 | channel), (byte) program });
		for (int i = 0; i < keyTicks.length; i += 2) // note on, wait (< 128 ticks), note off
			t.bytes(new byte[] { 0, (byte) (0x90 | channel), (byte) keyTicks[i], 100, (byte) keyTicks[i + 1],
					(byte) (0x80 | channel), (byte) keyTicks[i], 0 });
		t.bytes(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		out.bytes("MThd".getBytes());
		out.u32(6);
		out.u32(1); // format 0, one track
		out.u16(96); // ticks per quarter note
		out.bytes("MTrk".getBytes());
		out.u32(t.size());
		out.bytes(t.toByteArray());
		return out.toByteArray();
	}

	/** A RIFF WAV of exactly size bytes: 16 bit mono 8 kHz, a few soft tones {Hz, ms}, then silence. */
	static byte[] wav(int size, int... hzMs) {
		byte[] d = new byte[size];
		int data = size - 44;
		System.arraycopy("RIFF....WAVEfmt ".getBytes(), 0, d, 0, 16);
		System.arraycopy("data".getBytes(), 0, d, 36, 4);
		int[][] fields = { { 4, size - 8 }, { 16, 16 }, { 20, 1 }, { 22, 1 }, { 24, 8000 }, { 28, 16000 },
				{ 32, 2 }, { 34, 16 }, { 40, data } }; // PCM, mono, 8 kHz, 16 bit
		for (int[] f : fields)
			for (int i = 0; i < 4 && (i < 2 || f[0] % 4 == 0); i++) d[f[0] + i] = (byte) (f[1] >> (8 * i));
		int at = 0;
		for (int k = 0; k < hzMs.length; k += 2) {
			int hz = hzMs[k], len = hzMs[k + 1] * 8;
			for (int i = 0; i < len && 44 + 2 * (at + 1) <= size; i++, at++) {
				double env = Math.min(1, Math.min(i, len - i) / 80.0);
				int s = (int) (2500 * env * Math.sin(2 * Math.PI * hz * i / 8000.0));
				d[44 + 2 * at] = (byte) s;
				d[45 + 2 * at] = (byte) (s >> 8);
			}
		}
		return d;
	}

	// ---- output
	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(RES + name)) {
			out.write(data);
		}
	}

	static void writeClass(String cls, String what) throws IOException {
		String s = "package unnamed;\n\n// GENERATED by tools/GenerateResources.java together with src/main/resources (menu.bin,"
				+ " res*.ama,\n// t.bin); do not edit by hand. Change the generator and run: java tools/GenerateResources.java"
				+ "\n// " + what + "\npublic final class " + cls + "\n{" + String.join("\n", classes.get(cls)) + "\n}\n";
		try (FileOutputStream out = new FileOutputStream(JAVA + cls + ".java")) {
			out.write(s.getBytes("UTF-8"));
		}
	}

	public static void main(String[] args) throws IOException {
		new File(RES).mkdirs();
		section(C, "Flags of a bitmap font record (byte 2)");
		def(C, "FONT_HAS_LOWER", 0x01, "a-z glyphs present");
		def(C, "FONT_HAS_UPPER", 0x02, "A-Z glyphs present");
		def(C, "FONT_UPPER_AS_LOWER", 0x04, "draw A-Z with the a-z glyphs");
		def(C, "FONT_LOWER_AS_UPPER", 0x08, "draw a-z with the A-Z glyphs");
		def(C, "FONT_HAS_DIGITS", 0x10, "0-9 glyphs present");
		def(C, "FONT_HAS_SYMBOLS", 0x20, "symbol glyphs present");
		defineTexts();
		defineRows();
		defineStats();
		for (String t : texts)
			for (char c : t.toCharArray())
				if ((GLYPHS + " \n").indexOf(c) < 0) throw new IllegalStateException("no glyph for '" + c + "' in " + t);
		if (rows.size() > 100) throw new IllegalStateException("image row ids must stay below 100");
		int[] first = writeBlocks();
		write("menu.bin", withLength(menuBin(first)));
		write("t.bin", levels());
		write("fox_splash.png", png(draw(SCREEN_W, SCREEN_H, label(0xE99833, "Loading", 14))));
		write("FamilyGuyFat.mid", midi(0, 0, 60, 24, 64, 24, 67, 24,
				72, 48, 67, 24, 72, 72));
		write("EnemyDestroyed.mid", midi(0, 80, 72, 24, 79, 48));
		write("Error.mid", midi(0, 80, 40, 48));
		write("Heal.mid", midi(0, 8, 72, 16, 76, 16, 79, 32));
		write("Move.mid", midi(0, 115, 84, 12));
		write("PlayerDestroyed.mid", midi(0, 80, 55, 24, 48, 48));
		write("Smash.mid", midi(9, 0, 38, 24));
		write("Zap.mid", midi(0, 81, 96, 12, 91, 12));
		write("StewieBattle.wav", wav(12268, 523, 120, 0, 40, 784, 200));
		write("StewieFailure.wav", wav(24096, 392, 200, 330, 200, 262, 400));
		write("StewieVictory.wav", wav(24090, 523, 150, 659, 150, 784, 400));
		writeClass(C, "Text ids and tables of /menu.bin, image row ids, load groups, font flags, battle values.");
		writeClass(R, "Unit image rows and unit stats.");
		writeClass(I, "Offsets of the /menu.bin tables read by AnimatedSprite and the widgets.");
		System.out.println(texts.size() + " texts, " + rows.size() + " image rows, " + MAPS.length + " maps");
	}
}
