package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The lamp game (level 3) from its title to a game over and to a win, played with keys 1-9. */
public class PuzzleScreenTest {
    /** Waits for the hints, then taps the wanted cells (or the first losing cell) with keys 1-9. */
    static void playRound(boolean win) throws Exception {
        Phone.waitFor("the hints", () -> PuzzleScreen.state == 9);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> PuzzleScreen.state == 4);
        int zeros = PuzzleScreen.zeroTarget;
        int threes = PuzzleScreen.threeTarget;
        for (int cell = 0; cell < 9; cell++) {
            int type = PuzzleScreen.cellTypes[cell];
            boolean tap = win ? (type == 0 && zeros-- > 0) || (type == 3 && threes-- > 0) : type == 1;
            if (tap) {
                Phone.press('1' + cell);
                if (!win) {
                    break;
                }
            }
        }
        Phone.waitFor("the wait after play", () -> PuzzleScreen.state == 5 || PuzzleScreen.state == 8);
        if (PuzzleScreen.state == 5) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the result", () -> PuzzleScreen.state == 7 || GameFlow.currentState == 50);
        Phone.frames(2);
    }

    @Test
    public void playsFromTheTitleToAWinAndToAGameOver() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.continueToLevel(3, 46);

        // a right tap scores; winning every round of difficulty 0 saves and opens the next game's
        // title
        Phone.press(Phone.FIRE);
        Phone.waitState(47);
        Phone.waitText();
        Phone.press(Phone.FIRE);
        playRound(true);
        assertTrue(PuzzleScreen.score > 0);
        assertEquals("round won", GameFlow.textTable[99][0], GameFlow.dialogText[34][1]);
        while (GameFlow.currentState != 50) {
            Phone.press(Phone.FIRE);
            playRound(true);
        }
        assertEquals(3, PuzzleScreen.lives);
        Phone.press(Phone.FIRE);
        Phone.waitState(51);
        RecordStore store = RecordStore.openRecordStore(GameFlow.recordStoreName, false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.readInt();
        boolean[] flags = new boolean[10];
        for (int i = 0; i < 10; i++) {
            flags[i] = saved.readBoolean();
        }
        assertTrue("level 4 unlocked in the save", flags[4]);
        assertTrue("level 3 completed in the save", flags[8]);

        // after a won first round (the second has a losing cell), a wrong tap costs a life; the
        // third one ends the game, and OK returns to the title
        GameFlow.levelUnlocked[4] = false;
        Phone.continueFromTitle(46);
        Phone.press(Phone.FIRE);
        Phone.waitState(47);
        Phone.waitText();
        Phone.press(Phone.FIRE);
        playRound(true);
        for (int lives = 2; lives >= 0; lives--) {
            Phone.press(Phone.FIRE);
            playRound(false);
            assertEquals(lives, PuzzleScreen.lives);
            assertEquals("round lost", GameFlow.textTable[101][0], GameFlow.dialogText[34][1]);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(49);
        Phone.press(Phone.FIRE);
        Phone.waitState(46);
    }
}
