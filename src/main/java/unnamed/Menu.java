/*
 * Runs one tactical battle on an isometric grid: it loads a level from a packed resource, places
 * tiles and units for two sides, and drives everything from the per-frame draw call. onKey and
 * onDirection turn input into menuMode, spyMode and the chosen move or action. updateTurn then
 * steps turnMode through single-cell moves, path moves, projectile flight and the staged
 * drawAction pipeline, which rolls damage, shows popups and removes dead units. Enemy turns come
 * from runEnemyTurn, which searches the shared mapTypes grid with computeReach and findPaths.
 * Fields such as selected, target, reachable and the static spriteGroup carry state between
 * stages, and dispose clears them when the battle ends.
 */
package unnamed;

import fensaro.FamilyGuy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * one instance holds one battle; its public entry points are draw, onKey, onDirection, onHide,
 * onShow and remapKey, and all other methods run from them
 */
public final class Menu implements Renderable {
    /**
     * shared by every draw helper; loadLevel replaces it with a fresh 200-slot group, its offsetX
     * and offsetY are subtracted from positions as the camera offset, and dispose clears it and
     * sets it to null
     */
    public static SpriteGroup spriteGroup;

    /**
     * overlay selector: 1 help text, 2 quit confirmation, 3 pause box; drawDialog draws a box only
     * for 2 and 3, and 0 means no overlay
     */
    private byte phase = 0;

    /**
     * 0 while the map takes input, 1 while the in-game menu list is open; change it through
     * setSubPhase so the menu widgets and soft keys follow
     */
    private byte subPhase = 0;

    /**
     * 0 while loading, 1 during play, 2 while an overlay chosen by phase is up; draw only advances
     * turns, camera and quips in state 1
     */
    private byte state = 0;

    /**
     * 0 single-cell player step, 1 walking currentPath, 2 starting an action, 3 projectile flight,
     * 4 idle; onKey drops keys unless this is 4 or the game is paused
     */
    private byte turnMode = 4;

    /**
     * progress value returned by GameState.drawPanelAnimated while loading; draw runs one setup
     * step at each of 120, 140, 160, 180 and 200, and several checks read a value below 200 as
     * still loading
     */
    private int loadProgress = 0;

    private boolean paused = false;

    /**
     * 0 quip hidden with its idle timer running, 1 quip shown; the starting value 2 matches
     * neither branch of updateQuip or showQuip, so quips stay off until loading step 180 sets 0
     */
    private byte quipState = 2;

    /**
     * frame time of the last quip change or player input; updateQuip measures its 30 s and 3 s
     * windows from here
     */
    private long quipTime = 0L;

    /**
     * set by the first type 18 cell that becomes the bonus sprite, so at most one bonus appears
     * per level
     */
    private boolean bonusPlaced = false;

    /**
     * stored level width minus one; playable columns run from 1 to mapWidth - 1, the range
     * canEnter and drawBackground use
     */
    private int mapWidth = 0;

    /**
     * stored level height minus one, with playable rows 1 to mapHeight - 1
     */
    private int mapHeight = 0;

    /**
     * draw returns the inverse of this flag
     */
    private boolean drawBlocked = false;

    /**
     * scroll direction per axis, each -1, 0 or 1, used while cameraMode is 0; updateCamera
     * multiplies it by cameraSpeed
     */
    private int cameraDx = 0;

    private int cameraDy = 0;

    /**
     * 0 free scrolling from cameraDx and cameraDy, 1 centre once on focusUnit, 2 hold still;
     * updateCamera moves both 0 and 1 on to 2
     */
    private byte cameraMode = 1;

    /**
     * unit the camera centres on when cameraMode is 1; usually selected, switched to the target
     * while an action resolves
     */
    private SpriteUnit focusUnit = null;

    /**
     * while set and subPhase is 0, the four straight directions in onDirection scroll the camera;
     * menu modes 1 and 2 also set it, so there straight keys scroll while diagonal keys pick the
     * direction
     */
    private boolean spyMode = false;

    /**
     * unit whose turn is running; most helpers read it without a null check, so it stays set from
     * loadLevel until dispose
     */
    private SpriteUnit selected = null;

    /**
     * set when a unit of kind 0 to 4 is removed; it stops pickSpeaker choosing the ally and is
     * passed to recordBattleResult
     */
    private boolean allyLost = false;

    /**
     * 0 the four action icons, 1 choosing a move direction, 2 choosing an action direction;
     * showOptions and hideOptions are called with the same value so the matching sprites appear
     * and vanish together
     */
    private byte menuMode = 0;

    /**
     * 0 bars for all units, 1 only for selected and enemies, 2 none; cycled by key 16384 and also
     * read by iconY to lift the move icon above a visible bar
     */
    private byte healthBarMode = 0;

    /**
     * every route findPaths found, each a list of {x, y} cells from the first step to the stopping
     * cell
     */
    private int foundPaths[][][] = null;

    /**
     * cells still to walk in turnMode 1; stepMove removes the front cell as each step starts
     */
    private int currentPath[][] = null;

    /**
     * turn rotation list: during the player turn the player units that can still act, during the
     * enemy turn the enemies that have not yet moved this round
     */
    private SpriteUnit units[] = null;

    /**
     * spark shown on a ranged hit; drawDamage removes it 300 ms into the popup
     */
    private AnimatedSprite sparkEffect = null;

    /**
     * heal animation of the current action; playActionEffects creates it at most once per action
     * and removes it when the action time is up
     */
    private AnimatedSprite healEffect = null;

    /**
     * hit sprites of the current action; drawDamage removes them all when the popup time ends
     */
    private Sprite effects[] = null;

    /**
     * side 0 units; the append and remove helpers build new arrays, so units, which starts as this
     * same array, drifts apart after the first change to either
     */
    private SpriteUnit playerUnits[] = null;

    /**
     * side 1 units, kept the same way as playerUnits
     */
    private SpriteUnit enemyUnits[] = null;

    /**
     * cell types indexed [x][y]; 0 and the cost-two types 3, 16, 17, 22, 23 and 33 are walkable,
     * and multi-cell tiles fill their extra cells with their own codes
     */
    private int mapTypes[][] = null;

    /**
     * true at the start of each step in stepMove and of each flight in stepProjectile, telling
     * them to compute a new targetX and targetY
     */
    private boolean needsRefresh = true;

    /**
     * {x, y} cells in reach from computeReach, set to null when the overlay is dropped; in aiming
     * mode it also holds the cells of units that can be hit
     */
    private int reachable[][] = null;

    /**
     * screen x where the current step or flight ends; for kind 1 selectTarget stores a grid x here
     * that stepProjectile then converts
     */
    private int targetX = 0;

    private int targetY = 0;

    /**
     * set when an enemy path leads to its target, so stepMove starts the action on arrival instead
     * of ending the turn
     */
    private boolean awaitingTarget = false;

    /**
     * frame time that starts the current blink or action stage timer
     */
    private long stageTime = 0L;

    /**
     * milliseconds the damage popup stays up: 1000, or 2500 for kind 1 plus 1000 for each extra
     * unit its shot hits
     */
    private int popupDuration = 0;

    /**
     * font slot for the popup text: 10 for damage, 11 for healing
     */
    private int popupFont = 0;

    /**
     * damage rolled at the first hit of a kind 1 shot and applied again to every later unit the
     * same shot hits
     */
    private int lastDamage = 0;

    /**
     * step of drawAction: 0 effects, 1 popup, 2 dead units blink, 3 short wait, 4 finish
     */
    private int actionStage = 0;

    /**
     * pixels each popup has risen, one entry per popup, growing by one per frame to at most 8
     */
    private int popupRise[] = null;

    /**
     * unit the current action is aimed at; finishAction clears it
     */
    private SpriteUnit target = null;

    /**
     * every unit in a kind 1 shot's line, in order along the line
     */
    private SpriteUnit targets[] = null;

    /**
     * true until the first drawAction frame of an action, which runs resolveAction once and clears
     * it
     */
    private boolean firstDraw = true;

    private boolean shotVisible = false;

    /**
     * true while the drawAction pipeline runs; updateTurn waits in turnMode 2 while it is set
     */
    private boolean actionPending = false;

    /**
     * number of menu entries the cursor cycles through; 0 while the menu is closed
     */
    private int menuCount = 0;

    /**
     * index of the highlighted menu entry; setSubPhase starts it on the last entry
     */
    private int menuSelection = 0;

    private boolean menuActive = false;

    /**
     * root widget of the current screen, carrying the soft key labels; buildMenu and buildHelp
     * both replace it through createMenuBar
     */
    private MenuScreen menuBar = null;

    /**
     * four icons around the selected unit with frames 0 to 3: [0] above for moving, [3] below for
     * acting, [1] and [2] left and right for changing unit
     */
    private AnimatedSprite actionIcons[] = null;

    /**
     * one arrow per neighbour cell in reach: [0] for y - 1, [1] for x + 1, [2] for x - 1, [3] for
     * y + 1
     */
    private AnimatedSprite moveArrows[] = null;

    /**
     * pool of reach markers; showOptions uses one per reachable cell
     */
    private Sprite reachMarkers[] = null;

    /**
     * one floor sprite moved to and drawn at every interior cell each frame
     */
    private Sprite terrainSprite;

    /**
     * one cursor per menu entry; four slots when the MIDlet-Sound-En property is true, otherwise
     * three
     */
    private Widget menuCursors[] = new Widget[BitmapText.getAppBoolean("MIDlet-Sound-En", false) ? 4 : 3];

    private Widget menuItems[] = new Widget[BitmapText.getAppBoolean("MIDlet-Sound-En", false) ? 4 : 3];

    /**
     * label of the sound entry; font slot 7 when sound is on, 8 when off
     */
    private Widget soundToggle = null;

    /**
     * label of the undo entry; font slot 5 when undo is possible, 9 otherwise
     */
    private Widget undoItem = null;

    private Widget columnWidget = null;

    /**
     * portrait text box inside quipPanel; showQuip swaps its text and portrait frame
     */
    private MenuScreen quipBox = null;

    private Widget quipPanel = null;

    /**
     * scroll widget of the help screen, moved to sliderValue * sliderStep pixels
     */
    private MenuScreen slider = null;

    /**
     * line height of the help font in pixels
     */
    private int sliderStep = 0;

    /**
     * most lines the help text can scroll: its line count less the lines that fit
     */
    private int sliderMax = 0;

    /**
     * lines scrolled so far, 0 to sliderMax
     */
    private int sliderValue = 0;

    private Widget leftArrow = null;

    private Widget rightArrow = null;

    /**
     * camera bounds in map pixels set by loadLevel; updateCamera clamps the offset to them with
     * extra screen margins
     */
    private int minCamX = 0;

    private int maxCamX = 0;

    private int minCamY = 0;

    private int maxCamY = 0;

    /**
     * pixels the camera moves per frame on each axis while free scrolling
     */
    private int cameraSpeed = 6;

    /**
     * frame sequence for the spark effect, handed to setSequence with playOnce
     */
    private int sparkSequence[] = {
        50, 0, 100, 1, 150, 2, 200, 3
    };

    /**
     * frame sequence for the heal effect, handed to setSequence with playOnce
     */
    private int healSequence[] = {
        100, 0, 200, 1, 300, 2
    };

    /**
     * from BitmapText.getLevelCheat; 1 or 2 makes checkBattleEnd end the battle after the next
     * action with recordBattleResult(true, false) or (false, false)
     */
    public static int levelCheat = 0;

    /**
     * the Graphics of the latest draw call, kept so finishAction can draw the result panel
     */
    private static Graphics currentGraphics;

    /**
     * counts blinks taken while BitmapText state 22 holds on level 0; the second one opens the
     * help screen
     */
    public static int cheatCount = 0;

    /**
     * while false and BitmapText state is 22, handleKey ignores every key
     */
    public static boolean cheatEnabled = true;

    /**
     * sets up data block 0 from menu.bin unless it is already loaded, reads the level cheat, loads
     * each jingle only while its handle is still 0, and points the help text at its default
     */
    public Menu() {
        BitmapText.initDataBlocks(1);
        if (!BitmapText.hasDataBlock(0))
            BitmapText.loadDataBlock(0, "/menu.bin");
        levelCheat = BitmapText.getLevelCheat();
        if (GameState.defeatJingle == 0)
            GameState.defeatJingle = GameState.loadSound("/StewieFailure");
        if (GameState.victoryJingle == 0)
            GameState.victoryJingle = GameState.loadSound("/StewieVictory");
        Constants.helpTextId = Constants.defaultHelpText;
    }

    /**
     * switches to the pause box, except while the help screen is open. In play it also stops
     * camera scrolling, closes the menu, deals with the quip and moves to state 2 so draw stops
     * advancing turns
     */
    public final void onHide() {
        if (phase == 1 && state == 2)
            return;
        phase = 3;
        paused = true;
        if (state == 1) {
            if (spyMode)
                scrollCamera(0, 0);
            // the menu is closed here by hand rather than through setSubPhase, so the soft keys
            // are refreshed once at the end
            if (subPhase == 1) {
                subPhase = 0;
                menuCursors[menuSelection].content.currentFrame = 0;
                for (int i = -1; ++i < menuItems.length;)
                    menuItems[i].visible = false;

            }
            if (quipState == 1)
                showQuip(false, (byte) 0);
            // a hidden quip restarts its idle timer
            if (quipState == 0)
                quipTime = GameCanvas2.lastFrameTime;
            state = 2;
            updateSoftKeys();
        }
    }

    /**
     * does nothing; the pause set by onHide lasts until the player leaves the pause box with the
     * right soft key
     */
    public final void onShow() {
    }

    /**
     * handles one direction step with dx and dy each -1, 0 or 1. In play it first clears the quip,
     * then moves the menu cursor, scrolls in spy mode, changes unit with left or right, or opens
     * the move choice (up) or action choice (down); on the help screen only dy scrolls the text
     */
    public final void onDirection(int dx, int dy) {
        if (state == 0)
            return;
        if (state == 1) {
            if (quipState == 1)
                showQuip(false, (byte) 0);
            if (quipState == 0)
                quipTime = GameCanvas2.lastFrameTime;
            // after the quip reset nothing else runs while a move or action animates
            if (turnMode != 4)
                return;
            if (subPhase == 1) {
                int step = BitmapText.signum(dy);
                if (menuActive && dy != 0 && menuCount > 0) {
                    menuCursors[menuSelection].content.currentFrame = 0;
                    // wraps around: with 4 entries, selection 0 and step -1 give 3
                    menuSelection = BitmapText.positiveMod(menuSelection + step, menuCount);
                    menuCursors[menuSelection].content.currentFrame = 1;
                }
            } else
            if (subPhase == 0) {
                if (spyMode) {
                    if (dx == 0 && dy == 0)
                        scrollCamera(0, 0);
                    else
                        scrollCamera(dx, dy);
                } else
                if (menuMode == 0) {
                    // left and right cycle through the rotation list, only when it holds more than
                    // one unit
                    if (dx != 0) {
                        if (units.length > 1) {
                            if (dx == -1)
                                nextUnit(-1, 0, false);
                            else
                            if (dx == 1)
                                nextUnit(1, 0, false);
                        }
                    } else
                    if (dy != 0)
                        if (dy == -1 && selected.movesLeft > 0) {
                            // reached by up while moves remain; hiding the old mode first keeps
                            // icons and markers from showing together
                            hideOptions(menuMode);
                            menuMode = 1;
                            spyMode = true;
                            showOptions(selected, menuMode);
                        } else
                        if (dy == 1 && !selected.acted) {
                            // reached by down before the unit has acted this turn
                            hideOptions(menuMode);
                            menuMode = 2;
                            spyMode = true;
                            showOptions(selected, menuMode);
                        }
                }
            }
        } else
        if (state == 2 && phase == 1) {
            // up scrolls the help text back one line and down forward one, each clamped to
            // 0..sliderMax; rightArrow shows while sliderValue is above 0 and leftArrow while it
            // is below sliderMax
            if (dy == -1) {
                if (sliderValue > 0) {
                    sliderValue--;
                    slider.scrollTo(0, sliderValue * sliderStep);
                }
                rightArrow.visible = sliderValue != 0;
                leftArrow.visible = sliderValue != sliderMax;
            }
            if (dy == 1) {
                if (sliderValue < sliderMax) {
                    sliderValue++;
                    slider.scrollTo(0, sliderValue * sliderStep);
                }
                rightArrow.visible = sliderValue != 0;
                leftArrow.visible = sliderValue != sliderMax;
            }
            slider.scrollTo(0, sliderValue * sliderStep);
            menuBar.validate();
        }
    }

    /**
     * entry for key events; while a step, path or action animates (turnMode other than 4) keys are
     * dropped unless the game is paused. A press dismisses the quip and goes to handleKey; a
     * release stops free scrolling, so the camera only moves while a key is held
     */
    public final void onKey(int keyCode, boolean pressed) {
        if (state == 0)
            return;
        if (turnMode != 4 && !paused)
            return;
        if (pressed) {
            if (state == 1) {
                if (quipState == 1)
                    showQuip(false, (byte) 0);
                if (quipState == 0)
                    quipTime = GameCanvas2.lastFrameTime;
            }
            handleKey(keyCode);
            return;
        }
        if (!pressed && (spyMode || menuMode > 0))
            scrollCamera(0, 0);
    }

    /**
     * maps one key code to its effect in the current state. Codes 64, 256, 1024 and 4096 act as
     * up, left, right and down for onDirection; 32, 128, 2048 and 8192 are diagonals that scroll
     * in spy mode or choose a move or action direction; 16 toggles spy mode and 16384 cycles the
     * health bars; the soft keys, FIRE and 512 open, pick and close menus and overlays
     */
    private void handleKey(int keyCode) {
        // keys are ignored between the two cheat-help blinks of blinkSelected
        if (BitmapText.getState() == 22 && !cheatEnabled)
            return;
        // spy mode toggles only from the icon view; setSubPhase(0) also refreshes the soft keys
        if (keyCode == 16) {
            if (state == 1 && menuMode == 0) {
                spyMode = !spyMode;
                cameraMode = 1;
                setSubPhase((byte) 0);
            }
        } else
        if (keyCode != 32 && keyCode != 128 && keyCode != 2048 && keyCode != 8192) {
            if (keyCode == 64) {
                // up also runs in overlay states, where onDirection scrolls the help text
                onDirection(0, -1);
            } else
            if (keyCode == 256) {
                // left and right do nothing outside play
                if (state == 1)
                    onDirection(-1, 0);
            } else
            if (keyCode == 1024) {
                if (state == 1)
                    onDirection(1, 0);
            } else
            if (keyCode == 4096) {
                onDirection(0, 1);
            } else
            if (keyCode != KeyCodes.leftSoftKey && keyCode != KeyCodes.FIRE && keyCode != 512) {
                // right soft key: in play it backs out of spy mode, then out of a direction
                // choice, otherwise ends the turn; in the menu it closes the menu; on an overlay
                // after loading it returns to play
                if (keyCode == KeyCodes.rightSoftKey) {
                    if (state == 1) {
                        if (subPhase == 0) {
                            if (spyMode && menuMode == 0) {
                                spyMode = false;
                                cameraMode = 1;
                                updateSoftKeys();
                            } else
                            if (menuMode > 0) {
                                hideOptions(menuMode);
                                menuMode = 0;
                                spyMode = false;
                                cameraMode = 1;
                                // the reach overlay is gone, so its cell list is dropped before
                                // the icons return
                                reachable = null;
                                showOptions(selected, menuMode);
                            } else
                            if (menuMode == 0 && turnMode == 4) {
                                // endTurn true skips the rotation and hands the turn to the enemy
                                // side
                                nextUnit(0, 0, true);
                                menuMode = 0;
                                spyMode = false;
                                cameraMode = 1;
                                setSubPhase((byte) 0);
                            }
                        } else
                        if (subPhase == 1) {
                            setSubPhase((byte) 0);
                        }
                    } else
                    if (state == 2 && loadProgress == 200) {
                        if (phase == 1) {
                            // buildHelp replaced menuBar through createMenuBar, so the play
                            // widgets are rebuilt before play resumes
                            buildMenu();
                            slider = null;
                            sliderStep = 0;
                            sliderMax = 0;
                            sliderValue = 0;
                            leftArrow = null;
                            rightArrow = null;
                        }
                        phase = 0;
                        state = 1;
                        paused = false;
                        // restart the idle quip timer so a quip does not pop up at once
                        quipTime = GameCanvas2.lastFrameTime;
                        updateSoftKeys();
                    }
                } else
                if (keyCode == 16384) {
                    // cycles 0, 1, 2; the move icon is placed again because iconY lifts it higher
                    // while bars are shown
                    healthBarMode++;
                    if (healthBarMode == 3)
                        healthBarMode = 0;
                    if (menuMode == 0) {
                        int x = iconX(0);
                        int y = iconY(0);
                        actionIcons[0].setPosition(x, y);
                    }
                }
            } else
            if (state == 1) {
                // left soft key opens the menu, except in plain spy mode where it does nothing;
                // inside the menu it, FIRE and 512 pick the highlighted entry
                if (keyCode == KeyCodes.leftSoftKey) {
                    if (subPhase == 0) {
                        if (!spyMode || spyMode && menuMode >= 1)
                            setSubPhase((byte) 1);
                    } else
                    if (subPhase == 1)
                        selectMenuItem();
                } else
                if (subPhase == 1)
                    selectMenuItem();
            } else
            if (state == 2) {
                if (phase == 2) {
                    // quit confirmed: a pending save is written, the next screen is handed to the
                    // game loop, and battleQuit makes draw show the panel and dispose
                    GameState.battleQuit = true;
                    if (GameState.pendingSave) {
                        GameState.pendingSave = false;
                        GameState.saveSettings();
                    }
                    GameState.menuScreen = new MainScreen(false);
                    FamilyGuy.gameLoop.nextScreen = GameState.menuScreen;
                    phase = 0;
                    state = 2;
                } else
                if (phase == 3 && loadProgress < 200 && keyCode == KeyCodes.FIRE) {
                    phase = 0;
                    state = 0;
                    paused = false;
                }
            }
        } else
        if (state == 1) {
            // diagonal codes: 32 is (-1, -1), 128 is (1, -1), 2048 is (-1, 1), 8192 is (1, 1)
            int dx = 0;
            int dy = 0;
            if (keyCode == 32) {
                dx = -1;
                dy = -1;
            } else
            if (keyCode == 128) {
                dx = 1;
                dy = -1;
            } else
            if (keyCode == 2048) {
                dx = -1;
                dy = 1;
            } else
            if (keyCode == 8192) {
                dx = 1;
                dy = 1;
            }
            // in plain spy mode diagonals scroll; in move or action choice they pick the direction
            if (spyMode && menuMode == 0)
                onDirection(dx, dy);
            else
            if (menuMode >= 1)
                chooseDirection(dx, dy);
        }
    }

    /**
     * runs the highlighted menu entry; entries are quit, sound, help and undo in that order
     */
    private void selectMenuItem() {
        int index = menuSelection;
        // without sound support the sound entry is missing from the menu
        if (!GameState.soundEnabled && index > 0)
            index++;
        // e.g. without sound, selection 1 becomes 2 (help) and selection 2 becomes 3 (undo)
        switch (index) {
        case 0:
        case 2:
            if (index == 0)
                phase = 2;
            else
            if (index == 2) {
                phase = 1;
                buildHelp();
            }
            // quit and help both switch to state 2 and close the menu; help first builds its own
            // screen
            state = 2;
            setSubPhase((byte) 0);
            break;

        case 1:
            // toggle only when sound support exists, then show the current setting on the label
            if (GameState.soundEnabled)
                GameState.toggleSound();
            int frame;
            if (GameState.isSoundOn())
                frame = 7;
            else
                frame = 8;
            soundToggle.setFontSlot(frame);
            break;

        case 3:
            // undo puts the unit back where its last single step started and refunds that step's
            // cost
            if (selected.canUndo) {
                setSubPhase((byte) 0);
                selected.canUndo = false;
                hideOptions(menuMode);
                // the cell the unit stands on now decides the refund, since the step into it was
                // charged by the same rule
                int currentX = selected.gridX;
                int currentY = selected.gridY;
                selected.setGrid(selected.undoGridX, selected.undoGridY);
                setDepth(selected, selected.undoGridX, selected.undoGridY);
                selected.setPosition(selected.undoX, selected.undoY);
                selected.faceTowards(selected.undoDirX, selected.undoDirY);
                // clearing the saved values marks them used; canUndo false already blocks a second
                // undo
                selected.undoX = 0;
                selected.undoY = 0;
                selected.undoGridX = 0;
                selected.undoGridY = 0;
                selected.undoDirX = 0;
                selected.undoDirY = 0;
                // e.g. undoing a step onto a type 16 cell returns 2 moves, onto a type 0 cell 1
                // move
                int type = mapTypes[currentX][currentY];
                // rough terrain costs two moves
                if (type == 3 || type == 16 || type == 17 || type == 22 || type == 23 || type == 33)
                    selected.movesLeft += 2;
                else
                    selected.movesLeft++;
                // show the icons again and recentre the camera on the unit
                showOptions(selected, menuMode);
                cameraMode = 1;
            } else
            if (GameState.soundEnabled)
                GameState.playSound(GameState.errorSound);
            break;
        }
    }

    /**
     * passes every key code through unchanged
     */
    public final int remapKey(int key) {
        return key;
    }

    /**
     * per-frame entry. While loading it runs one setup step per matching loadProgress value and
     * draws the loading panel; in play it advances the turn, camera and quip, then paints
     * background, depth-sorted sprites, bars, hint, action pipeline, overlay box and menu bar in
     * that order, so later items cover earlier ones
     */
    public final boolean draw(Graphics g) {
        currentGraphics = g;
        if (state == 0) {
            if (loadProgress == 120) {
                // step 120 frees the previous menu screen and image block 0 before the level is
                // built
                GameState.menuScreen = null;
                BitmapText.releaseImageBlock(0);
                System.gc();
            } else
            if (loadProgress == 140) {
                // step 140 builds the menu widgets; loadLevel's showOptions calls updateSoftKeys,
                // which needs menuBar
                buildMenu();
                subPhase = 0;
            } else
            if (loadProgress == 160)
                loadLevel(GameState.level);
            else
            if (loadProgress == 180) {
                // step 180 arms the quip timer only when dialogues are enabled
                if (GameState.areDialoguesOn()) {
                    quipState = 0;
                    quipTime = GameCanvas2.lastFrameTime;
                }
            } else
            if (loadProgress == 200)
                state = 1;
            // an onHide during loading becomes state 2 here, and the next frame's paused branch
            // presses FIRE to resume loading
            if (paused)
                state = 2;
            // drawPanelAnimated returns the new progress; at 200 it is no longer called
            if (loadProgress < 200)
                loadProgress = GameState.drawPanelAnimated(g, 1, 4);
            return true;
        }
        if (state == 1) {
            updateTurn();
            updateCamera();
            if (GameState.areDialoguesOn())
                updateQuip();
        }
        // paused during loading: the screen is cleared and FIRE is sent instead of painting the
        // map, which is not built yet
        if (paused && loadProgress < 200) {
            GameState.needsClear = true;
            handleKey(KeyCodes.FIRE);
        } else {
            drawBackground(g);
            // sorting every frame makes depth changes from moves and markers take effect at once
            spriteGroup.sortByDepth();
            spriteGroup.paint(g);
            if (turnMode == 4 && healthBarMode <= 1)
                drawHealthBars(g);
            if (menuMode >= 1 || spyMode && turnMode == 4 && menuMode == 0 && !actionPending)
                drawHint(g);
            // the action pipeline only advances from here, so it stays frozen while paused
            if (actionPending && !paused)
                drawAction(g);
            if (phase >= 2)
                drawDialog(g);
            if (menuBar != null)
                menuBar.render(g);
            // set by a confirmed quit or by finishAction with a pending save; the panel is drawn
            // and the battle torn down
            if (GameState.battleQuit) {
                GameState.drawPanel(currentGraphics, 2);
                dispose();
            }
        }
        return !drawBlocked;
    }

    /**
     * builds the battle: a new sprite group, the map and units from readLevel, the marker, icon
     * and arrow sprites, a random first player unit and the camera bounds
     */
    private void loadLevel(int levelIdx) {
        if (spriteGroup != null) {
            spriteGroup = null;
            System.gc();
        }
        spriteGroup = new SpriteGroup(200);
        readLevel(levelIdx, levelIdx, levelIdx);
        // cellDepth is largest at x = 1 and y = mapHeight - 1; e.g. mapWidth 10 and mapHeight 10
        // give 17, so markers start at 2700 and icons at 3700, outside every cell depth
        int depth = cellDepth(1, mapHeight - 1) * 100 + 1000;
        // showOptions fills one marker per reachable cell; low-memory builds also compute move
        // reach along straight lines only, which keeps the list short
        if (GameState.lowMemory)
            reachMarkers = new Sprite[24];
        else
            reachMarkers = new Sprite[40];
        for (int i = 0; i < reachMarkers.length; i++) {
            reachMarkers[i] = new AnimatedSprite(Constants.markerSprite);
            reachMarkers[i].depth = depth;
        }

        int iconDepth = cellDepth(1, mapHeight - 1) * 100 + 2000;
        actionIcons = new AnimatedSprite[4];
        for (int i = 0; i < actionIcons.length; i++) {
            actionIcons[i] = new AnimatedSprite(Constants.actionIconSprite);
            // each icon keeps frame i, except [3], whose frame showOptions sets to 3 or 4
            actionIcons[i].currentFrame = i;
            spriteGroup.add(actionIcons[i]);
            actionIcons[i].depth = iconDepth;
        }

        moveArrows = new AnimatedSprite[4];
        for (int i = 0; i < moveArrows.length; i++) {
            moveArrows[i] = new AnimatedSprite(Constants.arrowSprite);
            moveArrows[i].currentFrame = i;
            spriteGroup.add(moveArrows[i]);
            moveArrows[i].depth = iconDepth;
            moveArrows[i].visible = false;
        }

        // the player side moves first
        units = playerUnits;
        // Math.abs of the remainder keeps the index in 0..length - 1
        int randomSelected = Math.abs(BitmapText.random.nextInt() % units.length);
        selected = units[randomSelected];
        focusUnit = selected;
        showOptions(selected, menuMode);
        stageTime = GameCanvas2.lastFrameTime;
        // the bounds span the map's left, right, top and bottom corners, with half a tile added on
        // the y bounds
        minCamX = GameState.tileX(1, 1);
        maxCamX = GameState.tileX(mapWidth - 1, mapHeight - 1) + GameState.tileWidth;
        minCamY = GameState.tileY(mapWidth - 1, 1) - GameState.tileHeight / 2;
        maxCamY = GameState.tileY(1, mapHeight - 1) + GameState.tileHeight / 2;
        spriteGroup.sortByDepth();
    }

    /**
     * reads the level from /t.bin: three bytes summed give the entry count, then one short per
     * entry; the short at levelIdx is skipped past after the table, followed by width and height
     * bytes and a packed grid of width * height types. An IO error leaves the map unbuilt
     */
    private void readLevel(int levelIdx, int levelIdx2, int levelIdx3) {
        InputStream stream = null;
        try {
            stream = ResourceLoader.openResource(getClass(), "/t.bin");
            DataInputStream in = new DataInputStream(stream);
            if (stream == null)
                return;
            // e.g. bytes 3, 4 and 2 make a table of 9 shorts
            int count = in.readByte() + in.readByte() + in.readByte();
            short offset = -1;
            for (int i = 0; i < count; i++) {
                short len = in.readShort();
                if (i == levelIdx)
                    offset = len;
            }

            // the offset counts from the end of the table
            in.skipBytes(offset);
            byte size[] = new byte[2];
            in.read(size);
            byte width = size[0];
            byte height = size[1];
            byte typeMap[] = new byte[width * height];
            // row-major: cell (x, y) sits at y * width + x
            BitmapText.readPacked8(in, typeMap, width * height, 7);
            // canEnter keeps units on 1..width - 2, so the outer ring of stored cells is never
            // entered
            mapWidth = width - 1;
            mapHeight = height - 1;
            terrainSprite = new AnimatedSprite(Constants.floorSprite);
            buildMap(typeMap, width, height);
            System.gc();
        } catch (IOException _ex) {
            return;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException _ex) {
            }
        }
    }

    /**
     * turns the type grid into sprites, unit spawns and mapTypes. Multi-cell tiles write footprint
     * codes into cells right of or below their anchor; the default case writes nothing, so those
     * codes survive when the loop reaches the footprint cells. Spawn types come in groups of four
     * giving the start facing: first (1, 1), second (-1, 1), third (-1, -1), fourth (1, -1)
     */
    private void buildMap(byte typeMap[], int width, int height) {
        playerUnits = new SpriteUnit[0];
        enemyUnits = new SpriteUnit[0];
        mapTypes = new int[width][height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // base sort depth of this cell; objects add small offsets to sort among units on
                // nearby cells
                int depth = cellDepth(x, y) * 100;
                byte type = typeMap[y * width + x];
                switch (type) {
                // addTileSprite marks the cell 3 and each case writes its own type afterwards, so
                // the case's value is the one kept
                case 3:
                    addTileSprite(Constants.blockSprite, 3, 0, 0, x, y);
                    mapTypes[x][y] = 3;
                    break;

                case 6:
                case 14: {
                    int frame = 0;
                    if (type == 6)
                        frame = 1;
                    // type 6 draws half a cell deeper and claims the cell below as 12; type 14
                    // claims the cell to the right as 15
                    addTileSprite(Constants.wallSprite, type, type == 6 ? depth + 50 : depth, frame, x, y);
                    mapTypes[x][y] = type;
                    if (type == 6) {
                        mapTypes[x][y + 1] = 12;
                        break;
                    }
                    mapTypes[x + 1][y] = 15;
                    break;
                }

                case 7:
                case 13: {
                    int frame = 0;
                    if (type == 7)
                        frame = 1;
                    // type 7 claims the next two cells to the right as 8 and 9; type 13 claims the
                    // two cells below as 19 and 25
                    addTileSprite(Constants.longWallSprite, type, type == 13 ? depth + 50 : depth - 50, frame, x, y);
                    mapTypes[x][y] = type;
                    if (type == 7) {
                        mapTypes[x + 1][y] = 8;
                        mapTypes[x + 2][y] = 9;
                        break;
                    }
                    mapTypes[x][y + 1] = 19;
                    mapTypes[x][y + 2] = 25;
                    break;
                }

                case 16:
                    // 2 by 2 tile: 16 anchor, 17 right, 22 below, 23 diagonal; all four count as
                    // cost-two terrain
                    addTileSprite(Constants.bigBlockSprite, 16, 0, 0, x, y);
                    mapTypes[x][y] = 16;
                    mapTypes[x + 1][y] = 17;
                    mapTypes[x][y + 1] = 22;
                    mapTypes[x + 1][y + 1] = 23;
                    break;

                case 18:
                case 28:
                    // the first type 18 cell on levels 0 to 14 becomes the bonus, except where
                    // level + 1 divides by 3; e.g. level 2 gets none, level 3 gets one
                    if (type == 18 && !bonusPlaced && GameState.level <= 14 && (GameState.level + 1) % 3 != 0) {
                        bonusPlaced = true;
                        int frame = 0;
                        // bonus frame by opponent: 0 to 3 give 1 to 4, 4 gives 0
                        if (GameState.opponent == 0)
                            frame = 1;
                        else
                        if (GameState.opponent == 1)
                            frame = 2;
                        else
                        if (GameState.opponent == 2)
                            frame = 3;
                        else
                        if (GameState.opponent == 3)
                            frame = 4;
                        else
                        if (GameState.opponent == 4)
                            frame = 0;
                        addTileSprite(Constants.bonusSprite, type, 0, frame, x, y);
                    } else {
                        int frame = 0;
                        if (type == 18)
                            frame = 1;
                        addTileSprite(Constants.doorSprite, type, 0, frame, x, y);
                    }
                    mapTypes[x][y] = type;
                    // type 18 claims the cell below as 24; type 28 claims the cell to the right as
                    // 29
                    if (type == 18) {
                        mapTypes[x][y + 1] = 24;
                        break;
                    }
                    mapTypes[x + 1][y] = 29;
                    break;

                case 31:
                case 32:
                case 37:
                case 38: {
                    int dirX = 0;
                    int dirY = 0;
                    if (type == 31) {
                        dirX = 1;
                        dirY = 1;
                    } else
                    if (type == 32) {
                        dirX = -1;
                        dirY = 1;
                    } else
                    if (type == 37) {
                        dirX = -1;
                        dirY = -1;
                    } else
                    if (type == 38) {
                        dirX = 1;
                        dirY = -1;
                    }
                    // spawn codes leave mapTypes at 0, so unit cells stay walkable and units are
                    // found only through the unit lists
                    addUnit((byte) 9, 0, depth + 1, dirX, dirY, x, y);
                    break;
                }

                case 33:
                    addTileSprite(Constants.barrelSprite, 33, depth, 0, x, y);
                    mapTypes[x][y] = type;
                    break;

                case 34:
                case 36: {
                    int frame = 0;
                    if (type == 34)
                        frame = 1;
                    addTileSprite(Constants.plantSprite, type, 0, frame, x, y);
                    mapTypes[x][y] = type;
                    break;
                }

                case 39:
                case 40:
                case 41:
                case 42: {
                    int dirX = 0;
                    int dirY = 0;
                    if (type == 39) {
                        dirX = 1;
                        dirY = 1;
                    } else
                    if (type == 40) {
                        dirX = -1;
                        dirY = 1;
                    } else
                    if (type == 41) {
                        dirX = -1;
                        dirY = -1;
                    } else
                    if (type == 42) {
                        dirX = 1;
                        dirY = -1;
                    }
                    addUnit((byte) 6, 1, depth + 1, dirX, dirY, x, y);
                    break;
                }

                case 43:
                case 44:
                case 49:
                case 50: {
                    int dirX = 0;
                    int dirY = 0;
                    if (type == 43) {
                        dirX = 1;
                        dirY = 1;
                    } else
                    if (type == 44) {
                        dirX = -1;
                        dirY = 1;
                    } else
                    if (type == 49) {
                        dirX = -1;
                        dirY = -1;
                    } else
                    if (type == 50) {
                        dirX = 1;
                        dirY = -1;
                    }
                    addUnit((byte) 8, 0, depth + 1, dirX, dirY, x, y);
                    break;
                }

                case 45:
                case 46:
                case 47:
                case 48: {
                    int dirX = 0;
                    int dirY = 0;
                    if (type == 45) {
                        dirX = 1;
                        dirY = 1;
                    } else
                    if (type == 46) {
                        dirX = -1;
                        dirY = 1;
                    } else
                    if (type == 47) {
                        dirX = -1;
                        dirY = -1;
                    } else
                    if (type == 48) {
                        dirX = 1;
                        dirY = -1;
                    }
                    addUnit((byte) 5, 1, depth + 1, dirX, dirY, x, y);
                    break;
                }

                case 51:
                case 52:
                case 53:
                case 54: {
                    int dirX = 0;
                    int dirY = 0;
                    if (type == 51) {
                        dirX = 1;
                        dirY = 1;
                    } else
                    if (type == 52) {
                        dirX = -1;
                        dirY = 1;
                    } else
                    if (type == 53) {
                        dirX = -1;
                        dirY = -1;
                    } else
                    if (type == 54) {
                        dirX = 1;
                        dirY = -1;
                    }
                    addUnit((byte) 7, 1, depth + 1, dirX, dirY, x, y);
                    break;
                }

                case 55:
                case 56:
                case 61:
                case 62: {
                    int dirX = 0;
                    int dirY = 0;
                    if (type == 55) {
                        dirX = 1;
                        dirY = 1;
                    } else
                    if (type == 56) {
                        dirX = -1;
                        dirY = 1;
                    } else
                    if (type == 61) {
                        dirX = -1;
                        dirY = -1;
                    } else
                    if (type == 62) {
                        dirX = 1;
                        dirY = -1;
                    }
                    addUnit((byte) 10, 0, depth + 1, dirX, dirY, x, y);
                    break;
                }

                case 57:
                case 58:
                case 59:
                case 60: {
                    int dirX = 0;
                    int dirY = 0;
                    if (type == 57) {
                        dirX = 1;
                        dirY = 1;
                    } else
                    if (type == 58) {
                        dirX = -1;
                        dirY = 1;
                    } else
                    if (type == 59) {
                        dirX = -1;
                        dirY = -1;
                    } else
                    if (type == 60) {
                        dirX = 1;
                        dirY = -1;
                    }
                    addUnit((byte) 12, 0, depth + 1, dirX, dirY, x, y);
                    break;
                }

                case 63:
                case 64:
                case 65:
                case 66: {
                    int dirX = 0;
                    int dirY = 0;
                    if (type == 63) {
                        dirX = 1;
                        dirY = 1;
                    } else
                    if (type == 64) {
                        dirX = -1;
                        dirY = 1;
                    } else
                    if (type == 65) {
                        dirX = -1;
                        dirY = -1;
                    } else
                    if (type == 66) {
                        dirX = 1;
                        dirY = -1;
                    }
                    addUnit((byte) 11, 1, depth + 1, dirX, dirY, x, y);
                    break;
                }

                case 67:
                case 68:
                case 69:
                case 70:
                    // ally spawn points are skipped when no ally was chosen
                    if (GameState.chosenAlly != -1) {
                        int dirX = 0;
                        int dirY = 0;
                        if (type == 67) {
                            dirX = 1;
                            dirY = 1;
                        } else
                        if (type == 68) {
                            dirX = -1;
                            dirY = 1;
                        } else
                        if (type == 69) {
                            dirX = -1;
                            dirY = -1;
                        } else
                        if (type == 70) {
                            dirX = 1;
                            dirY = -1;
                        }
                        addUnit(GameState.chosenAlly, 0, depth + 1, dirX, dirY, x, y);
                    }
                    break;

                case 71:
                case 72: {
                    int frame = 0;
                    // frame is 2 * (opponent + 1) for opponents 0 to 3 and 0 for 4, plus one for
                    // type 72; e.g. opponent 1 with type 72 gives 5
                    if (GameState.opponent == 0)
                        frame = 2;
                    else
                    if (GameState.opponent == 1)
                        frame = 4;
                    else
                    if (GameState.opponent == 2)
                        frame = 6;
                    else
                    if (GameState.opponent == 3)
                        frame = 8;
                    else
                    if (GameState.opponent == 4)
                        frame = 0;
                    if (type == 72)
                        frame++;
                    if (GameState.altTiles)
                        addTileSprite(Constants.altFenceSprite, type, depth + 1, frame, x, y);
                    else
                        addTileSprite(Constants.fenceSprite, type, depth + 1, frame, x, y);
                    mapTypes[x][y] = type;
                    break;
                }

                case 73:
                case 74: {
                    int frame = 0;
                    if (type == 74)
                        frame = 1;
                    addTileSprite(Constants.pillarSprite, type, depth, frame, x, y);
                    mapTypes[x][y] = type;
                    break;
                }

                default:
                    break;
                }
            }

        }

    }

    /**
     * creates one static map sprite at the type's screen offset and adds it to spriteGroup; depth
     * 0 keeps the sprite's default depth. The anchor cell is marked 3 and the caller then
     * overwrites it with the real type
     */
    private void addTileSprite(int spriteId, int type, int depth, int frame, int x, int y) {
        AnimatedSprite sprite = new AnimatedSprite(spriteId);
        if (depth != 0)
            sprite.depth = depth;
        mapTypes[x][y] = 3;
        sprite.setPosition(tileSpriteX(sprite, type, x, y), tileSpriteY(sprite, type, x, y));
        sprite.currentFrame = frame;
        spriteGroup.add(sprite);
    }

    /**
     * creates a unit, appends it to the list for its side (0 player, 1 enemy) and places it on the
     * grid cell with its start facing
     */
    private void addUnit(byte unitType, int unitSide, int depth, int dirX, int dirY, int x, int y) {
        SpriteUnit unit = new SpriteUnit(unitType, unitSide, depth);
        if (unitSide == 0)
            playerUnits = appendUnit(playerUnits, unit);
        else
        if (unitSide == 1)
            enemyUnits = appendUnit(enemyUnits, unit);
        int screenX = unitScreenX(unit, x, y);
        int screenY = unitScreenY(unit, x, y);
        unit.setGrid(x, y);
        unit.setPosition(screenX, screenY);
        unit.faceTowards(dirX, dirY);
    }

    /**
     * opens (1) or closes (0) the in-game menu. Closing hides all entries and resets the cursor
     * frame; opening shows all entries, highlights the last one and sets the undo label to font
     * slot 5 or 9 by canUndo. Both refresh the soft keys
     */
    private void setSubPhase(byte targetPhase) {
        this.subPhase = targetPhase;
        if (targetPhase == 0) {
            menuActive = false;
            menuCount = 0;
            // on the help screen buildHelp has replaced the widget tree, so the old menu widgets
            // are left as they are
            if (phase != 1) {
                menuCursors[menuSelection].content.currentFrame = 0;
                for (int i = -1; ++i < menuItems.length;)
                    menuItems[i].visible = false;

            }
        } else
        if (targetPhase == 1) {
            menuActive = true;
            menuCount = menuItems.length;
            menuSelection = menuCursors.length - 1;
            menuCursors[menuSelection].content.currentFrame = 1;
            for (int i = -1; ++i < menuItems.length;)
                menuItems[i].visible = true;

            int undoFont;
            if (selected.canUndo)
                undoFont = 5;
            else
                undoFont = 9;
            undoItem.setFontSlot(undoFont);
        }
        updateSoftKeys();
    }

    /**
     * draws a 19-pixel bar across the top with the current instruction: spy mode, move direction,
     * or a heal, action or attack direction chosen by the selected kind (10 and 2 heal, 12 act,
     * others attack)
     */
    private void drawHint(Graphics g) {
        g.setColor(15308595);
        g.fillRect(0, 0, GameState.screenWidth, 19);
        g.setColor(0);
        g.drawRect(0, 0, GameState.screenWidth - 1, 19);
        if (spyMode && turnMode == 4 && menuMode == 0 && !actionPending) {
            g.drawString("Spy Mode", GameState.screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
        } else
        if (menuMode >= 1) {
            if (menuMode == 1) {
                g.drawString("Choose move direction", GameState.screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
            } else
            if (menuMode == 2)
                if (selected.kind == 10 || selected.kind == 2)
                    g.drawString("Choose heal direction", GameState.screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
                else
                if (selected.kind == 12)
                    g.drawString("Choose action direction", GameState.screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
                else
                    g.drawString("Choose attack direction", GameState.screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawBackground(Graphics g) {
        if (GameState.opponent == 0)
            g.setColor(49407);
        else
        if (GameState.opponent == 1)
            g.setColor(7051644);
        else
        if (GameState.opponent == 2)
            g.setColor(14792712);
        else
        if (GameState.opponent == 3)
            g.setColor(5934374);
        else
        if (GameState.opponent == 4)
            g.setColor(12873552);
        else
        if (GameState.opponent == 5)
            g.setColor(14126592);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        // cell (x, y) is drawn at its tile position less the camera offset
        for (int x = 1; x < mapWidth; x++) {
            for (int y = 1; y < mapHeight; y++) {
                terrainSprite.setPosition(GameState.tileX(x, y) - spriteGroup.offsetX, GameState.tileY(x, y) - spriteGroup.offsetY);
                terrainSprite.draw(g);
            }

        }

        g.setColor(0);
        int offsetX = spriteGroup.offsetX;
        int offsetY = spriteGroup.offsetY;
        // left corner at cell (1, 1), middle at (mapWidth - 1, 1), right at (mapWidth - 1,
        // mapHeight - 1)
        int leftX = GameState.tileX(1, 1) - offsetX;
        int leftY = GameState.tileY(1, 1) + GameState.tileHeight / 2 - offsetY;
        int midX = GameState.tileX(mapWidth - 1, 1) + GameState.tileWidth / 2 - offsetX;
        int midY = GameState.tileY(mapWidth - 1, 1) - offsetY;
        int rightX = GameState.tileX(mapWidth - 1, mapHeight - 1) + GameState.tileWidth - offsetX;
        int rightY = GameState.tileY(mapWidth - 1, mapHeight - 1) + GameState.tileHeight / 2 - offsetY;
        g.drawLine(leftX, leftY, leftX, leftY - 90);
        g.drawLine(leftX - 2, leftY - 2, leftX - 2, leftY - 90 - 2);
        g.drawLine(leftX - 2, leftY - 90 - 2, leftX, leftY - 90);
        g.drawLine(midX, midY, midX, midY - 90);
        g.drawLine(rightX, rightY, rightX, rightY - 90);
        g.drawLine(rightX + 2, rightY - 2, rightX + 2, rightY - 90 - 2);
        g.drawLine(rightX, rightY - 90, rightX + 2, rightY - 90 - 2);
        int leftTop = leftY - 90;
        int midTop = midY - 90;
        int rightTop = rightY - 90;
        // with clipWalls the sloped top edges are cut to the screen by linear interpolation before
        // drawing
        if (GameState.clipWalls) {
            if (midX > 0 && leftX < 0) {
                // moves the left end along the edge to x = 0; e.g. leftX -20, midX 80, leftTop 10,
                // midTop -40 give leftTop 10 - 10 = 0
                leftTop -= leftX * (midTop - leftTop) / (midX - leftX);
                leftX = 0;
            }
            if (midX < GameState.screenWidth && rightX > GameState.screenWidth) {
                // the same cut for the right end at x = screenWidth
                rightTop -= (rightX - GameState.screenWidth) * (rightTop - midTop) / (rightX - midX);
                rightX = GameState.screenWidth;
            }
            // a middle corner off screen is slid along the edge on its side onto the screen border
            if (midX < 0) {
                midTop += midX * (midTop - leftTop) / (midX - leftX);
                midX = 0;
            } else
            if (midX > GameState.screenWidth) {
                midTop += (midX - GameState.screenWidth) * (rightTop - midTop) / (rightX - midX);
                midX = GameState.screenWidth;
            }
            int leftEnd = midX;
            int rightStart = midX;
            // when the peak is above the screen but an end is on it, each edge ends where it
            // crosses y = 0 and the peak is set to 0
            if (midTop < 0 && (leftTop > 0 || rightTop > 0)) {
                leftEnd = leftX - leftTop * (midX - leftX) / (midTop - leftTop);
                rightStart = rightX - rightTop * (midX - rightX) / (midTop - rightTop);
                midTop = 0;
            }
            // the top edges are skipped when both ends are above the screen
            if (leftTop > 0 || rightTop > 0) {
                if (midX > 0) {
                    g.drawLine(leftX, leftTop, leftEnd, midTop);
                    g.drawLine(leftX - 2, leftTop - 2, leftEnd, midTop - 2);
                }
                if (midX < GameState.screenWidth) {
                    g.drawLine(rightStart, midTop, rightX, rightTop);
                    g.drawLine(rightStart, midTop - 2, rightX + 2, rightTop - 2);
                }
            }
        } else {
            g.drawLine(leftX, leftTop, midX, midTop);
            g.drawLine(leftX - 2, leftTop - 2, midX, midTop - 2);
            g.drawLine(midX, midTop, rightX, rightTop);
            g.drawLine(midX, midTop - 2, rightX + 2, rightTop - 2);
        }
    }

    /**
     * draws the centred box for the quit (phase 2) or pause (phase 3) message with a margin of 1/7
     * of the width and 1/3 of the height, then restores the font slot it borrowed; e.g. a 176 by
     * 208 screen gives a box at (25, 69) of 126 by 70
     */
    private void drawDialog(Graphics g) {
        int boxX = GameState.screenWidth / 7;
        int boxY = GameState.screenHeight / 3;
        int boxW = GameState.screenWidth - 2 * boxX;
        int boxH = GameState.screenHeight - 2 * boxY;
        int arc = boxW / 8;
        g.setColor(16750900);
        g.fillRoundRect(boxX, boxY, boxW, boxH, arc, arc);
        g.setColor(0);
        g.drawRoundRect(boxX, boxY, boxW, boxH, arc, arc);
        int savedSlot = BitmapText.getCurrentSlot();
        int messageId = 0;
        if (phase == 2)
            messageId = Constants.quitConfirmText;
        else
        if (phase == 3)
            messageId = Constants.pausedText;
        // the message comes from the shared text table, and its width is measured for centring
        short textRef = BitmapText.readShort(GameState.textData, Constants.textTable, messageId);
        BitmapText.selectSlot(5);
        int textHeight = BitmapText.getSlotHeight(BitmapText.getCurrentSlot());
        int textWidth = BitmapText.stringWidth(GameState.textData, textRef);
        BitmapText.drawText(g, GameState.textData, textRef, GameState.screenWidth / 2 - textWidth / 2, GameState.screenHeight / 2 - textHeight / 2, Graphics.TOP | Graphics.LEFT);
        // the hint shows only while loading, when FIRE is what resumes it
        if (loadProgress < 200)
            g.drawString("Press Ok", GameState.screenWidth / 4 + 13, GameState.screenHeight / 2 + 20, Graphics.TOP | Graphics.LEFT);
        BitmapText.selectSlot(savedSlot);
    }

    /**
     * picks left and right soft key labels for the current state and mode and sends them to
     * menuBar, which has to exist already; -1 goes to a key that handleKey ignores in that state.
     * The defaults are menu and end turn
     */
    private void updateSoftKeys() {
        int menuLeftId = Constants.menuLabel;
        int menuRightId = Constants.endTurnLabel;
        if (state == 1) {
            if (subPhase != 1 && menuMode == 0) {
                if (spyMode && turnMode == 4) {
                    menuLeftId = -1;
                    menuRightId = Constants.BACK_LABEL;
                } else if (turnMode <= 1) {
                    menuRightId = -1;
                }
            } else {
                menuRightId = Constants.BACK_LABEL;
            }
        } else if (state == 2) {
            if (phase == 2) {
                menuLeftId = Constants.CONFIRM_LABEL;
                menuRightId = Constants.CANCEL_LABEL;
            } else if (phase == 1 || phase == 3) {
                menuLeftId = -1;
                menuRightId = Constants.BACK_LABEL;
            }
        }
        menuBar.setSoftKeyLabels(menuLeftId, menuRightId);
    }

    /**
     * rebuilds the play widgets: a fresh menu bar as root, a hidden quip box, and a column at
     * bottom left holding quit, sound (only with sound support), help and undo in that order
     */
    private void buildMenu() {
        MenuScreen screen = createMenuBar();
        Widget modalRoot = Widget.createStack(screen);
        modalRoot.setFillMode(1);
        quipPanel = Widget.createStack(modalRoot);
        quipPanel.setFillMode(1);
        // the quip box is created with text, so one quip is picked here
        int quipTextId = GameState.pickQuip((byte) 11, (byte) 1);
        quipBox = (MenuScreen) MenuScreen.createPortraitBox(quipPanel, quipTextId, Constants.portraitSprite, 0, false, GameState.textFont);
        quipBox.setTextFont(GameState.textFont);
        quipBox.setAlign(Graphics.BOTTOM | Graphics.LEFT);
        quipPanel.visible = false;
        columnWidget = Widget.createColumn(modalRoot);
        columnWidget.setAlign(Graphics.BOTTOM | Graphics.LEFT);
        columnWidget.setMargins(4, 0, 0, 0);
        int menuIndex = 0;
        addMenuItem(0, Constants.quitLabel);
        if (GameState.soundEnabled) {
            menuIndex++;
            soundToggle = addMenuItem(1, Constants.soundLabel);
            int toggleFrame;
            if (GameState.isSoundOn())
                toggleFrame = 7;
            else
                toggleFrame = 8;
            soundToggle.setFontSlot(toggleFrame);
        }
        menuIndex++;
        addMenuItem(menuIndex, Constants.helpLabel);
        menuIndex++;
        // undo starts in font slot 9; setSubPhase picks 5 or 9 each time the menu opens
        undoItem = addMenuItem(menuIndex, Constants.undoLabel);
        undoItem.setFontSlot(9);
    }

    /**
     * adds entry menuIndex to the column as a hidden stack of cursor sprite and label, records
     * cursor and entry, and returns the label so its font slot can change later
     */
    private Widget addMenuItem(int menuIndex, int labelId) {
        menuItems[menuIndex] = Widget.createStack(columnWidget);
        menuItems[menuIndex].setMargins(0, 0, 0, -5);
        menuCursors[menuIndex] = Widget.createSprite(menuItems[menuIndex], new AnimatedSprite(Constants.cursorSprite));
        menuCursors[menuIndex].setAlign(Graphics.TOP | Graphics.LEFT);
        Widget contentWidget = Widget.createRow(menuItems[menuIndex]);
        Widget playerLabel = createLabel(contentWidget, labelId);
        contentWidget.setMargins(0, 0, 0, -1);
        menuItems[menuIndex].visible = false;
        return playerLabel;
    }

    /**
     * replaces the widget tree with the help screen: a filled box about 6/7 by 2/3 of the screen,
     * a scroller holding the wrapped help text, and two arrow sprites. sliderMax is the number of
     * lines beyond those that fit; e.g. a 138-pixel text area with 12-pixel lines shows 11, so 30
     * lines give sliderMax 19
     */
    private void buildHelp() {
        int panelWidth = GameState.screenWidth * 6 / 7 + 4;
        int panelHeight = GameState.screenHeight * 2 / 3 + 4;
        int textWidth = GameState.screenWidth * 6 / 7;
        int textHeight = GameState.screenHeight * 2 / 3;
        sliderStep = BitmapText.getSlotHeight(GameState.textFont);
        int visibleCount = textHeight / sliderStep;
        Widget screen = createMenuBar();
        Widget dialogRoot = Widget.createStack(screen);
        dialogRoot.setFillMode(1);
        MenuScreen panel = (MenuScreen) MenuScreen.createBox(dialogRoot, panelWidth, panelHeight + 9);
        panel.color = 0;
        panel.setAlign(Graphics.HCENTER | Graphics.VCENTER);
        panel.setBorderWidth(12);
        panel.filled = true;
        Widget sliderRoot = Widget.createColumn(dialogRoot);
        sliderRoot.setFillMode(1);
        slider = (MenuScreen) MenuScreen.createScroller(sliderRoot);
        slider.setMargins(0, 0, 26, -7);
        Widget textColumn = Widget.createColumn(slider);
        textColumn.setAlign(Graphics.TOP | Graphics.HCENTER);
        Widget sliderLabel = Widget.addWrappedText(textColumn, Constants.helpTextId, true, textWidth);
        sliderLabel.setFontSlot(GameState.textFont);
        sliderLabel.setAlign(Graphics.TOP | Graphics.HCENTER);
        sliderLabel.setMargins(2, 0, 0, 0);
        int lineCount = sliderLabel.getLineCount();
        Widget arrowRow = Widget.createRow(sliderRoot);
        AnimatedSprite arrowSprites[] = new AnimatedSprite[2];
        for (int i = 0; i < 2; i++)
            arrowSprites[i] = new AnimatedSprite(Constants.ARROW_SPRITE);

        leftArrow = Widget.createSprite(arrowRow, arrowSprites[0]);
        rightArrow = Widget.createSprite(arrowRow, arrowSprites[1]);
        leftArrow.setSpriteFrame(2);
        rightArrow.setSpriteFrame(3);
        // rightArrow shows only once sliderValue is above 0, which it is not at the start
        rightArrow.visible = false;
        // layout runs before the first scroll
        screen.validate();
        sliderMax = lineCount - visibleCount;
        slider.scrollTo(0, 0);
        sliderValue = 0;
    }

    /**
     * releases the current root and builds a new one with the menu and end turn soft keys; the
     * screens built elsewhere hang below it
     */
    private MenuScreen createMenuBar() {
        Widget.release(menuBar);
        menuBar = null;
        menuBar = (MenuScreen) MenuScreen.buildItem(GameState.softKeyIcons[0], Constants.menuLabel, GameState.softKeyIcons[1], Constants.endTurnLabel, 5);
        menuBar.setFillMode(1);
        return menuBar;
    }

    /**
     * adds centred text for labelId in font slot 5
     */
    private Widget createLabel(Widget widget, int labelId) {
        Widget menuText = Widget.addText(widget, labelId);
        menuText.setAlign(Graphics.TOP | Graphics.HCENTER);
        menuText.setFontSlot(5);
        return menuText;
    }

    /**
     * per-frame turn step chosen by turnMode; when idle in icon view with no action pending, the
     * selected unit blinks
     */
    private void updateTurn() {
        if (turnMode == 0 || turnMode == 1) {
            stepMove();
            return;
        }
        if (turnMode == 2) {
            // turnMode stays 2 while the pipeline runs, so startAction runs once per action
            if (!actionPending)
                startAction();
            return;
        }
        if (turnMode == 3) {
            stepProjectile();
            return;
        }
        if (turnMode == 4 && !actionPending && menuMode == 0)
            blinkSelected();
    }

    /**
     * moves selected one cell at a time. When a step starts it picks the next cell (the facing
     * cell in turnMode 0, the front of currentPath in turnMode 1), sets the screen target,
     * per-frame speed and depth; each frame then moves toward the target, and on arrival it
     * updates the grid cell and returns to input, starts the next path step, starts the action or
     * passes to the next unit
     */
    private void stepMove() {
        if (needsRefresh) {
            if (turnMode == 0) {
                int nextX = nextCellX(selected.gridX, selected.dirX, selected.dirY);
                int nextY = nextCellY(selected.gridY, selected.dirX, selected.dirY);
                targetX = unitScreenX(selected, nextX, nextY);
                targetY = unitScreenY(selected, nextX, nextY);
                int type = mapTypes[nextX][nextY];
                // cost-two cells halve the walking speed
                if (type != 3 && type != 16 && type != 17 && type != 22 && type != 23 && type != 33) {
                    selected.stepX = selected.walkSpeedX();
                    selected.stepY = selected.walkSpeedY();
                } else {
                    selected.stepX = selected.walkSpeedX() / 2;
                    selected.stepY = selected.walkSpeedY() / 2;
                }
                // depth is set for the destination when the step starts, so the unit sorts
                // correctly while walking in
                setDepth(selected, nextX, nextY);
            } else
            if (turnMode == 1) {
                targetX = unitScreenX(selected, currentPath[0][0], currentPath[0][1]);
                targetY = unitScreenY(selected, currentPath[0][0], currentPath[0][1]);
                int fromX = selected.gridX;
                int fromY = selected.gridY;
                int toX = currentPath[0][0];
                int toY = currentPath[0][1];
                int dirX = selected.dirXTo(fromX, fromY, toX, toY);
                int dirY = selected.dirYTo(fromX, fromY, toX, toY);
                // the front cell object itself is passed, as removeCell matches by identity
                currentPath = removeCell(currentPath, currentPath[0]);
                selected.setMoveDirection(dirX, dirY);
                int type = mapTypes[toX][toY];
                if (type != 3 && type != 16 && type != 17 && type != 22 && type != 23 && type != 33) {
                    selected.stepX = selected.walkSpeedX();
                    selected.stepY = selected.walkSpeedY();
                } else {
                    selected.stepX = selected.walkSpeedX() / 2;
                    selected.stepY = selected.walkSpeedY() / 2;
                }
                setDepth(selected, toX, toY);
            }
            // kinds 0 to 4 have a walk animation; kinds 5 to 12 flicker their shadow instead
            if (selected.kind >= 0 && selected.kind <= 4)
                selected.startWalk();
            needsRefresh = false;
            // the reach overlay no longer matches the unit's position
            if (reachable != null)
                reachable = null;
        }
        int currentX = selected.frontSprite.posX;
        int currentY = selected.frontSprite.posY;
        if (currentX == targetX && currentY == targetY) {
            if (selected.kind >= 0 && selected.kind <= 4)
                selected.stopWalk();
            else
            if (selected.kind >= 5 && selected.kind <= 12)
                selected.shadowSprite.visible = false;
            needsRefresh = true;
            // the new grid cell is one step along selected.dirX and dirY, which still hold this
            // step's direction
            int cellX = nextCellX(selected.gridX, selected.dirX, selected.dirY);
            int cellY = nextCellY(selected.gridY, selected.dirX, selected.dirY);
            selected.setGrid(cellX, cellY);
            if (turnMode == 0) {
                turnMode = 4;
                int type = mapTypes[cellX][cellY];
                // moves are charged on arrival: 2 for the cost-two types, 1 otherwise
                if (type != 3 && type != 16 && type != 17 && type != 22 && type != 23 && type != 33)
                    selected.movesLeft--;
                else
                    selected.movesLeft -= 2;
                // a unit with no moves that has acted is done and control passes on; with moves
                // left the move choice stays open for another step
                if (selected.movesLeft <= 0 && selected.acted) {
                    nextUnit(1, 0, false);
                    menuMode = 0;
                } else {
                    if (selected.movesLeft > 0) {
                        menuMode = 1;
                        spyMode = true;
                    } else
                    if (!selected.acted)
                        menuMode = 0;
                    showOptions(selected, menuMode);
                }
                System.gc();
                return;
            }
            // path finished: act if it led to a target, otherwise end this enemy's turn
            if (turnMode == 1 && currentPath.length == 0) {
                foundPaths = null;
                currentPath = null;
                if (awaitingTarget) {
                    awaitingTarget = false;
                    int fromX = selected.gridX;
                    int fromY = selected.gridY;
                    int toX = target.gridX;
                    int toY = target.gridY;
                    int dirX = selected.dirXTo(fromX, fromY, toX, toY);
                    int dirY = selected.dirYTo(fromX, fromY, toX, toY);
                    selected.faceTowards(dirX, dirY);
                    // kind 6 and ranged kind 11 check for walls between them and the target, which
                    // gives resolveAction its miss chance
                    if (selected.kind == 6 || selected.kind == 11 && selected.actionMode == 1)
                        target.obstructed = isObstructed(selected, target);
                    turnMode = 2;
                } else {
                    turnMode = 4;
                    nextUnit(1, 1, false);
                }
                System.gc();
            }
        } else {
            // advance one frame and clamp so the unit stops exactly on the target; e.g. x 100,
            // step 4, dirX 1 and targetX 102 give 102
            int nextX = selected.frontSprite.posX + selected.stepX * selected.dirX;
            if (selected.dirX == 1 && nextX > targetX)
                nextX = targetX;
            else
            if (selected.dirX == -1 && nextX < targetX)
                nextX = targetX;
            int nextY = selected.frontSprite.posY + selected.stepY * selected.dirY;
            if (selected.dirY == 1 && nextY > targetY)
                nextY = targetY;
            else
            if (selected.dirY == -1 && nextY < targetY)
                nextY = targetY;
            selected.setPosition(nextX, nextY);
            cameraMode = 1;
            // kinds 5 to 12 toggle their shadow every frame while moving
            if (selected.kind >= 5 && selected.kind <= 12) {
                if (!selected.shadowSprite.visible) {
                    selected.shadowSprite.visible = true;
                    return;
                }
                selected.shadowSprite.visible = false;
            }
        }
    }

    /**
     * begins the selected unit's action: player units are marked as having acted, lose undo and
     * close the direction overlay, and enemy units may show a quip. Kinds 1 and 4 first fly a
     * projectile (turnMode 3); other kinds start the drawAction pipeline at once
     */
    private void startAction() {
        if (selected.side == 0) {
            showQuip(true, (byte) 1);
            if (!selected.frontSprite.visible)
                selected.setVisible(true, false);
            selected.acted = true;
            selected.canUndo = false;
            hideOptions(menuMode);
            menuMode = 0;
            updateSoftKeys();
        } else {
            showQuip(true, (byte) 4);
        }
        selected.playAction();
        if (selected.kind != 4 && selected.kind != 1) {
            actionPending = true;
        } else {
            turnMode = 3;
            if (GameState.soundEnabled)
                GameState.playSound(GameState.zapSound);
        }
    }

    /**
     * flies the selected unit's body sprite as a projectile. On its first frame it turns the end
     * cell into a screen point past the target by facing; kind 1 then checks each unit in its line
     * as the sprite passes it, while kind 4 starts its action only when the flight ends
     */
    private void stepProjectile() {
        int facing = selected.dirIndex;
        if (needsRefresh) {
            if (facing == 0) {
                if (selected.kind == 1) {
                    // kind 1 reads the grid cell selectTarget left in targetX and targetY and
                    // overwrites it with screen coordinates
                    int cellX = targetX;
                    int cellY = targetY;
                    targetX = GameState.tileX(cellX + 2, cellY);
                    targetY = GameState.tileY(cellX + 2, cellY) + 10;
                } else {
                    targetX = GameState.tileX(target.gridX + 2, target.gridY);
                    targetY = GameState.tileY(target.gridX + 2, target.gridY) + 10;
                }
            } else
            if (facing == 1) {
                if (selected.kind == 1) {
                    int cellX = targetX;
                    int cellY = targetY;
                    targetX = GameState.tileX(cellX + 1, cellY - 2) + GameState.tileWidth / 2;
                    targetY = GameState.tileY(cellX + 1, cellY - 2) + 10;
                } else {
                    targetX = GameState.tileX(target.gridX + 1, target.gridY - 2) + GameState.tileWidth / 2;
                    targetY = GameState.tileY(target.gridX + 1, target.gridY - 2) + 10;
                }
            } else
            if (facing == 2) {
                if (selected.kind == 1) {
                    int cellX = targetX;
                    int cellY = targetY;
                    targetX = GameState.tileX(cellX + 1, cellY - 1);
                    targetY = GameState.tileY(cellX + 1, cellY - 1) + 10;
                } else {
                    targetX = GameState.tileX(target.gridX + 1, target.gridY - 1);
                    targetY = GameState.tileY(target.gridX + 1, target.gridY - 1) + 10;
                }
            } else
            if (facing == 3)
                if (selected.kind == 1) {
                    int cellX = targetX;
                    int cellY = targetY;
                    targetX = GameState.tileX(cellX + 2, cellY);
                    targetY = GameState.tileY(cellX + 2, cellY) - GameState.tileHeight / 2;
                } else {
                    targetX = GameState.tileX(target.gridX + 2, target.gridY);
                    targetY = GameState.tileY(target.gridX + 2, target.gridY) - GameState.tileHeight / 2;
                }
            needsRefresh = false;
        }
        if (selected.kind == 1) {
            for (int i = -1; ++i < targets.length;) {
                if (targets[i].hit)
                    continue;
                int hitX = 0;
                // x at which the projectile counts as reaching this unit, by facing
                if (facing != 0 && facing != 2) {
                    if (facing == 1)
                        hitX = GameState.tileX(targets[i].gridX + 1, targets[i].gridY - 1);
                    else
                    if (facing == 3)
                        hitX = GameState.tileX(targets[i].gridX, targets[i].gridY);
                } else {
                    hitX = GameState.tileX(targets[i].gridX + 2, targets[i].gridY - 1);
                }
                // facings 0 and 3 compare with < and facings 1 and 2 with >, so a unit counts as
                // hit once the sprite reaches hitX in its direction of flight
                if ((facing != 0 && facing != 3 || selected.bodySprite.posX < hitX) && (facing != 1 && facing != 2 || selected.bodySprite.posX > hitX))
                    continue;
                targets[i].hit = true;
                // the first unit hit rolls the damage, starts the action pipeline and ends this
                // frame's check, while the flight continues
                if (!actionPending) {
                    target = targets[i];
                    actionPending = true;
                    int damage = 0;
                    if (target.obstructed) {
                        target.obstructed = false;
                        // behind an obstruction the shot lands half the time
                        int roll = Math.abs(BitmapText.random.nextInt() % 2);
                        if (roll == 0) {
                            damage = 0;
                        } else
                        if (roll == 1) {
                            // the roll covers minDamage..maxDamage; e.g. 3 and 6 give spread 4 and
                            // values 3 to 6
                            int spread = selected.maxDamage - selected.minDamage + 1;
                            damage = Math.abs(BitmapText.random.nextInt() % spread) + selected.minDamage;
                        }
                    } else {
                        int spread = selected.maxDamage - selected.minDamage + 1;
                        damage = Math.abs(BitmapText.random.nextInt() % spread) + selected.minDamage;
                    }
                    target.health -= damage;
                    lastDamage = damage;
                    if (target.health < 0)
                        target.health = 0;
                    popupFont = 10;
                    break;
                }
                // every later unit hit takes the same lastDamage, gets its own hit sprite and
                // keeps the popup up 1000 ms longer
                if (effects == null)
                    effects = new Sprite[0];
                effects = appendSprite(effects, new AnimatedSprite(Constants.hitSprite));
                // the first effect gets depth 9999 and each later one one more than the previous
                if (effects.length == 1)
                    effects[effects.length - 1].depth = 9999;
                else
                    effects[effects.length - 1].depth = effects[effects.length - 2].depth + 1;
                int effectX = GameState.tileX(targets[i].gridX, targets[i].gridY) + 7;
                int effectY = GameState.tileY(targets[i].gridX, targets[i].gridY) - 10;
                effects[effects.length - 1].setPosition(effectX, effectY - GameState.tileHeight / 2);
                spriteGroup.add(effects[effects.length - 1]);
                focusUnit = targets[i];
                cameraMode = 1;
                targets[i].health -= lastDamage;
                if (targets[i].health < 0)
                    targets[i].health = 0;
                popupDuration += 1000;
                break;
            }

        }
        // still short of the end point: advance faster than walking and clamp at the end
        if ((facing != 0 && facing != 3 || selected.bodySprite.posX < targetX) && (facing != 1 && facing != 2 || selected.bodySprite.posX > targetX)) {
            int nextX = selected.bodySprite.posX + (selected.walkSpeedX() + 4) * selected.dirX;
            if (selected.dirX == 1 && nextX > targetX)
                nextX = targetX;
            else
            if (selected.dirX == -1 && nextX < targetX)
                nextX = targetX;
            int nextY = selected.bodySprite.posY + (selected.walkSpeedY() + 2) * selected.dirY;
            if (selected.dirY == 1 && nextY > targetY)
                nextY = targetY;
            else
            if (selected.dirY == -1 && nextY < targetY)
                nextY = targetY;
            selected.bodySprite.setPosition(nextX, nextY);
            if (selected.kind == 4) {
                int frame = selected.bodySprite.currentFrame + 1;
                if (frame == 4)
                    frame = 0;
                selected.bodySprite.currentFrame = frame;
            }
            return;
        }
        // flight over: the sprite is removed and turnMode returns to 4; kind 4 only now starts its
        // action pipeline
        selected.bodySprite.visible = false;
        spriteGroup.remove(selected.bodySprite);
        if (selected.kind == 4)
            actionPending = true;
        needsRefresh = true;
        turnMode = 4;
    }

    /**
     * toggles the selected unit's visibility every 600 ms to mark it
     */
    private void blinkSelected() {
        if (GameCanvas2.lastFrameTime - stageTime >= 600L) {
            stageTime = GameCanvas2.lastFrameTime;
            if (selected.frontSprite.visible) {
                SpriteUnit unit = selected;
                // while BitmapText state is 22 on level 0, the first two hides count: the first
                // switches the help text and blocks keys, the second unblocks them, shows the help
                // screen and restores the default help text
                if (BitmapText.getState() == 22 && cheatCount < 2 && GameState.level == 0) {
                    Constants.helpTextId = Constants.cheatHelpText;
                    cheatEnabled = false;
                    cheatCount++;
                    if (cheatCount > 1) {
                        cheatEnabled = true;
                        phase = 1;
                        buildHelp();
                        state = 2;
                        setSubPhase((byte) 0);
                        Constants.helpTextId = Constants.defaultHelpText;
                    }
                }
                unit.setVisible(false, false);
                return;
            }
            selected.setVisible(true, false);
        }
    }

    /**
     * applies a diagonal direction during move or action choice. Moving: if the neighbour cell is
     * in reach, save the undo data and start a one-cell step. Acting: build the list of units this
     * kind may aim at and let selectTarget look along the line
     */
    private void chooseDirection(int dirX, int dirY) {
        if (menuMode == 1) {
            int cellX = nextCellX(selected.gridX, dirX, dirY);
            int cellY = nextCellY(selected.gridY, dirX, dirY);
            if (containsCell(reachable, cellX, cellY)) {
                needsRefresh = true;
                if (!selected.frontSprite.visible)
                    selected.setVisible(true, false);
                // undo keeps only this one step; each new step overwrites it
                selected.undoX = selected.frontSprite.posX;
                selected.undoY = selected.frontSprite.posY;
                selected.undoGridX = selected.gridX;
                selected.undoGridY = selected.gridY;
                selected.undoDirX = selected.dirX;
                selected.undoDirY = selected.dirY;
                selected.canUndo = true;
                selected.setMoveDirection(dirX, dirY);
                hideOptions(menuMode);
                menuMode = 0;
                turnMode = 0;
                updateSoftKeys();
                if (spyMode) {
                    spyMode = false;
                    cameraMode = 1;
                    scrollCamera(0, 0);
                }
            }
        } else
        if (menuMode == 2) {
            SpriteUnit candidates[];
            // kind 12 may aim at anyone; selectTarget then chooses heal, melee or shot by distance
            // and side
            if (selected.kind == 12) {
                candidates = enemyUnits;
                for (int i = -1; ++i < playerUnits.length;)
                    candidates = appendUnit(candidates, playerUnits[i]);

            } else
            if (selected.kind != 2 && selected.kind != 10) {
                // non-healing kinds aim at enemies except the first captured one
                candidates = enemyUnits;
                for (int i = -1; ++i < enemyUnits.length;) {
                    if (!enemyUnits[i].captured)
                        continue;
                    candidates = removeUnit(candidates, enemyUnits[i]);
                    break;
                }

            } else {
                // healing kinds 2 and 10 aim at players plus the first captured enemy
                candidates = playerUnits;
                for (int i = -1; ++i < enemyUnits.length;) {
                    if (!enemyUnits[i].captured)
                        continue;
                    candidates = appendUnit(candidates, enemyUnits[i]);
                    break;
                }

            }
            selectTarget(candidates, dirX, dirY);
        }
    }

    /**
     * walks up to attackRange cells from the unit in the chosen direction. A cell counts only if
     * computeReach listed it; most kinds take the first candidate found and stop, while kind 1
     * collects every candidate on the line and keeps the last in-bounds cell as its flight end. If
     * something was found the unit turns that way and turnMode becomes 2
     */
    private void selectTarget(SpriteUnit candidates[], int dirX, int dirY) {
        int range = selected.attackRange;
        int cellX = selected.gridX;
        int cellY = selected.gridY;
        for (int step = -1; ++step < range;) {
            cellX = nextCellX(cellX, dirX, dirY);
            cellY = nextCellY(cellY, dirX, dirY);
            // cells off the map are skipped but the walk continues
            if (cellX < 1 || cellX > mapWidth - 1 || cellY < 1 || cellY > mapHeight - 1)
                continue;
            if (selected.kind == 1) {
                targetX = cellX;
                targetY = cellY;
            }
            for (int j = -1; ++j < reachable.length;) {
                if (reachable[j][0] != cellX || reachable[j][1] != cellY)
                    continue;
                for (int l = -1; ++l < candidates.length;) {
                    if (candidates[l].gridX != cellX || candidates[l].gridY != cellY)
                        continue;
                    if (selected.kind != 1) {
                        // setting step to range ends the outer loop after this cell
                        step = range;
                        target = candidates[l];
                        break;
                    }
                    if (targets == null)
                        targets = new SpriteUnit[0];
                    targets = appendUnit(targets, candidates[l]);
                    break;
                }

            }

        }

        boolean gotTarget = false;
        if (target != null)
            gotTarget = true;
        else
        if (targets != null && targets.length >= 1)
            gotTarget = true;
        if (gotTarget) {
            if (selected.kind == 12) {
                // kind 12 picks its action: adjacent players or captured enemies are healed (2),
                // adjacent free enemies are hit (0), anything farther is shot (1)
                if (distance(selected.gridX, selected.gridY, target.gridX, target.gridY) == 1) {
                    if (target.side == 0)
                        selected.actionMode = 2;
                    else
                    if (target.side == 1)
                        if (target.captured)
                            selected.actionMode = 2;
                        else
                            selected.actionMode = 0;
                } else {
                    selected.actionMode = 1;
                }
            }
            selected.faceTowards(dirX, dirY);
            // kinds 4, 1 and 3 use facing-dependent screen offsets, so they are placed again after
            // turning
            if (selected.kind == 4 || selected.kind == 1 || selected.kind == 3) {
                int screenX = unitScreenX(selected, selected.gridX, selected.gridY);
                int screenY = unitScreenY(selected, selected.gridX, selected.gridY);
                selected.setPosition(screenX, screenY);
            }
            if (selected.kind == 9 || selected.kind == 12)
                target.obstructed = isObstructed(selected, target);
            turnMode = 2;
        }
    }

    /**
     * shows the choices for unit in the given mode. Mode 0 places the action icons around it;
     * modes 1 and 2 compute the reach for moving or acting, put a marker on each cell and an arrow
     * on each reachable neighbour. It ends by refreshing the soft keys
     */
    private void showOptions(SpriteUnit unit, int mode) {
        if (!unit.frontSprite.visible)
            unit.setVisible(true, false);
        if (mode == 0) {
            // only two icon slots when one unit is left, since there is no unit to switch to
            for (int i = 0; i < (units.length > 1 ? 4 : 2); i++) {
                if (i == 0) {
                    // the move icon shows only while moves remain
                    if (selected.movesLeft > 0) {
                        actionIcons[0].setPosition(iconX(0), iconY(0));
                        actionIcons[0].visible = true;
                    } else {
                        actionIcons[0].visible = false;
                    }
                } else
                if (i == 1) {
                    if (!selected.acted) {
                        actionIcons[3].setPosition(iconX(1), iconY(1));
                        // the action icon uses frame 4 for the healing kinds 10 and 2, frame 3
                        // otherwise
                        if (selected.kind != 10 && selected.kind != 2)
                            actionIcons[3].currentFrame = 3;
                        else
                            actionIcons[3].currentFrame = 4;
                        actionIcons[3].visible = true;
                    } else {
                        actionIcons[3].visible = false;
                    }
                } else
                if (i >= 2) {
                    // slots 2 and 3 use icons [1] and [2] on the left and right
                    actionIcons[i - 1].setPosition(iconX(i), iconY(i));
                    actionIcons[i - 1].visible = true;
                }
            }
        } else
        if (mode >= 1) {
            // player reach uses controller 1; low-memory builds limit moves to straight lines
            if (mode == 1)
                computeReach(selected.movesLeft, 1, 1, GameState.lowMemory);
            else
            if (mode == 2)
                computeReach(selected.attackRange, 2, 1, false);
            for (int i = 0; i < reachable.length; i++) {
                int posX = GameState.tileX(reachable[i][0], reachable[i][1]);
                int posY = GameState.tileY(reachable[i][0], reachable[i][1]);
                reachMarkers[i].setPosition(posX, posY);
                // one below the depth setDepth gives a unit on the same cell
                reachMarkers[i].depth = cellDepth(reachable[i][0], reachable[i][1]) * 100 - 1;
                int above = 0;
                int twoAbove = 0;
                int twoAboveLeft = 0;
                // cells near the top rows throw on negative indexes; the catch leaves the value 0
                try {
                    above = mapTypes[reachable[i][0]][reachable[i][1] - 1];
                } catch (Exception _ex) {
                }
                try {
                    twoAbove = mapTypes[reachable[i][0]][reachable[i][1] - 2];
                } catch (Exception _ex) {
                }
                try {
                    twoAboveLeft = mapTypes[reachable[i][0] - 1][reachable[i][1] - 2];
                } catch (Exception _ex) {
                }
                int here = mapTypes[reachable[i][0]][reachable[i][1]];
                // markers behind walls are drawn further back
                if (above == 13 || above == 6 || twoAbove == 13 || twoAboveLeft == 13 || here == 7)
                    reachMarkers[i].depth -= 150;
                spriteGroup.insert(reachMarkers[i], i);
            }

            int x = selected.gridX;
            int y = selected.gridY;
            // arrows go only on the four direct neighbours; cells farther out get markers alone
            if (containsCell(reachable, x, y - 1)) {
                int posX = GameState.tileX(x, y - 1) + GameState.tileWidth / 4;
                int posY = GameState.tileY(x, y - 1) + GameState.tileHeight / 4;
                moveArrows[0].setPosition(posX, posY);
                moveArrows[0].visible = true;
            }
            if (containsCell(reachable, x, y + 1)) {
                int posX = GameState.tileX(x, y + 1) + GameState.tileWidth / 4;
                int posY = GameState.tileY(x, y + 1) + GameState.tileHeight / 4;
                moveArrows[3].setPosition(posX, posY);
                moveArrows[3].visible = true;
            }
            if (containsCell(reachable, x - 1, y)) {
                int posX = GameState.tileX(x - 1, y) + GameState.tileWidth / 4;
                int posY = GameState.tileY(x - 1, y) + GameState.tileHeight / 4;
                moveArrows[2].setPosition(posX, posY);
                moveArrows[2].visible = true;
            }
            if (containsCell(reachable, x + 1, y)) {
                int posX = GameState.tileX(x + 1, y) + GameState.tileWidth / 4;
                int posY = GameState.tileY(x + 1, y) + GameState.tileHeight / 4;
                moveArrows[1].setPosition(posX, posY);
                moveArrows[1].visible = true;
            }
        }
        updateSoftKeys();
    }

    /**
     * undoes showOptions for the same mode: mode 0 hides the icons, modes 1 and 2 take the markers
     * out of the group and hide the arrows
     */
    private void hideOptions(int mode) {
        if (mode == 0) {
            for (int i = -1; ++i < actionIcons.length;)
                actionIcons[i].visible = false;

            return;
        }
        if (mode >= 1) {
            for (int i = -1; ++i < reachMarkers.length;)
                if (spriteGroup.contains(reachMarkers[i]))
                    spriteGroup.remove(reachMarkers[i]);

            for (int i = -1; ++i < moveArrows.length;)
                moveArrows[i].visible = false;

        }
    }

    /**
     * plans the selected enemy's turn by kind and ends in chooseTarget, approach or nextUnit.
     * Kinds 5 and 7 look for targets inside move plus attack reach; kind 6 looks for a clear shot
     * from here, then from any cell it can reach; kind 11 tries melee here, melee after moving, a
     * shot from here, a shot after moving, healing a hurt ally, and finally approaching
     */
    private void runEnemyTurn() {
        SpriteUnit buffer[] = null;
        SpriteUnit found[] = new SpriteUnit[0];
        int reach = selected.moveRange + selected.attackRange;
        int unitX = selected.gridX;
        int unitY = selected.gridY;
        // a captured unit counts its captured turns; nextUnit frees it when the count reaches 2
        if (selected.captured)
            selected.capturedTurns++;
        switch (selected.kind) {
        case 5:
        case 7: {
            // in moving mode the enemy controller lets cells holding the mover's targets into
            // reach while other units block, so the reach list doubles as the set of targets it
            // can get to
            computeReach(reach, 1, 2, false);
            // captured units turn on their own side: a captured 7 tends players, a captured 5
            // attacks fellow enemies
            if (selected.captured) {
                if (selected.kind == 7)
                    buffer = playerUnits;
                else
                if (selected.kind == 5)
                    buffer = removeUnit(enemyUnits, selected);
            } else
            if (selected.kind == 7) {
                // a free kind 7 tends fellow enemies other than itself and the first captured one
                buffer = removeUnit(enemyUnits, selected);
                for (int i = -1; ++i < enemyUnits.length;) {
                    if (!enemyUnits[i].captured)
                        continue;
                    buffer = removeUnit(buffer, enemyUnits[i]);
                    break;
                }

            } else
            if (selected.kind == 5) {
                // a free kind 5 attacks players and the first captured enemy
                buffer = playerUnits;
                for (int i = -1; ++i < enemyUnits.length;) {
                    if (!enemyUnits[i].captured)
                        continue;
                    buffer = appendUnit(buffer, enemyUnits[i]);
                    break;
                }

            }
            // all keeps the full list for approach when nothing is in reach
            SpriteUnit all[] = buffer;
            for (int i = -1; ++i < reachable.length;) {
                for (int j = -1; ++j < buffer.length;) {
                    if (buffer[j].gridX != reachable[i][0] || buffer[j].gridY != reachable[i][1])
                        continue;
                    if (selected.kind == 7) {
                        // kind 7 only picks units below full health
                        if (buffer[j].health < buffer[j].maxHealth)
                            found = appendUnit(found, buffer[j]);
                        continue;
                    }
                    found = appendUnit(found, buffer[j]);
                }

            }

            if (found.length >= 1) {
                chooseTarget(found, all, reach, 0);
                return;
            }
            if (found.length == 0) {
                approach(all);
                return;
            }
            break;
        }

        case 6: {
            if (!selected.captured) {
                buffer = playerUnits;
                for (int i = -1; ++i < enemyUnits.length;) {
                    if (!enemyUnits[i].captured)
                        continue;
                    buffer = appendUnit(buffer, enemyUnits[i]);
                    break;
                }

            } else {
                buffer = removeUnit(enemyUnits, selected);
            }
            SpriteUnit all[] = buffer;
            for (int i = -1; ++i < buffer.length;) {
                // a unit counts only with a clear straight line within attack range
                if (hasClearLine(unitX, unitY, buffer[i].gridX, buffer[i].gridY, buffer[i]))
                    found = appendUnit(found, buffer[i]);
            }

            if (found.length >= 1) {
                selected.actionMode = 1;
                chooseTarget(found, all, reach, 0);
                return;
            }
            // no shot from here: look for reachable cells that have one
            computeReach(selected.moveRange, 1, 2, false);
            for (int i = -1; ++i < buffer.length;) {
                for (int j = -1; ++j < reachable.length;) {
                    if (hasClearLine(reachable[j][0], reachable[j][1], buffer[i].gridX, buffer[i].gridY, buffer[i])) {
                        found = appendUnit(found, buffer[i]);
                        break;
                    }
                }
            }

            if (found.length >= 1) {
                selected.actionMode = 1;
                chooseTarget(found, all, reach, 1);
                return;
            }
            approach(all);
            return;
        }

        case 11: {
            // a kind 11 with captured turns left spends this turn counting one down
            if (selected.capturedTurns > 0) {
                selected.capturedTurns--;
                nextUnit(1, 1, false);
                return;
            }
            buffer = playerUnits;
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].captured) {
                    buffer = appendUnit(buffer, enemyUnits[i]);
                    break;
                }
            }

            SpriteUnit all[] = buffer;
            for (int i = 0; i < buffer.length; i++) {
                // adjacent targets are hit in melee without moving
                if (distance(unitX, unitY, buffer[i].gridX, buffer[i].gridY) == 1)
                    found = appendUnit(found, buffer[i]);
            }

            if (found.length >= 1) {
                selected.actionMode = 0;
                chooseTarget(found, all, reach, 0);
                return;
            }
            computeReach(selected.moveRange, 1, 2, false);
            for (int i = 0; i < reachable.length; i++) {
                for (int j = 0; j < buffer.length; j++) {
                    if (buffer[j].gridX == reachable[i][0] && buffer[j].gridY == reachable[i][1])
                        found = appendUnit(found, buffer[j]);
                }

            }

            if (found.length >= 1) {
                selected.actionMode = 0;
                chooseTarget(found, all, reach, 1);
                return;
            }
            for (int i = 0; i < buffer.length; i++) {
                if (hasClearLine(unitX, unitY, buffer[i].gridX, buffer[i].gridY, buffer[i]))
                    found = appendUnit(found, buffer[i]);
            }

            if (found.length >= 1) {
                selected.actionMode = 1;
                chooseTarget(found, all, reach, 0);
                return;
            }
            for (int i = 0; i < buffer.length; i++) {
                int cellX = buffer[i].gridX;
                int cellY = buffer[i].gridY;
                for (int j = 0; j < reachable.length; j++) {
                    if (hasClearLine(reachable[j][0], reachable[j][1], cellX, cellY, buffer[i])) {
                        found = appendUnit(found, buffer[i]);
                        break;
                    }
                }
            }

            if (found.length >= 1) {
                selected.actionMode = 1;
                chooseTarget(found, all, reach, 1);
                return;
            }
            // fellow enemies except itself and the first captured one, as healing candidates
            SpriteUnit allies[] = removeUnit(enemyUnits, selected);
            for (int i = -1; ++i < enemyUnits.length;) {
                if (!enemyUnits[i].captured)
                    continue;
                allies = removeUnit(allies, enemyUnits[i]);
                break;
            }

            for (int i = -1; ++i < reachable.length;)
                for (int j = -1; ++j < allies.length;) {
                    // hurt allies on reachable cells are healed with needsPath 0, so the unit
                    // turns and acts from where it stands
                    if (allies[j].gridX == reachable[i][0] && allies[j].gridY == reachable[i][1] && allies[j].health < allies[j].maxHealth)
                        found = appendUnit(found, allies[j]);
                }

            if (found.length >= 1) {
                selected.actionMode = 2;
                chooseTarget(found, all, reach, 0);
                return;
            }
            if (found.length == 0)
                approach(all);
            break;
        }

        default:
            break;
        }
    }

    /**
     * picks a random unit among the candidates with the lowest health, excluding selected, and
     * plans how to reach it. needsPath 0 acts from the current cell, 1 finds a path first. If no
     * path exists it retries without that candidate and finally falls back to approach
     */
    private void chooseTarget(SpriteUnit candidates[], SpriteUnit all[], int reach, int needsPath) {
        // 99 is the starting ceiling; e.g. healths 5, 3 and 3 give lowest 3 and a random pick
        // between the two units at 3
        int lowest = 99;
        for (int i = 0; i < candidates.length; i++)
            if (candidates[i].health < lowest && candidates[i] != selected)
                lowest = candidates[i].health;

        SpriteUnit weakest[] = new SpriteUnit[0];
        for (int i = 0; i < candidates.length; i++)
            if (candidates[i].health == lowest && candidates[i] != selected)
                weakest = appendUnit(weakest, candidates[i]);

        target = weakest[Math.abs(BitmapText.random.nextInt() % weakest.length)];
        int selX = selected.gridX;
        int selY = selected.gridY;
        int tarX = target.gridX;
        int tarY = target.gridY;
        switch (selected.kind) {
        case 5:
        case 7: {
            if (distance(selX, selY, tarX, tarY) == 1) {
                int dirX = selected.dirXTo(selX, selY, tarX, tarY);
                int dirY = selected.dirYTo(selX, selY, tarX, tarY);
                selected.faceTowards(dirX, dirY);
                turnMode = 2;
                return;
            }
            // paths end on the target's own cell, which is dropped below so the unit stops beside
            // it; the budget of movesLeft + 1 pays for that last cell
            findPaths(selX, selY, tarX, tarY, 2, selected.movesLeft + 1, 0, null);
            if (foundPaths.length != 0 && foundPaths != null) {
                int pick = Math.abs(BitmapText.random.nextInt() % foundPaths.length);
                currentPath = foundPaths[pick];
                // removeCell matches by identity, so the last element itself is passed
                currentPath = removeCell(currentPath, currentPath[currentPath.length - 1]);
                needsRefresh = true;
                awaitingTarget = true;
                turnMode = 1;
                return;
            }
            SpriteUnit rest[] = removeUnit(candidates, target);
            if (rest.length >= 1) {
                chooseTarget(rest, all, reach, 0);
                return;
            }
            if (rest.length == 0) {
                approach(all);
                return;
            }
            break;
        }

        case 6:
        case 11:
            if (needsPath == 0) {
                int dirX = selected.dirXTo(selX, selY, tarX, tarY);
                int dirY = selected.dirYTo(selX, selY, tarX, tarY);
                selected.faceTowards(dirX, dirY);
                if (selected.actionMode == 1)
                    target.obstructed = isObstructed(selected, target);
                turnMode = 2;
                return;
            }
            if (needsPath == 1) {
                // melee paths end on the target cell (dropped below); shot paths end at the first
                // cell with a clear line to the target
                if (selected.actionMode == 0)
                    findPaths(selX, selY, tarX, tarY, 2, selected.moveRange + 1, selected.actionMode, null);
                else
                if (selected.actionMode == 1)
                    findPaths(selX, selY, tarX, tarY, 2, selected.movesLeft, selected.actionMode, target);
                if (foundPaths.length != 0 && foundPaths != null) {
                    // only the shortest paths are kept and one is picked at random
                    int shortest = 99;
                    for (int i = -1; ++i < foundPaths.length;)
                        if (foundPaths[i].length < shortest)
                            shortest = foundPaths[i].length;

                    int shortestPaths[][][] = new int[0][0][0];
                    for (int i = -1; ++i < foundPaths.length;)
                        if (foundPaths[i].length <= shortest)
                            shortestPaths = appendPath(shortestPaths, foundPaths[i]);

                    currentPath = shortestPaths[Math.abs(BitmapText.random.nextInt() % shortestPaths.length)];
                    if (selected.actionMode == 0)
                        currentPath = removeCell(currentPath, currentPath[currentPath.length - 1]);
                    needsRefresh = true;
                    awaitingTarget = true;
                    turnMode = 1;
                    break;
                }
                SpriteUnit rest[] = removeUnit(candidates, target);
                if (rest.length >= 1) {
                    chooseTarget(rest, all, reach, 1);
                    return;
                }
                if (rest.length == 0) {
                    approach(all);
                    return;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * moves toward a random candidate when nothing is in range: it takes the reachable cells
     * nearest the candidate, picks one and walks the first path found. Candidates that give no
     * path are dropped one by one, and with none left the turn passes to the next enemy
     */
    private void approach(SpriteUnit candidates[]) {
        target = null;
        if (candidates.length == 0) {
            nextUnit(1, 1, false);
            return;
        }
        int index = Math.abs(BitmapText.random.nextInt() % candidates.length);
        int unitX = selected.gridX;
        int unitY = selected.gridY;
        int dist = distance(unitX, unitY, candidates[index].gridX, candidates[index].gridY);
        // a kind 7 already at attack range from this candidate does not move toward it
        if (selected.kind == 7 && dist == selected.attackRange) {
            SpriteUnit rest[] = removeUnit(candidates, candidates[index]);
            if (rest.length >= 1)
                approach(rest);
            else
            if (rest.length == 0)
                nextUnit(1, 1, false);
        } else {
            computeReach(selected.moveRange, 1, 2, false);
            int cells[][] = collectCells(candidates[index]);
            if (cells.length >= 1) {
                int cell[] = cells[Math.abs(BitmapText.random.nextInt() % cells.length)];
                // attackMode 2 lets the path step away from the goal, which modes 0 and 1 forbid
                findPaths(unitX, unitY, cell[0], cell[1], 2, selected.movesLeft, 2, null);
                if (foundPaths.length != 0 && foundPaths != null) {
                    currentPath = foundPaths[0];
                    needsRefresh = true;
                    turnMode = 1;
                    return;
                }
                SpriteUnit rest[] = removeUnit(candidates, candidates[index]);
                if (rest.length >= 1)
                    approach(rest);
                else
                if (rest.length == 0)
                    nextUnit(1, 1, false);
            } else {
                SpriteUnit rest[] = removeUnit(candidates, candidates[index]);
                if (rest.length >= 1)
                    approach(rest);
                else
                if (rest.length == 0)
                    nextUnit(1, 1, false);
            }
        }
    }

    /**
     * hands control to the next unit. On side 0 it cycles the rotation list by step, dropping the
     * current unit once it has no moves and has acted; with one unit left or endTurn set it resets
     * all players and starts the enemy turn. On side 1 it frees a unit captured for two turns,
     * then either runs the next random enemy or, after the last, resets enemy moves and starts the
     * player turn
     */
    private void nextUnit(int step, int side, boolean endTurn) {
        if (side == 0) {
            hideOptions(menuMode);
            if (!selected.frontSprite.visible)
                selected.setVisible(true, false);
            if (units.length != 1 && !endTurn) {
                int current = 0;
                for (int i = -1; ++i < units.length;) {
                    if (units[i] != selected)
                        continue;
                    current = i;
                    break;
                }

                // wraps: with 3 units, current 2 and step 1 give 0, current 0 and step -1 give 2
                int next = current + step;
                if (next == -1)
                    next = units.length - 1;
                else
                if (next == units.length)
                    next = 0;
                // an exhausted unit leaves the rotation; next was taken from the old array, so the
                // choice is unaffected
                if (selected.movesLeft <= 0 && selected.acted) {
                    selected = null;
                    selected = units[next];
                    focusUnit = selected;
                    cameraMode = 1;
                    units = removeUnit(units, units[current]);
                } else {
                    selected = null;
                    selected = units[next];
                    focusUnit = selected;
                    cameraMode = 1;
                }
                if (selected.canUndo) {
                    // the undo cell may have been taken in the meantime
                    for (int i = -1; ++i < playerUnits.length;) {
                        if (playerUnits[i].gridX != selected.undoGridX || playerUnits[i].gridY != selected.undoGridY || playerUnits[i] == selected)
                            continue;
                        selected.canUndo = false;
                        break;
                    }

                    for (int i = -1; ++i < enemyUnits.length;) {
                        if (enemyUnits[i].gridX != selected.undoGridX || enemyUnits[i].gridY != selected.undoGridY)
                            continue;
                        selected.canUndo = false;
                        break;
                    }

                }
                showOptions(selected, menuMode);
            } else {
                // new player turn: every unit regains full moves and may act, except kind 0 units
                // while any enemy is captured
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].movesLeft = playerUnits[i].moveRange;
                    playerUnits[i].acted = false;
                    playerUnits[i].canUndo = false;
                    if (playerUnits[i].kind == 0) {
                        for (int j = 0; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].captured) {
                                playerUnits[i].acted = true;
                                break;
                            }
                        }

                    }
                }

                units = null;
                units = enemyUnits;
                // enemies act in random order, each once per round
                int pick = Math.abs(BitmapText.random.nextInt() % units.length);
                selected = null;
                selected = units[pick];
                focusUnit = selected;
                cameraMode = 1;
                runEnemyTurn();
            }
        } else
        if (side == 1) {
            // a captured unit is released after two counted turns, and the first kind 0 player may
            // act again
            if (selected.captured && selected.capturedTurns == 2) {
                selected.capturedTurns = 0;
                selected.captured = false;
                selected.setCaptured(false);
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].kind == 0) {
                        playerUnits[i].acted = false;
                        break;
                    }
                }

            }
            // this enemy was the last of the round
            if (units.length == 1) {
                for (int i = 0; i < enemyUnits.length; i++)
                    enemyUnits[i].movesLeft = enemyUnits[i].moveRange;

                units = null;
                units = playerUnits;
                int pick = Math.abs(BitmapText.random.nextInt() % units.length);
                selected = null;
                selected = units[pick];
                focusUnit = selected;
                cameraMode = 1;
                showOptions(selected, menuMode);
            } else {
                // drop the unit that just moved so it is not picked again this round
                units = removeUnit(units, selected);
                int pick = Math.abs(BitmapText.random.nextInt() % units.length);
                selected = null;
                selected = units[pick];
                focusUnit = selected;
                cameraMode = 1;
                runEnemyTurn();
            }
        }
        updateSoftKeys();
    }

    /**
     * Manhattan distance in grid cells; e.g. (2, 3) to (5, 1) is 3 + 2 = 5
     */
    private int distance(int fromX, int fromY, int toX, int toY) {
        return Math.abs(toX - fromX) + Math.abs(toY - fromY);
    }

    /**
     * fills reachable from the selected unit's cell; range is moves or attack range, mode 1 means
     * moving and 2 aiming, controller 1 player and 2 enemy, and straight limits moving to straight
     * lines
     */
    private void computeReach(int range, int mode, int controller, boolean straight) {
        startReach(range, mode, controller, straight);
    }

    /**
     * clears the list and starts one branch in each of the four diagonal directions
     */
    private void startReach(int range, int mode, int controller, boolean straight) {
        reachable = new int[0][0];
        int x = selected.gridX;
        int y = selected.gridY;
        expandReach(range, x, y, 1, -1, mode, controller, straight);
        expandReach(range, x, y, 1, 1, mode, controller, straight);
        expandReach(range, x, y, -1, -1, mode, controller, straight);
        expandReach(range, x, y, -1, 1, mode, controller, straight);
    }

    /**
     * one step of the reach search. The next cell is tested with canEnter, which gets attackRange
     * - remaining + 1 as its distance from the unit when aiming. Moving costs 2 on cost-two cells
     * and 1 otherwise, aiming always 1; moving branches in all four directions, while aiming and
     * straight moves keep the same direction
     */
    private void expandReach(int remaining, int fromX, int fromY, int dirX, int dirY, int mode, int controller, boolean straight) {
        int unitX = selected.gridX;
        int unitY = selected.gridY;
        int x = nextCellX(fromX, dirX, dirY);
        int y = nextCellY(fromY, dirX, dirY);
        if (canEnter(x, y, unitX, unitY, selected.attackRange - remaining + 1, mode, controller)) {
            int type = mapTypes[x][y];
            // cells already listed are not added again, but the search still continues from them
            // with this branch's remaining count
            if (!containsCell(reachable, x, y)) {
                // e.g. with 2 moves left a type 16 cell is added and uses both; with 1 left it is
                // not added and this branch stops
                if ((type == 3 || type == 16 || type == 17 || type == 22 || type == 23 || type == 33) && remaining <= 1 && mode == 1)
                    return;
                reachable = appendCell(reachable, x, y);
            }
            if (type != 3 && type != 16 && type != 17 && type != 22 && type != 23 && type != 33 || mode != 1)
                remaining--;
            else
                remaining -= 2;
            if (remaining >= 1) {
                if (mode == 1 && !straight) {
                    expandReach(remaining, x, y, 1, -1, mode, controller, straight);
                    expandReach(remaining, x, y, 1, 1, mode, controller, straight);
                    expandReach(remaining, x, y, -1, -1, mode, controller, straight);
                    expandReach(remaining, x, y, -1, 1, mode, controller, straight);
                    return;
                }
                if (mode == 2 || straight)
                    expandReach(remaining, x, y, dirX, dirY, mode, controller, straight);
            }
        }
    }

    /**
     * collects routes from (fromX, fromY) to (toX, toY) into foundPaths under the rules of
     * expandPath
     */
    private void findPaths(int fromX, int fromY, int toX, int toY, int controller, int budget, int attackMode, SpriteUnit goal) {
        beginPaths(fromX, fromY, toX, toY, controller, budget, attackMode, goal);
    }

    /**
     * resets foundPaths and currentPath and starts a depth-first search in all four directions
     * with an empty path
     */
    private void beginPaths(int fromX, int fromY, int toX, int toY, int controller, int budget, int attackMode, SpriteUnit goal) {
        foundPaths = new int[0][0][0];
        currentPath = new int[0][0];
        int path[][] = new int[0][0];
        expandPath(fromX, fromY, toX, toY, 1, -1, path, controller, budget, attackMode, goal);
        expandPath(fromX, fromY, toX, toY, 1, 1, path, controller, budget, attackMode, goal);
        expandPath(fromX, fromY, toX, toY, -1, -1, path, controller, budget, attackMode, goal);
        expandPath(fromX, fromY, toX, toY, -1, 1, path, controller, budget, attackMode, goal);
    }

    /**
     * one depth-first step: a cell is entered if canEnter allows it, it is not already on this
     * path and budget is at least 1. attackMode 0 and 1 never step away from the goal, and a
     * cost-two cell is skipped when budget - 2 is below the remaining distance. Reaching the goal,
     * or in attackMode 1 a cell with a clear shot at goal, records the path including that cell;
     * otherwise budget pays 1 or 2 and the search goes on
     */
    private void expandPath(int fromX, int fromY, int toX, int toY, int dirX, int dirY, int path[][], int controller, int budget, int attackMode, SpriteUnit goal) {
        int x = nextCellX(fromX, dirX, dirY);
        int y = nextCellY(fromY, dirX, dirY);
        if (canEnter(x, y, selected.gridX, selected.gridY, 0, 2, controller) && !containsCell(path, x, y) && budget >= 1) {
            int before = distance(fromX, fromY, toX, toY);
            int after = distance(x, y, toX, toY);
            // e.g. from (2, 2) toward (4, 2), a step to (2, 1) raises the distance from 2 to 3 and
            // is cut
            if (attackMode <= 1 && after > before)
                return;
            int type = mapTypes[x][y];
            if ((type == 3 || type == 16 || type == 17 || type == 22 || type == 23 || type == 33) && budget - 2 < after)
                return;
            if (x == toX && y == toY) {
                int found[][] = appendCell(path, x, y);
                foundPaths = appendPath(foundPaths, found);
                return;
            }
            if (attackMode == 1 && hasClearLine(x, y, toX, toY, goal)) {
                int found[][] = appendCell(path, x, y);
                foundPaths = appendPath(foundPaths, found);
                return;
            }
            if (type != 3 && type != 16 && type != 17 && type != 22 && type != 23 && type != 33)
                budget--;
            else
                budget -= 2;
            // each branch gets its own copy of the path list, so sibling branches do not see each
            // other's cells
            int next[][] = appendCell(path, x, y);
            expandPath(x, y, toX, toY, 1, -1, next, controller, budget, attackMode, goal);
            expandPath(x, y, toX, toY, 1, 1, next, controller, budget, attackMode, goal);
            expandPath(x, y, toX, toY, -1, -1, next, controller, budget, attackMode, goal);
            expandPath(x, y, toX, toY, -1, 1, next, controller, budget, attackMode, goal);
        }
    }

    /**
     * returns the reachable cells nearest to targetUnit by Manhattan distance, leaving out cells
     * in its row or column; e.g. target (5, 5) with reach (4, 6), (5, 7) and (3, 6): (5, 7) is
     * skipped, and (4, 6) at 2 wins over (3, 6) at 3
     */
    private int[][] collectCells(SpriteUnit targetUnit) {
        int unitX = targetUnit.gridX;
        int unitY = targetUnit.gridY;
        int nearest = 99;
        for (int i = -1; ++i < reachable.length;) {
            if (reachable[i][0] == targetUnit.gridX || reachable[i][1] == targetUnit.gridY)
                continue;
            int dist = distance(reachable[i][0], reachable[i][1], unitX, unitY);
            if (dist < nearest)
                nearest = dist;
        }

        int cells[][] = new int[0][0];
        for (int i = -1; ++i < reachable.length;) {
            if (reachable[i][0] == targetUnit.gridX || reachable[i][1] == targetUnit.gridY)
                continue;
            int dist = distance(reachable[i][0], reachable[i][1], unitX, unitY);
            if (dist <= nearest)
                cells = appendCell(cells, reachable[i][0], reachable[i][1]);
        }

        return cells;
    }

    /**
     * sets the sort depth of all sprites of a unit on cell (x, y): base cellDepth * 100 + 1,
     * raised by 50 when (x - 2, y - 1) is type 7 or else lowered by 75 when (x - 1, y - 2) is type
     * 13, with body, wing, tail and shadow stacked 1 to 4 above; indexes off the grid throw and
     * leave the base
     */
    private void setDepth(SpriteUnit unit, int x, int y) {
        int depth = cellDepth(x, y) * 100 + 1;
        try {
            if (mapTypes[x - 2][y - 1] == 7)
                depth += 50;
            else
            if (mapTypes[x - 1][y - 2] == 13)
                depth -= 75;
        } catch (Exception _ex) {
        }
        unit.frontSprite.depth = depth;
        byte kind = unit.kind;
        if (kind == 7 || kind == 6 || kind == 5 || kind == 10 || kind == 9 || kind == 8) {
            unit.bodySprite.depth = depth + 1;
            unit.shadowSprite.depth = depth + 2;
        } else
        if (kind == 11 || kind == 12) {
            unit.bodySprite.depth = depth + 1;
            unit.wingSprite.depth = depth + 2;
            unit.tailSprite.depth = depth + 3;
            unit.shadowSprite.depth = depth + 4;
        }
    }

    /**
     * mode 0 draws bars for the selected unit, the other players and all enemies, mode 1 only for
     * the selected unit and enemies; draw does not call this in mode 2
     */
    private void drawHealthBars(Graphics g) {
        if (healthBarMode == 0) {
            drawHealthBar(g, selected);
            for (int i = 0; i < playerUnits.length; i++)
                if (playerUnits[i] != selected)
                    drawHealthBar(g, playerUnits[i]);

            for (int i = 0; i < enemyUnits.length; i++)
                drawHealthBar(g, enemyUnits[i]);

        } else
        if (healthBarMode == 1) {
            drawHealthBar(g, selected);
            for (int i = 0; i < enemyUnits.length; i++)
                drawHealthBar(g, enemyUnits[i]);

        }
    }

    /**
     * draws a 20 by 3 pixel bar above the unit, placed by kind from its tile and sprite and
     * shifted by the camera. The fill is percent * 20 / 100 pixels wide, in one of three colours
     * for 75 and up, 25 and up, and below; e.g. 7 of 10 health gives 70 percent and a 14-pixel
     * fill in the middle colour
     */
    private void drawHealthBar(Graphics g, SpriteUnit unit) {
        int posX = 0;
        int posY = 0;
        int offsetX = spriteGroup.offsetX;
        int offsetY = spriteGroup.offsetY;
        if (unit.kind == 0 || unit.kind == 2) {
            int borderSize;
            if (unit.kind == 0)
                borderSize = unit.frontSprite.frameWidth / 2;
            else
                borderSize = unit.frontSprite.frameWidth / 2 - 3;
            posX = GameState.tileX(unit.gridX, unit.gridY) + borderSize - offsetX;
            posY = unit.frontSprite.posY - 10 - offsetY;
        } else
        if (unit.kind == 4 || unit.kind == 1 || unit.kind == 3) {
            int borderSize;
            if (unit.kind == 1)
                borderSize = unit.frontSprite.frameWidth / 4 - 1;
            else
                borderSize = unit.frontSprite.frameWidth / 4;
            posX = GameState.tileX(unit.gridX, unit.gridY) + borderSize - offsetX;
            posY = unit.frontSprite.posY - 8 - offsetY;
        } else
        if (unit.kind == 11 || unit.kind == 12) {
            int borderSize = unit.frontSprite.frameWidth / 4 - 1;
            posX = GameState.tileX(unit.gridX, unit.gridY) + borderSize - offsetX;
            posY = unit.frontSprite.posY - 10 - offsetY;
        } else
        if (unit.kind == 6 || unit.kind == 9 || unit.kind == 7 || unit.kind == 10) {
            int borderSize = unit.frontSprite.frameWidth / 4 - 1;
            posX = GameState.tileX(unit.gridX, unit.gridY) + borderSize - offsetX;
            posY = unit.frontSprite.posY + 3 - offsetY;
        } else
        if (unit.kind == 5 || unit.kind == 8) {
            int borderSize = unit.frontSprite.frameWidth / 4 - 1;
            posX = GameState.tileX(unit.gridX, unit.gridY) + borderSize - offsetX;
            posY = unit.frontSprite.posY - 3 - offsetY;
        }
        g.setColor(0xffffff);
        g.fillRect(posX, posY, 20, 3);
        int percent = unit.health * 100 / unit.maxHealth;
        if (percent >= 75)
            g.setColor(65280);
        else
        if (percent >= 25)
            g.setColor(0xffff00);
        else
        if (percent >= 0)
            g.setColor(0xff0000);
        g.fillRect(posX, posY, percent * 20 / 100, 3);
        g.setColor(0);
        g.drawRect(posX, posY, 20, 3);
    }

    /**
     * runs the action pipeline one frame at a time: resolveAction once, then effects, popup,
     * blinking of dead units, a 500 ms pause and finishAction, with actionStage naming the step
     */
    private void drawAction(Graphics g) {
        if (firstDraw) {
            firstDraw = false;
            resolveAction();
        }
        if (actionStage == 0)
            playActionEffects();
        else
        if (actionStage == 1)
            drawDamage(g);
        else
        if (actionStage == 2)
            removeDead();
        else
        if (actionStage == 3) {
            if (GameCanvas2.lastFrameTime - stageTime >= 500L) {
                stageTime = GameCanvas2.lastFrameTime;
                actionStage++;
            }
        } else
        if (actionStage == 4)
            finishAction();
    }

    /**
     * rolls the outcome of the current action and prepares its popup text. Healers 7, 10 and 2 add
     * a roll capped at maxHealth; melee kinds 5, 8 and 3 subtract a roll; shooters 6, 9 and 4
     * subtract a roll with extra miss chances behind an obstruction; kinds 11 and 12 melee, shoot
     * or heal by actionMode using the Constants ranges. Kind 3 targets dodge half the hits
     */
    private void resolveAction() {
        stageTime = GameCanvas2.lastFrameTime;
        // kind 1 popups last 2500 ms, and stepProjectile adds 1000 ms for each later unit hit
        if (selected.kind == 1)
            popupDuration = 2500;
        else
            popupDuration = 1000;
        String damageStr = null;
        if (selected.kind == 7 || selected.kind == 10 || selected.kind == 2) {
            int spread = selected.maxDamage - selected.minDamage + 1;
            int heal = Math.abs(BitmapText.random.nextInt() % spread) + selected.minDamage;
            target.health += heal;
            if (target.health > target.maxHealth)
                target.health = target.maxHealth;
            damageStr = new StringBuffer().append("+").append(heal).toString();
            popupFont = 11;
        } else
        if (selected.kind == 5 || selected.kind == 8 || selected.kind == 3) {
            int spread = selected.maxDamage - selected.minDamage + 1;
            int damage = Math.abs(BitmapText.random.nextInt() % spread) + selected.minDamage;
            if (target.kind == 3 && Math.abs(BitmapText.random.nextInt() % 2) == 0)
                damage = 0;
            if (damage == 0) {
                if (target.kind == 3)
                    damageStr = "Dodge";
                else
                    damageStr = "Miss";
            } else {
                damageStr = new StringBuffer().append("-").append(damage).toString();
            }
            target.health -= damage;
            if (target.health < 0)
                target.health = 0;
            popupFont = 10;
        } else
        if (selected.kind == 6 || selected.kind == 9 || selected.kind == 4) {
            int damage;
            if (target.obstructed) {
                target.obstructed = false;
                if (target.kind == 3) {
                    // behind an obstruction a kind 3 target is hit only when the roll is 3, one
                    // chance in four
                    if (Math.abs(BitmapText.random.nextInt() % 4) != 3) {
                        damage = 0;
                    } else {
                        int spread = selected.maxDamage - selected.minDamage + 1;
                        damage = Math.abs(BitmapText.random.nextInt() % spread) + selected.minDamage;
                    }
                } else {
                    // other targets behind an obstruction take a miss half the time, and deflected
                    // makes drawShot end the beam at the obstructing cell
                    if (Math.abs(BitmapText.random.nextInt() % 2) == 0) {
                        damage = 0;
                        target.deflected = true;
                    } else {
                        int spread = selected.maxDamage - selected.minDamage + 1;
                        damage = Math.abs(BitmapText.random.nextInt() % spread) + selected.minDamage;
                    }
                }
            } else {
                int spread = selected.maxDamage - selected.minDamage + 1;
                damage = Math.abs(BitmapText.random.nextInt() % spread) + selected.minDamage;
                if (target.kind == 3 && Math.abs(BitmapText.random.nextInt() % 2) == 0)
                    damage = 0;
            }
            target.health -= damage;
            if (damage == 0) {
                if (target.kind == 3)
                    damageStr = "Dodge";
                else
                    damageStr = "Miss";
            } else {
                damageStr = new StringBuffer().append("-").append(damage).toString();
            }
            if (target.health < 0)
                target.health = 0;
            popupFont = 10;
        } else
        if (selected.kind == 11 || selected.kind == 12)
            if (selected.actionMode == 0 || selected.actionMode == 1) {
                int damage = 0;
                if (selected.actionMode == 0) {
                    int spread = Constants.meleeMax - Constants.meleeMin + 1;
                    damage = Math.abs(BitmapText.random.nextInt() % spread) + Constants.meleeMin;
                    if (target.kind == 3 && Math.abs(BitmapText.random.nextInt() % 2) == 0)
                        damage = 0;
                } else
                if (selected.actionMode == 1)
                    if (target.obstructed) {
                        target.obstructed = false;
                        if (target.kind == 3) {
                            if (Math.abs(BitmapText.random.nextInt() % 4) != 3) {
                                damage = 0;
                            } else {
                                int spread = Constants.shotMax - Constants.shotMin + 1;
                                damage = Math.abs(BitmapText.random.nextInt() % spread) + Constants.shotMin;
                            }
                        } else {
                            if (Math.abs(BitmapText.random.nextInt() % 2) == 0) {
                                damage = 0;
                                target.deflected = true;
                            } else {
                                int spread = Constants.shotMax - Constants.shotMin + 1;
                                damage = Math.abs(BitmapText.random.nextInt() % spread) + Constants.shotMin;
                            }
                        }
                    } else {
                        int spread = Constants.shotMax - Constants.shotMin + 1;
                        damage = Math.abs(BitmapText.random.nextInt() % spread) + Constants.shotMin;
                        if (target.kind == 3 && Math.abs(BitmapText.random.nextInt() % 2) == 0)
                            damage = 0;
                    }
                target.health -= damage;
                if (target.health < 0)
                    target.health = 0;
                if (damage == 0) {
                    if (target.kind == 3)
                        damageStr = "Dodge";
                    else
                        damageStr = "Miss";
                } else {
                    damageStr = new StringBuffer().append("-").append(damage).toString();
                }
                popupFont = 10;
            } else
            if (selected.actionMode == 2) {
                int spread = Constants.healMax - Constants.healMin + 1;
                int heal = Math.abs(BitmapText.random.nextInt() % spread) + Constants.healMin;
                target.health += heal;
                if (target.health > target.maxHealth)
                    target.health = target.maxHealth;
                damageStr = new StringBuffer().append("+").append(heal).toString();
                popupFont = 11;
            }
        if (selected.kind != 0 && selected.kind != 1) {
            // the popup text lives in a shared text table slot: blanked to four spaces, then up to
            // five characters copied in; kinds 0 and 1 skip this
            short textRef = BitmapText.readShort(GameState.textData, Constants.textTable, Constants.popupText);
            BitmapText.copyString("    ", GameState.textData, textRef);
            BitmapText.copyStringPart(damageStr, 0, 5, GameState.textData, textRef);
        }
        // shots from 6, 9 and ranged 11 or 12 show the beam for a short while, with a spark only
        // when the shot was not deflected
        if (selected.kind == 6 || selected.kind == 9 || (selected.kind == 11 || selected.kind == 12) && selected.actionMode == 1) {
            shotVisible = true;
            if (!target.deflected) {
                sparkEffect = new AnimatedSprite(Constants.sparkSprite);
                sparkEffect.depth = 9999;
                int effectX = GameState.tileX(target.gridX, target.gridY) + 7;
                int effectY = GameState.tileY(target.gridX, target.gridY) - 10;
                sparkEffect.setPosition(effectX, effectY - GameState.tileHeight / 2);
                spriteGroup.add(sparkEffect);
                sparkEffect.setSequence(sparkSequence, SpriteUnit.playOnce);
                sparkEffect.advance(GameCanvas2.frameDelta);
            }
            if (GameState.soundEnabled)
                GameState.playSound(GameState.zapSound);
        }
    }

    /**
     * stage 0 of the pipeline. From 100 ms in, healing actions place one heal animation by facing;
     * once the unit's action time is up, hit effects, popup counters and camera focus are set and
     * the stage moves to 1, or to 3 for kind 0, which captures the target instead of hurting it
     */
    private void playActionEffects() {
        if (healEffect == null && GameCanvas2.lastFrameTime - stageTime >= 100L && (selected.kind == 7 || selected.kind == 10 || (selected.kind == 11 || selected.kind == 12) && selected.actionMode == 2)) {
            healEffect = new AnimatedSprite(Constants.healSprite);
            int posX = 0;
            int posY = 0;
            int facing = selected.dirIndex;
            int unitX = selected.gridX;
            int unitY = selected.gridY;
            int tarX = target.gridX;
            int tarY = target.gridY;
            switch (selected.kind) {
            case 7:
            case 10:
                // facings 1 and 2 place the effect at the healer's own cell, 0 and 3 at the
                // target's; the depth puts it just before or after the unit
                if (facing != 0 && facing != 3) {
                    if (facing != 1 && facing != 2)
                        break;
                    posX = GameState.tileX(unitX, unitY) + 10;
                    posY = GameState.tileY(unitX, unitY) - 10;
                    if (facing == 1) {
                        healEffect.depth = selected.frontSprite.depth - 1;
                        break;
                    }
                    if (facing == 2)
                        healEffect.depth = selected.frontSprite.depth + 3;
                    break;
                }
                posX = GameState.tileX(tarX, tarY) + 2;
                posY = GameState.tileY(tarX, tarY) - 20;
                if (facing == 0) {
                    healEffect.depth = selected.frontSprite.depth + 3;
                    break;
                }
                if (facing == 3)
                    healEffect.depth = selected.frontSprite.depth - 1;
                break;

            case 11:
            case 12:
                if (facing == 0) {
                    posX = GameState.tileX(tarX, tarY) + 2;
                    posY = GameState.tileY(tarX, tarY) - 20;
                    healEffect.depth = selected.frontSprite.depth + 5;
                } else
                if (facing == 1) {
                    posX = GameState.tileX(unitX, unitY) + 2;
                    posY = GameState.tileY(unitX, unitY) - 20;
                    healEffect.depth = selected.frontSprite.depth - 2;
                } else
                if (facing == 2) {
                    posX = GameState.tileX(unitX, unitY);
                    posY = GameState.tileY(unitX, unitY) - 10;
                    healEffect.depth = selected.frontSprite.depth + 5;
                } else
                if (facing == 3) {
                    posX = GameState.tileX(tarX, tarY);
                    posY = GameState.tileY(tarX, tarY) - 20;
                    healEffect.depth = selected.frontSprite.depth - 2;
                }
                break;

            default:
                break;
            }
            healEffect.setPosition(posX, posY - GameState.tileHeight / 2);
            spriteGroup.add(healEffect);
            healEffect.setSequence(healSequence, SpriteUnit.playOnce);
            healEffect.advance(GameCanvas2.frameDelta);
            if (GameState.soundEnabled)
                GameState.playSound(GameState.healSound);
        }
        if (GameCanvas2.lastFrameTime - stageTime >= selected.actionDuration()) {
            boolean showHit = false;
            if (selected.kind == 5 || selected.kind == 8 || selected.kind == 1 || selected.kind == 4 || selected.kind == 3) {
                showHit = true;
                // kind 1 keeps one rise counter per targets index, up to 8; other kinds one
                if (selected.kind == 1)
                    popupRise = new int[8];
                else
                    popupRise = new int[1];
            } else
            if (selected.kind == 11 || selected.kind == 12) {
                if (selected.actionMode == 0)
                    showHit = true;
                else
                if (selected.actionMode != 1 && selected.actionMode == 2 && healEffect != null) {
                    spriteGroup.remove(healEffect);
                    healEffect = null;
                }
                popupRise = new int[1];
            } else
            if (selected.kind == 7 || selected.kind == 10) {
                popupRise = new int[1];
                if (healEffect != null) {
                    spriteGroup.remove(healEffect);
                    healEffect = null;
                }
            } else
            if (selected.kind == 6 || selected.kind == 9)
                popupRise = new int[1];
            else
            if (selected.kind == 2) {
                popupRise = new int[1];
                if (GameState.soundEnabled)
                    GameState.playSound(GameState.healSound);
            }
            if (showHit) {
                if (effects == null)
                    effects = new Sprite[0];
                effects = appendSprite(effects, new AnimatedSprite(Constants.hitSprite));
                if (effects.length == 1)
                    effects[effects.length - 1].depth = 9999;
                else
                    effects[effects.length - 1].depth = effects[effects.length - 2].depth + 1;
                int effectX = GameState.tileX(target.gridX, target.gridY) + 7;
                int effectY = GameState.tileY(target.gridX, target.gridY) - 10;
                effects[effects.length - 1].setPosition(effectX, effectY - GameState.tileHeight / 2);
                spriteGroup.add(effects[effects.length - 1]);
                if (GameState.soundEnabled)
                    GameState.playSound(GameState.smashSound);
            }
            focusUnit = target;
            cameraMode = 1;
            stageTime = GameCanvas2.lastFrameTime;
            if (selected.kind == 0) {
                target.captured = true;
                target.setCaptured(true);
                actionStage = 3;
                if (GameState.soundEnabled)
                    GameState.playSound(GameState.moveSound);
            } else {
                actionStage++;
            }
        }
    }

    /**
     * stage 1: draws the rising popup each frame and the shot beam for 300 ms; when popupDuration
     * has passed it removes the hit effects and goes to stage 2 if a hit unit has no health left,
     * else to 3
     */
    private void drawDamage(Graphics g) {
        short textRef = BitmapText.readShort(GameState.textData, Constants.textTable, Constants.popupText);
        BitmapText.stringWidth(GameState.textData, textRef);
        BitmapText.selectSlot(popupFont);
        if (selected.kind == 1) {
            for (int i = -1; ++i < targets.length;) {
                if (!targets[i].hit)
                    continue;
                int posX = targets[i].frontSprite.posX + 8 - spriteGroup.offsetX;
                int posY = 0;
                byte kind = targets[i].kind;
                if (kind == 5)
                    posY = targets[i].frontSprite.posY - 10 - spriteGroup.offsetY;
                else
                if (kind != 6 && kind != 7) {
                    if (kind == 11)
                        posY = targets[i].frontSprite.posY - 18 - spriteGroup.offsetY;
                } else {
                    posY = targets[i].frontSprite.posY - 6 - spriteGroup.offsetY;
                }
                // rise goes 0, 1, ... 8 and then stays, lifting the text up to 8 pixels
                int textY = posY - popupRise[i];
                if (popupRise[i] <= 7)
                    popupRise[i]++;
                String damageStr;
                // kind 1 rebuilds the text for each unit from lastDamage, since every unit in the
                // line took the same amount
                if (lastDamage == 0)
                    damageStr = "Miss";
                else
                    damageStr = new StringBuffer().append("-").append(lastDamage).toString();
                BitmapText.copyString("    ", GameState.textData, textRef);
                BitmapText.copyStringPart(damageStr, 0, 5, GameState.textData, textRef);
                BitmapText.drawText(g, GameState.textData, textRef, posX, textY, Graphics.TOP | Graphics.LEFT);
            }

        } else {
            int posX;
            int posY = 0;
            if (target.kind >= 0 && target.kind <= 4) {
                posX = target.frontSprite.posX + target.frontSprite.frameWidth / 4 - 5 - spriteGroup.offsetX;
                posY = target.frontSprite.posY - 15 - spriteGroup.offsetY;
            } else {
                posX = target.frontSprite.posX + 8 - spriteGroup.offsetX;
                byte kind = target.kind;
                if (kind != 5 && kind != 8) {
                    if (kind != 6 && kind != 9 && kind != 7 && kind != 10) {
                        if (kind == 11 || kind == 12)
                            posY = target.frontSprite.posY - 18 - spriteGroup.offsetY;
                    } else {
                        posY = target.frontSprite.posY - 6 - spriteGroup.offsetY;
                    }
                } else {
                    posY = target.frontSprite.posY - 10 - spriteGroup.offsetY;
                }
            }
            int textY = posY - popupRise[0];
            if (popupRise[0] <= 7)
                popupRise[0]++;
            BitmapText.drawText(g, GameState.textData, textRef, posX, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (shotVisible) {
            drawShot(g);
            if (GameCanvas2.lastFrameTime - stageTime > 300L) {
                shotVisible = false;
                target.deflected = false;
                if (sparkEffect != null) {
                    spriteGroup.remove(sparkEffect);
                    sparkEffect = null;
                }
            }
        }
        if ((selected.kind == 11 || selected.kind == 12) && selected.actionMode == 2 && GameCanvas2.lastFrameTime - stageTime >= 200L)
            selected.resetAction();
        if (GameCanvas2.lastFrameTime - stageTime >= popupDuration) {
            if (effects != null) {
                for (int i = -1; ++i < effects.length;) {
                    spriteGroup.remove(effects[i]);
                    effects[i] = null;
                }

                effects = null;
            }
            stageTime = GameCanvas2.lastFrameTime;
            if (selected.kind == 1) {
                actionStage = 3;
                for (int i = -1; ++i < targets.length;) {
                    if (targets[i].health > 0)
                        continue;
                    actionStage = 2;
                    break;
                }

                return;
            }
            if (target.health <= 0) {
                actionStage++;
                return;
            }
            actionStage = 3;
        }
    }

    /**
     * stage 2: blinks dead units every frame, and after 1000 ms removes them from their side list
     * and the rotation list, notes a lost unit of kind 0 to 4 and plays the side's destruction
     * sound
     */
    private void removeDead() {
        if (selected.kind == 1) {
            for (int i = -1; ++i < targets.length;)
                if (targets[i].health <= 0)
                    if (targets[i].frontSprite.visible)
                        targets[i].setVisible(false, false);
                    else
                        targets[i].setVisible(true, false);

        } else
        if (target.frontSprite.visible)
            target.setVisible(false, false);
        else
            target.setVisible(true, false);
        if (GameCanvas2.lastFrameTime - stageTime >= 1000L) {
            if (selected.kind == 1) {
                for (int i = -1; ++i < targets.length;) {
                    if (targets[i].health > 0)
                        continue;
                    targets[i].setVisible(false, true);
                    if (targets[i].side == 0)
                        playerUnits = removeUnit(playerUnits, targets[i]);
                    else
                    if (targets[i].side == 1)
                        enemyUnits = removeUnit(enemyUnits, targets[i]);
                    units = removeUnit(units, targets[i]);
                }

            } else {
                target.setVisible(false, true);
                if (target.side == 0)
                    playerUnits = removeUnit(playerUnits, target);
                else
                if (target.side == 1)
                    enemyUnits = removeUnit(enemyUnits, target);
                units = removeUnit(units, target);
                // a dead captured unit lets the first kind 0 player act again
                if (target.captured) {
                    for (int i = 0; i < playerUnits.length; i++) {
                        if (playerUnits[i].kind == 0) {
                            playerUnits[i].acted = false;
                            break;
                        }
                    }

                }
            }
            if (target.kind >= 0 && target.kind <= 4)
                allyLost = true;
            stageTime = GameCanvas2.lastFrameTime;
            actionStage++;
            if (GameState.soundEnabled) {
                int sound;
                if (target.side == 0)
                    sound = GameState.playerDestroyedSound;
                else
                    sound = GameState.enemyDestroyedSound;
                GameState.playSound(sound);
            }
        }
    }

    /**
     * stage 4: clears all per-action state, then either ends the battle when checkBattleEnd says
     * so and hands the game loop a new main screen, or goes back to input for a player unit with
     * moves left and otherwise passes to the next unit
     */
    private void finishAction() {
        stageTime = 0L;
        popupDuration = 0;
        popupFont = 0;
        actionStage = 0;
        popupRise = null;
        lastDamage = 0;
        firstDraw = true;
        shotVisible = false;
        actionPending = false;
        spyMode = false;
        if (selected.kind == 1)
            for (int i = -1; ++i < targets.length;)
                targets[i].hit = false;

        selected.resetAction();
        if (checkBattleEnd()) {
            // without a pending save the battle is torn down here; with one, battleQuit makes draw
            // tear it down after the save
            if (!GameState.pendingSave) {
                GameState.drawPanel(currentGraphics, 2);
                dispose();
            } else {
                GameState.pendingSave = false;
                GameState.battleQuit = true;
                GameState.drawPanel(currentGraphics, 2);
                GameState.saveSettings();
            }
            GameState.menuScreen = new MainScreen(false);
            FamilyGuy.gameLoop.nextScreen = GameState.menuScreen;
        } else {
            if (target.side == 0) {
                // two tries at a quip when a player unit was the target; the second can only show
                // if the first did not, since showQuip acts only while quipState is 0
                showQuip(true, (byte) 3);
                showQuip(true, (byte) 2);
            }
            if (selected.side == 1)
                showQuip(true, (byte) 5);
            target = null;
            targets = null;
            turnMode = 4;
            // a kind 1 shot can still be in flight when its pipeline ends, so its sprite is taken
            // out here
            if (selected.kind == 1 && spriteGroup.contains(selected.bodySprite)) {
                selected.bodySprite.visible = false;
                spriteGroup.remove(selected.bodySprite);
            }
            if (selected.side == 0) {
                if (selected.movesLeft > 0) {
                    showOptions(selected, menuMode);
                    focusUnit = selected;
                    cameraMode = 1;
                } else
                if (selected.movesLeft <= 0)
                    nextUnit(1, selected.side, false);
            } else
            if (selected.side == 1)
                nextUnit(1, selected.side, false);
        }
        System.gc();
    }

    /**
     * draws the shot beam from the shooter's sprite centre to the target cell, or to the
     * obstructing cell stored by isObstructed when deflected, with end points set by facing; kinds
     * 6 and 9 draw two lines, kinds 11 and 12 one, other kinds none
     */
    private void drawShot(Graphics g) {
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        int offsetX = spriteGroup.offsetX;
        int offsetY = spriteGroup.offsetY;
        int unitX = selected.frontSprite.getCenterX();
        int unitY = selected.frontSprite.getCenterY();
        int tarX;
        int tarY;
        if (target.deflected) {
            tarX = GameState.tileX(target.hitX, target.hitY);
            tarY = GameState.tileY(target.hitX, target.hitY);
        } else {
            tarX = GameState.tileX(target.gridX, target.gridY);
            tarY = GameState.tileY(target.gridX, target.gridY);
        }
        int facing = selected.dirIndex;
        g.setColor(0xff0000);
        byte kind = selected.kind;
        if (kind != 6 && kind != 9) {
            if (kind == 11 || kind == 12) {
                if (facing == 0) {
                    startX = unitX + 16 - offsetX;
                    startY = unitY - offsetY;
                    endX = tarX + GameState.tileWidth / 2 - offsetX;
                    endY = tarY + 2 - GameState.tileHeight / 2 - offsetY;
                } else
                if (facing == 1) {
                    startX = unitX - 16 - offsetX;
                    startY = unitY - 4 - offsetY;
                    endX = tarX + GameState.tileWidth / 2 - offsetX;
                    endY = tarY - 6 + GameState.tileHeight / 2 - offsetY;
                } else
                if (facing == 2) {
                    startX = unitX - 18 - offsetX;
                    startY = unitY - offsetY;
                    endX = tarX + GameState.tileWidth / 2 - offsetX;
                    endY = tarY - GameState.tileHeight / 2 - offsetY;
                } else
                if (facing == 3) {
                    startX = unitX + 18 - offsetX;
                    startY = unitY - 5 - offsetY;
                    endX = tarX + GameState.tileWidth / 2 - offsetX;
                    endY = tarY - 7 + GameState.tileHeight / 2 - offsetY;
                }
                g.drawLine(startX, startY, endX, endY);
            }
            return;
        }
        int start2X = 0;
        int start2Y = 0;
        int end2X = 0;
        int end2Y = 0;
        if (facing == 0) {
            startX = unitX + 3 - offsetX;
            startY = unitY + 8 - offsetY;
            start2X = unitX + 16 - offsetX;
            start2Y = unitY + 3 - offsetY;
            endX = tarX + GameState.tileWidth / 2 - offsetX;
            endY = tarY + 2 - offsetY;
            end2X = tarX + GameState.tileWidth / 2 - offsetX;
            end2Y = tarY - GameState.tileHeight / 2 - offsetY;
        } else
        if (facing == 1) {
            startX = unitX - offsetX;
            startY = unitY - offsetY;
            start2X = unitX - 16 - offsetX;
            start2Y = unitY - 2 - offsetY;
            endX = tarX + GameState.tileWidth / 2 - offsetX;
            endY = tarY + 3 - GameState.tileHeight / 2 - offsetY;
            end2X = tarX + GameState.tileWidth / 2 - offsetX;
            end2Y = tarY - offsetY;
        } else
        if (facing == 2) {
            startX = unitX - 3 - offsetX;
            startY = unitY + 8 - offsetY;
            start2X = unitX - 16 - offsetX;
            start2Y = unitY + 3 - offsetY;
            endX = tarX + GameState.tileWidth / 2 - offsetX;
            endY = tarY + 2 - offsetY;
            end2X = tarX + GameState.tileWidth / 2 - offsetX;
            end2Y = tarY - GameState.tileHeight / 2 - offsetY;
        } else
        if (facing == 3) {
            startX = unitX + 3 - offsetX;
            startY = unitY - 6 - offsetY;
            start2X = unitX + 16 - offsetX;
            start2Y = unitY - 3 - offsetY;
            endX = tarX + GameState.tileWidth / 2 - offsetX;
            endY = tarY - GameState.tileHeight / 2 - offsetY;
            end2X = tarX + GameState.tileWidth / 2 - offsetX;
            end2Y = tarY - offsetY;
        }
        g.drawLine(startX, startY, endX, endY);
        g.drawLine(start2X, start2Y, end2X, end2Y);
    }

    /**
     * mode 0 scrolls by cameraSpeed per axis and clamps to the map bounds with screen margins;
     * hitting a bound on one axis also stops the other, and with no direction left it switches to
     * mode 2. Mode 1 centres on focusUnit once. e.g. offset 100, dx -1 and speed 6 give 94, but
     * with minCamX - 10 at 96 the offset stops at 96
     */
    private void updateCamera() {
        if (cameraMode == 0) {
            if (cameraDx == 0 && cameraDy == 0) {
                cameraMode = 2;
                return;
            }
            int offsetX = spriteGroup.offsetX;
            int offsetY = spriteGroup.offsetY;
            if (cameraDx != 0) {
                int nextX = offsetX + cameraDx * cameraSpeed;
                if (nextX < minCamX - 10) {
                    offsetX = minCamX - 10;
                    if (cameraDy != 0)
                        cameraDy = 0;
                } else
                if (nextX > maxCamX - (GameState.screenWidth - 10)) {
                    offsetX = maxCamX - (GameState.screenWidth - 10);
                    if (cameraDy != 0)
                        cameraDy = 0;
                } else {
                    offsetX = nextX;
                }
            }
            if (cameraDy != 0) {
                int nextY = offsetY + cameraDy * cameraSpeed;
                if (nextY < minCamY - GameState.screenHeight * 2 / 3) {
                    offsetY = minCamY - GameState.screenHeight * 2 / 3;
                    if (cameraDx != 0)
                        cameraDx = 0;
                } else
                if (nextY > maxCamY - (GameState.screenHeight - 15)) {
                    offsetY = maxCamY - (GameState.screenHeight - 15);
                    if (cameraDx != 0)
                        cameraDx = 0;
                } else {
                    offsetY = nextY;
                }
            }
            spriteGroup.setOffset(offsetX, offsetY);
            return;
        }
        if (cameraMode == 1) {
            cameraMode = 2;
            int x = focusUnit.frontSprite.getCenterX();
            int y = focusUnit.frontSprite.getCenterY();
            spriteGroup.setOffset(x - GameState.screenWidth / 2, y - GameState.screenHeight / 2);
        }
    }

    /**
     * sets the free-scroll direction; (0, 0) makes the next updateCamera switch to mode 2
     */
    private void scrollCamera(int dx, int dy) {
        cameraDx = dx;
        cameraDy = dy;
        cameraMode = 0;
    }

    /**
     * screen x of a unit on cell (x, y): the tile x plus an offset chosen by kind and, for kinds
     * 4, 1 and 3, by facing
     */
    private int unitScreenX(SpriteUnit unit, int x, int y) {
        int screenX = GameState.tileX(x, y);
        int facing = unit.dirIndex;
        byte kind = unit.kind;
        if (kind == 4) {
            if (facing != 0 && facing != 3) {
                if (facing == 1)
                    screenX -= 3;
                else
                if (facing == 2)
                    screenX -= 7;
            } else {
                screenX += 3;
            }
        } else
        if (kind == 1) {
            if (facing == 0)
                screenX += 4;
            else
            if (facing == 1)
                screenX -= 3;
            else
            if (facing == 2)
                screenX -= 7;
            else
            if (facing == 3)
                screenX++;
        } else
        if (kind == 0)
            screenX += 9;
        else
        if (kind == 3) {
            if (facing == 0 || facing == 3)
                screenX += 7;
        } else
        if (kind == 2)
            screenX += 7;
        return screenX;
    }

    /**
     * screen x of a map object of the given type on cell (x, y), with a fixed per-type offset
     */
    private int tileSpriteX(Sprite sprite, int type, int x, int y) {
        int screenX = GameState.tileX(x, y);
        switch (type) {
        case 3:
            screenX += 3;
            break;

        case 6:
            screenX += 10;
            break;

        case 7:
        case 13:
            screenX++;
            break;

        case 14:
            screenX += 7;
            break;

        case 16:
            screenX += 5;
            break;

        case 28:
            screenX += 14;
            break;

        case 33:
            screenX += 13;
            break;

        case 34:
        case 36:
            screenX -= 4;
            break;

        case 71:
        case 72:
            screenX += 3;
            break;

        case 73:
            screenX += 4;
            break;

        case 74:
            screenX += 4;
            break;

        default:
            break;
        }
        return screenX;
    }

    /**
     * grid x of the neighbour in a diagonal screen direction: (1, -1) gives x + 1, (-1, 1) gives x
     * - 1, the other two keep x; with nextCellY, (1, 1) gives y + 1 and (-1, -1) gives y - 1. e.g.
     * from (5, 3), (1, -1) leads to (6, 3). A zero component returns 0
     */
    private int nextCellX(int x, int dirX, int dirY) {
        int next = 0;
        if (dirX == 1) {
            if (dirY == 1)
                next = x;
            else
            if (dirY == -1)
                next = x + 1;
        } else
        if (dirX == -1) {
            if (dirY == 1)
                next = x - 1;
            else
            if (dirY == -1)
                next = x;
        }
        return next;
    }

    /**
     * screen y of a unit on cell (x, y): the tile y less half its frame and tile height, adjusted
     * by kind so the sprite stands on the tile
     */
    private int unitScreenY(SpriteUnit unit, int x, int y) {
        int screenY = GameState.tileY(x, y);
        int half = unit.frontSprite.frameHeight / 2 + GameState.tileHeight / 2;
        byte kind = unit.kind;
        if (kind >= 5 && kind <= 10)
            screenY -= half - 5;
        else
        if (kind == 11 || kind == 12)
            screenY -= half - 9;
        else
        if (kind == 4)
            screenY -= half + 5;
        else
        if (kind == 1)
            screenY -= half + 3;
        else
        if (kind == 0)
            screenY -= half - 7;
        else
        if (kind == 3)
            screenY -= half + 5;
        else
        if (kind == 2)
            screenY -= half + 5;
        return screenY;
    }

    /**
     * screen y of a map object, lifted by half its frame and tile height plus a per-type offset
     */
    private int tileSpriteY(Sprite sprite, int type, int x, int y) {
        int screenY = GameState.tileY(x, y);
        int half = sprite.frameHeight / 2 + GameState.tileHeight / 2;
        switch (type) {
        case 3:
            screenY -= 5;
            break;

        case 6:
            screenY -= half - 18;
            break;

        case 7:
            screenY -= half + 5;
            break;

        case 13:
            screenY -= half - 15;
            break;

        case 14:
            screenY -= half - 8;
            break;

        case 16:
            screenY -= half - 20;
            break;

        case 18:
            screenY -= half + 6;
            break;

        case 28:
            screenY -= half + 26;
            break;

        case 33:
            screenY -= 2;
            break;

        case 34:
        case 36:
            screenY -= half + 3;
            break;

        case 71:
        case 72:
            screenY -= half + 9;
            break;

        case 73:
        case 74:
            screenY -= half - 13;
            break;

        default:
            break;
        }
        return screenY;
    }

    /**
     * grid y of the diagonal neighbour, matching nextCellX
     */
    private int nextCellY(int y, int dirX, int dirY) {
        int next = 0;
        if (dirY == 1) {
            if (dirX == 1)
                next = y + 1;
            else
            if (dirX == -1)
                next = y;
        } else
        if (dirY == -1) {
            if (dirX == 1)
                next = y;
            else
            if (dirX == -1)
                next = y - 1;
        }
        return next;
    }

    /**
     * sort depth of a cell: mapWidth - x + y - 1, larger for lower x and higher y; e.g. mapWidth
     * 10 and cell (3, 4) give 10
     */
    private int cellDepth(int x, int y) {
        return mapWidth - 1 - x + (y - 1) + 1;
    }

    /**
     * returns a new array with item added at the end; the input array is left as it is
     */
    private Sprite[] appendSprite(Sprite list[], Sprite item) {
        Sprite buffer[] = new Sprite[list.length + 1];
        for (int i = -1; ++i < list.length;)
            buffer[i] = list[i];

        buffer[buffer.length - 1] = item;
        return buffer;
    }

    /**
     * returns a new array with item added at the end; the input array is left as it is
     */
    private SpriteUnit[] appendUnit(SpriteUnit list[], SpriteUnit item) {
        SpriteUnit buffer[] = new SpriteUnit[list.length + 1];
        for (int i = -1; ++i < list.length;)
            buffer[i] = list[i];

        buffer[buffer.length - 1] = item;
        return buffer;
    }

    /**
     * returns a new list with a new cell {x, y} added at the end
     */
    private int[][] appendCell(int list[][], int x, int y) {
        int buffer[][] = new int[list.length + 1][0];
        int cell[] = {
            x, y
        };
        for (int i = -1; ++i < list.length;)
            buffer[i] = list[i];

        buffer[buffer.length - 1] = cell;
        return buffer;
    }

    /**
     * like appendCell, but adds the given cell array itself
     */
    private int[][] appendEntry(int list[][], int entry[]) {
        int buffer[][] = new int[list.length + 1][0];
        for (int i = -1; ++i < list.length;)
            buffer[i] = list[i];

        buffer[buffer.length - 1] = entry;
        return buffer;
    }

    /**
     * returns a new list with path added at the end
     */
    private int[][][] appendPath(int list[][][], int path[][]) {
        int buffer[][][] = new int[list.length + 1][0][0];
        for (int i = -1; ++i < list.length;)
            buffer[i] = list[i];

        buffer[buffer.length - 1] = path;
        return buffer;
    }

    /**
     * returns a new array without every occurrence of item, matched by identity
     */
    private SpriteUnit[] removeUnit(SpriteUnit list[], SpriteUnit item) {
        SpriteUnit buffer[] = new SpriteUnit[0];
        for (int i = -1; ++i < list.length;) {
            if (list[i] == item)
                continue;
            buffer = appendUnit(buffer, list[i]);
        }

        return buffer;
    }

    /**
     * returns a new list without the given cell array, matched by identity, so a new array with
     * the same x and y removes nothing
     */
    private int[][] removeCell(int cells[][], int cell[]) {
        int buffer[][] = new int[0][0];
        for (int i = -1; ++i < cells.length;) {
            if (cells[i] == cell)
                continue;
            buffer = appendEntry(buffer, cells[i]);
        }

        return buffer;
    }

    /**
     * decides after each action whether the battle is over. levelCheat 1 or 2 ends it at once.
     * Otherwise the target's side loses when it has no units, its leader kind (12 for players, 11
     * for enemies) was the target and has no health, it has no attackers left, or its only unit is
     * captured; recordBattleResult gets true when that side is the enemy side, and allyLost
     */
    private boolean checkBattleEnd() {
        if (levelCheat == 1) {
            GameState.recordBattleResult(true, false);
            return true;
        }
        if (levelCheat == 2) {
            GameState.recordBattleResult(false, false);
            return true;
        }
        SpriteUnit side[] = null;
        int leaderKind = 0;
        if (target.side == 0) {
            side = playerUnits;
            leaderKind = 12;
        } else
        if (target.side == 1) {
            side = enemyUnits;
            leaderKind = 11;
        }
        if (side.length != 0 && (target.kind != leaderKind || target.health > 0) && !noAttackersLeft() && (side.length != 1 || !side[0].captured))
            return false;
        if (allyLost)
            GameState.recordBattleResult(target.side != 0, true);
        else
            GameState.recordBattleResult(target.side != 0, false);
        return true;
    }

    /**
     * true when the target's side holds only kinds that heal or capture: 10, 2 and 0 for players,
     * 7 for enemies
     */
    private boolean noAttackersLeft() {
        if (target.side == 0) {
            for (int i = -1; ++i < playerUnits.length;) {
                byte kind = playerUnits[i].kind;
                if (kind != 10 && kind != 2 && kind != 0)
                    return false;
            }

            return true;
        }
        if (target.side == 1) {
            for (int i = -1; ++i < enemyUnits.length;)
                if (enemyUnits[i].kind != 7)
                    return false;

            return true;
        }
        return true;
    }

    /**
     * true only for kinds 6 and 11 when (toX, toY) shares a row or column with the start, lies
     * within attackRange, and no pillar (73, 74) or unit other than goal stands on the cells
     * walked, the end cell included; e.g. from (2, 2) to (2, 5) with range 3, a unit on (2, 4)
     * blocks the line
     */
    private boolean hasClearLine(int fromX, int fromY, int toX, int toY, SpriteUnit goal) {
        if (selected.kind != 6 && selected.kind != 11 || fromX != toX && fromY != toY || distance(fromX, fromY, toX, toY) > selected.attackRange)
            return false;
        int dirX = selected.dirXTo(fromX, fromY, toX, toY);
        int dirY = selected.dirYTo(fromX, fromY, toX, toY);
        int x = fromX;
        int y = fromY;
        do {
            x = nextCellX(x, dirX, dirY);
            y = nextCellY(y, dirX, dirY);
            int type = mapTypes[x][y];
            if (type == 73 || type == 74)
                return false;
            for (int i = -1; ++i < playerUnits.length;) {
                if (playerUnits[i].gridX == x && playerUnits[i].gridY == y && playerUnits[i] != goal)
                    return false;
            }

            for (int i = -1; ++i < enemyUnits.length;) {
                if (enemyUnits[i].gridX == x && enemyUnits[i].gridY == y && enemyUnits[i] != goal)
                    return false;
            }

        } while (x != toX || y != toY);
        return true;
    }

    /**
     * walks from shooter toward goal; if a cell of type 7, 8, 9, 13, 19, 25, 3 or 33 comes before
     * the goal cell, that cell is stored in goal.hitX and hitY and the result is true, otherwise
     * false
     */
    private boolean isObstructed(SpriteUnit shooter, SpriteUnit goal) {
        int fromX = shooter.gridX;
        int fromY = shooter.gridY;
        int toX = goal.gridX;
        int toY = goal.gridY;
        distance(fromX, fromY, toX, toY);
        int dirX = shooter.dirXTo(fromX, fromY, toX, toY);
        int dirY = shooter.dirYTo(fromX, fromY, toX, toY);
        int x = fromX;
        int y = fromY;
        while (true) {
            x = nextCellX(x, dirX, dirY);
            y = nextCellY(y, dirX, dirY);
            int type = mapTypes[x][y];
            if (type == 7 || type == 8 || type == 9 || type == 13 || type == 19 || type == 25 || type == 3 || type == 33)
                break;
            if (x == toX && y == toY)
                return false;
        }
        goal.hitX = x;
        goal.hitY = y;
        return true;
    }

    /**
     * false for the start cell and for cells outside 1..mapWidth - 1 and 1..mapHeight - 1; only
     * cells inside those ranges reach isBlocked
     */
    private boolean canEnter(int x, int y, int fromX, int fromY, int steps, int mode, int controller) {
        if (x == fromX && y == fromY)
            return false;
        if (x > 0 && x < mapWidth && y > 0 && y < mapHeight) {
            if (isBlocked(x, y, steps, mode, controller))
                return false;
            return true;
        }
        return false;
    }

    /**
     * screen x of icon slot 0 (above), 1 (below), 2 (left) or 3 (right) for the selected unit, by
     * kind and, for kinds 4, 1 and 3, by facing
     */
    private int iconX(int icon) {
        int x = 0;
        int centerX = selected.frontSprite.getCenterX();
        int unitX = selected.frontSprite.posX;
        byte kind = selected.kind;
        if (kind == 0 || kind == 2) {
            if (icon == 0 || icon == 1)
                x = centerX - 10;
            else
            if (icon == 2)
                x = centerX - 40;
            else
            if (icon == 3)
                x = centerX + 18;
        } else
        if (kind == 4) {
            int facing = selected.dirIndex;
            if (icon == 0 || icon == 1) {
                if (facing == 0 || facing == 3)
                    x = unitX + 5;
                else
                if (facing == 1 || facing == 2)
                    x = unitX + 15;
            } else
            if (icon == 2) {
                if (facing == 0 || facing == 3)
                    x = unitX - 30;
                else
                if (facing == 1 || facing == 2)
                    x = unitX - 25;
            } else
            if (icon == 3) {
                if (facing == 0 || facing == 3)
                    x = unitX + 40;
                else
                if (facing == 1 || facing == 2)
                    x = unitX + 55;
            }
        } else
        if (kind == 1) {
            int facing = selected.dirIndex;
            if (icon == 0 || icon == 1) {
                if (facing == 0 || facing == 3)
                    x = unitX + 5;
                else
                if (facing == 1 || facing == 2)
                    x = unitX + 15;
            } else
            if (icon == 2) {
                if (facing == 0 || facing == 3)
                    x = unitX - 30;
                else
                if (facing == 1 || facing == 2)
                    x = unitX - 25;
            } else
            if (icon == 3) {
                if (facing == 0)
                    x = unitX + 40;
                else
                if (facing == 1)
                    x = unitX + 50;
                else
                if (facing == 2)
                    x = unitX + 55;
                else
                if (facing == 3)
                    x = unitX + 45;
            }
        } else
        if (kind == 3) {
            int facing = selected.dirIndex;
            if (icon == 0 || icon == 1) {
                if (facing == 0 || facing == 3)
                    x = unitX + 1;
                else
                if (facing == 1 || facing == 2)
                    x = unitX + 7;
            } else
            if (icon == 2) {
                if (facing == 0 || facing == 3)
                    x = unitX - 35;
                else
                if (facing == 1 || facing == 2)
                    x = unitX - 30;
            } else
            if (icon == 3) {
                if (facing == 0)
                    x = unitX + 40;
                else
                if (facing == 1)
                    x = unitX + 45;
                else
                if (facing == 2)
                    x = unitX + 45;
                else
                if (facing == 3)
                    x = unitX + 35;
            }
        } else
        if (kind == 11 || kind == 12) {
            if (icon == 0 || icon == 1)
                x = centerX - 12;
            else
            if (icon == 2)
                x = centerX - 48;
            else
            if (icon == 3)
                x = centerX + 23;
        } else
        if (kind == 7 || kind == 10 || kind == 6 || kind == 9 || kind == 5 || kind == 8) {
            if (icon == 0 || icon == 1)
                x = centerX - 12;
            else
            if (icon == 2)
                x = centerX - 48;
            else
            if (icon == 3)
                x = centerX + 25;
        }
        return x;
    }

    /**
     * screen y of an icon slot; slot 0 sits higher while health bars are drawn (healthBarMode 0 or
     * 1), and slots 2 and 3 sit 8 pixels above the centre
     */
    private int iconY(int icon) {
        int y = 0;
        int centerY = selected.frontSprite.getCenterY();
        int height = selected.frontSprite.frameHeight;
        byte kind = selected.kind;
        if (kind == 0) {
            if (icon == 0) {
                if (healthBarMode <= 1)
                    y = centerY - height / 2 - 37;
                else
                if (healthBarMode == 2)
                    y = centerY - height / 2 - 28;
            } else
            if (icon == 1)
                y = centerY + height / 2 + 5;
            else
            if (icon == 2 || icon == 3)
                y = centerY - 8;
        } else
        if (kind == 4) {
            if (icon == 0) {
                if (healthBarMode <= 1)
                    y = centerY - height / 2 - 35;
                else
                if (healthBarMode == 2)
                    y = centerY - height / 2 - 30;
            } else
            if (icon == 1)
                y = centerY + height / 2 + 8;
            else
            if (icon == 2 || icon == 3)
                y = centerY - 8;
        } else
        if (kind == 1 || kind == 2) {
            if (icon == 0) {
                if (healthBarMode <= 1)
                    y = centerY - height / 2 - 36;
                else
                if (healthBarMode == 2)
                    y = centerY - height / 2 - 28;
            } else
            if (icon == 1)
                y = centerY + height / 2 + 6;
            else
            if (icon == 2 || icon == 3)
                y = centerY - 8;
        } else
        if (kind == 3) {
            if (icon == 0) {
                if (healthBarMode <= 1)
                    y = centerY - height / 2 - 33;
                else
                if (healthBarMode == 2)
                    y = centerY - height / 2 - 30;
            } else
            if (icon == 1)
                y = centerY + height / 2 + 7;
            else
            if (icon == 2 || icon == 3)
                y = centerY - 8;
        } else
        if (kind == 11 || kind == 12) {
            if (icon == 0) {
                if (healthBarMode <= 1)
                    y = centerY - height / 2 - 36;
                else
                if (healthBarMode == 2)
                    y = centerY - height / 2 - 32;
            } else
            if (icon == 1)
                y = centerY + height / 2 + 7;
            else
            if (icon == 2 || icon == 3)
                y = centerY - 8;
        } else
        if (kind == 6 || kind == 9 || kind == 7 || kind == 10) {
            if (icon == 0) {
                if (healthBarMode <= 1)
                    y = centerY - height / 2 - 23;
                else
                if (healthBarMode == 2)
                    y = centerY - height / 2 - 18;
            } else
            if (icon == 1)
                y = centerY + height / 2 + 7;
            else
            if (icon == 2 || icon == 3)
                y = centerY - 8;
        } else
        if (kind == 5 || kind == 8) {
            if (icon == 0) {
                if (healthBarMode <= 1)
                    y = centerY - height / 2 - 30;
                else
                if (healthBarMode == 2)
                    y = centerY - height / 2 - 23;
            } else
            if (icon == 1)
                y = centerY + height / 2 + 7;
            else
            if (icon == 2 || icon == 3)
                y = centerY - 8;
        }
        return y;
    }

    /**
     * linear search for {x, y} in a cell list
     */
    private boolean containsCell(int cells[][], int x, int y) {
        boolean exist = false;
        for (int i = -1; ++i < cells.length;)
            if (cells[i][0] == x && cells[i][1] == y) {
                exist = true;
                break;
            }

        return exist;
    }

    /**
     * whether a cell stops the current search. Controller 1 (player) moving is stopped by any type
     * other than 0 and the cost-two types and by any unit; aiming depends on kind. Controller 2
     * (enemy) applies the walkable test first, then moving is stopped by the units the mover does
     * not target, and path search by any unit other than selected and target. Some aiming branches
     * append the cell to reachable before returning true, so the line ends there but the cell can
     * still be picked
     */
    private boolean isBlocked(int x, int y, int steps, int mode, int controller) {
        if (controller == 1) {
            if (mode == 1) {
                for (int i = 0; i < mapTypes.length; i++) {
                    int type = mapTypes[x][y];
                    if (type != 0 && type != 3 && type != 16 && type != 17 && type != 22 && type != 23 && type != 33)
                        return true;
                }
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].gridX == x && playerUnits[i].gridY == y)
                        return true;
                }
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].gridX == x && enemyUnits[i].gridY == y)
                        return true;
                }
            } else
            if (mode == 2) {
                byte kind = selected.kind;
                // kinds 8, 3 and 0 are stopped by players and by walls, pillars and fences; 8 and
                // 3 also by captured enemies, and 0 by kind 11 and captured enemies
                if (kind != 8 && kind != 3 && kind != 0) {
                    // kinds 9, 4 and 1 pass over walls: only pillars, fences, players and captured
                    // enemies stop them; a free enemy ends the line and is listed, except for kind
                    // 1, whose line goes on through it
                    if (kind != 9 && kind != 4 && kind != 1) {
                        // healers 10 and 2 pass over hurt players and hurt captured enemies, their
                        // targets; free enemies, full-health units, walls, pillars and fences stop
                        // them
                        if (kind == 10 || kind == 2) {
                            int i = 0;
                            while (i < enemyUnits.length) {
                                if (enemyUnits[i].gridX != x || enemyUnits[i].gridY != y) {
                                    i++;
                                    continue;
                                }
                                if (!enemyUnits[i].captured)
                                    return true;
                                if (enemyUnits[i].captured && enemyUnits[i].health == enemyUnits[i].maxHealth)
                                    return true;
                                break;
                            }
                            for (int j = 0; j < playerUnits.length; j++) {
                                if (playerUnits[j].gridX == x && playerUnits[j].gridY == y && playerUnits[j].health == playerUnits[j].maxHealth)
                                    return true;
                            }
                            for (int j = 0; j < mapTypes.length; j++) {
                                int type = mapTypes[x][y];
                                if (type == 73 || type == 74 || type == 7 || type == 8 || type == 9 || type == 13
                                        || type == 19 || type == 25 || type == 71 || type == 72)
                                    return true;
                            }
                            return false;
                        }
                        // kind 12 at distance 1 passes over hurt units to heal them and lists a
                        // free enemy for melee; farther out it only lists free enemies to shoot
                        if (kind == 12) {
                            if (steps == 1) {
                                for (int j = 0; j < mapTypes.length; j++) {
                                    int type = mapTypes[x][y];
                                    if (type == 73 || type == 74 || type == 71 || type == 72)
                                        return true;
                                }
                                int i = 0;
                                while (i < enemyUnits.length) {
                                    if (enemyUnits[i].gridX != x || enemyUnits[i].gridY != y) {
                                        i++;
                                        continue;
                                    }
                                    if (!enemyUnits[i].captured) {
                                        reachable = appendCell(reachable, x, y);
                                        return true;
                                    }
                                    if (enemyUnits[i].health == enemyUnits[i].maxHealth)
                                        return true;
                                    break;
                                }
                                for (int j = 0; j < playerUnits.length; j++) {
                                    if (playerUnits[j].gridX == x && playerUnits[j].gridY == y && playerUnits[j].health == playerUnits[j].maxHealth)
                                        return true;
                                }
                                return false;
                            }
                            if (steps >= 2) {
                                for (int j = 0; j < mapTypes.length; j++) {
                                    int type = mapTypes[x][y];
                                    if (type == 73 || type == 74 || type == 71 || type == 72)
                                        return true;
                                }
                                for (int j = 0; j < enemyUnits.length; j++) {
                                    if (enemyUnits[j].gridX == x && enemyUnits[j].gridY == y) {
                                        if (enemyUnits[j].captured)
                                            return true;
                                        reachable = appendCell(reachable, x, y);
                                        return true;
                                    }
                                }
                                for (int j = 0; j < playerUnits.length; j++) {
                                    if (playerUnits[j].gridX == x && playerUnits[j].gridY == y)
                                        return true;
                                }
                            }
                        }
                    } else {
                        for (int j = 0; j < mapTypes.length; j++) {
                            int type = mapTypes[x][y];
                            if (type == 73 || type == 74 || type == 71 || type == 72)
                                return true;
                        }
                        for (int j = 0; j < playerUnits.length; j++) {
                            if (playerUnits[j].gridX == x && playerUnits[j].gridY == y)
                                return true;
                        }
                        for (int j = 0; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].gridX == x && enemyUnits[j].gridY == y) {
                                if (enemyUnits[j].captured)
                                    return true;
                                if (!enemyUnits[j].captured && kind != 1) {
                                    reachable = appendCell(reachable, x, y);
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < playerUnits.length; j++) {
                        if (playerUnits[j].gridX == x && playerUnits[j].gridY == y)
                            return true;
                    }
                    if (kind != 8 && kind != 3) {
                        if (kind == 0) {
                            for (int j = 0; j < enemyUnits.length; j++) {
                                if (enemyUnits[j].gridX == x && enemyUnits[j].gridY == y && (enemyUnits[j].kind == 11 || enemyUnits[j].captured))
                                    return true;
                            }
                        }
                    } else {
                        for (int j = 0; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].gridX == x && enemyUnits[j].gridY == y && enemyUnits[j].captured)
                                return true;
                        }
                    }
                    for (int j = 0; j < mapTypes.length; j++) {
                        int type = mapTypes[x][y];
                        if (type == 73 || type == 74 || type == 7 || type == 8 || type == 9 || type == 13 || type == 19
                                || type == 25 || type == 71 || type == 72)
                            return true;
                    }
                }
            }
        } else
        if (controller == 2) {
            for (int j = 0; j < mapTypes.length; j++) {
                int type = mapTypes[x][y];
                if (type != 0 && type != 3 && type != 16 && type != 17 && type != 22 && type != 23 && type != 33)
                    return true;
            }
            // free 7 is blocked by players and the first captured enemy, other free kinds by
            // enemies except the first captured one, captured 7 by enemies and other captured
            // kinds by players
            if (mode == 1) {
                SpriteUnit blockers[];
                if (!selected.captured) {
                    if (selected.kind == 7) {
                        blockers = playerUnits;
                        for (int j = 0; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].captured) {
                                blockers = appendUnit(blockers, enemyUnits[j]);
                                break;
                            }
                        }
                    } else {
                        blockers = enemyUnits;
                        for (int j = 0; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].captured) {
                                blockers = removeUnit(blockers, enemyUnits[j]);
                                break;
                            }
                        }
                    }
                } else
                if (selected.kind == 7) {
                    blockers = enemyUnits;
                } else {
                    blockers = playerUnits;
                }
                for (int j = 0; j < blockers.length; j++) {
                    if (blockers[j].gridX == x && blockers[j].gridY == y)
                        return true;
                }
            } else
            if (mode == 2) {
                for (int j = 0; j < playerUnits.length; j++) {
                    if (playerUnits[j].gridX == x && playerUnits[j].gridY == y && playerUnits[j] != selected && playerUnits[j] != target)
                        return true;
                }
                for (int j = 0; j < enemyUnits.length; j++) {
                    if (enemyUnits[j].gridX == x && enemyUnits[j].gridY == y && enemyUnits[j] != selected && enemyUnits[j] != target)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * tears the battle down: clears spriteGroup, resets turn, camera, menu and action fields,
     * drops unit, sprite and widget references, releases the level images unless they are kept
     * loaded, and frees the chosen ally's image row
     */
    private void dispose() {
        spriteGroup.clear();
        spriteGroup = null;
        phase = 0;
        subPhase = 0;
        turnMode = 4;
        loadProgress = 0;
        paused = false;
        quipState = 0;
        quipTime = 0L;
        bonusPlaced = false;
        mapWidth = 0;
        mapHeight = 0;
        cameraDx = 0;
        cameraDy = 0;
        focusUnit = null;
        cameraMode = 0;
        spyMode = false;
        selected = null;
        allyLost = false;
        menuMode = 0;
        healthBarMode = 0;
        foundPaths = null;
        currentPath = null;
        units = null;
        sparkEffect = null;
        healEffect = null;
        if (effects != null) {
            for (int i = 0; i < effects.length; i++)
                effects[i] = null;

        }
        effects = null;
        if (playerUnits != null) {
            for (int i = 0; i < playerUnits.length; i++)
                playerUnits[i] = null;

        }
        playerUnits = null;
        if (enemyUnits != null) {
            for (int i = 0; i < enemyUnits.length; i++)
                enemyUnits[i] = null;

        }
        enemyUnits = null;
        mapTypes = null;
        needsRefresh = true;
        reachable = null;
        targetX = 0;
        targetY = 0;
        awaitingTarget = false;
        stageTime = 0L;
        popupDuration = 0;
        popupFont = 0;
        lastDamage = 0;
        actionStage = 0;
        popupRise = null;
        target = null;
        if (targets != null) {
            for (int i = 0; i < targets.length; i++)
                targets[i] = null;

        }
        targets = null;
        firstDraw = true;
        shotVisible = false;
        actionPending = false;
        menuCount = 0;
        menuSelection = 0;
        menuActive = false;
        menuBar = null;
        if (actionIcons != null) {
            for (int i = 0; i < actionIcons.length; i++)
                actionIcons[i] = null;

        }
        actionIcons = null;
        if (moveArrows != null) {
            for (int i = 0; i < moveArrows.length; i++)
                moveArrows[i] = null;

        }
        moveArrows = null;
        if (reachMarkers != null) {
            for (int i = 0; i < reachMarkers.length; i++)
                reachMarkers[i] = null;

        }
        reachMarkers = null;
        terrainSprite = null;
        if (menuCursors != null) {
            for (int i = 0; i < menuCursors.length; i++)
                menuCursors[i] = null;

        }
        menuCursors = null;
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++)
                menuItems[i] = null;

        }
        menuItems = null;
        soundToggle = null;
        columnWidget = null;
        quipBox = null;
        quipPanel = null;
        slider = null;
        sliderStep = 0;
        sliderMax = 0;
        sliderValue = 0;
        leftArrow = null;
        rightArrow = null;
        if (!GameState.keepImagesLoaded) {
            BitmapText.resetLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_7);
            BitmapText.releaseLoadGroup(Constants.LOAD_GROUP_TABLE, Constants.LOAD_GROUP_7);
        }
        if (GameState.chosenAlly != -1)
            BitmapText.releaseImageRow(Constants.ALLY_IMAGE_BASE + GameState.chosenAlly);
        System.gc();
    }

    /**
     * while the map has focus, shows an idle quip after 30 s without input and hides a shown one
     * after 3 s
     */
    private void updateQuip() {
        if (subPhase == 0)
            if (quipState == 0) {
                if (GameCanvas2.lastFrameTime - quipTime > 30000L)
                    showQuip(true, (byte) 0);
            } else
            if (quipState == 1 && GameCanvas2.lastFrameTime - quipTime > 3000L)
                showQuip(false, (byte) 0);
    }

    /**
     * with a chosen ally still alive, picks the ally or speaker 12 with even odds; otherwise 12
     */
    private byte pickSpeaker() {
        byte speaker = 0;
        if (GameState.chosenAlly != -1 && !allyLost) {
            int roll = Math.abs(BitmapText.random.nextInt() % 2);
            if (roll == 0)
                speaker = GameState.chosenAlly;
            else
            if (roll == 1)
                speaker = 12;
        } else {
            speaker = 12;
        }
        return speaker;
    }

    /**
     * shows or hides the portrait quip. Event quips (action other than 0) pass only one time in
     * five, and a quip shows only while none is up; the action sets mood and speaker, with 4 and 5
     * using speaker 11. Hiding resets the timer and lays the screen out again
     */
    private void showQuip(boolean show, byte action) {
        if (show) {
            byte speaker = 0;
            int mood = 0;
            // reactions to events only show up now and then
            if (action != 0 && Math.abs(BitmapText.random.nextInt() % 5) != 0)
                return;
            if (quipState == 0) {
                if (action == 0) {
                    mood = 0;
                    speaker = pickSpeaker();
                } else
                if (action == 1) {
                    mood = 1;
                    speaker = pickSpeaker();
                } else
                if (action == 4) {
                    mood = 1;
                    speaker = 11;
                } else
                if (action == 3) {
                    mood = 2;
                    speaker = pickSpeaker();
                } else
                if (action == 2) {
                    mood = 1;
                    speaker = pickSpeaker();
                } else
                if (action == 5) {
                    mood = 1;
                    speaker = 11;
                }
                quipState = 1;
                int portraitFrame;
                // portrait frame: speakers 0 to 4 use speaker + 1, others speaker - 4, so 11 gives
                // 7 and 12 gives 8
                if (speaker >= 0 && speaker <= 4)
                    portraitFrame = speaker + 1;
                else
                    portraitFrame = speaker - 4;
                int quipTextId;
                // if picking fails the panel stays hidden while quipState is already 1, and
                // updateQuip resets it 3 s later
                try {
                    quipTextId = GameState.pickQuip(speaker, (byte) mood);
                } catch (Exception _ex) {
                    return;
                }
                quipBox.showText(quipTextId);
                quipBox.setTextFont(GameState.textFont);
                quipBox.setPortraitOnRight(false);
                quipBox.setPortraitFrame(portraitFrame);
                quipPanel.visible = true;
                quipTime = GameCanvas2.lastFrameTime;
                // invalidate then validate so the box is laid out again for its new text
                menuBar.invalidate();
                menuBar.validate();
            }
        } else {
            quipState = 0;
            quipTime = GameCanvas2.lastFrameTime;
            quipPanel.visible = false;
            menuBar.validate();
        }
    }
}
