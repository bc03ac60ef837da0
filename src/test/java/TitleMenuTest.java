/*
 * Drives the title menu by key presses through the emulator and reads the title screen's fields by
 * reflection to check each step. The helpers read the selection (slot) and the page (state) from
 * the canvas field archiveScreen, and select steps left or right until the wanted entry is
 * reached. Each test then presses the keys of one menu path: moving along the entries, the sound
 * page, help and about, continue, and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and the title menu, played through the real GameMIDlet. */
public class TitleMenuTest extends GameTest {
    /**
     * The title object is looked up again on every call rather than cached, so each read sees the
     * current instance.
     */
    private Object title() throws Exception {
        return emu.canvasField("archiveScreen");
    }

    private int slot() throws Exception {
        return Emu.num(emu.get(title(), "slot"));
    }

    private int page() throws Exception {
        return Emu.num(emu.get(title(), "state"));
    }

    /**
     * Works from any starting slot: from slot 4, entry 1 takes three LEFT presses. The assert
     * catches a press that left the slot where it was.
     */
    private void select(int entry) throws Exception {
        while (slot() < entry) emu.press(Emu.RIGHT);
        while (slot() > entry) emu.press(Emu.LEFT);
        assertEquals(entry, slot());
    }

    @Test
    public void startShowsTheTitleMenuWithSixEntries() throws Exception {
        // The first row of Game.slotGroups is read as the title's entry list, so its length counts
        // the six entries.
        assertEquals(6, ((byte[][]) emu.stat("Game", "slotGroups"))[0].length);
        assertEquals("new game is first without a save", 0, slot());
        assertFalse(Emu.log().contains("load fail"));
        emu.saveScreen("title.png");
    }

    @Test
    public void leftAndRightMoveBetweenTheEntries() throws Exception {
        emu.press(Emu.RIGHT);
        emu.press(Emu.RIGHT);
        assertEquals(2, slot());
        emu.press(Emu.LEFT);
        assertEquals(1, slot());
        // Eight presses from slot 1 would reach 9 if nothing stopped them, so ending at 5 shows
        // the selection halts at the last entry instead of wrapping.
        for (int i = 0; i < 8; i++) emu.press(Emu.RIGHT);
        assertEquals("stops at exit", 5, slot());
        emu.press(Emu.LEFT);
        // The '4' key moves left like LEFT: one LEFT takes slot 5 to 4, then '4' takes it to 3.
        emu.press('4');
        assertEquals(3, slot());
    }

    @Test
    public void soundSwitchesOffAndOnAndTheMenuMusicFollows() throws Exception {
        select(2);
        // Entry 2 with '5' opens page 3. RIGHT there turns soundOn off, and SOFT_RIGHT goes back
        // to menu page 1.
        emu.press('5');
        assertEquals(3, page());
        emu.press(Emu.RIGHT);
        assertFalse((Boolean) emu.stat("Game", "soundOn"));
        emu.press(Emu.SOFT_RIGHT);
        assertEquals(1, page());
        Object music = emu.stat("Game", "music");
        // With the sound off, going back to the menu must not set playRequested. After '5' and
        // LEFT switch the sound on again, it must.
        assertFalse("music stays off", (Boolean) emu.get(music, "playRequested"));
        emu.press('5');
        emu.press(Emu.LEFT);
        assertTrue((Boolean) emu.stat("Game", "soundOn"));
        emu.press(Emu.SOFT_RIGHT);
        assertTrue("music asked to play", (Boolean) emu.get(music, "playRequested"));
    }

    @Test
    public void helpAndAboutShowTheirTextScrollAndGoBack() throws Exception {
        for (int entry = 3; entry <= 4; entry++) {
            select(entry);
            emu.press(Emu.FIRE);
            // Help (entry 3) opens page 4 and about (entry 4) opens page 5, each with its own text
            // array.
            assertEquals(entry + 1, page());
            String[] text = (String[]) emu.canvasField(entry == 3 ? "helpLines" : "infoLines");
            assertNotNull(text);
            assertTrue(text.length > 0);
            int top = Emu.num(emu.canvasField("scrollY"));
            // Holding DOWN for 800 ms must move scrollY away from the value read before.
            emu.hold(Emu.DOWN, 800);
            assertTrue("text scrolls", Emu.num(emu.canvasField("scrollY")) != top);
            emu.saveScreen("page" + entry + ".png");
            emu.press(Emu.SOFT_RIGHT);
            assertEquals(1, page());
        }
    }

    @Test
    public void continueWithoutASaveSaysThereIsNone() throws Exception {
        select(1);
        emu.press('5');
        // Continue without a save moves the title to phase 2 but stays on archiveScreen. A second
        // '5' sets it back to phase 0.
        assertEquals(2, Emu.num(emu.get(title(), "phase")));
        assertTrue(emu.screenIs("archiveScreen"));
        emu.press('5');
        assertEquals(0, Emu.num(emu.get(title(), "phase")));
    }

    @Test
    public void exitClosesTheMidlet() throws Exception {
        select(5);
        emu.press('5');
        // Polls for up to 5000 ms until the emulator reports that the MIDlet is no longer running.
        emu.waitFor("the MIDlet to close", new Emu.Check() {
            public boolean ok(Emu e) { return !e.running(); }
        }, 5000);
    }
}
