/*
 * Checks SpriteAnimator both on a live map and on objects built inside the game. The live test
 * samples frameIndex of the hero and of the first other creature 20 times, 70 ms apart, and counts
 * the changes. The other tests build animators over SpriteSheet data: stepping walks one action to
 * its end and to a loop point, mirroring writes a rect into a frame and reads it back in all eight
 * directions, and collision moves a shot across a body.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SpriteAnimator: the animated, positioned base of creatures, projectiles, gates and shared animators. */
public class SpriteAnimatorTest extends GameTest {

    @Test
    public void onAMapTheHeroAndEnemiesStepThroughTheirActions() throws Exception {
        Play.newGame(emu);
        Object hero = emu.stat("Game", "hero");
        Object enemy = Play.firstCreature(emu);
        int heroFrames = 0, enemyFrames = 0;
        // Changes are counted, not distinct frames, so a frame that comes back still counts.
        int lastHero = Emu.num(emu.get(hero, "frameIndex")), lastEnemy = Emu.num(emu.get(enemy, "frameIndex"));
        for (int i = 0; i < 20; i++) {
            Emu.sleep(70);
            int h = Emu.num(emu.get(hero, "frameIndex")), e = Emu.num(emu.get(enemy, "frameIndex"));
            if (h != lastHero) heroFrames++;
            if (e != lastEnemy) enemyFrames++;
            lastHero = h;
            lastEnemy = e;
        }
        // More than 3 changes in about 1.4 s.
        assertTrue("the hero steps", heroFrames > 3);
        assertTrue("an enemy steps", enemyFrames > 3);
    }

    @Test
    public void steppingThroughAGroupReachesItsEnd() throws Throwable {
        inGame("stepping");
    }

    public static void stepping() {
        SpriteSheet sheet = new SpriteSheet("player");
        SpriteAnimator a = new SpriteAnimator();
        a.setSprite(sheet);
        a.setAction(3);
        assertEquals(0, a.frameIndex);
        // groups[3][0] is the entry count of action 3; frame ids start at index 2, as the last
        // check reads groups[3][2 + 6].
        int n = sheet.groups[3][0];
        for (int i = 0; i < n - 1; i++) {
            assertFalse(a.isAnimationFinished());
            assertFalse("no end before the last entry", a.nextFrame());
        }
        assertTrue(a.isAnimationFinished());
        // nextFrame returns true only on the step past the last entry, and frameIndex wraps to 0.
        assertTrue("stepping past the last entry ends the action", a.nextFrame());
        assertEquals(0, a.frameIndex);
        a.frameIndex = n - 1;
        // With an argument the wrap goes to that entry, 6, instead of 0.
        assertTrue(a.nextFrame(6));
        assertEquals("a loop start is kept", 6, a.frameIndex);
        assertEquals(sheet.groups[3][2 + 6], a.currentFrame());
    }

    @Test
    public void aRectIsMirroredByTheDirection() throws Throwable {
        inGame("mirroring");
    }

    public static void mirroring() {
        SpriteSheet sheet = new SpriteSheet("bullet1");
        // Frame 0 is overwritten so part 0 reads back as {2, 3, 4, 5} in direction 0.
        sheet.frames[0] = new short[] {0, 2, 2, 2, 3, 4, 5, -9, -9, 2, 2, 5, -7, 3, 4};
        SpriteAnimator a = new SpriteAnimator();
        a.setSprite(sheet);
        a.posX = 100 << 7;
        a.posY = 200 << 7;
        // Odd directions mirror y as -(y + h) + 1, so 3 becomes -(3 + 5) + 1 = -7; directions 2,
        // 3, 6 and 7 mirror x the same way, so 2 becomes -(2 + 4) + 1 = -5; directions 4 to 7 swap
        // x with y and w with h first.
        int[][] want = {{2, 3, 4, 5}, {2, -7, 4, 5}, {-5, 3, 4, 5}, {-5, -7, 4, 5}, {3, 2, 5, 4}, {-7, 2, 5, 4}, {3, -5, 5, 4}, {-7, -5, 5, 4}};
        for (int d = 0; d < 8; d++) {
            a.setTransform(d);
            assertArrayEquals("direction " + d, want[d], a.getPartRect(0, false, false));
        }
        a.setTransform(2);
        // Placed rects add the position in whole units: direction 2 gives -5 + 100 = 95 and 3 +
        // 200 = 203.
        assertArrayEquals("placed at the position", new int[] {95, 203, 4, 5}, a.getPartRect(0, true, false));
        // Frame 0 has no part 5, which reads as all zeros.
        assertArrayEquals("a missing rect is an empty box", new int[] {0, 0, 0, 0}, a.getPartRect(5, false, false));
    }

    @Test
    public void collisionHitsOnlyWhenRectsOverlap() throws Throwable {
        inGame("collision");
    }

    public static void collision() {
        SpriteAnimator body = new SpriteAnimator();
        body.setSprite(new SpriteSheet("player"));
        body.setAction(0);
        SpriteAnimator shot = new SpriteAnimator();
        shot.setSprite(new SpriteSheet("bullet1"));
        shot.setAction(0);
        body.posX = 100 << 7;
        // Both share y = 200, so only the x gap decides the result.
        body.posY = shot.posY = 200 << 7;
        shot.posX = body.posX + (15 << 7);
        // Checked both ways, as collision is expected to be symmetric.
        assertTrue(shot.collidesWith(0, body, 0));
        assertTrue(body.collidesWith(0, shot, 0));
        shot.posX = body.posX + (40 << 7);
        assertFalse(shot.collidesWith(0, body, 0));
        shot.posX = body.posX + (22 << 7);
        // At a gap of 22 the rects only touch and count as a miss, while 15 overlaps and 40 is
        // clear.
        assertFalse("edges that only touch miss", shot.collidesWith(0, body, 0));
    }
}
