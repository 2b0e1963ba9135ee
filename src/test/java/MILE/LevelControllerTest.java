package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Game 1 (LevelController, level 0): from the menu to a lost life, a game over and a win. */
public class LevelControllerTest {
    // the key that strikes each path: 3, 1, 9, 7 and Up for the two paths from the top
    static final int[] KEYS = {'3', '1', '9', '7', Phone.UP, Phone.UP};

    @Test
    public void playsFromTheMenuToALostLifeAGameOverAndAWinThatSavesAndContinues() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // Play, New game (no save yet, so no warning), the first difficulty and its description
        Phone.press(Phone.FIRE);
        Phone.waitState(79);
        Phone.press(Phone.FIRE);
        Phone.waitState(80);
        Phone.press(Phone.FIRE);
        Phone.waitState(56);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);

        // title, loading bar, play; nothing is struck, so the objects get through
        startPlay();
        Phone.waitFor("a lost life", () -> LevelController.lives == 2);
        assertEquals(18, GameFlow.currentState);
        Phone.waitState(20);
        assertEquals(0, LevelController.lives);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);

        // again, striking each object as it comes
        startPlay();
        strikeUntil(19);
        assertEquals(3, LevelController.lives);
        assertFalse(GameFlow.levelCompleted[0]);
        Phone.press(Phone.FIRE);
        // the win unlocks the Stage game and goes on to its title
        Phone.waitState(31);
        assertTrue(GameFlow.levelUnlocked[1]);
        assertTrue(GameFlow.levelCompleted[0]);
        // it was saved: the record store gives the unlock back
        Phone.assertSavedUnlock(1);
        // main menu, Play, Continue: the Stage game's title
        Phone.continueFromTitle(31);

        // practice (level select) ends only by losing; a score that ranks asks for initials and
        // shows this game's table
        GameFlow.scoreValues[0][2] = 0;
        Phone.toLevelSelect();
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        assertTrue(LevelController.endless);
        startPlay();
        Phone.waitState(20);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the initials", () -> LevelController.pendingChoice == 2);
        Phone.press(Phone.FIRE);
        Phone.waitState(39);
        assertEquals("AAA", GameFlow.scoreNames[0][2]);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
    }

    /** From the title: the loading bar, then play once the intro text is confirmed. */
    static void startPlay() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitState(17);
        Phone.waitState(18);
        for (int i = 0; i < 100 && LevelController.introActive; i++) {
            Phone.press(Phone.FIRE);
        }
        assertFalse(LevelController.introActive);
    }

    /** Holds the key of the object nearest to the player until it is struck, up to the state. */
    static void strikeUntil(int state) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        int path = -1, slot = -1;
        while (GameFlow.currentState != state) {
            if (System.currentTimeMillis() > end) {
                fail("no state " + state + " while striking, in state " + GameFlow.currentState);
            }
            int[][][] e = LevelController.enemies;
            if (path >= 0 && (e[path][slot][0] == -1 || e[path][slot][2] != 0)) {
                Graphics.canvas.keyReleased(KEYS[path]);
                path = -1;
            }
            if (path < 0) {
                int best = 20;
                for (int i = 0; i < e.length; i++) {
                    for (int j = 0; j < e[i].length; j++) {
                        if (e[i][j][0] != -1 && e[i][j][2] == 0 && e[i][j][1] >= best) {
                            best = e[i][j][1];
                            path = i;
                            slot = j;
                        }
                    }
                }
                if (path >= 0) {
                    Graphics.canvas.keyPressed(KEYS[path]);
                }
            }
            Thread.sleep(10);
        }
        if (path >= 0) {
            Graphics.canvas.keyReleased(KEYS[path]);
        }
    }
}
