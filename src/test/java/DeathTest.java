/*
 * Checks dying on stage map 1 after a new game. die sets scaleBase to 1000 and hp to 0, then waits
 * two frames. Without revival water the revive offer opens, and declining it with '5' returns the
 * hero to map 53 with scaleBase at 900, a tenth of 1000 gone, and full hp. With item 169 in the
 * bag the hero revives on map 1 at full hp with no offer, and none of that item is left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Death on a stage: revival water, else the paid revive offer, else town with a tenth of the gold gone. */
public class DeathTest extends GameTest {

    private void toStage() throws Exception {
        Play.newGame(emu);
        Play.goTo(emu, 1);
    }

    private void die() throws Exception {
        // A round 1000 makes the tenth lost exactly 100.
        emu.setStat("CreatureStats", "scaleBase", Integer.valueOf(1000));
        emu.set(hero(), "hp", Integer.valueOf(0));
        emu.nextFrames();
    }

    @Test
    public void withoutRevivalWaterUnpaidReturnsToTownLosingATenthOfTheGold() throws Exception {
        toStage();
        die();
        assertTrue("the revive offer", ((Boolean) emu.call(emu.canvasField("gameScreen"), null, "isBuying", new Object[0])).booleanValue());
        Play.expectLoad(emu);
        emu.press('5');
        Play.waitForPlay(emu, 53);
        assertEquals(900, Emu.num(emu.stat("CreatureStats", "scaleBase")));
        assertEquals(emu.get(hero(), "maxHp"), emu.get(hero(), "hp"));
    }

    @Test
    public void revivalWaterIsUsedUp() throws Throwable {
        toStage();
        inGame("giveRevivalWater");
        die();
        assertFalse(((Boolean) emu.call(emu.canvasField("gameScreen"), null, "isBuying", new Object[0])).booleanValue());
        assertEquals(emu.get(hero(), "maxHp"), emu.get(hero(), "hp"));
        // Reviving with the water keeps the hero on stage map 1.
        assertEquals(1, Emu.num(emu.stat("Game", "currentMap")));
        inGame("noRevivalWaterLeft");
    }

    public static void giveRevivalWater() {
        Game.player.bagSlots.insert(new LootRoll(169));
    }

    public static void noRevivalWaterLeft() {
        assertEquals(0, Game.player.bagSlots.countItem(169));
    }
}
