/*
 * Checks the hero's starting stats, how worn items and status effects feed into
 * CreatureStats.recalcHeroStats, one level-up from experience, and the fields each item id
 * receives when a LootRoll is built. Most checks run as public static methods through inGame, so
 * they read and change the live Game state on the emulator's copies of the game classes. The
 * level-up test works from outside instead: it writes static fields by reflection and waits two
 * frames for the game loop to react. GameTest starts each test from a fresh title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** CreatureStats: the hero's progression and stats, and the item table. */
public class CreatureStatsTest extends GameTest {

    @Test
    public void aNewGamesHeroHasLevelOneWithTheBaseStatsAndItsEquipment() throws Throwable {
        Play.newGame(emu);
        inGame("newHero");
    }

    public static void newHero() {
        // These base values are the numbers the sums below start from.
        assertEquals(1, CreatureStats.defaultJ);
        assertEquals(0, CreatureStats.baseArmor);
        assertEquals(15, CreatureStats.baseA);
        assertEquals(39, CreatureStats.baseB);
        assertEquals(9, CreatureStats.baseC);
        assertEquals(6, CreatureStats.baseD);
        Creature h = Game.hero;
        // Power is baseA plus the attack of the items in slots 0 and 6, so for 15 plus attacks of
        // 8 and 2 the hero has power 25.
        assertEquals("strength + the weapon in hand", 15 + Game.player.getItemAt(0).owner.attack + Game.player.getItemAt(6).owner.attack, h.power);
        int def = 9;
        // Max hp starts at four times baseB, 39 * 4 = 156, before the worn pieces add their
        // hpBonus.
        int hp = 39 * 4;
        // Slots 3 to 6 are the four worn pieces; each adds its defense to baseC's 9 and its
        // hpBonus to the 156.
        for (int i = 3; i < 7; i++) {
            def += Game.player.getItemAt(i).owner.defense;
            hp += Game.player.getItemAt(i).owner.hpBonus;
        }
        assertEquals("defence + the worn pieces", def, h.armor);
        assertEquals(hp, h.maxHp);
        assertEquals("full hp", h.maxHp, h.hp);
    }

    @Test
    public void equippingAndBuffsChangeTheStatusNumbers() throws Throwable {
        Play.newGame(emu);
        Emu.sleep(300);
        emu.press(Emu.SOFT_RIGHT);
        inGame("equipping");
    }

    public static void equipping() {
        Creature h = Game.hero;
        // The old slot-4 piece is kept so that its defense and hpBonus can be taken off the saved
        // totals.
        LootRoll armour = Game.player.getItemAt(4);
        int armor = h.armor, hp = h.maxHp, power = h.power;
        // Writing the slot array directly bypasses any equip menu, so nothing changes until
        // recalcHeroStats is called.
        Game.player.inventory.slots[4].items[0] = new LootRoll(115);
        CreatureStats.recalcHeroStats(h);
        assertEquals(armor - armour.owner.defense + new LootRoll(115).owner.defense, h.armor);
        // Only the old piece's bonus is taken off, so this expects item 115 to add no hpBonus.
        assertEquals(hp - armour.owner.hpBonus, h.maxHp);
        assertTrue("hp kept within the new maximum", h.hp <= h.maxHp);
        LootRoll weapon = Game.player.getItemAt(0);
        // Slot 2's item moves into slot 0; the expected power swaps the two attacks, so slot 2
        // added nothing while it was only carried.
        Game.player.inventory.slots[0].items[0] = Game.player.getItemAt(2);
        CreatureStats.recalcHeroStats(h);
        assertEquals("weapons 1 and 2 are only carried", power - weapon.owner.attack + Game.player.getItemAt(2).owner.attack, h.power);
        power = h.power;
        // A type-3 effect in slot 0 is expected to add half the power, rounded down by the shift:
        // power 21 becomes 21 + 10 = 31.
        Game.statusEffects[0] = new StatusEffect((byte) 3);
        CreatureStats.recalcHeroStats(h);
        assertEquals("the attack buff", power + (power >> 1), h.power);
        // With active set to 2 the same effect must no longer change power.
        Game.statusEffects[0].active = 2;
        CreatureStats.recalcHeroStats(h);
        assertEquals("an ended buff counts no more", power, h.power);
    }

    @Test
    public void experiencePastTheNextLevelLevelsUpOnceAFrame() throws Exception {
        Play.newGame(emu);
        Object hero = emu.stat("Game", "hero");
        int ceiling = Emu.num(emu.stat("CreatureStats", "rollCeiling"));
        // Hp is lowered to 1 so that the final check can show the level-up refills it to the new
        // maximum.
        emu.set(hero, "hp", Integer.valueOf(1));
        // baseArmor is set five past rollCeiling, so exactly one level is reached and 5 should be
        // left over.
        emu.setStat("CreatureStats", "baseArmor", Integer.valueOf(ceiling + 5));
        // Two frames have to pass so that the game loop has processed the new value at least once.
        emu.nextFrames();
        assertEquals(2, Emu.num(emu.stat("CreatureStats", "defaultJ")));
        assertEquals("the rest carries over", 5, Emu.num(emu.stat("CreatureStats", "baseArmor")));
        assertTrue("the next level needs more", Emu.num(emu.stat("CreatureStats", "rollCeiling")) > ceiling);
        // One level moves baseB from 39 to 41, and baseC and baseD up by one each.
        assertEquals(Integer.valueOf(41), emu.stat("CreatureStats", "baseB"));
        assertEquals(Integer.valueOf(10), emu.stat("CreatureStats", "baseC"));
        assertEquals(Integer.valueOf(7), emu.stat("CreatureStats", "baseD"));
        assertEquals(emu.get(hero, "maxHp"), emu.get(hero, "hp"));
    }

    @Test
    public void fillItemByKind() throws Throwable {
        // No new game is started; kinds builds items straight from the title menu.
        inGame("kinds");
    }

    public static void kinds() {
        LootRoll weapon = new LootRoll(101);
        // Item 101 builds with level 0, which the later checks treat as the weapon kind.
        assertEquals(0, weapon.level);
        assertEquals(1, weapon.rarity);
        assertTrue(weapon.owner.attack > 0);
        assertTrue("worn from new", weapon.owner.durability == weapon.owner.maxDurability && weapon.owner.maxDurability > 0);
        assertTrue(weapon.owner.skillA != -3);
        assertTrue(weapon.owner.mainCooldown[1] > 0 && weapon.owner.costA > 0);
        // Id 110 must ask a higher requiredLevel than 101.
        assertTrue("a better tier asks a higher level", new LootRoll(110).owner.requiredLevel > weapon.owner.requiredLevel);
        LootRoll armour = new LootRoll(115);
        assertEquals(2, armour.level);
        assertTrue(armour.owner.defense > 0);
        // Armour is expected to carry -3 in skillA, the value the weapon check above rules out.
        assertEquals(-3, armour.owner.skillA);
        assertEquals("hat", 1, new LootRoll(130).level);
        assertEquals("shoes", 3, new LootRoll(145).level);
        assertEquals("accessory", 4, new LootRoll(205).level);
        LootRoll potion = new LootRoll(160);
        assertEquals("usable", 5, potion.level);
        assertTrue(potion.amount > 0 && potion.rarity > 1 && potion.stackable);
        LootRoll box = new LootRoll(186);
        assertEquals(5, box.level);
        for (int i = 0; i < 20 && box.candidates.length == 0; i++) box = new LootRoll(186); // each roll may pick nothing
        assertTrue("holds contents", box.candidates.length > 0);
        LootRoll key = new LootRoll(171);
        assertTrue(key.level >= 8 && key.rarity > 1 && key.stackable);
        LootRoll bag = new LootRoll(177);
        assertEquals("not used up", 6, bag.level);
        // Bags 177 and 180 carry totals of 15 and 30.
        assertEquals(15, bag.total);
        assertEquals(30, new LootRoll(180).total);
        assertFalse("story items are not sold", new LootRoll(193).stackable);
    }

    @Test
    public void everyItemHasANameAnIconAPriceAndDetails() throws Throwable {
        inGame("everyItem");
    }

    public static void everyItem() {
        SpriteSheet icons = new SpriteSheet("itemicon");
        // Ids 100 to 222 inclusive are 123 items, and 122 of them are checked once 204 is skipped.
        for (int k = 100; k <= 222; k++) {
            if (k == 204) continue; // no drop table, shop, box, quest or purchase holds 204
            LootRoll item = new LootRoll(k);
            assertNotNull("name " + k, item.name);
            assertTrue("name " + k, item.name.length() > 0);
            // The icon must index one of the groups of the itemicon sheet.
            assertTrue("icon " + k, item.icon >= 0 && item.icon < icons.groups.length);
            // A count of at least 1 is the price that the assertion message names.
            assertTrue("price " + k, item.count > 0);
            assertTrue("details " + k, item.detail != null && item.detail.length() > 0);
            assertTrue("stack " + k, item.rarity >= 1);
        }
    }
}
