package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * New game and difficulty, winning a game, save and load, continue, level select,
 * practice high score, high-score table, the new-game warning, campaign end.
 */
public class ProgressTest {
    static final boolean[] FIRST_ONLY = {true, false, false, false, false};

    /** What a restart does with the progress: the defaults, then the program's own load. */
    static void reload() {
        GameFlow.levelUnlocked = FIRST_ONLY.clone();
        GameFlow.levelCompleted = new boolean[5];
        GameFlow.scaleMode = 0;
        GameFlow.scoreNames[0][0] = "";
        Graphics.loadData(GameFlow.recordStoreName);
    }

    /** Fire on a text screen once its text is laid out. */
    static void confirmText() throws Exception {
        Phone.waitText();
        Phone.press(Phone.FIRE);
    }

    @Test
    public void campaignPracticeAndScoresAreSavedAndLoaded() throws Exception {
        Phone.start();
        Phone.toMainMenu();

        // no save yet: Play offers only New game, which goes straight to the difficulties
        Phone.press(Phone.FIRE);
        Phone.waitState(79);
        Phone.frames(2);
        assertEquals(1, GameFlow.menuSelection);
        Phone.press(Phone.FIRE);
        Phone.waitState(80);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(57);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        assertEquals(1, GameFlow.scaleMode);

        // the first game, won: the second one opens, and that is saved
        Phone.press(Phone.FIRE);
        Phone.waitState(18);
        confirmText();
        LevelController.enemiesRemaining = 0;
        Phone.waitState(19);
        confirmText();
        Phone.waitState(31);
        reload();
        assertArrayEquals(new boolean[] {true, true, false, false, false}, GameFlow.levelUnlocked);
        assertArrayEquals(FIRST_ONLY, GameFlow.levelCompleted);
        assertEquals(1, GameFlow.scaleMode);

        // Continue starts the second game
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(71);
        Phone.press(Phone.FIRE);
        Phone.waitState(79);
        Phone.frames(2);
        assertEquals(0, GameFlow.menuSelection);
        Phone.press(Phone.FIRE);
        Phone.waitState(31);
        // level select: the second game is not completed and cannot be chosen; the first is
        Phone.toLevelSelect();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(77, GameFlow.currentState);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        assertTrue(LevelController.endless);

        // practice, lost with a ranking score: initials B C Z, saved in the game's table
        Phone.press(Phone.FIRE);
        Phone.waitState(18);
        confirmText();
        LevelController.score = 200000;
        LevelController.lives = 1;
        Phone.waitState(20);
        confirmText();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(39);
        reload();
        assertEquals("BCZ", GameFlow.scoreNames[0][0]);
        assertEquals(200000, GameFlow.scoreValues[0][0]);
        assertEquals("HKP", GameFlow.scoreNames[0][1]);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(71);

        // the high-score table: Left and Right choose the game
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(78);
        Phone.press(Phone.LEFT);
        assertEquals(4, GameFlow.menuSelection);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(71);

        // with a save, New game warns first; the right soft key cancels, Fire goes on
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(79);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(37);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(79);
        Phone.press(Phone.FIRE);
        Phone.waitState(37);
        Phone.press(Phone.FIRE);
        Phone.waitState(80);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(71);

        // campaign end as the last game leaves it (59 under 44): the difficulty rises, the
        // unlocks reset, it is saved and the first game starts again
        GameFlow.levelUnlocked = new boolean[] {true, true, true, true, true};
        GameFlow.setState(59);
        GameFlow.setState(44);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.waitState(59);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        reload();
        assertEquals(2, GameFlow.scaleMode);
        assertArrayEquals(FIRST_ONLY, GameFlow.levelUnlocked);

        // a record with another layout is not read: the progress stays as it is
        GameFlow.loadGameData(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 1})));
        assertArrayEquals(FIRST_ONLY, GameFlow.levelCompleted);
    }
}
