/*
 * Drives the emulated game through the bag panel by key presses and checks the resulting inventory
 * inside the game. Each test reaches map 53 on a fresh game, runs a named static setup method
 * through inGame, opens the panel, and walks item menus with item(entry). Named static check
 * methods then assert slots, counts and equipment. The stacks setup stores the stack size in the
 * shared field limit, so it must run before merged reads it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The status, bag and equipment panel: equip, use, quick key, details, move, discard, unequip. */
public class BagTest extends GameTest {

    /** Opens the item menu on the cursor's item and confirms its entry number `entry`. */
    private void item(int entry) throws Exception {
        emu.press('5');
        // Asserting overlayMode 1 before pressing DOWN makes a misplaced cursor fail here rather
        // than move through some other menu.
        assertEquals("item menu", 1, panel("overlayMode"));
        // Entry 0 confirms the top entry with no DOWN press.
        for (int i = 0; i < entry; i++) emu.press(Emu.DOWN);
        emu.press('5');
    }

    private void openBag(String setup) throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        // The setup runs after the map is reached, so it shapes the state the panel then shows.
        inGame(setup);
        emu.press(Emu.SOFT_LEFT);
        emu.press(Emu.RIGHT);
        emu.press('5');
    }

    @Test
    public void tooHighLevelGearAndUnequipIntoAFullBagAreRefused() throws Throwable {
        openBag("fullBag");
        // fullBag leaves CreatureStats.defaultJ alone, unlike fillBag, so equipping kind 111 is
        // refused with the message asserted next.
        item(0);
        assertEquals("\u9700\u898139\u7ea7\u624d\u80fd\u88c5\u5907", message());
        // The message must be closed before the cursor can move again.
        ShopForgeStorageTest.dismiss(emu);
        emu.press(Emu.UP);
        // With every bag cell taken by fullBag, unequipping the item above is refused, and
        // gearKept confirms nothing moved.
        item(0);
        assertEquals("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3", message());
        inGame("gearKept");
    }

    public static void fullBag() {
        Game.player.bagSlots.resetSlots();
        Game.player.bagSlots.insert(new LootRoll(111));
        // Ends only when insert returns false, so no free cell is left; an insert that never
        // failed would loop forever.
        while (Game.player.bagSlots.insert(new LootRoll(114))) { }
    }

    public static void gearKept() {
        // Slots 1 and 4 keep the new game's starting equipment.
        assertEquals(113, Game.player.getItemAt(1).kind);
        assertEquals(129, Game.player.getItemAt(4).kind);
        assertEquals(111, Game.player.bagSlots.slots[0].items[0].kind);
    }

    @Test
    public void moveFillsAStackUpToItsLimitAndSwapsOtherKinds() throws Throwable {
        openBag("stacks");
        emu.press(Emu.RIGHT);
        // Entry 3 of the second cell's menu moves its stack, and LEFT then '5' drops it on the
        // first cell.
        item(3);
        emu.press(Emu.LEFT);
        emu.press('5');
        inGame("merged");
        emu.press(Emu.RIGHT);
        emu.press(Emu.RIGHT);
        // The third cell holds the kind 114 item, and it is dropped on the second cell, which
        // holds a different kind, so the two swap.
        item(2);
        emu.press(Emu.LEFT);
        emu.press('5');
        inGame("swapped");
    }

    /**
     * Written by stacks and read by merged within the same test.
     */
    static int limit;

    public static void stacks() {
        Game.player.bagSlots.resetSlots();
        // The stack size for kind 160 is read from the roll's rarity field.
        limit = new LootRoll(160).rarity;
        Game.player.bagSlots.insertMany(new LootRoll(160), limit + 5);
        // Leaves room for exactly 2 in the first stack. Worked case: cells hold limit and 5, and
        // become limit-2 and 5. Moving the 5 fills the first cell back to limit, and 3 remain, as
        // merged asserts.
        Game.player.bagSlots.slots[0].counts[0] -= 2;
        // Lands in the third cell, the first free one after the two stacks.
        Game.player.bagSlots.insert(new LootRoll(114));
    }

    public static void merged() {
        ItemBox bag = Game.player.bagSlots.slots[0];
        assertEquals(limit, bag.counts[0]);
        assertEquals(3, bag.counts[1]);
    }

    public static void swapped() {
        ItemBox bag = Game.player.bagSlots.slots[0];
        assertEquals(114, bag.items[1].kind);
        assertEquals(160, bag.items[2].kind);
        assertEquals(3, bag.counts[2]);
        assertEquals(1, bag.counts[1]);
    }

    @Test
    public void bagItemsAreEquippedUsedBoundMovedDiscardedAndUnequipped() throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        inGame("fillBag");
        emu.press(Emu.SOFT_LEFT);
        // Mode 0 shows that SOFT_LEFT opened the main panel before the bag is entered.
        assertEquals("main panel", 0, panel("mode"));
        emu.press(Emu.RIGHT);
        emu.press('5');
        item(0);
        // UP and '5' confirm the equip, after which kind 111 must sit in equipment slot 1.
        emu.press(Emu.UP);
        emu.press('5');
        inGame("equipped");
        emu.press(Emu.RIGHT);
        // Uses one potion: hp rises from the 1 set by fillBag, and the count goes from 3 to 2.
        item(0);
        inGame("used");
        item(1);
        emu.press('5');
        // The quick key binding is read back from Game.exitX, the same field threePotionsOnStar
        // fills through Game.setExit.
        assertEquals("'*' quick key holds the potion", 160, Emu.num(emu.stat("Game", "exitX")));
        item(2);
        assertEquals("details", 4, panel("overlayMode"));
        // SOFT_RIGHT closes the details overlay so the next item menu opens on the same cell.
        emu.press(Emu.SOFT_RIGHT);
        item(3);
        emu.press(Emu.RIGHT);
        emu.press(Emu.RIGHT);
        // The two presses of '5' leave one potion in cell 3 and one in cell 1, as moved asserts.
        emu.press('5');
        emu.press('5');
        inGame("moved");
        // The cursor is now on cell 3, so the discard removes the moved potion and leaves one of
        // kind 160.
        item(4);
        emu.press(Emu.LEFT);
        emu.press('5');
        inGame("discarded");
        emu.press(Emu.UP);
        emu.press(Emu.RIGHT);
        emu.press(Emu.RIGHT);
        // These presses bring the cursor to the equipped item, and entry 0 there unequips it back
        // into the bag.
        emu.press(Emu.DOWN);
        item(0);
        inGame("unequipped");
    }

    public static void fillBag() {
        Game.player.bagSlots.resetSlots();
        Game.player.bagSlots.insert(new LootRoll(111));
        Game.player.bagSlots.insertMany(new LootRoll(160), 3);
        Game.hero.hp = 1;
        // Sets the hero's level to the one kind 111 needs, so the equip step is not refused as in
        // the full-bag test.
        CreatureStats.defaultJ = new LootRoll(111).owner.requiredLevel;
    }

    public static void equipped() {
        assertEquals(111, Game.player.getItemAt(1).kind);
    }

    public static void used() {
        assertTrue(Game.hero.hp > 1);
        assertEquals(2, Game.player.bagSlots.countItem(160));
    }

    public static void moved() {
        ItemBox bag = Game.player.bagSlots.slots[0];
        assertEquals(1, bag.counts[1]);
        assertEquals(160, bag.items[3].kind);
        assertEquals(1, bag.counts[3]);
    }

    public static void discarded() {
        assertNull(Game.player.bagSlots.slots[0].items[3]);
        assertEquals(1, Game.player.bagSlots.countItem(160));
    }

    public static void unequipped() {
        assertNull(Game.player.getItemAt(1));
        assertEquals(1, Game.player.bagSlots.countItem(111));
    }
}
