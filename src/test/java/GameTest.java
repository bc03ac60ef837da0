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
        emu = Emu.startToTitle();
    }

    @After
    public void stopGame() {
        emu.close();
    }

    protected void inGame(String method) throws Throwable {
        emu.run(getClass().getName(), method);
    }
}
