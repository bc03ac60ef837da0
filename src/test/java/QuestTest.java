/*
 * Tests quests both through key presses at the town NPCs and by calling QuestManager directly
 * inside the game. questAction opens an NPC's quest entry and pages through its dialogue; each
 * quest's status field shows the result, with 2 on offer, 3 accepted and 4 handed in as the
 * asserts use them, and 0 for a quest that still waits. The static helpers fillBag, emptyBag,
 * dropToken and tokenAtHero change the bag or the map between key sequences, so their order in
 * each test matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quests: accept and hand in at the NPCs, track and abandon in the own quest tab. */
public class QuestTest extends GameTest {

    private int status(int quest) throws Exception {
        // Reads QuestManager.quests[quest].status by reflection; an index past the array throws.
        return Emu.num(emu.get(((Object[]) emu.stat("QuestManager", "quests"))[quest], "status"));
    }

    /** The NPC's menu, its quest entry (the last one), the first quest, and the offer's left label. */
    private void questAction(int npc) throws Exception {
        Play.toNpc(emu, npc);
        emu.press('5');
        // UP selects the last menu entry, which is the quest entry.
        emu.press(Emu.UP);
        emu.press('5');
        assertEquals("quest list", 3, panel("mode"));
        emu.press('5');
        assertEquals("quest page", 6, panel("mode"));
        emu.press('5');
        assertEquals("the quest's dialogue", 8, Play.mode(emu));
        // The right soft key pages through the dialogue until mode leaves 8; 20 presses cap the
        // loop, and the assert below fails if play mode 1 was not reached.
        for (int i = 0; i < 20 && Play.mode(emu) == 8; i++) emu.press(Emu.SOFT_RIGHT);
        assertEquals(1, Play.mode(emu));
    }

    @Test
    public void acceptHandInTrackAndAbandon() throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        questAction(18);
        assertEquals("quest 0 accepted", 3, status(0));
        // questAction always picks the first quest, so the same NPC 18 first accepts quest 0 and
        // on the second visit takes it back.
        questAction(18);
        assertEquals("quest 0 handed in", 4, status(0));
        inGame("rewarded");
        questAction(15);
        assertEquals("quest 1 accepted", 3, status(1));
        // From play, the left soft key and LEFT lead to the own quest list, two presses of 5 open
        // quest 1's details in mode 7, and 5, LEFT, 5 then abandon it.
        emu.press(Emu.SOFT_LEFT);
        emu.press(Emu.LEFT);
        emu.press('5');
        emu.press('5');
        assertEquals("own quest details", 7, panel("mode"));
        emu.press('5');
        emu.press(Emu.LEFT);
        emu.press('5');
        assertEquals("abandoned quest 1 is on offer again", 2, status(1));
        inGame("noneTracked");
    }

    public static void rewarded() {
        assertEquals(200, CreatureStats.scaleBase);
        assertEquals("the token for quest 1", 1, Game.player.bagSlots.countItem(187));
    }

    public static void noneTracked() {
        assertEquals(0, QuestManager.getSelectedCount(1));
    }

    @Test
    public void handInNeedsBagRoomAndAPickedUpTokenCounts() throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        questAction(18);
        inGame("fillBag");
        Play.toNpc(emu, 18);
        emu.press('5');
        emu.press(Emu.UP);
        emu.press('5');
        emu.press('5');
        emu.press('5');
        // With a full bag the hand-in is refused with this message and quest 0 stays at status 3.
        assertEquals("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", message());
        assertEquals("quest 0 stays open", 3, status(0));
        ShopForgeStorageTest.dismiss(emu);
        // Closes the NPC menu, mode 16, with at most three presses.
        for (int i = 0; i < 3 && Play.mode(emu) == 16; i++) emu.press(Emu.SOFT_RIGHT);
        inGame("emptyBag");
        questAction(18);
        // Quest 1's token, kind 187, is taken away, so quest 1 cannot complete until it is picked
        // up again.
        inGame("dropToken");
        questAction(15);
        inGame("notReady");
        // Spawns a pick-up of kind 187 at the hero's position in whole units (>> 7 drops the
        // fraction bits); the game collects it on later frames.
        inGame("tokenAtHero");
        // Polls up to 30 times, 100 ms apart (about 3 s), for the pick-up to reach the bag and
        // complete quest 1.
        for (int i = 0; i < 30 && emu.run("QuestTest", "ready") != Boolean.TRUE; i++) Emu.sleep(100);
        assertEquals("the picked-up token completes quest 1", Boolean.TRUE, emu.run("QuestTest", "ready"));
    }

    public static void fillBag() {
        // insert returns false once no slot takes another item, so the loop ends with the bag full
        // of kind 114.
        while (Game.player.bagSlots.insert(new LootRoll(114))) { }
    }

    public static void emptyBag() {
        Game.player.bagSlots.resetSlots();
    }

    public static void dropToken() {
        Game.player.bagSlots.consume(187, 1);
    }

    public static void notReady() {
        assertEquals(3, QuestManager.quests[1].status);
        assertEquals(0, QuestManager.quests[1].checkComplete());
    }

    public static void tokenAtHero() {
        Game.spawnEvent(Game.hero.posX >> 7, Game.hero.posY >> 7, (short) 50, new int[] {187});
    }

    public static Boolean ready() {
        return Boolean.valueOf(Game.player.bagSlots.countItem(187) == 1 && QuestManager.quests[1].checkComplete() == 1);
    }

    @Test
    public void theTenQuestsOpenOneAfterAnotherAndEachCanBeHandedIn() throws Throwable {
        Play.newGame(emu);
        inGame("questChain");
    }

    public static void questChain() {
        for (int q = 0; q < 10; q++) {
            // All ten quests are updated each round, so a hand-in opens the next quest before the
            // asserts read it.
            for (int i = 0; i < 10; i++) QuestManager.quests[i].updateStatus();
            assertEquals("quest " + q + " on offer", 2, QuestManager.quests[q].status);
            if (q < 9) assertEquals("quest " + (q + 1) + " waits for quest " + q, 0, QuestManager.quests[q + 1].status);
            QuestManager.quests[q].reload();
            QuestManager.quests[q].accept();
            // Accepting quest 2 does not give its token, kind 195; it only sets
            // CreatureStats.flags[195], so the token is inserted by hand and accept runs again
            // before the check.
            if (q == 2) {
                assertEquals("quest 2's token is not given", 0, QuestManager.quests[q].checkComplete());
                assertTrue("accepting lets it drop", CreatureStats.flags[195]);
                Game.player.bagSlots.insert(new LootRoll(195));
                QuestManager.quests[q].accept();
            }
            assertEquals("quest " + q + " can be handed in", 1, QuestManager.quests[q].checkComplete());
            QuestManager.quests[q].reload();
            QuestManager.quests[q].finish();
            assertEquals(4, QuestManager.quests[q].status);
        }
    }
}
