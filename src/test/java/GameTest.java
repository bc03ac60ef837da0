import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests: each test starts the real GameMIDlet in the emulator and plays from the title
 * menu. inGame runs a static method of the test class on the emulator's copies of the game classes,
 * so rule checks can call the game's code directly, loaded the way the emulator loads it.
 */
public abstract class GameTest {
    protected Emu emu;

    @Before
    public void startGame() throws Exception {
        // Every test starts a fresh emulator at the title menu, and stopGame ends it.
        emu = Emu.startToTitle();
    }

    @After
    public void stopGame() {
        emu.close();
    }

    protected void inGame(String method) throws Throwable {
        // getClass() is the concrete test class, so its own static methods run on the emulator's
        // copies of the game classes.
        emu.run(getClass().getName(), method);
    }

    protected Object hero() throws Exception {
        return emu.stat("Game", "hero");
    }

    protected Object screen() throws Exception {
        return emu.canvasField("gameScreen");
    }

    protected int num(Object o, String field) throws Exception {
        return Emu.num(emu.get(o, field));
    }

    /** The hero's x in pixels. */
    protected int heroX() throws Exception {
        // posX has seven fraction bits: 3840 >> 7 = 30 px.
        return num(hero(), "posX") >> 7;
    }

    /** A field of the menus (MenuPanel, Game.player). */
    protected int panel(String field) throws Exception {
        return Emu.num(emu.get(emu.stat("Game", "player"), field));
    }

    /** The message that the menus show. */
    protected Object message() throws Exception {
        return emu.get(emu.stat("Game", "player"), "message");
    }

    /** " 10 11 ...": the ranks of the NPCs standing on the map. */
    protected String npcs() throws Exception {
        StringBuffer sb = new StringBuffer(" ");
        Object[] drops = (Object[]) emu.stat("Game", "drops");
        for (int i = 0; i < drops.length; i++) {
            // Null entries count as rank 0, and only ranks 10 to 18 are listed.
            int rank = drops[i] == null ? 0 : Emu.num(emu.get(drops[i], "rank"));
            if (rank >= 10 && rank <= 18) sb.append(rank).append(' ');
        }
        return sb.toString();
    }

    /** In game: the map's boss 92 is left with 1 hp and the hero stands just before it, facing it. */
    public static void weakenTheBoss() {
        for (int i = 0; i < Game.creatures.length; i++) {
            Creature c = Game.creatures[i];
            if (c != null && c.type == 92) {
                c.hp = 1;
                // Thirty pixels to the boss's left, with facing 0 taken here as facing it.
                Game.hero.posX = c.posX - Game.toFixed(30);
                Game.hero.facing = 0;
                return;
            }
        }
        // Fails when no creature of type 92 is on the current map.
        throw new AssertionError("no boss 92 on map " + Game.currentMap);
    }
}
