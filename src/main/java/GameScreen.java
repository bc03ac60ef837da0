/*
 * Runs the in-map screen. paintContent is called once per frame and branches on the state set by
 * setMode. State 1 reads keys, moves the hero, scrolls the camera, updates creatures, attacks,
 * scene gates and effects, and then draws. The other states draw the scene under a menu, help
 * page, dialog, shop, weapon swap, player panel, map selector or two-option choice.
 * loadForState(1) loads sprites and calls loadMapFile, which builds the collision and tile grids
 * from the map resource, spawns what its codes name and has loadMapLayout fill the back and front
 * layer tables; onLeave(0) releases all of that. Much shared state lives in static fields of Game,
 * and several draw methods also advance timers and layer positions, so each is meant to run once
 * per frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen
{
    // frames allowed between two keys of the key code
    private byte codeTimeout;
    // per entry: icon x, icon y, name x, name y, target map, required quest, range start, range end
    private static final short LAYOUT_TABLE[][] = {
        {
            11, 34, 67, 24, 47, 9, 48, 53
        }, {
            18, 107, 5, 97, 11, 1, 6, 10
        }, {
            76, 68, 134, 62, 0, 2, 11, 16
        }, {
            79, 141, 135, 130, 16, 3, 17, 21
        }, {
            19, 62, 6, 53, 26, 6, 27, 32
        }, {
            18, 116, 5, 110, 32, 7, 33, 37
        }, {
            80, 30, 135, 22, 21, 5, 22, 26
        }, {
            80, 88, 136, 81, 37, 8, 38, 47
        }, {
            86, 152, 72, 150, 6, 0, 1, 5
        }
    };
    /**
     * Cursor row for the shop list in state 14 and the two-option choice in state 18; setMode
     * resets it to 0 on entering either state. The map selector keeps its cursor in Game.menuIndex
     * instead.
     */
    private byte menuIndex;
    /**
     * Bag count of item Game.spawnX, refreshed at the start of each play frame while spawnX is not
     * negative. It is drawn beside that item's icon and checked before number key 16 removes one.
     * It starts at -1.
     */
    private int slotBValue;
    /**
     * Bag count of item Game.exitX, refreshed each play frame while exitX is not negative. It is
     * drawn beside that item's icon and checked before number key 15 removes one.
     */
    private int slotAValue;
    /**
     * False while the map selector shows its notice for a target whose quest is not yet at status
     * 3 or 4. The next frame with any pressed key sets it back to true, and the selector ignores
     * its own keys until then.
     */
    private boolean questNoticeClosed;
    /**
     * Frames left on map 52 before text 116 is shown. loadMapFile sets it to 100 when quest 9 has
     * status 3 and input is disabled, and state 1 counts it down while input stays disabled.
     */
    private int delayTimer;
    /**
     * Slide-in step of the combo image, drawn at x = 300 - 20 * comboStep: 300, then 280, then 260
     * for as long as Game.hitCount stays above 1. It returns to 0 once the count drops.
     */
    private int comboStep;
    /**
     * Index of the next expected entry in codeSequence; reaching 10 spawns the bonus on the
     * following play frame.
     */
    private byte codeIndex;
    /**
     * Frame of the five-frame button flash shown while Game.flashActive is set. Phase 0 draws
     * buttonFrames[0], phases 1 and 2 draw [1], phases 3 and 4 draw [2], and then the phase goes
     * back to 0 and the flash ends.
     */
    private int cursorPhase;
    /**
     * False while the not-enough-bag-room notice is up, both in the play status bar and in the
     * shop. It closes when shopTimer runs out or a key is down.
     */
    private boolean bagNoticeClosed;
    /**
     * Images for the back layer rows, indexed by row number in backLayout. Rows that have no image
     * of their own (path node and event node rows) leave their entry null.
     */
    private SpriteImage[] backSprites;
    /**
     * Images for the front layer rows, indexed by row number in frontLayout.
     */
    private SpriteImage[] frontSprites;
    /**
     * Images for tiles, decorations and node sprites, indexed by id and loaded the first time an
     * id is placed. onLeave(0) replaces the array, so each map loads its own set.
     */
    private SpriteImage[] tileSprites;
    /**
     * Set while the weapon swap in state 15 plays its status bar animation. Left or number key 0
     * sets wasNavigating, right sets wasSelecting. While either is set no new swap can start, and
     * the status bar hides the two spare weapon icons.
     */
    private boolean wasNavigating;
    private boolean wasSelecting;
    private int[] codeSequence;
    /**
     * Highlighted option of the four-entry pause menu in state 0. setMode(0) resets it to 0, and
     * leaving the help page sets it to 2.
     */
    private int menuSelection = 0;
    /**
     * One row per back layer: [0] x in fixed point, [1] y in pixels, [2] drift speed or speed
     * factor in fixed point, [3] wrap width in pixels, [4] kind, [5] non-zero to enable vertical
     * parallax, [6] that parallax factor. Kind -1 drifts by [2] every frame, kinds 0 and 2 follow
     * the camera at full and half speed, kind 5 follows it at [2]/128, kind 1 is anchored to the
     * world, kind 6 draws the event nodes, and other kinds such as 3 do not move sideways.
     */
    private int backLayout[][] = null;
    /**
     * Front layer rows, using the first five columns of backLayout. Front rows use kind 4 (camera
     * speed times 140/128) where back rows use kind 5, and front rows have no vertical parallax.
     */
    private int frontLayout[][] = null;
    /**
     * Vertical shift of the back row being drawn. drawLayer sets it for each non-anchored row just
     * before drawLayerSprite adds it to that row's y.
     */
    private int parallaxOffset = 0;
    /**
     * Frames counted while Game.fadeOut is set; once the count passes 16 the flag clears and the
     * counter starts over.
     */
    private byte fadeCounter;
    /**
     * Frames the bag-room notice stays up if no key closes it first; set to 30 when the notice
     * opens.
     */
    private byte shopTimer;
    /**
     * Step of the dialog opening animation in state 8. Steps 0 to 3 reveal the frame image; above
     * 3 the dialog box itself is painted.
     */
    private int transitionStep;
    /**
     * Frames left to press the next key of codeSequence; when it reaches 0, codeIndex falls back
     * to 0.
     */
    private byte codeTimer;
    // Key state the code last looked at: a key counts once when it goes down, not every frame
    // it is held.
    private int codeKeys;

    public GameScreen(GameCanvas gameCanvas)
    {
        super(gameCanvas);
        // These sizes match what onLeave(0) recreates: 20 rows for each layer table and 120 tile
        // ids.
        backSprites = new SpriteImage[20];
        frontSprites = new SpriteImage[20];
        menuIndex = 0;
        wasNavigating = false;
        wasSelecting = false;
        bagNoticeClosed = true;
        shopTimer = 0;
        slotAValue = -1;
        slotBValue = -1;
        delayTimer = 0;
        fadeCounter = 0;
        cursorPhase = 0;
        tileSprites = new SpriteImage[120];
        comboStep = 0;
        codeTimer = 0;
        codeTimeout = 20;
        codeIndex = 0;
        // key sequence that spawns the bonus object when typed in time
        codeSequence = (new int[] {
            4, 4, 256, 256, 16, 64, 16, 64, 2, 8
        });
        transitionStep = 0;
        questNoticeClosed = true;
    }

    /**
     * Places one random decoration for map codes 8, 9 and 19 at cell (column j, row k). It picks
     * an id from 80 to 84 and adjusts it by code, then looks up that id's sprite offset, size and
     * solid span. It writes collision value 31 over the span in row k, registers the tile, and
     * loads its image on first use.
     */
    private void placeTile(int i, int j, int k)
    {
        int decoId = Game.randomRange(80, 84);
        // Code 8 turns an 81 into an 80 and code 9 turns an 80 into an 81, so each code rejects
        // one of the two ids. Code 19 re-rolls either of them into the range 82 to 84.
        switch(i)
        {
        case 8:
            if(decoId == 81)
            {
                decoId = 80;
            }
            break;

        case 9:
            if(decoId == 80)
            {
                decoId = 81;
            }
            break;

        case 19:
            if(decoId == 80 || decoId == 81)
            {
                decoId = Game.randomRange(82, 84);
            }
            break;
        }
        // decoShiftX and decoShiftY are pixel offsets from the cell corner, decoWidth and decoHeight
        // the sprite size, and solidStart to solidEnd the column range marked as solid; for type 9
        // the sprite shifts right and the solid range moves to the left of the cell.
        int decoShiftX = 0;
        int decoShiftY = 0;
        int solidEnd = 0;
        int decoWidth = 0;
        int decoHeight = 0;
        int solidStart = 0;
        switch(decoId)
        {
        case 80:
            decoShiftX = 56;
            decoShiftY = 8;
            solidEnd = 4;
            decoWidth = 164;
            decoHeight = 95;
            break;

        case 81:
            decoShiftX = 9;
            decoShiftY = 7;
            solidEnd = 4;
            decoWidth = 153;
            decoHeight = 93;
            if(i == 9)
            {
                decoShiftX += 48;
                solidStart = -2;
                solidEnd = 1;
            }
            break;

        case 82:
            decoShiftX = 44;
            decoShiftY = 7;
            solidEnd = 4;
            decoWidth = 168;
            decoHeight = 54;
            if(i == 9)
            {
                decoShiftX += 72;
                solidStart = -3;
                solidEnd = 1;
            }
            break;

        case 83:
            decoShiftX = 24;
            decoShiftY = 7;
            solidEnd = 3;
            decoWidth = 121;
            decoHeight = 108;
            if(i == 9)
            {
                decoShiftX += 48;
                solidStart = -2;
                solidEnd = 1;
            }
            break;

        case 84:
            decoShiftX = 32;
            decoShiftY = 13;
            solidEnd = 5;
            decoWidth = 174;
            decoHeight = 121;
            if(i == 9)
            {
                decoShiftX += 96;
                solidStart = -4;
                solidEnd = 1;
            }
            break;
        }
        // Example: code 8 at column 10, row 5 with id 80 gives decoX = 240 - 56 = 184 and decoY =
        // 120 - 8 = 112, and columns 10 to 13 of row 5 become solid. Code 9 with id 82 at the same
        // cell gives decoX = 240 - 116 = 124 and makes columns 7 to 10 solid.
        int decoX = j * 24 - decoShiftX;
        int decoY = k * 24 - decoShiftY;
        // Marks columns j+solidStart up to j+solidEnd-1 in row k; a decoration near the left or right
        // edge can index past the row.
        for(int solidCol = solidStart; solidCol < solidEnd; solidCol++)
        {
            Game.collisionMap[k][j + solidCol] = 31;
        }

        Game.addTile(decoX, decoY, decoWidth, decoHeight, decoId);
        // The image name is the id followed by .png. The null check loads each id once per map,
        // because onLeave(0) clears tileSprites.
        if(tileSprites[decoId] == null)
        {
            tileSprites[decoId] = Game.loadSpriteDefault((new StringBuffer()).append(decoId).append(".png").toString());
        }
    }

    /**
     * Applies a left or right input to the hero; the play loop passes 2 for left and 0 for right.
     * Ground states turn or keep running. Air and attack states only flip facing and restart their
     * own action. States 18 and 19 always restart action 0.
     */
    public static void setPlayerAction(byte facingDir)
    {
        switch(Game.hero.state)
        {
        case 0:
        case 1:
        case 14:
        case 15:
        case 24:
        case 25:
            // Turning while isAtFullSpeed holds starts action 20 and leaves facing unchanged; a
            // slower turn flips facing at once and restarts action 0.
            if(facingDir != Game.hero.facing)
            {
                if(isAtFullSpeed())
                {
                    Game.hero.setAction((byte)20);
                    break;
                }
                Game.hero.facing = facingDir;
                Game.hero.setAction((byte)0);
                return;
            }
            // Same direction: directionHeld tells the end-of-frame check in state 1 to keep the
            // action going. Action 0 restarts only when the state is not already the mode's first
            // stateTable entry.
            Game.hero.directionHeld = true;
            if(Game.hero.state != Game.stateTable[Game.mode][0])
            {
                Game.hero.setAction((byte)0);
            }
            return;

        case 2:
        case 16:
            if(facingDir != Game.hero.facing)
            {
                Game.hero.facing = facingDir;
                Game.hero.setAction((byte)2);
                return;
            }
            break;

        case 3:
        case 17:
            if(facingDir != Game.hero.facing)
            {
                Game.hero.facing = facingDir;
                Game.hero.setAction((byte)3);
                return;
            }
            break;

        case 10:
            if(facingDir != Game.hero.facing)
            {
                Game.hero.facing = facingDir;
                // The first turn uses setAction; a further turn while prevAction is still 10 uses
                // setActionSoft instead. States 29 and 34 follow the same pattern.
                if(Game.hero.prevAction != 10)
                {
                    Game.hero.setAction((byte)10);
                    break;
                }
                Game.hero.setActionSoft((byte)10);
                return;
            }
            break;

        case 18:
        case 19:
            if(facingDir != Game.hero.facing)
            {
                Game.hero.facing = facingDir;
                Game.hero.setAction((byte)0);
            } else
            {
                Game.hero.directionHeld = true;
                Game.hero.setAction((byte)0);
            }
            // When the camera speed exceeds the hero's own speed, frameIndex jumps to
            // playerSpeedFor. That value (13 in mode 0, 7 in mode 1) is past the isAtFullSpeed
            // threshold of the same mode (9 and 5).
            if(Game.abs(Game.scrollSpeed) > Game.hero.speed)
            {
                Game.hero.frameIndex = playerSpeedFor();
                return;
            }
            break;

        case 29:
            if(facingDir != Game.hero.facing)
            {
                Game.hero.facing = facingDir;
                if(Game.hero.prevAction != 29)
                {
                    Game.hero.setAction((byte)29);
                    break;
                }
                Game.hero.setActionSoft((byte)29);
                return;
            }
            break;

        case 34:
            if(facingDir != Game.hero.facing)
            {
                Game.hero.facing = facingDir;
                if(Game.hero.prevAction != 34)
                {
                    Game.hero.setAction((byte)34);
                    return;
                }
                Game.hero.setActionSoft((byte)34);
            }
            break;
        }
    }

    /**
     * Attack input: true when isKeyPressed reports a down key this frame.
     */
    private boolean isAttackHeld()
    {
        return isKeyPressed(GameCanvas.downKeys) ? true : false;
    }

    /**
     * Fills the play area with black from the shake offset plus the HUD band downward, then draws
     * the back layers, which also moves them.
     */
    private void drawBackground(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, Game.shakeOffsetY + Game.hudOffset, 240, 320);
        drawLayer(graphics, false);
        // Map 53 draws the two light animators at fixed world points, offset by the camera like
        // any other world object.
        if(Game.currentMap == 53)
        {
            Game.lightA.draw(graphics, 180 - Game.cameraX, 255 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightA.draw(graphics, 340 - Game.cameraX, 255 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightB.draw(graphics, 220 - Game.cameraX, 268 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightB.draw(graphics, 260 - Game.cameraX, 272 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightB.draw(graphics, 300 - Game.cameraX, 268 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightB.draw(graphics, 220 - Game.cameraX, 373 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightB.draw(graphics, 260 - Game.cameraX, 377 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightB.draw(graphics, 300 - Game.cameraX, 373 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightA.draw(graphics, 845 - Game.cameraX, 362 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightA.draw(graphics, 995 - Game.cameraX, 362 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightB.draw(graphics, 880 - Game.cameraX, 375 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightB.draw(graphics, 920 - Game.cameraX, 379 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            Game.lightB.draw(graphics, 960 - Game.cameraX, 375 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset);
            // Each animator steps once per frame, after all of its copies are drawn, so every copy
            // shows the same frame.
            Game.lightB.stepShared();
            Game.lightA.stepShared();
        }
    }

    /**
     * Draws attacks through two slot tables whose entries index Game.attacks, with -1 marking an
     * empty slot. Each scan stops once the number drawn reaches that table's count. If a count is
     * larger than the number of filled slots, the scan runs to the end of the table.
     */
    private static void drawAttacks(Graphics graphics)
    {
        int drawn = 0;
        if(Game.flyingAttackCount > 0)
        {
            for(int i = 0; i < Game.flyingAttackSlots.length; i++)
            {
                Attack entity;
                if(Game.flyingAttackSlots[i] != -1)
                {
                    entity = Game.attacks[Game.flyingAttackSlots[i]];
                } else
                {
                    entity = null;
                }
                if(entity != null)
                {
                    switch(entity.state)
                    {
                    case -1:
                        entity.draw(graphics);
                        break;

                    default:
                        entity.draw(graphics);
                        break;
                    }
                    drawn++;
                }
                if(drawn >= Game.flyingAttackCount)
                {
                    break;
                }
            }

        }
        if(Game.groundAttackCount > 0)
        {
            int drawnEffects = 0;
            for(int j = 0; j < Game.groundAttackSlots.length; j++)
            {
                Attack entity;
                if(Game.groundAttackSlots[j] != -1)
                {
                    entity = Game.attacks[Game.groundAttackSlots[j]];
                } else
                {
                    entity = null;
                }
                if(entity != null)
                {
                    entity.draw(graphics);
                    drawnEffects++;
                }
                if(drawnEffects >= Game.groundAttackCount)
                {
                    return;
                }
            }

        }
    }

    /**
     * Draws creatures in the order of the first trackedCount entries of slotIndices, mapping each
     * through visibleIndices. A -1 there means no visible creature, and that entry is skipped.
     * Creatures with hitFlash also draw their status.
     */
    private void drawEnemies(Graphics graphics)
    {
        for(int i = 0; i < Game.trackedCount; i++)
        {
            if(Game.visibleIndices[Game.slotIndices[i]] == -1)
            {
                continue;
            }
            int j = Game.visibleIndices[Game.slotIndices[i]];
            if(Game.creatures[j] != null)
            {
                switch(Game.creatures[j].state)
                {
                case -1:
                    Game.creatures[j].draw(graphics);
                    break;

                default:
                    Game.creatures[j].draw(graphics);
                    if(Game.creatures[j].hitFlash)
                    {
                        Game.creatures[j].drawStatus(graphics);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Draws each non-null scene gate that Game.isOnScreen accepts; both state branches draw the
     * same way.
     */
    private static void drawGates(Graphics graphics)
    {
        for(int i = 0; i < Game.drops.length; i++)
        {
            if(Game.drops[i] != null && Game.isOnScreen(Game.drops[i]))
            {
                switch(Game.drops[i].state)
                {
                case -1:
                    Game.drops[i].draw(graphics);
                    break;

                default:
                    Game.drops[i].draw(graphics);
                    break;
                }
            }
        }

    }

    /**
     * On maps whose layout sets hudOffset (52 pixels), a black band first covers the top of the
     * screen. The front layers are then drawn over everything else.
     */
    private void drawOverlay(Graphics graphics)
    {
        if(Game.hudOffset > 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, Game.hudOffset + Game.shakeOffsetY);
        }
        drawLayer(graphics, true);
    }

    /**
     * Draws a frame or a bar: k is the filled length, clamped to fullLength. Styles 1 and 5
     * draw a square outline of side k, 2 and 4 a 5 pixel bar, 3 a 3 pixel bar.
     */
    private static void drawBorderBox(Graphics graphics, int i, int j, int k, int fullLength, int boxStyle)
    {
        // Example: a bar with fullLength 69 and k 80 is clamped to 69, so the fill never runs past
        // its gray background.
        if(k > fullLength)
        {
            k = fullLength;
        }
        switch(boxStyle)
        {
        // Styles 1 and 5 draw four separate edges around a square k + 2 pixels wide and leave the
        // corner pixels unset. The two styles differ only in color.
        case 1:
            graphics.setColor(0xffff);
            graphics.drawLine(i + 1, j, i + k, j);
            graphics.drawLine(i, j + 1, i, j + k);
            graphics.drawLine(i + k + 1, j + 1, i + k + 1, j + k);
            graphics.drawLine(i + 1, j + k + 1, i + k, j + k + 1);
            return;

        case 2:
            graphics.setColor(0x484848);
            graphics.drawLine(i, j, i + fullLength, j);
            graphics.drawLine(i, j + 1, i + fullLength, j + 1);
            graphics.drawLine(i, j + 2, i + fullLength, j + 2);
            graphics.drawLine(i, j + 3, i + fullLength, j + 3);
            graphics.drawLine(i, j + 4, i + fullLength, j + 4);
            graphics.setColor(0xe0cb15);
            graphics.drawLine(i, j, i + k, j);
            graphics.setColor(0xfffe16);
            graphics.drawLine(i, j + 1, i + k, j + 1);
            graphics.drawLine(i, j + 2, i + k, j + 2);
            graphics.drawLine(i, j + 3, i + k, j + 3);
            graphics.setColor(0xe0cb15);
            graphics.drawLine(i, j + 4, i + k, j + 4);
            return;

        // Style 3 fills two rows up to k and outlines the filled part in a second color. It then
        // outlines the whole bar in black, one pixel outside it.
        case 3:
            graphics.setColor(0x484848);
            graphics.drawLine(i, j, i + fullLength, j);
            graphics.drawLine(i, j + 1, i + fullLength, j + 1);
            graphics.drawLine(i, j + 2, i + fullLength, j + 2);
            graphics.setColor(0xffff);
            graphics.drawLine(i, j, i + k, j);
            graphics.drawLine(i, j + 1, i + k, j + 1);
            graphics.setColor(0xa7bd);
            graphics.drawRect(i, j - 1, k, 3);
            graphics.setColor(0);
            graphics.drawRect(i - 1, j - 1, fullLength + 2, 4);
            return;

        case 4:
            graphics.setColor(0x484848);
            graphics.drawLine(i, j, i + fullLength, j);
            graphics.drawLine(i, j + 1, i + fullLength, j + 1);
            graphics.drawLine(i, j + 2, i + fullLength, j + 2);
            graphics.drawLine(i, j + 3, i + fullLength, j + 3);
            graphics.drawLine(i, j + 4, i + fullLength, j + 4);
            graphics.setColor(0xe50000);
            graphics.drawLine(i, j, i + k, j);
            graphics.setColor(0xff0004);
            graphics.drawLine(i, j + 1, i + k, j + 1);
            graphics.drawLine(i, j + 2, i + k, j + 2);
            graphics.drawLine(i, j + 3, i + k, j + 3);
            graphics.setColor(0xe50000);
            graphics.drawLine(i, j + 4, i + k, j + 4);
            return;

        case 5:
            graphics.setColor(0xffffff);
            graphics.drawLine(i + 1, j, i + k, j);
            graphics.drawLine(i, j + 1, i, j + k);
            graphics.drawLine(i + k + 1, j + 1, i + k + 1, j + k);
            graphics.drawLine(i + 1, j + k + 1, i + k, j + k + 1);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the tileGrid cells that touch the screen, each 24 pixels square. Example: cameraX 100
     * gives columns 4 to 15, and cameraY 50 gives rows 2 to 16. The upper bounds are clamped to
     * the grid size.
     */
    private void drawTerrain(Graphics graphics)
    {
        int i = (Game.cameraX + 240) / 24 + 1;
        if(i >= Game.tileGrid[0].length)
        {
            i = Game.tileGrid[0].length - 1;
        }
        int j = (Game.cameraY + 320) / 24 + 1;
        if(j >= Game.tileGrid.length)
        {
            j = Game.tileGrid.length - 1;
        }
        for(int k = Game.cameraY / 24; k <= j; k++)
        {
            for(int cellCol = Game.cameraX / 24; cellCol <= i; cellCol++)
            {
                // Code 0 is an empty cell. Any other code indexes tileSprites, so its image must
                // already have been loaded.
                switch(Game.tileGrid[k][cellCol])
                {
                case 0:
                    break;

                default:
                    int cellScreenX = cellCol * 24 - Game.cameraX;
                    int cellScreenY = k * 24 - Game.cameraY + Game.shakeOffsetY + Game.hudOffset;
                    tileSprites[Game.tileGrid[k][cellCol]].draw(graphics, cellScreenX, cellScreenY, 20);
                    break;
                }
            }

        }

    }

    /**
     * Draws one layer row; flag picks the front table. x is stored in fixed point, so >> 7 gives
     * pixels. y gets the camera, shake and HUD offsets, and back rows also get parallaxOffset.
     */
    private void drawLayerSprite(Graphics graphics, int i, boolean flag)
    {
        if(flag)
        {
            int frontX = frontLayout[i][0] >> 7;
            int frontY = frontLayout[i][1] - Game.cameraY + Game.shakeOffsetY + Game.hudOffset;
            if(frontLayout[i][4] == 1)
            {
                int anchoredX = frontX - Game.cameraX;
                frontSprites[i].draw(graphics, anchoredX, frontY, 20);
            } else
            {
                // Non-anchored rows repeat horizontally with period [3]. drawLayer keeps x between
                // 0 and 240, so for a period of 240 or more the copies at x and x - period cover
                // the screen; narrower images need four copies. Example: period 120 and x 50 draw
                // at -190, -70, 50 and 170.
                if(frontLayout[i][3] >= 240)
                {
                    frontSprites[i].draw(graphics, frontX, frontY, 20);
                    frontSprites[i].draw(graphics, frontX - frontLayout[i][3], frontY, 20);
                    return;
                }
                frontSprites[i].draw(graphics, frontX, frontY, 20);
                frontSprites[i].draw(graphics, frontX - frontLayout[i][3], frontY, 20);
                frontSprites[i].draw(graphics, frontX - (frontLayout[i][3] << 1), frontY, 20);
                frontSprites[i].draw(graphics, frontX + frontLayout[i][3], frontY, 20);
            }
        } else
        {
            int backX = backLayout[i][0] >> 7;
            int backY = backLayout[i][1] - Game.cameraY + Game.shakeOffsetY + Game.hudOffset + parallaxOffset;
            // Kind 1 back rows draw their own image only on the arena maps and map 53. On every
            // other map such a row stands for the path node tiles, and loadMapLayout loads no
            // image for it.
            if(backLayout[i][4] == 1)
            {
                switch(Game.currentMap)
                {
                case 32:
                case 33:
                case 34:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 57:
                    int anchoredBackX = backX - Game.cameraX;
                    backSprites[i].draw(graphics, anchoredBackX, backY, 20);
                    break;

                // Each path node holds x, y, width, height and a tileSprites id; only the nodes
                // overlapping the view are drawn.
                default:
                    if(Game.pathCount > 0)
                    {
                        for(int pathNo = 0; pathNo < Game.pathCount; pathNo++)
                        {
                            int pathX = Game.pathNodes[pathNo][0];
                            int pathY = Game.pathNodes[pathNo][1];
                            if(Game.overlapsView(pathX, pathY, Game.pathNodes[pathNo][2], Game.pathNodes[pathNo][3]))
                            {
                                tileSprites[Game.pathNodes[pathNo][4]].draw(graphics, pathX - Game.cameraX, pathY - Game.cameraY + Game.shakeOffsetY + Game.hudOffset, 20);
                            }
                        }

                    }
                    return;
                }
            } else
            if(backLayout[i][4] == 6)
            {
                if(Game.eventCount > 0)
                {
                    for(int eventNo = 0; eventNo < Game.eventCount; eventNo++)
                    {
                        int eventX = Game.eventList[eventNo][0];
                        int eventY = Game.eventList[eventNo][1];
                        if(Game.overlapsView(eventX, eventY, Game.eventList[eventNo][2], Game.eventList[eventNo][3]))
                        {
                            tileSprites[Game.eventList[eventNo][4]].draw(graphics, eventX - Game.cameraX, eventY - Game.cameraY + Game.shakeOffsetY + Game.hudOffset, 20);
                        }
                    }

                }
            } else
            if(backLayout[i][3] < 240)
            {
                backSprites[i].draw(graphics, backX, backY, 20);
                backSprites[i].draw(graphics, backX - backLayout[i][3], backY, 20);
                backSprites[i].draw(graphics, backX - (backLayout[i][3] << 1), backY, 20);
                backSprites[i].draw(graphics, backX + backLayout[i][3], backY, 20);
            } else
            {
                backSprites[i].draw(graphics, backX, backY, 20);
                backSprites[i].draw(graphics, backX - backLayout[i][3], backY, 20);
            }
        }
    }

    /**
     * Moves and then draws every row of one layer table; flag picks the front table. Anchored rows
     * (kind 1) are drawn without moving. Every other row gets a horizontal step from its kind, and
     * its x is then wrapped so that it stays between 0 and 240 pixels.
     */
    private void drawLayer(Graphics graphics, boolean flag)
    {
        if(flag)
        {
            if(frontLayout != null)
            {
                for(byte frontRowNo = 0; frontRowNo < frontLayout.length; frontRowNo++)
                {
                    if(frontLayout[frontRowNo][4] != 1)
                    {
                        int i = 0;
                        // The step runs opposite to the camera. Kind -1 drifts by its own [2]
                        // every frame. Kinds 0 and 2 follow a camera scroll at full and half
                        // speed, and kind 4 at 140/128 through scaleByLayer. The camera-tied kinds
                        // move only on frames where state 1 set scrollingLeft or scrollingRight.
                        switch(frontLayout[frontRowNo][4])
                        {
                        case -1:
                            i = -frontLayout[frontRowNo][2];
                            break;

                        case 0:
                            if(Game.scrollingLeft || Game.scrollingRight)
                            {
                                i = -Game.scrollSpeed;
                            }
                            break;

                        case 2:
                            if(Game.scrollingLeft || Game.scrollingRight)
                            {
                                i = -(Game.scrollSpeed >> 1);
                            }
                            break;

                        case 4:
                            if(Game.scrollingLeft || Game.scrollingRight)
                            {
                                i = -scaleByLayer((byte)-1, Game.scrollSpeed);
                            }
                            break;
                        }
                        if(i != 0)
                        {
                            frontLayout[frontRowNo][0] += i;
                        }
                        // Wrapping by one period keeps the copies drawn by drawLayerSprite
                        // covering the screen. Example: period 240 and x at -3 pixels gives 237.
                        if(frontLayout[frontRowNo][0] < 0)
                        {
                            frontLayout[frontRowNo][0] += Game.toFixed(frontLayout[frontRowNo][3]);
                        }
                        if(frontLayout[frontRowNo][0] >> 7 > 240)
                        {
                            frontLayout[frontRowNo][0] -= Game.toFixed(frontLayout[frontRowNo][3]);
                        }
                    }
                    drawLayerSprite(graphics, frontRowNo, flag);
                }

            }
            return;
        }
        if(backLayout != null)
        {
            for(byte backRowNo = 0; backRowNo < backLayout.length; backRowNo++)
            {
                if(backLayout[backRowNo][4] != 1)
                {
                    int j = 0;
                    // Kind 5 scales the camera step by the row's own speed factor through
                    // scaleByLayer; kind 3 and any kind not listed get no step.
                    switch(backLayout[backRowNo][4])
                    {
                    case -1:
                        j = -backLayout[backRowNo][2];
                        break;

                    case 0:
                        if(Game.scrollingLeft || Game.scrollingRight)
                        {
                            j = -Game.scrollSpeed;
                        }
                        break;

                    case 2:
                        if(Game.scrollingLeft || Game.scrollingRight)
                        {
                            j = -(Game.scrollSpeed >> 1);
                        }
                        break;

                    case 5:
                        if(Game.scrollingLeft || Game.scrollingRight)
                        {
                            j = -scaleByLayer(backRowNo, Game.scrollSpeed);
                        }
                        break;
                    }
                    if(backLayout[backRowNo][5] != 0)
                    {
                        // k is (cameraY - 24) divided by 160, kept with 7 fraction bits, and the
                        // offset is factor * k / 128. Example: factor 160 at cameraY 184 gives k
                        // 128 and offset 160, which cancels the camera's 160 pixels of travel, so
                        // that row stays fixed on screen. A small factor such as 17 moves almost
                        // with the world.
                        int k = (Game.cameraY - 24 << 7) / 160;
                        parallaxOffset = backLayout[backRowNo][6] * k >> 7;
                    } else
                    {
                        parallaxOffset = 0;
                    }
                    if(j != 0)
                    {
                        backLayout[backRowNo][0] += j;
                    }
                    if(backLayout[backRowNo][0] < 0)
                    {
                        backLayout[backRowNo][0] += Game.toFixed(backLayout[backRowNo][3]);
                    }
                    if(backLayout[backRowNo][0] >> 7 > 240)
                    {
                        backLayout[backRowNo][0] -= Game.toFixed(backLayout[backRowNo][3]);
                    }
                }
                drawLayerSprite(graphics, backRowNo, flag);
            }

        }
    }

    /**
     * State 17: draws the scene under a panel listing travel targets from LAYOUT_TABLE and handles
     * its keys. Side 0 lists rows 0 to 3 and the other side rows 4 to 8, and Game.menuIndex is the
     * cursor within that list.
     */
    private void drawMapSelect(Graphics graphics)
    {
        drawBackground(graphics);
        drawTerrain(graphics);
        drawGates(graphics);
        drawEnemies(graphics);
        drawHeroAndAllies(graphics);
        drawAttacks(graphics);
        drawOverlay(graphics);
        Game.player.backgroundPanel.draw(graphics, 120, 160, 3);
        Game.drawPanel(graphics, 44, 59, 2);
        int starti = Game.sideIndex == 0 ? 0 : 4;
        int i = Game.sideIndex == 0 ? 4 : 5;
        for(int j = 0; j < i; j++)
        {
            canvas.placeImages[j + starti].draw(graphics, LAYOUT_TABLE[j + starti][0] + 44, LAYOUT_TABLE[j + starti][1] + 59, 20);
            // Each entry shows its icon and, beneath it, the range start, digit image 10 and the
            // range end. Example: side 1, entry 2 is row 6, drawn at 124, 89 with range 22 to 26
            // and target map 21.
            Game.drawNumber(graphics, canvas.digits, LAYOUT_TABLE[j + starti][6], LAYOUT_TABLE[j + starti][0] + 44 + 19, LAYOUT_TABLE[j + starti][1] + 59 + 34, false);
            canvas.digits[10].draw(graphics, LAYOUT_TABLE[j + starti][0] + 44 + 13 + 13, LAYOUT_TABLE[j + starti][1] + 59 + 34, 20);
            Game.drawNumber(graphics, canvas.digits, LAYOUT_TABLE[j + starti][7], LAYOUT_TABLE[j + starti][0] + 44 + 13 + 24, LAYOUT_TABLE[j + starti][1] + 59 + 34, true);
            canvas.placeNameImages[j + starti].draw(graphics, LAYOUT_TABLE[j + starti][2] + 44, LAYOUT_TABLE[j + starti][3] + 59, 20);
        }

        Game.player.drawCursor(graphics, LAYOUT_TABLE[Game.menuIndex + starti][2] + 7 + 44, LAYOUT_TABLE[Game.menuIndex + starti][3] + 10 + 59, 0);
        // The notice is drawn over the list, but the list's keys are read only while it is closed.
        // While it is open, any pressed key just closes it.
        if(!questNoticeClosed)
        {
            Game.player.yesNoPanel.draw(graphics, 120, 160, 3);
            graphics.setColor(0xffffff);
            graphics.drawString("\u9700\u4efb\u52a1\u5f00\u542f", 120, 145, 17);
        }
        if(questNoticeClosed)
        {
            if(isKeyPressed(GameCanvas.upKeys))
            {
                Game.player.slotFrames[0] = 0;
                if(--Game.menuIndex < 0)
                {
                    Game.menuIndex = i - 1;
                }
            } else
            if(isKeyPressed(GameCanvas.downKeys))
            {
                Game.player.slotFrames[0] = 0;
                if(++Game.menuIndex >= i)
                {
                    Game.menuIndex = 0;
                }
            } else
            if(isKeyPressed(GameCanvas.confirmKeys))
            {
                // A target needs its quest (column 5) at status 3 or 4. Quest 0, used by row 8, is
                // always open.
                int quest = LAYOUT_TABLE[Game.menuIndex + starti][5];
                if(QuestManager.quests[quest].status != 4 && QuestManager.quests[quest].status != 3 && quest != 0)
                {
                    questNoticeClosed = false;
                    return;
                }
                // While purchase 0 is not yet bought and quest 2 has status 3, travel first needs
                // 9 free bag places, the number of insert calls in onPurchaseResult case 0.
                // Without the room, the selector closes and shows the bag notice. With it, the
                // frame ends if buy(0) returns true; otherwise travel goes ahead at once.
                if(!isBought((byte)0) && QuestManager.quests[2].status == 3)
                {
                    if(!hasBagRoom(9))
                    {
                        Game.player.slotFrames[0] = 0;
                        Game.menuIndex = 0;
                        setMode((byte)1);
                        if(Game.sideIndex == 0)
                        {
                            Game.hero.posX += Game.toFixed(50);
                        } else
                        {
                            Game.hero.posX -= Game.toFixed(60);
                        }
                        shopTimer = 30;
                        bagNoticeClosed = false;
                        return;
                    }
                    if(buy((byte)0))
                    {
                        return;
                    }
                }
                // Travel takes the target map from column 4 and sets entry mode 2, so loadMapFile
                // places the hero at map code 54; onDefault then re-enters this screen.
                Game.player.slotFrames[0] = 0;
                Game.currentMap = LAYOUT_TABLE[Game.menuIndex + starti][4];
                Game.entryMode = 2;
                Game.menuIndex = 0;
                onDefault((byte)1, (byte)0);
            } else
            if(isKeyPressed(GameCanvas.backKeys))
            {
                Game.player.slotFrames[0] = 0;
                Game.menuIndex = 0;
                setMode((byte)1);
                if(Game.sideIndex == 0)
                {
                    Game.hero.posX += Game.toFixed(50);
                } else
                {
                    Game.hero.posX -= Game.toFixed(60);
                }
            }
        } else
        if(canvas.pressedKeys != 0)
        {
            questNoticeClosed = true;
        }
    }

    /**
     * Draws the hero, Game.boss, the party, the compass and the ghost sprite. stats[0] counts down
     * an item icon with action stats[1], shown 30 pixels above the hero or 42 above the boss.
     * While the count is 18 to 20 the blast animation also plays. Example: a revive sets it to 20,
     * and the icon stays for about 20 frames as state 1 counts it down.
     */
    private void drawHeroAndAllies(Graphics graphics)
    {
        if(Game.hero.stats[0] > 0)
        {
            if(Game.hero.stats[0] > 17)
            {
                Game.blastAnim.draw(graphics, Game.hero.getScreenX(), Game.hero.getScreenY() - 30);
                Game.blastAnim.nextFrame();
            }
            Game.itemSprite.setAction(Game.hero.stats[1]);
            Game.itemSprite.draw(graphics, Game.hero.getScreenX(), Game.hero.getScreenY() - 30);
        }
        if(Game.boss != null && Game.boss.stats[0] > 0)
        {
            if(Game.boss.stats[0] > 17)
            {
                Game.blastAnim.draw(graphics, Game.boss.getScreenX(), Game.boss.getScreenY() - 42);
                Game.blastAnim.nextFrame();
            }
            Game.itemSprite.setAction(Game.boss.stats[1]);
            Game.itemSprite.draw(graphics, Game.boss.getScreenX(), Game.boss.getScreenY() - 42);
        }
        // Party sprites are drawn when either playerVisible or partyVisible is set; status effect
        // kind 4 clears partyVisible when it ends.
        if(Game.playerVisible || Game.partyVisible)
        {
            for(int i = 0; i < Game.party.length; i++)
            {
                Game.party[i].draw(graphics, Game.party[i].getScreenX(), Game.party[i].getScreenY());
            }

        }
        if(Game.showCompass)
        {
            Game.compass.draw(graphics, Game.compass.getScreenX(), Game.compass.getScreenY());
        }
        if(Game.hero.state != -1)
        {
            Game.hero.draw(graphics);
        }
        if(Game.boss != null)
        {
            Game.boss.draw(graphics);
            if(Game.boss.hitFlash)
            {
                Game.boss.drawStatus(graphics);
            }
        }
        if(Game.hero.hitFlash)
        {
            Game.hero.drawStatus(graphics);
        }
        // The ghost sprite is drawn without any condition; loadMapFile and loadForState place it
        // on the hero.
        Game.ghostSprite.draw(graphics, Game.ghostSprite.getScreenX(), Game.ghostSprite.getScreenY());
    }

    /**
     * Draws the HUD and advances some of its timers, so it runs once per frame in states 1 and 15.
     * Bar lengths are proportions: weapon durability out of 77, hero hp out of 69, and experience
     * (baseArmor over rollCeiling) out of 67. Example: hp 50 of 200 gives 50 * 69 / 200 = 17
     * pixels.
     */
    private void drawStatusBar(Graphics graphics)
    {
        int i = 0;
        if(Game.player.getItemAt(0) != null)
        {
            i = (Game.player.getItemAt(0).owner.durability * 77) / Game.player.getItemAt(0).owner.maxDurability;
        }
        int j = (Game.hero.hp * 69) / Game.hero.maxHp;
        // rollCeiling (exp to the next level) of 0 would divide by zero here.
        int k = (CreatureStats.baseArmor * 67) / CreatureStats.rollCeiling;
        int statusX = 190;
        int statusY = 45;
        // In the weapon swap state the weapon panel floats 50 pixels above the hero instead of
        // sitting at 190, 45.
        if(state == 15)
        {
            statusX = Game.hero.getScreenX();
            statusY = Game.hero.getScreenY() - 50;
        }
        Game.statusBar.draw(graphics, statusX, statusY);
        if(!wasSelecting && !wasNavigating)
        {
            if(Game.player.getItemAt(1) != null)
            {
                drawBorderBox(graphics, statusX - 9 - 18 - 1, statusY - 17 + 14 - 1, 17, 17, 1);
                graphics.setColor(0x2d0138);
                graphics.fillRect(statusX - 9 - 18, statusY - 17 + 14, 17, 17);
                Game.itemSprite.setAction(Game.player.getItemAt(1).icon);
                Game.itemSprite.draw(graphics, statusX - 18, statusY + 14);
            }
            if(Game.player.getItemAt(2) != null)
            {
                drawBorderBox(graphics, statusX - 9 + 19 - 1, statusY - 17 + 14 - 1, 17, 17, 1);
                graphics.setColor(0x2d0138);
                graphics.fillRect(statusX - 9 + 19, statusY - 17 + 14, 17, 17);
                Game.itemSprite.setAction(Game.player.getItemAt(2).icon);
                Game.itemSprite.draw(graphics, statusX + 19, statusY + 14);
            }
            drawBorderBox(graphics, statusX - 39, statusY - 12, i, 77, 3);
        }
        drawBorderBox(graphics, 46, 35, j, 69, 4);
        drawBorderBox(graphics, 48, 41, k, 67, 2);
        // Maps 53 to 57 show no place label; other maps get the name image and number from
        // Game.getPlaceLabel.
        if(Game.currentMap != 53 && Game.currentMap != 54 && Game.currentMap != 55 && Game.currentMap != 56 && Game.currentMap != 57)
        {
            canvas.placeNameImages[Game.getPlaceLabel(Game.currentMap)[0]].draw(graphics, 3, 67, 20);
            Game.drawNumber(graphics, Game.player.playerInfoDigits, Game.getPlaceLabel(Game.currentMap)[1], 5, 111, true);
        }
        // The combo counter slides in from the right over three frames while more than one hit
        // counts.
        if(Game.hitCount > 1)
        {
            canvas.combo2Image.draw(graphics, 300 - 20 * comboStep, 128, 24);
            Game.drawNumber(graphics, canvas.comboDigits, Game.hitCount, 167, 108, false);
            canvas.comboImage.draw(graphics, 239, 104, 24);
            if(comboStep < 2)
            {
                comboStep++;
            }
        } else
        {
            comboStep = 0;
        }
        canvas.ui1Image.draw(graphics, 0, 0, 20);
        GameCanvas.drawNumber(graphics, Game.player.playerLvDigits, CreatureStats.defaultJ, 20, 43, true);
        canvas.ui2Image.draw(graphics, 1, 278, 20);
        // A ready skill (cooldown 0) gets a frame around its icon. A cooling skill is drawn one
        // pixel lower under a black overlay whose height is the remaining cooldown times 17 over
        // the total. Example: 30 of 60 frames left gives 8 pixels.
        if(Game.player.getItemAt(0) != null && Game.player.getItemAt(0).owner.skillA != -3)
        {
            Game.itemSprite.setAction(Game.player.getItemAt(0).owner.skillAIcon);
            if(Game.player.getItemAt(0).owner.mainCooldown[0] == 0)
            {
                drawBorderBox(graphics, 58, 299, 17, 17, 5);
                Game.itemSprite.draw(graphics, 68, 317);
            } else
            {
                Game.itemSprite.draw(graphics, 68, 318);
                int mainCoolLen = (Game.player.getItemAt(0).owner.mainCooldown[0] * 17) / Game.player.getItemAt(0).owner.mainCooldown[1];
                canvas.blackImage.drawSub(graphics, 58, 300, 0, 0, 17, mainCoolLen, 0);
            }
        }
        if(Game.player.getItemAt(0) != null && Game.player.getItemAt(0).owner.skillB != -3)
        {
            Game.itemSprite.setAction(Game.player.getItemAt(0).owner.skillBIcon);
            if(Game.player.getItemAt(0).owner.subCooldown[0] == 0)
            {
                drawBorderBox(graphics, 85, 299, 17, 17, 5);
                Game.itemSprite.draw(graphics, 95, 317);
            } else
            {
                Game.itemSprite.draw(graphics, 95, 318);
                int subCoolLen = (Game.player.getItemAt(0).owner.subCooldown[0] * 17) / Game.player.getItemAt(0).owner.subCooldown[1];
                canvas.blackImage.drawSub(graphics, 85, 300, 0, 0, 17, subCoolLen, 0);
            }
        }
        // Six buff cells in two rows of three, 19 pixels apart, starting at 67, 68. Cell 0 goes to
        // the weapon's passive when it has one, and each status effect takes the first free cell.
        // The overlay height is elapsed frames times 17 over the effect's maxHp. Example: hp 30 of
        // maxHp 120 gives 90 * 17 / 120 = 12.
        int buffSlotUsed[] = {
            0, 0, 0, 0, 0, 0
        };
        if(Game.player.getItemAt(0) != null && Game.player.getItemAt(0).owner.passive != -3)
        {
            Game.itemSprite.setAction(Game.player.getItemAt(0).owner.passiveIcon);
            Game.itemSprite.draw(graphics, 67, 68);
            drawBorderBox(graphics, 57, 50, 17, 17, 5);
            buffSlotUsed[0] = 1;
        }
        for(int buffNo = 0; buffNo < Game.statusEffects.length; buffNo++)
        {
            if(Game.statusEffects[buffNo] == null)
            {
                continue;
            }
            for(int buffSlotNo = 0; buffSlotNo < 6; buffSlotNo++)
            {
                if(buffSlotUsed[buffSlotNo] == 0)
                {
                    int buffIconX = 67 + (buffSlotNo % 3) * 19;
                    int buffIconY = 68 + (buffSlotNo / 3) * 19;
                    Game.itemSprite.setAction(Game.statusEffects[buffNo].spriteFrame);
                    Game.itemSprite.draw(graphics, buffIconX, buffIconY);
                    int buffElapsedLen = ((Game.statusEffects[buffNo].maxHp - Game.statusEffects[buffNo].hp) * 17) / Game.statusEffects[buffNo].maxHp;
                    canvas.blackImage.drawSub(graphics, buffIconX - 10, buffIconY - 18, 0, 0, 17, buffElapsedLen, 0);
                    drawBorderBox(graphics, buffIconX - 10, buffIconY - 18, 17, 17, 5);
                    buffSlotUsed[buffSlotNo] = 1;
                    break;
                }
            }

        }

        // This method decrements BattleAi.hurtTimer, and the button blinks by drawing image 2 on
        // even values. Otherwise the image depends on whether the hero is in the mode's second
        // stateTable state.
        if(BattleAi.hurtTimer > 0)
        {
            if(BattleAi.hurtTimer % 2 == 0)
            {
                canvas.buttonImages[2].draw(graphics, 6, 289, 20);
            }
            canvas.buttonImages[1].draw(graphics, 11, 293, 20);
            BattleAi.hurtTimer--;
        } else
        if(Game.hero.state == Game.stateTable[Game.mode][1])
        {
            canvas.buttonImages[1].draw(graphics, 11, 293, 20);
        } else
        {
            canvas.buttonImages[0].draw(graphics, 6, 289, 20);
        }
        // Game.messageTimer advances here. The text alternates between two colors each frame,
        // rises one pixel per frame from y 314, and closes once the timer passes 15.
        if(Game.messageActive)
        {
            if(++Game.messageTimer % 2 == 0)
            {
                graphics.setColor(250, 70, 70);
            } else
            {
                graphics.setColor(250, 255, 255);
            }
            // Kind 50 shows the score last gained. Kinds 56 and 57 are the messages useItemSlot
            // raises for too little durability and for a skill still cooling down.
            String s = null;
            switch(Game.messageKind)
            {
            case 50:
                s = (new StringBuffer()).append("\u7ecf\u9a8c +").append(Game.lastScore).append("").toString();
                break;

            case 56:
                s = "\u6b66\u5668\u8010\u4e45\u4e0d\u8db3";
                break;

            case 57:
                s = "\u6280\u80fd\u6b63\u5728\u51b7\u5374\u4e2d";
                break;
            }
            if(Game.messageKind == 52 || Game.messageKind == 53)
            {
                if(Game.messageTimer % 2 == 0)
                {
                    Game.drawOutlinedText(graphics, s, 65, 48, 20, 0xffffff, 0x0235e8);
                }
            } else
            if(Game.messageKind != 54)
            {
                graphics.drawString(s, 120, 320 - Game.messageTimer - 5, 33);
            }
            if(Game.messageTimer > 15)
            {
                Game.messageActive = false;
                Game.messageTimer = 0;
            }
        }
        // Game.exitX and Game.spawnX name two quick-use items when they are not negative. Their
        // icons come from exitY and spawnY, and their counts from slotAValue and slotBValue, which
        // state 1 refreshes.
        if(Game.exitX > -1)
        {
            Game.itemSprite.setAction(Game.exitY);
            Game.itemSprite.draw(graphics, 148, 318);
            Game.drawNumber(graphics, canvas.digits, slotAValue, 158, 310, false);
        }
        if(Game.spawnX > -1)
        {
            Game.itemSprite.setAction(Game.spawnY);
            Game.itemSprite.draw(graphics, 175, 318);
            Game.drawNumber(graphics, canvas.digits, slotBValue, 185, 310, false);
        }
        // The bag notice closes after shopTimer frames, or at once when any key is pressed.
        if(!bagNoticeClosed)
        {
            Game.player.yesNoPanel.draw(graphics, 120, 160, 3);
            graphics.setColor(0xffffff);
            graphics.drawString("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3!", 120, 145, 17);
            if(shopTimer > 0)
            {
                shopTimer--;
            } else
            {
                bagNoticeClosed = true;
            }
            if(canvas.pressedKeys != 0)
            {
                shopTimer = 0;
                bagNoticeClosed = true;
            }
        }
    }

    /**
     * Runs the scripted event named by a numeric dialog; state 8 calls it after such a dialog
     * closes. Numbers not listed do nothing.
     */
    private static void runNpcEvent(int i)
    {
        switch(i)
        {
        default:
            break;

        // Events 99 and 104 empty the bag and inventory and put a fixed starting set in inventory
        // slots 0, 3 and 5. They then recompute hero stats and queue map 53. Only event 99 also
        // adds item 221.
        case 99:
        case 104:
            Game.player.bagSlots.resetSlots();
            Game.player.inventory.resetSlots();
            Game.player.bagSlots.insertAt(new LootRoll(177), 0);
            Game.player.bagSlots.resetSlots();
            Game.player.inventory.slots[0].addItem(new LootRoll(100));
            Game.player.inventory.slots[3].addItem(new LootRoll(130));
            Game.player.inventory.slots[5].addItem(new LootRoll(145));
            CreatureStats.recalcHeroStats(Game.hero);
            if(i == 99)
            {
                Game.player.bagSlots.insert(new LootRoll(221));
            }
            // State 1 reads pendingMap early in its next frame and reloads the screen for nextMap.
            Game.nextMap = 53;
            Game.entryMode = 0;
            Game.pendingMap = true;
            break;

        // Event 116 gives input back and replaces the scene gate array with an empty one of 50
        // entries.
        case 116:
            Game.inputEnabled = true;
            Game.drops = null;
            Game.drops = new SceneGate[50];
            break;

        // Event 117 opens portal 3, then branches on the bag's count of item 169, the same item
        // the play loop spends on revives. With two or more, both are spent, special state 1 is
        // set, and NPCs 13 and 11 appear. With one, text 119 is shown. With none, special state 4
        // is set, which keeps NPCs 11 and 13 out of map 53.
        case 117:
            Game.spawnEvent(330, 300, (short)19, new int[] {
                3
            });
            if(Game.player.bagSlots.countItem(169) >= 2)
            {
                Game.specialState = 1;
                Game.showText(118);
                Game.player.bagSlots.consume(169, 2);
                Game.spawnEvent(250, 320, (short)13, null);
                Game.spawnEvent(300, 300, (short)11, null);
                Game.player.dialogs.updateGroupPriority();
            } else
            if(Game.player.bagSlots.countItem(169) >= 1)
            {
                Game.showText(119);
            } else
            {
                Game.specialState = 4;
                Game.showText(120);
            }
            break;

        case 118:
            Game.showText(121);
            break;

        case 119:
            Game.talkRequested = true;
            break;

        case 120:
            Game.showText(124);
            break;
        }
    }

    /**
     * Dash input: number key 5 or 14 held. It never counts in mode 0, the mode state 1 picks when
     * the map has no creatures.
     */
    private boolean isDashHeld()
    {
        if(Game.mode != 0 && (hasHeldNumKey((byte)5) || hasHeldNumKey((byte)14)))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Chooses the back and front layer tables and images for Game.currentMap; maps that share a
     * look share a group, and maps 0 to 57 each fall in one group. Columns 0 and 2 are written in
     * pixels and converted to fixed point at the end, so this must run once per fresh table, as
     * loadMapFile does.
     */
    private void loadMapLayout()
    {
        // Only the group starting with map 7 sets a 52-pixel HUD band; every other map gets none.
        Game.hudOffset = 0;
        switch(Game.currentMap)
        {
        default:
            break;
        case 0: // '\0'
        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
        case 8: // '\b'
        case 9: // '\t'
        case 21: // '\025'
        case 23: // '\027'
        case 25: // '\031'
        case 37: // '%'
        case 41: // ')'
        case 44: // ','
        case 46: // '.'
        case 56: // '8'
            // Seven columns per back row, as described at backLayout. Row 7 has vertical parallax
            // with factor 10. Rows 6 and 8 are the path node and event node rows, so no image is
            // loaded for them.
            backLayout = (new int[][] {
                {
                    24, 132, 6, 240, 5, 0, 0
                }, {
                    24, 117, 15, 120, 5, 0, 0
                }, {
                    24, 90, 25, 150, 5, 0, 0
                }, {
                    24, 95, 35, 200, 5, 0, 0
                }, {
                    24, 352, 50, 240, 5, 0, 0
                }, {
                    24, 85, 0, 240, 0, 0, 0
                }, {
                    0, 0, 0, 0, 1, 0, 0
                }, {
                    24, 393, 0, 240, 0, 1, 10
                }, {
                    0, 0, 0, 0, 6, 0, 0
                }
            });
            backSprites[0] = Game.loadSpriteDefault("backmap40.png");
            backSprites[1] = Game.loadSpriteDefault("backmap41.png");
            backSprites[2] = Game.loadSpriteDefault("backmap42.png");
            backSprites[3] = Game.loadSpriteDefault("backmap43.png");
            backSprites[4] = Game.loadSpriteDefault("backmap44.png");
            backSprites[5] = Game.loadSpriteDefault("backmap45.png");
            backSprites[7] = Game.loadSpriteDefault("backmap47.png");
            frontLayout = (new int[][] {
                {
                    24, 24, 0, 240, 0
                }, {
                    24, 24, 0, 500, 0
                }, {
                    24, 435, 0, 240, 0
                }, {
                    24, 453, 0, 240, 4
                }
            });
            frontSprites[0] = Game.loadSpriteDefault("frontmap40.png");
            frontSprites[1] = Game.loadSpriteDefault("frontmap41.png");
            frontSprites[2] = Game.loadSpriteDefault("frontmap42.png");
            frontSprites[3] = Game.loadSpriteDefault("frontmap43.png");
            break;

        case 1: // '\001'
        case 10: // '\n'
        case 14: // '\016'
        case 16: // '\020'
        case 26: // '\032'
        case 27: // '\033'
        case 39: // '\''
        case 42: // '*'
            // A single anchored back row, which draws the path nodes; the two front images are
            // anchored side by side at x 24 and 273.
            backLayout = (new int[][] {
                {
                    0, 0, 0, 0, 1, 0, 0
                }
            });
            frontLayout = (new int[][] {
                {
                    24, 24, 0, 0, 1
                }, {
                    273, 24, 0, 0, 1
                }
            });
            frontSprites[0] = Game.loadSpriteDefault("frontmap30.png");
            frontSprites[1] = Game.loadSpriteDefault("frontmap31.png");
            break;

        case 3: // '\003'
        case 6: // '\006'
        case 17: // '\021'
        case 20: // '\024'
        case 29: // '\035'
        case 31: // '\037'
        case 36: // '$'
        case 40: // '('
        case 43: // '+'
        case 54: // '6'
            // Every scrolling back row has vertical parallax. The factors fall from 160 for the
            // top row, which stays fixed on screen, down to 17, so lower rows follow the world
            // more closely. Row 11 is the path node row.
            backLayout = (new int[][] {
                {
                    24, 24, 0, 240, 3, 1, 160
                }, {
                    24, 67, 6, 240, 5, 1, 178
                }, {
                    24, 96, 10, 240, 5, 1, 175
                }, {
                    24, 120, 15, 240, 5, 1, 162
                }, {
                    24, 166, 25, 240, 5, 1, 144
                }, {
                    24, 168, 30, 240, 5, 1, 134
                }, {
                    24, 214, 35, 240, 5, 1, 125
                }, {
                    24, 235, 40, 240, 5, 1, 102
                }, {
                    24, 319, 50, 240, 5, 1, 64
                }, {
                    24, 351, 60, 240, 5, 1, 39
                }, {
                    24, 390, 0, 240, 0, 1, 17
                }, {
                    524, 258, 0, 0, 1, 0, 0
                }, {
                    24, 417, 0, 240, 0, 0, 0
                }
            });
            backSprites[0] = Game.loadSpriteDefault("backmap0.png");
            backSprites[1] = Game.loadSpriteDefault("backmap1.png");
            backSprites[2] = Game.loadSpriteDefault("backmap2.png");
            backSprites[3] = Game.loadSpriteDefault("backmap3.png");
            backSprites[4] = Game.loadSpriteDefault("backmap4.png");
            backSprites[5] = Game.loadSpriteDefault("backmap5.png");
            backSprites[6] = Game.loadSpriteDefault("backmap6.png");
            backSprites[7] = Game.loadSpriteDefault("backmap7.png");
            backSprites[8] = Game.loadSpriteDefault("backmap8.png");
            backSprites[9] = Game.loadSpriteDefault("backmap9.png");
            backSprites[10] = Game.loadSpriteDefault("backmap10.png");
            backSprites[12] = Game.loadSpriteDefault("backmap12.png");
            frontLayout = (new int[][] {
                {
                    400, 450, 0, 0, 1
                }, {
                    600, 430, 0, 0, 1
                }, {
                    24, 454, 0, 240, 4
                }
            });
            frontSprites[0] = Game.loadSpriteDefault("frontmap0.png");
            frontSprites[1] = Game.loadSpriteDefault("frontmap1.png");
            frontSprites[2] = Game.loadSpriteDefault("frontmap2.png");
            break;

        case 7: // '\007'
        case 12: // '\f'
        case 13: // '\r'
        case 15: // '\017'
        case 18: // '\022'
        case 19: // '\023'
        case 22: // '\026'
        case 24: // '\030'
        case 30: // '\036'
        case 35: // '#'
        case 38: // '&'
        case 45: // '-'
        case 55: // '7'
            // With hudOffset 52, the layers shift down by 52 pixels and drawOverlay blacks out the
            // band above them.
            Game.hudOffset = 52;
            backLayout = (new int[][] {
                {
                    24, 32, 6, 480, 5, 0, 0
                }, {
                    24, 32, 0, 480, 0, 0, 0
                }, {
                    24, 42, 0, 220, 0, 0, 0
                }, {
                    0, 0, 0, 0, 1, 0, 0
                }
            });
            backSprites[0] = Game.loadSpriteDefault("backmap20.png");
            backSprites[1] = Game.loadSpriteDefault("backmap21.png");
            backSprites[2] = Game.loadSpriteDefault("backmap22.png");
            frontLayout = (new int[][] {
                {
                    24, 24, 0, 480, 0
                }, {
                    24, 154, 0, 480, 4
                }
            });
            frontSprites[0] = Game.loadSpriteDefault("frontmap10.png");
            frontSprites[1] = Game.loadSpriteDefault("frontmap11.png");
            break;

        case 11: // '\013'
        case 28: // '\034'
            backLayout = (new int[][] {
                {
                    0, 0, 0, 0, 1, 0, 0
                }
            });
            frontLayout = (new int[][] {
                {
                    24, 24, 0, 0, 1
                }, {
                    273, 24, 0, 0, 1
                }, {
                    24, 664, 0, 0, 1
                }, {
                    273, 664, 0, 0, 1
                }
            });
            frontSprites[0] = Game.loadSpriteDefault("frontmap30.png");
            frontSprites[1] = Game.loadSpriteDefault("frontmap31.png");
            frontSprites[2] = Game.loadSpriteDefault("frontmap30.png");
            frontSprites[3] = Game.loadSpriteDefault("frontmap31.png");
            break;

        case 32: // ' '
        case 33: // '!'
        case 34: // '"'
        case 47: // '/'
        case 48: // '0'
        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 52: // '4'
        case 57: // '9'
            // Each arena map cuts one region out of backmap94, given as x, y, width and height;
            // maps 52 and 57 share one. Example: map 47 crops at 336, 158, so the floor row sits
            // at y 481 - 158 = 323 and the event node at 236, 220.
            int[] arenaCrop = {
                0, 0, 0, 0
            };
            switch(Game.currentMap)
            {
            case 32: // ' '
                arenaCrop = (new int[] {
                    984, 158, 336, 303
                });
                break;

            case 33: // '!'
                arenaCrop = (new int[] {
                    1056, 158, 384, 303
                });
                break;

            case 34: // '"'
                arenaCrop = (new int[] {
                    984, 62, 456, 399
                });
                break;

            case 47: // '/'
                arenaCrop = (new int[] {
                    336, 158, 288, 303
                });
                break;

            case 48: // '0'
                arenaCrop = (new int[] {
                    528, 158, 264, 303
                });
                break;

            case 49: // '1'
                arenaCrop = (new int[] {
                    984, 158, 336, 303
                });
                break;

            case 50: // '2'
                arenaCrop = (new int[] {
                    1056, 158, 384, 303
                });
                break;

            case 51: // '3'
                arenaCrop = (new int[] {
                    984, 62, 456, 399
                });
                break;

            case 52: // '4'
            case 57: // '9'
                arenaCrop = (new int[] {
                    456, 170, 384, 287
                });
                break;
            }
            // The first row's y depends on the arena offsets so the floor lines up with the
            // cropped sprite built from arenaCrop below.
            backLayout = (new int[][] {
                {
                    24, 481 - arenaCrop[1], 0, 240, 0, 0, 0
                }, {
                    24, 24, 0, 0, 1, 0, 0
                }, {
                    100, 450, 0, 0, 6, 0, 0
                }
            });
            backSprites[0] = Game.loadSpriteDefault("backmap93.png");
            // Row 1 is anchored, and these maps are among those where drawLayerSprite draws a kind
            // 1 back row's own image, here the cropped one.
            backSprites[1] = new SpriteImage(Game.loadSpriteDefault("backmap94.png"), arenaCrop[0], arenaCrop[1], arenaCrop[2], arenaCrop[3], 0);
            Game.addEventNode(572 - arenaCrop[0], 378 - arenaCrop[1], 53, 12, 56);
            if(tileSprites[56] == null)
            {
                tileSprites[56] = Game.loadSpriteDefault("dead.png");
            }
            break;

        case 53: // '5'
            backLayout = (new int[][] {
                {
                    0, 0, 0, 0, 3, 0, 0
                }, {
                    24, 236, 0, 240, 5, 0, 0
                }, {
                    24, 590, 0, 240, 0, 0, 0
                }, {
                    24, 132, 0, 0, 1, 0, 0
                }, {
                    518, 600, 0, 0, 1, 0, 0
                }, {
                    846, 600, 0, 0, 1, 0, 0
                }, {
                    1200, 600, 0, 0, 1, 0, 0
                }
            });
            backSprites[0] = Game.loadSpriteDefault("backmap90.png");
            backSprites[1] = Game.loadSpriteDefault("backmap92.png");
            backSprites[2] = Game.loadSpriteDefault("backmap93.png");
            backSprites[3] = Game.loadSpriteDefault("backmap94.png");
            backSprites[4] = Game.loadSpriteDefault("backmap95.png");
            // Rows 4 to 6 are three anchored copies of one image, at x 518, 846 and 1200.
            backSprites[5] = backSprites[4];
            backSprites[6] = backSprites[4];
            frontLayout = (new int[][] {
                {
                    24, 606, 0, 240, 0
                }
            });
            frontSprites[0] = Game.loadSpriteDefault("frontmap90.png");
            break;
        }
        // Converts x and speed to fixed point; the y, width and kind columns stay in pixels.
        if(backLayout != null)
        {
            for(int i = 0; i < backLayout.length; i++)
            {
                backLayout[i][0] = Game.toFixed(backLayout[i][0]);
                backLayout[i][2] = Game.toFixed(backLayout[i][2]);
            }

        }
        if(frontLayout != null)
        {
            for(int j = 0; j < frontLayout.length; j++)
            {
                frontLayout[j][0] = Game.toFixed(frontLayout[j][0]);
                frontLayout[j][2] = Game.toFixed(frontLayout[j][2]);
            }

        }
    }

    /**
     * Returns the level of an enemy type spawned on the current map and loads its sprite sheet as
     * a side effect; a pair not listed returns 0 and loads nothing. Each type always uses the same
     * sheet, for example 20 uses sheet 0, 21 sheet 10 and 34 sheet 14. Levels are map + 11 for
     * maps 0 to 4, map - 5 for 6 to 15, map + 1 for 16 to 51, and 1 to 4 for 54 to 57, which share
     * the cases of maps 6 to 9.
     */
    private int enemyLevelFor(short enemyType)
    {
        int level = 0;
        switch(Game.currentMap)
        {
        default:
            break;
        case 0:
            switch(enemyType)
            {
            case 21:
                level = 11;
                loadEnemySprite((byte)10);
                break;

            case 22:
                level = 11;
                loadEnemySprite((byte)2);
                break;
            }
            break;

        case 1:
            switch(enemyType)
            {
            case 21:
                level = 12;
                loadEnemySprite((byte)10);
                break;

            case 23:
                level = 12;
                loadEnemySprite((byte)3);
                break;
            }
            break;

        case 2:
            switch(enemyType)
            {
            case 23:
                level = 13;
                loadEnemySprite((byte)3);
                break;

            case 30:
                level = 13;
                loadEnemySprite((byte)1);
                break;
            }
            break;

        case 3:
            switch(enemyType)
            {
            case 24:
                level = 14;
                loadEnemySprite((byte)4);
                break;

            case 30:
                level = 14;
                loadEnemySprite((byte)1);
                break;
            }
            break;

        case 4:
            switch(enemyType)
            {
            case 21:
                level = 15;
                loadEnemySprite((byte)10);
                break;

            case 25:
                level = 15;
                loadEnemySprite((byte)7);
                break;
            }
            break;

        case 6:
        case 54:
            switch(enemyType)
            {
            case 20:
                level = 1;
                loadEnemySprite((byte)0);
                break;

            case 21:
                level = 1;
                loadEnemySprite((byte)10);
                break;
            }
            break;

        case 7:
        case 55:
            switch(enemyType)
            {
            case 21:
                level = 2;
                loadEnemySprite((byte)10);
                break;

            case 30:
                level = 2;
                loadEnemySprite((byte)1);
                break;
            }
            break;

        case 8:
        case 56:
            switch(enemyType)
            {
            case 22:
                level = 3;
                loadEnemySprite((byte)2);
                break;

            case 24:
                level = 3;
                loadEnemySprite((byte)4);
                break;
            }
            break;

        case 9:
        case 57:
            switch(enemyType)
            {
            case 23:
                level = 4;
                loadEnemySprite((byte)3);
                break;

            case 32:
                level = 4;
                loadEnemySprite((byte)12);
                break;
            }
            break;

        case 10:
            switch(enemyType)
            {
            case 26:
                level = 5;
                loadEnemySprite((byte)13);
                break;
            }
            break;

        case 11:
            switch(enemyType)
            {
            case 20:
                level = 6;
                loadEnemySprite((byte)0);
                break;

            case 21:
                level = 6;
                loadEnemySprite((byte)10);
                break;
            }
            break;

        case 12:
            switch(enemyType)
            {
            case 21:
                level = 7;
                loadEnemySprite((byte)10);
                break;

            case 27:
                level = 7;
                loadEnemySprite((byte)5);
                break;
            }
            break;

        case 13:
            switch(enemyType)
            {
            case 27:
                level = 8;
                loadEnemySprite((byte)5);
                break;

            case 28:
                level = 8;
                loadEnemySprite((byte)8);
                break;
            }
            break;

        case 14:
            switch(enemyType)
            {
            case 22:
                level = 9;
                loadEnemySprite((byte)2);
                break;

            case 32:
                level = 9;
                loadEnemySprite((byte)12);
                break;
            }
            break;

        case 15:
            switch(enemyType)
            {
            case 29:
                level = 10;
                loadEnemySprite((byte)9);
                break;
            }
            break;

        case 16:
            switch(enemyType)
            {
            case 20:
                level = 17;
                loadEnemySprite((byte)0);
                break;

            case 28:
                level = 17;
                loadEnemySprite((byte)8);
                break;
            }
            break;

        case 17:
            switch(enemyType)
            {
            case 20:
                level = 18;
                loadEnemySprite((byte)0);
                break;

            case 23:
                level = 18;
                loadEnemySprite((byte)3);
                break;
            }
            break;

        case 18:
            switch(enemyType)
            {
            case 20:
                level = 19;
                loadEnemySprite((byte)0);
                break;

            case 31:
                level = 19;
                loadEnemySprite((byte)11);
                break;
            }
            break;

        case 19:
            switch(enemyType)
            {
            case 20:
                level = 20;
                loadEnemySprite((byte)0);
                break;

            case 31:
                level = 20;
                loadEnemySprite((byte)11);
                break;
            }
            break;

        case 20:
            switch(enemyType)
            {
            case 29:
                level = 21;
                loadEnemySprite((byte)9);
                break;
            }
            break;

        case 21:
            switch(enemyType)
            {
            case 25:
                level = 22;
                loadEnemySprite((byte)7);
                break;

            case 32:
                level = 22;
                loadEnemySprite((byte)12);
                break;
            }
            break;

        case 22:
            switch(enemyType)
            {
            case 25:
                level = 23;
                loadEnemySprite((byte)7);
                break;

            case 31:
                level = 23;
                loadEnemySprite((byte)11);
                break;
            }
            break;

        case 23:
            switch(enemyType)
            {
            case 25:
                level = 24;
                loadEnemySprite((byte)7);
                break;

            case 30:
                level = 24;
                loadEnemySprite((byte)1);
                break;
            }
            break;

        case 24:
            switch(enemyType)
            {
            case 25:
                level = 25;
                loadEnemySprite((byte)7);
                break;

            case 31:
                level = 25;
                loadEnemySprite((byte)11);
                break;
            }
            break;

        case 25:
            switch(enemyType)
            {
            case 26:
                level = 26;
                loadEnemySprite((byte)13);
                break;
            }
            break;

        case 26:
            switch(enemyType)
            {
            case 20:
                level = 27;
                loadEnemySprite((byte)0);
                break;

            case 33:
                level = 27;
                loadEnemySprite((byte)6);
                break;
            }
            break;

        case 27:
            switch(enemyType)
            {
            case 20:
                level = 28;
                loadEnemySprite((byte)0);
                break;

            case 32:
                level = 28;
                loadEnemySprite((byte)12);
                break;
            }
            break;

        case 28:
            switch(enemyType)
            {
            case 20:
                level = 29;
                loadEnemySprite((byte)0);
                break;

            case 32:
                level = 29;
                loadEnemySprite((byte)12);
                break;
            }
            break;

        case 29:
            switch(enemyType)
            {
            case 20:
                level = 30;
                loadEnemySprite((byte)0);
                break;

            case 33:
                level = 30;
                loadEnemySprite((byte)6);
                break;
            }
            break;

        case 30:
            switch(enemyType)
            {
            case 20:
                level = 31;
                loadEnemySprite((byte)0);
                break;

            case 25:
                level = 31;
                loadEnemySprite((byte)7);
                break;
            }
            break;

        case 32:
            switch(enemyType)
            {
            case 31:
                level = 33;
                loadEnemySprite((byte)11);
                break;

            case 34:
                level = 33;
                loadEnemySprite((byte)14);
                break;
            }
            break;

        case 33:
            switch(enemyType)
            {
            case 31:
                level = 34;
                loadEnemySprite((byte)11);
                break;

            case 34:
                level = 34;
                loadEnemySprite((byte)14);
                break;
            }
            break;

        case 34:
            switch(enemyType)
            {
            case 28:
                level = 35;
                loadEnemySprite((byte)8);
                break;

            case 31:
                level = 35;
                loadEnemySprite((byte)11);
                break;
            }
            break;

        case 35:
            switch(enemyType)
            {
            case 25:
                level = 36;
                loadEnemySprite((byte)7);
                break;

            case 31:
                level = 36;
                loadEnemySprite((byte)11);
                break;
            }
            break;

        case 36:
            switch(enemyType)
            {
            case 25:
                level = 37;
                loadEnemySprite((byte)7);
                break;
            }
            break;

        case 37:
            switch(enemyType)
            {
            case 25:
                level = 38;
                loadEnemySprite((byte)7);
                break;

            case 32:
                level = 38;
                loadEnemySprite((byte)12);
                break;
            }
            break;

        case 38:
            switch(enemyType)
            {
            case 30:
                level = 39;
                loadEnemySprite((byte)1);
                break;

            case 32:
                level = 39;
                loadEnemySprite((byte)12);
                break;
            }
            break;

        case 39:
            switch(enemyType)
            {
            case 20:
                level = 40;
                loadEnemySprite((byte)0);
                break;

            case 30:
                level = 40;
                loadEnemySprite((byte)1);
                break;
            }
            break;

        case 40:
            switch(enemyType)
            {
            case 23:
                level = 41;
                loadEnemySprite((byte)3);
                break;

            case 31:
                level = 41;
                loadEnemySprite((byte)11);
                break;
            }
            break;

        case 41:
            switch(enemyType)
            {
            case 27:
                level = 42;
                loadEnemySprite((byte)5);
                break;

            case 33:
                level = 42;
                loadEnemySprite((byte)6);
                break;
            }
            break;

        case 42:
            switch(enemyType)
            {
            case 25:
                level = 43;
                loadEnemySprite((byte)7);
                break;

            case 34:
                level = 43;
                loadEnemySprite((byte)14);
                break;
            }
            break;

        case 43:
            switch(enemyType)
            {
            case 27:
                level = 44;
                loadEnemySprite((byte)5);
                break;

            case 34:
                level = 44;
                loadEnemySprite((byte)14);
                break;
            }
            break;

        case 44:
            switch(enemyType)
            {
            case 27:
                level = 45;
                loadEnemySprite((byte)5);
                break;

            case 33:
                level = 45;
                loadEnemySprite((byte)6);
                break;
            }
            break;

        case 45:
            switch(enemyType)
            {
            case 22:
                level = 46;
                loadEnemySprite((byte)2);
                break;

            case 34:
                level = 46;
                loadEnemySprite((byte)14);
                break;
            }
            break;

        case 47:
            switch(enemyType)
            {
            case 32:
                level = 48;
                loadEnemySprite((byte)12);
                break;

            case 34:
                level = 48;
                loadEnemySprite((byte)14);
                break;
            }
            break;

        case 48:
            switch(enemyType)
            {
            case 30:
                level = 49;
                loadEnemySprite((byte)1);
                break;

            case 34:
                level = 49;
                loadEnemySprite((byte)14);
                break;
            }
            break;

        case 49:
            switch(enemyType)
            {
            case 32:
                level = 50;
                loadEnemySprite((byte)12);
                break;

            case 34:
                level = 50;
                loadEnemySprite((byte)14);
                break;
            }
            break;

        case 50:
            switch(enemyType)
            {
            case 30:
                level = 51;
                loadEnemySprite((byte)1);
                break;

            case 34:
                level = 51;
                loadEnemySprite((byte)14);
                break;
            }
            break;

        case 51:
            switch(enemyType)
            {
            case 25:
                level = 52;
                loadEnemySprite((byte)7);
                break;

            case 34:
                level = 52;
                loadEnemySprite((byte)14);
                break;
            }
            break;
        }
        return level;
    }

    /**
     * Builds the current map from /res/map<n>.map: two shorts for width and height, one unused
     * boolean, then one object byte per cell and one terrain byte per cell, both row by row. The
     * object pass places decorations, solid cells, enemies, events and hero positions, and the
     * terrain pass fills the rest of collisionMap. Then the layer tables, scroll limits,
     * map-specific NPCs and bosses, and the starting camera are set. The flag argument is not
     * read.
     */
    private void loadMapFile(boolean flag)
    {
        InputStream mapStream = new Object().getClass().getResourceAsStream((new StringBuffer()).append("/res/map").append(Game.currentMap).append(".map").toString());
        DataInputStream mapIn = new DataInputStream(mapStream);
        try
        {
            Game.mapWidth = mapIn.readShort();
            Game.mapHeight = mapIn.readShort();
            mapIn.readBoolean();
            // Both grids are rebuilt at the new size, so every index written below must fall
            // inside them.
            Game.collisionMap = new byte[Game.mapHeight][Game.mapWidth];
            Game.tileGrid = new byte[Game.mapHeight][Game.mapWidth];
            for(int row = 0; row < Game.mapHeight; row++)
            {
                for(int col = 0; col < Game.mapWidth; col++)
                {
                    byte objectCode = mapIn.readByte();
                    // Collision values written in this pass are 31 or 32, both at least 30, so the
                    // terrain pass below leaves these cells alone.
                    switch(objectCode)
                    {
                    case 1:
                        // Code 1 is a 114 by 406 tile at a fixed y of 38, centered on the left
                        // edge of the mark's column.
                        Game.addTile(col * 24 - 57, 38, 114, 406, objectCode);
                        if(tileSprites[1] == null)
                        {
                            tileSprites[1] = Game.loadSpriteDefault("1.png");
                        }
                        break;

                    // Code 2 makes the mark and the cell to its right solid.
                    case 2:
                    {
                        int x = col * 24 - 9;
                        int y = row * 24 - 8;
                        Game.collisionMap[row][col] = 31;
                        Game.collisionMap[row][col + 1] = 31;
                        Game.addTile(x, y, 63, 21, objectCode);
                        if(tileSprites[2] == null)
                        {
                            tileSprites[2] = Game.loadSpriteDefault("2.png");
                        }
                        break;
                    }

                    case 3:
                    {
                        // Codes 3 and 4 make the four or five cells left of the mark solid and
                        // hang the sprite over them. Code 5 makes the mark and the five cells to
                        // its right solid.
                        int x = col * 24 - 96 - 12;
                        int y = row * 24 - 13;
                        for(int c = -4; c < 0; c++)
                        {
                            Game.collisionMap[row][col + c] = 31;
                        }

                        Game.addTile(x, y, 113, 29, objectCode);
                        if(tileSprites[3] == null)
                        {
                            tileSprites[3] = Game.loadSpriteDefault("3.png");
                        }
                        break;
                    }

                    case 4:
                    {
                        int x = col * 24 - 120 - 7;
                        int y = row * 24 - 11;
                        for(int c = -5; c < 0; c++)
                        {
                            Game.collisionMap[row][col + c] = 31;
                        }

                        Game.addTile(x, y, 132, 23, objectCode);
                        if(tileSprites[4] == null)
                        {
                            tileSprites[4] = Game.loadSpriteDefault("4.png");
                        }
                        break;
                    }

                    case 5:
                    {
                        int x = col * 24 - 6;
                        int y = row * 24 - 19;
                        for(int c = 0; c < 6; c++)
                        {
                            Game.collisionMap[row][col + c] = 31;
                        }

                        Game.addTile(x, y, 158, 30, objectCode);
                        if(tileSprites[5] == null)
                        {
                            tileSprites[5] = Game.loadSpriteDefault("5.png");
                        }
                        break;
                    }

                    // Code 6 uses fixed rows 11 and 14 instead of the mark's row: columns col+6 to
                    // col+8 of row 11 and col+3 to col+8 of row 14 become solid.
                    case 6:
                        Game.addTile(col * 24, 258, 389, 194, objectCode);
                        Game.collisionMap[11][col + 6] = 31;
                        Game.collisionMap[11][col + 7] = 31;
                        Game.collisionMap[11][col + 8] = 31;
                        Game.collisionMap[14][col + 3] = 31;
                        Game.collisionMap[14][col + 4] = 31;
                        Game.collisionMap[14][col + 5] = 31;
                        Game.collisionMap[14][col + 6] = 31;
                        Game.collisionMap[14][col + 7] = 31;
                        Game.collisionMap[14][col + 8] = 31;
                        if(tileSprites[6] == null)
                        {
                            tileSprites[6] = Game.loadSpriteDefault("6.png");
                        }
                        break;

                    case 7:
                    {
                        // Code 7 marks a block three columns wide (col-1 to col+1) and four rows
                        // deep, starting at the mark, with value 32.
                        int x = (col - 1) * 24 - 7;
                        int y = row * 24 - 9;
                        for(int c = -1; c < 2; c++)
                        {
                            for(int r = 0; r < 4; r++)
                            {
                                Game.collisionMap[row + r][col + c] = 32;
                            }

                        }

                        Game.addTile(x, y, 87, 112, objectCode);
                        if(tileSprites[7] == null)
                        {
                            tileSprites[7] = Game.loadSpriteDefault("7.png");
                        }
                        break;
                    }

                    case 8:
                        placeTile(8, col, row);
                        break;

                    case 9:
                        placeTile(9, col, row);
                        break;

                    // Code 10 marks eight columns from the mark in the three rows below it with
                    // 32. It adds an event node rather than a tile, so the kind 6 layer row draws
                    // it.
                    case 10:
                    {
                        int x = col * 24 - 5;
                        int y = row * 24 + 9;
                        for(int c = 0; c < 8; c++)
                        {
                            for(int r = 1; r < 4; r++)
                            {
                                Game.collisionMap[row + r][col + c] = 32;
                            }

                        }

                        Game.addEventNode(x, y, 202, 87, objectCode);
                        if(tileSprites[10] == null)
                        {
                            tileSprites[10] = Game.loadSpriteDefault("10.png");
                        }
                        break;
                    }

                    // Enemy codes spawn at the cell's top-left corner. Codes and types do not run
                    // in step (code 18 is type 30, code 20 is type 28), and enemyLevelFor loads
                    // the sheet before the spawn.
                    case 11:
                        Game.spawnEnemy(col * 24, row * 24, (short)20, (byte)2, false, false, enemyLevelFor((short)20));
                        break;

                    case 12:
                        Game.spawnEnemy(col * 24, row * 24, (short)21, (byte)2, false, false, enemyLevelFor((short)21));
                        break;

                    case 13:
                        Game.spawnEnemy(col * 24, row * 24, (short)22, (byte)2, false, false, enemyLevelFor((short)22));
                        break;

                    case 14:
                        Game.spawnEnemy(col * 24, row * 24, (short)23, (byte)2, false, false, enemyLevelFor((short)23));
                        break;

                    case 15:
                        Game.spawnEnemy(col * 24, row * 24, (short)24, (byte)2, false, false, enemyLevelFor((short)24));
                        break;

                    case 16:
                        Game.spawnEnemy(col * 24, row * 24, (short)25, (byte)2, false, false, enemyLevelFor((short)25));
                        break;

                    case 18:
                        Game.spawnEnemy(col * 24, row * 24, (short)30, (byte)2, false, false, enemyLevelFor((short)30));
                        break;

                    case 19:
                        placeTile(19, col, row);
                        break;

                    case 20:
                        Game.spawnEnemy(col * 24, row * 24, (short)28, (byte)2, false, false, enemyLevelFor((short)28));
                        break;

                    case 21:
                        Game.spawnEnemy(col * 24, row * 24, (short)31, (byte)2, false, false, enemyLevelFor((short)31));
                        break;

                    case 22:
                        Game.spawnEnemy(col * 24, row * 24, (short)26, (byte)2, false, false, enemyLevelFor((short)26));
                        break;

                    case 23:
                        Game.spawnEnemy(col * 24, row * 24, (short)32, (byte)2, false, false, enemyLevelFor((short)32));
                        break;

                    case 24:
                        Game.spawnEnemy(col * 24, row * 24, (short)27, (byte)2, false, false, enemyLevelFor((short)27));
                        break;

                    case 25:
                        Game.spawnEnemy(col * 24, row * 24, (short)29, (byte)2, false, false, enemyLevelFor((short)29));
                        break;

                    case 26:
                        Game.spawnEnemy(col * 24, row * 24, (short)33, (byte)2, false, false, enemyLevelFor((short)33));
                        break;

                    case 28:
                        Game.spawnEnemy(col * 24, row * 24, (short)34, (byte)2, false, false, enemyLevelFor((short)34));
                        break;

                    // Codes 31 to 33 place a rank 51 gate 20 pixels into the cell at the top of
                    // the row below, with argument 2, 1 or 0; map 54 skips the first two codes.
                    case 31:
                        if(Game.currentMap != 54)
                        {
                            Game.spawnEvent(col * 24 + 20, (row + 1) * 24, (short)51, new int[] {
                                2
                            });
                        }
                        break;

                    case 32:
                        if(Game.currentMap != 54)
                        {
                            Game.spawnEvent(col * 24 + 20, (row + 1) * 24, (short)51, new int[] {
                                1
                            });
                        }
                        break;

                    case 33:
                        Game.spawnEvent(col * 24 + 20, (row + 1) * 24, (short)51, new int[] {
                            0
                        });
                        break;

                    case 45:
                        Game.spawnEvent(col * 24, row * 24, (short)19, new int[] {
                            4
                        });
                        break;

                    case 46:
                        Game.spawnEvent(col * 24, row * 24, (short)19, new int[] {
                            5
                        });
                        break;

                    // Codes 52, 53 and 54 place rank 19 portals with arguments 0, 1 and 2. Each
                    // also places the hero when Game.entryMode is 0, 1 or 2 respectively: 0 when
                    // walking forward or returning to town, 1 when walking back, 2 after the map
                    // selector.
                    case 52:
                    {
                        int x = col * 24;
                        Game.spawnEvent(x, row * 24, (short)19, new int[] {
                            0
                        });
                        if(Game.entryMode == 0)
                        {
                            int y = (row + 1) * 24;
                            // Positions are fixed point with 7 fraction bits: toFixed turns
                            // pixels into that unit and >>7 turns back. The hero stands one pixel
                            // above the top of the row below the mark.
                            Game.hero.posX = Game.toFixed(x + 24);
                            Game.hero.posY = Game.toFixed(y - Game.hero.halfHeight - 1);
                        }
                        break;
                    }

                    // Example: code 53 in column 40, row 10, with halfHeight 20, puts the hero at
                    // x 960 and y 264 - 20 - 1 = 243 pixels. Code 52 places it one cell further
                    // right.
                    case 53:
                    {
                        int x = col * 24;
                        Game.spawnEvent(x, row * 24, (short)19, new int[] {
                            1
                        });
                        if(Game.entryMode == 1)
                        {
                            int y = (row + 1) * 24;
                            Game.hero.posX = Game.toFixed(x);
                            Game.hero.posY = Game.toFixed(y - Game.hero.halfHeight - 1);
                        }
                        break;
                    }

                    case 54:
                    {
                        int x = col * 24;
                        int y = row * 24;
                        Game.spawnEvent(x, y, (short)19, new int[] {
                            2
                        });
                        // Maps 54 to 57 get a second portal, with argument 6, at the same spot.
                        if(Game.currentMap == 54 || Game.currentMap == 55 || Game.currentMap == 56 || Game.currentMap == 57)
                        {
                            Game.spawnEvent(x, y, (short)19, new int[] {
                                6
                            });
                        }
                        if(Game.entryMode == 2)
                        {
                            int groundY = (row + 1) * 24;
                            Game.hero.posX = Game.toFixed(x + 24);
                            Game.hero.posY = Game.toFixed(groundY - Game.hero.halfHeight - 1);
                        }
                        break;
                    }

                    case 55:
                        Game.spawnEvent(col * 24, row * 24, (short)19, new int[] {
                            3
                        });
                        break;

                    // Code 56 places the hero whatever the entry mode. The scan runs row by row,
                    // so a later hero mark in the file wins over an earlier one.
                    case 56:
                    {
                        int x = col * 24;
                        int y = (row + 1) * 24;
                        Game.hero.posX = Game.toFixed(x);
                        Game.hero.posY = Game.toFixed(y - Game.hero.halfHeight - 1);
                        break;
                    }
                    }
                    Game.tileGrid[row][col] = 0;
                    if(Game.tileGrid[row][col] > 0 && tileSprites[Game.tileGrid[row][col]] == null)
                    {
                        tileSprites[Game.tileGrid[row][col]] = Game.loadSpriteDefault((new StringBuffer()).append(Game.tileGrid[row][col]).append("").append(".png").toString());
                    }
                }

            }

            // Terrain pass: each byte becomes byte + 30 in every cell the object pass left below
            // 30. Example: terrain 7 becomes 37, one of the two values that stop the camera
            // scrolling past that column in state 1.
            for(int row = 0; row < Game.mapHeight; row++)
            {
                for(int col = 0; col < Game.mapWidth; col++)
                {
                    byte terrainCode = mapIn.readByte();
                    if(Game.collisionMap[row][col] < 30)
                    {
                        Game.collisionMap[row][col] = (byte)(terrainCode + 30);
                    }
                }

            }

        }
        catch(IOException readFailure) { }
        try
        {
            mapIn.close();
        }
        catch(IOException closeFailure) { }
        System.gc();
        Game.addProgress(20);
        loadMapLayout();
        // The outermost cells stay off screen. Camera x runs from 24 to mapWidth * 24 - 24 - 240.
        // Example: a 50-column map gives maxScrollX 1176, so cameraX is at most 936.
        Game.maxScrollX = Game.mapWidth * 24 - 24;
        Game.maxScrollY = Game.mapHeight * 24 - 24 - 3;
        // Quest-dependent extras per map; each branch loads a new npc2 sheet before spawning its
        // NPCs.
        switch(Game.currentMap)
        {
        case 15:
            if(QuestManager.quests[1].status == 3)
            {
                Game.npcSheet2 = new SpriteSheet("npc2");
                Game.spawnEvent(1131, 193, (short)13, null);
            }
            break;

        case 31:
            if(QuestManager.quests[6].status == 3)
            {
                Game.npcSheet2 = new SpriteSheet("npc2");
            }
            break;

        case 32:
            if(QuestManager.quests[7].status == 3)
            {
                Game.npcSheet2 = new SpriteSheet("npc2");
                // Game.boss starts 20 pixels left of the hero. Arriving through the map selector
                // (entry mode 2) records its full hp in Game.bossHp; any other arrival restores
                // the hp left from the previous map, as maps 33 to 35 always do.
                Game.boss = new Creature((Game.hero.posX >> 7) - 20, Game.hero.posY >> 7, (short)97);
                if(Game.entryMode == 2)
                {
                    Game.bossHp = Game.boss.hp;
                } else
                {
                    Game.boss.hp = Game.bossHp;
                }
            }
            break;

        case 33:
        case 34:
        case 35:
            if(QuestManager.quests[7].status == 3)
            {
                Game.npcSheet2 = new SpriteSheet("npc2");
                Game.boss = new Creature((Game.hero.posX >> 7) - 20, Game.hero.posY >> 7, (short)97);
                Game.boss.hp = Game.bossHp;
            }
            break;

        case 36:
            // The two stand here from quest 7 on until quest 8 is under way.
            if(QuestManager.quests[7].status != 3 && QuestManager.quests[7].status != 4 || QuestManager.quests[8].status == 4 || QuestManager.quests[8].status == 3)
            {
                break;
            }
            Game.npcSheet2 = new SpriteSheet("npc2");
            Game.spawnEvent(300, 433, (short)11, null);
            Game.spawnEvent(200, 450, (short)13, null);
            break;

        case 52:
            if(QuestManager.quests[9].status == 3)
            {
                Game.npcSheet2 = new SpriteSheet("npc2");
                Game.showText(115);
                Game.inputEnabled = false;
                delayTimer = 100;
                Game.spawnEvent(250, 320, (short)13, null);
                Game.spawnEvent(300, 300, (short)11, null);
            }
            break;
        }
        // Boss maps load their own sheets and spawn a fixed enemy with a fixed level. Map 46
        // instead uses CreatureStats.defaultJ, the level the status bar shows and state 1 raises.
        switch(Game.currentMap)
        {
        default:
            break;

        case 5:
            Game.bulletSheets[4] = new SpriteSheet("bullet4");
            Game.bulletSheets[11] = new SpriteSheet("bullet11");
            Game.enemySheets[7] = new SpriteSheet("enemy7");
            Game.enemySheets[15] = new SpriteSheet("boss1");
            Game.spawnEnemy(168, 300, (short)90, (byte)2, false, false, 21);
            break;

        case 31:
            Game.bulletSheets[5] = new SpriteSheet("bullet5");
            Game.enemySheets[16] = new SpriteSheet("boss2");
            Game.spawnEnemy(180, 270, (short)91, (byte)2, false, false, 45);
            break;

        case 46:
            Game.spawnEnemy(180, 270, (short)98, (byte)2, false, false, CreatureStats.defaultJ);
            break;

        case 52:
            Game.enemySheets[17] = new SpriteSheet("boss4");
            Game.spawnEnemy(180, 300, (short)92, (byte)0, false, false, 72);
            break;

        // Map 53 spawns each NPC whose flag is set. NPCs 11 and 13 are also held back by some
        // special states, which event 117 and state 18 set.
        case 53:
            if(CreatureStats.flags[15])
            {
                Game.spawnEvent(910, 595, (short)15, null);
            }
            if(CreatureStats.flags[14])
            {
                Game.spawnEvent(577, 333, (short)14, null);
            }
            if(CreatureStats.flags[12])
            {
                Game.spawnEvent(1229, 581, (short)12, null);
            }
            if(CreatureStats.flags[11] && Game.specialState != 3 && Game.specialState != 4)
            {
                Game.spawnEvent(493, 574, (short)11, null);
            }
            if(CreatureStats.flags[17])
            {
                Game.spawnEvent(120, 592, (short)17, null);
            }
            if(CreatureStats.flags[18])
            {
                Game.spawnEvent(1145, 580, (short)18, null);
            }
            if(CreatureStats.flags[13] && Game.specialState != 2 && Game.specialState != 4)
            {
                Game.spawnEvent(703, 591, (short)13, null);
            }
            if(CreatureStats.flags[10])
            {
                Game.spawnEvent(340, 589, (short)10, null);
            }
            break;

        case 57:
            Game.enemySheets[17] = new SpriteSheet("boss4");
            Game.spawnEnemy(180, 300, (short)92, (byte)2, false, false, 72);
            break;
        }
        // The camera starts with the hero 120 pixels from the left and 240 from the top, then is
        // clamped to the scroll limits. Example: a hero at 300, 500 gives a camera at 180, 260
        // before clamping.
        Game.ghostSprite.posX = Game.hero.posX;
        Game.ghostSprite.posY = Game.hero.posY;
        Game.cameraX = (Game.hero.posX >> 7) - 120;
        Game.cameraY = (Game.hero.posY >> 7) - 240;
        if(Game.cameraX < 24)
        {
            Game.cameraX = 24;
        } else
        if(Game.cameraX + 240 > Game.maxScrollX)
        {
            Game.cameraX = Game.maxScrollX - 240;
        }
        if(Game.cameraY < 24)
        {
            Game.cameraY = 24;
        } else
        if(Game.cameraY + 320 > Game.maxScrollY)
        {
            Game.cameraY = Game.maxScrollY - 320;
        }
        Game.refreshVisible();
    }

    /**
     * Scales a camera step for a layer row. Row -1 (front kind 4) scales by 140/128; a back row
     * scales by its speed column in pixels over 128. Example: a row with speed 50 and a step of
     * toFixed(4) = 512 gives 512 * 50 >> 7 = 200, about 1.6 pixels.
     */
    private int scaleByLayer(byte layerNo, int i)
    {
        int j;
        switch(layerNo)
        {
        case -1:
            j = (i * 140) >> 7;
            break;

        default:
            j = (i * (backLayout[layerNo][2] >> 7)) >> 7;
            break;
        }
        return j;
    }

    /**
     * The frameIndex used to resume running: 13 in mode 0, 7 in mode 1, and 0 in any other mode.
     */
    private static byte playerSpeedFor()
    {
        int i = 0;
        switch(Game.mode)
        {
        case 0:
            i = 13;
            break;

        case 1:
            i = 7;
            break;
        }
        return (byte)i;
    }

    // true when the bag has at least i free places
    private static boolean hasBagRoom(int i)
    {
        // Counts only the free places in bag slot 0. Example: capacity 40 with 33 items leaves 7,
        // so hasBagRoom(9) is false.
        int j = Game.player.bagSlots.slots[0].capacity - Game.player.bagSlots.slots[0].itemCount;
        if(j < i)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * True when the previous frame was in the mode's first stateTable state and frameIndex has
     * passed 9 - 4 * mode, which is 9 in mode 0 and 5 in mode 1.
     */
    private static boolean isAtFullSpeed()
    {
        if(Game.hero.prevAction == Game.stateTable[Game.mode][0] && Game.hero.frameIndex > 9 - (Game.mode << 2))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Left input: a left key or number key 1 held, or an up key held while facing left (facing 2).
     * Up therefore continues in the current direction.
     */
    private boolean isMoveLeftHeld()
    {
        if(isKeyHeld(GameCanvas.leftKeys) || hasHeldNumKey((byte)1) || isKeyHeld(GameCanvas.upKeys) && Game.hero.facing == 2)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Loads what a group needs; only group 1 does any work. It loads the HUD and player images and
     * the place names, then the town set for map 53 or the combat set elsewhere, then the map
     * itself, the dialogs and the music.
     */
    public final void loadForState(byte groupNo)
    {
        switch(groupNo)
        {
        default:
            break;

        case 0:
            return;

        case 1:
            System.gc();
            if(Game.player.getItemAt(0) != null)
            {
                Game.statusBar.setAction(Game.player.getItemAt(0).owner.weaponType);
                Game.statusBar.frameIndex = 3;
            } else
            {
                Game.statusBar.setAction(5);
                Game.statusBar.frameIndex = 3;
            }
            Game.player.loadImages();
            canvas.placeNameImages = new SpriteImage[9];
            for(int i = 0; i < canvas.placeNameImages.length; i++)
            {
                canvas.placeNameImages[i] = Game.loadSpriteDefault((new StringBuffer()).append("placeselectw").append(i).append(".png").toString());
            }

            // Town: the game is saved on each town load, the shop list is built, and the mode
            // starts at 0.
            if(Game.currentMap == 53)
            {
                Game.npcSprite = new SpriteSheet("npc");
                Game.npcSheet2 = new SpriteSheet("npc2");
                GameCanvas.saveGame();
                Game.buildShopList();
                Game.mode = 0;
                canvas.placeImages = new SpriteImage[9];
                for(int i = 0; i < canvas.placeImages.length; i++)
                {
                    canvas.placeImages[i] = Game.loadSpriteDefault((new StringBuffer()).append("placeselect").append(i).append(".png").toString());
                }

                Game.lightSheet = new SpriteSheet("light");
                Game.lightB = new SpriteAnimator();
                Game.lightB.setSprite(Game.lightSheet);
                Game.lightA = new SpriteAnimator();
                Game.lightA.setSprite(Game.lightSheet);
                Game.lightA.setAction(1);
                // After a respawn on map 57 the hero appears at 305, 580 next to a portal with
                // argument 7; otherwise at 610, 580. The ghost sprite copies the hero's position.
                if(Game.respawnFlag)
                {
                    Game.respawnFlag = false;
                    Game.hero.posX = Game.toFixed(305);
                    Game.hero.posY = Game.toFixed(580);
                    Game.ghostSprite.posX = Game.hero.posX;
                    Game.ghostSprite.posY = Game.hero.posY;
                    Game.spawnEvent(Game.hero.posX >> 7, Game.hero.posY >> 7, (short)19, new int[] {
                        7
                    });
                } else
                {
                    Game.hero.posX = Game.toFixed(610);
                    Game.hero.posY = Game.toFixed(580);
                    Game.ghostSprite.posX = Game.hero.posX;
                    Game.ghostSprite.posY = Game.hero.posY;
                }
                if(Game.player.getItemAt(0) != null)
                {
                    Game.weaponSprite.sprite.unloadGroup(Game.player.getItemAt(0).owner.weaponType);
                }
            } else
            {
                // Elsewhere the combat sheets and animators are created; onLeave(0) clears these
                // same entries.
                Game.slashSheet = new SpriteSheet("slash");
                Game.blastSheets[0] = new SpriteSheet("blast0");
                Game.blastSheets[4] = new SpriteSheet("blast4");
                Game.hurtSheets[0] = new SpriteSheet("hurteff");
                Game.hurtSheets[2] = new SpriteSheet("eff2");
                Game.xboxSheet = new SpriteSheet("xbox");
                Game.bulletSheets[1] = new SpriteSheet("bullet1");
                Game.bulletSheets[12] = new SpriteSheet("bullet12");
                Game.bulletSheets[2] = new SpriteSheet("bullet2");
                Game.bulletSheets[3] = new SpriteSheet("bullet3");
                Game.blastAnim = new SpriteAnimator();
                Game.blastAnim.setSprite(Game.blastSheets[0]);
                Game.slashAnim = new SpriteAnimator();
                Game.slashAnim.setSprite(Game.slashSheet);
                Game.hurtAnims[0] = new SpriteAnimator();
                Game.hurtAnims[0].setSprite(Game.hurtSheets[0]);
                Game.hurtSheets[1] = new SpriteSheet("eff1");
                Game.hurtAnims[1] = new SpriteAnimator();
                Game.hurtAnims[1].setSprite(Game.hurtSheets[1]);
                Game.hurtAnims[2] = new SpriteAnimator();
                Game.hurtAnims[2].setSprite(Game.hurtSheets[2]);
                Game.compass = new SpriteAnimator();
                Game.compass.setSprite(Game.cursorSheet);
                for(int i = 0; i < Game.party.length; i++)
                {
                    Game.party[i] = new SpriteAnimator();
                    Game.party[i].setSprite(Game.cursorSheet);
                }

                for(int i = 0; i < canvas.buttonFrames.length; i++)
                {
                    canvas.buttonFrames[i] = Game.loadSpriteDefault((new StringBuffer()).append("flash").append(i).append(".png").toString());
                }

                // Field maps start with mode 1 and the hero at 100, 200. A matching hero mark in
                // loadMapFile replaces the position, and state 1 resets the mode every frame from
                // the creature count.
                Game.mode = 1;
                Game.hero.posX = Game.toFixed(100);
                Game.hero.posY = Game.toFixed(200);
                Game.ghostSprite.posX = Game.hero.posX;
                Game.ghostSprite.posY = Game.hero.posY;
            }
            Game.hero.facing = 0;
            Game.hero.setAction((byte)1);
            // The hero position must be set first. loadMapFile keeps it when no hero mark matches
            // the entry mode, and places the camera and a boss from whatever position results.
            loadMapFile(false);
            Game.player.dialogs.updateGroupPriority();
            canvas.menuImage = Game.loadSpriteDefault("cai.png");
            DialogBox.sharedIcon = Game.loadSpriteDefault("frame.png");
            // Boss maps 5, 31, 46 and 52 and the town each have their own music.
            switch(Game.currentMap)
            {
            case 5:
            case 31:
            case 46:
            case 52:
                Game.bgMusic = new MidiPlayer("/res/backboss.mid");
                break;

            case 53:
                Game.bgMusic = new MidiPlayer("/res/backtown.mid");
                break;

            default:
                Game.bgMusic = new MidiPlayer("/res/back.mid");
                break;
            }
            System.gc();
            break;
        }
    }

    /**
     * Loads enemy sheet sheetNo once, together with the bullet and blast sheets it uses. Requests
     * for 5 and 6 store enemy4 in slot 4.
     */
    private static void loadEnemySprite(byte sheetNo)
    {
        if(Game.enemySheets[sheetNo] != null)
        {
            return;
        }
        switch(sheetNo)
        {
        case 2: // '\002'
            Game.blastSheets[1] = new SpriteSheet("blast1");
            break;

        case 3: // '\003'
            Game.blastSheets[1] = new SpriteSheet("blast1");
            break;

        case 4: // '\004'
            Game.bulletSheets[6] = new SpriteSheet("bullet6");
            Game.blastSheets[2] = new SpriteSheet("blast2");
            break;

        case 5: // '\005'
            sheetNo = 4;
            Game.bulletSheets[7] = new SpriteSheet("bullet7");
            Game.blastSheets[3] = new SpriteSheet("blast3");
            break;

        case 6: // '\006'
            sheetNo = 4;
            Game.bulletSheets[8] = new SpriteSheet("bullet8");
            Game.blastSheets[3] = new SpriteSheet("blast3");
            break;

        case 11: // '\013'
            Game.bulletSheets[10] = new SpriteSheet("bullet10");
            Game.blastSheets[3] = new SpriteSheet("blast3");
            break;

        case 14: // '\016'
            Game.bulletSheets[9] = new SpriteSheet("bullet9");
            Game.blastSheets[2] = new SpriteSheet("blast2");
            break;
        }
        Game.enemySheets[sheetNo] = new SpriteSheet((new StringBuffer()).append("enemy").append(sheetNo).toString());
    }

    /**
     * An interrupt during play opens the pause menu.
     */
    public final void onInterrupt()
    {
        if(state == 1)
        {
            setMode((byte)0);
        }
    }

    private boolean isMoveRightHeld()
    {
        if(isKeyHeld(GameCanvas.rightKeys) || hasHeldNumKey((byte)3) || isKeyHeld(GameCanvas.upKeys) && Game.hero.facing == 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Code 0 releases everything one map built so that loadForState can start afresh. That covers
     * the layer tables, entity arrays and their counts, the visible slots, tile images, nodes,
     * status effects, per-map sheets and animators, and many per-frame flags. Code -1 only drops
     * the dialog image.
     */
    public final void onLeave(byte leaveCode)
    {
        canvas.dialogImage = null;
        switch(leaveCode)
        {
        case -1:
            return;

        default:
            break;

        case 0:
            System.gc();
            try
            {
                Game.menuIndex = 0;
                backLayout = null;
                frontLayout = null;
                backSprites = null;
                backSprites = new SpriteImage[20];
                frontSprites = null;
                frontSprites = new SpriteImage[20];
                Game.messageKind = 0;
                Game.messageActive = false;
                Game.messageTimer = 0;
                Game.pendingMap = false;
                Game.creatures = null;
                Game.creatures = new Creature[50];
                Game.visibleCount = 0;
                // Every visible slot goes back to -1, the empty marker that drawEnemies and the
                // update loop skip.
                for(byte visibleNo = 0; visibleNo < Game.visibleIndices.length; visibleNo++)
                {
                    Game.visibleIndices[visibleNo] = -1;
                }

                Game.attacks = null;
                Game.attacks = new Attack[50];
                Game.drops = null;
                Game.drops = new SceneGate[50];
                Game.effects = null;
                Game.effects = new MapEffect[100];
                Game.enemySheets = null;
                Game.enemySheets = new SpriteSheet[20];
                tileSprites = null;
                tileSprites = new SpriteImage[120];
                Game.pathNodes = null;
                Game.pathNodes = new int[30][];
                Game.pathCount = 0;
                Game.eventList = null;
                Game.eventList = new int[30][];
                Game.eventCount = 0;
                Game.attackCount = 0;
                Game.creatureCount = 0;
                Game.flyingAttackCount = 0;
                Game.groundAttackCount = 0;
                Game.visibleCount = 0;
                Game.dropCount = 0;
                Game.effectCount = 0;
                Game.resetSlots();
                Game.statusEffects = null;
                Game.statusEffects = new StatusEffect[6];
                Game.inputEnabled = true;
                delayTimer = 0;
                Game.boss = null;
                Game.exitInfo = (new byte[] {
                    0, 0
                });
                Game.slashSheet = null;
                Game.blastSheets[0] = null;
                Game.blastSheets[4] = null;
                Game.hurtSheets[0] = null;
                Game.hurtSheets[2] = null;
                Game.xboxSheet = null;
                Game.hurtSheets[1] = null;
                Game.hurtAnims[1] = null;
                Game.bulletSheets[1] = null;
                Game.bulletSheets[12] = null;
                Game.bulletSheets[2] = null;
                Game.bulletSheets[3] = null;
                Game.blastAnim = null;
                Game.hero.stats[0] = 0;
                Game.hero.hitFlash = false;
                Game.slashAnim = null;
                Game.hurtAnims[0] = null;
                Game.hurtAnims[2] = null;
                Game.compass = null;
                for(int i = 0; i < Game.party.length; i++)
                {
                    Game.party[i] = null;
                }

                for(int i = 0; i < canvas.buttonFrames.length; i++)
                {
                    canvas.buttonFrames[i] = null;
                }

                Game.player.releaseImages();
                canvas.placeImages = null;
                canvas.placeNameImages = null;
                canvas.menuImage = null;
                DialogBox.sharedIcon = null;
                Game.lightB = null;
                Game.lightA = null;
                Game.lightSheet = null;
                Game.bulletSheets[4] = null;
                Game.bulletSheets[11] = null;
                Game.enemySheets[7] = null;
                Game.enemySheets[15] = null;
                Game.bulletSheets[5] = null;
                Game.enemySheets[16] = null;
                Game.enemySheets[17] = null;
                Game.dialogRequested = false;
                Game.nearNpc = false;
                Game.inputLockTimer = 0;
                Game.npcSprite = null;
                Game.npcSheet2 = null;
                CreatureStats.recalcHeroStats(Game.hero);
                Game.showBanner = false;
                Game.fadeOut = false;
                Game.flashActive = false;
                Game.hitCount = 0;
                Game.hitTimer = 0;
                Game.hurtCount = 0;
                Game.hurtTimer = 0;
                Game.scrollSpeed = 0;
                Game.shakeOffsetY = 0;
                Game.hudOffset = 0;
                Game.shakeTimer = 0;
                Game.hintLocked = false;
                Game.playerVisible = false;
                Game.skillUsed = false;
                Game.showCompass = false;
                Game.partyVisible = false;
                Game.trailAlt = false;
                Game.bulletSheets[8] = null;
                Game.blastSheets[3] = null;
                Game.bulletSheets[7] = null;
                Game.blastSheets[3] = null;
                Game.bulletSheets[8] = null;
                Game.blastSheets[3] = null;
                Game.bulletSheets[9] = null;
                Game.blastSheets[2] = null;
                Game.bulletSheets[10] = null;
                Game.blastSheets[3] = null;
                Game.blastSheets[1] = null;
                // The enemy sheet array is replaced last, after the named entries above were
                // cleared.
                Game.enemySheets = null;
                Game.enemySheets = new SpriteSheet[20];
                System.gc();
                return;
            }
            catch(Exception exception)
            {
                Game.log("#@$@#%@#$%@#$%@#$%@#$%@#$%");
            }
            break;
        }
    }

    /**
     * Handles a purchase result: with flag true the item or bonus is granted, and
     * GameCanvas.saveGame follows, then the screen returns to returnMode either way.
     */
    public final void onPurchaseResult(byte returnMode, byte purchaseNo, boolean flag)
    {
        switch(purchaseNo)
        {
        default:
            break;

        // Purchase 0 is the map selector's pack. It always returns to play with the same hero move
        // as leaving the selector, not to returnMode. On success it makes nine insert calls,
        // matching the hasBagRoom(9) check there, and unlike the other cases it does not save.
        case 0:
            if(flag)
            {
                Game.player.slotFrames[0] = 0;
                Game.menuIndex = 0;
                setMode((byte)1);
                if(Game.sideIndex == 0)
                {
                    Game.hero.posX += Game.toFixed(50);
                } else
                {
                    Game.hero.posX -= Game.toFixed(60);
                }
                Game.player.bagSlots.insert(new LootRoll(104));
                Game.player.bagSlots.insert(new LootRoll(119));
                Game.player.bagSlots.insert(new LootRoll(134));
                Game.player.bagSlots.insert(new LootRoll(149));
                Game.player.bagSlots.insert(new LootRoll(208));
                Game.player.bagSlots.insertMany(new LootRoll(162), 3);
                Game.player.bagSlots.insertMany(new LootRoll(165), 3);
                Game.player.bagSlots.insertMany(new LootRoll(168), 3);
                Game.player.bagSlots.insert(new LootRoll(169));
            } else
            {
                Game.player.slotFrames[0] = 0;
                Game.menuIndex = 0;
                setMode((byte)1);
                if(Game.sideIndex == 0)
                {
                    Game.hero.posX += Game.toFixed(50);
                } else
                {
                    Game.hero.posX -= Game.toFixed(60);
                }
            }
            break;

        // Purchases 1 and 3 set the experience multiplier to 2 and 4; the shop's first row offers
        // purchase 3 only after 1 is bought.
        case 1:
            if(flag)
            {
                Game.expMultiplier = 2;
                GameCanvas.saveGame();
                setMode(returnMode);
            } else
            {
                setMode(returnMode);
            }
            break;

        case 3:
            if(flag)
            {
                Game.expMultiplier = 4;
                GameCanvas.saveGame();
                setMode(returnMode);
            } else
            {
                setMode(returnMode);
            }
            break;

        // Each item purchase makes as many insert calls as the shop checks for with hasBagRoom:
        // purchase 4 makes one, 5 makes five, 6 makes four and 7 makes eleven.
        case 4:
            if(flag)
            {
                Game.player.bagSlots.insertMany(new LootRoll(175), 10);
                GameCanvas.saveGame();
                setMode(returnMode);
            } else
            {
                setMode(returnMode);
            }
            break;

        case 5:
            if(flag)
            {
                Game.player.bagSlots.insert(new LootRoll(114));
                Game.player.bagSlots.insert(new LootRoll(129));
                Game.player.bagSlots.insert(new LootRoll(144));
                Game.player.bagSlots.insert(new LootRoll(159));
                Game.player.bagSlots.insert(new LootRoll(218));
                GameCanvas.saveGame();
                setMode(returnMode);
            } else
            {
                setMode(returnMode);
            }
            break;

        case 6:
            if(flag)
            {
                Game.player.bagSlots.insertMany(new LootRoll(162), 10);
                Game.player.bagSlots.insertMany(new LootRoll(165), 10);
                Game.player.bagSlots.insertMany(new LootRoll(168), 10);
                Game.player.bagSlots.insert(new LootRoll(169));
                GameCanvas.saveGame();
                setMode(returnMode);
            } else
            {
                setMode(returnMode);
            }
            break;

        case 7:
            if(flag)
            {
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(184));
                Game.player.bagSlots.insert(new LootRoll(173));
                GameCanvas.saveGame();
                setMode(returnMode);
            } else
            {
                setMode(returnMode);
            }
            break;

        // Purchases 8 and 9 add 3000 and 8000 to CreatureStats.scaleBase, which a game over cuts
        // by a tenth.
        case 8:
            if(flag)
            {
                CreatureStats.scaleBase += 3000;
                GameCanvas.saveGame();
                setMode(returnMode);
            } else
            {
                setMode(returnMode);
            }
            break;

        case 9:
            if(flag)
            {
                CreatureStats.scaleBase += 8000;
                GameCanvas.saveGame();
                setMode(returnMode);
            } else
            {
                setMode(returnMode);
            }
            break;

        // Purchase 10 is offered when the hero dies without item 169. Success restores hp and the
        // durability of the three gear slots, adds one item 169, then shows icon 111 for 20 frames
        // and adds status effect 0. Refusal sets gameOverFlag, which the next play frame handles.
        case 10:
            if(flag)
            {
                Game.hero.hp = Game.hero.maxHp;
                if(Game.player.getItemAt(0) != null)
                {
                    Game.player.getItemAt(0).owner.durability = Game.player.getItemAt(0).owner.maxDurability;
                }
                if(Game.player.getItemAt(1) != null)
                {
                    Game.player.getItemAt(1).owner.durability = Game.player.getItemAt(1).owner.maxDurability;
                }
                if(Game.player.getItemAt(2) != null)
                {
                    Game.player.getItemAt(2).owner.durability = Game.player.getItemAt(2).owner.maxDurability;
                }
                Game.player.bagSlots.insert(new LootRoll(169));
                GameCanvas.saveGame();
                Game.hero.stats[0] = 20;
                Game.hero.stats[1] = 111;
                Game.blastAnim.setAction(0);
                Game.statusEffects[0] = new StatusEffect((byte)0);
                setMode(returnMode);
            } else
            {
                Game.gameOverFlag = true;
                setMode(returnMode);
            }
            break;
        }
    }

    /**
     * Rewinds the music and re-enters this screen with code 1, the group loadForState handles as a
     * full map load; both arguments are ignored.
     */
    protected final void onDefault(byte enterCode, byte leaveCode)
    {
        Game.bgMusic.rewind();
        canvas.switchScreen(this, (byte)1, (byte)0);
    }

    /**
     * Switches to targetScreen with code 8; the two codes passed in are ignored.
     */
    private void transitionTo(BaseScreen targetScreen, byte enterCode, byte leaveCode)
    {
        Game.bgMusic.rewind();
        canvas.switchScreen(targetScreen, (byte)8, (byte)0);
    }

    /**
     * Enters a screen state: drops the panel image, clears keys and zeroes the camera speed, so
     * camera-tied layers stay still in menu states. It rewinds the music for the pause menu, plays
     * it in other states when sound is on, and then resets that state's cursor or builds its
     * dialog.
     */
    public final void setMode(byte pageMode)
    {
        canvas.panelImage = null;
        state = pageMode;
        clearKeys();
        Game.scrollSpeed = 0;
        if(pageMode != 0)
        {
            if(Game.soundOn)
            {
                Game.bgMusic.play(true);
            }
        } else
        {
            Game.bgMusic.rewind();
        }
        switch(pageMode)
        {
        default:
            break;

        case 0:
            menuSelection = 0;
            break;

        case 1:
            if(Game.player.getItemAt(0) != null)
            {
                Game.statusBar.setAction(Game.player.getItemAt(0).owner.weaponType);
                Game.statusBar.frameIndex = 3;
            }
            break;

        case 2:
            canvas.scrollY = 0;
            break;

        case 8:
            // The dialog file name is Game.dialogName plus .txt.
            canvas.dialogBox = new DialogBox((new StringBuffer()).append(Game.dialogName).append(".txt").toString(), 3, false, null, false, false);
            break;

        case 14:
            bagNoticeClosed = true;
            shopTimer = 0;
            menuIndex = 0;
            break;

        case 16:
            break;

        case 18:
            menuIndex = 0;
            break;
        }
    }

    /**
     * During attack states 9, 11 and 12, once frameIndex passes the weapon's minCharge, four
     * inputs fire skills: up fires gear slot 1, down slot 2, number 7 slot 0, and number 9 the
     * weapon's second skill. Flag true marks Game.skillUsed.
     */
    private void checkSpecialAttack()
    {
        if(Game.player.getItemAt(0) != null && Game.inputEnabled && Game.hero.frameIndex > Game.player.getItemAt(0).owner.minCharge)
        {
            if(isKeyPressed(GameCanvas.upKeys))
            {
                useItemSlot((byte)1, true);
            } else
            if(isKeyPressed(GameCanvas.downKeys))
            {
                useItemSlot((byte)2, true);
            } else
            if(isNumKeyPressed((byte)7))
            {
                useItemSlot((byte)0, true);
            } else
            if(isNumKeyPressed((byte)9))
            {
                useItemSlot((byte)3, true);
            }
        }
    }

    /**
     * Fires a skill: slot 3 is the equipped weapon's skill B, and any other slot is that item's
     * skill A; a skill of -3 means none. It needs a cooldown of 0 and durability above the cost;
     * then the cost is paid, the cooldown restarts at its full length and the hero casts the
     * skill. A failed check raises message 57 (cooldown) or 56 (durability). Example: durability
     * 10 against cost 10 fails with 56.
     */
    private static void useItemSlot(byte skillSlot, boolean flag)
    {
        if(Game.player.getItemAt(0) == null || !Game.inputEnabled)
        {
            return;
        }
        if(skillSlot == 3)
        {
            if(Game.player.getItemAt(0).owner.skillB != -3)
            {
                if(Game.player.getItemAt(0).owner.subCooldown[0] == 0)
                {
                    if(Game.player.getItemAt(0).owner.durability <= Game.player.getItemAt(0).owner.costB)
                    {
                        Game.messageActive = true;
                        Game.messageTimer = 0;
                        Game.messageKind = 56;
                        return;
                    }
                    if(flag)
                    {
                        Game.skillUsed = true;
                    }
                    Game.player.getItemAt(0).owner.durability -= Game.player.getItemAt(0).owner.costB;
                    Game.player.getItemAt(0).owner.subCooldown[0] = Game.player.getItemAt(0).owner.subCooldown[1];
                    Game.hero.castSkill(Game.player.getItemAt(0).owner.skillB);
                } else
                {
                    Game.messageActive = true;
                    Game.messageTimer = 0;
                    Game.messageKind = 57;
                }
            }
            return;
        }
        if(Game.player.getItemAt(skillSlot) != null && Game.player.getItemAt(skillSlot).owner.skillA != -3)
        {
            if(Game.player.getItemAt(skillSlot).owner.mainCooldown[0] == 0)
            {
                if(Game.player.getItemAt(skillSlot).owner.durability <= Game.player.getItemAt(skillSlot).owner.costA)
                {
                    Game.messageActive = true;
                    Game.messageTimer = 0;
                    Game.messageKind = 56;
                    return;
                }
                if(flag)
                {
                    Game.skillUsed = true;
                }
                Game.player.getItemAt(skillSlot).owner.durability -= Game.player.getItemAt(skillSlot).owner.costA;
                Game.player.getItemAt(skillSlot).owner.mainCooldown[0] = Game.player.getItemAt(skillSlot).owner.mainCooldown[1];
                Game.hero.castSkill(Game.player.getItemAt(skillSlot).owner.skillA);
            } else
            {
                Game.messageActive = true;
                Game.messageTimer = 0;
                Game.messageKind = 57;
            }
        }
    }

    /**
     * Jump input: an up key, or number key 1 or 3, pressed this frame.
     */
    private boolean isJumpHeld()
    {
        if(isKeyPressed(GameCanvas.upKeys) || isNumKeyPressed((byte)1) || isNumKeyPressed((byte)3))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Runs one frame of the current state. The menu states draw the world layers, then their
     * panel, then read keys, so a state change shows from the next frame. State 1 runs the game
     * logic before it draws.
     */
    public final void paintContent(Graphics graphics)
    {
        switch(state)
        {
        default:
            break;

        // Pause menu: four option frames spread over 151 pixels. Example: an image 35 wide gives
        // optionWidth 30 and gap (151 - 120) / 5 = 6, so the options start at x 55, 85, 115 and
        // 145.
        case 0:
        {
            drawBackground(graphics);
            drawTerrain(graphics);
            drawGates(graphics);
            drawEnemies(graphics);
            drawHeroAndAllies(graphics);
            drawAttacks(graphics);
            drawOverlay(graphics);
            Game.player.backgroundPanel.draw(graphics, 120, 160, 3);
            Game.drawPanel(graphics, 44, 59, 2);
            int optionWidth = canvas.menuSelectImages[0].getWidth() - 5;
            int optionGap = (151 - (optionWidth << 2)) / 5;
            canvas.menuImage.draw(graphics, 180, 255, 3);
            for(int optionNo = 0; optionNo < 4; optionNo++)
            {
                int frameVariant;
                if(optionNo == menuSelection)
                {
                    frameVariant = 0;
                } else
                {
                    frameVariant = 1;
                }
                canvas.menuSelectImages[frameVariant].draw(graphics, optionGap + 44 + 5 + optionWidth * optionNo, 120, 20);
                // Option 1 is the sound switch. While it is highlighted, up and down set
                // Game.soundOn, and the image shows the matching part.
                if(menuSelection == 1)
                {
                    canvas.menuSelectBackImages[frameVariant].drawSub(graphics, optionGap + 44 + 5 + optionWidth * optionNo + 8, 125, Game.slotGroups[1][optionNo] * 22, 0, 22, 78, 0);
                    if(Game.soundOn)
                    {
                        canvas.menuSelectBackImages[1].drawSub(graphics, optionGap + 44 + 5 + optionWidth * optionNo + 8, 184, Game.slotGroups[1][optionNo] * 22, 59, 22, 19, 0);
                    } else
                    {
                        canvas.menuSelectBackImages[1].drawSub(graphics, optionGap + 44 + 5 + optionWidth * optionNo + 8, 165, Game.slotGroups[1][optionNo] * 22, 40, 22, 19, 0);
                    }
                } else
                {
                    canvas.menuSelectBackImages[frameVariant].drawSub(graphics, optionGap + 44 + 5 + optionWidth * optionNo + 8, 125, Game.slotGroups[1][optionNo] * 22, 0, 22, 78, 0);
                }
            }

            if(isKeyPressed(GameCanvas.confirmKeys))
            {
                switch(menuSelection)
                {
                case 0:
                    setMode((byte)1);
                    break;

                case 1:
                    break;

                case 2:
                    setMode((byte)2);
                    break;

                // Option 3 saves the game, except on maps 54 to 57, and opens the archive screen
                // at slot 0.
                case 3:
                    if(Game.currentMap != 54 && Game.currentMap != 55 && Game.currentMap != 56 && Game.currentMap != 57)
                    {
                        GameCanvas.saveGame();
                    }
                    canvas.switchScreen(canvas.archiveScreen, (byte)1, (byte)0);
                    canvas.archiveScreen.slot = 0;
                    return;

                default:
                    return;
                }
            } else
            if(isKeyPressed(GameCanvas.backKeys))
            {
                setMode((byte)1);
            } else
            if(isKeyPressed(GameCanvas.leftKeys))
            {
                menuSelection--;
                if(menuSelection < 0)
                {
                    menuSelection = canvas.menuIndices.length - 1;
                }
            } else
            if(isKeyPressed(GameCanvas.rightKeys))
            {
                menuSelection++;
                if(menuSelection >= canvas.menuIndices.length)
                {
                    menuSelection = 0;
                }
            } else
            if(isKeyPressed(GameCanvas.upKeys))
            {
                if(menuSelection == 1)
                {
                    Game.soundOn = true;
                }
            } else
            if(isKeyPressed(GameCanvas.downKeys) && menuSelection == 1)
            {
                Game.soundOn = false;
            }
            return;
        }

        // Play frame. Before any input it handles, in this order, a pending map change, game over,
        // Game.boss at zero hp, the hero at zero hp, and requests for dialog, map selector or
        // talk; each one that applies ends the frame.
        case 1:
        {
            // Map 52 script: while input is disabled, text 116 shows once delayTimer has counted
            // down the 100 frames set by loadMapFile.
            if(Game.currentMap == 52 && QuestManager.quests[9].status == 3 && !Game.inputEnabled)
            {
                if(delayTimer > 0)
                {
                    delayTimer--;
                } else
                {
                    Game.showText(116);
                }
            }
            if(Game.exitX >= 0)
            {
                slotAValue = Game.player.bagSlots.countItem(Game.exitX);
            }
            if(Game.spawnX >= 0)
            {
                slotBValue = Game.player.bagSlots.countItem(Game.spawnX);
            }
            // The per-frame battle counters restart at 0 every frame.
            Game.frameHits = 0;
            Game.frameKills = 0;
            Game.frameDamageDealt = 0;
            Game.frameDamageTaken = 0;
            // The reload happens through onDefault, so the rest of this frame is skipped.
            if(Game.pendingMap)
            {
                Game.pendingMap = false;
                Game.currentMap = Game.nextMap;
                onDefault((byte)1, (byte)0);
                return;
            }
            // Game over sends the hero to map 53 at full hp and removes a tenth of scaleBase.
            // Example: 25000 becomes 22500.
            if(Game.gameOverFlag)
            {
                Game.nextMap = 53;
                Game.entryMode = 0;
                Game.pendingMap = true;
                Game.hero.hp = Game.hero.maxHp;
                CreatureStats.scaleBase -= CreatureStats.scaleBase / 10;
                Game.gameOverFlag = false;
                Game.hero.animation = Game.hero.defaultAnimation;
                Game.hero.hitFlash = false;
                return;
            }
            // When Game.boss is out of hp, one item 169 restores it to full and saves its hp.
            // Without one, the hero is sent to map 53 at full hp.
            if(Game.boss != null && Game.boss.hp <= 0)
            {
                if(Game.player.bagSlots.countItem(169) > 0)
                {
                    Game.player.bagSlots.consume(169, 1);
                    Game.boss.hp = Game.boss.maxHp;
                    Game.bossHp = Game.boss.hp;
                    Game.boss.stats[0] = 20;
                    Game.boss.stats[1] = 69;
                    Game.blastAnim.setAction(0);
                    return;
                }
                Game.nextMap = 53;
                Game.entryMode = 0;
                Game.pendingMap = true;
                Game.hero.hp = Game.hero.maxHp;
                Game.hero.animation = Game.hero.defaultAnimation;
                Game.hero.hitFlash = false;
                return;
            }
            // Hero death on map 57 refills hp and opens portal 7 with respawnFlag set, so the next
            // town load starts at the respawn point. Maps 54 to 56 just refill hp. Elsewhere an
            // item 169 revives the hero; without one purchase 10 is offered, and if buy does not
            // return true the game is over.
            if(Game.hero.hp <= 0)
            {
                if(Game.currentMap == 57)
                {
                    Game.hero.hp = Game.hero.maxHp;
                    Game.respawnFlag = true;
                    Game.spawnEvent(Game.hero.posX >> 7, Game.hero.posY >> 7, (short)19, new int[] {
                        7
                    });
                } else
                if(Game.currentMap != 54 && Game.currentMap != 55 && Game.currentMap != 56)
                {
                    if(Game.player.bagSlots.countItem(169) > 0)
                    {
                        Game.player.bagSlots.consume(169, 1);
                        Game.hero.hp = Game.hero.maxHp;
                        Game.hero.stats[0] = 20;
                        Game.hero.stats[1] = 69;
                        Game.blastAnim.setAction(0);
                        return;
                    }
                    if(!buy((byte)10))
                    {
                        Game.gameOverFlag = true;
                        return;
                    }
                } else
                {
                    Game.hero.hp = Game.hero.maxHp;
                }
                return;
            }
            // Each request flag is cleared and switches to one state: dialog 8, map selector 17,
            // or choice 18.
            if(Game.dialogRequested)
            {
                Game.dialogRequested = false;
                setMode((byte)8);
                return;
            }
            if(Game.mapSelectRequested)
            {
                Game.mapSelectRequested = false;
                setMode((byte)17);
                return;
            }
            if(Game.talkRequested)
            {
                Game.talkRequested = false;
                setMode((byte)18);
                return;
            }
            // Mode 0 means no creatures are left. The mode picks the stateTable row and the
            // running thresholds, and mode 0 disables dash and the number key skills.
            if(Game.creatureCount == 0)
            {
                Game.mode = 0;
            } else
            {
                Game.mode = 1;
            }
            // While Game.flashActive is set, the scene and HUD are drawn with a button flash over
            // the hero for five frames, and no game logic runs.
            if(Game.flashActive)
            {
                drawBackground(graphics);
                drawTerrain(graphics);
                drawGates(graphics);
                drawEnemies(graphics);
                drawHeroAndAllies(graphics);
                drawAttacks(graphics);
                drawOverlay(graphics);
                drawStatusBar(graphics);
                int buttonX = Game.hero.getScreenX() + 5;
                int buttonY = Game.hero.getScreenY() - 12;
                switch(cursorPhase)
                {
                default:
                    break;

                case 0:
                    canvas.buttonFrames[0].draw(graphics, buttonX, buttonY, 3);
                    break;

                case 1:
                case 2:
                    canvas.buttonFrames[1].draw(graphics, buttonX, buttonY, 3);
                    break;

                case 3:
                case 4:
                    canvas.buttonFrames[2].draw(graphics, buttonX, buttonY, 3);
                    break;
                }
                cursorPhase++;
                if(cursorPhase > 4)
                {
                    cursorPhase = 0;
                    Game.flashActive = false;
                }
                return;
            }
            // Menu keys; setting handled ends the frame before any movement.
            boolean handled = false;
            if(canvas.keyState != 0)
            {
                // Number key 18 opens the shop, or the pause menu on maps 54 to 57.
                if(hasHeldNumKey((byte)18))
                {
                    if(Game.currentMap != 54 && Game.currentMap != 55 && Game.currentMap != 56 && Game.currentMap != 57)
                    {
                        setMode((byte)14);
                    } else
                    {
                        setMode((byte)0);
                    }
                    handled = true;
                } else
                if(Game.hero.state == Game.stateTable[Game.mode][1] && hasHeldNumKey((byte)17))
                {
                    Game.player.openMode(0);
                    setMode((byte)16);
                    handled = true;
                } else
                if(Game.hero.state == Game.stateTable[Game.mode][1] && isNumKeyPressed((byte)0) && Game.currentMap != 53)
                {
                    setMode((byte)15);
                    Game.hero.setAction((byte)32);
                    if(Game.player.getItemAt(0) != null)
                    {
                        Game.weaponSprite.sprite.unloadGroup(Game.player.getItemAt(0).owner.weaponType);
                    }
                    handled = true;
                } else
                if(isNumKeyPressed((byte)15))
                {
                    if(slotAValue > 0)
                    {
                        Game.player.bagSlots.removeItem(Game.exitX);
                    }
                } else
                if(isNumKeyPressed((byte)16))
                {
                    if(slotBValue > 0)
                    {
                        Game.player.bagSlots.removeItem(Game.spawnX);
                    }
                } else
                if(isKeyHeld(GameCanvas.confirmKeys))
                {
                    // Talking to a nearby NPC: entry 1 is removed from its args when its quest
                    // group has nothing selected, and added when the group has a selection. A
                    // random dialog id is then picked, except that rank 11 on map 11 always uses
                    // dialog 27.
                    if(Game.nearNpc)
                    {
                        QuestManager.fillActiveGroup(Game.nearbyNpc.rank);
                        if(QuestManager.getSelectedCount(0) == 0)
                        {
                            SceneGate npc = Game.nearbyNpc;
                            boolean found = false;
                            for(int k = 0; k < npc.args.length; k++)
                            {
                                if(npc.args[k] == 1)
                                {
                                    found = true;
                                }
                            }

                            // Example: args {0, 1, 3} become {0, 3}.
                            if(found)
                            {
                                // drop the entry equal to 1
                                int[] old = npc.args;
                                npc.args = new int[old.length - 1];
                                int src = 0;
                                for(int dst = 0; dst < npc.args.length; dst++)
                                {
                                    if(old[src] == 1)
                                    {
                                        src++;
                                    }
                                    npc.args[dst] = old[src];
                                    src++;
                                }

                            }
                        } else
                        {
                            SceneGate npc = Game.nearbyNpc;
                            boolean found = false;
                            for(int k = 0; k < npc.args.length; k++)
                            {
                                if(npc.args[k] == 1)
                                {
                                    found = true;
                                }
                            }

                            if(!found)
                            {
                                int[] old = npc.args;
                                npc.args = new int[old.length + 1];
                                for(int k = 0; k < old.length; k++)
                                {
                                    npc.args[k] = old[k];
                                }

                                npc.args[npc.args.length - 1] = 1;
                            }
                        }
                        SceneGate npc = Game.nearbyNpc;
                        npc.dialogId = npc.dialogIds[Game.randomRange(0, npc.dialogIds.length - 1)];
                        Game.player.openMode(5);
                        setMode((byte)16);
                        switch(npc.rank)
                        {
                        case 11:
                            switch(Game.currentMap)
                            {
                            case 11:
                                npc.dialogId = 27;
                                break;
                            }
                            break;
                        }
                        handled = true;
                    } else
                    if(Game.exitInfo[0] == 1)
                    {
                        switch(Game.exitInfo[1])
                        {
                        case 0:
                            Game.nextMap = Game.currentMap - 1;
                            Game.entryMode = 1;
                            Game.pendingMap = true;
                            break;

                        case 1:
                            Game.nextMap = Game.currentMap + 1;
                            switch(Game.currentMap)
                            {
                            case 5:
                            case 31:
                            case 46:
                            case 52:
                                Game.entryMode = 3;
                                break;

                            case 54:
                            case 55:
                            case 56:
                            case 57:
                                Game.entryMode = 2;
                                break;

                            default:
                                Game.entryMode = 0;
                                break;
                            }
                            Game.pendingMap = true;
                            break;

                        case 3:
                            Game.nextMap = 53;
                            Game.entryMode = 0;
                            Game.pendingMap = true;
                            break;
                        }
                        handled = true;
                    }
                }
            }
            if(handled)
            {
                return;
            }
            // Status effects use hp as the frames left. At 0 an effect is marked done (active 2)
            // and its end action runs: kind 3 takes a third of max hp but leaves at least 1, and
            // kind 4 hides the party. The next frame removes the effect and recomputes stats.
            // Example: max hp 300 and hp 80 gives -20, which becomes 1.
            for(int buffSlot = 0; buffSlot < Game.statusEffects.length; buffSlot++)
            {
                if(Game.statusEffects[buffSlot] != null)
                {
                    if(Game.statusEffects[buffSlot].active != 2)
                    {
                        StatusEffect spec = Game.statusEffects[buffSlot];
                        if(spec.hp > 0)
                        {
                            spec.hp--;
                        } else
                        {
                            spec.active = 2;
                            switch(spec.kind)
                            {
                            case 3:
                                Game.hero.hp -= Game.hero.maxHp / 3;
                                if(Game.hero.hp <= 0)
                                {
                                    Game.hero.hp = 1;
                                }
                                break;

                            case 4:
                                Game.partyVisible = false;
                                break;
                            }
                        }
                    } else
                    {
                        Game.statusEffects[buffSlot] = null;
                        CreatureStats.recalcHeroStats(Game.hero);
                    }
                }
            }

            if(Game.inputLockTimer > 0)
            {
                Game.inputLockTimer--;
            }
            // The scroll flags restart each frame; only the camera code below sets them.
            Game.scrollingLeft = false;
            Game.scrollingRight = false;
            // Cooldowns of the three gear slots count down by one per frame.
            for(int gearSlot = 0; gearSlot < 3; gearSlot++)
            {
                if(Game.player.getItemAt(gearSlot) != null)
                {
                    if(Game.player.getItemAt(gearSlot).owner.skillA != -3 && Game.player.getItemAt(gearSlot).owner.mainCooldown[0] > 0)
                    {
                        Game.player.getItemAt(gearSlot).owner.mainCooldown[0]--;
                    }
                    if(Game.player.getItemAt(gearSlot).owner.skillB != -3 && Game.player.getItemAt(gearSlot).owner.subCooldown[0] > 0)
                    {
                        Game.player.getItemAt(gearSlot).owner.subCooldown[0]--;
                    }
                }
            }

            // Level up: rollCeiling is subtracted from the experience value, the level rises and
            // four base stats grow, and hp is refilled. Only one level is taken per frame, and the
            // rest carries over. Map effect 7 is the level-up image.
            if(CreatureStats.baseArmor >= CreatureStats.rollCeiling)
            {
                CreatureStats.baseArmor -= CreatureStats.rollCeiling;
                CreatureStats.defaultJ++;
                CreatureStats.baseB += 2;
                CreatureStats.baseA += 2;
                CreatureStats.baseC++;
                CreatureStats.baseD++;
                CreatureStats.recalcHeroStats(Game.hero);
                Game.hero.hp = Game.hero.maxHp;
                Game.spawnMapEffect((byte)7, 0, 0, 0, null);
            }
            // Game.boss is dropped once its update leaves it in state -2.
            if(Game.boss != null)
            {
                Game.boss.update();
                if(Game.boss.state == -2)
                {
                    Game.boss = null;
                }
            }
            Game.hero.update();
            BattleAi.updateHero(Game.hero);
            // The label lets a jump break out of the whole input block, which also skips the three
            // number key checks at its end.
            input:
            if(Game.inputLockTimer == 0)
            {
                // The code needs ten matching key presses; each match gives codeTimeout frames for
                // the next one, and any other non zero key or a timeout resets the count. On
                // completion the bonus is spawned and the count restarts.
                if(codeIndex > 9)
                {
                    Game.spawnEvent(Game.hero.posX >> 7, Game.hero.posY >> 7, (short)50, new int[] {
                        220
                    });
                    codeTimer = 0;
                    codeIndex = 0;
                } else
                {
                    boolean keyChanged = canvas.keyState != codeKeys;
                    codeKeys = canvas.keyState;
                    if(keyChanged && canvas.keyState == codeSequence[codeIndex])
                    {
                        codeTimer = codeTimeout;
                        codeIndex++;
                    } else
                    if(keyChanged && canvas.keyState != 0)
                    {
                        codeTimer = 0;
                    }
                    if(codeTimer > 0)
                    {
                        codeTimer--;
                    } else
                    {
                        codeIndex = 0;
                    }
                }
                // Input by hero state. Each movement sets Game.scrollSpeed, which the camera code
                // uses right after.
                switch(Game.hero.state)
                {
                case 0:
                case 1:
                case 14:
                case 15:
                case 24:
                case 25:
                    // Jump: the hero's speed, plus 3 pixels at full speed and negated when facing
                    // left, becomes the camera speed carried through the air.
                    if(isJumpHeld() && !Game.hero.frozen)
                    {
                        Game.scrollSpeed = Game.hero.speed;
                        if(isAtFullSpeed())
                        {
                            Game.scrollSpeed += Game.toFixed(3);
                        }
                        if(Game.hero.facing == 2)
                        {
                            Game.scrollSpeed = -Game.scrollSpeed;
                        }
                        Game.hero.setAction((byte)22);
                        break input;
                    }
                    // Down starts action 24 from the mode's second stateTable state, and calls
                    // fall from its entry 24.
                    if(isAttackHeld() && !Game.hero.frozen)
                    {
                        if(Game.hero.state == Game.stateTable[Game.mode][1])
                        {
                            Game.hero.setAction((byte)24);
                        } else
                        if(Game.hero.state == Game.stateTable[Game.mode][24])
                        {
                            Game.hero.fall();
                        }
                    }
                    // Walking: while not at full speed, the speed is reduced by an amount that
                    // shrinks as frameIndex grows.
                    if(isMoveLeftHeld())
                    {
                        setPlayerAction((byte)2);
                        Game.scrollSpeed = Game.hero.speed;
                        if(!isAtFullSpeed())
                        {
                            // Example: at timer 4 speed is cut by toFixed(3); the cut shrinks
                            // as the timer grows until at rest.
                            Game.scrollSpeed -= Game.toFixed(5 - (Game.hero.frameIndex >> 1));
                        }
                        // moveHero gets the speed in pixels.
                        BattleAi.moveHero(Game.scrollSpeed >> 7, Game.hero);
                    } else
                    if(isMoveRightHeld())
                    {
                        setPlayerAction((byte)0);
                        Game.scrollSpeed = Game.hero.speed;
                        if(!isAtFullSpeed())
                        {
                            Game.scrollSpeed -= Game.toFixed(5 - (Game.hero.frameIndex >> 1));
                        }
                        BattleAi.moveHero(Game.scrollSpeed >> 7, Game.hero);
                    }
                    // Number keys 7 and 9 fire the weapon's skills only outside mode 0.
                    if(isNumKeyPressed((byte)7) && Game.mode != 0)
                    {
                        useItemSlot((byte)0, false);
                        break;
                    }
                    if(isNumKeyPressed((byte)9) && Game.mode != 0)
                    {
                        useItemSlot((byte)3, false);
                        break;
                    }
                    // Dash starts action 9, or action 30 from the mode's stateTable entry 24.
                    if(isDashHeld() && Game.player.getItemAt(0) != null && Game.inputEnabled)
                    {
                        if(Game.hero.state == Game.stateTable[Game.mode][24])
                        {
                            Game.hero.setAction((byte)30);
                            break;
                        }
                        Game.hero.setAction((byte)9);
                    }
                    break;

                // In the air, number 7 fires skill A only for skills 10 and 33, and dash starts
                // action 31. One extra jump is allowed while doubleJumped is unset. Sideways input
                // keeps the speed from the jump.
                case 2:
                case 3:
                case 16:
                case 17:
                    if(isNumKeyPressed((byte)7))
                    {
                        if(Game.player.getItemAt(0) != null && Game.inputEnabled && (Game.player.getItemAt(0).owner.skillA == 10 || Game.player.getItemAt(0).owner.skillA == 33) && Game.player.getItemAt(0).owner.mainCooldown[0] == 0 && Game.player.getItemAt(0).owner.durability > Game.player.getItemAt(0).owner.costA)
                        {
                            Game.player.getItemAt(0).owner.durability -= Game.player.getItemAt(0).owner.costA;
                            Game.player.getItemAt(0).owner.mainCooldown[0] = Game.player.getItemAt(0).owner.mainCooldown[1];
                            Game.hero.castSkill(Game.player.getItemAt(0).owner.skillA);
                        }
                    } else
                    if(isDashHeld() && Game.player.getItemAt(0) != null && Game.inputEnabled)
                    {
                        Game.hero.setAction((byte)31);
                    }
                    if(isJumpHeld() && !Game.hero.frozen && !Game.hero.doubleJumped)
                    {
                        Game.hero.doubleJumped = true;
                        Game.hero.jumpTimer = 2;
                        Game.hero.jump();
                    }
                    isAttackHeld();
                    if(isMoveLeftHeld())
                    {
                        setPlayerAction((byte)2);
                        BattleAi.moveHero(Game.abs(Game.scrollSpeed) >> 7, Game.hero);
                        break;
                    }
                    if(isMoveRightHeld())
                    {
                        setPlayerAction((byte)0);
                        BattleAi.moveHero(Game.abs(Game.scrollSpeed) >> 7, Game.hero);
                    }
                    break;

                // Attack chain: holding dash past minCharge advances states 9 to 11 to 12 to 13;
                // otherwise the skill keys apply.
                case 9:
                    if(isDashHeld() && Game.player.getItemAt(0) != null && Game.hero.frameIndex > Game.player.getItemAt(0).owner.minCharge && Game.inputEnabled)
                    {
                        Game.hero.setAction((byte)11);
                        break;
                    }
                    checkSpecialAttack();
                    break;

                case 11:
                    if(isDashHeld() && Game.player.getItemAt(0) != null && Game.hero.frameIndex > Game.player.getItemAt(0).owner.minCharge && Game.inputEnabled)
                    {
                        Game.hero.setAction((byte)12);
                        break;
                    }
                    checkSpecialAttack();
                    break;

                case 12:
                    if(isDashHeld() && Game.player.getItemAt(0) != null && Game.hero.frameIndex > Game.player.getItemAt(0).owner.minCharge && Game.inputEnabled)
                    {
                        Game.hero.setAction((byte)13);
                        break;
                    }
                    checkSpecialAttack();
                    break;

                // States 18 and 19 walk and jump as on the ground, without the attack or skill
                // keys.
                case 18:
                case 19:
                    if(isJumpHeld() && !Game.hero.frozen)
                    {
                        Game.scrollSpeed = Game.hero.speed;
                        if(isAtFullSpeed())
                        {
                            Game.scrollSpeed += Game.toFixed(3);
                        }
                        if(Game.hero.facing == 2)
                        {
                            Game.scrollSpeed = -Game.scrollSpeed;
                        }
                        Game.hero.setAction((byte)22);
                        break input;
                    }
                    if(isMoveLeftHeld())
                    {
                        setPlayerAction((byte)2);
                        Game.scrollSpeed = Game.hero.speed;
                        if(!isAtFullSpeed())
                        {
                            Game.scrollSpeed -= Game.toFixed(5 - (Game.hero.frameIndex >> 1));
                        }
                        BattleAi.moveHero(Game.scrollSpeed >> 7, Game.hero);
                        break;
                    }
                    if(isMoveRightHeld())
                    {
                        setPlayerAction((byte)0);
                        Game.scrollSpeed = Game.hero.speed;
                        if(!isAtFullSpeed())
                        {
                            Game.scrollSpeed -= Game.toFixed(5 - (Game.hero.frameIndex >> 1));
                        }
                        BattleAi.moveHero(Game.scrollSpeed >> 7, Game.hero);
                    }
                    break;

                // State 29 allows movement only in frames 0 to 6, and state 34 only in frames 3 to
                // 6, at 5 pixels below the hero's speed.
                case 29:
                    if(Game.hero.frameIndex < 7)
                    {
                        if(isMoveLeftHeld())
                        {
                            setPlayerAction((byte)2);
                            BattleAi.moveHero((Game.scrollSpeed = Game.hero.speed - Game.toFixed(5)) >> 7, Game.hero);
                            break;
                        }
                        if(isMoveRightHeld())
                        {
                            setPlayerAction((byte)0);
                            BattleAi.moveHero((Game.scrollSpeed = Game.hero.speed - Game.toFixed(5)) >> 7, Game.hero);
                        }
                    }
                    break;

                case 34:
                    if(Game.hero.frameIndex < 7 && Game.hero.frameIndex > 2)
                    {
                        if(isMoveLeftHeld())
                        {
                            setPlayerAction((byte)2);
                            BattleAi.moveHero((Game.scrollSpeed = Game.hero.speed - Game.toFixed(5)) >> 7, Game.hero);
                            break;
                        }
                        if(isMoveRightHeld())
                        {
                            setPlayerAction((byte)0);
                            BattleAi.moveHero((Game.scrollSpeed = Game.hero.speed - Game.toFixed(5)) >> 7, Game.hero);
                        }
                    }
                    break;

                default:
                    break;
                }
                isNumKeyPressed((byte)16);
                isNumKeyPressed((byte)15);
                isNumKeyPressed((byte)0);
            }
            // Camera follow, skipped while the flash runs.
            if(!Game.flashActive)
            {
                boolean moved = false;
                // Example: cameraY 100 and halfHeight 20 give bandTop 280 and bandBottom 320.
                // Rising above 280 moves the camera up by the vertical speed, and falling below
                // 320 moves it down. On the ground below 320 it moves 5 pixels a frame.
                int bandTop = Game.cameraY + 160 + Game.hero.halfHeight;
                int bandBottom = Game.cameraY + 320 - 80 - Game.hero.halfHeight;
                int heroPixelY = Game.hero.posY >> 7;
                if(Game.hero.falling)
                {
                    if(Game.hero.velocityY < 0)
                    {
                        if(heroPixelY < bandTop && Game.cameraY > 24)
                        {
                            Game.cameraY += Game.hero.velocityY >> 7;
                            moved = true;
                            if(Game.cameraY < 24)
                            {
                                Game.cameraY = 24;
                            }
                        }
                    } else
                    if(heroPixelY > bandBottom && Game.cameraY + 320 < Game.maxScrollY)
                    {
                        Game.cameraY += Game.hero.velocityY >> 7;
                        moved = true;
                        if(Game.cameraY + 320 > Game.maxScrollY)
                        {
                            Game.cameraY = Game.maxScrollY - 320;
                        }
                    }
                } else
                if(heroPixelY > bandBottom && Game.cameraY + 320 < Game.maxScrollY)
                {
                    Game.cameraY += 5;
                    moved = true;
                    if(Game.cameraY + 320 > Game.maxScrollY)
                    {
                        Game.cameraY = Game.maxScrollY - 320;
                    }
                }
                // tiles 37 and 38 in the screen's edge column stop horizontal scrolling
                if(Game.scrollSpeed < 0)
                {
                    boolean blocked = false;
                    int leftEdgeCol = Game.cameraX / 24;
                    for(int tileRowNo = 1; tileRowNo < Game.mapHeight - 1; tileRowNo++)
                    {
                        if(Game.collisionMap[tileRowNo][leftEdgeCol] == 37 || Game.collisionMap[tileRowNo][leftEdgeCol] == 38)
                        {
                            blocked = true;
                            break;
                        }
                    }

                    if(!blocked)
                    {
                        // Left follow: the camera moves when the hero is left of the screen center
                        // plus halfWidth. Example: cameraX 300 and halfWidth 10 follow once the
                        // hero is left of 430.
                        int followLeftX = Game.cameraX + 120 + Game.hero.halfWidth;
                        int heroPixelX = Game.hero.posX >> 7;
                        if(heroPixelX < followLeftX && Game.cameraX > 24)
                        {
                            Game.cameraX += Game.scrollSpeed >> 7;
                            Game.scrollingLeft = true;
                            moved = true;
                            if(Game.cameraX < 24)
                            {
                                Game.cameraX = 24;
                            }
                        }
                    }
                } else
                {
                    boolean blocked = false;
                    int rightEdgeCol = (Game.cameraX + 240) / 24;
                    for(int tileRowNo = 1; tileRowNo < Game.mapHeight - 1; tileRowNo++)
                    {
                        if(Game.collisionMap[tileRowNo][rightEdgeCol] == 37 || Game.collisionMap[tileRowNo][rightEdgeCol] == 38)
                        {
                            blocked = true;
                            break;
                        }
                    }

                    if(!blocked)
                    {
                        // Right follow: the line is the screen center minus halfWidth. Example:
                        // cameraX 300 and halfWidth 10 follow once the hero passes 410.
                        int followRightX = Game.cameraX + 240 - 120 - Game.hero.halfWidth;
                        int heroPixelX = Game.hero.posX >> 7;
                        if(heroPixelX > followRightX && Game.cameraX + 240 < Game.maxScrollX)
                        {
                            Game.cameraX += Game.scrollSpeed >> 7;
                            Game.scrollingRight = true;
                            moved = true;
                            if(Game.cameraX + 240 > Game.maxScrollX)
                            {
                                Game.cameraX = Game.maxScrollX - 240;
                            }
                        }
                    }
                }
                // refreshVisible runs only on frames when the camera moved.
                if(moved)
                {
                    Game.refreshVisible();
                }
            }
            // States 0 and 14 keep running while a direction was held this frame. Without one they
            // brake into action 20 at full speed, or stop with action 1.
            switch(Game.hero.state)
            {
            default:
                break;

            case 0:
            case 14:
                if(Game.hero.directionHeld)
                {
                    Game.hero.continueAction(playerSpeedFor());
                } else
                if(Game.hero.prevAction == Game.stateTable[Game.mode][0] && isAtFullSpeed())
                {
                    Game.hero.setAction((byte)20);
                } else
                {
                    Game.hero.setAction((byte)1);
                }
                break;
            }
            // directionHeld lasts a single frame; setPlayerAction sets it again while a key stays
            // held.
            Game.hero.directionHeld = false;
            if(Game.hero.needsRecheck)
            {
                Game.hero.recoil();
                Game.hero.needsRecheck = false;
            }
            if(Game.hero.jumpTimer > 0)
            {
                Game.hero.jumpTimer--;
            }
            // The icon popup counters of the hero and Game.boss count down here.
            if(Game.hero.stats[0] > 0)
            {
                Game.hero.stats[0]--;
            }
            if(Game.boss != null && Game.boss.stats[0] > 0)
            {
                Game.boss.stats[0]--;
            }
            if(Game.hero.hitTimer > Game.hero.hitLimit)
            {
                Game.hero.hitTimer--;
            }
            if(Game.playerVisible || Game.partyVisible)
            {
                BattleAi.updateParty(Game.frameCount, Game.party, Game.hero);
            }
            BattleAi.checkTriggers(Game.hero);
            BattleAi.checkContacts(Game.hero);
            // prevAction and prevDirection record this frame for isAtFullSpeed and setPlayerAction
            // on the next one.
            Game.hero.prevAction = Game.hero.state;
            Game.hero.prevDirection = Game.hero.frameIndex;
            byte creaturesSeen = 0;
            // Counts live creatures and stops once as many as visibleCount are seen. A
            // creature whose update returns true leaves the visible list; flipped ones are also
            // freed.
            for(byte visibleNo = 0; visibleNo < Game.visibleIndices.length; visibleNo++)
            {
                if(Game.visibleIndices[visibleNo] != -1)
                {
                    if(Game.creatures[Game.visibleIndices[visibleNo]].update())
                    {
                        if(Game.creatures[Game.visibleIndices[visibleNo]].flipped)
                        {
                            Game.creatures[Game.visibleIndices[visibleNo]] = null;
                            Game.creatureCount--;
                            Game.visibleCount--;
                            Game.visibleIndices[visibleNo] = -1;
                        } else
                        {
                            Game.visibleIndices[visibleNo] = -1;
                            Game.visibleCount--;
                        }
                    } else
                    if(Game.creatures[Game.visibleIndices[visibleNo]].state == -2)
                    {
                        Game.creatures[Game.visibleIndices[visibleNo]] = null;
                        Game.creatureCount--;
                        Game.visibleCount--;
                        Game.visibleIndices[visibleNo] = -1;
                    } else
                    {
                        creaturesSeen++;
                    }
                }
                if(creaturesSeen >= Game.visibleCount)
                {
                    break;
                }
            }

            // A finished attack leaves its slot table through unregisterSlot before its entry is
            // cleared and attackCount drops.
            byte attacksSeen = 0;
            for(byte attackNo = 0; attackNo < Game.attacks.length; attackNo++)
            {
                if(Game.attacks[attackNo] != null)
                {
                    Game.attacks[attackNo].update();
                    if(Game.attacks[attackNo].state == -2)
                    {
                        Game.unregisterSlot(attackNo);
                        Game.attacks[attackNo] = null;
                        Game.attackCount--;
                    } else
                    {
                        attacksSeen++;
                    }
                }
                if(attacksSeen >= Game.attackCount)
                {
                    break;
                }
            }

            // Scene gates in state -1 play their animation to the end and then become -2; those on
            // screen are updated by rank. A portal (rank 19) whose update returns true skips the
            // effects, timers and all drawing for this frame.
            Game.nearNpc = false;
            boolean paused = false;
            byte dropsSeen = 0;
            for(byte dropNo = 0; dropNo < Game.drops.length; dropNo++)
            {
                if(Game.drops[dropNo] != null)
                {
                    SceneGate gate = Game.drops[dropNo];
                    boolean stop = false;
                    if(gate.state == -1)
                    {
                        if(gate.nextFrame())
                        {
                            gate.state = -2;
                        }
                    } else
                    if(Game.isOnScreen(gate))
                    {
                        switch(gate.rank)
                        {
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 222:
                            BattleAi.updateNpc(gate);
                            break;

                        case 19:
                            if(BattleAi.updatePortal(gate))
                            {
                                stop = true;
                            }
                            break;

                        case 50:
                            BattleAi.updateBonus(gate);
                            break;

                        case 51:
                            BattleAi.updateChest(gate);
                            break;
                        }
                    }
                    if(stop)
                    {
                        paused = true;
                    }
                    if(Game.drops[dropNo].state == -2)
                    {
                        Game.drops[dropNo] = null;
                        Game.dropCount--;
                    } else
                    {
                        dropsSeen++;
                    }
                }
                if(dropsSeen >= Game.dropCount)
                {
                    break;
                }
            }

            // Effects move by kind: kinds 0 and 1 fly and speed up after two frames, most others
            // rise one pixel per frame, and kind 10 plays its own animation. Each effect ends
            // after lifeFrames frames.
            if(!paused)
            {
                byte effectsSeen = 0;
                for(byte effectNo = 0; effectNo < Game.effects.length; effectNo++)
                {
                    if(Game.effects[effectNo] != null)
                    {
                        MapEffect effect = Game.effects[effectNo];
                        switch(effect.kind)
                        {
                        default:
                            break;

                        case 0:
                        case 1:
                            effect.worldX += effect.velX;
                            effect.worldY += effect.velY;
                            if(effect.frameTick > 2)
                            {
                                effect.velX += Game.toFixed(1);
                                effect.velY += Game.toFixed(1);
                            }
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                            effect.worldY -= Game.toFixed(1);
                            break;

                        case 10:
                            if(effect.model.nextFrame())
                            {
                                effect.active = 2;
                            }
                            break;
                        }
                        if(effect.frameTick < effect.lifeFrames)
                        {
                            effect.frameTick++;
                        } else
                        {
                            effect.active = 2;
                        }
                        if(Game.effects[effectNo].active == 2)
                        {
                            Game.effects[effectNo] = null;
                            Game.effectCount--;
                        } else
                        {
                            effectsSeen++;
                        }
                    }
                    if(effectsSeen >= Game.effectCount)
                    {
                        break;
                    }
                }

                // Shake: timer values 8, 6, 4 and 2 set offsets 10, 6, 3 and 2, and any other
                // value sets 0. Example: from 9 the offsets run 0, 10, 0, 6, 0, 3, 0, 2, 0.
                if(Game.shakeTimer > 0)
                {
                    switch(Game.shakeTimer)
                    {
                    case 2:
                        Game.shakeOffsetY = 2;
                        break;

                    case 4:
                        Game.shakeOffsetY = 3;
                        Game.hintLocked = false;
                        break;

                    case 6:
                        Game.shakeOffsetY = 6;
                        break;

                    case 8:
                        Game.shakeOffsetY = 10;
                        break;

                    default:
                        Game.shakeOffsetY = 0;
                        break;
                    }
                    Game.shakeTimer--;
                }
                // A hit streak ends once hitTimer passes 45 and a hurt streak once hurtTimer
                // passes 20; each timer runs only while its count is above 0.
                if(Game.hitTimer > 45)
                {
                    Game.hitCount = 0;
                    Game.hitTimer = 0;
                }
                if(Game.hurtTimer > 20)
                {
                    Game.hurtCount = 0;
                    Game.hurtTimer = 0;
                }
                // Every tenth hit of a streak (10, 21, 32, ...) grants a buff in party slot 5.
                // The count then steps past it, so the buff is granted once.
                if(Game.hurtCount % 11 == 10)
                {
                    Game.hurtCount++;
                    Game.hero.stats[0] = 20;
                    Game.hero.stats[1] = 113;
                    Game.blastAnim.setAction(0);
                    Game.statusEffects[5] = new StatusEffect((byte)5);
                    CreatureStats.recalcHeroStats(Game.hero);
                }
                if(Game.hitCount > 0)
                {
                    Game.hitTimer++;
                }
                if(Game.hurtCount > 0)
                {
                    Game.hurtTimer++;
                }
                QuestManager.tickCooldowns();
                drawBackground(graphics);
                drawTerrain(graphics);
                drawGates(graphics);
                drawEnemies(graphics);
                drawHeroAndAllies(graphics);
                drawAttacks(graphics);
                drawOverlay(graphics);
                drawStatusBar(graphics);
                // Effects are drawn after the HUD, by kind: damage digits in three styles, a miss
                // image, outlined text in several layouts, and the level-up image.
                for(int effectNo = 0; effectNo < Game.effects.length; effectNo++)
                {
                    if(Game.effects[effectNo] != null)
                    {
                        switch(Game.effects[effectNo].kind)
                        {
                        case 0:
                            Game.effects[effectNo].draw(graphics, canvas.normalDigits);
                            break;

                        case 1:
                            Game.effects[effectNo].draw(graphics, canvas.bigDigits);
                            break;

                        case 2:
                            Game.effects[effectNo].draw(graphics, canvas.greenDigits);
                            break;

                        case 3:
                            canvas.missImage.draw(graphics, Game.effects[effectNo].getScreenX(), Game.effects[effectNo].getScreenY(), 3);
                            break;

                        case 4:
                            Game.drawOutlinedText(graphics, Game.effects[effectNo].text, Game.effects[effectNo].worldX >> 7, (Game.effects[effectNo].worldY >> 7) + Game.shakeOffsetY + Game.hudOffset, 20, 0xffffff, 0xff0000);
                            break;

                        case 5:
                        case 11:
                            Game.drawOutlinedText(graphics, Game.effects[effectNo].text, Game.effects[effectNo].worldX >> 7, (Game.effects[effectNo].worldY >> 7) + Game.shakeOffsetY + Game.hudOffset, 17, 0xffffff, 0x0235e8);
                            break;

                        case 6:
                            Game.drawOutlinedText(graphics, Game.effects[effectNo].text, Game.effects[effectNo].worldX >> 7, (Game.effects[effectNo].worldY >> 7) + Game.shakeOffsetY + Game.hudOffset, 20, 0xffffff, 0x0235e8);
                            break;

                        case 7:
                            canvas.levelUpImage.draw(graphics, Game.effects[effectNo].getScreenX(), Game.effects[effectNo].getScreenY(), 3);
                            break;

                        case 8:
                            Game.drawOutlinedText(graphics, Game.effects[effectNo].text, Game.effects[effectNo].getScreenX(), Game.effects[effectNo].getScreenY(), 17, 0xffffff, 0x0235e8);
                            break;

                        case 9:
                            Game.drawOutlinedText(graphics, Game.effects[effectNo].text, Game.effects[effectNo].getScreenX(), Game.effects[effectNo].getScreenY(), 17, 0xffffff, 0x0235e8);
                            break;

                        case 10:
                            Game.effects[effectNo].draw(graphics, null);
                            break;

                        default:
                            break;
                        }
                    }
                }

                // The banner fills the screen and plays the slash animation, one frame per paint.
                if(Game.showBanner)
                {
                    GameCanvas.fillScreen(graphics, 0, null);
                    Game.slashAnim.draw(graphics, 96, 210);
                    Game.slashAnim.nextFrame();
                }
                if(Game.fadeOut)
                {
                    fadeCounter++;
                    if(fadeCounter > 16)
                    {
                        fadeCounter = 0;
                        Game.fadeOut = false;
                        return;
                    }
                }
                return;
            }
            return;
        }

        // Help page: scrolls canvas.helpLines in a clipped area, then restores the full clip.
        // Confirm or back returns to the pause menu with option 2 highlighted.
        case 2:
            drawBackground(graphics);
            drawTerrain(graphics);
            drawGates(graphics);
            drawEnemies(graphics);
            drawHeroAndAllies(graphics);
            drawAttacks(graphics);
            drawOverlay(graphics);
            Game.player.backgroundPanel.draw(graphics, 120, 160, 3);
            Game.drawPanel(graphics, 44, 59, 2);
            canvas.menuSelectBackImages[0].drawSub(graphics, 23, 80, 66, 0, 22, 78, 0);
            canvas.drawScrollText(graphics, canvas.helpLines, 55, 70, 181, 0);
            graphics.setClip(0, 0, 240, 320);
            if(isKeyHeld(GameCanvas.confirmKeys) || isKeyHeld(GameCanvas.backKeys))
            {
                setMode((byte)0);
                menuSelection = 2;
            }
            return;

        // Dialog: for four frames the frame image is revealed from the bottom, then the dialog box
        // is painted. Example: an image 80 high reveals 20 more rows and 48 more pixels of width
        // each step; step 2 clips to x 72, y 280, 96 by 40.
        case 8:
            drawBackground(graphics);
            drawTerrain(graphics);
            drawGates(graphics);
            drawEnemies(graphics);
            drawHeroAndAllies(graphics);
            drawAttacks(graphics);
            drawOverlay(graphics);
            if(transitionStep > 3)
            {
                canvas.dialogBox.paint(graphics);
            } else
            {
                int k = DialogBox.sharedIcon.getHeight();
                int stepHeight = k / 4;
                graphics.setClip(120 - 24 * transitionStep, 320 - stepHeight * transitionStep, 48 * transitionStep, stepHeight * transitionStep);
                DialogBox.sharedIcon.draw(graphics, 0, 320 - k + stepHeight * (4 - transitionStep), 20);
                transitionStep++;
            }
            // Confirm skips the reveal. When nextPage reports the end, dialog19 adds 10000 to
            // scaleBase and goes to the splash screen; otherwise a name shorter than six
            // characters runs that numbered event, and play resumes. Back does the same at once.
            if(isKeyPressed(GameCanvas.confirmKeys))
            {
                transitionStep = 4;
                if(canvas.dialogBox.nextPage())
                {
                    transitionStep = 0;
                    canvas.dialogBox = null;
                    if("dialog19".equals(Game.dialogName))
                    {
                        CreatureStats.scaleBase += 10000;
                        transitionTo(canvas.splashScreen, (byte)8, (byte)0);
                        return;
                    }
                    if(Game.dialogName.length() < 6)
                    {
                        runNpcEvent(Integer.parseInt(Game.dialogName));
                    }
                    setMode((byte)1);
                }
                return;
            }
            if(isKeyPressed(GameCanvas.backKeys))
            {
                transitionStep = 0;
                canvas.dialogBox = null;
                if("dialog19".equals(Game.dialogName))
                {
                    CreatureStats.scaleBase += 10000;
                    transitionTo(canvas.splashScreen, (byte)8, (byte)0);
                    return;
                }
                if(Game.dialogName.length() < 6)
                {
                    runNpcEvent(Integer.parseInt(Game.dialogName));
                }
                setMode((byte)1);
            }
            return;

        // Shop: eight rows priced at canvas.prices[j + 3] times priceUnit, the last row leading to
        // the pause menu. Each confirmed row calls buy with a purchase code that onPurchaseResult
        // grants.
        case 14:
        {
            drawBackground(graphics);
            drawTerrain(graphics);
            drawGates(graphics);
            drawEnemies(graphics);
            drawHeroAndAllies(graphics);
            drawAttacks(graphics);
            drawOverlay(graphics);
            Game.player.backgroundPanel.draw(graphics, 120, 160, 3);
            Game.drawPanel(graphics, 44, 59, 2);
            Game.drawOutlinedText(graphics, "\u968f\u8eab\u5546\u5e97", 120, 59, 17, 0xffffff, 0xf55200);
            String shopLabels[] = {
                "\u53cc\u500d\u7ecf\u9a8c", "\u83b7\u5f97\u9b54\u6676\u77f3", "\u6781\u54c1\u88c5\u5907", "\u6062\u590d\u54c1\u793c\u5305", "\u767e\u5b9d\u7bb1\u793c\u5305", "\u5927\u53d1\u6a2a\u8d22", "\u5bcc\u53ef\u654c\u56fd", "\u7cfb\u7edf\u83dc\u5355"
            };
            graphics.setColor(0);
            for(int j = 0; j < shopLabels.length; j++)
            {
                // Row 0 shows the next multiplier once purchase 1 is bought, and a fixed label
                // once purchase 3 is bought.
                if(j == 0 && isBought((byte)1))
                {
                    shopLabels[j] = "\u56db\u500d\u7ecf\u9a8c";
                }
                if(j != 7)
                {
                    shopLabels[j] = (new StringBuffer()).append(shopLabels[j]).append("(").append(canvas.prices[j + 3] * canvas.priceUnit).append("\u7834\u89e3)").toString();
                }
                if(j == 0 && isBought((byte)3))
                {
                    shopLabels[j] = "\u56db\u500d\u7ecf\u9a8c\u5df2\u5f00\u542f";
                }
                graphics.drawString(shopLabels[j], 67, 59 + j * 20 + 20, 20);
            }

            Game.player.drawCursor(graphics, 54, 59 + menuIndex * 20 + 28, 0);
            if(!bagNoticeClosed)
            {
                Game.player.yesNoPanel.draw(graphics, 120, 160, 3);
                graphics.setColor(0xffffff);
                graphics.drawString("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3!", 120, 145, 17);
                if(shopTimer > 0)
                {
                    shopTimer--;
                } else
                {
                    bagNoticeClosed = true;
                }
                // Here the notice closes while any key is down, using keyState rather than
                // pressedKeys.
                if(canvas.keyState != 0)
                {
                    shopTimer = 0;
                    bagNoticeClosed = true;
                }
            }
            canvas.confirmImages[0].draw(graphics, 7, 318, 36);
            canvas.confirmImages[1].draw(graphics, 234, 318, 40);
            // Rows 1 to 4 first check the bag for 1, 5, 4 and 11 places, the numbers of inserts
            // onPurchaseResult makes for purchases 4 to 7.
            if(isKeyPressed(GameCanvas.confirmKeys))
            {
                switch(menuIndex)
                {
                case 0:
                    if(isBought((byte)3))
                    {
                        return;
                    }
                    if(isBought((byte)1))
                    {
                        buy((byte)3);
                    } else
                    {
                        buy((byte)1);
                    }
                    break;

                case 1:
                    if(hasBagRoom(1))
                    {
                        buy((byte)4);
                    } else
                    {
                        shopTimer = 30;
                        bagNoticeClosed = false;
                    }
                    break;

                case 2:
                    if(hasBagRoom(5))
                    {
                        buy((byte)5);
                    } else
                    {
                        shopTimer = 30;
                        bagNoticeClosed = false;
                    }
                    break;

                case 3:
                    if(hasBagRoom(4))
                    {
                        buy((byte)6);
                    } else
                    {
                        shopTimer = 30;
                        bagNoticeClosed = false;
                    }
                    break;

                case 4:
                    if(hasBagRoom(11))
                    {
                        buy((byte)7);
                    } else
                    {
                        shopTimer = 30;
                        bagNoticeClosed = false;
                    }
                    break;

                case 5:
                    buy((byte)8);
                    break;

                case 6:
                    buy((byte)9);
                    break;

                case 7:
                    setMode((byte)0);
                    break;
                }
                return;
            }
            if(isKeyPressed(GameCanvas.backKeys))
            {
                setMode((byte)1);
                return;
            }
            // Up and down wrap over the eight rows.
            if(isKeyPressed(GameCanvas.upKeys))
            {
                Game.player.slotFrames[0] = 0;
                menuIndex--;
                if(menuIndex < 0)
                {
                    menuIndex = (byte)(shopLabels.length - 1);
                }
            } else
            if(isKeyPressed(GameCanvas.downKeys))
            {
                Game.player.slotFrames[0] = 0;
                menuIndex++;
                if(menuIndex > (byte)(shopLabels.length - 1))
                {
                    menuIndex = 0;
                }
            }
            return;
        }

        // Weapon swap: right, or left or number 0, starts the status bar animation with slot 1's
        // weapon type (5 when slot 1 is empty). When the animation ends, the slots shift by
        // transferSlot(0, 1) and (1, 2) whichever key was pressed, and the bar shows the new
        // weapon. Confirm or back recomputes stats and resumes play.
        case 15:
            drawBackground(graphics);
            drawTerrain(graphics);
            drawGates(graphics);
            drawEnemies(graphics);
            drawHeroAndAllies(graphics);
            drawAttacks(graphics);
            drawOverlay(graphics);
            drawStatusBar(graphics);
            if(wasSelecting && Game.statusBar.nextFrame())
            {
                Game.player.transferSlot(0, 1);
                Game.player.transferSlot(1, 2);
                if(Game.player.getItemAt(0) != null)
                {
                    Game.statusBar.setAction(Game.player.getItemAt(0).owner.weaponType);
                    Game.statusBar.frameIndex = 3;
                } else
                {
                    Game.statusBar.setAction(5);
                    Game.statusBar.frameIndex = 3;
                }
                wasSelecting = false;
            }
            if(wasNavigating && Game.statusBar.nextFrame())
            {
                Game.player.transferSlot(0, 1);
                Game.player.transferSlot(1, 2);
                if(Game.player.getItemAt(0) != null)
                {
                    Game.statusBar.setAction(Game.player.getItemAt(0).owner.weaponType);
                    Game.statusBar.frameIndex = 3;
                } else
                {
                    Game.statusBar.setAction(5);
                    Game.statusBar.frameIndex = 3;
                }
                wasNavigating = false;
            }
            if(isKeyPressed(GameCanvas.rightKeys) && !wasSelecting && !wasNavigating)
            {
                if(Game.player.getItemAt(1) != null)
                {
                    Game.statusBar.setAction(Game.player.getItemAt(1).owner.weaponType);
                } else
                {
                    Game.statusBar.setAction(5);
                }
                wasSelecting = true;
                return;
            }
            if((isKeyPressed(GameCanvas.leftKeys) || isNumKeyPressed((byte)0)) && !wasSelecting && !wasNavigating)
            {
                if(Game.player.getItemAt(1) != null)
                {
                    Game.statusBar.setAction(Game.player.getItemAt(1).owner.weaponType);
                } else
                {
                    Game.statusBar.setAction(5);
                }
                wasNavigating = true;
                return;
            }
            if((isKeyPressed(GameCanvas.confirmKeys) || isKeyPressed(GameCanvas.backKeys)) && !wasSelecting && !wasNavigating)
            {
                CreatureStats.recalcHeroStats(Game.hero);
                setMode((byte)1);
            }
            return;

        // Player panel: Game.player renders until it reports it is finished.
        case 16:
            drawBackground(graphics);
            drawTerrain(graphics);
            drawGates(graphics);
            drawEnemies(graphics);
            drawHeroAndAllies(graphics);
            drawAttacks(graphics);
            drawOverlay(graphics);
            Game.player.render(graphics);
            if(Game.player.isFinished())
            {
                setMode((byte)1);
            }
            return;

        case 17:
            drawMapSelect(graphics);
            return;

        // Two-option choice opened by event 119; either option spends one item 169. Option 0 sets
        // special state 2 and brings NPC 11, option 1 sets state 3 and brings NPC 13, and map 53
        // afterwards leaves out the other one.
        case 18:
            drawBackground(graphics);
            drawTerrain(graphics);
            drawGates(graphics);
            drawEnemies(graphics);
            drawHeroAndAllies(graphics);
            drawAttacks(graphics);
            drawOverlay(graphics);
            Game.player.backgroundPanel.draw(graphics, 120, 160, 3);
            Game.drawPanel(graphics, 44, 59, 2);
            Game.drawOutlinedText(graphics, "\u8bf7\u9009\u62e9\u590d\u6d3b\u8c01!", 120, 139, 17, 0xffffff, 0x0235e8);
            Game.drawOutlinedText(graphics, "\u975e\u70df", 120, 169, 17, 0xffffff, 0x0235e8);
            Game.drawOutlinedText(graphics, "\u82cf\u5c0f\u5c0f", 120, 199, 17, 0xffffff, 0x0235e8);
            switch(menuIndex)
            {
            case 0:
                Game.player.drawCursor(graphics, 74, 179, 0);
                break;

            case 1:
                Game.player.drawCursor(graphics, 74, 209, 0);
                break;
            }
            if(isKeyPressed(GameCanvas.upKeys))
            {
                Game.player.slotFrames[0] = 0;
                menuIndex = 0;
                return;
            }
            if(isKeyPressed(GameCanvas.downKeys))
            {
                Game.player.slotFrames[0] = 0;
                menuIndex = 1;
                return;
            }
            if(isKeyPressed(GameCanvas.confirmKeys))
            {
                Game.player.slotFrames[0] = 0;
                if(menuIndex == 0)
                {
                    Game.specialState = 2;
                    Game.showText(123);
                    Game.player.bagSlots.consume(169, 1);
                    Game.spawnEvent(300, 300, (short)11, null);
                    Game.player.dialogs.updateGroupPriority();
                } else
                if(menuIndex == 1)
                {
                    Game.specialState = 3;
                    Game.showText(122);
                    Game.player.bagSlots.consume(169, 1);
                    Game.spawnEvent(250, 320, (short)13, null);
                    Game.player.dialogs.updateGroupPriority();
                }
                setMode((byte)1);
            }
            break;
        }
    }
}
