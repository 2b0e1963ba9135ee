package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in MicroEmulator with no window, one program per test class (each class gets
 * its own JVM), and presses its keys as the phone sends them.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the program with an empty record store, or with the JAD given. */
    static void start(String... jad) throws Exception {
        String[] args = {"--rms", "memory", "--appclassloader", "system", jad.length > 0 ? jad[0] : "MILE.MILEENTRY"};
        org.microemu.app.Headless.main(args);
        waitFor("the engine", () -> Graphics.canvas != null && GameFlow.currentState != 0);
    }

    /**
     * Starts the program with these application properties ("Name: value" lines), written to a
     * JAD in a temporary folder and given to MicroEmulator with --propertiesjad.
     */
    static void startWith(String... properties) throws Exception {
        java.io.File jad = java.io.File.createTempFile("mile", ".jad");
        jad.deleteOnExit();
        java.io.PrintWriter out = new java.io.PrintWriter(jad, "UTF-8");
        out.println("MIDlet-Name: MILE");
        out.println("MIDlet-Vendor: MILE");
        out.println("MIDlet-Version: 1.0.14");
        out.println("MIDlet-1: MILE, , MILE.MILEENTRY");
        for (String p : properties) {
            out.println(p);
        }
        out.close();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MILE.MILEENTRY",
                "--propertiesjad", jad.getPath()});
        waitFor("the engine", () -> Graphics.canvas != null && GameFlow.currentState != 0);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + GameFlow.currentState);
            }
            Thread.sleep(10);
        }
    }

    static void waitState(int state) throws InterruptedException {
        waitFor("state " + state, () -> GameFlow.currentState == state);
    }

    /** Presses and releases a key, then lets the program run two frames. */
    static void press(int keyCode) throws InterruptedException {
        Graphics.canvas.keyPressed(keyCode);
        Graphics.canvas.keyReleased(keyCode);
        frames(3);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * Graphics.FRAME_MILLIS + 20);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, int millis) throws InterruptedException {
        Graphics.canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        Graphics.canvas.keyReleased(keyCode);
    }

    /** Waits until the text of the screen is laid out: keys are ignored until then. */
    static void waitText() throws InterruptedException {
        waitFor("the text", () -> !GameFlow.measuring && !GameFlow.layoutActive);
        frames(1);
    }

    /** From the start: past the splashes, English, sound off, to the main menu. */
    static void toMainMenu() throws Exception {
        waitState(1);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitState(61);
        press(FIRE);
        waitState(70);
        press(FIRE);
        waitState(71);
        assertEquals("ENGLISH", GameFlow.languageNames[GameFlow.languageIndex]);
    }

    /**
     * From the main menu: a new game by keys, back to the menu, then Continue with the level
     * unlocked, to the level's title state.
     */
    static void continueToLevel(int level, int title) throws Exception {
        press(FIRE);
        waitState(79);
        press(FIRE);
        waitState(80);
        press(FIRE);
        waitState(56);
        press(FIRE);
        waitState(16);
        GameFlow.levelUnlocked[level] = true;
        continueFromTitle(title);
    }

    /** From a game's title: back to the main menu, then Play, Continue, to the title state given. */
    static void continueFromTitle(int title) throws Exception {
        press(RIGHT_SOFT);
        waitState(71);
        press(FIRE);
        waitState(79);
        press(FIRE);
        waitState(title);
    }

    /** From a game's title: back to the main menu, then to level select. */
    static void toLevelSelect() throws Exception {
        press(RIGHT_SOFT);
        waitState(71);
        press(RIGHT);
        press(FIRE);
        waitState(77);
    }

    /** The record store gives back the unlock of the level after the program cleared it. */
    static void assertSavedUnlock(int level) {
        GameFlow.levelUnlocked[level] = false;
        Graphics.loadData(GameFlow.recordStoreName);
        org.junit.Assert.assertTrue("level " + level + " unlocked in the save", GameFlow.levelUnlocked[level]);
    }
}
