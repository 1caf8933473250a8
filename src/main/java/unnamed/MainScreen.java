/*
 * Runs every screen outside a battle (splash, title, loading, main menu, map, character select,
 * results, help, options and quit) as a state machine keyed by BitmapText's current state. Each
 * frame, draw dispatches on that state. The matching paint method builds its widget tree on the
 * state's first frame, renders it, and moves on through navigateTo once onKey has set
 * confirmPressed or a timeout passes. onDirection moves the selection or scrolls text and arms key
 * repeat, which draw then drives through autoScroll. A small stack of (state, selection) pairs
 * serves the back key, and paintBattleLoading finally installs a new Menu as the game loop's next
 * screen.
 */
package unnamed;

import fensaro.FamilyGuy;

import javax.microedition.lcdui.Graphics;

public final class MainScreen implements Renderable {
  /**
   * Set by onKey for Fire, the left soft key and key 512; setMode clears it when a screen is
   * built, so a press left over from the previous screen does not confirm the new one.
   */
  private boolean confirmPressed;
  /**
   * Chooses which axis of onDirection moves the selection; paint methods set these through
   * setMode.
   */
  private boolean verticalNav;
  private boolean horizontalNav;
  private int directionY;
  private int directionX;
  /**
   * Number of entries the selection wraps over; with zero, onDirection moves nothing.
   */
  private int itemCount;
  private int selection;
  /**
   * When true, vertical input scrolls listPanel by one line instead of changing the selection;
   * buildList and buildMessage set it, and setMode clears it.
   */
  private boolean scrollsText = false;
  /**
   * goBack sets this to 2, so the next two setMode calls keep the restored selection instead of
   * resetting it.
   */
  private int keepSelectionCount = 0;
  /**
   * Largest scroll offset listPanel may reach, worked out from the text's line count when the text
   * is built.
   */
  private int maxScroll = 0;
  private int lineHeight = 0;
  /**
   * Key-repeat state: repeatTime is when the held direction last fired and repeatStep is the
   * signed step that autoScroll replays.
   */
  private boolean repeating = false;
  private long repeatTime = 0L;
  private int repeatStep = 0;
  /**
   * Highest stage loadAssets has reached; it only ever rises, so the menu sprites are created
   * once.
   */
  private int progressStage;
  /**
   * Makes paintSplash run its one-time setup only on its first frame after each entry.
   */
  private boolean firstFrame = true;
  /**
   * Frame time when the current screen was shown, used for the 3.5 s and 4 s timeouts.
   */
  private long shownAt = 0L;
  /**
   * Set by the goodbye screen; draw then returns false.
   */
  private boolean finished;
  private int historyDepth;
  private boolean introMode;
  /**
   * Back stack of (state, selection) pairs with 15 slots; historyDepth is the number in use.
   */
  private int[][] history = new int[15][2];
  private Widget rootWidget;
  /**
   * Panel of the current screen that takes the selection or scroll input; subPanel is a second
   * spinner kept in step on the map and pick screens.
   */
  private MenuScreen listPanel;
  private MenuScreen subPanel;
  /**
   * Decides where the map help panel (state 13) leads: on to the map when true, back to the help
   * menu when false.
   */
  private boolean helpStartsGame;
  private AnimatedSprite portraitSprite;
  private AnimatedSprite foxSprite;
  private AnimatedSprite allyIconSprite;
  private AnimatedSprite pointerSprite;
  private AnimatedSprite backdropSprite;
  /**
   * Four digit slots for cheat entry; 0 means empty, and a filled slot has its high bit set.
   */
  private byte[] cheatBuffer;
  /**
   * Map positions indexed by lockedIndex; foxCoords has a sixth row so the fox still has a place
   * when lockedIndex returns 5, while the icon and pointer tables hold five.
   */
  private int[][] foxCoords = new int[][]{{5, 105}, {10, 110}, {45, 130}, {60, 135}, {125, 100}, {83, 56}};
  private int[][] iconCoords = new int[][]{{7, 69}, {0, 147}, {55, 93}, {52, 173}, {116, 65}};
  private int[][] pointerCoords = new int[][]{{43, 71}, {35, 149}, {91, 95}, {87, 175}, {116, 67}};
  /**
   * Not final because entries are removed with without() after a progress reset or when sound is
   * unavailable.
   */
  private int[] mainMenuItems;
  private final int[] helpMenuItems;
  private int[] optionsMenuItems;
  private final int[] winMenuItems;
  private final int[] loseMenuItems;
  /**
   * Graphics of the latest frame, kept in statics so transitions can draw panels after the paint
   * call returns.
   */
  public static Graphics screenGraphics;
  private static Graphics gameGraphics;
  private static Graphics mapGraphics;
  private static Graphics battleGraphics;
  /**
   * Once set by paintBattleLoading, onKey ignores every key.
   */
  private boolean loadingBattle = false;

  public MainScreen(boolean isIntro) {
    this.mainMenuItems = new int[]{Constants.MAIN_MENU_1, Constants.MAIN_MENU_2, Constants.MAIN_MENU_3, Constants.MAIN_MENU_4, Constants.MAIN_MENU_5};
    this.helpMenuItems = new int[]{Constants.HELP_MENU_1, Constants.HELP_MENU_2, Constants.HELP_MENU_3, Constants.HELP_MENU_4, Constants.HELP_MENU_5};
    this.optionsMenuItems = new int[]{Constants.OPTIONS_MENU_1, Constants.OPTIONS_MENU_2};
    this.winMenuItems = new int[]{Constants.NEXT_BATTLE_ITEM, Constants.MAIN_MENU_ITEM};
    this.loseMenuItems = new int[]{Constants.TRY_AGAIN_ITEM, Constants.MAIN_MENU_ITEM};
    // Starts at the splash state with an empty back stack.
    this.setIntro(isIntro);
  }

  /**
   * Clears the back stack, switches off navigation and jumps to state 0, the splash.
   */
  private void setIntro(boolean isIntro) {
    this.historyDepth = 0;
    this.introMode = isIntro;
    this.setMode(false, false, 0, false);
    this.navigateTo(0);
  }

  public final void onShow() {
  }

  /**
   * Stops the background music when this screen is hidden, but only if sound is available.
   */
  public final void onHide() {
    if (GameState.soundEnabled) {
      GameState.stopSound(GameState.bgmHandle);
    }

  }

  /**
   * Stores the sign of each axis. If the active axis moved and there are items, it either steps
   * the selection by dy+dx, wrapped through BitmapText.positiveMod over itemCount, or, in text
   * mode, scrolls by one line. Then it arms key repeat.
   */
  public final void onDirection(int dx, int dy) {
    this.directionY = BitmapText.signum(dy);
    this.directionX = BitmapText.signum(dx);
    if ((this.verticalNav && dy != 0 || this.horizontalNav && dx != 0) && this.itemCount > 0) {
      if (!this.scrollsText) {
        this.selection = BitmapText.positiveMod(this.selection + this.directionY + this.directionX, this.itemCount);
      } else if (dy != 0 && (this.listPanel.getScrollY() > 0 || this.directionY >= 0) && (this.listPanel.getScrollY() < this.maxScroll || this.directionY <= 0)) {
        this.listPanel.offsetBy(0, -this.lineHeight * this.directionY);
      }

      // Only the first event of a hold records the time and step, so autoScroll's later calls into
      // this method do not restart the repeat delay.
      if (!this.repeating) {
        this.repeating = true;
        this.repeatTime = GameCanvas2.lastFrameTime;
        this.repeatStep = this.directionY + this.directionX;
      }
    }

    // Releasing both axes ends the repeat.
    if (dy == 0 && dx == 0) {
      this.repeating = false;
      this.repeatStep = 0;
    }

    // Any direction input cancels a cheat code being typed.
    GameState.enteringCheat = false;
  }

  /**
   * Acts on presses only and ignores every key once a battle is loading. Key 16384 toggles cheat
   * entry when cheats are enabled, keys go to the cheat buffer while entry is active, Fire, the
   * left soft key and 512 confirm, and the right soft key goes back. Other keys do nothing.
   */
  public final void onKey(int vkey, boolean pressed) {
    if (!this.loadingBattle) {
      if (pressed) {
        if (vkey == 16384 && GameState.cheatsEnabled) {
          this.processCheat();
        } else if (GameState.enteringCheat) {
          this.recordCheat(vkey);
        } else if (vkey != KeyCodes.FIRE && vkey != KeyCodes.leftSoftKey && vkey != 512) {
          if (vkey == KeyCodes.rightSoftKey) {
            // On the main menu (state 133) the back key opens the quit prompt instead of popping
            // the history.
            if (BitmapText.getState() != 133) {
              this.goBack();
            } else {
              this.navigateTo(20);
            }
          }
        } else {
          this.confirmPressed = true;
        }
      }

    }
  }

  // Repeats the last directional step while the key is held
  private void autoScroll() {
    // Fires only once more than 500 ms have passed since repeatTime. Moving repeatTime back to now
    // minus 400 brings the next repeat about 100 ms later: a press at 1000 first repeats on a
    // frame after 1500, say 1510, then sets repeatTime to 1110, so the next fires after 1610.
    if ((this.verticalNav || this.horizontalNav) && GameCanvas2.lastFrameTime >= this.repeatTime + 400L && GameCanvas2.lastFrameTime > this.repeatTime + 500L) {
      // Replays the stored step on the axis that is active, vertical taking precedence.
      if (this.verticalNav) {
        this.onDirection(0, this.repeatStep);
      } else {
        this.onDirection(this.repeatStep, 0);
      }

      this.repeatTime = GameCanvas2.lastFrameTime - 400L;
    }

  }

  public final boolean draw(Graphics graphics) {
    // Cleared at the start of every frame, before the state's paint method reads it.
    GameState.keepImagesLoaded = false;
    gameGraphics = graphics;
    screenGraphics = graphics;
    switch (BitmapText.getState()) {
      case 0:
        this.paintSplash(graphics);
        break;
      case 1:
        this.paintTitle(graphics);
        break;
      case 2:
        this.paintOptions(graphics);
        break;
      case 3:
        this.paintStart(graphics);
        break;
      case 4:
        this.paintLoad(graphics);
        break;
      case 7:
        this.paintCharSelect(graphics);
        break;
      case 8:
        this.paintResult(graphics);
        break;
      case 9:
        this.paintAllyJoins(graphics);
        break;
      // Map help (state 13) is the last of the story, rules and map help chain. Confirm either
      // opens the map with Back leading to main menu entry 1, or returns to the help menu with
      // Back leading to entry 2.
      case 13:
        this.paintPanel(graphics, Constants.MAP_HELP_TEXT, Constants.NEXT_LABEL);
        if (this.confirmPressed) {
          if (this.helpStartsGame) {
            GameState.drawPanel(screenGraphics, 0);
            this.setBackTarget(133, 1);
            this.navigateTo(134);
            break;
          }
          this.setBackTarget(133, 2);
          this.navigateTo(138);
        }
        break;
      case 19:
        this.paintNewGameWarning(graphics);
        break;
      case 20:
        this.paintQuitPrompt(graphics);
        break;
      case 21:
        this.paintEnding(graphics);
        break;
      case 22:
        this.paintBattleLoading(graphics);
        break;
      case 23:
        this.paintGoodbye(graphics);
        break;
      case 133:
        this.paintMenu(graphics);
        break;
      case 134:
        this.paintMap(graphics);
        break;
      case 138:
        this.paintHelpMenu(graphics);
        break;
      case 139:
        // Resets the battle-side Menu.cheatCount whenever the story panel is shown.
        Menu.cheatCount = 0;
        this.paintPanel(graphics, Constants.STORY_TEXT, Constants.NEXT_LABEL);
        if (this.confirmPressed) {
          if (GameState.showMenu) {
            GameState.drawPanel(graphics, 0);
          }

          this.navigateTo(140);
        }
        break;
      // Rules panel: confirm continues to the map help panel, state 13.
      case 140:
        this.paintPanel(graphics, Constants.RULES_TEXT, Constants.NEXT_LABEL);
        if (this.confirmPressed) {
          if (GameState.showMenu) {
            GameState.drawPanel(graphics, 0);
          }

          this.navigateTo(13);
        }
        break;
      // Read-only help pages have no left label (-1) and are left only with the back key.
      case 142:
        this.paintPanel(graphics, Constants.CONTROLS_TEXT, -1);
        break;
      case 143:
        this.paintPanel(graphics, Constants.UNITS_TEXT, -1);
        break;
      case 144:
        this.paintPanel(graphics, Constants.ALLIES_TEXT, -1);
        break;
      case 145:
        this.paintPanel(graphics, Constants.ABOUT_TEXT, -1);
        break;
      case 146:
        this.paintOptionsMenu(graphics);
        break;
      default:
        break;
    }

    // Key repeat runs after painting so a held direction keeps stepping on every frame.
    if (this.repeating) {
      this.autoScroll();
    }

    return !this.finished;
  }

  /**
   * Runs both at startup (introMode) and on return from a battle. On the first frame it frees the
   * old battle, loads or resets image groups and trims the menus. On each later frame it loads one
   * row of a load group until done, then picks the next screen.
   */
  private void paintSplash(Graphics graphics) {
    try {
      if (this.firstFrame && this.introMode) {
        graphics.drawImage(ResourceLoader.loadImage("/fox_splash.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      if (this.firstFrame) {
        this.firstFrame = false;
        GameState.battle = null;
        // Asks the VM to collect the released battle before large assets are loaded.
        System.gc();
        if (this.introMode) {
          this.loadMenuData();
          this.loadSave();
          BitmapText.resetLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_1);
          BitmapText.resetLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_2);
          BitmapText.resetLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_3);
          BitmapText.resetLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_4);
          BitmapText.resetLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_5);
        } else if (!GameState.keepImagesLoaded) {
          BitmapText.loadImageBlock(0);
        }

        BitmapText.resetLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_6);
        BitmapText.resetLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_7);
        // After a progress reset the MAIN_MENU_2 entry is dropped from the main menu; paintMenu
        // shifts its choices to match.
        if (GameState.isReset()) {
          this.mainMenuItems = this.without(this.mainMenuItems, Constants.MAIN_MENU_2);
        }

        // Without sound the OPTIONS_MENU_1 entry is removed, and the Options entry itself would go
        // only if no option were left.
        if (!GameState.soundEnabled) {
          this.optionsMenuItems = this.without(this.optionsMenuItems, Constants.OPTIONS_MENU_1);
          if (this.optionsMenuItems.length == 0) {
            this.mainMenuItems = this.without(this.mainMenuItems, Constants.MAIN_MENU_4);
          }
        }
      }

      // After a battle, draws panel 2 when a jingle option is on, the battle was not quit, no ally
      // is joining and the game is not over (won at level 0).
      if (GameState.soundEnabled && !this.introMode && (GameState.victoryJingleOn || GameState.defeatJingleOn) && !GameState.battleQuit && GameState.joiningAlly == -1 && (!GameState.won || GameState.level != 0)) {
        GameState.drawPanel(graphics, 2);
      }

      if (this.introMode) {
        // One row per frame; when group 1 is complete the intro ends, the title's assets are
        // marked loaded and the title screen (state 1) starts.
        if (BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_1)) {
          this.introMode = false;
          this.loadAssets(1);
          this.setMode(false, false, 0, false);
          this.navigateTo(1);
          this.firstFrame = true;
          return;
        }
      } else {
        // Back from battle: with group 6 loaded, it goes to the ending (21) if level 0 was won, to
        // the ally-joins screen (9) if an ally is joining, to the results (8) otherwise, or
        // straight to the main menu if the battle was quit.
        if (GameState.keepImagesLoaded || BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_6)) {
          if (!GameState.keepImagesLoaded) {
            BitmapText.releaseImageBlock(0);
          }

          this.loadAssets(133);
          if (!GameState.battleQuit) {
            if (GameState.won && GameState.level == 0) {
              this.navigateTo(21);
            } else if (GameState.joiningAlly != -1) {
              this.navigateTo(9);
            } else {
              this.navigateTo(8);
            }
          } else {
            this.navigateTo(133);
          }

          this.firstFrame = true;
        }

        if (!GameState.keepImagesLoaded) {
          GameState.drawPanelAnimated(graphics, 2, 20);
        }
      }
    } catch (Throwable undeclared) {
      // Passes any throwable on unchanged; rethrow only lets checked exceptions through without a
      // throws clause.
      throw rethrow(undeclared);
    }

  }

  /**
   * Builds a fresh root holding one centred image, optionally with the version text, and starts
   * this screen's timer.
   */
  private void enterScreen(int image, boolean showVersion) {
    this.setMode(false, false, 0, false);
    this.rootWidget = MenuScreen.buildRoot();
    this.pushScreen(image, showVersion);
    this.shownAt = GameCanvas2.lastFrameTime;
  }

  /**
   * Title: starts menu music and shows the backdrop, then moves to the options screen once groups
   * 2 and 8 are loaded and the player confirms or 4 s pass. The && short-circuits, so group 8 rows
   * load only after group 2 is complete.
   */
  private void paintTitle(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      if (GameState.soundEnabled) {
        GameState.loadSounds();
        GameState.playSound(GameState.bgmHandle);
      }

      this.enterScreen(Constants.BACKDROP_IMAGE, false);
    }

    graphics.setColor(0);
    graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    this.rootWidget.render(graphics);
    if (BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_2) && BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_8) && (this.confirmPressed || this.shownAt + 4000L < GameCanvas2.lastFrameTime)) {
      BitmapText.releaseImageRow(Constants.BACKDROP_IMAGE);
      this.loadAssets(2);
      GameState.loadFonts();
      this.navigateTo(2);
    }

  }

  /**
   * Second splash, shown on white; it waits for group 3 and then a confirm or 3.5 s.
   */
  private void paintOptions(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.enterScreen(Constants.OPTIONS_SCREEN, false);
    }

    graphics.setColor(16777215);
    graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    this.rootWidget.render(graphics);
    if (BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_3) && (this.confirmPressed || this.shownAt + 3500L < GameCanvas2.lastFrameTime)) {
      BitmapText.releaseImageRow(Constants.OPTIONS_SCREEN);
      this.loadAssets(3);
      this.navigateTo(3);
    }

  }

  /**
   * Third splash. When group 4 is loaded and the wait ends, it frees its image and block 3, enters
   * the load state (4) and at once builds and paints the fade screen with the version line on
   * black, so that picture stays up during loading.
   */
  private void paintStart(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.enterScreen(Constants.START_SCREEN, false);
    }

    graphics.setColor(16777215);
    graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    this.rootWidget.render(graphics);
    if (BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_4) && (this.confirmPressed || this.shownAt + 3500L < GameCanvas2.lastFrameTime)) {
      BitmapText.releaseImageRow(Constants.START_SCREEN);
      BitmapText.releaseImageBlock(3);
      this.loadAssets(4);
      this.navigateTo(4);
      this.enterScreen(Constants.FADE_SCREEN, true);
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
      this.rootWidget.render(graphics);
    }

  }

  /**
   * On its first frame it frees the fade screen's widgets, then loads groups 5 and 6, and group 7
   * too when images are kept, one row per frame. It enters the main menu after a confirm or 3.5 s
   * counted from the fade screen's shownAt.
   */
  private void paintLoad(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      BitmapText.releaseImageRow(Constants.FADE_SCREEN);
      Widget.release(this.rootWidget);
      this.rootWidget = null;
      System.gc();
      BitmapText.loadImageBlock(0);
      if (GameState.keepImagesLoaded) {
        BitmapText.loadImageBlock(1);
      }
    }

    if (BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_5) && BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_6) && (!GameState.keepImagesLoaded || BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_7)) && (this.confirmPressed || this.shownAt + 3500L < GameCanvas2.lastFrameTime)) {
      BitmapText.releaseImageBlock(0);
      if (GameState.keepImagesLoaded) {
        BitmapText.releaseImageBlock(1);
      }

      this.loadAssets(133);
      // Clears the shared version label set by pushScreen.
      Widget.label = "";
      this.navigateTo(133);
    }

  }

  /**
   * Main menu: clears the back stack on entry, shows the logo, entries and footer, and starts with
   * the first entry selected.
   */
  private void paintMenu(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.setMode(true, false, this.mainMenuItems.length, true);
      Widget node = this.createNodeFor(Constants.SELECT_LABEL, Constants.EXIT_LABEL, true);
      this.addCaption(node, Constants.LOGO_IMAGE);
      this.buildMenuList(graphics, node, this.mainMenuItems, 0, GameState.titleFont, true);
      this.selection = 0;
    }

    this.listPanel.selectItem(this.selection);
    this.rootWidget.render(graphics);
    if (this.confirmPressed) {
      int choice = this.selection;
      // The second entry is removed once progress is reset, so later entries shift by one
      if (GameState.isReset() && this.selection > 0) {
        ++choice;
      }

      // After a reset the menu lists MAIN_MENU_1, 3, 4 and 5, so selection 1 becomes choice 2 and
      // opens the help menu.
      switch (choice) {
        // New game: after a reset it goes straight to the story with Back leading to entry 0;
        // otherwise it first shows the warning (state 19).
        case 0:
          if (GameState.isReset()) {
            this.helpStartsGame = true;
            this.setBackTarget(133, 0);
            this.navigateTo(139);
            return;
          }

          this.navigateTo(19);
          return;
        // With no opponent stored it opens the map. Otherwise it goes to ally selection when
        // allies exist, or straight to battle loading.
        case 1:
          if (GameState.opponent == -1) {
            this.navigateTo(134);
            return;
          }

          if (GameState.hasAllies()) {
            this.navigateTo(7);
            return;
          }

          GameState.drawPanelAnimated(gameGraphics, 1, 2);
          this.navigateTo(22);
          return;
        case 2:
          this.navigateTo(138);
          return;
        case 3:
          this.navigateTo(146);
          return;
        case 4:
          this.navigateTo(20);
          break;
        default:
          break;
      }
    }

  }

  /**
   * Marks the battle as loading so keys are ignored, then on entry stops music and frees the menu
   * widgets, panels and back stack. It loads the chosen ally's image through block 2, and when
   * group 7 is complete it creates the battle Menu and hands it to the game loop.
   */
  private void paintBattleLoading(Graphics graphics) {
    this.loadingBattle = true;
    if (BitmapText.isStateStarting()) {
      if (GameState.soundEnabled) {
        GameState.stopSound(GameState.bgmHandle);
        SoundManager.release(GameState.bgmHandle);
      }

      if (!GameState.keepImagesLoaded) {
        BitmapText.resetLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_6);
        BitmapText.releaseLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_6);
      }

      Widget.release(this.rootWidget);
      this.rootWidget = null;
      this.listPanel = null;
      this.subPanel = null;
      this.history = null;
      System.gc();
      if (GameState.chosenAlly != -1) {
        BitmapText.loadImageBlock(2);
        BitmapText.loadImageRow(Constants.ALLY_IMAGE_BASE + GameState.chosenAlly);
        BitmapText.releaseImageBlock(2);
      }

      if (!GameState.keepImagesLoaded) {
        BitmapText.loadImageBlock(1);
      }
    }

    // A new Menu is created on each frame that this condition holds, until the game loop switches
    // screens.
    if (GameState.keepImagesLoaded || BitmapText.loadNextGroupRow(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_7)) {
      if (!GameState.keepImagesLoaded) {
        BitmapText.releaseImageBlock(1);
      }

      GameState.battleQuit = false;
      GameState.battle = new Menu();
      FamilyGuy.gameLoop.nextScreen = GameState.battle;
    }

    if (!GameState.keepImagesLoaded) {
      GameState.drawPanelAnimated(graphics, 1, 2);
    }

  }

  /**
   * Opponent map: the spinner steps horizontally through locked slots only, so with 2 allies owned
   * there are 5 - 2 = 3 choices. The fox and pointer are drawn over the widget tree at fixed
   * coordinates.
   */
  private void paintMap(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.setMode(false, true, 5 - GameState.countAllies(), false);
      this.rootWidget = MenuScreen.buildFrame(GameState.softKeyIcons[0], Constants.NEXT_LABEL, GameState.softKeyIcons[1], Constants.BACK_LABEL, GameState.titleFont, null, false);
      Widget column;
      (column = Widget.createColumn(this.rootWidget)).setAlign(Graphics.TOP | Graphics.LEFT);
      column.setFillMode(1);
      this.buildMapPanel(graphics, column, GameState.titleFont);
      if (GameState.soundEnabled && GameState.battleMusicOn) {
        // The battle music is loaded once and reused while the handle stays nonzero.
        if (GameState.battleMusic == 0) {
          GameState.battleMusic = GameState.loadSound("/StewieBattle");
        }

        GameState.playSound(GameState.battleMusic);
      }
    }

    this.updateMapSelection();
    graphics.drawImage(BitmapText.getFirstImage(Constants.BATTLE_BACKGROUND), 0, 0, Graphics.TOP | Graphics.LEFT);
    this.rootWidget.render(graphics);
    this.drawMapMarkers(graphics);
    if (this.confirmPressed) {
      // The chosen locked slot becomes the opponent.
      GameState.opponent = this.lockedIndex();
      if (GameState.hasAllies()) {
        this.navigateTo(7);
      } else {
        GameState.drawPanelAnimated(gameGraphics, 1, 2);
        this.navigateTo(22);
      }

    }
  }

  /**
   * Ally pick: entry 0 is the title and means no ally, and each owned ally adds one entry.
   * chosenAlly is countUnlocked() - 1: with allies in slots 1 and 3, selection 1 gives 2 - 1 = 1,
   * and selection 0 gives -1. The ally that is resting cannot be picked; the press is dropped and
   * the error sound plays.
   */
  private void paintCharSelect(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.setMode(false, true, GameState.countAllies() + 1, false);
      this.addPicker(this.createNodeFor(Constants.SELECT_LABEL, Constants.BACK_LABEL, true));
    }

    this.updateCursor();
    this.rootWidget.render(graphics);
    if (this.confirmPressed) {
      GameState.chosenAlly = (byte)(this.countUnlocked() - 1);
      if (GameState.restingAlly == -1 || GameState.chosenAlly != GameState.restingAlly) {
        this.navigateTo(22);
      } else {
        this.confirmPressed = false;
        if (GameState.soundEnabled) {
          GameState.playSound(GameState.errorSound);
        }
      }

    }
  }

  /**
   * Results screen. Both the win and lose lists have two entries, so itemCount from winMenuItems
   * fits either, and the jingle plays once on entry.
   */
  private void paintResult(Graphics graphics) {
    battleGraphics = graphics;
    if (BitmapText.isStateStarting()) {
      this.setMode(true, false, this.winMenuItems.length, true);
      this.buildResultPanel(graphics, this.createNode(Constants.SELECT_LABEL, -1));
      if (GameState.soundEnabled) {
        if (GameState.won) {
          if (GameState.victoryJingleOn) {
            GameState.playSound(GameState.victoryJingle);
          }
        } else if (GameState.defeatJingleOn) {
          GameState.playSound(GameState.defeatJingle);
        }
      }
    }

    this.listPanel.selectItem(this.selection);
    this.rootWidget.render(graphics);
    if (this.confirmPressed) {
      switch (this.selection) {
        // Next battle or try again follows the same branching as the main menu's second entry,
        // with Back leading to main menu entry 1.
        case 0:
          if (GameState.opponent == -1) {
            GameState.drawPanel(battleGraphics, 0);
            this.setBackTarget(133, 1);
            this.navigateTo(134);
          } else if (GameState.hasAllies()) {
            this.setBackTarget(133, 1);
            this.navigateTo(7);
          } else {
            GameState.drawPanelAnimated(gameGraphics, 1, 2);
            this.navigateTo(22);
          }
          break;
        case 1:
          this.navigateTo(133);
          break;
        default:
          break;
      }
    }

  }

  /**
   * Shows the ally that joined; confirm clears joiningAlly, draws panel 0 and moves on to the
   * results.
   */
  private void paintAllyJoins(Graphics graphics) {
    mapGraphics = graphics;
    if (BitmapText.isStateStarting()) {
      this.setMode(false, false, 0, false);
      this.addJoiningAlly(this.createNode(Constants.NEXT_LABEL, -1), GameState.titleFont);
    }

    this.rootWidget.render(graphics);
    if (this.confirmPressed) {
      GameState.joiningAlly = -1;
      GameState.drawPanel(mapGraphics, 0);
      this.navigateTo(8);
    }

  }

  private void paintHelpMenu(Graphics graphics) {
    // Clears the shared version label left by the About page.
    Widget.label = "";
    if (BitmapText.isStateStarting()) {
      this.setMode(true, false, this.helpMenuItems.length, false);
      Widget node = this.createNodeFor(Constants.SELECT_LABEL, Constants.BACK_LABEL, true);
      this.addHeader(node, Constants.MAIN_MENU_3, GameState.titleFont);
      this.buildMenuList(graphics, node, this.helpMenuItems, 0, GameState.titleFont, true);
    }

    this.listPanel.selectItem(this.selection);
    this.rootWidget.render(graphics);
    if (this.confirmPressed) {
      switch (this.selection) {
        // Starts the story chain with helpStartsGame off, so map help returns here instead of
        // opening the map.
        case 0:
          this.helpStartsGame = false;
          this.navigateTo(139);
          return;
        case 1:
          this.navigateTo(142);
          return;
        case 2:
          this.navigateTo(143);
          return;
        case 3:
          this.navigateTo(144);
          return;
        case 4:
          this.navigateTo(145);
          break;
        default:
          break;
      }
    }

  }

  /**
   * Scrollable text page: buildList turns on text mode, so up and down scroll instead of moving
   * the single-item selection. backLabel is the left soft key label, and -1 leaves it blank.
   */
  private void paintPanel(Graphics graphics, int text, int backLabel) {
    if (BitmapText.isStateStarting()) {
      this.setMode(true, false, 1, false);
      this.buildList(this.createNodeFor(backLabel, Constants.BACK_LABEL, true), text, GameState.textFont);
    }

    this.updateScrollArrows();
    this.rootWidget.render(graphics);
  }

  /**
   * Options list: each confirm toggles a setting, then restartState rebuilds the screen so
   * updateOptionLabels shows the new values.
   */
  private void paintOptionsMenu(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.setMode(true, false, this.optionsMenuItems.length, false);
      Widget node = this.createNodeFor(Constants.SELECT_LABEL, Constants.BACK_LABEL, true);
      this.addHeader(node, Constants.MAIN_MENU_4, GameState.titleFont);
      this.updateOptionLabels();
      this.buildMenuList(graphics, node, this.optionsMenuItems, 0, GameState.titleFont, true);
    }

    this.listPanel.selectItem(this.selection);
    this.rootWidget.render(graphics);
    if (this.confirmPressed) {
      switch (this.selection) {
        case 0:
          // Without sound the list holds only the dialogues entry, so index 0 toggles dialogues
          // instead.
          if (GameState.soundEnabled) {
            GameState.toggleSound();
          } else {
            GameState.toggleDialogues();
          }
          break;
        case 1:
          GameState.toggleDialogues();
          break;
        default:
          break;
      }

      BitmapText.restartState();
    }

  }

  /**
   * Confirm wipes progress, drops MAIN_MENU_2 from the main menu and starts the story, with Back
   * leading to main menu entry 0.
   */
  private void paintNewGameWarning(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.setMode(false, false, 0, false);
      Widget node = this.createNodeFor(Constants.CONFIRM_LABEL, Constants.CANCEL_LABEL, true);
      this.addHeader(node, Constants.WARNING_TITLE, GameState.titleFont);
      this.buildMessage(node, Constants.WARNING_TEXT, GameState.textFont);
    }

    this.rootWidget.render(graphics);
    if (this.confirmPressed) {
      GameState.resetProgress();
      this.mainMenuItems = this.without(this.mainMenuItems, Constants.MAIN_MENU_2);
      this.helpStartsGame = true;
      this.setBackTarget(133, 0);
      this.navigateTo(139);
    }

  }

  /**
   * Ending in two phases: the text over the ending image ignores input for its first 1166 ms, and
   * a confirm then removes the text and restarts the timer. The image alone is then shown until a
   * confirm or 3.5 s, after which its images are freed and the main menu opens.
   */
  private void paintEnding(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.setMode(true, false, 1, false);
      this.rootWidget = MenuScreen.buildFrame(GameState.softKeyIcons[0], Constants.NEXT_LABEL, GameState.softKeyIcons[1], -1, GameState.titleFont, null, false);
      Widget column;
      (column = Widget.createColumn(this.rootWidget)).setAlign(Graphics.TOP | Graphics.LEFT);
      column.setFillMode(1);
      this.buildList(column, Constants.ENDING_TEXT, GameState.textFont);
      BitmapText.loadImageBlock(3);
      BitmapText.loadImageRow(Constants.ENDING_IMAGE);
      this.shownAt = GameCanvas2.lastFrameTime;
    }

    this.updateScrollArrows();
    graphics.drawImage(BitmapText.getFirstImage(Constants.ENDING_IMAGE), 0, 0, Graphics.TOP | Graphics.LEFT);
    if (this.shownAt + 1166L >= GameCanvas2.lastFrameTime && this.rootWidget != null) {
      this.confirmPressed = false;
    } else {
      if (this.rootWidget != null) {
        this.rootWidget.render(graphics);
      }

      if (this.confirmPressed || this.shownAt + 3500L < GameCanvas2.lastFrameTime && this.rootWidget == null) {
        // First the text is dismissed, then the picture alone
        if (this.rootWidget != null) {
          Widget.release(this.rootWidget);
          this.rootWidget = null;
          System.gc();
          this.confirmPressed = false;
          this.shownAt = GameCanvas2.lastFrameTime;
          return;
        }

        BitmapText.releaseImageRow(Constants.ENDING_IMAGE);
        BitmapText.releaseImageBlock(3);
        System.gc();
        this.navigateTo(133);
      }
    }

  }

  /**
   * Quit prompt: confirm leads to the goodbye screen, and Back pops the history.
   */
  private void paintQuitPrompt(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.setMode(false, false, 0, false);
      this.buildList(this.createNodeFor(Constants.CONFIRM_LABEL, Constants.CANCEL_LABEL, true), Constants.QUIT_TEXT, GameState.textFont);
    }

    this.updateScrollArrows();
    this.rootWidget.render(graphics);
    if (this.confirmPressed) {
      this.navigateTo(23);
    }

  }

  /**
   * Goodbye: after a confirm or 3.5 s it saves settings, closes the store and sets finished, so
   * draw returns false.
   */
  private void paintGoodbye(Graphics graphics) {
    if (BitmapText.isStateStarting()) {
      this.setMode(true, false, 1, true);
      this.buildList(this.createNodeFor(Constants.EXIT_LABEL, -1, false), Constants.GOODBYE_TEXT, GameState.textFont);
      this.shownAt = GameCanvas2.lastFrameTime;
      if (GameState.soundEnabled) {
        GameState.stopSound(GameState.bgmHandle);
      }
    }

    this.updateScrollArrows();
    this.rootWidget.render(graphics);
    if (this.confirmPressed || this.shownAt + 3500L < GameCanvas2.lastFrameTime) {
      GameState.saveSettings();
      GameState.closeStore();
      this.finished = true;
    }

  }

  /**
   * Makes two data block slots and loads the menu text into slot 0 only if it is not already
   * there, exposing it as GameState.textData.
   */
  private void loadMenuData() {
    BitmapText.initDataBlocks(2);
    BitmapText.loadImageBlock(3);
    if (!BitmapText.hasDataBlock(0)) {
      BitmapText.loadDataBlock(0, "/menu.bin");
      GameState.textData = BitmapText.getDataBlock(0);
    }

  }

  /**
   * Opens the record store and reads saved settings; the goodbye screen saves and closes it.
   */
  private void loadSave() {
    GameState.openStore(true);
    GameState.loadSettings();
  }

  // Maps the number keys 2, 4, 6 and 8 to directions unless a cheat code is being typed
  public final int remapKey(int key) {
    if (!GameState.enteringCheat) {
      switch (key) {
        case 64:
          key = KeyCodes.UP;
          break;
        case 256:
          key = KeyCodes.LEFT;
          break;
        case 1024:
          key = KeyCodes.RIGHT;
          break;
        case 4096:
          key = KeyCodes.DOWN;
          break;
        default:
          break;
      }
    }

    return key;
  }

  /**
   * Without a version the image goes straight on the root. With one, the image and a small-font
   * "Version: ..." label are stacked in a column, and the label text is kept in Widget.label.
   */
  private void pushScreen(int image, boolean showVersion) {
    Widget logo;
    if (!showVersion) {
      logo = Widget.addImage(this.rootWidget, image);
    } else {
      String version = BitmapText.getVersion();
      Widget.label = new StringBuffer().append("Version: ").append(version).toString();
      Widget column = Widget.createColumn(this.rootWidget);
      logo = Widget.addImage(column, image);
      Widget versionLine = Widget.addLabel(column, Widget.label);
      versionLine.setTextRef(0);
      versionLine.setAlign(Graphics.TOP | Graphics.LEFT);
      versionLine.setFontSlot(4);
    }

    logo.setAlign(Graphics.HCENTER | Graphics.VCENTER);
  }

  private void addCaption(Widget parent, int image) {
    Widget.addImage(parent, image).setAlign(Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Draws a rounded bar with the title inside a box as wide as the screen and as tall as the logo.
   * Its top margin centres the bar: a 40 px logo with a 25 px font slot gives a 20 px bar and a 20
   * - 10 = 10 px margin.
   */
  private void addHeader(Widget parent, int text, int font) {
    Widget column = Widget.createColumn(parent);
    int logoHeight = BitmapText.getFirstImage(Constants.LOGO_IMAGE).getHeight();
    int barHeight = BitmapText.getSlotHeight(font) - 5;
    Widget header;
    (header = Widget.createStack(Widget.addBox(column, GameState.screenWidth, logoHeight))).setMargins(0, 0, logoHeight / 2 - barHeight / 2, 0);
    header.setAlign(Graphics.TOP | Graphics.HCENTER);
    MenuScreen bar = (MenuScreen) MenuScreen.createBox(header, GameState.screenWidth, barHeight);
    bar.setCornerRadius(barHeight / 4);
    bar.color = 15308595;
    bar.filled = true;
    Widget.addText(header, text).setFontSlot(font);
  }

  /**
   * Fills the map's spinner with one name for each locked slot and places an icon, at iconCoords,
   * for each owned slot. Slots 0 and 2 share frame 0, slots 1 and 3 frame 1, and slot 4 frame 2.
   * setMode must run first, since an itemCount of 0 (all owned) adds the choose text instead.
   */
  private void buildMapPanel(Graphics graphics, Widget parent, int font) {
    Widget row;
    (row = Widget.createRow(parent)).setAlign(Graphics.TOP | Graphics.HCENTER);
    row.setMargins(5, 0, 5, 0);
    this.portraitSprite.currentFrame = 1;
    Widget.createSprite(row, this.portraitSprite).setAlign(Graphics.TOP | Graphics.LEFT);
    this.subPanel = (MenuScreen) MenuScreen.createSpinner(row);
    this.subPanel.setAlign(Graphics.VCENTER | Graphics.RIGHT);
    this.subPanel.setItemFontSlot(font);
    this.subPanel.setArrowsShown(false);
    for (int i = 0; i < 5; i++) {
      if (!GameState.hasAlly((byte) i)) {
        Widget.addText(this.subPanel, Constants.LOCKED_NAME_BASE + i);
        continue;
      }

      Widget icon;
      (icon = Widget.createSprite(parent, this.allyIconSprite)).setPosition(this.iconCoords[i][0], this.iconCoords[i][1]);
      switch (i) {
        case 0:
        case 2:
          icon.setSpriteFrame(0);
          continue;
        case 1:
        case 3:
          icon.setSpriteFrame(1);
          continue;
        case 4:
          icon.setSpriteFrame(2);
          continue;
        default:
          continue;
      }
    }

    if (this.itemCount == 0) {
      Widget.addParagraph(this.subPanel, Constants.CHOOSE_TEXT, true);
    }

  }

  /**
   * Lays out a scrolling text box 6/7 of the screen wide and cut to whole lines of 2/3 of its
   * height. With height 208 and 13 px lines: 138 / 13 = 10 lines, a 130 px box. maxScroll is
   * (lines - visible + 1) plus one more line; 14 lines give 5 * 13 + 13 = 78.
   */
  private void buildList(Widget parent, int text, int font) {
    if (text == Constants.ABOUT_TEXT) {
      // For the About text, two bytes at its offset in data block 0 are overwritten before it is
      // laid out.
      int offset = BitmapText.getOffsetRef(Constants.textTable, Constants.ABOUT_TEXT);
      BitmapText.dataBlocks[0][offset] = 70;
      BitmapText.dataBlocks[0][offset + 1] = 65;
    }

    int topHeight = GameState.screenHeight / 15;
    int areaHeight = GameState.screenHeight * 2 / 3;
    int width = GameState.screenWidth * 6 / 7;
    this.lineHeight = BitmapText.getSlotHeight(font);
    int visibleLines = areaHeight / this.lineHeight;
    int boxHeight = this.lineHeight * visibleLines;
    Widget.addBox(parent, GameState.screenWidth, topHeight);
    MenuScreen frame;
    (frame = (MenuScreen) MenuScreen.createBox(parent, width, boxHeight + 8)).setAlign(Graphics.TOP | Graphics.HCENTER);
    frame.filled = true;
    frame.setBorderWidth(20);
    this.listPanel = (MenuScreen) MenuScreen.createScroller(frame);
    this.listPanel.setMargins(0, 0, 4, 4);
    this.listPanel.setAlign(Graphics.TOP | Graphics.HCENTER);
    Widget arrows;
    // Sprites 2 and 3 sit below the frame, and updateScrollArrows shows or hides them each frame.
    Widget.createSprite(arrows = Widget.createRow(parent), GameState.arrowSprites[2]);
    Widget.createSprite(arrows, GameState.arrowSprites[3]);
    arrows.setMargins(-5, 0, 2, 0);
    Widget column;
    (column = Widget.createColumn(this.listPanel)).setFillMode(1);
    column.setAlign(Graphics.TOP | Graphics.LEFT);
    Widget body;
    (body = Widget.addWrappedText(column, text, true, width)).setFontSlot(font);
    body.setAlign(Graphics.TOP | Graphics.HCENTER);
    // The About page also gets a "VERSION ..." line under the text, inside the scroller.
    if (text == Constants.ABOUT_TEXT) {
      String version = BitmapText.getVersion();
      Widget.label = new StringBuffer().append("VERSION ").append(version).toString();
      Widget versionLine;
      (versionLine = Widget.addLabel(column, Widget.label)).setMargins(0, 0, 10, 0);
      versionLine.setFontSlot(font);
      versionLine.setAlign(Graphics.TOP | Graphics.HCENTER);
      versionLine.setTextRef(0);
    }

    int lines = body.getLineCount();
    this.scrollsText = true;
    this.maxScroll = (lines - visibleLines + 1) * this.lineHeight + this.lineHeight;
  }

  // Shows the scroll arrows only when there is more text in that direction
  private void updateScrollArrows() {
    GameState.arrowSprites[3].visible = this.listPanel.getScrollY() > 0;
    GameState.arrowSprites[2].visible = this.listPanel.getScrollY() < this.maxScroll;
  }

  /**
   * Builds two spinners kept in step: listPanel has the pick title and then each owned ally's
   * name, and subPanel has the hint and then one text per owned ally. Both therefore have
   * countAllies() + 1 entries, matching itemCount. The resting ally gets the already-played text
   * instead of its description.
   */
  private void addPicker(Widget parent) {
    Widget.addFiller(parent);
    Widget.createSprite(parent, this.portraitSprite);
    this.portraitSprite.currentFrame = 0;
    Widget.addFiller(parent);
    this.listPanel = (MenuScreen) MenuScreen.createSpinner(parent);
    this.listPanel.setItemFontSlot(GameState.titleFont);
    this.listPanel.setArrowsShown(true);
    Widget.addFiller(parent);
    Widget row;
    Widget banner;
    (banner = MenuScreen.createBox(row = Widget.createStack(parent), GameState.screenWidth, GameState.screenHeight / 5)).color = 0;
    banner.filled = true;
    this.subPanel = (MenuScreen) MenuScreen.createSpinner(row);
    this.subPanel.setItemFontSlot(GameState.textFont);
    this.subPanel.setArrowsShown(false);
    Widget.addText(this.listPanel, Constants.PICK_TITLE);
    Widget hint;
    (hint = Widget.addWrappedText(this.subPanel, Constants.PICK_HINT, true, GameState.screenWidth)).setMargins(0, 0, 4, 0);
    hint.setAlign(Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < 5; i++) {
      if (GameState.hasAlly((byte) i)) {
        Widget.addText(this.listPanel, Constants.NAME_BASE + i);
        Widget description;
        if (i != GameState.restingAlly) {
          (description = Widget.addWrappedText(this.subPanel, Constants.DESCRIPTION_BASE + i, true, GameState.screenWidth)).setMargins(0, 0, 4, 0);
          description.setAlign(Graphics.TOP | Graphics.HCENTER);
          continue;
        }

        (description = Widget.addWrappedText(this.subPanel, Constants.ALREADY_PLAYED_TEXT, true, GameState.screenWidth)).setMargins(0, 0, 4, 0);
        description.setAlign(Graphics.TOP | Graphics.HCENTER);
      }
    }

    Widget.addFiller(parent);
    this.addFooter(parent, Constants.PICK_FOOTER);
  }

  /**
   * Picks the quip title, message and two-entry list by GameState.won, then stacks the message and
   * a rounded bar over the backdrop sprite. Both sit a gap of 1/7 of the frame height above its
   * bottom, so a 56 px frame gives an 8 px gap and a 14 px bar.
   */
  private void buildResultPanel(Graphics graphics, Widget parent) {
    int title;
    int message;
    int[] items;
    if (GameState.won) {
      title = GameState.pickQuip((byte) 11, (byte) 3);
      message = Constants.WIN_TEXT;
      items = this.winMenuItems;
    } else {
      title = GameState.pickQuip((byte) 11, (byte) 4);
      message = Constants.LOSE_TEXT;
      items = this.loseMenuItems;
    }

    Widget header;
    (header = Widget.addWrappedText(Widget.addBox(parent, GameState.screenWidth, GameState.screenHeight / 3), title, true, GameState.screenWidth)).setFontSlot(GameState.titleFont);
    header.setAlign(Graphics.HCENTER | Graphics.VCENTER);
    Widget row;
    Widget.createSprite(row = Widget.createStack(parent), this.backdropSprite);
    int gap = this.backdropSprite.frameHeight / 7;
    MenuScreen bar;
    (bar = (MenuScreen) MenuScreen.createBox(row, GameState.screenWidth, this.backdropSprite.frameHeight / 4)).color = 15308595;
    bar.setCornerRadius(2);
    bar.filled = true;
    bar.setAlign(Graphics.BOTTOM | Graphics.HCENTER);
    bar.setMargins(0, 0, 0, gap);
    Widget text;
    (text = Widget.addText(row, message)).setAlign(Graphics.BOTTOM | Graphics.HCENTER);
    text.setFontSlot(GameState.titleFont);
    text.setMargins(0, 0, 0, gap);
    this.buildMenuList(graphics, parent, items, 0, GameState.textFont, false);
  }

  /**
   * Shows the joining ally's name, portrait and description; portrait frames are offset by one
   * because frame 0 is the picker's.
   */
  private void addJoiningAlly(Widget parent, int font) {
    Widget.addFiller(parent);
    Widget.addText(parent, Constants.JOINS_TEXT_BASE + GameState.joiningAlly).setFontSlot(font);
    Widget.addFiller(parent);
    Widget.createSprite(parent, this.portraitSprite);
    this.portraitSprite.currentFrame = GameState.joiningAlly + 1;
    Widget.addFiller(parent);
    Widget.addWrappedText(parent, Constants.DESCRIPTION_BASE + GameState.joiningAlly, true, GameState.screenWidth).setFontSlot(font);
    Widget.addFiller(parent);
  }

  private Widget createNode(int leftLabel, int rightLabel) {
    return this.createNodeFor(leftLabel, rightLabel, false);
  }

  /**
   * Replaces rootWidget with a frame holding both soft key labels (-1 leaves one blank) and the
   * backdrop if asked, and returns the column inside it for content.
   */
  private Widget createNodeFor(int leftLabel, int rightLabel, boolean withBackdrop) {
    this.rootWidget = MenuScreen.buildFrame(GameState.softKeyIcons[0], leftLabel, GameState.softKeyIcons[1], rightLabel, GameState.titleFont, withBackdrop ? this.backdropSprite : null, true);
    Widget column;
    (column = Widget.createColumn(this.rootWidget)).setAlign(Graphics.TOP | Graphics.LEFT);
    column.setFillMode(1);
    return column;
  }

  /**
   * Adds the entries except the last skip ones and any -1 values. Every caller here passes skip 0.
   */
  private void buildMenuList(Graphics graphics, Widget parent, int[] items, int skip, int font, boolean withFooter) {
    this.listPanel = (MenuScreen) MenuScreen.createList(parent);
    this.listPanel.setMargins(0, 0, 1, 1);
    this.listPanel.setAlign(Graphics.HCENTER | Graphics.VCENTER);
    for (int i = 0; i < items.length - skip; i++) {
      if (items[i] != -1) {
        MenuScreen.addItem(this.listPanel, items[i]);
      }
    }

    this.listPanel.setItemFontSlot(font);
    if (withFooter) {
      Widget.addFiller(parent);
      this.addFooter(parent, Constants.MENU_FOOTER);
    }

  }

  /**
   * Black bar a fifth of the screen tall, with text indented by 7/6 of the backdrop width; a 36 px
   * frame gives a 42 px indent.
   */
  private void addFooter(Widget parent, int text) {
    Widget row;
    Widget bar;
    (bar = MenuScreen.createBox(row = Widget.createStack(parent), GameState.screenWidth, GameState.screenHeight / 5)).color = 0;
    bar.filled = true;
    Widget textRow = Widget.createRow(row);
    int indent = this.backdropSprite.frameWidth * 7 / 6;
    Widget.addBox(textRow, indent, 1);
    Widget.addWrappedText(textRow, text, true, GameState.screenWidth - indent).setFontSlot(GameState.textFont);
  }

  /**
   * The portrait frame follows the chosen locked slot, offset by one.
   */
  private void updateMapSelection() {
    this.portraitSprite.currentFrame = this.lockedIndex() + 1;
    this.subPanel.showChoice(this.selection);
  }

  /**
   * The pointer is drawn only for a real slot (index below 5), using frame 1 for slot 4. The fox
   * is always drawn, at foxCoords row 5 when no locked slot is left.
   */
  private void drawMapMarkers(Graphics graphics) {
    int index;
    if ((index = this.lockedIndex()) < 5) {
      this.pointerSprite.setPosition(this.pointerCoords[index][0], this.pointerCoords[index][1]);
    }

    if (index < 4) {
      this.pointerSprite.currentFrame = 0;
    } else {
      this.pointerSprite.currentFrame = 1;
    }

    if (index < 5) {
      this.pointerSprite.draw(graphics);
    }

    this.foxSprite.setPosition(this.foxCoords[index][0], this.foxCoords[index][1]);
    this.foxSprite.draw(graphics);
  }

  private void updateCursor() {
    // The portrait frame is the scanned slot count, so entry 0 shows frame 0.
    this.portraitSprite.currentFrame = this.countUnlocked();
    this.listPanel.showChoice(this.selection);
    this.subPanel.showChoice(this.selection);
  }

  // Number of slots scanned until the selected unlocked entry is reached
  private int countUnlocked() {
    // With allies in slots 1 and 3 and selection 2, the scan passes slot 1 (found 1) and slot 3
    // (found 2) and returns 4. Selection 0 returns 0 without scanning.
    int found = 0;
    int index = 0;
    while (found != this.selection) {
      if (GameState.hasAlly((byte) index++)) {
        ++found;
      }
    }

    return index;
  }

  // Slot of the selected locked entry, or 5 when none is left
  private int lockedIndex() {
    // With allies in slots 0 and 2 and selection 1, the scan counts locked slots 1 and 3 and
    // returns 3. If the scan reaches slot 5 first, index is forced to 6, so 5 is returned.
    int found = 0;
    int index = 0;
    while (found != this.selection + 1) {
      if (index == 5) {
        index = 6;
        break;
      }

      if (!GameState.hasAlly((byte) index++)) {
        ++found;
      }
    }

    return index - 1;
  }

  /**
   * The dialogues entry sits at index 1 only when the sound entry is kept, matching the removal in
   * paintSplash.
   */
  private void updateOptionLabels() {
    if (GameState.soundEnabled) {
      if (GameState.isSoundOn()) {
        this.optionsMenuItems[0] = Constants.OPTIONS_MENU_1;
      } else {
        this.optionsMenuItems[0] = Constants.OPTIONS_MENU_1_ALT;
      }
    }

    int index = GameState.soundEnabled ? 1 : 0;
    if (GameState.areDialoguesOn()) {
      this.optionsMenuItems[index] = Constants.OPTIONS_MENU_2;
      return;
    }

    this.optionsMenuItems[index] = Constants.OPTIONS_MENU_2_ALT;
  }

  /**
   * Returns a new array without every element equal to value, in order; the input is unchanged,
   * and an empty or all-matching input gives an empty array.
   */
  private int[] without(int[] items, int value) {
    int[] result = new int[0];
    for (int i = 0; i < items.length; i++) {
      if (items[i] != value) {
        result = this.append(result, items[i]);
      }
    }

    return result;
  }

  /**
   * Copies into a new array one longer and puts value last.
   */
  private int[] append(int[] items, int value) {
    int[] result = new int[items.length + 1];
    for (int i = 0; i < items.length; i++) {
      result[i] = items[i];
    }

    result[result.length - 1] = value;
    return result;
  }

  /**
   * Raises progressStage to at most stage and never lowers it. The first call with 133 or more
   * creates the soft key, arrow and menu sprites and later calls skip that step; arrow sprite i
   * starts on frame i.
   */
  private void loadAssets(int stage) {
    if (stage >= 1 && this.progressStage < 1) {
      this.progressStage = 1;
    }

    if (stage >= 2 && this.progressStage < 2) {
      this.progressStage = 2;
    }

    if (stage >= 3 && this.progressStage < 3) {
      this.progressStage = 3;
    }

    if (stage >= 4 && this.progressStage < 4) {
      this.progressStage = 4;
    }

    if (stage >= 133 && this.progressStage < 133) {
      for (int i = 0; i < GameState.softKeyIcons.length; i++) {
        GameState.softKeyIcons[i] = new AnimatedSprite(Constants.SOFTKEY_SPRITE);
      }

      for (int i = 0; i < 4; i++) {
        GameState.arrowSprites[i] = new AnimatedSprite(Constants.ARROW_SPRITE);
        GameState.arrowSprites[i].currentFrame = i;
      }

      this.portraitSprite = new AnimatedSprite(Constants.HEADER_SPRITE);
      this.backdropSprite = new AnimatedSprite(Constants.BACKDROP_SPRITE);
      this.backdropSprite.currentFrame = 0;
      this.foxSprite = new AnimatedSprite(Constants.FOX_SPRITE);
      this.foxSprite.currentFrame = 0;
      this.allyIconSprite = new AnimatedSprite(Constants.BATTLE_SPRITE);
      this.pointerSprite = new AnimatedSprite(Constants.POINTER_SPRITE);
      this.progressStage = 133;
    }

  }

  /**
   * Called on each screen's first frame. The selection is reset to 0 only when
   * BitmapText.stateChanged() is true and no goBack restore is pending, and the confirm flag is
   * always cleared.
   */
  private void setMode(boolean vertical, boolean horizontal, int count, boolean clearHistory) {
    this.verticalNav = vertical;
    this.horizontalNav = horizontal;
    this.itemCount = count;
    this.scrollsText = false;
    if (this.keepSelectionCount == 0) {
      if (BitmapText.stateChanged()) {
        this.selection = 0;
      }
    } else {
      --this.keepSelectionCount;
    }

    this.confirmPressed = false;
    if (clearHistory) {
      this.historyDepth = 0;
    }

  }

  private void navigateTo(int state) {
    // Battle loading draws its panel at once, before the state changes.
    if (state == 22) {
      GameState.drawPanelAnimated(gameGraphics, 1, 2);
    }

    // Only states with the 0x80 bit are remembered for going back
    if ((BitmapText.getState() & 0x80) != 0) {
      this.history[this.historyDepth][0] = BitmapText.getState();
      this.history[this.historyDepth++][1] = this.selection;
    }

    // Clears GameState.progress on every state change.
    GameState.progress = 0;
    BitmapText.setState(state);
  }

  /**
   * Pops the last remembered state and selection; with an empty stack Back does nothing.
   */
  private void goBack() {
    if (this.historyDepth > 0) {
      BitmapText.setState(this.history[--this.historyDepth][0]);
      this.selection = this.history[this.historyDepth][1];
      this.keepSelectionCount = 2;
    }

  }

  /**
   * Replaces the whole back stack with one entry, so Back from the next screen lands on that state
   * and selection.
   */
  private void setBackTarget(int state, int stateSelection) {
    this.setHistory(state, stateSelection, -1, -1);
  }

  private void setHistory(int state, int stateSelection, int secondState, int secondSelection) {
    this.history[0][0] = state;
    this.history[0][1] = stateSelection;
    if (secondState == -1) {
      this.historyDepth = 1;
      return;
    }

    this.history[1][0] = secondState;
    this.history[1][1] = secondSelection;
    this.historyDepth = 2;
  }

  /**
   * Stores one digit per press until all four slots are filled. Keys 16 to 8192 map to 0 to 9, and
   * any other key stores digit 0.
   */
  private void recordCheat(int vkey) {
    if (this.cheatBuffer[3] == 0) {
      int digit = 0;
      switch (vkey) {
        case 16:
          digit = 0;
          break;
        case 32:
          digit = 1;
          break;
        case 64:
          digit = 2;
          break;
        case 128:
          digit = 3;
          break;
        case 256:
          digit = 4;
          break;
        case 512:
          digit = 5;
          break;
        case 1024:
          digit = 6;
          break;
        case 2048:
          digit = 7;
          break;
        case 4096:
          digit = 8;
          break;
        case 8192:
          digit = 9;
          break;
        default:
          break;
      }

      int slot;
      // Finds the first empty slot; slot 3 being empty guarantees one exists.
      for (slot = 0; this.cheatBuffer[slot] != 0; slot++) {
      }

      // The high bit marks the slot as filled, so digit 0 can be stored too
      this.cheatBuffer[slot] = (byte) (digit | 0x80);
    }

  }

  /**
   * The first press starts entry with an empty buffer. The second ends it and, if at least three
   * digits were typed, either toggles debug mode for one fixed sequence or jumps to battle
   * loading. Level is the first two digits minus 1, opponent the third minus 1, and the ally the
   * fourth minus 1 when level is above 2; 0, 5, 2, 1 gives level 4, opponent 1, ally 0.
   */
  private void processCheat() {
    if (!GameState.enteringCheat) {
      GameState.enteringCheat = true;
      this.cheatBuffer = new byte[4];
      return;
    }

    GameState.enteringCheat = false;
    if (this.cheatBuffer[0] != 0 && this.cheatBuffer[1] != 0 && this.cheatBuffer[2] != 0) {
      int first = 10 * (this.cheatBuffer[0] & 0x7f) + (this.cheatBuffer[1] & 0x7f);
      int second = 10 * (this.cheatBuffer[2] & 0x7f) + (this.cheatBuffer[3] & 0x7f);
      // An empty fourth slot reads as 0, so the ally then becomes -1.
      byte last = (byte) (this.cheatBuffer[3] & 0x7f);
      if (first == 62 && second == 53 && last == 3) {
        GameState.debugMode = !GameState.debugMode;
        return;
      }

      GameState.level = 10 * (this.cheatBuffer[0] & 0x7f) + (this.cheatBuffer[1] & 0x7f) - 1;
      GameState.opponent = (this.cheatBuffer[2] & 0x7f) - 1;
      // Out-of-range numbers start nothing.
      if (GameState.level <= 17 && GameState.opponent <= 5) {
        if (GameState.level > 2) {
          GameState.chosenAlly = (byte) ((this.cheatBuffer[3] & 0x7f) - 1);
        }

        this.navigateTo(22);
        return;
      }

      GameState.enteringCheat = false;
      return;
    }

    GameState.enteringCheat = false;
  }

  /**
   * Like buildList, but the box holds a quarter of the screen height plus one line, with margins
   * on all sides and no arrows, and maxScroll has no extra trailing line.
   */
  private void buildMessage(Widget parent, int text, int font) {
    this.lineHeight = BitmapText.getSlotHeight(font);
    int topHeight = GameState.screenHeight / 15;
    int areaHeight = GameState.screenHeight / 4 + this.lineHeight;
    int width = GameState.screenWidth * 6 / 7;
    int visibleLines = areaHeight / this.lineHeight;
    int boxHeight = this.lineHeight * visibleLines;
    Widget.addBox(parent, GameState.screenWidth, topHeight);
    MenuScreen frame;
    (frame = (MenuScreen) MenuScreen.createBox(parent, width + 4, boxHeight + 8)).setAlign(Graphics.TOP | Graphics.HCENTER);
    frame.filled = true;
    frame.setBorderWidth(20);
    this.listPanel = (MenuScreen) MenuScreen.createScroller(frame);
    this.listPanel.setMargins(4, 4, 4, 4);
    this.listPanel.setAlign(Graphics.TOP | Graphics.HCENTER);
    Widget body;
    (body = Widget.addWrappedText(this.listPanel, text, true, width)).setFontSlot(font);
    body.setAlign(Graphics.TOP | Graphics.HCENTER);
    int lines = body.getLineCount();
    this.scrollsText = true;
    this.maxScroll = (lines - visibleLines + 1) * this.lineHeight;
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The generic cast is unchecked, so the throwable passes through unwrapped; returning
    // RuntimeException lets callers write throw rethrow(e) so the compiler sees the path end.
    throw (T) thrown;
  }
}
