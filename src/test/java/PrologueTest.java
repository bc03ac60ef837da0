/*
 * Drives the emulated game through key presses and field writes to check the start of a new game
 * and the prologue. Each test starts from the title: Play.newGame brings the hero onto map 54,
 * nextMap walks through the gates to maps 55, 56 and 57, and the boss fight on map 57 ends on map
 * 53 whether it is won or lost. Checks that need the game's own objects are public static methods
 * handed by name to inGame or emu.run; the rest read fields through emu.stat and emu.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, the prologue and its boss fight, which ends in town whether it is won or lost. */
public class PrologueTest extends GameTest {

    @Test
    public void newGameStartsThePrologueInTheHighTierGear() throws Throwable {
        // The "save" record is taken before the new game starts, so the last assert can show that
        // starting play wrote nothing to it.
        byte[] save = (byte[]) emu.call(null, "Game", "saveRecord", new Object[] {Boolean.TRUE, null, "save"});
        Play.newGame(emu);
        assertNull("the title art is freed", emu.canvasField("overlayImage"));
        assertEquals(1, Emu.num(emu.stat("CreatureStats", "defaultJ")));
        inGame("wearsTheHighTierSet");
        assertArrayEquals("nothing saved yet", save, (byte[]) emu.call(null, "Game", "saveRecord", new Object[] {Boolean.TRUE, null, "save"}));
    }

    public static void wearsTheHighTierSet() {
        // Expected kinds in slot order 0 to 6; slot i must hold kinds[i], so reordering this array
        // means reordering the slots.
        int[] kinds = {114, 113, 112, 144, 129, 159, 218};
        for (int i = 0; i < kinds.length; i++) assertEquals(kinds[i], Game.player.getItemAt(i).kind);
    }

    @Test
    public void theClearSavePopupDefaultsToNoAndBackCancels() throws Exception {
        // The title object is read once; its phase is 1 while the clear-save question is up and 0
        // while browsing.
        Object title = emu.canvasField("archiveScreen");
        emu.press('5');
        assertEquals("clear the save?", 1, Emu.num(emu.get(title, "phase")));
        emu.press('5');
        assertEquals("no: back to browsing", 0, Emu.num(emu.get(title, "phase")));
        // Opens the question again and moves to the other answer; the right soft key must then
        // cancel without acting, leaving phase 0.
        emu.press('5');
        emu.press(Emu.LEFT);
        emu.press(Emu.SOFT_RIGHT);
        assertEquals(0, Emu.num(emu.get(title, "phase")));
        emu.press('5');
        emu.press('5');
        assertTrue("still on the title", emu.screenIs("archiveScreen"));
    }

    /** From near the right end of a prologue map, walks into the next gate and confirms. */
    private void nextMap(int map) throws Exception {
        // Positions carry 7 fraction bits, so 600 << 7 (76800 raw) is x = 600 in whole map units.
        emu.set(hero(), "posX", Integer.valueOf(600 << 7));
        // The camera goes to its right limit, maxScrollX - 240, so the gate at the right end is in
        // view.
        emu.setStat("Game", "cameraX", Integer.valueOf(Emu.num(emu.stat("Game", "maxScrollX")) - 240));
        // Walks right in 150 ms holds until exitInfo[0] turns nonzero; 20 tries cap it at about 3
        // s, after which the confirm still runs and waitForPlay fails if no gate was reached.
        for (int i = 0; i < 20 && ((byte[]) emu.stat("Game", "exitInfo"))[0] == 0; i++) emu.hold(Emu.RIGHT, 150);
        emu.press('5');
        Play.waitForPlay(emu, map);
    }

    @Test
    public void winningTheBossFightEndsInTownWithTheRewardWeapon() throws Throwable {
        Play.newGame(emu);
        // Each nextMap needs the previous map in play, so the maps must go 54, 55, 56, 57 in this
        // order.
        nextMap(55);
        nextMap(56);
        nextMap(57);
        inGame("weakenTheBoss");
        emu.waitFor("dialogue 99 after the boss falls", new Emu.Check() {
            public boolean ok(Emu e) throws Exception {
                // While the game is in play mode 1, each poll presses 5, so the attack goes on
                // until dialogue 99 opens in mode 8.
                if (Play.mode(e) == 1) e.press('5');
                return Play.mode(e) == 8 && "99".equals(e.stat("Game", "dialogName"));
            }
        }, 10000);
        emu.press(Emu.SOFT_RIGHT);
        Play.waitForPlay(emu, 53);
        inGame("starterGear");
        inGame("holdsTheRewardWeapon");
    }

    public static void starterGear() {
        assertEquals(100, Game.player.getItemAt(0).kind);
        assertEquals(130, Game.player.getItemAt(3).kind);
        assertEquals(145, Game.player.getItemAt(5).kind);
        assertNull(Game.player.getItemAt(1));
        assertNull(Game.player.getItemAt(6));
    }

    public static void holdsTheRewardWeapon() {
        assertEquals(1, Game.player.bagSlots.countItem(221));
    }

    @Test
    public void losingTheBossFightEndsInTownWithoutTheReward() throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 57);
        // Hp 0 on map 57 ends the fight as a loss without fighting.
        emu.set(hero(), "hp", Integer.valueOf(0));
        emu.waitFor("dialogue 104", new Emu.Check() {
            public boolean ok(Emu e) throws Exception {
                return Play.mode(e) == 8 && "104".equals(e.stat("Game", "dialogName"));
            }
        }, 3000);
        // The hero is back at full hp while dialogue 104 is still open.
        assertEquals(emu.get(hero(), "maxHp"), emu.get(hero(), "hp"));
        emu.press(Emu.SOFT_RIGHT);
        Play.waitForPlay(emu, 53);
        // posX >> 7 drops the 7 fraction bits, leaving the whole map unit, 305 here.
        assertEquals("by the respawn point", 305, Emu.num(emu.get(hero(), "posX")) >> 7);
        inGame("starterGear");
        // emu.run hands back an Object, so rewardCount boxes the count and Emu.num turns it back
        // into an int.
        assertEquals(0, Emu.num(emu.run(getClass().getName(), "rewardCount")));
    }

    public static Integer rewardCount() {
        return Integer.valueOf(Game.player.bagSlots.countItem(221));
    }

    @Test
    public void onTheFirstPrologueMapsHpRefillsInsteadOfDeath() throws Exception {
        Play.newGame(emu);
        emu.set(hero(), "hp", Integer.valueOf(0));
        // Lets frames pass so the game sees hp 0 before the checks.
        emu.nextFrames();
        assertEquals(emu.get(hero(), "maxHp"), emu.get(hero(), "hp"));
        assertEquals(1, Play.mode(emu));
        assertEquals(54, Emu.num(emu.stat("Game", "currentMap")));
        // isBuying on the game screen is false here, so no revive offer came up.
        assertTrue("no revive offer", !((Boolean) emu.call(emu.canvasField("gameScreen"), null, "isBuying", new Object[0])).booleanValue());
    }
}
