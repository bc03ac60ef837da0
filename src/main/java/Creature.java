/*
 * Simulates one creature in a side-view tile world and draws it. Each frame update() steps the
 * animation, runs gravity and landing through updatePhysics() or a BattleAi routine, counts down
 * its timers, and pays out rewards once a death animation ends. Positions and speeds are
 * fixed-point and are tested against Game.collisionMap in 24-pixel tiles: floor probes treat codes
 * above 30 as ground, while ceiling probes and wall checks stop only at higher codes. setAction()
 * is the one place that changes the action with side effects such as the falling flag, the death
 * sprite and boss signals; setActionSoft() only swaps the animation. draw() and drawStatus() read
 * the state that update() leaves, so they are expected to run after it in the same frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A world creature driven by per-frame update() calls: physics, AI dispatch, timers, and a death
 * sequence through action -1 (dying) and -2 (removed). Type 99 is special-cased throughout; its
 * action indices are remapped through Game.stateTable for the current Game.mode.
 */
public final class Creature extends SpriteAnimator
{

    /**
     * Spawns a type 97 creature at tile-pixel coordinates (i, j). The unusedKind argument is ignored.
     * Type 97 gives no kill record, experience or drop when it dies.
     */
    public Creature(int i, int j, short unusedKind)
    {
        // Each constructor first sets the same defaults field by field. The two-byte stats array
        // is a new one for every creature.
        label = null;
        shapeData = null;
        frameData = null;
        maxHits = 10;
        blinkCounter = 10;
        hitFlash = false;
        busy = false;
        attackTimer = 0;
        falling = false;
        ready = false;
        hitTimer = 0;
        prevFlag = 0;
        aiState = 0;
        alertLevel = 0;
        needsRecheck = false;
        talkFlags = null;
        talkRange = 20;
        talkTimer = 0;
        jitter = 0;
        path = null;
        hitboxes = null;
        chaseMode = 0;
        variant = 0;
        sparkFrame = 0;
        stats = (new byte[] {
            0, 0
        });
        // Pixel coordinates become fixed-point here. type must be set before
        // CreatureStats.initByType, which fills the values that depend on type. The label is
        // looked up from the same type.
        posX = Game.toFixed(i);
        posY = Game.toFixed(j);
        type = 97;
        CreatureStats.initByType(this);
        label = Game.getItemName(type);
    }

    /**
     * Builds the type 99 creature at the fixed pixel position (60, 450). It does not call
     * setAction or set facing, so state and facing stay 0 until the caller changes them.
     */
    public Creature(int i, int j)
    {
        label = null;
        shapeData = null;
        frameData = null;
        maxHits = 10;
        blinkCounter = 10;
        hitFlash = false;
        busy = false;
        attackTimer = 0;
        falling = false;
        ready = false;
        hitTimer = 0;
        prevFlag = 0;
        aiState = 0;
        alertLevel = 0;
        needsRecheck = false;
        talkFlags = null;
        talkRange = 20;
        talkTimer = 0;
        jitter = 0;
        path = null;
        hitboxes = null;
        chaseMode = 0;
        variant = 0;
        sparkFrame = 0;
        stats = (new byte[] {
            0, 0
        });
        posX = Game.toFixed(60);
        posY = Game.toFixed(450);
        type = 99;
        CreatureStats.initByType(this);
    }

    /**
     * Spawns a creature of type spawnKind at pixel (i, j) for pool slot k. spawnLevel is kept as
     * spawnIndex, and flag becomes flipped.
     */
    public Creature(int i, int j, short spawnKind, byte spawnFacing, boolean flag, int k, int spawnLevel)
    {
        label = null;
        shapeData = null;
        frameData = null;
        maxHits = 10;
        blinkCounter = 10;
        hitFlash = false;
        busy = false;
        attackTimer = 0;
        falling = false;
        ready = false;
        hitTimer = 0;
        prevFlag = 0;
        aiState = 0;
        alertLevel = 0;
        needsRecheck = false;
        talkFlags = null;
        talkRange = 20;
        talkTimer = 0;
        jitter = 0;
        path = null;
        hitboxes = null;
        chaseMode = 0;
        variant = 0;
        sparkFrame = 0;
        flipped = flag;
        type = spawnKind;
        posX = Game.toFixed(i);
        // startX keeps the fixed-point spawn X after posX starts to change.
        startX = posX;
        posY = Game.toFixed(j);
        facing = spawnFacing;
        spawnIndex = spawnLevel;
        slotIndex = k;
        CreatureStats.initByType(this);
        // Runs after initByType so the type's values are in place. For most types action 1 goes
        // through setAction's default branch, which clears falling and ready. For type 99 the
        // action is remapped through Game.stateTable.
        setAction((byte)1);
        // jitter starts at 0, so this leaves it at the value drawn by Game.randomRange(-3, 3).
        jitter += Game.randomRange(-3, 3);
        // Seeds the previous action and frame with the spawn values. setAction's case 5 and
        // updatePhysics compare against prevAction, so it needs a defined value before the first
        // update.
        prevAction = state;
        prevDirection = frameIndex;
        // One random radius from 10 to 50 goes to both homeRadius and wanderRadius. It fits in a
        // byte.
        homeRadius = (byte)Game.randomRange(10, 50);
        wanderRadius = homeRadius;
        label = Game.getItemName(type);
    }

    /**
     * While falling, applies gravity and checks for a ceiling or a landing. On the ground, checks
     * whether the floor has gone. Nothing happens while attackTimer is nonzero, so a type 99
     * attack (action 10 sets the timer to 23) holds its height for those frames.
     */
    public final void updatePhysics()
    {
        if(attackTimer != 0)
        {
            return;
        }
        if(falling)
        {
            // Rising branch. As an example, with velocityY -1280 (toFixed(10)) and an acceleration
            // of 256, the creature rises for five frames before velocityY reaches 0.
            if(velocityY < 0)
            {
                accelerate();
                if(!checkCollision(2))
                {
                    posY += velocityY;
                    // When accelerate() has brought velocityY to 0 or above, the rise is over and
                    // the creature switches to action 3. Actions 6, 31, 33 and 35 keep their own
                    // animation through the top of the jump.
                    if(velocityY < 0 || state == 6 || state == 31 || state == 33 || state == 35)
                    {
                        return;
                    } else
                    {
                        setAction((byte)3);
                        return;
                    }
                }
                // The head hit a ceiling. checkCollision(2) has already moved posY to just below
                // that tile, so the upward speed is dropped.
                velocityY = 0;
                if(state == 6 || state == 31 || state == 33 || state == 35)
                {
                    return;
                } else
                {
                    setAction((byte)3);
                    return;
                }
            }
            // Falling branch. checkCollision(3) reports a landing only when the feet cross into a
            // new row that holds ground. In that case it has already put the feet 1 pixel above
            // that row.
            accelerate();
            if(checkCollision(3))
            {
                switch(state)
                {
                default:
                    if(type == 99)
                    {
                        setAction((byte)18);
                    } else
                    {
                        setAction((byte)1);
                    }
                    break;

                // Action 8 lands into action 5. falling and ready are cleared here because
                // setAction's case 5 goes straight to the animation without touching them.
                case 8: // '\b'
                    setAction((byte)5);
                    falling = false;
                    ready = false;
                    break;

                // Action 6 lands into 7. setAction handles 7 in its default branch, which also
                // clears falling.
                case 6: // '\006'
                    setAction((byte)7);
                    break;

                // Action 35 keeps its animation on landing. Only velocityY is zeroed below.
                case 35: // '#'
                    break;
                }
                velocityY = 0;
            } else
            {
                // No ground in this step, so the whole step is applied. accelerate() caps the step
                // at toFixed(23), that is 23 pixels per frame.
                posY += velocityY;
            }
            return;
        }
        // Grounded branch. checkCollision(0) probes the row at the feet plus one acceleration
        // step. When it finds ground it also sets posY so the feet sit 1 pixel above that tile,
        // which puts standing creatures back on the floor every frame. Actions 4 and 35 skip the
        // probe.
        switch(state)
        {
        case 4: // '\004'
            break;

        case 5: // '\005'
            // Losing the floor in action 5 leads to action 8, which later lands back into 5.
            if(!checkCollision(0))
            {
                setAction((byte)8);
                break;
            }
            break;

        case 7: // '\007'
            // Losing the floor in action 7 clears alertLevel and starts action 6, which later
            // lands back into 7.
            if(!checkCollision(0))
            {
                alertLevel = 0;
                setAction((byte)6);
                break;
            }
            break;

        case 35: // '#'
            break;

        default:
            if(!checkCollision(0))
            {
                // When type 99 walks off a ledge it reports its horizontal speed as
                // Game.scrollSpeed. If it is leaving the mode's first action late in that
                // animation (frame > 9 - 4*mode), it adds 3 more pixels of fixed-point impact.
                if(type == 99)
                {
                    Game.scrollSpeed = speed;
                    // As an example, with Game.mode 1 the extra speed applies from frame 6 on, and
                    // with mode 2 from frame 2 on.
                    if(prevAction == Game.stateTable[Game.mode][0] && frameIndex > 9 - (Game.mode << 2))
                    {
                        Game.scrollSpeed += Game.toFixed(3);
                    }
                }
                setAction((byte)3);
            }
            break;
        }
    }

    public final void jump()
    {
        // Launches upward at jumpForce pixels per frame. Action 2 sets falling, so the next
        // updatePhysics takes the rising branch. For type 99 the action is remapped first.
        velocityY = -Game.toFixed(jumpForce);
        setAction((byte)2);
    }

    public final void recoil()
    {
        // i is the signed fixed-point distance from the hero. When i is 0 the push goes to the
        // right.
        int i = posX - Game.hero.posX;
        // j is the lowest allowed fixed-point Y. A center 24 + halfHeight pixels down keeps the
        // top edge at or below pixel 24.
        int j = Game.toFixed(24) + Game.toFixed(halfHeight);
        int k = Game.toFixed(5);
        // The horizontal limits keep the box one pixel inside the playfield. As an example, with
        // halfWidth 10 the left limit is pixel 35.
        int rightLimitX = Game.toFixed((Game.maxScrollX - halfWidth) - 1);
        int leftLimitX = Game.toFixed(24 + halfWidth + 1);
        if(type != 99)
        {
            if(i < 0)
            {
                posX -= k;
                if(posX <= leftLimitX)
                {
                    posX = leftLimitX;
                }
            } else
            {
                posX += k;
                if(posX >= rightLimitX)
                {
                    posX = rightLimitX;
                }
            }
        }
        // Every type, type 99 included, is pushed 5 pixels up. The clamp above applies.
        posY -= k;
        if(posY < j)
        {
            posY = j;
        }
    }

    /**
     * During death only the sprite is drawn. Otherwise a shadow comes first, then the sprite, an
     * optional speech line and a stun marker.
     */
    public final void draw(Graphics g)
    {
        int i = getScreenX();
        int j = getScreenY();
        if(state == -1)
        {
            draw(g, i, j);
            return;
        }
        // The shadow uses the Y that BattleAi.findFloorY returns for the current position, not the
        // sprite's Y. It is shifted by the screen shake and HUD offsets.
        int k = BattleAi.findFloorY(posX, posY);
        // The listed types use shadow action 1 and all others use action 0. The shadow turns with
        // facing.
        switch(type)
        {
        case 24:
        case 26:
        case 27:
        case 29:
        case 32:
        case 33:
        case 90:
        case 91:
        case 92:
        case 98:
            Game.shadowSprite.setAction(1);
            break;

        default:
            Game.shadowSprite.setAction(0);
            break;
        }
        Game.shadowSprite.setTransform(facing);
        Game.shadowSprite.draw(g, i, k + Game.shakeOffsetY + Game.hudOffset);
        switch(type)
        {
        // Types 98 and 99 are drawn part by part so their weapon and effect parts show. They
        // return before the speech line and the stun marker.
        case 99:
        case 98:
            drawVisibleParts(g, i, j);
            return;
        }
        // These types need talkFlags to be set. The line shows once talkTimer exceeds talkRange,
        // 43 pixels above the sprite. Anchor 17 is TOP|HCENTER in MIDP Graphics.
        if(talkFlags[0] && talkTimer > talkRange)
        {
            Game.drawOutlinedText(g, "\u6211\u9119\u89C6\u6BD4\u6211\u8DF3\u7684\u9AD8\u7684\uFF01", i, j - 43, 17, 0xffffff, 0x235e8);
        }
        draw(g, i, j);
        if(stunTimer > 0)
        {
            // The marker frame rises as stunTimer counts down in update(). For example, stunTimer
            // 3 gives frame 0 and stunTimer 1 gives frame 2.
            Game.stunMarker.frameIndex = 3 - stunTimer;
            Game.stunMarker.draw(g, i, j - halfHeight - 22);
        }
    }

    /**
     * Draws one frame of hurtAnims[0] at the creature's screen position. Every call resets the
     * action, transform and frame of that one shared sprite, so calls cannot overlap.
     */
    private void drawPart(Graphics g, int i, byte partTransform, int j)
    {
        Game.hurtAnims[0].setAction(i);
        Game.hurtAnims[0].setTransform(partTransform);
        Game.hurtAnims[0].frameIndex = j;
        Game.hurtAnims[0].draw(g, getScreenX(), getScreenY());
    }

    /**
     * Draws the health bar, the name, and the hit burst that goes with blinkCounter. Each call
     * moves blinkCounter and sparkFrame on by one step, so the flash timing depends on how often
     * this is called.
     */
    public final void drawStatus(Graphics g)
    {
        g.setColor(255, 0, 0);
        // i is the bar width in pixels and j is how far above the sprite's screen Y the bar sits.
        // Both depend on type below.
        int i = 30;
        int j = 40;
        int k = 0;
        int unusedBarValue = 0;
        switch(type)
        {
        default:
            i = 30;
            j = 40;
            g.setColor(0xffff00);
            break;

        case 99: // 'c'
            i = 22;
            j = 35;
            g.setColor(0xff0000);
            break;

        case 98: // 'b'
            i = 22;
            j = 35;
            g.setColor(0xffffff);
            break;

        case 92: // '\\'
            i = 20;
            j = 30;
            g.setColor(0xffff);
            break;
        }
        // The fill is proportional and truncated. For example, width 30, hp 45 and maxHp 100 give
        // 13 pixels. maxHp must not be 0.
        int hpFillWidth = (i * hp) / maxHp;
        // Centers the bar on the sprite: the left edge is half the width to the left of the screen
        // X.
        int barLeftX = getScreenX() - (i >> 1);
        g.fillRect(barLeftX, getScreenY() - j, hpFillWidth, 5);
        g.setColor(0);
        g.drawRect(barLeftX, getScreenY() - j, i, 5);
        if(type != 99 && type != 90 && type != 91 && type != 92)
        {
            g.setColor(26163);
            // Anchor 36 is BOTTOM|LEFT, so the name sits on the line just above the bar's top
            // edge.
            g.drawString(label, barLeftX, (getScreenY() - j) - 1, 36);
        }
        if(type == 99)
        {
            // For type 99, counter values 10, 9 and 8 play action 2 frames 0, 1 and 2. Action 0 at
            // sparkFrame shows while the counter is above 6.
            if(blinkCounter > 7)
            {
                drawPart(g, 2, facing, 10 - blinkCounter);
            }
            if(blinkCounter > 6)
            {
                drawPart(g, 0, facing, sparkFrame);
            }
        } else
        {
            if(blinkCounter == 10)
            {
                // A fresh random transform from 0 to 7 is picked at the start of each cycle. It is
                // used for the whole burst below.
                variant = (byte)Game.randomRange(0, 7);
            }
            // For other types, the action 2 spark shows for counter values 6 to 9. The action 1
            // burst shows for 8 to 10, with frames 0 to 2.
            if(blinkCounter > 5 && blinkCounter < 10)
            {
                drawPart(g, 2, facing, sparkFrame);
            }
            if(blinkCounter > 7)
            {
                drawPart(g, 1, variant, 10 - blinkCounter);
            }
        }
        // sparkFrame cycles 0, 1, 2, 3 and is held at 0 once blinkCounter drops below 6.
        sparkFrame++;
        if(sparkFrame > 3 || blinkCounter < 6)
        {
            sparkFrame = 0;
        }
        // The counter runs from 10 down to 1. It then returns to 10 and clears hitFlash, which
        // ends the flash.
        blinkCounter--;
        if(blinkCounter <= 0)
        {
            blinkCounter = 10;
            hitFlash = false;
        }
    }

    public final void turnAround()
    {
        // Any facing other than 2 becomes 2. setActionSoft keeps the frame timer, but it applies
        // the new transform at once only for the actions it syncs.
        if(facing == 2)
        {
            facing = 0;
            setActionSoft(state);
            return;
        } else
        {
            facing = 2;
            setActionSoft(state);
            return;
        }
    }

    public final boolean isRecovering()
    {
        // update() lowers hitTimer by one per frame while it is above hitLimit. So this stays true
        // for hitTimer - hitLimit frames after hitTimer is raised.
        return hitTimer > hitLimit;
    }

    private void accelerate()
    {
        // Adds acceleration until velocityY reaches toFixed(23) and clamps it there. A speed
        // already at the cap or above it is left as it is.
        if(velocityY < Game.toFixed(23))
        {
            velocityY += acceleration;
            if(velocityY > Game.toFixed(23))
            {
                velocityY = Game.toFixed(23);
                return;
            }
        }
    }

    /**
     * Drops through the platform under the feet. Codes 31 to 36 can be passed from below (the
     * ceiling test stops only at 37 and up), so only they let the creature through: its feet move
     * into that row and it falls from there.
     */
    public final void fall()
    {
        // i is the row just below the one at the feet. j and k are the columns under the left and
        // right edges.
        int i = ((posY >> 7) + halfHeight) / 24 + 1;
        int j = ((posX >> 7) - halfWidth) / 24;
        int k = ((posX >> 7) + halfWidth) / 24;
        if(Game.collisionMap[i][j] >= 37 || Game.collisionMap[i][k] >= 37 || Game.collisionMap[i][j] <= 30 && Game.collisionMap[i][k] <= 30)
        {
            return;
        }
        // Puts the feet 1 pixel into row i. As an example, row 10 with halfHeight 20 gives a
        // center at pixel 221 and feet at 241, inside 240 to 263. The landing probe then ignores
        // that row and the creature falls through it.
        posY = Game.toFixed(i * 24 + 1 - halfHeight);
        velocityY = 0;
        setAction((byte)3);
    }

    // Positions are fixed-point (<< 7); the tile map uses 24-pixel tiles.
    public final void checkGround()
    {
        int i = ((posY >> 7) + halfHeight) / 24 + 1;
        int j = ((posX >> 7) - halfWidth) / 24;
        int k = ((posX >> 7) + halfWidth) / 24;
        // Here only codes above 31 hold the creature up, so code 31 under both edges counts as no
        // ground. Otherwise it drops 1 pixel and starts falling.
        if(Game.collisionMap[i][j] > 31 || Game.collisionMap[i][k] > 31)
        {
            return;
        } else
        {
            posY += Game.toFixed(1);
            setAction((byte)3);
            return;
        }
    }

    public final boolean isSafeAhead()
    {
        boolean flag = true;
        // Probes the row at the feet plus one acceleration step. The columns are shifted by one
        // speed step in the facing direction: left when facing is 2, right otherwise.
        int i = ((posY >> 7) + halfHeight + (acceleration >> 7)) / 24;
        int j = speed >> 7;
        if(facing == 2)
        {
            j = -j;
        }
        int k = ((posX >> 7) + halfWidth + j) / 24;
        int leftEdgeCol = ((posX >> 7) - halfWidth + j) / 24;
        // Only code 30 counts as unsafe. Any other code under either shifted edge passes.
        if(Game.collisionMap[i][leftEdgeCol] == 30 || Game.collisionMap[i][k] == 30)
        {
            flag = false;
        }
        return flag;
    }

    public final boolean canMove(int i)
    {
        // i is a signed fixed-point step. The scan covers every row from the head down to the feet
        // in the column the moving edge would reach. Codes 37, 38 and 32 block it.
        int j = ((posY >> 7) + halfHeight) / 24;
        if(i > 0)
        {
            int k = ((posX >> 7) + halfWidth + (i >> 7)) / 24;
            int headRow = ((posY >> 7) - halfHeight) / 24;
            for(int scanRow = headRow; scanRow <= j; scanRow++)
            {
                if(Game.collisionMap[scanRow][k] == 37 || Game.collisionMap[scanRow][k] == 38 || Game.collisionMap[scanRow][k] == 32)
                {
                    // The shift binds after the arithmetic, so the right edge is put 1 pixel left
                    // of the blocking column. For example, column 5 with halfWidth 10 gives pixel
                    // 109.
                    posX = k * 24 - halfWidth - 1 << 7;
                    return false;
                }
            }

            return true;
        } else
        {
            // A step of 0 also takes this branch and checks the left edge where it already is.
            int leftWallCol = ((posX >> 7) - halfWidth + (i >> 7)) / 24;
            int headRow = ((posY >> 7) - halfHeight) / 24;
            for(int scanRow = headRow; scanRow <= j; scanRow++)
            {
                if(Game.collisionMap[scanRow][leftWallCol] == 37 || Game.collisionMap[scanRow][leftWallCol] == 38 || Game.collisionMap[scanRow][leftWallCol] == 32)
                {
                    // Puts the left edge exactly on the right border of the blocking column.
                    posX = (leftWallCol + 1) * 24 + halfWidth << 7;
                    return false;
                }
            }

            return true;
        }
    }

    private boolean checkCollision(int i)
    {
        // flag is a column index, not a boolean. Mode values that match no case report no hit.
        int j = 0;
        int flag = 0;
        int leftTileCol = 0;
        switch(i)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 14: // '\016'
        case 15: // '\017'
            // Floor probe at the feet plus one acceleration step. On a hit the feet are put 1
            // pixel above that row.
            j = ((posY >> 7) + halfHeight + (acceleration >> 7)) / 24;
            flag = ((posX >> 7) + halfWidth) / 24;
            leftTileCol = ((posX >> 7) - halfWidth) / 24;
            if(Game.collisionMap[j][leftTileCol] <= 30 && Game.collisionMap[j][flag] <= 30)
            {
                return false;
            }
            posY = Game.toFixed((j * 24 - halfHeight) - 1);
            return true;

        case 2: // '\002'
        case 16: // '\020'
            // Ceiling probe at the head minus this frame's rise. Only codes 37 and up block it,
            // and on a hit the top edge is put on the border of the row below.
            j = ((posY >> 7) - halfHeight - Game.abs(velocityY >> 7)) / 24;
            flag = ((posX >> 7) + halfWidth) / 24;
            leftTileCol = ((posX >> 7) - halfWidth) / 24;
            if(Game.collisionMap[j][leftTileCol] < 37 && Game.collisionMap[j][flag] < 37)
            {
                return false;
            }
            posY = Game.toFixed((j + 1) * 24 + halfHeight);
            return true;

        case 3: // '\003'
        case 17: // '\021'
            int rightTileCode = 0;
            int rightTileCol = 0;
            int unusedCell = 0;
            j = ((posY >> 7) + halfHeight) / 24;
            // Where the feet would be after adding velocityY. For example, feet at pixel 238 (row
            // 9) falling 5 pixels reach 243 (row 10). If row 10 holds ground, the feet are put at
            // 239.
            int nextFeetRow = ((posY >> 7) + halfHeight + (velocityY >> 7)) / 24;
            // If the feet stay in the same row there is nothing new to land on. A rising move (j >
            // nextFeetRow) also reports no hit.
            if(j == nextFeetRow)
            {
                return false;
            }
            if(j < nextFeetRow)
            {
                rightTileCol = ((posX >> 7) + halfWidth) / 24;
                leftTileCol = ((posX >> 7) - halfWidth) / 24;
                int leftTileCode = Game.collisionMap[nextFeetRow][leftTileCol];
                rightTileCode = Game.collisionMap[nextFeetRow][rightTileCol];
                if(leftTileCode <= 30 && rightTileCode <= 30)
                {
                    return false;
                }
                posY = Game.toFixed(nextFeetRow * 24 - halfHeight - 1);
                return true;
            }
            break;
        }
        return false;
    }

    public final void walk()
    {
        // Facing 0 moves right by speed and any other facing moves left. When blocked, canMove has
        // already moved the creature against the wall.
        if(facing == 0)
        {
            if(!canMove(speed))
            {
                // A blocked creature that is not already in the air tries to jump, but only on
                // frames where Game.frameCount is a multiple of 15.
                if(!falling && Game.frameCount % 15 == 0)
                {
                    jump();
                    return;
                }
            } else
            {
                posX += speed;
            }
        } else
        if(canMove(-speed))
        {
            posX -= speed;
            return;
        } else
        if(!falling && Game.frameCount % 15 == 0)
        {
            jump();
            return;
        }
    }

    public final void drawVisibleParts(Graphics g, int i, int j)
    {
        if(!prepared)
        {
            prepared = true;
        }
        // A per-creature animTable overrides the sheet's transform index for the current
        // animation; either is combined with the direction.
        short drawTransform = animTable != null ? (short)SpriteSheet.TRANSFORMS[animTable[animation] & 7][direction & 7] : (short)drawDirection();
        // A negative frame index means there is nothing to draw this frame.
        int k = currentFrame();
        if(k < 0)
        {
            return;
        }
        // Entry 0 of a frame row is the part count. Each part takes four entries starting at index
        // 3: its id, and at offset 3 its transform. The id is masked to 0 to 255.
        short framePartCount = sprite.frames[k][0];
        int offset = 3;
        for(int partNo = 0; partNo < framePartCount; partNo++)
        {
            int partId = sprite.frames[k][offset + 0] & 0xff;
            short partTransform = sprite.frames[k][offset + 3];
            // Part ids below 15 are weapon slots, ids 15 to 30 are effect slots, and ids from 31
            // up are ordinary sheet parts.
            if(partId < 31)
            {
                if(partId < 15)
                {
                    // The weapon is placed by setting weaponSprite's posX and posY from
                    // attachPoint and is drawn at its own screen position. Its frame is the part
                    // id minus 7.
                    int point[] = attachPoint(0, true, true);
                    Game.weaponSprite.posX = point[0];
                    Game.weaponSprite.posY = point[1];
                    byte weaponSkinNo = 0;
                    if(type == 99)
                    {
                        // Type 99 uses the weaponType of the first equipped item. It uses skin 5
                        // when there is no item or weaponType is 0. Type 98 always uses skin 2,
                        // and other types use skin 0.
                        if(Game.player.getItemAt(0) != null && Game.player.getItemAt(0).owner.weaponType != 0)
                        {
                            weaponSkinNo = (byte)Game.player.getItemAt(0).owner.weaponType;
                        } else
                        {
                            weaponSkinNo = 5;
                        }
                    }
                    if(type == 98)
                    {
                        weaponSkinNo = 2;
                    }
                    int unusedWeaponArg = 0;
                    Game.weaponSprite.setFrame(weaponSkinNo, partId - 7, SpriteSheet.TRANSFORMS[partTransform][drawTransform]);
                    Game.weaponSprite.draw(g, Game.weaponSprite.getScreenX(), Game.weaponSprite.getScreenY());
                } else
                if(partId < 31)
                {
                    // Unlike the weapon, the effect is drawn at the attach offset added to the
                    // screen coordinates i and j.
                    int anchor[] = attachPoint(1, false, false);
                    int effectRow = 0;
                    int firstPartId = 27;
                    int effectSpriteNo = 1;
                    // The action chooses which effect sheet row (effectRow) and sprite (effectSpriteNo) to
                    // use. firstPartId is the part id of the first frame, so part id minus firstPartId
                    // gives the frame index.
                    switch(state)
                    {
                    case 12: // '\f'
                    case 27: // '\033'
                    case 28: // '\034'
                    case 32: // ' '
                        effectRow = 2;
                        break;

                    case 10: // '\n'
                    case 11: // '\013'
                    case 31: // '\037'
                        effectRow = 1;
                        break;

                    case 13: // '\r'
                    case 26: // '\032'
                    case 34: // '"'
                        firstPartId = 26;
                        effectRow = 3;
                        break;

                    case 29: // '\035'
                        firstPartId = 23;
                        effectRow = 1;
                        effectSpriteNo = 2;
                        break;

                    case 30: // '\036'
                        effectRow = 4;
                        break;

                    case 33: // '!'
                        effectRow = 0;
                        effectSpriteNo = 2;
                        break;

                    case 37: // '%'
                        firstPartId = 22;
                        effectRow = 5;
                        break;

                    default:
                        effectRow = 0;
                        break;
                    }
                    // For example, in action 29, part id 25 draws frame 2 of row 1 on
                    // hurtAnims[2]. The part transform is combined with the creature's draw
                    // transform through SpriteSheet.TRANSFORMS.
                    Game.hurtAnims[effectSpriteNo].setFrame(effectRow, partId - firstPartId, SpriteSheet.TRANSFORMS[partTransform][drawTransform]);
                    Game.hurtAnims[effectSpriteNo].draw(g, anchor[0] + i, anchor[1] + j);
                }
            } else
            if(sprite.hasPalette)
            {
                sprite.drawPalettedFrame(g, i, j, k, drawTransform, offset);
            } else
            {
                sprite.drawFrame(g, i, j, k, drawTransform, offset);
            }
            offset += 4;
        }

    }

    public final void resetTalk()
    {
        // Hides the speech line drawn by draw() until talkFlags[0] is set again and talkTimer
        // again exceeds talkRange.
        talkFlags[0] = false;
        talkTimer = 0;
    }

    private void applyState()
    {
        // The cast picks the inherited int overload, so this does not call back into this class's
        // byte setAction.
        setAction((int)state);
        setTransform(facing);
    }

    private void syncAnimation()
    {
        // Sets only the animation index without calling setAction, so it changes the animation and
        // transform and leaves the frame timer as it is.
        animation = state;
        setTransform(facing);
    }

    public final void setAction(byte actionNo)
    {
        // Every change of action restarts the frame timer. For type 99 the switch below tests the
        // remapped value, so Game.stateTable decides which side effects happen.
        frameTimer = 0;
        if(type == 99)
        {
            state = Game.stateTable[Game.mode][actionNo];
        } else
        {
            state = actionNo;
        }
        switch(state)
        {
        // -2 means removed. The creature is left as it is and is not drawn, and attacks skip it.
        case -2: 
            slotIndex = -1;
            return;

        case -1: 
            // On death of a creature other than type 99, an equipped first item with passive -6
            // triggers action 43 when Game.randomRange(0, 99) is below 10.
            if(type != 99 && Game.player.getItemAt(0) != null && Game.player.getItemAt(0).owner.passive == -6 && Game.randomRange(0, 99) < 10)
            {
                BattleAi.dispatchAction((byte)43, this, true);
            }
            // 0 is an int literal, so this runs the inherited int overload. The death then plays
            // with the blast sheet chosen by deathEffect.
            setAction(0);
            setSprite(Game.blastSheets[deathEffect]);
            return;

        case 2: // '\002'
        case 3: // '\003'
        case 6: // '\006'
        case 8: // '\b'
        case 16: // '\020'
        case 17: // '\021'
            // These actions are airborne, so updatePhysics takes its falling branch.
            falling = true;
            applyState();
            return;

        case 4: // '\004'
        case 22: // '\026'
        case 23: // '\027'
        case 31: // '\037'
            applyState();
            return;

        case 5: // '\005'
            // Going back into action 5 from action 5 keeps the running animation instead of
            // restarting it.
            if(prevAction == 5)
            {
                syncAnimation();
                return;
            } else
            {
                applyState();
                return;
            }

        case 10: // '\n'
            if(type == 99)
            {
                // Blocks updatePhysics for 23 frames. update() counts attackTimer down.
                attackTimer = 23;
            }
            falling = true;
            applyState();
            return;

        case 26: // '\032'
            falling = false;
            ready = false;
            applyState();
            return;

        case 29: // '\035'
            if(type == 99)
            {
                Game.bossSignal = true;
            }
            falling = false;
            ready = false;
            applyState();
            return;

        case 33: // '!'
            // Launches upward at 20 pixels per frame.
            velocityY = -Game.toFixed(20);
            falling = true;
            applyState();
            return;

        case 35: // '#'
        case 36: // '$'
        case 38: // '&'
            if(type == 99)
            {
                Game.bossSignal = true;
            }
            applyState();
            return;

        case 37: // '%'
            if(type == 99)
            {
                Game.bossSignal = true;
            }
            applyState();
            return;
        }
        // Any action not listed above counts as grounded and not ready.
        falling = false;
        ready = false;
        applyState();
    }

    public final void setActionSoft(byte actionNo)
    {
        // Unlike setAction, this keeps frameTimer, never clears falling, and has no death or
        // signal effects.
        if(type == 99)
        {
            state = Game.stateTable[Game.mode][actionNo];
        } else
        {
            state = actionNo;
        }
        switch(state)
        {
        default:
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 10: // '\n'
        case 16: // '\020'
        case 17: // '\021'
            // These airborne actions set falling and then fall through to sync the animation.
            falling = true;

        case 0: // '\0'
        case 1: // '\001'
        case 9: // '\t'
        case 29: // '\035'
        case 34: // '"'
            // Only the actions from this case down to the falling cases update the animation. Any
            // other action changes state but keeps the old animation until it is set again.
            syncAnimation();
            break;
        }
    }

    /**
     * Runs one frame and steps the animation. Returns true once the creature has left the range
     * (the caller then drops it from the visible list); false while dying, removed or in range.
     */
    public final boolean update()
    {
        if(state == -2)
        {
            // A removed creature does nothing, and its timers stay frozen.
            return false;
        }
        if(state == -1)
        {
            if(isAnimationFinished())
            {
                // Type 97 is only marked removed. Other types record progress, add experience
                // times Game.expMultiplier to the score, and then drop loot.
                if(type != 97)
                {
                    Game.player.dialogs.advanceProgress(type);
                    Game.addScore(experience * Game.expMultiplier);
                    setAction((byte)-2);
                    // Action 37 is dispatched for every map except 57.
                    if(Game.currentMap != 57)
                    {
                        BattleAi.dispatchAction((byte)37, this);
                    }
                    // The default drop is the category of the current map. The cases below either
                    // override it or return without using it.
                    int i = Game.getCategory(Game.currentMap);
                    switch(type)
                    {
                    case 92: // '\\'
                        // On map 57 this type drops nothing. Instead it refills the hero's hp and
                        // spawns event 19 at the hero.
                        if(Game.currentMap == 57)
                        {
                            Game.hero.hp = Game.hero.maxHp;
                            Game.eventPending = true;
                            Game.spawnEvent(Game.hero.posX >> 7, Game.hero.posY >> 7, (short)19, new int[] {
                                8, 99
                            });
                            return false;
                        }
                        Game.dropItem(17, posX, posY);
                        if(QuestManager.quests[9].status == 3)
                        {
                            Game.showText(117);
                        }
                        return false;

                    case 26: // '\032'
                        switch(Game.currentMap)
                        {
                        case 10: // '\n'
                            // For example, type 26 on map 10 drops item 9 and on map 25 drops item
                            // 13.
                            i = 9;
                            break;

                        case 25: // '\031'
                            i = 13;
                            break;
                        }
                        Game.dropItem(i, posX, posY);
                        return false;

                    case 29: // '\035'
                        switch(Game.currentMap)
                        {
                        case 15: // '\017'
                            i = 10;
                            break;

                        case 20: // '\024'
                            i = 12;
                            break;
                        }
                        Game.dropItem(i, posX, posY);
                        return false;

                    case 98: // 'b'
                        Game.dropItem(16, posX, posY);
                        return false;

                    case 25: // '\031'
                        switch(Game.currentMap)
                        {
                        default:
                            break;

                        case 5: // '\005'
                            i = -1;
                            break;

                        case 36: // '$'
                            i = 15;
                            break;
                        }
                        // Type 25 drops nothing on map 5. On map 36 it drops item 15, and on other
                        // maps it falls through to the default drop.
                        if(i >= 0)
                        {
                            break;
                        }
                        return false;

                    case 91: // '['
                        Game.dropItem(14, posX, posY);
                        if(QuestManager.quests[6].status == 3)
                        {
                            Game.spawnEvent(300, 430, (short)222, null);
                            Game.spawnEvent(180, 400, (short)16, null);
                            Game.player.dialogs.updateGroupPriority();
                        }
                        return false;

                    case 90: // 'Z'
                        Game.dropItem(11, posX, posY);
                        return false;
                    }
                    Game.dropItem(i, posX, posY);
                } else
                {
                    setAction((byte)-2);
                }
            } else
            {
                nextFrame();
            }
            return false;
        }
        // Both frozen and active creatures advance their animation here.
        nextFrame();
        if(frozen)
        {
            // While frozen, physics is skipped and only types 22, 23, 90 and 91 run their own
            // routine. Types 22 and 23 also wait for cooldown to reach 0.
            switch(type)
            {
            case 22: // '\026'
            case 23: // '\027'
                if(cooldown == 0)
                {
                    BattleAi.updateChase(this);
                }
                break;

            case 90: // 'Z'
                BattleAi.updateWalk(this);
                break;

            case 91: // '['
                BattleAi.wander(this);
                break;
            }
        } else
        {
            updatePhysics();
            // AI runs only on frames where cooldown is 0.
            if(cooldown == 0)
            {
                switch(type)
                {
                default:
                    // An active lure pulls every creature of these types into chase mode 1 and
                    // chases it. Types 92 and 98 always chase.
                    if(Game.lure != null)
                    {
                        chaseMode = 1;
                        BattleAi.updateChase(this);
                    } else
                    {
                        switch(chaseMode)
                        {
                        case 0: // '\0'
                            BattleAi.updateStage(this);
                            break;

                        case 1: // '\001'
                            BattleAi.updateSight(this);
                            break;

                        case 2: // '\002'
                            BattleAi.updateCooldown(this);
                            break;
                        }
                    }
                    break;

                case 92: // '\\'
                case 98: // 'b'
                    chaseMode = 1;
                    BattleAi.updateChase(this);
                    break;
                }
            }
            if((type != 22 || type != 23) && needsRecheck)
            {
                // A pending push runs recoil() once and then clears the request.
                recoil();
                needsRecheck = false;
            }
        }
        // Recorded after the AI has run, so on the next frame prevAction is the action this frame
        // ended in.
        prevAction = state;
        prevDirection = frameIndex;
        if(attackTimer > 0)
        {
            attackTimer--;
        }
        if(cooldown > 0)
        {
            cooldown--;
        }
        if(stunTimer > 0)
        {
            stunTimer--;
        }
        // hitTimer falls by one per frame but stops at hitLimit.
        if(hitTimer > hitLimit)
        {
            hitTimer--;
        }
        if(!Game.isOnScreen(this))
        {
            return true;
        } else
        {
            return false;
        }
    }

    int stateId;
    int attackPower;
    int attackCrit;
    int spawnIndex;
    int experience;
    int moveX;
    int moveY;
    int attackStagger;
    final int maxHits;
    int startX;
    byte frameData[];
    short hitboxes[][];
    /**
     * Raised above hitLimit to start a recovery window. update() lowers it back to hitLimit.
     */
    int hitTimer;
    byte flashTimer;
    byte subState;
    /**
     * Index into Game.blastSheets for the death animation.
     */
    int deathEffect;
    byte stats[];
    /**
     * Frames left of stun. While positive, draw() shows the stun marker.
     */
    byte stunTimer;
    /**
     * While nonzero, updatePhysics does nothing. update() counts it down.
     */
    byte attackTimer;
    byte shapeData[];
    int directionTimer;
    int hitLimit;
    /**
     * Fixed-point gravity added to velocityY each frame. It is also the look-ahead in floor
     * probes.
     */
    int acceleration;
    byte aiState;
    byte alertLevel;
    /**
     * Half extents in pixels of the collision box centered on posX and posY.
     */
    int halfHeight;
    int rangeX;
    int rangeY;
    int power;
    int armor;
    /**
     * hp over maxHp gives the health bar fill. maxHp must not be 0.
     */
    int hp;
    int maxHp;
    byte prevFlag;
    boolean needsRecheck;
    /**
     * When set, update skips physics and the general AI.
     */
    boolean frozen;
    boolean falling;
    boolean ready;
    boolean busy;
    boolean flipped;
    /**
     * Jump speed in whole pixels per frame, converted with Game.toFixed.
     */
    int jumpForce;
    int prevDirection;
    /**
     * Action at the end of the last update, or the spawn action.
     */
    byte prevAction;
    private String label;
    int path[][];
    int jitter;
    /**
     * Frame of the spark in the hit burst. It cycles 0 to 3 in drawStatus.
     */
    private byte sparkFrame;
    boolean hitFlash;
    /**
     * Random transform from 0 to 7 for the hit burst of types other than 99.
     */
    private byte variant;
    /**
     * Picks the AI routine in update: 0 runs updateStage, 1 runs updateSight and 2 runs
     * updateCooldown.
     */
    byte chaseMode;
    boolean talkFlags[];
    /**
     * talkTimer must exceed this value, 20 by default, before the speech line shows.
     */
    private int talkRange;
    int talkTimer;
    /**
     * Hit flash countdown from 10 to 1, run by drawStatus.
     */
    int blinkCounter;
    /**
     * AI is skipped while this is above 0. update() counts it down.
     */
    int cooldown = 0;
    int halfWidth;
    byte wanderRadius;
    byte homeRadius;
    // Creature type id: 97 partner, 98 shadow boss, 99 hero, 90-92 bosses.
    short type;
    // 0 right, 2 left; the draw direction follows it.
    byte facing;
    /**
     * Fixed-point vertical speed, negative upward, capped at toFixed(23).
     */
    int velocityY;
    /**
     * Fixed-point step per walk. Type 99 also reports it as Game.scrollSpeed when it walks off a
     * ledge.
     */
    int speed;
    boolean prepared;
    /**
     * Transform index for each animation, masked to 0 to 7 when drawn. When null, drawDirection()
     * is used.
     */
    short animTable[];
    // Pool index in Game.creatures; -1 once removed, so attacks skip it.
    int slotIndex = 0;
    // Accuracy and crit rate of its attacks (Attack copies them), in 1/1000.
    int attackAccuracy;
    // Knock-back and launch of its attacks.
    int attackPushX;
    int attackPushY;
    // Hit reaction, used by Game.hitCreature.
    int evasion;
    int poise;
    byte stunTime;
    int recoverTimer;
    int staggerLevel;
    byte hurtState;
    byte knockX;
    byte knockY;
    byte fallFlag;
    byte fallState;
    byte resistX;
    byte resistY;
    boolean launched;
    int luck;
    // Hero control state, driven by GameScreen.
    boolean directionHeld;
    boolean doubleJumped;
    int jumpTimer;
    int defaultAnimation;

    /**
     * Fires weapon skill id skill from this creature.
     */
    public final void castSkill(int skill)
    {
        // skill is narrowed to a byte, so only ids from -128 to 127 arrive unchanged.
        BattleAi.dispatchAction((byte)skill, this);
    }

    /**
     * Keeps the running action going: once its group has wrapped (entry 0 again after steps since
     * the action was set) it goes on at entry loopFrom, so the lead-in entries play only once.
     */
    public final void continueAction(int loopFrom)
    {
        // setAction resets frameTimer to 0, so a nonzero timer at entry 0 means the group has
        // wrapped rather than just started. A loopFrom at or beyond the group size is ignored. For
        // example, with six entries and loopFrom 2 the action plays 0 to 5 once and then repeats 2
        // to 5.
        if(frameIndex == 0 && frameTimer > 0 && loopFrom < groupSize())
        {
            frameIndex = loopFrom;
        }
    }
}
