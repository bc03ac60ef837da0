import javax.microedition.lcdui.Graphics;

/**
 * Animated, positioned base of every creature, projectile, gate and shared animation. The position
 * is in fixed point (1/128 px). The action is a group of the sheet, frameIndex the entry inside that
 * group, and direction the SpriteSheet.TRANSFORMS column the frame is drawn, and its rects and
 * points are mirrored, with. Drawing never steps the animation; nextFrame does.
 */
public class SpriteAnimator {

    int posX;
    int posY;
    SpriteSheet sprite = null;
    int animation = 0;
    int frameIndex = 0;
    // Steps taken since the action was set.
    int frameTimer = 0;
    int direction = 0;
    // -1 dying, -2 removed; Creature keeps its gameplay action here.
    byte state = 0;

    /**
     * Attaches a sheet and starts its group 0.
     */
    public final void setSprite(SpriteSheet sheet) {
        this.sprite = sheet;
        this.animation = 0;
        this.frameIndex = 0;
        this.frameTimer = 0;
    }

    /**
     * Starts group a from its first entry, even when a is already running.
     */
    public final void setAction(int a) {
        this.animation = a;
        this.frameIndex = 0;
        this.frameTimer = 0;
    }

    public final void setTransform(int dir) {
        this.direction = dir;
    }

    public final void setFrame(int action, int frame, int dir) {
        this.animation = action;
        this.frameIndex = frame;
        this.direction = dir;
    }

    /**
     * Shows group a, for sheets that keep one picture per group (the item icons).
     */
    public final void setFrame(int a) {
        this.animation = a;
        this.frameIndex = 0;
    }

    public void setState(byte s) {
        this.state = s;
    }

    /**
     * Entries in the current group; 0 without a sheet or for a group the sheet lacks.
     */
    final int groupSize() {
        if (this.sprite == null || this.sprite.groups == null || this.animation < 0
                || this.animation >= this.sprite.groups.length) {
            return 0;
        }
        // A group is {entry count, own transform, frame per entry...}, so the count is at index 0.
        return this.sprite.groups[this.animation][0];
    }

    /**
     * Sheet frame shown now, or -1 when there is none.
     */
    public final int currentFrame() {
        int n = this.groupSize();
        if (this.frameIndex < 0 || this.frameIndex >= n) {
            return -1;
        }
        // Entries start at index 2, after the count and the transform byte.
        int f = this.sprite.groups[this.animation][2 + this.frameIndex];
        if (this.sprite.frames == null || f < 0 || f >= this.sprite.frames.length) {
            return -1;
        }
        return f;
    }

    /**
     * Steps one entry; after the last entry the group starts again. Returns true on that wrap,
     * i.e. when the action has ended.
     */
    public final boolean nextFrame() {
        return this.nextFrame(0);
    }

    /**
     * As nextFrame, but the group starts again at entry loopFrom, so the entries before it play
     * only once.
     */
    public final boolean nextFrame(int loopFrom) {
        int n = this.groupSize();
        // frameTimer keeps counting across wraps; only setAction and setSprite reset it.
        this.frameTimer++;
        this.frameIndex++;
        if (this.frameIndex >= n) {
            // A loopFrom past the end falls back to 0. An empty group wraps to 0 and reports an
            // end on every step.
            this.frameIndex = loopFrom < n ? loopFrom : 0;
            return true;
        }
        return false;
    }

    /**
     * True once the last entry of the group is shown (or there is nothing to show).
     */
    public final boolean isAnimationFinished() {
        // With an empty group the limit is -1, so this is already true; a one-entry group is
        // finished at once.
        return this.frameIndex >= this.groupSize() - 1;
    }

    /**
     * Steps a shared animator once, after all its copies have been drawn this frame.
     */
    public final void stepShared() {
        this.nextFrame();
    }

    public final int getScreenX() {
        // >> 7 turns 1/128 px into px and rounds toward minus infinity, e.g. posX 1280 is 10 px
        // and -1 is -1 px.
        return (this.posX >> 7) - Game.cameraX;
    }

    public final int getScreenY() {
        // Only Y takes the HUD offset and the screen shake.
        return (this.posY >> 7) - Game.cameraY + Game.hudOffset + Game.shakeOffsetY;
    }

    /**
     * Column of SpriteSheet.TRANSFORMS used for the current frame: the group's own transform
     * (its extra byte) combined with the direction.
     */
    final int drawDirection() {
        int own = 0;
        if (this.groupSize() > 0) {
            own = this.sprite.groups[this.animation][1] & 7;
        }
        // Both indexes are masked to 0..7.
        return SpriteSheet.TRANSFORMS[own][this.direction & 7];
    }

    /**
     * Draws every part of the current frame with its anchor at screen point (x, y).
     */
    public void draw(Graphics g, int x, int y) {
        int f = this.currentFrame();
        if (f < 0) {
            return;
        }
        int dir = this.drawDirection();
        short[] frame = this.sprite.frames[f];
        // A frame is {parts, rects, points}, then 4 shorts per part, then 4 per rect, then 2 per
        // point; parts start at 3.
        int offset = 3;
        for (int p = 0; p < frame[0]; p++) {
            if (this.sprite.hasPalette) {
                this.sprite.drawPalettedFrame(g, x, y, f, dir, offset);
            } else {
                this.sprite.drawFrame(g, x, y, f, dir, offset);
            }
            offset += 4;
        }
    }

    /**
     * Rect n of the current frame as {x, y, w, h}, mirrored by the direction. absolute adds the
     * position; fixed gives fixed point. A frame without rect n gives an empty box at the anchor.
     */
    public final int[] getPartRect(int n, boolean absolute, boolean fixed) {
        int[] r = new int[4];
        int f = this.currentFrame();
        if (f >= 0) {
            short[] frame = this.sprite.frames[f];
            if (n >= 0 && n < frame[1]) {
                // Skips the parts and the earlier rects, e.g. with 2 parts rect 1 starts at 3 + 8
                // + 4 = 15.
                int at = 3 + (frame[0] << 2) + (n << 2);
                int x = frame[at];
                int y = frame[at + 1];
                int w = frame[at + 2];
                int h = frame[at + 3];
                int dir = this.drawDirection();
                if (dir > 3) {
                    // Rotated directions swap the axes.
                    int t = x;
                    x = y;
                    y = t;
                    t = w;
                    w = h;
                    h = t;
                }
                // Same far-edge rule as SpriteSheet.drawFrame: a mirrored box ends on the pixel
                // mirrored from its start.
                if (dir == 2 || dir == 3 || dir == 5 || dir == 7) {
                    // Example: x 2, w 4 gives x -5, a box over -5..-2.
                    x = 1 - x - w;
                }
                if (dir == 1 || dir == 3 || dir == 6 || dir == 7) {
                    y = 1 - y - h;
                }
                r[0] = x;
                r[1] = y;
                r[2] = w;
                r[3] = h;
            }
        }
        return this.place(r, absolute, fixed);
    }

    /**
     * Point n of the current frame as {x, y}, mirrored by the direction; the flags as in
     * getPartRect. A frame without point n gives the anchor.
     */
    public final int[] attachPoint(int n, boolean absolute, boolean fixed) {
        int[] p = new int[2];
        int f = this.currentFrame();
        if (f >= 0) {
            short[] frame = this.sprite.frames[f];
            if (n >= 0 && n < frame[2]) {
                int at = 3 + (frame[0] << 2) + (frame[1] << 2) + (n << 1);
                int x = frame[at];
                int y = frame[at + 1];
                int dir = this.drawDirection();
                if (dir > 3) {
                    int t = x;
                    x = y;
                    y = t;
                }
                if (dir == 2 || dir == 3 || dir == 5 || dir == 7) {
                    // A point has no size, so mirroring is plain negation.
                    x = -x;
                }
                if (dir == 1 || dir == 3 || dir == 6 || dir == 7) {
                    y = -y;
                }
                p[0] = x;
                p[1] = y;
            }
        }
        return this.place(p, absolute, fixed);
    }

    private int[] place(int[] v, boolean absolute, boolean fixed) {
        for (int i = 0; i < v.length; i++) {
            if (fixed) {
                // Width and height are shifted as well, so a fixed rect is fully in 1/128 px.
                v[i] <<= 7;
            }
        }
        if (absolute) {
            // In px mode the position is shifted down rather than the values up.
            v[0] += fixed ? this.posX : this.posX >> 7;
            v[1] += fixed ? this.posY : this.posY >> 7;
        }
        return v;
    }

    /**
     * True when this animator's rect a overlaps rect b of other.
     */
    public final boolean collidesWith(int a, SpriteAnimator other, int b) {
        // A missing rect is an empty box, which never collides.
        return collidesRects(this.getPartRect(a, true, true), other.getPartRect(b, true, true));
    }

    /**
     * Overlap of two {x, y, w, h} boxes; boxes that only touch, empty boxes and null do not
     * collide.
     */
    public static boolean collidesRects(int[] r1, int[] r2) {
        if (r1 == null || r2 == null) {
            return false;
        }
        // Strict < means {0,0,4,4} and {4,0,4,4} only touch and do not collide, and a zero width
        // or height never overlaps.
        return r1[0] < r2[0] + r2[2] && r2[0] < r1[0] + r1[2]
            && r1[1] < r2[1] + r2[3] && r2[1] < r1[1] + r1[3];
    }
}
