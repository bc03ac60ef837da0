import javax.microedition.lcdui.Graphics;

public final class Attack
        extends ItemStats {
    Creature character;
    private int hitDamage;
    private int accel;
    private int range;
    private int angle;
    int critChance;
    int hitAccuracy;
    int hitStagger;
    private int animIndex;
    boolean homing;
    boolean repeating;
    private boolean ignoresTerrain;
    private boolean justSpawned;
    boolean hasSheet;
    boolean flies;
    private boolean isPlayer;
    boolean sureHit;
    boolean fixedPush;
    /** Read by Game.hitCreature: hits a dodging target, knocks down, launches. */
    boolean ignoresDodge, knockDown, launches;
    private int[] hitMask;
    private int delay;
    int pushX;
    int pushY;

    public Attack(int posX, int posY, byte rank, int range, int angle, byte tier, int accel, Creature character) {
        this.ignoresTerrain = false;
        this.delay = 0;
        this.fixedPush = false;
        this.sureHit = false;
        this.character = null;
        this.hasSheet = false;
        this.justSpawned = true;
        this.rank = rank;
        this.character = character;
        this.hitDamage = this.character.attackPower;
        this.hitAccuracy = this.character.attackAccuracy;
        this.critChance = this.character.attackCrit;
        this.accel = accel;
        if (this.character.type == 99) {
            this.isPlayer = true;
        } else {
            this.isPlayer = false;
        }
        this.tier = tier;
        this.range = range;
        this.angle = angle;
        this.setVelocity(this.range, this.angle);
        this.posX = posX;
        this.posY = posY;
        this.setupByType();
    }

    public Attack(byte rank, int[] hitMask, Creature character, byte tier) {
        this.ignoresTerrain = false;
        this.delay = 0;
        this.fixedPush = false;
        this.sureHit = false;
        this.character = null;
        this.hasSheet = false;
        this.rank = rank;
        this.character = character;
        this.hitDamage = this.character.attackPower;
        this.hitAccuracy = this.character.attackAccuracy;
        this.critChance = this.character.attackCrit;
        if (this.character.type == 99) {
            this.isPlayer = true;
        } else {
            this.isPlayer = false;
        }
        if (this.rank == '+') {
            this.isPlayer = true;
            this.hitDamage = this.character.maxHp >> 3;
        }
        this.hitMask = hitMask;
        this.ignoresTerrain = true;
        this.tier = tier;
        this.setupByType();
    }

    private void hitTargets() {
        if (this.isPlayer) {
            for (byte index = 0; index < Game.creatures.length; ++index) {
                if (Game.creatures[index] != null && Game.creatures[index].slotIndex != -1 && this.collidesWith(0, Game.creatures[index], 0)) {
                    Game.hitCreature(Game.creatures[index], this.hitDamage, this);
                    this.setState((byte) -1);
                    return;
                }
            }
            return;
        }
        if (Game.hero != null && Game.hero.slotIndex != -1 && this.collidesWith(0, Game.hero, 0)) {
            Game.hitCreature(Game.hero, this.hitDamage, this);
            this.setState((byte) -1);
            return;
        }
        if (Game.boss != null && Game.boss.slotIndex != -1 && this.collidesWith(0, Game.boss, 0)) {
            Game.hitCreature(Game.boss, this.hitDamage, this);
            this.setState((byte) -1);
            return;
        }
    }

    public final void draw(Graphics graphics) {
        this.draw(graphics, this.getScreenX(), this.getScreenY());
    }

    private void aimAt(int speed, SpriteAnimator target) {
        int dx = target.posX - this.posX >> 3;
        int dy = target.posY - this.posY >> 3;
        int distance;
        if ((distance = Game.isqrt(dx * dx + dy * dy)) == 0) {
            this.power = (short) (-speed);
            this.defense = 0;
        } else {
            this.power = (short) (speed * dx / distance);
            this.defense = (short) (speed * dy / distance);
        }
    }

    private void setVelocity(int speed, int angle) {
        this.power = Game.sin(angle) * speed >> 14;
        this.defense = Game.cos(angle) * speed >> 14;
    }

    private void setupByType() {
        switch (this.rank) {
            case '\u0001':
                switch (this.character.type) {
                    case '\u0014':
                    case '\u0015':
                    case '\u0016':
                    case '\u0017':
                    case '\u0018':
                    case '\u0019':
                    case '\u001a':
                    case '\u001b':
                    case '\u001c':
                    case '\u001d':
                    case '\u001e':
                    case '\u001f':
                    case ' ':
                    case '!':
                    case '\"':
                        this.hitStagger = this.character.attackStagger;
                        this.pushX = this.character.attackPushX;
                        this.pushY = this.character.attackPushY;
                        break;
                    case 'b':
                        this.hitStagger = this.character.attackStagger;
                        this.pushX = this.character.attackPushX;
                        this.pushY = this.character.attackPushY;
                        break;
                    case 'c':
                        if (Game.player.getItemAt(0) != null) {
                            this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                            this.pushX = Game.player.getItemAt(0).owner.knockback;
                            this.pushY = Game.player.getItemAt(0).owner.launch;
                        }
                }

                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\u0002':
                switch (this.character.type) {
                    case '\u0014':
                    case '\u0015':
                    case '\u0016':
                    case '\u0017':
                    case '\u0018':
                    case '\u0019':
                    case '\u001a':
                    case '\u001b':
                    case '\u001c':
                    case '\u001d':
                    case '\u001e':
                    case '\u001f':
                    case ' ':
                    case '!':
                    case '\"':
                        this.hitStagger = this.character.attackStagger;
                        this.pushX = this.character.attackPushX;
                        this.pushY = this.character.attackPushY;
                        break;
                    case 'b':
                        this.hitStagger = this.character.attackStagger;
                        this.pushX = this.character.attackPushX;
                        this.pushY = this.character.attackPushY;
                        break;
                    case 'c':
                        if (Game.player.getItemAt(0) != null) {
                            this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                            this.pushX = Game.player.getItemAt(0).owner.knockback;
                            this.pushY = Game.player.getItemAt(0).owner.launch;
                        }
                }

                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\u0003':
                switch (this.character.type) {
                    case '\u0014':
                    case '\u0015':
                    case '\u0016':
                    case '\u0017':
                    case '\u0018':
                    case '\u0019':
                    case '\u001a':
                    case '\u001b':
                    case '\u001c':
                    case '\u001d':
                    case '\u001e':
                    case '\u001f':
                    case ' ':
                    case '!':
                    case '\"':
                        this.hitStagger = this.character.attackStagger;
                        this.pushY = this.character.attackPushY;
                        break;
                    case 'b':
                        this.fixedPush = true;
                        this.hitStagger = this.character.attackStagger;
                        this.pushY = 28;
                        break;
                    case 'c':
                        if (Game.player.getItemAt(0) != null) {
                            this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                            this.pushY = Game.player.getItemAt(0).owner.launch;
                        }
                }

                this.pushX = -3;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u0004':
                this.sureHit = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 0;
                this.pushY = -1;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\u0005':
                this.sureHit = true;
                this.fixedPush = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 16;
                this.pushY = 0;
                this.repeating = true;
                this.flies = false;
                this.homing = false;
                return;
            case '\u0006':
                this.sureHit = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 0;
                this.pushY = -1;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u0007':
                this.fixedPush = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 3;
                this.pushY = 40;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\b':
                this.hasSheet = true;
                this.setSprite(Game.bulletSheets[1]);
                this.animIndex = 0;
                this.setVelocity(this.range, this.angle);
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = Game.player.getItemAt(0).owner.knockback;
                this.pushY = Game.player.getItemAt(0).owner.launch;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                this.delay = 6;
                this.setTransform(this.tier);
                return;
            case '\t':
                this.sureHit = true;
                this.fixedPush = true;
                this.hasSheet = true;
                this.ignoresTerrain = true;
                this.setSprite(Game.bulletSheets[2]);
                this.setTransform(this.tier);
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 8;
                this.pushY = 15;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\n':
                this.sureHit = true;
                this.fixedPush = true;
                this.hasSheet = true;
                this.ignoresTerrain = true;
                this.setSprite(Game.bulletSheets[2]);
                this.setTransform(this.tier);
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 10;
                this.pushY = 25;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u000b':
                this.sureHit = true;
                this.fixedPush = true;
                this.hasSheet = true;
                this.ignoresTerrain = true;
                this.setSprite(Game.bulletSheets[2]);
                this.setTransform(this.tier);
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 8;
                this.pushY = 35;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\f':
                this.hasSheet = true;
                this.setSprite(Game.bulletSheets[12]);
                this.setAction(1);
                this.setVelocity(this.range, this.angle);
                this.animIndex = 0;
                this.setTransform(this.tier);
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = Game.player.getItemAt(0).owner.knockback;
                this.pushY = Game.player.getItemAt(0).owner.launch;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\r':
                this.hasSheet = true;
                this.setSprite(Game.bulletSheets[12]);
                this.animIndex = 0;
                this.setVelocity(this.range, this.angle);
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = Game.player.getItemAt(0).owner.knockback;
                this.pushY = Game.player.getItemAt(0).owner.launch;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                this.setTransform(this.tier);
                this.delay = 4;
                return;
            case '\u000e':
                if (Game.player.getItemAt(0) != null) {
                    this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                    this.pushX = Game.player.getItemAt(0).owner.knockback;
                    this.pushY = Game.player.getItemAt(0).owner.launch;
                }

                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\u000f':
                this.fixedPush = true;
                this.hitDamage >>= 1;
                if (Game.player.getItemAt(0) != null) {
                    this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                }

                this.pushX = 0;
                this.pushY = 40;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u0010':
                switch (this.character.type) {
                    case 'b':
                        this.hitStagger = this.character.attackStagger;
                        this.pushX = this.character.attackPushX;
                        this.pushY = this.character.attackPushY;
                        break;
                    case 'c':
                        if (Game.player.getItemAt(0) != null) {
                            this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                            this.pushX = Game.player.getItemAt(0).owner.knockback;
                            this.pushY = Game.player.getItemAt(0).owner.launch;
                        }
                }

                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\u0011':
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 0;
                this.pushY = -1;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\u0012':
                this.sureHit = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 0;
                this.pushY = -1;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\u0013':
                this.sureHit = true;
                this.fixedPush = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 10;
                this.pushY = 50;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u0014':
                this.sureHit = true;
                this.fixedPush = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = -6;
                this.pushY = 35;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u0015':
                if (Game.player.getItemAt(0) != null) {
                    this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                    this.pushX = Game.player.getItemAt(0).owner.knockback;
                    this.pushY = Game.player.getItemAt(0).owner.launch;
                }

                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u0016':
                this.hitStagger = this.character.attackStagger;
                this.pushX = this.character.attackPushX;
                this.pushY = this.character.attackPushY;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\u0017':
                this.fixedPush = true;
                this.hitStagger = this.character.attackStagger;
                this.pushX = 5;
                this.pushY = 45;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u0018':
                this.fixedPush = true;
                this.hitStagger = this.character.attackStagger;
                this.pushX = 10;
                this.pushY = 30;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u0019':
                this.hitStagger = this.character.attackStagger;
                this.pushX = 0;
                this.pushY = -1;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\u001a':
                this.fixedPush = true;
                this.hitStagger = this.character.attackStagger;
                this.pushX = 18;
                this.pushY = 0;
                this.repeating = true;
                this.flies = false;
                this.homing = false;
                return;
            case '\u001d':
                this.sureHit = true;
                this.fixedPush = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 3;
                this.pushY = 26;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u001e':
                this.sureHit = true;
                this.fixedPush = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 1;
                this.pushY = 40;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '\u001f':
                this.sureHit = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 0;
                this.pushY = -1;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case ' ':
                this.sureHit = true;
                this.fixedPush = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 16;
                this.pushY = 0;
                this.repeating = true;
                this.flies = false;
                this.homing = false;
                return;
            case '!':
                this.sureHit = true;
                this.fixedPush = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 0;
                this.pushY = 50;
                this.repeating = false;
                this.flies = true;
                this.homing = true;
                return;
            case '\"':
                this.fixedPush = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 0;
                this.pushY = 16;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '#':
                this.sureHit = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 0;
                this.pushY = -1;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '$':
                this.fixedPush = true;
                this.sureHit = true;
                this.hitStagger = Game.player.getItemAt(0).owner.hitStun;
                this.pushX = 20;
                this.pushY = 10;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case '%':
                this.hasSheet = true;
                this.setSprite(Game.bulletSheets[3]);
                this.aimAt(this.range, Game.ghostSprite);
                return;
            case '&':
                this.sureHit = true;
                this.hasSheet = true;
                this.setSprite(Game.bulletSheets[4]);
                this.animIndex = 0;
                this.hitStagger = this.character.attackStagger;
                this.pushX = this.character.attackPushX;
                this.pushY = this.character.attackPushY;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            case '\'':
                this.hasSheet = true;
                this.setSprite(Game.bulletSheets[11]);
                this.animIndex = 0;
                this.setVelocity(this.range, this.angle);
                this.hitStagger = this.character.attackStagger;
                this.pushX = this.character.attackPushX;
                this.pushY = this.character.attackPushY;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                this.delay = 4;
                this.setTransform(this.tier);
                return;
            case '(':
                this.hitStagger = this.character.attackStagger;
                this.pushX = this.character.attackPushX;
                this.pushY = this.character.attackPushY;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case ')': {
                this.hasSheet = true;
                this.setSprite(Game.bulletSheets[5]);
                this.animIndex = 0;
                this.setVelocity(this.range, this.angle);
                // wrap the angle into [0, 360) and pick the matching direction frame
                int frameAngle;
                if ((frameAngle = this.angle + 6) >= 360) {
                    frameAngle %= 360;
                } else if (frameAngle < 0) {
                    frameAngle = 360 - -frameAngle % 360;
                }
                this.setAction(frameAngle / 18);
                this.hitStagger = this.character.attackStagger;
                this.pushX = this.character.attackPushX;
                this.pushY = this.character.attackPushY;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                return;
            }
            case '*':
                return;
            case '+':
                this.hitStagger = 30;
                this.pushX = Game.randomRange(-10, 10);
                this.pushY = 50;
                this.repeating = false;
                this.flies = true;
                this.homing = false;
                return;
            case ',':
                this.hasSheet = true;
                this.hitStagger = this.character.attackStagger;
                this.pushX = this.character.attackPushX;
                this.pushY = this.character.attackPushY;
                this.repeating = false;
                this.flies = false;
                this.homing = false;
                switch (this.character.type) {
                    case 24:
                        this.setSprite(Game.bulletSheets[6]);
                        this.animIndex = 2;
                        break;
                    case 27:
                        this.setSprite(Game.bulletSheets[7]);
                        this.animIndex = 3;
                        break;
                    case 31:
                        this.setSprite(Game.bulletSheets[10]);
                        this.animIndex = 3;
                        break;
                    case 33:
                        this.setSprite(Game.bulletSheets[8]);
                        this.animIndex = 3;
                        break;
                    case 34:
                        this.setSprite(Game.bulletSheets[9]);
                        this.animIndex = 2;
                }

                this.setVelocity(this.range, this.angle);
                this.setTransform(this.tier);
                return;
            default:
        }

    }

    private void applyHit() {
        int[] rect;
        if (this.isPlayer) {
            for (byte index = 0; index < Game.creatures.length; ++index) {
                if (Game.creatures[index] != null && Game.creatures[index].slotIndex != -1) {
                    rect = Game.creatures[index].getPartRect(0, true, true);
                    if (SpriteAnimator.collidesRects(this.hitMask, rect)) {
                        Game.hitCreature(Game.creatures[index], this.hitDamage, this);
                    }
                }
            }

        } else {
            if (Game.hero != null && Game.hero.slotIndex != -1) {
                rect = Game.hero.getPartRect(0, true, true);
                if (SpriteAnimator.collidesRects(this.hitMask, rect)) {
                    Game.hitCreature(Game.hero, this.hitDamage, this);
                }
            }

            if (Game.boss != null && Game.boss.slotIndex != -1) {
                rect = Game.boss.getPartRect(0, true, true);
                if (SpriteAnimator.collidesRects(this.hitMask, rect)) {
                    Game.hitCreature(Game.boss, this.hitDamage, this);
                }
            }

        }
    }

    private void strikeTargets() {
        if (this.isPlayer) {
            for (byte index = 0; index < Game.creatures.length; ++index) {
                if (Game.creatures[index] != null && Game.creatures[index].slotIndex != -1 && this.collidesWith(0, Game.creatures[index], 0)) {
                    Game.hitCreature(Game.creatures[index], this.hitDamage, this);
                }
            }

        } else {
            if (Game.hero != null && Game.hero.slotIndex != -1 && this.collidesWith(0, Game.hero, 0)) {
                Game.hitCreature(Game.hero, this.hitDamage, this);
            }

            if (Game.boss != null && Game.boss.slotIndex != -1 && this.collidesWith(0, Game.boss, 0)) {
                Game.hitCreature(Game.boss, this.hitDamage, this);
            }

        }
    }

    public void setState(byte state) {
        this.state = state;
        switch (state) {
            case -1:
                switch (this.rank) {
                    case '&':
                        this.setAction(2);
                        this.state = 0;
                        this.defense = 0;
                        int offset = (this.posY >> 7) % 24 + 1;
                        this.posY -= Game.toFixed(offset);
                        this.bonus = 0;
                        return;
                    default:
                        this.setAction(0);
                        this.setSprite(Game.blastSheets[this.animIndex]);
                        return;
                }
            default:
        }
    }

    /**
     * Runs one frame: flight, hits and the animation step. A dying attack plays its action to the
     * end and is then removed (state -2).
     */
    public final boolean update() {
        if (this.state == -1) {
            if (!this.isAnimationFinished()) {
                this.nextFrame();
            } else {
                switch (this.rank) {
                    case '\f':
                        BattleAi.dispatchAction((byte) 13, this, false, null);
                        break;
                    default:
                }

                this.setState((byte) -2);
            }

            return false;
        } else {
            if (!this.ignoresTerrain) {
                switch (this.rank) {
                    case '\b':
                    case '\f':
                    case '\r':
                        if (!Game.isNearScreen(this)) {
                            this.setState((byte) -1);
                            return true;
                        }
                        break;
                    default:
                        if (!Game.isOnScreen(this)) {
                            this.setState((byte) -1);
                            return true;
                        }
                }

                if (this.state != -1) {
                    // leaving the tile grid or entering a solid tile (other than 37 and 38) ends the flight
                    int row = (this.posY >> 7) / 24;
                    int column = (this.posX >> 7) / 24;
                    boolean blocked;
                    if (column > Game.collisionMap[0].length - 1) {
                        blocked = true;
                    } else if (column < 0) {
                        blocked = true;
                    } else if (row > Game.collisionMap.length - 1) {
                        blocked = true;
                    } else if (row < 0 && this.accel <= 0) {
                        blocked = true;
                    } else {
                        if (row < 0) {
                            row = 0;
                        }
                        blocked = Game.collisionMap[row][column] > 31 && Game.collisionMap[row][column] != 37 && Game.collisionMap[row][column] != 38;
                    }

                    if (blocked) {
                        this.setState((byte) -1);
                        return false;
                    }
                }
            }

            if (!this.ignoresTerrain && !this.justSpawned) {
                if (this.defense < Game.toFixed(23)) {
                    this.defense += this.accel;
                    if (this.defense > Game.toFixed(23)) {
                        this.defense = Game.toFixed(23);
                    }
                }

                this.posX += this.power;
                this.posY += this.defense;
            }

            switch (this.rank) {
                case '\b':
                    this.strikeTargets();
                    if (this.bonus > 3) {
                        if (this.range < Game.toFixed(23)) {
                            this.range += Game.toFixed(1);
                        }

                        this.setVelocity(this.range, this.angle);
                    }

                    ++this.bonus;
                    break;
                case '\t':
                    if (this.frameIndex == 2) {
                        this.hitMask = this.getPartRect(0, true, true);
                        this.applyHit();
                        BattleAi.dispatchAction((byte) 10, this, false, null);
                    }
                    break;
                case '\n':
                    if (this.frameIndex == 2) {
                        this.hitMask = this.getPartRect(0, true, true);
                        this.applyHit();
                        BattleAi.dispatchAction((byte) 11, this, false, null);
                    }
                    break;
                case '\u000b':
                    if (this.frameIndex == 2) {
                        this.hitMask = this.getPartRect(0, true, true);
                        this.applyHit();
                    }
                    break;
                case '\f':
                    this.hitTargets();
                    break;
                case '\r':
                    this.strikeTargets();
                    if (this.bonus > 10) {
                        if (this.range < Game.toFixed(23)) {
                            this.range += Game.toFixed(1);
                        }

                        this.setVelocity(this.range, this.angle);
                    }

                    ++this.bonus;
                    break;
                case '%':
                    if (Game.ghostSprite != null && this.collidesWith(0, Game.ghostSprite, 0)) {
                        Game.ghostSprite.setAction(1);
                        if (Game.player.getItemAt(0) != null) {
                            Game.player.getItemAt(0).owner.durability += 2;
                            if (Game.player.getItemAt(0).owner.durability > Game.player.getItemAt(0).owner.maxDurability) {
                                Game.player.getItemAt(0).owner.durability = Game.player.getItemAt(0).owner.maxDurability;
                            }
                        }

                        this.setState((byte) -2);
                    }

                    if (this.bonus > 3) {
                        if (this.range < Game.toFixed(23)) {
                            this.range += Game.toFixed(1);
                        }

                        this.aimAt(this.range, Game.ghostSprite);
                    }

                    ++this.bonus;
                    break;
                case '&':
                    this.strikeTargets();
                    if (this.animation == 2) {
                        if (this.bonus > 35) {
                            this.setState((byte) -2);
                        }
                    } else if (this.bonus == 4) {
                        this.setAction(1);
                    }

                    ++this.bonus;
                    break;
                case '\'':
                    this.strikeTargets();
                    if (this.bonus > 3) {
                        if (this.range < Game.toFixed(23)) {
                            this.range += Game.toFixed(1);
                        }

                        this.setVelocity(this.range, this.angle);
                    }

                    ++this.bonus;
                    break;
                case ')':
                case ',':
                    this.hitTargets();
                    break;
                case '*':
                    for (byte index = 0; index < Game.creatures.length; ++index) {
                        if (Game.creatures[index] != null && Game.creatures[index].slotIndex != -1) {
                            int[] rect = Game.creatures[index].getPartRect(0, true, true);
                            if (SpriteAnimator.collidesRects(this.hitMask, rect)) {
                                Game.creatures[index].cooldown = 150;
                            }
                        }
                    }

                    this.setState((byte) -2);
                    break;
                default:
                    this.applyHit();
                    this.setState((byte) -2);
            }

            if (this.hasSheet && this.state != -1) {
                switch (this.rank) {
                    case '\t':
                        if (this.isAnimationFinished()) {
                            this.setState((byte) -2);
                        } else {
                            this.nextFrame();
                        }
                        break;
                    case '\n':
                        if (this.isAnimationFinished()) {
                            this.setState((byte) -2);
                        } else {
                            this.nextFrame();
                        }
                        break;
                    case '\u000b':
                        if (this.isAnimationFinished()) {
                            this.setState((byte) -2);
                        } else {
                            this.nextFrame();
                        }
                        break;
                    default:
                        this.nextFrame(this.delay);
                }
            } else if (this.state != -1) {
                this.nextFrame();
            }

            this.justSpawned = false;
            return false;
        }
    }

    static {
        int[] colors = new int[]{16777215, 11517183, 2312447};
    }
}
