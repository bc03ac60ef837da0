/*
 * Checks the in-game system menu through key presses, reading the menu selection, Game.soundOn and
 * whether the title music (music) or the map music (bgMusic) plays. A second test saves by leaving
 * to the title and continues from that save, with makeProgress setting values before and
 * progressRestored checking them after the reload. The last test enters a key code on the first
 * map and accepts either the dropped pick-up or the item already in the bag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game system menu, the music per screen, continue from a save, and the hidden key code. */
public class SystemMenuTest extends GameTest {

    private int selection() throws Exception {
        return Emu.num(emu.get(emu.canvasField("gameScreen"), "menuSelection"));
    }

    private boolean playing(String music) throws Exception {
        // The argument names a Game field holding a player; isPlaying tells whether it plays.
        return ((Boolean) emu.call(emu.stat("Game", music), null, "isPlaying", new Object[0])).booleanValue();
    }

    @Test
    public void systemMenuContinuesTogglesSoundShowsHelpAndGoesBack() throws Exception {
        Play.newGame(emu);
        assertTrue("map music plays", playing("bgMusic"));
        assertFalse("title music stopped", playing("music"));
        emu.press(Emu.SOFT_RIGHT);
        // In the prologue the right soft key opens the menu directly; in town it opens the shop,
        // whose last row leads to the menu.
        assertEquals("prologue: the right soft key opens the system menu", 0, Play.mode(emu));
        assertFalse("music waits in the menu", playing("bgMusic"));
        emu.press(Emu.RIGHT);
        assertEquals(1, selection());
        emu.press(Emu.DOWN);
        // DOWN on the sound entry turns sound off and UP turns it back on.
        assertFalse((Boolean) emu.stat("Game", "soundOn"));
        emu.press(Emu.UP);
        assertTrue((Boolean) emu.stat("Game", "soundOn"));
        emu.press(Emu.RIGHT);
        emu.press('5');
        assertEquals("help", 2, Play.mode(emu));
        emu.press(Emu.SOFT_RIGHT);
        emu.press(Emu.LEFT);
        emu.press(Emu.LEFT);
        emu.press('5');
        assertEquals("continue", 1, Play.mode(emu));
        assertTrue(playing("bgMusic"));
    }

    @Test
    public void exitToTitleSavesAndContinueRestoresTheGame() throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        inGame("makeProgress");
        emu.press(Emu.SOFT_RIGHT);
        // Seven DOWN presses reach the shop's last row.
        for (int i = 0; i < 7; i++) emu.press(Emu.DOWN);
        emu.press('5');
        assertEquals("the shop's last row is the system menu", 0, Play.mode(emu));
        emu.press(Emu.LEFT);
        emu.press('5');
        // Waits for the title in state 1 before pressing 5, so the continue press is not lost.
        emu.waitFor("the title", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return e.screenIs("archiveScreen") && Emu.num(e.get(e.canvasField("archiveScreen"), "state")) == 1; }
        }, 10000);
        assertTrue("title music", playing("music"));
        // expectLoad goes before the press that starts the load, so waitForPlay waits for that
        // load.
        Play.expectLoad(emu);
        emu.press('5');
        Play.waitForPlay(emu, 53);
        inGame("progressRestored");
    }

    public static void makeProgress() {
        CreatureStats.scaleBase = 4321;
        CreatureStats.defaultJ = 7;
        Game.player.bagSlots.insert(new LootRoll(169));
        QuestManager.quests[0].status = 3;
        // The bonus raises maxHp and hp is set to the new maximum, so the restored hero is at full
        // hp only if both the saved gear bonus and hp come back.
        CreatureStats.worn(3).owner.hpBonus += 100;
        CreatureStats.recalcHeroStats(Game.hero);
        Game.hero.hp = Game.hero.maxHp;
    }

    public static void progressRestored() {
        assertEquals(4321, CreatureStats.scaleBase);
        assertEquals(7, CreatureStats.defaultJ);
        assertEquals(1, Game.player.bagSlots.countItem(169));
        assertTrue("equipment", Game.player.getItemAt(0) != null);
        assertEquals("quest 0 under way", 3, QuestManager.quests[0].status);
        assertEquals("full hp with the saved gear's bonus", Game.hero.maxHp, Game.hero.hp);
    }

    @Test
    public void hiddenCodeDropsItem220AtTheHero() throws Throwable {
        Play.newGame(emu);
        char[] code = {'2', '2', '8', '8', '4', '6', '4', '6', '1', '3'};
        for (int i = 0; i < code.length; i++) emu.press(code[i]);
        // Gives the game 200 ms to act on the last key.
        Emu.sleep(200);
        inGame("item220Dropped");
    }

    public static void item220Dropped() {
        // The drop may already have been collected, so the item in the bag also passes.
        if (Game.player.bagSlots.countItem(220) > 0) return;
        for (int i = 0; i < Game.drops.length; i++) {
            SceneGate d = Game.drops[i];
            // A drop of rank 50 whose args[0] is 220 is a pick-up of item 220, the same rank
            // tokenAtHero spawns with.
            if (d != null && d.rank == 50 && d.args != null && d.args[0] == 220) return;
        }
        throw new AssertionError("no pick-up of item 220, nor the item in the bag");
    }
}
