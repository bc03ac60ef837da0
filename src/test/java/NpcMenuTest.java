/*
 * Tests the town NPCs on map 53 after a new game. NPC 17's menu opens the forge page, and back
 * closes it. Talking to NPC 10 opens its dialogue, and closing event 118 leads to event 121.
 * Saving at NPC 18 is checked by round trip: progress changes several saved values in-game, the
 * menu saves them, then loseAndLoad overwrites each one, calls GameCanvas.loadGame and checks that
 * every value came back. readDialogue presses '5' while mode is 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The town NPCs' menu, talking and scripted events, and saving at the land god. */
public class NpcMenuTest extends GameTest {

    private void toTown() throws Exception {
        Play.newGame(emu);
        Play.goTo(emu, 53);
    }

    /** Confirms through a dialogue page by page until play resumes; returns the pages read. */
    private int readDialogue() throws Exception {
        int pages = 0;
        // The 30-page cap stops a dialogue that never closes, so the assertion below fails instead
        // of the test hanging.
        while (Play.mode(emu) == 8 && pages < 30) {
            emu.press('5');
            pages++;
        }
        assertEquals("play resumes after the dialogue", 1, Play.mode(emu));
        return pages;
    }

    @Test
    public void forgeNpcMenuOpensTheForgeAndBackCloses() throws Exception {
        toTown();
        Play.toNpc(emu, 17);
        emu.press('5');
        assertEquals("NPC menu", 16, Play.mode(emu));
        assertEquals(5, panel("mode"));
        // DOWN then '5' picks the menu's second entry, which moves panel mode from 5 to 2.
        emu.press(Emu.DOWN);
        emu.press('5');
        assertEquals("forge entry opens the forge page", 2, panel("mode"));
        emu.press(Emu.SOFT_RIGHT);
        assertEquals("back leaves the menu", 1, Play.mode(emu));
    }

    @Test
    public void talkShowsTheNpcDialogueAndAnEventChainsToTheNext() throws Exception {
        toTown();
        Play.toNpc(emu, 10);
        emu.press('5');
        emu.press('5');
        assertEquals("talk opens a dialogue", 8, Play.mode(emu));
        // The shown dialogue's name must equal the nearby NPC's dialogId as a string.
        assertEquals(String.valueOf(emu.get(emu.stat("Game", "nearbyNpc"), "dialogId")), emu.stat("Game", "dialogName"));
        assertTrue(readDialogue() >= 1);
        // showText is called directly by reflection from the test thread, and the wait then allows
        // up to 3 seconds for the dialogue mode.
        emu.call(null, "Game", "showText", new Object[] {Integer.valueOf(118)});
        emu.waitFor("event 118", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return Play.mode(e) == 8; }
        }, 3000);
        readDialogue();
        assertEquals("closing event 118 runs event 121", "121", emu.stat("Game", "dialogName"));
        assertTrue(Emu.log().indexOf("load fail") < 0);
    }

    @Test
    public void saveAtTheLandGodKeepsTheGameForContinue() throws Throwable {
        toTown();
        inGame("progress");
        Play.toNpc(emu, 18);
        emu.press('5');
        emu.press(Emu.DOWN);
        emu.press('5');
        // The message shown after saving must equal this fixed text.
        assertEquals("\u4fdd\u5b58\u5b8c\u6bd5", message());
        inGame("loseAndLoad");
    }

    static Backpack storage() throws Exception {
        // storage is a private field of MenuPanel, read by reflection from Game.player.
        java.lang.reflect.Field f = MenuPanel.class.getDeclaredField("storage");
        f.setAccessible(true);
        return (Backpack) f.get(Game.player);
    }

    public static void progress() throws Exception {
        // Each value set here differs from the one loseAndLoad writes, such as 1234 against 0 and
        // capacity 30 against 10, so every restore can be seen.
        CreatureStats.scaleBase = 1234;
        Game.player.bagSlots.insertMany(new LootRoll(160), 4);
        storage().resizeSlot(30, 0);
        storage().insert(new LootRoll(112));
        Game.storageExpansions = 1;
        // Upgrading once raises the weapon to level 1, which the load check expects.
        Game.upgradeWeapon(Game.player.getItemAt(0));
        Game.setExit((short) 160, (short) 3, (short) 0);
    }

    public static void loseAndLoad() throws Exception {
        CreatureStats.scaleBase = 0;
        Game.player.bagSlots.resetSlots();
        storage().resizeSlot(10, 0);
        Game.storageExpansions = 0;
        Game.player.getItemAt(0).owner.level = 0;
        Game.exitX = -1;
        // loadGame must report success before the restored values are compared.
        assertTrue(GameCanvas.loadGame());
        assertEquals(1234, CreatureStats.scaleBase);
        assertEquals(4, Game.player.bagSlots.countItem(160));
        assertEquals(30, storage().slots[0].capacity);
        assertEquals(1, storage().countItem(112));
        assertEquals("expansions bought", 1, Game.storageExpansions);
        assertEquals("forge level", 1, Game.player.getItemAt(0).owner.level);
        // Loading must restore exitX to the 160 that setExit stored.
        assertEquals("'*' quick key", 160, Game.exitX);
    }
}
