/*
 * Exercises travel between maps through the emulator: the loading page and music swap, the camera
 * following and clamping, the gates between stages and back to town, music under the sound
 * setting, and quest NPCs per map. A gate is reached by holding a direction until Game.exitInfo
 * reports a prompt of the wanted kind. '5' then confirms, and Play.waitForPlay waits for the
 * target map. standAt sets the hero and camera together, so the camera has no catching up to do.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map loading, the camera, and the stage gates a player walks into and confirms. */
public class TravelTest extends GameTest {

    private int cameraX() throws Exception {
        return Emu.num(emu.stat("Game", "cameraX"));
    }

    private boolean playing(Object music) throws Exception {
        // Asks the music object itself whether it plays, by reflection, rather than reading a
        // request flag.
        return ((Boolean) emu.call(music, null, "isPlaying", new Object[0])).booleanValue();
    }

    /** Puts the hero at x with the camera on him, as walking there would. */
    private void standAt(int x) throws Exception {
        emu.set(hero(), "posX", Integer.valueOf(x << 7));
        // Same clamp as following: for x = 600 the camera goes to 480, unless maxScrollX - 240 is
        // smaller.
        int cam = Math.min(Math.max(24, x - 120), Emu.num(emu.stat("Game", "maxScrollX")) - 240);
        emu.setStat("Game", "cameraX", Integer.valueOf(cam));
        // Lets frames run with the new position before the test moves on.
        Emu.sleep(150);
    }

    /** Walks until the gate's prompt shows, then confirms and waits for the next map. */
    private void walkIntoGateAndConfirm(final int kind, int key, int map) throws Exception {
        walkIntoGate(kind, key);
        emu.press('5');
        Play.waitForPlay(emu, map);
    }

    private void walkIntoGate(final int kind, int key) throws Exception {
        // Up to 20 holds of 150 ms, stopping as soon as the prompt of that kind shows.
        for (int i = 0; i < 20 && !prompt(kind); i++) emu.hold(key, 150);
        assertTrue("the prompt of gate " + kind, prompt(kind));
    }

    private boolean prompt(int kind) throws Exception {
        byte[] exit = (byte[]) emu.stat("Game", "exitInfo");
        // exitInfo[0] is 1 while a prompt shows, and exitInfo[1] holds the gate kind. Kinds 0, 1
        // and 3 are used here.
        return exit[0] == 1 && exit[1] == kind;
    }

    @Test
    public void mapChangeShowsTheLoadingPageThenTheMapWithItsMusic() throws Exception {
        Play.newGame(emu);
        Object oldMusic = emu.stat("Game", "bgMusic");
        // tipLines is cleared first, so a non-null value afterwards must come from this map
        // change's loading page.
        emu.set(emu.canvas(), "tipLines", null);
        standAt(600);
        walkIntoGateAndConfirm(1, Emu.RIGHT, 55);
        assertNotNull("a loading tip", emu.canvasField("tipLines"));
        assertEquals(30, Emu.num(emu.stat("Game", "mapWidth")));
        assertEquals("at the prologue entry mark", 96, heroX());
        Object music = emu.stat("Game", "bgMusic");
        assertNotSame(oldMusic, music);
        assertFalse(playing(oldMusic));
        assertTrue(playing(music));
        assertFalse(Emu.log().contains("load fail"));
    }

    @Test
    public void cameraFollowsTheHeroAcrossTheMapAndStopsAtItsEnds() throws Exception {
        Play.newGame(emu);
        // A new game starts with the camera at its lower bound of 24.
        assertEquals(24, cameraX());
        emu.hold(Emu.RIGHT, 2500);
        assertTrue("scrolled", cameraX() > 24);
        int onScreen = heroX() - cameraX();
        // After scrolling, the hero must sit 80 to 160 pixels from the camera's left edge, around
        // the 120 that standAt uses.
        assertTrue("hero near the middle: " + onScreen, onScreen > 80 && onScreen < 160);
        standAt(600);
        emu.hold(Emu.RIGHT, 1500);
        // From x 600, 1.5 s more of RIGHT must pin the camera at maxScrollX - 240.
        assertEquals("stops at the right end", Emu.num(emu.stat("Game", "maxScrollX")) - 240, cameraX());
        int right = cameraX();
        emu.hold(Emu.LEFT, 2500);
        assertTrue("follows back left", cameraX() < right);
        Play.goTo(emu, 53);
        standAt(1000);
        // posY is set to 100 pixels (shifted by 7) and cameraY is reset to 24. After 2.5 s the
        // camera must have followed down to maxScrollY - 320.
        emu.set(hero(), "posY", Integer.valueOf(100 << 7));
        emu.setStat("Game", "cameraY", Integer.valueOf(24));
        Emu.sleep(2500);
        assertEquals("follows the fall to the bottom", Emu.num(emu.stat("Game", "maxScrollY")) - 320, Emu.num(emu.stat("Game", "cameraY")));
    }

    @Test
    public void gatesLeadToThePreviousAndNextStageAndBackToTown() throws Exception {
        Play.newGame(emu);
        Play.goTo(emu, 7);
        walkIntoGateAndConfirm(0, Emu.LEFT, 6);
        // Gate 0 from map 7 puts the hero at 27 * 24 = 648 on map 6. Gate 1 back puts him at 3 *
        // 24 = 72 on map 7.
        assertEquals("at the next gate of the previous map", 27 * 24, heroX());
        assertEquals("camera clamped to the map's end", Emu.num(emu.stat("Game", "maxScrollX")) - 240, cameraX());
        walkIntoGateAndConfirm(1, Emu.RIGHT, 7);
        assertEquals("by the previous gate of the next map", 3 * 24, heroX());
        Play.goTo(emu, 6);
        standAt(100);
        walkIntoGate(3, Emu.LEFT);
        int logStart = Emu.log().length();
        // hitFlash is set before the town gate so the test can see it cleared after the map
        // change. The log from logStart on is then searched for a NullPointerException.
        emu.set(hero(), "hitFlash", Boolean.TRUE);
        emu.press('5');
        Play.waitForPlay(emu, 53);
        assertEquals("at the town entry", 610, heroX());
        emu.nextFrames();
        assertEquals("a blow's flash ends with the map change", Boolean.FALSE, emu.get(hero(), "hitFlash"));
        assertFalse("paint throws no null pointer in town", Emu.log().substring(logStart).contains("NullPointerException"));
    }
    @Test
    public void musicFollowsTheScreenAndStaysOffWithTheSoundOff() throws Exception {
        assertTrue("title music on the title", playing(emu.stat("Game", "music")));
        Play.newGame(emu);
        assertFalse(playing(emu.stat("Game", "music")));
        assertTrue("map music in play", playing(emu.stat("Game", "bgMusic")));
        // This key path from play opens the menu, turns the sound off and returns with '5'. Map
        // music must then stay off here and on the next map.
        emu.press(Emu.SOFT_RIGHT);
        emu.press(Emu.RIGHT);
        emu.press(Emu.DOWN);
        emu.press(Emu.LEFT);
        emu.press('5');
        assertEquals("back in play", 1, Play.mode(emu));
        assertFalse("sound off: no map music", playing(emu.stat("Game", "bgMusic")));
        Play.goTo(emu, 53);
        assertFalse("nor on the next map", playing(emu.stat("Game", "bgMusic")));
    }
    @Test
    public void questNpcsStandOnTheirMapsOnlyWhileTheStoryIsThere() throws Throwable {
        Play.newGame(emu);
        inGame("quest1UnderWay");
        Play.goTo(emu, 15);
        assertTrue("Su Xiaoxiao waits at the end of place 1" + npcs(), npcs().contains(" 13 "));
        inGame("quest7Done");
        Play.goTo(emu, 36);
        assertTrue("both wait on map 36 after quest 7" + npcs(), npcs().contains(" 11 ") && npcs().contains(" 13 "));
        inGame("quest8UnderWay");
        Play.goTo(emu, 35);
        Play.goTo(emu, 36);
        // With no NPC on the map, npcs() gives a single space.
        assertEquals("gone once quest 8 is under way", " ", npcs());
    }

    public static void quest1UnderWay() {
        QuestManager.quests[1].status = 3;
    }

    public static void quest7Done() {
        QuestManager.quests[7].status = 4;
    }

    public static void quest8UnderWay() {
        QuestManager.quests[8].status = 3;
    }
}
