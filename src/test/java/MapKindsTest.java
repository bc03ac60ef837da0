/*
 * Checks map loading by jumping straight to each map. warp sets nextMap and entryMode, arms the
 * load wait, then sets pendingMap and waits until play runs on that map. spawns lists each
 * creature type and each scene object's rank and first argument in one space-separated string, so
 * contains checks match whole tokens. The first test checks one map of each kind for its expected
 * gates and spawns. The second warps through maps 0 to 57 and requires a rank-19 object on each
 * map except 57 and 52. Both tests fail if "load fail" appears in the log.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One map of each kind loads from where it is reached, with its gates and spawns. */
public class MapKindsTest extends GameTest {

    private void warp(int map, int entryMode) throws Exception {
        emu.setStat("Game", "nextMap", Integer.valueOf(map));
        emu.setStat("Game", "entryMode", Integer.valueOf(entryMode));
        Play.expectLoad(emu);
        // pendingMap is set last, once nextMap, entryMode and the load wait are all in place.
        emu.setStat("Game", "pendingMap", Boolean.TRUE);
        Play.waitForPlay(emu, map);
    }

    /** " c<type>" per creature, " g<rank>:<arg 0>" per scene object. */
    private String spawns() throws Exception {
        StringBuffer sb = new StringBuffer();
        Object[] creatures = (Object[]) emu.stat("Game", "creatures");
        for (int i = 0; i < creatures.length; i++) {
            if (creatures[i] != null) sb.append(" c").append(emu.get(creatures[i], "type"));
        }
        Object[] drops = (Object[]) emu.stat("Game", "drops");
        for (int i = 0; i < drops.length; i++) {
            if (drops[i] == null) continue;
            int[] args = (int[]) emu.get(drops[i], "args");
            // A scene object without args is listed with -1.
            sb.append(" g").append(emu.get(drops[i], "rank")).append(':').append(args != null && args.length > 0 ? args[0] : -1);
        }
        // The trailing space makes the last entry end like every other, as in " c20 g51:0 ".
        return sb.append(' ').toString();
    }

    @Test
    public void eachKindOfMapHasItsGatesAndSpawns() throws Exception {
        Play.newGame(emu);
        String s = spawns();
        assertTrue("prologue: enemies, a chest, the next gate" + s, s.contains(" c20 ") && s.contains(" c21 ") && s.contains(" g51:0 ") && s.contains(" g19:1 "));
        warp(57, 2);
        s = spawns();
        assertTrue("prologue boss" + s, s.contains(" c92 ") && !s.contains(" g19:1 "));
        warp(53, 0);
        s = spawns();
        assertTrue("town: both place gates and NPCs" + s, s.contains(" g19:4 ") && s.contains(" g19:5 ") && s.contains(" g10:") && s.contains(" g18:"));
        warp(6, 2);
        s = spawns();
        assertTrue("first stage: town and next gates, enemies" + s, s.contains(" g19:3 ") && s.contains(" g19:1 ") && s.contains(" c20 "));
        warp(7, 0);
        s = spawns();
        assertTrue("middle stage: previous and next gates" + s, s.contains(" g19:0 ") && s.contains(" g19:1 "));
        warp(5, 0);
        s = spawns();
        assertTrue("boss arena" + s, s.contains(" c90 ") && s.contains(" g19:0 ") && s.contains(" g19:3 "));
        // The log is shared by the whole JVM, so output from earlier tests is checked here too.
        assertFalse(Emu.log().contains("load fail"));
    }

    @Test
    public void everyMapLoadsWithAWayOut() throws Exception {
        Play.newGame(emu);
        for (int map = 0; map <= 57; map++) {
            warp(map, 0);
            // Maps 57 and 52 are the only ones allowed without a rank-19 gate.
            assertTrue("map " + map + " has a gate or leads on by its fight" + spawns(), spawns().contains(" g19:") || map == 57 || map == 52);
        }
        assertFalse(Emu.log().contains("load fail"));
    }
}
