/*
 * Boots GameMIDlet in MicroEmulator with a no-UI display and gives tests key presses, polling
 * waits and reflective access to game fields, methods and the screen image. The first Emu swaps
 * System.out and System.err for Tee streams, so all printed output also collects in LOG for log
 * checks and timeout messages. Game classes come from the emulator's MIDlet class loader, so every
 * lookup goes through gameClass or a live object's class, never the test's own copies. waitFor
 * polls a Check every 50 ms, and startToTitle and nextFrames build on it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real GameMIDlet in MicroEmulator without a window, the way its Headless runner does:
 * a 240x320 device, memory record stores, game classes loaded by the emulator's MIDlet class loader.
 * A test presses keys as a player does, then reads the screen, the log and the game's own state.
 */
final class Emu {
    /**
     * The negative values are the device key codes passed to keyPressed; STAR and POUND are the
     * character codes of '*' and '#'.
     */
    static final int LEFT = -3, UP = -1, RIGHT = -4, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    /**
     * LOG is static and never cleared, so log() also holds output from earlier tests in the same
     * JVM.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static PrintStream realOut;

    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final MIDlet midlet;

    private Emu() throws Exception {
        // Streams are wrapped only for the first Emu, so Tees never stack on one another.
        if (realOut == null) {
            realOut = System.out;
            System.setOut(new PrintStream(new Tee(realOut), true, "UTF-8"));
            System.setErr(new PrintStream(new Tee(System.err), true, "UTF-8"));
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are looked up through the current MIDlet's class, so they come through
                // the emulator's class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // Record stores are kept in memory, and the test classes share the game's class path,
        // which lets run load a test class beside the game classes.
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", new File("target/classes").getAbsolutePath(),
                "--appclasspath", new File("target/test-classes").getAbsolutePath(), "GameMIDlet"}));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        // The MIDlet is read back only after initMIDlet has started it.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and waits until the title menu is up. */
    static Emu startToTitle() throws Exception {
        Emu emu = new Emu();
        emu.waitFor("title menu", new Check() {
            // The title menu counts as ready when the current screen is archiveScreen and its
            // state is 1, with up to 20 seconds allowed.
            public boolean ok(Emu e) throws Exception { return e.screenIs("archiveScreen") && e.num(e.field("ArchiveScreen", "state", e.canvasField("archiveScreen"))) == 1; }
        }, 20000);
        return emu;
    }

    interface Check { boolean ok(Emu e) throws Exception; }

    void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok(this)) return;
            } catch (Exception e) {
                // An exception means the state cannot be read yet; it counts as not ready and is
                // kept for the timeout message.
                last = e;
            }
            Thread.sleep(50);
        }
        // An AssertionError lets JUnit report the timeout as a test failure, with the last 3000
        // characters of output.
        throw new AssertionError("timed out waiting for " + what + (last == null ? "" : ": " + last) + "\nlog tail:\n" + logTail());
    }

    /** Waits until the frame that is running now, and the next one, have ended. */
    void nextFrames() throws Exception {
        final int start = num(stat("Game", "frameCount"));
        waitFor("two frames", new Check() {
            // If frameCount reads 40 at the call, this returns once it reaches 42, within 3
            // seconds.
            public boolean ok(Emu e) throws Exception { return num(e.stat("Game", "frameCount")) - start >= 2; }
        }, 3000);
    }

    /** Presses and releases one key, holding it for two frames. */
    void press(int key) throws Exception {
        // With the waits inside hold, one press takes about 320 ms.
        hold(key, 160);
        Thread.sleep(60);
    }

    void hold(int key, long millis) throws Exception {
        // Keys go through this MIDlet's DisplayAccess, the same path the device uses for key
        // events.
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    static void sleep(long millis) throws InterruptedException { Thread.sleep(millis); }

    MIDlet midlet() { return midlet; }

    boolean running() { return MIDletBridge.getCurrentMIDlet() == midlet; }

    Class gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A field of a game object, or a static one when target is null. */
    Object field(String cls, String name, Object target) throws Exception {
        // findField also searches superclasses, and setAccessible lets private fields be read.
        Field f = findField(gameClass(cls), name);
        f.setAccessible(true);
        return f.get(target);
    }

    Object stat(String cls, String name) throws Exception { return field(cls, name, null); }

    void setStat(String cls, String name, Object value) throws Exception {
        Field f = findField(gameClass(cls), name);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object get(Object target, String name) throws Exception {
        Field f = findField(target.getClass(), name);
        f.setAccessible(true);
        return f.get(target);
    }

    void set(Object target, String name, Object value) throws Exception {
        Field f = findField(target.getClass(), name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Runs a static no-argument method of a test class loaded by the game's class loader, so that
     * its code works on the emulator's copies of the game classes. Its assertion errors pass through.
     */
    Object run(String cls, String method) throws Throwable {
        try {
            // getMethod finds only public methods, so a method run through inGame must be public.
            return gameClass(cls).getMethod(method, new Class[0]).invoke(null, new Object[0]);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The cause is rethrown unwrapped, so a failed assertion inside the game is reported
            // as itself.
            throw e.getCause();
        }
    }

    Object call(Object target, String cls, String name, Object[] args) throws Exception {
        // A non-null target uses its runtime class and ignores cls. The first method that matches
        // the name and argument count wins, so overloads of the same arity are not told apart.
        Class c = target != null ? target.getClass() : gameClass(cls);
        for (; c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    return ms[i].invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field findField(Class c, String name) throws NoSuchFieldException {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    Object canvas() throws Exception { return get(midlet, "canvas"); }

    Object canvasField(String name) throws Exception { return get(canvas(), name); }

    /** True when the canvas's current screen is the one held in the named GameCanvas field. */
    boolean screenIs(String canvasFieldName) throws Exception {
        // Screens are compared by identity, not by equals.
        return canvasField("currentScreen") == canvasField(canvasFieldName);
    }

    /**
     * Any numeric wrapper works, such as a byte or short field.
     */
    static int num(Object o) { return ((Number) o).intValue(); }

    BufferedImage screen() {
        // The display image is expected to be a J2SEMutableImage, as the J2SE device supplies.
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    void saveScreen(String file) throws Exception {
        new File("target").mkdirs();
        javax.imageio.ImageIO.write(screen(), "png", new File("target/" + file));
    }

    static String log() {
        try {
            return LOG.toString("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static String logTail() {
        String s = log();
        return s.length() > 3000 ? s.substring(s.length() - 3000) : s;
    }

    void close() {
        try {
            // Any throwable is swallowed, so that tearing down cannot hide the test's own failure.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable e) {
            // already gone
        }
    }

    private static final class Tee extends java.io.OutputStream {
        private final PrintStream out;
        Tee(PrintStream out) { this.out = out; }
        public void write(int b) {
            out.write(b);
            // Writes to LOG are synchronized because the Tees on out and err can be called from
            // different threads.
            synchronized (LOG) { LOG.write(b); }
        }
        public void write(byte[] b, int off, int len) {
            out.write(b, off, len);
            synchronized (LOG) { LOG.write(b, off, len); }
        }
    }
}
