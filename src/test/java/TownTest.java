/*
 * Plays the town map (53) through the emulator. It checks which NPC ids stand there under given
 * quest and story flags, and that the '5' and '0' keys change nothing there. It also covers how
 * walking into either gate opens place select (mode 17), leading to travel, a quest notice, a
 * bag-full notice, or a purchase answered by SmsBilling. The static methods at the end are named
 * to inGame by the tests, either to set quest status before a step or to assert the bag
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The town hub, its NPCs by the story state, and the place select its two gates open. */
public class TownTest extends GameTest {

    /** Walks from x into the town gate on that side until place select opens. */
    private void walkIntoPlaceGate(int x, int key, int side) throws Exception {
        // posX is held shifted left by 7 bits, so pixel 1240 is stored as 158720.
        emu.set(hero(), "posX", Integer.valueOf(x << 7));
        // Puts the camera where following would leave it: 120 left of the hero, but never below 24
        // nor past maxScrollX - 240. For x = 100 that is max(24, -20) = 24.
        emu.setStat("Game", "cameraX", Integer.valueOf(Math.min(Math.max(24, x - 120), Emu.num(emu.stat("Game", "maxScrollX")) - 240)));
        // Up to 20 holds of 150 ms, about 3 s of walking, stopping as soon as mode 17 shows.
        for (int i = 0; i < 20 && Play.mode(emu) != 17; i++) emu.hold(key, 150);
        assertEquals("place select", 17, Play.mode(emu));
        assertEquals(side, Emu.num(emu.stat("Game", "sideIndex")));
    }

    @Test
    public void townHasItsNpcsAndLanternsAndNoFighting() throws Exception {
        Play.newGame(emu);
        // A marker value goes into scaleBase before entering town and is cleared to 0 after.
        // Finding 4242 again after loadGame shows the save was written on arrival.
        emu.setStat("CreatureStats", "scaleBase", Integer.valueOf(4242));
        Play.goTo(emu, 53);
        emu.setStat("CreatureStats", "scaleBase", Integer.valueOf(0));
        emu.call(null, "GameCanvas", "loadGame", new Object[0]);
        assertEquals("entering town saves the game", 4242, Emu.num(emu.stat("CreatureStats", "scaleBase")));
        String npcs = npcs();
        int[] present = {10, 11, 12, 14, 15, 17, 18};
        // Each id is matched with a space on both sides, so 1 cannot match inside 11.
        for (int i = 0; i < present.length; i++) assertTrue(present[i] + npcs, npcs.contains(" " + present[i] + " "));
        assertFalse("Su Xiaoxiao not yet" + npcs, npcs.contains(" 13 "));
        assertNotNull("lanterns", emu.stat("Game", "lightA"));
        int state = Emu.num(emu.get(hero(), "state"));
        // '5' must leave the hero's state unchanged, and '0' must leave the mode at 1.
        emu.press('5');
        assertEquals("no attack in town", state, Emu.num(emu.get(hero(), "state")));
        emu.press('0');
        assertEquals("no weapon switch in town", 1, Play.mode(emu));
    }

    @Test
    public void townNpcsFollowTheStoryState() throws Exception {
        Play.newGame(emu);
        ((boolean[]) emu.stat("CreatureStats", "flags"))[13] = true;
        emu.setStat("Game", "specialState", Byte.valueOf((byte) 3));
        Play.goTo(emu, 53);
        assertTrue("Su Xiaoxiao revived, Feiyan not" + npcs(), npcs().contains(" 13 ") && !npcs().contains(" 11 "));
        emu.setStat("Game", "specialState", Byte.valueOf((byte) 4));
        // Leaving for map 6 and coming back reloads the town, so the new specialState is read on
        // entry.
        Play.goTo(emu, 6);
        Play.goTo(emu, 53);
        assertTrue("nobody revived" + npcs(), !npcs().contains(" 13 ") && !npcs().contains(" 11 "));
    }

    @Test
    public void placeSelectTravelsToThePlaceFirstMap() throws Exception {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        // The right gate at x 1240 gives side 1. UP then '5' picks a place whose first map is 6,
        // reached with entryMode 2 and the hero at x 96.
        walkIntoPlaceGate(1240, Emu.RIGHT, 1);
        emu.press(Emu.UP);
        emu.press('5');
        Play.waitForPlay(emu, 6);
        assertEquals(2, Emu.num(emu.stat("Game", "entryMode")));
        assertEquals("at the place's entry mark", 96, heroX());
    }

    @Test
    public void lockedPlacesNeedTheirQuestAndWhileQuest2IsUnderWayThePurchase() throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        // The left gate (side 0) shows the quest notice, which is still open 300 ms later and
        // closes on the next key, leaving menuIndex at 0.
        walkIntoPlaceGate(100, Emu.LEFT, 0);
        emu.press('5');
        Emu.sleep(300);
        assertFalse("the 'needs its quest' popup stays up", (Boolean) emu.get(screen(), "questNoticeClosed"));
        emu.press(Emu.DOWN);
        assertTrue("a new key press closes it", (Boolean) emu.get(screen(), "questNoticeClosed"));
        assertEquals(0, Emu.num(emu.stat("Game", "menuIndex")));

        // With quest 1 at status 4 and quest 2 at 3, the second entry opens the purchase page.
        // Cancelling returns to play on map 53 and leaves purchaseData[0] at 0.
        inGame("quest2UnderWay");
        emu.press(Emu.DOWN);
        emu.press('5');
        assertTrue("the purchase page", ((Boolean) emu.call(screen(), null, "isBuying", new Object[0])).booleanValue());
        emu.press(Emu.SOFT_RIGHT);
        assertEquals("cancel: back to play, stepped off the gate", 1, Play.mode(emu));
        assertEquals(53, Emu.num(emu.stat("Game", "currentMap")));
        assertEquals(0, ((byte[]) emu.canvasField("purchaseData"))[0]);

        // With the bag nearly full, the purchase is refused: the mode goes back to play, the bag
        // notice shows, and the hero ends 50 pixels to the right, off the gate.
        inGame("fillTheBag");
        walkIntoPlaceGate(100, Emu.LEFT, 0);
        int x = heroX();
        emu.press(Emu.DOWN);
        emu.press('5');
        Emu.sleep(300);
        assertEquals(1, Play.mode(emu));
        assertFalse("the 'bag is full' popup is up", (Boolean) emu.get(screen(), "bagNoticeClosed"));
        assertEquals(x + 50, heroX());
        assertFalse(((Boolean) emu.call(screen(), null, "isBuying", new Object[0])).booleanValue());
    }

    @Test
    public void paidUnlockGrantsTheStarterPackAndOpensThePlace() throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        inGame("quest2UnderWay");
        walkIntoPlaceGate(100, Emu.LEFT, 0);
        emu.press(Emu.DOWN);
        emu.press('5');
        // setPaid(true) makes the stub's next requestPayment answer paid, so the second '5'
        // completes the purchase and purchaseData[0] becomes 1.
        emu.call(null, "SmsBilling", "setPaid", new Object[] {Boolean.TRUE});
        emu.press('5');
        assertEquals(1, ((byte[]) emu.canvasField("purchaseData"))[0]);
        assertEquals(1, Play.mode(emu));
        inGame("starterPackInTheBag");
        walkIntoPlaceGate(100, Emu.LEFT, 0);
        emu.press(Emu.DOWN);
        emu.press('5');
        // After the unlock, the same entry travels on to map 11.
        Play.waitForPlay(emu, 11);
    }

    public static void starterPackInTheBag() {
        // The starter pack must put one of item 169 and three of item 162 in the bag.
        assertEquals(1, Game.player.bagSlots.countItem(169));
        assertEquals(3, Game.player.bagSlots.countItem(162));
    }

    public static void quest2UnderWay() {
        // Status 3 is the value these tests use for a quest under way, and 4 for one done.
        QuestManager.quests[1].status = 4;
        QuestManager.quests[2].status = 3;
    }

    public static void fillTheBag() {
        // Inserts LootRoll 100 through 106. The assert checks the first slot has fewer than 9
        // places left, the state the bag-full step relies on.
        for (int i = 0; i < 7; i++) Game.player.bagSlots.insert(new LootRoll(100 + i));
        assertTrue(Game.player.bagSlots.slots[0].capacity - Game.player.bagSlots.slots[0].itemCount < 9);
    }
}
