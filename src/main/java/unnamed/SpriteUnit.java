/*
 * Represents one board unit as a stack of AnimatedSprite layers; the kind byte decides their
 * number, images, stats and animation tables, and side also affects the images. The constructor
 * runs createSprites, initStats and setDepths in that order, the last adding the layers to the
 * shared Menu.spriteGroup at depths counted up from baseDepth. Heading is kept both as a diagonal
 * (dirX, dirY) and as dirIndex 0–3, which selects the row of each per-direction table and, through
 * showDirection, the still frame of each layer. Walk and action methods give a table row to one
 * layer and advance it by GameCanvas2.frameDelta; stopWalk and resetAction return that layer to
 * its still frame. The many public per-turn fields get only their initial values here.
 */
package unnamed;

public final class SpriteUnit {
    public AnimatedSprite frontSprite = null;
    public AnimatedSprite bodySprite = null;
    public AnimatedSprite wingSprite = null;
    public AnimatedSprite tailSprite = null;
    public AnimatedSprite shadowSprite = null;
    public int dirX = 0;
    public int dirY = 0;
    public int gridX = 0;
    public int gridY = 0;
    /**
     * Index 0–3 into every per-direction table, kept in step with (dirX, dirY) by setMoveDirection
     * and faceTowards: (1,1)→0, (-1,-1)→1, (-1,1)→2, (1,-1)→3. It starts at 0 while dirX and dirY
     * start at 0.
     */
    public int dirIndex = 0;
    public byte kind = 0;
    public int movesLeft = 0;
    public int health = 0;
    public boolean captured = false;
    /**
     * Chooses which action kinds 11 and 12 play (0, 1 or 2); the starting -1 makes playAction do
     * nothing for them, and other kinds ignore it there.
     */
    public byte actionMode = -1;
    public boolean acted = false;
    public boolean canUndo = false;
    public boolean obstructed = false;
    public int stepX = 0;
    public int stepY = 0;
    public int side = 0;
    public boolean deflected = false;
    /**
     * Set to 3 by initStats only for kind 11.
     */
    public int capturedTurns = 0;
    public int undoX = 0;
    public int undoY = 0;
    public int undoGridX = 0;
    public int undoGridY = 0;
    public int undoDirX = 0;
    public int undoDirY = 0;
    public int hitX = 0;
    public int hitY = 0;
    public boolean hit = false;
    /**
     * Play modes passed to AnimatedSprite.setSequence: playOnce for actions and resets, playLooped
     * for walking.
     */
    public static int playOnce = 1;
    public static int playLooped = 2;
    public int maxHealth = 0, attackRange = 0, moveRange = 0, minDamage = 0, maxDamage = 0;
    /**
     * Shared by every unit and returned unchanged by walkSpeedX and walkSpeedY, so x moves twice
     * as far as y per step.
     */
    private static int walkStepX = 10;
    private static int walkStepY = 5;
    // Animation sequences per direction, as (time, frame) pairs
    private static int[][] brawlerAction = {{50, 1, 800, 2, 900, 1, 1000, 0}, {50, 4, 800, 5, 900, 4, 1000, 3}, {50, 7, 800, 8, 900, 7, 1000, 6}, {50, 10, 800, 11, 900, 10, 1000, 9}};
    /**
     * Two frames per direction, so rows end on frames 0, 2, 4, 6, the same still frames
     * showDirection gives a body (kinds 6, 9) or wing (kinds 11, 12) for each dirIndex.
     */
    private static int[][] shotAction = {{300, 1, 350, 0}, {300, 3, 350, 2}, {300, 5, 350, 4}, {300, 7, 350, 6}};
    /**
     * Rows in the three-frame tables end on frame 3 × dirIndex, the still frame showDirection sets
     * for that layer. The ally tables below use frames from 12 up for the action and end the same
     * way.
     */
    private static int[][] medicAction = {{100, 1, 200, 2, 300, 1, 400, 2, 500, 0}, {100, 4, 200, 5, 300, 4, 400, 5, 500, 3}, {100, 7, 200, 8, 300, 7, 400, 8, 500, 6}, {100, 10, 200, 11, 300, 10, 400, 11, 500, 9}};
    private static int[][] leaderMeleeAction = {{100, 1, 250, 2, 400, 1, 500, 0}, {100, 4, 250, 5, 400, 4, 500, 3}, {100, 7, 250, 8, 400, 7, 500, 6}, {100, 10, 250, 11, 400, 10, 500, 9}};
    private static int[][] leaderHealAction = {{100, 0, 200, 1, 800, 2, 900, 1, 1000, 0}, {100, 3, 200, 4, 800, 5, 900, 4, 1000, 3}, {100, 6, 200, 7, 800, 8, 900, 7, 1000, 6}, {100, 9, 200, 10, 800, 11, 900, 10, 1000, 9}};
    /**
     * For direction d, walk rows cycle frames 3d, 3d+1, 3d, 3d+2, the three-frames-per-direction
     * front sheet that showDirection assumes for kinds 0–4.
     */
    private static int[][] walkSequence = {{100, 0, 300, 1, 500, 0, 700, 2}, {100, 3, 300, 4, 500, 3, 700, 5}, {100, 6, 300, 7, 500, 6, 700, 8}, {100, 9, 300, 10, 500, 9, 700, 11}};
    private static int[][] ally4Action = {{50, 12, 100, 13, 500, 14, 600, 0}, {50, 15, 100, 16, 500, 17, 600, 3}, {50, 18, 100, 19, 500, 20, 600, 6}, {50, 21, 100, 22, 500, 23, 600, 9}};
    private static int[][] ally1Action = {{50, 12, 500, 13, 600, 0}, {50, 14, 500, 15, 600, 3}, {50, 16, 500, 17, 600, 6}, {50, 18, 500, 19, 600, 9}};
    private static int[][] ally0Action = {{50, 12, 200, 13, 350, 12, 500, 13, 650, 12, 800, 13, 900, 0}, {50, 14, 200, 15, 350, 14, 500, 15, 650, 14, 800, 15, 900, 3}, {50, 16, 200, 17, 350, 16, 500, 17, 650, 16, 800, 17, 900, 6}, {50, 18, 200, 19, 350, 18, 500, 19, 650, 18, 800, 19, 900, 9}};
    private static int[][] ally3Action = {{50, 12, 100, 13, 900, 14, 1000, 0}, {50, 15, 100, 16, 900, 17, 1000, 3}, {50, 18, 100, 19, 900, 20, 1000, 6}, {50, 21, 100, 22, 900, 23, 1000, 9}};
    private static int[][] ally2Action = {{50, 12, 100, 13, 200, 14, 300, 13, 400, 14, 500, 13, 600, 14, 700, 0}, {50, 15, 100, 16, 200, 17, 300, 16, 400, 17, 500, 16, 600, 17, 700, 3}, {50, 18, 100, 19, 200, 20, 300, 19, 400, 20, 500, 19, 600, 20, 700, 6}, {50, 21, 100, 22, 200, 23, 300, 22, 400, 23, 500, 22, 600, 23, 700, 9}};

    /**
     * side selects the image set (0 or 1), and baseDepth is the lowest draw depth among this
     * unit's sprites.
     */
    public SpriteUnit(byte kind, int side, int baseDepth) {
        this.init(kind, side, baseDepth);
    }

    /**
     * Order matters: createSprites reads this.side, so side must be set first, and setDepths needs
     * the sprites already built.
     */
    private void init(byte kind, int side, int baseDepth) {
        this.kind = kind;
        this.side = side;
        this.createSprites(kind);
        this.initStats(kind);
        this.setDepths(baseDepth);
    }

    /**
     * Kinds 5–10 share a side-chosen front sprite and a hidden shadow; their body image depends on
     * side for 5/8 and 7/10, while 6/9 use one image for both sides. Kinds 11 and 12 build front,
     * body, wing and tail per side plus a shadow, 1 and 4 build a front and body, and 0, 2 and 3
     * build a front only. Kinds 5–12 need side 0 or 1 and any kind must be 0–12, since otherwise
     * frontSprite stays null and setDepths dereferences it.
     */
    private void createSprites(byte kind) {
        if((kind >= 5) && (kind <= 10)) {
            if(this.side == 0) {
                this.frontSprite = new AnimatedSprite(Resources.frontImage0);
            }
            else if(this.side == 1) {
                this.frontSprite = new AnimatedSprite(Resources.frontImage1);
            }

            this.shadowSprite = new AnimatedSprite(Resources.shadowImage);
            this.shadowSprite.visible = false;
        }

        if((kind == 6) || (kind == 9)) {
            this.bodySprite = new AnimatedSprite(Resources.kind6BodyImage);
            return;
        }

        if((kind != 5) && (kind != 8)) {
            if((kind != 7) && (kind != 10)) {
                if((kind == 11) || (kind == 12)) {
                    if(this.side == 0) {
                        this.frontSprite = new AnimatedSprite(Resources.kind11FrontImage0);
                        this.bodySprite = new AnimatedSprite(Resources.kind11BodyImage0);
                        this.wingSprite = new AnimatedSprite(Resources.kind11WingImage);
                        this.tailSprite = new AnimatedSprite(Resources.kind11TailImage0);
                    }
                    else if(this.side == 1) {
                        this.frontSprite = new AnimatedSprite(Resources.kind11FrontImage1);
                        this.bodySprite = new AnimatedSprite(Resources.kind11BodyImage1);
                        this.wingSprite = new AnimatedSprite(Resources.kind11WingImage);
                        this.tailSprite = new AnimatedSprite(Resources.kind11TailImage1);
                    }

                    // The tail layer stays hidden until playAction shows it for actionMode 2, and
                    // resetAction hides it again.
                    this.tailSprite.visible = false;
                    this.shadowSprite = new AnimatedSprite(Resources.kind11ShadowImage);
                    this.shadowSprite.visible = false;
                    return;
                }

                if(kind == 4) {
                    this.frontSprite = new AnimatedSprite(Resources.kind4FrontImage);
                    this.bodySprite = new AnimatedSprite(Resources.kind4BodyImage);
                    return;
                }

                if(kind == 1) {
                    this.frontSprite = new AnimatedSprite(Resources.kind1FrontImage);
                    this.bodySprite = new AnimatedSprite(Resources.kind1BodyImage);
                    return;
                }

                if(kind == 3) {
                    this.frontSprite = new AnimatedSprite(Resources.kind3FrontImage);
                    return;
                }

                if(kind == 2) {
                    this.frontSprite = new AnimatedSprite(Resources.kind2FrontImage);
                    return;
                }

                if(kind == 0) {
                    this.frontSprite = new AnimatedSprite(Resources.kind0FrontImage);
                }

                return;
            }

            if(this.side == 0) {
                this.bodySprite = new AnimatedSprite(Resources.kind7BodyImage0);
                return;
            }

            if(this.side == 1) {
                this.bodySprite = new AnimatedSprite(Resources.kind7BodyImage1);
                return;
            }

            return;
        }
        if(this.side == 0) {
            this.bodySprite = new AnimatedSprite(Resources.kind5BodyImage0);
            return;
        }

        if(this.side == 1) {
            this.bodySprite = new AnimatedSprite(Resources.kind5BodyImage1);
        }
    }

    /**
     * Copies the kind's limits from Resources and starts movesLeft and health at full. Kinds 0, 11
     * and 12 get no damage range, so minDamage and maxDamage stay 0; an unknown kind leaves every
     * stat at 0.
     */
    private void initStats(byte kind) {
        if((kind != 5) && (kind != 8)) {
            if((kind != 7) && (kind != 10)) {
                if(kind == 2) {
                    this.maxHealth = Resources.kind2MaxHealth;
                    this.attackRange = Resources.kind2AttackRange;
                    this.moveRange = Resources.kind2MoveRange;
                    this.minDamage = Resources.kind2MinDamage;
                    this.maxDamage = Resources.kind2MaxDamage;
                    this.movesLeft = this.moveRange;
                    this.health = this.maxHealth;
                    return;
                }

                if((kind != 6) && (kind != 9)) {
                    if((kind != 11) && (kind != 12)) {
                        if(kind == 4) {
                            this.maxHealth = Resources.kind4MaxHealth;
                            this.attackRange = Resources.kind4AttackRange;
                            this.moveRange = Resources.kind4MoveRange;
                            this.minDamage = Resources.kind4MinDamage;
                            this.maxDamage = Resources.kind4MaxDamage;
                            this.movesLeft = this.moveRange;
                            this.health = this.maxHealth;
                            return;
                        }

                        if(kind == 1) {
                            this.maxHealth = Resources.kind1MaxHealth;
                            this.attackRange = Resources.kind1AttackRange;
                            this.moveRange = Resources.kind1MoveRange;
                            this.minDamage = Resources.kind1MinDamage;
                            this.maxDamage = Resources.kind1MaxDamage;
                            this.movesLeft = this.moveRange;
                            this.health = this.maxHealth;
                            return;
                        }

                        if(kind == 0) {
                            this.maxHealth = Resources.kind0MaxHealth;
                            this.attackRange = Resources.kind0AttackRange;
                            this.moveRange = Resources.kind0MoveRange;
                            this.movesLeft = this.moveRange;
                            this.health = this.maxHealth;
                            return;
                        }

                        if(kind == 3) {
                            this.maxHealth = Resources.kind3MaxHealth;
                            this.attackRange = Resources.kind3AttackRange;
                            this.moveRange = Resources.kind3MoveRange;
                            this.minDamage = Resources.kind3MinDamage;
                            this.maxDamage = Resources.kind3MaxDamage;
                            this.movesLeft = this.moveRange;
                            this.health = this.maxHealth;
                        }

                        return;
                    }

                    this.maxHealth = Resources.kind11MaxHealth;
                    this.attackRange = Resources.kind11AttackRange;
                    this.moveRange = Resources.kind11MoveRange;
                    this.movesLeft = this.moveRange;
                    this.health = this.maxHealth;
                    if(kind == 11) {
                        this.capturedTurns = 3;
                    }

                    return;
                }

                this.maxHealth = Resources.kind6MaxHealth;
                this.attackRange = Resources.kind6AttackRange;
                this.moveRange = Resources.kind6MoveRange;
                this.minDamage = Resources.kind6MinDamage;
                this.maxDamage = Resources.kind6MaxDamage;
                this.movesLeft = this.moveRange;
                this.health = this.maxHealth;
                return;
            }

            this.maxHealth = Resources.kind7MaxHealth;
            this.attackRange = Resources.kind7AttackRange;
            this.moveRange = Resources.kind7MoveRange;
            this.minDamage = Resources.kind7MinDamage;
            this.maxDamage = Resources.kind7MaxDamage;
            this.movesLeft = this.moveRange;
            this.health = this.maxHealth;
            return;
        }
        this.maxHealth = Resources.kind5MaxHealth;
        this.attackRange = Resources.kind5AttackRange;
        this.moveRange = Resources.kind5MoveRange;
        this.minDamage = Resources.kind5MinDamage;
        this.maxDamage = Resources.kind5MaxDamage;
        this.movesLeft = this.moveRange;
        this.health = this.maxHealth;
    }

    /**
     * Adds the layers to Menu.spriteGroup at consecutive depths from baseDepth, e.g. baseDepth 100
     * for kind 11 gives front 100, body 101, wing 102, tail 103 and shadow 104. Kinds 0–4 add only
     * the front sprite; the body of kinds 1 and 4 joins the group in playAction.
     */
    private void setDepths(int baseDepth) {
        Menu.spriteGroup.add(this.frontSprite);
        this.frontSprite.depth = baseDepth;
        if((this.kind == 6) || (this.kind == 5) || (this.kind == 7) || (this.kind == 9) || (this.kind == 8) || (this.kind == 10)) {
            Menu.spriteGroup.add(this.bodySprite);
            this.bodySprite.depth = baseDepth + 1;
            Menu.spriteGroup.add(this.shadowSprite);
            this.shadowSprite.depth = baseDepth + 2;
        }
        else if((this.kind == 11) || (this.kind == 12)) {
            Menu.spriteGroup.add(this.bodySprite);
            this.bodySprite.depth = baseDepth + 1;
            Menu.spriteGroup.add(this.wingSprite);
            this.wingSprite.depth = baseDepth + 2;
            Menu.spriteGroup.add(this.tailSprite);
            this.tailSprite.depth = baseDepth + 3;
            Menu.spriteGroup.add(this.shadowSprite);
            this.shadowSprite.depth = baseDepth + 4;
        }
    }

    /**
     * Returns this direction's row of the kind's action table; actionMode matters only for kinds
     * 11 and 12. An unlisted kind, or kind 11/12 with a mode outside 0–2, yields an empty array,
     * and dirIndex must be 0–3. E.g. kind 7 at dirIndex 2 gets {100,7,200,8,300,7,400,8,500,6}.
     */
    private int[] actionSequence(int actionMode) {
        int[] table = new int[0];
        if((this.kind == 5) || (this.kind == 8)) {
            table = brawlerAction[this.dirIndex];
        }
        else if((this.kind == 6) || (this.kind == 9)) {
            table = shotAction[this.dirIndex];
        }
        else if((this.kind == 7) || (this.kind == 10)) {
            table = medicAction[this.dirIndex];
        }
        else if((this.kind == 11) || (this.kind == 12)) {
            if(actionMode == 0) {
                table = leaderMeleeAction[this.dirIndex];
            }
            else if(actionMode == 1) {
                table = shotAction[this.dirIndex];
            }
            else if(actionMode == 2) {
                table = leaderHealAction[this.dirIndex];
            }
        }
        else if(this.kind == 4) {
            table = ally4Action[this.dirIndex];
        }
        else if(this.kind == 1) {
            table = ally1Action[this.dirIndex];
        }
        else if(this.kind == 0) {
            table = ally0Action[this.dirIndex];
        }
        else if(this.kind == 3) {
            table = ally3Action[this.dirIndex];
        }
        else if(this.kind == 2) {
            table = ally2Action[this.dirIndex];
        }

        return table;
    }

    public final void setGrid(int x, int y) {
        this.gridX = x;
        this.gridY = y;
    }

    /**
     * Moves every layer to (x, y) and offsets only the shadow. That offset depends on the current
     * dirIndex, so after turning, call this again to re-place the shadow. Kinds 0–4 move only the
     * front sprite.
     */
    public final void setPosition(int x, int y) {
        this.frontSprite.setPosition(x, y);
        if((this.kind == 6) || (this.kind == 5) || (this.kind == 7) || (this.kind == 9) || (this.kind == 8) || (this.kind == 10)) {
            this.bodySprite.setPosition(x, y);
            if(this.dirIndex == 0) {
                // E.g. y 50 and a shadow frameHeight of 10 give shadow y 75 for dirIndex 0 or 2
                // and 76 for 1 or 3, always 7 pixels right of x.
                this.shadowSprite.setPosition(x + 7, y + (this.shadowSprite.frameHeight * 2) + 5);
            }
            else if(this.dirIndex == 1) {
                this.shadowSprite.setPosition(x + 7, y + (this.shadowSprite.frameHeight * 2) + 6);
            }
            else if(this.dirIndex == 2) {
                this.shadowSprite.setPosition(x + 7, y + (this.shadowSprite.frameHeight * 2) + 5);
            }
            else if(this.dirIndex == 3) {
                this.shadowSprite.setPosition(x + 7, y + (this.shadowSprite.frameHeight * 2) + 6);
            }
        }
        else if((this.kind == 11) || (this.kind == 12)) {
            this.bodySprite.setPosition(x, y);
            this.wingSprite.setPosition(x, y);
            this.tailSprite.setPosition(x, y);
            if((this.dirIndex == 0) || (this.dirIndex == 1)) {
                this.shadowSprite.setPosition(x, y);
            }
            else if(this.dirIndex == 2) {
                this.shadowSprite.setPosition(x - 3, y);
            }
            else if(this.dirIndex == 3) {
                this.shadowSprite.setPosition(x + 1, y);
            }
        }
    }

    /**
     * Sets each layer's still frame for a direction, scaled by the number of frames that sheet
     * holds per direction: 1 for front and shadow of kinds 5–12, 2 for the body of 6/9 and the
     * wing, and 3 otherwise. E.g. kind 11 with frame 3 gives front 3, shadow 3, body 9, wing 6,
     * tail 9.
     */
    private void showDirection(int frame) {
        if((this.kind == 6) || (this.kind == 9)) {
            this.frontSprite.currentFrame = frame;
            this.shadowSprite.currentFrame = frame;
            this.bodySprite.currentFrame = frame * 2;
        }
        else if((this.kind == 5) || (this.kind == 7) || (this.kind == 8) || (this.kind == 10)) {
            this.frontSprite.currentFrame = frame;
            this.shadowSprite.currentFrame = frame;
            this.bodySprite.currentFrame = frame * 3;
        }
        else if((this.kind == 11) || (this.kind == 12)) {
            this.frontSprite.currentFrame = frame;
            this.shadowSprite.currentFrame = frame;
            this.bodySprite.currentFrame = frame * 3;
            this.wingSprite.currentFrame = frame * 2;
            this.tailSprite.currentFrame = frame * 3;
        }
        else if((this.kind == 4) || (this.kind == 1) || (this.kind == 0) || (this.kind == 3) || (this.kind == 2)) {
            this.frontSprite.currentFrame = frame * 3;
        }
    }

    /**
     * Only the four diagonals change dirIndex and the still frames. dirX and dirY are stored for
     * any input, so (1, 0) records a straight heading while dirIndex keeps its old value.
     */
    public final void setMoveDirection(int dx, int dy) {
        if((dx == 1) && (dy == 1)) {
            this.dirIndex = 0;
            this.showDirection(this.dirIndex);
        }
        else if((dx == -1) && (dy == -1)) {
            this.dirIndex = 1;
            this.showDirection(this.dirIndex);
        }
        else if((dx == -1) && (dy == 1)) {
            this.dirIndex = 2;
            this.showDirection(this.dirIndex);
        }
        else if((dx == 1) && (dy == -1)) {
            this.dirIndex = 3;
            this.showDirection(this.dirIndex);
        }

        this.dirX = dx;
        this.dirY = dy;
    }

    /**
     * Unlike setMoveDirection, a non-diagonal input changes no field but still redraws the still
     * frame of the current dirIndex.
     */
    public final void faceTowards(int dx, int dy) {
        if((dx == 1) && (dy == 1)) {
            this.dirIndex = 0;
            this.dirX = 1;
            this.dirY = 1;
        }
        else if((dx == -1) && (dy == -1)) {
            this.dirIndex = 1;
            this.dirX = -1;
            this.dirY = -1;
        }
        else if((dx == -1) && (dy == 1)) {
            this.dirIndex = 2;
            this.dirX = -1;
            this.dirY = 1;
        }
        else if((dx == 1) && (dy == -1)) {
            this.dirIndex = 3;
            this.dirX = 1;
            this.dirY = -1;
        }

        this.showDirection(this.dirIndex);
    }

    // Orders two points by x first, then by y
    public final int dirXTo(int x1, int y1, int x2, int y2) {
        // Returns 0 only for identical points, e.g. (3,5) vs (3,2): x is equal and y1 > y2, so -1.
        int result = 0;
        if(x1 > x2) {
            result = -1;
        }
        else if(x1 < x2) {
            result = 1;
        }
        else if(x1 == x2) {
            if(y1 > y2) {
                result = -1;
            }
            else if(y1 < y2) {
                result = 1;
            }
            else if(y1 == y2) {
                result = 0;
            }
        }

        return result;
    }

    // Orders two points by y first, then by x with the opposite sign
    public final int dirYTo(int x1, int y1, int x2, int y2) {
        // E.g. (4,2) vs (1,2): y is equal and x1 > x2, so +1, where dirXTo would give -1.
        int result = 0;
        if(y1 > y2) {
            result = -1;
        }
        else if(y1 < y2) {
            result = 1;
        }
        else if(y1 == y2) {
            if(x1 > x2) {
                result = 1;
            }
            else if(x1 < x2) {
                result = -1;
            }
            else if(x1 == x2) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Only the front sprite walks; other layers keep their frames. A new dirIndex mid-walk needs
     * another startWalk to pick the new row.
     */
    public final void startWalk() {
        this.frontSprite.setSequence(walkSequence[this.dirIndex], playLooped);
        this.frontSprite.advance(GameCanvas2.frameDelta);
    }

    /**
     * Drops the walk sequence and puts back the still frame for dirIndex.
     */
    public final void stopWalk() {
        this.frontSprite.clearSequence();

        this.frontSprite.setSequence(null, playOnce);

        this.showDirection(this.dirIndex);
    }

    /**
     * Clears the sequence on the same layer that playAction animated for this kind and actionMode,
     * then restores still frames; for mode 2 it also hides the tail again. actionMode must be
     * unchanged since playAction, or a different layer is cleared.
     */
    public final void resetAction() {
        if((this.kind == 11) || (this.kind == 12)) {
            if(this.actionMode == 0) {
                this.bodySprite.setSequence(null, playOnce);
            }
            else if(this.actionMode == 1) {
                this.wingSprite.setSequence(null, playOnce);
            }
            else if(this.actionMode == 2) {
                this.tailSprite.setSequence(null, playOnce);
                this.tailSprite.visible = false;
            }
        }
        else if((this.kind != 4) && (this.kind != 1) && (this.kind != 0) && (this.kind != 3) && (this.kind != 2)) {
            this.bodySprite.setSequence(null, playOnce);
        }
        else {
            this.frontSprite.setSequence(null, playOnce);
        }

        this.showDirection(this.dirIndex);
    }

    /**
     * Starts the kind's action once. Kinds 11/12 animate body, wing or tail by actionMode; kinds
     * 0, 2 and 3 animate the front; kinds 1 and 4 animate the front plus a separate body sprite;
     * all other kinds animate the body with the mode-0 row.
     */
    public final void playAction() {
        if((this.kind == 11) || (this.kind == 12)) {
            if(this.actionMode == 0) {
                this.bodySprite.setSequence(this.actionSequence(0), playOnce);
                this.bodySprite.advance(GameCanvas2.frameDelta);
                return;
            }
            else if(this.actionMode == 1) {
                this.wingSprite.setSequence(this.actionSequence(1), playOnce);
                this.wingSprite.advance(GameCanvas2.frameDelta);
                return;
            }
            else {
                if(this.actionMode != 2) {
                    return;
                }

                this.tailSprite.visible = true;
                this.tailSprite.setSequence(this.actionSequence(2), playOnce);
                this.tailSprite.advance(GameCanvas2.frameDelta);
                // Facing dirIndex 0 or 2 puts the tail at front depth + 3, its setDepths slot;
                // facing 1 or 3 puts it one below the front, e.g. 103 or 99 for front depth 100.
                if((this.dirIndex != 0) && (this.dirIndex != 2)) {
                    if((this.dirIndex != 1) && (this.dirIndex != 3)) {
                        return;
                    }

                    this.tailSprite.depth = (this.frontSprite.depth - 1);
                    return;
                }

                this.tailSprite.depth = (this.frontSprite.depth + 3);
            }

            return;
        }

        if((this.kind == 4) || (this.kind == 1)) {
            this.frontSprite.setSequence(this.actionSequence(0), playOnce);
            this.frontSprite.advance(GameCanvas2.frameDelta);
            // The body sprite is placed from the unit's grid cell, not its screen position, using
            // GameState tile coordinates with per-direction cell and pixel offsets, e.g. at grid
            // (5,3) facing dirIndex 0 it sits at tile (7,3), 10 pixels lower. For kind 1 the body
            // frame is picked per direction: 3, 1, 2, 0 for dirIndex 0–3.
            int bodyX = 0;
            int bodyY = 0;
            if(this.dirIndex == 0) {
                bodyX = GameState.tileX(this.gridX + 2, this.gridY);
                bodyY = GameState.tileY(this.gridX + 2, this.gridY) + 10;
                if(this.kind == 1) {
                    this.bodySprite.currentFrame = 3;
                }
            }
            else if(this.dirIndex == 1) {
                bodyX = GameState.tileX(this.gridX + 1, this.gridY - 2) + (GameState.tileWidth / 2);
                bodyY = GameState.tileY(this.gridX + 1, this.gridY - 2) + 10;
                if(this.kind == 1) {
                    this.bodySprite.currentFrame = 1;
                }
            }
            else if(this.dirIndex == 2) {
                bodyX = GameState.tileX(this.gridX + 1, this.gridY - 1);
                bodyY = GameState.tileY(this.gridX + 1, this.gridY - 1) + 10;
                if(this.kind == 1) {
                    this.bodySprite.currentFrame = 2;
                }
            }
            else if(this.dirIndex == 3) {
                bodyX = GameState.tileX(this.gridX + 2, this.gridY);
                bodyY = GameState.tileY(this.gridX + 2, this.gridY) - (GameState.tileHeight / 2);
                if(this.kind == 1) {
                    this.bodySprite.currentFrame = 0;
                }
            }

            this.bodySprite.setPosition(bodyX, bodyY);
            this.bodySprite.visible = true;
            // The body goes into Menu.spriteGroup at the fixed depth 9900, regardless of
            // baseDepth.
            Menu.spriteGroup.add(this.bodySprite);
            this.bodySprite.depth = 9900;
        }
        else if((this.kind == 0) || (this.kind == 3) || (this.kind == 2)) {
            this.frontSprite.setSequence(this.actionSequence(0), playOnce);
            this.frontSprite.advance(GameCanvas2.frameDelta);
        }
        else {
            this.bodySprite.setSequence(this.actionSequence(0), playOnce);
            this.bodySprite.advance(GameCanvas2.frameDelta);
        }
    }

    /**
     * true swaps in the side-0 images and false the side-1 images, for the front and, for kinds 5,
     * 6 and 7, the body; kind 6 uses the same body image either way. side itself is not changed.
     */
    public final void setCaptured(boolean captured) {
        int frontImage = 0;
        int bodyImage = 0;
        if(captured) {
            frontImage = Resources.frontImage0;
            if(this.kind == 7) {
                bodyImage = Resources.kind7BodyImage0;
            }
            else if(this.kind == 6) {
                bodyImage = Resources.kind6BodyImage;
            }
            else if(this.kind == 5) {
                bodyImage = Resources.kind5BodyImage0;
            }
        }
        else {
            frontImage = Resources.frontImage1;
            if(this.kind == 7) {
                bodyImage = Resources.kind7BodyImage1;
            }
            else if(this.kind == 6) {
                bodyImage = Resources.kind6BodyImage;
            }
            else if(this.kind == 5) {
                bodyImage = Resources.kind5BodyImage1;
            }
        }

        // Slots, depths and position are read before the old sprites are dropped, so the new ones
        // take the same place in Menu.spriteGroup and on screen. A sprite not in the group (index
        // -1) is not put back, and the shadow sprite is kept.
        int frontIndex = Menu.spriteGroup.indexOf(this.frontSprite);
        int bodyIndex = Menu.spriteGroup.indexOf(this.bodySprite);
        int frontDepth = this.frontSprite.depth;
        int bodyDepth = this.bodySprite.depth;
        int x = this.frontSprite.posX;
        int y = this.frontSprite.posY;
        this.frontSprite = null;
        this.bodySprite = null;
        this.frontSprite = new AnimatedSprite(frontImage);
        this.bodySprite = new AnimatedSprite(bodyImage);
        // showDirection runs before setPosition so the new sprites show the current heading;
        // setPosition also re-places the kept shadow.
        this.showDirection(this.dirIndex);
        this.setPosition(x, y);
        this.frontSprite.depth = frontDepth;
        this.bodySprite.depth = bodyDepth;
        if (frontIndex != -1)
            Menu.spriteGroup.set(this.frontSprite, frontIndex);
        if (bodyIndex != -1)
            Menu.spriteGroup.set(this.bodySprite, bodyIndex);
    }

    /**
     * remove true takes the layers out of Menu.spriteGroup and ignores visible; otherwise only
     * their visible flags change. Kinds 11/12 leave the tail's flag alone when toggling, so it
     * stays as playAction or resetAction last set it.
     */
    public final void setVisible(boolean visible, boolean remove) {
        if(((this.kind != 5) && (this.kind != 8)) && ((this.kind != 7) && (this.kind != 10)) && ((this.kind != 6) && (this.kind != 9))) {
            if((this.kind != 11) && (this.kind != 12)) {
                if(((this.kind == 4) || (this.kind == 1) || (this.kind == 3) || (this.kind == 2)) || (this.kind == 0)) {
                    if(remove) {
                        Menu.spriteGroup.remove(this.frontSprite);
                    }
                    else {
                        this.frontSprite.visible = visible;
                    }
                }
            }
            else if(remove) {
                Menu.spriteGroup.remove(this.frontSprite);
                Menu.spriteGroup.remove(this.bodySprite);
                Menu.spriteGroup.remove(this.wingSprite);
                Menu.spriteGroup.remove(this.tailSprite);
                Menu.spriteGroup.remove(this.shadowSprite);
            }
            else {
                this.frontSprite.visible = visible;
                this.bodySprite.visible = visible;
                this.wingSprite.visible = visible;
                this.shadowSprite.visible = visible;
            }
        }
        else if(remove) {
            Menu.spriteGroup.remove(this.frontSprite);
            Menu.spriteGroup.remove(this.bodySprite);
            Menu.spriteGroup.remove(this.shadowSprite);
        }
        else {
            this.frontSprite.visible = visible;
            this.bodySprite.visible = visible;
            this.shadowSprite.visible = visible;
        }
    }

    /**
     * Returns a time in the same units as the action tables, taken from one of the kind's own
     * entries, e.g. 800 for kind 11/12 in mode 2 is the time of frame 2 in leaderHealAction row 0.
     * Kinds 5/8 give 50, 7/10 give 400, 3 gives 100, 2 gives 600 and 0 gives 900. Kinds 1, 4, 6,
     * 9, 11/12 in any mode but 0 or 2, and unknown kinds give 0.
     */
    public final int actionDuration() {
        int offset = 0;
        if((this.kind != 5) && (this.kind != 8)) {
            if((this.kind != 7) && (this.kind != 10)) {
                if(((this.kind != 6) && (this.kind != 9)) && ((this.kind != 4) && (this.kind != 1))) {
                    if((this.kind == 11) || (this.kind == 12)) {
                        if(this.actionMode == 0) {
                            offset = 100;
                        }
                        else if(this.actionMode == 1) {
                            offset = 0;
                        }
                        else if(this.actionMode == 2) {
                            offset = 800;
                        }
                    }
                    else if(this.kind == 3) {
                        offset = 100;
                    }
                    else if(this.kind == 2) {
                        offset = 600;
                    }
                    else if(this.kind == 0) {
                        offset = 900;
                    }
                }

                return offset;
            }

            offset = 400;
        }
        else {
            offset = 50;
        }

        return offset;
    }

    public final int walkSpeedX() {
        return walkStepX;
    }

    public final int walkSpeedY() {
        return walkStepY;
    }
}
