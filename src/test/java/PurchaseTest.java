/*
 * Opens purchase entries of the town's portable shop and checks what a confirmed purchase changes,
 * first with SmsBilling unpaid and then after setPaid(true). Each test goes through openShopRow,
 * which starts a new game, moves to map 53 and opens the purchase page of one row. Results are
 * read from CreatureStats.scaleBase, Game.expMultiplier, the request count of SmsBilling and the
 * canvas's purchaseData bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Purchases: the purchase page, the billing stand-in's answer and what a paid purchase grants. */
public class PurchaseTest extends GameTest {

    private boolean buying() throws Exception {
        // isBuying on the base class's screen is true while the purchase page is up.
        return ((Boolean) emu.call(screen(), null, "isBuying", new Object[0])).booleanValue();
    }

    private byte[] purchaseData() throws Exception {
        return (byte[]) emu.canvasField("purchaseData");
    }

    /** In town, the right soft key opens the portable shop; row picks the entry. */
    private void openShopRow(int row) throws Exception {
        Play.newGame(emu);
        Play.goTo(emu, 53);
        emu.press(Emu.SOFT_RIGHT);
        assertEquals(14, Play.mode(emu));
        // Row counts DOWN presses from the top, so row 5 is the sixth entry.
        for (int i = 0; i < row; i++) emu.press(Emu.DOWN);
        emu.press('5');
        assertTrue("the purchase page is open", buying());
    }

    @Test
    public void unpaidOkOrCancelGrantsNothing() throws Exception {
        openShopRow(5);
        // Money is read before the confirm so the test can show it is unchanged afterwards.
        int money = Emu.num(emu.stat("CreatureStats", "scaleBase"));
        emu.press('5');
        assertEquals("back in the shop", 14, Play.mode(emu));
        // The unpaid OK still sends exactly one request.
        assertEquals(1, Emu.num(emu.stat("SmsBilling", "requestCount")));
        emu.press('5');
        emu.press(Emu.SOFT_RIGHT);
        assertEquals(14, Play.mode(emu));
        assertEquals("cancel sends no request", 1, Emu.num(emu.stat("SmsBilling", "requestCount")));
        assertEquals(money, Emu.num(emu.stat("CreatureStats", "scaleBase")));
        // Byte 8 of purchaseData belongs to row 5; it stays 0 while unpaid and becomes 1 once
        // paid.
        assertEquals(0, purchaseData()[8]);
        assertEquals(1, Emu.num(emu.stat("Game", "expMultiplier")));
    }

    @Test
    public void paidGrantsTheGoldAndSavesThePurchase() throws Exception {
        openShopRow(5);
        int money = Emu.num(emu.stat("CreatureStats", "scaleBase"));
        emu.call(null, "SmsBilling", "setPaid", new Object[] {Boolean.TRUE});
        emu.press('5');
        // A paid row 5 adds exactly 3000, for example 200 becomes 3200.
        assertEquals(money + 3000, Emu.num(emu.stat("CreatureStats", "scaleBase")));
        assertEquals(1, purchaseData()[8]);
        // The "buydata" record is read back through saveRecord, so the purchase is checked in the
        // saved bytes at the same index 8.
        byte[] saved = (byte[]) emu.call(null, "Game", "saveRecord", new Object[] {Boolean.TRUE, null, "buydata"});
        assertEquals("buydata saved", 1, saved[8]);
    }

    @Test
    public void paidDoubleExpSetsTheMultiplier() throws Exception {
        openShopRow(0);
        emu.call(null, "SmsBilling", "setPaid", new Object[] {Boolean.TRUE});
        emu.press('5');
        assertEquals(2, Emu.num(emu.stat("Game", "expMultiplier")));
        // Row 0 pairs with byte 1 of purchaseData, as row 5 pairs with byte 8.
        assertEquals(1, purchaseData()[1]);
    }
}
