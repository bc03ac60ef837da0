/*
 * Checks the town NPC services through key presses, with static setup and check methods run inside
 * the game between them. toTown starts a new game, goes to map 53 and runs a setup that sets money
 * (CreatureStats.scaleBase) and the bag contents; openEntry walks to an NPC and opens one entry of
 * its menu. The static fields good, stock, money, wear and capacity carry values from a setup
 * method to a later check in the same test, so a check must follow its setup. Refusals are checked
 * by their message text and, at the end, by nothing having changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The town NPCs' shop (buy, sell), forge (upgrade, repair, repair all) and storage (deposit, withdraw, expansion). */
public class ShopForgeStorageTest extends GameTest {
    /**
     * The shop's first good and its stock count, stored by shopSetup for boughtOne and soldTwo.
     */
    static LootRoll good;
    static int stock;

    /** Opens the NPC's menu in town and confirms its entry number `entry` (0 = first). */
    private void openEntry(int npc, int entry) throws Exception {
        Play.toNpc(emu, npc);
        emu.press('5');
        assertEquals("NPC menu", 16, Play.mode(emu));
        // Entry counts DOWN presses from the first entry, so entry 1 is the second row.
        for (int i = 0; i < entry; i++) emu.press(Emu.DOWN);
        emu.press('5');
    }

    /**
     * LEFT moves to the yes answer before 5 accepts it.
     */
    private void yes() throws Exception {
        emu.press(Emu.LEFT);
        emu.press('5');
    }

    private void dismiss() throws Exception {
        dismiss(emu);
    }

    /** Closes the panel's message, which ignores keys for its first 8 frames. */
    static void dismiss(Emu emu) throws Exception {
        // Game.player is the panel whose messageTimer is read; it must be above 7 before the
        // press, or the key is ignored and the message stays.
        final Object panel = emu.stat("Game", "player");
        emu.waitFor("the message's 8 frames", new Emu.Check() {
            public boolean ok(Emu e) throws Exception { return Emu.num(e.get(panel, "messageTimer")) > 7; }
        }, 3000);
        emu.press('5');
    }

    private void toTown(String setup) throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        inGame(setup);
    }

    /**
     * Sets money to the given amount and empties the bag, so each test starts from known counts.
     */
    static void emptyBag(int money) {
        CreatureStats.scaleBase = money;
        Game.player.bagSlots.resetSlots();
    }

    @Test
    public void shopBuysOneOfTheFirstGoodAndSellsTwoPotions() throws Throwable {
        toTown("shopSetup");
        openEntry(10, 1);
        assertEquals("shop page", 1, panel("mode"));
        emu.press(Emu.UP);
        emu.press('5');
        emu.press('5');
        // A panel with overlayMode 6 may come up before the confirm; only then is an extra 5
        // pressed to get past it.
        if (panel("overlayMode") == 6) emu.press('5');
        yes();
        inGame("boughtOne");
        for (int i = 0; i < 4 && panel("mapSet") != 0; i++) emu.press(Emu.DOWN);
        emu.press('5');
        emu.press('5');
        emu.press(Emu.UP);
        emu.press('5');
        yes();
        inGame("soldTwo");
    }

    public static void shopSetup() {
        emptyBag(5000);
        Game.player.bagSlots.insertMany(new LootRoll(160), 3);
        // Slot 0 of pendingSlots holds the goods; its first item and count are saved before buying
        // so the checks can compare.
        ItemBox goods = Game.player.pendingSlots.slots[0];
        good = goods.items[0];
        stock = goods.counts[0];
    }

    public static void boughtOne() {
        // good.count is charged as the price: a count of 200 would leave 5000 - 200 = 4800.
        assertEquals(5000 - good.count, CreatureStats.scaleBase);
        assertEquals(1, Game.player.bagSlots.countItem(good.kind));
        assertEquals(stock - 1, Game.player.pendingSlots.slots[0].counts[0]);
    }

    public static void soldTwo() {
        assertEquals(1, Game.player.bagSlots.countItem(160));
        // The two potions pay 2 * count / 10 in all, rounded down once: a count of 55 gives 110 /
        // 10 = 11.
        assertEquals(5000 - good.count + 2 * new LootRoll(160).count / 10, CreatureStats.scaleBase);
    }

    @Test
    public void forgeUpgradesRepairsAndRepairsAll() throws Throwable {
        toTown("forgeSetup");
        openEntry(17, 1);
        assertEquals("forge page", 2, panel("mode"));
        emu.press('5');
        emu.press('5');
        yes();
        inGame("upgraded");
        dismiss();
        // wearWeapon halves the durability again and records money and wear before each repair.
        inGame("wearWeapon");
        emu.press('5');
        emu.press(Emu.DOWN);
        emu.press('5');
        yes();
        // Repair must restore full durability and cost exactly the wear read before it.
        inGame("repaired");
        emu.press(Emu.SOFT_RIGHT);
        inGame("wearWeapon");
        // Entry 2 is repair all; it shares the setup and the check of the single repair.
        openEntry(17, 2);
        yes();
        inGame("repaired");
    }

    /**
     * Money and wear level recorded by wearWeapon for repaired.
     */
    static int money, wear;

    public static void forgeSetup() {
        emptyBag(5000);
        Game.player.bagSlots.insert(new LootRoll(114));
        Game.player.bagSlots.insertMany(new LootRoll(175), 3);
    }

    public static void upgraded() {
        LootRoll w = Game.player.bagSlots.slots[0].items[0];
        // The upgrade moves the level from 0 to 1, takes 100 money (5000 to 4900) and one item of
        // kind 175 (3 to 2).
        assertEquals("level 0 -> 1 never fails", 1, w.owner.level);
        assertEquals("+1 " + Game.getItemName((short) 114), w.name);
        assertEquals(4900, CreatureStats.scaleBase);
        assertEquals(2, Game.player.bagSlots.countItem(175));
        // A cost larger than the first stack takes the rest from the next one.
        ItemBox bag = Game.player.bagSlots.slots[0];
        // The second stack of 5 is placed by hand and counted in itemCount, so consume(175, 3)
        // takes 2 from the first stack and 1 from this one: 2 + 5 - 3 = 4.
        bag.items[2] = new LootRoll(175);
        bag.counts[2] = 5;
        bag.itemCount++;
        Game.player.bagSlots.consume(175, 3);
        assertEquals(4, Game.player.bagSlots.countItem(175));
    }

    public static void wearWeapon() {
        money = CreatureStats.scaleBase;
        LootRoll w = Game.player.bagSlots.slots[0].items[0];
        // Half durability gives a nonzero wear level, which is the repair price.
        w.owner.durability = w.owner.maxDurability / 2;
        wear = Game.player.bagSlots.slots[0].getWearLevel(0);
        assertTrue(wear > 0);
    }

    public static void repaired() {
        LootRoll w = Game.player.bagSlots.slots[0].items[0];
        assertEquals(w.owner.maxDurability, w.owner.durability);
        assertEquals("charged the wear the prompt showed", money - wear, CreatureStats.scaleBase);
    }

    @Test
    public void storageTakesInExpandsOnceAndGivesBack() throws Throwable {
        toTown("storageSetup");
        openEntry(14, 1);
        assertEquals("storage page", 4, panel("mode"));
        emu.press('5');
        emu.press('5');
        inGame("deposited");
        emu.press(Emu.SOFT_RIGHT);
        openEntry(14, 2);
        yes();
        inGame("expanded");
        dismiss();
        emu.press('5');
        // A second expansion is refused with this message, so storage expands only once.
        assertEquals("\u6269\u5bb9\u6b21\u6570\u5df2\u6ee1", message());
        dismiss();
        emu.press(Emu.UP);
        emu.press('5');
        emu.press(Emu.UP);
        emu.press('5');
        emu.press('5');
        inGame("withdrawn");
    }

    static int capacity;

    /**
     * storage is a private field of MenuPanel, read by reflection from Game.player.
     */
    static Backpack storage() throws Exception {
        java.lang.reflect.Field f = MenuPanel.class.getDeclaredField("storage");
        f.setAccessible(true);
        return (Backpack) f.get(Game.player);
    }

    public static void storageSetup() throws Exception {
        // Storage capacity is recorded before the expansion so expanded can check that it grew by
        // exactly 20.
        capacity = storage().slots[0].capacity;
        emptyBag(5000);
        Game.player.bagSlots.insertMany(new LootRoll(160), 3);
    }

    public static void deposited() throws Exception {
        assertEquals(0, Game.player.bagSlots.countItem(160));
        assertEquals(3, storage().countItem(160));
    }

    public static void withdrawn() throws Exception {
        assertEquals(3, Game.player.bagSlots.countItem(160));
        assertEquals(0, storage().countItem(160));
    }

    public static void expanded() throws Exception {
        assertEquals(capacity + 20, storage().slots[0].capacity);
        assertEquals("stored items stay", 3, storage().countItem(160));
        // The expansion costs 1000: 5000 becomes 4000.
        assertEquals(4000, CreatureStats.scaleBase);
    }

    @Test
    public void fullBagNoCrystalsTopLevelFullStorageAndNoWearAreRefused() throws Throwable {
        toTown("fillEverything");
        openEntry(10, 1);
        emu.press(Emu.UP);
        emu.press('5');
        emu.press('5');
        if (panel("overlayMode") == 6) emu.press('5');
        yes();
        // Buying with a full bag is refused with this message.
        assertEquals("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3", message());
        dismiss();
        emu.press(Emu.SOFT_RIGHT);
        openEntry(17, 1);
        emu.press('5');
        emu.press('5');
        // The first weapon is at level 5, so its upgrade is refused.
        assertEquals("\u5df2\u8fbe\u5230\u6700\u9ad8\u953b\u9020\u7b49\u7ea7", message());
        dismiss();
        // RIGHT moves to the second weapon at level 0; the bag holds no kind 175, so this upgrade
        // is refused instead.
        emu.press(Emu.RIGHT);
        emu.press('5');
        emu.press('5');
        assertTrue("no crystals", String.valueOf(message()).startsWith("\u60a8\u7684\u9b54\u6676\u77f3\u4e0d\u591f"));
        dismiss();
        emu.press(Emu.SOFT_RIGHT);
        openEntry(14, 1);
        emu.press('5');
        emu.press('5');
        assertEquals("\u4ed3\u5e93\u680f\u4f4d\u4e0d\u8db3", message());
        dismiss();
        emu.press(Emu.SOFT_RIGHT);
        openEntry(17, 2);
        // With no wear, repair all answers at once with this message and no confirm.
        assertEquals("repair all", "\u6ca1\u6709\u6b66\u5668\u78e8\u635f", message());
        inGame("nothingChanged");
    }

    public static void fillEverything() throws Exception {
        emptyBag(100000);
        // Every bag slot gets kind 114 and the first one level 5; storage is filled with kind 112,
        // so a deposit finds no room.
        while (Game.player.bagSlots.insert(new LootRoll(114))) { }
        Game.player.bagSlots.slots[0].items[0].owner.level = 5;
        while (storage().insert(new LootRoll(112))) { }
        // Here capacity holds the bag's capacity, not the storage's, and nothingChanged uses it as
        // the expected item count.
        capacity = Game.player.bagSlots.slots[0].capacity;
    }

    public static void nothingChanged() throws Exception {
        assertEquals(100000, CreatureStats.scaleBase);
        // Every slot still holds kind 114, none sold or deposited.
        assertEquals(capacity, Game.player.bagSlots.countItem(114));
        assertEquals(5, Game.player.bagSlots.slots[0].items[0].owner.level);
        assertEquals(0, Game.player.bagSlots.slots[0].items[1].owner.level);
        assertEquals(0, storage().countItem(114));
    }
}
