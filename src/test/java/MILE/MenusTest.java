package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splashes, language, sound, main menu, help and about, options, pause, exit. */
public class MenusTest {
    @Test
    public void menusInFrenchFromTheSplashesToExit() throws Exception {
        Phone.start();
        Phone.waitState(1);
        // three splashes, each skipped by a key
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameFlow.currentState);
        Phone.press(Phone.FIRE);
        Phone.waitState(61);

        // French: every text is then read from /d4.fr and /dl4.fr
        Phone.press(Phone.DOWN);
        assertEquals("FRANCAIS", GameFlow.languageNames[GameFlow.languageIndex]);
        Phone.press(Phone.FIRE);
        Phone.waitState(70);
        assertArrayEquals(GameFlow.loadTextTable(null, "/d4.fr"), GameFlow.textTable);
        assertArrayEquals(GameFlow.loadTextTable(null, "/dl4.fr")[1], GameFlow.dialogText[1]);

        // sound question: off at first, Right chooses on, Fire starts the menu music
        Phone.frames(2);
        assertEquals(0, GameFlow.menuSelection);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(71);
        assertTrue(Graphics.musicOn);

        // help (item 3): Down and Up turn its pages, the right soft key goes back
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(100);
        Phone.waitText();
        Phone.hold(Phone.DOWN, 120);
        Phone.frames(2);
        assertTrue(GameFlow.pageIndex > 0);
        Phone.hold(Phone.UP, 1000);
        Phone.frames(2);
        assertEquals(0, GameFlow.pageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(71);

        // about (item 4) shows the version
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(101);
        assertTrue(GameFlow.dialogText[0][0].contains(GameFlow.textTable[110][0] + "1.0.14"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(71);

        // options (item 5) → sound: Right switches the music off at once
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(73);
        Phone.press(Phone.FIRE);
        Phone.waitState(83);
        Phone.frames(2);
        assertEquals(1, GameFlow.menuSelection);
        Phone.press(Phone.RIGHT);
        assertFalse(Graphics.musicOn);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(71);

        // play → new game → easy → the first game, past its intro text
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, GameFlow.menuSelection);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(80);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        Phone.press(Phone.FIRE);
        Phone.waitState(18);
        Phone.waitText();
        Phone.press(Phone.FIRE);
        assertFalse(LevelController.introActive);
        Phone.frames(40);

        // pause: the game stands still behind the menu, Continue returns to it as it was
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(74);
        String paused = java.util.Arrays.deepToString(LevelController.enemies);
        int spawnTick = LevelController.spawnTick;
        Phone.frames(10);
        assertEquals(paused, java.util.Arrays.deepToString(LevelController.enemies));
        assertEquals(spawnTick, LevelController.spawnTick);
        Phone.press(Phone.FIRE);
        Phone.waitState(18);
        assertFalse(LevelController.introActive);

        // an interruption of the phone during play opens the pause menu too
        Graphics.canvas.hideNotify();
        Phone.waitState(74);
        Graphics.canvas.showNotify();

        // sound in the pause menu, then main menu → yes leaves the game
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(82);
        Phone.press(Phone.RIGHT);
        assertTrue(Graphics.musicOn);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(74);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(75);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(71);

        // exit: the right soft key asks, yes closes the MIDlet
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(72);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to close",
                () -> org.microemu.MIDletBridge.getCurrentMIDlet() != MILEENTRY.midlet);
    }
}
