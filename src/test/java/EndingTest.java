import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Dialogues and scripted events, the final chapter with its revive choice, and the ending. */
public class EndingTest extends GameTest {

    private void waitForDialog(final String name) throws Exception {
        emu.waitFor("dialogue " + name, new Emu.Check() {
            public boolean ok(Emu e) throws Exception {
                // Mode 8 alone is not enough. The name must match and the box must exist, because
                // the name can be set before the box is built.
                return Play.mode(e) == 8 && name.equals(e.stat("Game", "dialogName")) && e.canvasField("dialogBox") != null;
            }
        }, 5000);
    }

    private void showText(String name) throws Exception {
        // The name is set before the request flag, so the game has the right name when it takes up
        // the request.
        emu.setStat("Game", "dialogName", name);
        emu.setStat("Game", "dialogRequested", Boolean.TRUE);
        waitForDialog(name);
    }

    @Test
    public void dialoguesAndEventsOpenAndClose() throws Exception {
        Play.newGame(emu);
        Play.goTo(emu, 6);
        String[] names = {"dialog0", "dialog1", "dialog18", "115", "116", "117", "119", "121", "122", "123", "124"};
        for (int i = 0; i < names.length; i++) {
            showText(names[i]);
            String[] texts = (String[]) emu.get(emu.canvasField("dialogBox"), "texts");
            assertTrue(names[i] + " has its text", texts.length > 0 && texts[0].trim().length() > 0);
            if (i == 0) {
                // dialog0 is paged with '5', at most ten times. The others close at once with soft
                // right.
                for (int k = 0; k < 10 && Play.mode(emu) == 8; k++) emu.press('5');
            } else {
                emu.press(Emu.SOFT_RIGHT);
            }
            // In this game state, 117 goes on to 120 and then 124, and each must be closed.
            if (names[i].equals("117")) {
                waitForDialog("120");
                emu.press(Emu.SOFT_RIGHT);
                waitForDialog("124");
                emu.press(Emu.SOFT_RIGHT);
            }
            if (names[i].equals("119")) {
                assertEquals("119 opens the revive choice", 18, Play.mode(emu));
                // The revive choice is left without choosing: the talk request is cleared and the
                // screen is set back to mode 1.
                emu.setStat("Game", "talkRequested", Boolean.FALSE);
                emu.call(screen(), null, "setMode", new Object[] {Byte.valueOf((byte) 1)});
            }
            assertEquals(names[i] + " closed", 1, Play.mode(emu));
        }
        assertFalse(Emu.log().contains("load fail"));

        // The test's own dialogue: texts ending in "-" and in "-12", an empty text, and a line
        // break after the last entry.
        showText("dialog98");
        assertEquals(3, ((String[]) emu.get(emu.canvasField("dialogBox"), "texts")).length);
        for (int k = 0; k < 10 && Play.mode(emu) == 8; k++) emu.press('5');
        assertEquals("paged through to the end", 1, Play.mode(emu));
    }

    @Test
    public void finalChapterReviveChoiceAndEnding() throws Throwable {
        Play.newGame(emu);
        inGame("quest9UnderWayWithOneRevivalWater");
        // The map is set before the flag, so the change sees map 52.
        emu.setStat("Game", "nextMap", Integer.valueOf(52));
        emu.setStat("Game", "pendingMap", Boolean.TRUE);
        waitForDialog("115");
        emu.press(Emu.SOFT_RIGHT);
        // Input stays off between dialogues 115 and 116.
        assertFalse("input off", (Boolean) emu.stat("Game", "inputEnabled"));
        // A short timer brings dialogue 116 sooner.
        emu.set(screen(), "delayTimer", Integer.valueOf(2));
        waitForDialog("116");
        emu.press(Emu.SOFT_RIGHT);
        assertTrue("input back on", (Boolean) emu.stat("Game", "inputEnabled"));
        inGame("weakenTheBoss");
        emu.waitFor("dialogue 117 after the boss falls", new Emu.Check() {
            public boolean ok(Emu e) throws Exception {
                // The hero faces the weakened boss, so '5' in play mode attacks until 117 opens.
                if (Play.mode(e) == 1) e.press('5');
                return Play.mode(e) == 8 && "117".equals(e.stat("Game", "dialogName"));
            }
        }, 10000);
        emu.press(Emu.SOFT_RIGHT);
        waitForDialog("119");
        emu.press(Emu.SOFT_RIGHT);
        assertEquals("the revive choice", 18, Play.mode(emu));
        // The second option, taken with one revival water held, leads to 122 and specialState 3
        // and uses up the water.
        emu.press(Emu.DOWN);
        emu.press('5');
        waitForDialog("122");
        assertEquals(3, Emu.num(emu.stat("Game", "specialState")));
        inGame("revivalWaterUsed");
        emu.press(Emu.SOFT_RIGHT);

        int money = Emu.num(emu.stat("CreatureStats", "scaleBase"));
        showText("dialog19");
        emu.press(Emu.SOFT_RIGHT);
        emu.waitFor("the ending page", new Emu.Check() {
            public boolean ok(Emu e) throws Exception {
                return e.screenIs("splashScreen") && Emu.num(e.get(e.canvasField("splashScreen"), "state")) == 8;
            }
        }, 5000);
        // The ending adds 10000 to scaleBase.
        assertEquals(money + 10000, Emu.num(emu.stat("CreatureStats", "scaleBase")));
        String[] lines = (String[]) emu.get(emu.canvasField("splashScreen"), "endingLines");
        assertTrue("the ending tells who came back", java.util.Arrays.asList(lines).toString().contains("\u82cf\u5c0f\u5c0f"));
        assertFalse("no map music over the ending", ((Boolean) emu.call(emu.stat("Game", "bgMusic"), null, "isPlaying", new Object[0])).booleanValue());
        Emu.sleep(900);
        emu.press('5');
        emu.waitFor("the title", new Emu.Check() {
            public boolean ok(Emu e) throws Exception {
                return e.screenIs("archiveScreen") && Emu.num(e.get(e.canvasField("archiveScreen"), "state")) == 1;
            }
        }, 5000);
        assertTrue("title music", ((Boolean) emu.call(emu.stat("Game", "music"), null, "isPlaying", new Object[0])).booleanValue());
    }

    public static void quest9UnderWayWithOneRevivalWater() {
        QuestManager.quests[9].status = 3;
        Game.player.bagSlots.insert(new LootRoll(169));
        // The hp is so high that the boss fight cannot end in a death while the test waits.
        Game.hero.maxHp = Game.hero.hp = 100000;
    }

    public static void revivalWaterUsed() {
        assertEquals(0, Game.player.bagSlots.countItem(169));
    }

    /** Event 117 (the final boss down) by the revival water held: 2 revive both, 0 nobody. */
    @Test
    public void theFinalBossEventFollowsTheRevivalWaterHeld() throws Throwable {
        Play.newGame(emu);
        Play.goTo(emu, 52);
        inGame("eventBranches");
    }

    public static void eventBranches() throws Exception {
        Method event = GameScreen.class.getDeclaredMethod("runNpcEvent", new Class[] {int.class});
        event.setAccessible(true);
        // Three waters: event 117 uses two of them, so one must be left.
        Game.player.bagSlots.insert(new LootRoll(169));
        Game.player.bagSlots.insert(new LootRoll(169));
        Game.player.bagSlots.insert(new LootRoll(169));
        event.invoke(null, new Object[] {Integer.valueOf(117)});
        assertEquals("both revived", 1, Game.specialState);
        assertEquals("118", Game.dialogName);
        assertEquals("two waters used", 1, Game.player.bagSlots.countItem(169));
        // With no water left, 117 takes the nobody-revived branch.
        Game.player.bagSlots.consume(169, 1);
        event.invoke(null, new Object[] {Integer.valueOf(117)});
        assertEquals("nobody revived", 4, Game.specialState);
        assertEquals("120", Game.dialogName);
        event.invoke(null, new Object[] {Integer.valueOf(118)});
        assertEquals("118 leads on to 121", "121", Game.dialogName);
        // Clears the request, so no dialogue opens on the running game after this method returns.
        Game.dialogRequested = false;
    }

    @Test
    public void everyDialogueTheGameOpensHasItsText() throws Throwable {
        inGame("allDialogues");
        assertFalse(Emu.log().contains("load fail"));
    }

    public static void allDialogues() throws Exception {
        String[] names = {"99", "104"};
        // Sixty names in all: 99 and 104, 0 to 27, 115 to 124, and dialog0 to dialog19.
        for (int i = 0; i < 28; i++) names = Game.appendString(names, String.valueOf(i));
        for (int i = 115; i <= 124; i++) names = Game.appendString(names, String.valueOf(i));
        for (int i = 0; i < 20; i++) names = Game.appendString(names, "dialog" + i);
        for (int i = 0; i < names.length; i++) {
            // Built straight from the text file, so no dialogue is shown on screen.
            DialogBox box = new DialogBox(names[i] + ".txt", 3, false, null, false, false);
            java.lang.reflect.Field f = DialogBox.class.getDeclaredField("texts");
            f.setAccessible(true);
            String[] texts = (String[]) f.get(box);
            assertTrue(names[i] + " has its text", texts != null && texts.length > 0 && texts[0].trim().length() > 0);
        }
    }
}
