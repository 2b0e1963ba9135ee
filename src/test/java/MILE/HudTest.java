package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 3, the magnifier pairs (Hud), in story mode: play, a stage, a time-up, a retry, the end. */
public class HudTest {
    @Test
    public void matchesPairsRunsOutOfTimeRetriesAndFinishes() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        GameFlow.levelUnlocked[2] = true; // as loaded from a save that has reached game 3
        GameFlow.menuTable[8][0][2] = 0;
        Phone.press(Phone.FIRE); // PLAY
        Phone.waitState(79);
        Phone.press(Phone.FIRE); // CONTINUE
        Phone.waitState(15);
        GameFlow.scoreValues[2][2] = 0; // a table whose last place any score reaches
        startFromTitle();

        // stage 1: two pairs; a match empties both cells, the last one ends the stage and scores
        int[][] pair = findPair(-1);
        pick(pair[0]);
        pick(pair[1]);
        assertEquals(1, Hud.matchCount);
        assertEquals(1, Hud.pairsLeft);
        assertEquals(1, Hud.board[pair[0][1]][pair[0][0]]);
        assertEquals(1, Hud.board[pair[1][1]][pair[1][0]]);
        pair = findPair(-1);
        pick(pair[0]);
        pick(pair[1]);
        Phone.waitState(12);
        assertTrue(Hud.score > 0);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        assertEquals(2, Hud.stage);

        // stage 2: a mismatch puts the first piece back and costs 5 s; then the clock runs out
        int[][] a = findPair(-1);
        int[][] b = findPair(Hud.board[a[0][1]][a[0][0]] >> 5);
        short first = Hud.board[a[0][1]][a[0][0]];
        pick(a[0]);
        pick(b[0]);
        assertEquals(first, Hud.board[a[0][1]][a[0][0]]);
        assertEquals(5, Hud.timePenalty);
        Phone.waitFor("the clock to run low", () -> Hud.remainingSeconds <= 8);
        Phone.waitState(11);
        long timeUp = System.currentTimeMillis();
        Phone.waitFor("the time-up text to pass", () -> Hud.startMillis > timeUp - 1000
                && System.currentTimeMillis() - Hud.startMillis > 5000 + 2 * Graphics.FRAME_MILLIS);
        Phone.press(Phone.FIRE);
        Phone.waitState(15); // the title again, not a dead screen, even with a score that ranks

        // retry from stage 1; a stage 6 won (here with stage 1's pairs) completes the game
        startFromTitle();
        assertEquals(1, Hud.stage);
        assertEquals(0, Hud.score);
        Hud.stage = 6;
        for (int i = 0; i < 2; i++) {
            pair = findPair(-1);
            pick(pair[0]);
            pick(pair[1]);
        }
        Phone.waitState(12);
        Phone.press(Phone.FIRE);
        Phone.waitState(46); // the next game's title
        assertTrue(GameFlow.levelCompleted[2]);
        Phone.assertSavedUnlock(3);

        // practice: a time-up with a ranking score, initials, the score table, back to the title
        Phone.toLevelSelect();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(15);
        startFromTitle();
        assertTrue(Hud.randomMode);
        a = findPair(-1);
        b = findPair(Hud.board[a[0][1]][a[0][0]] >> 5);
        for (int i = 0; i < 2; i++) { // two mismatches: the clock runs out 10 s sooner
            pick(a[0]);
            pick(b[0]);
        }
        Phone.waitState(11);
        long practiceUp = System.currentTimeMillis();
        Phone.waitFor("the time-up text to pass", () -> Hud.startMillis > practiceUp - 1000
                && System.currentTimeMillis() - Hud.startMillis > 5000 + 2 * Graphics.FRAME_MILLIS);
        Phone.press(Phone.FIRE); // results
        Phone.waitFor("initials", () -> Hud.rankSlot == 2);
        Phone.press(Phone.FIRE); // AAA
        Phone.waitState(41);
        assertEquals("AAA", GameFlow.scoreNames[2][2]);
        Phone.press(Phone.FIRE);
        Phone.waitState(15);
    }

    /** Title, loading, then the intro dialog of play is closed. */
    static void startFromTitle() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        long end = System.currentTimeMillis() + 20000;
        while (Hud.introActive) { // Fire closes the intro once it is laid out
            assertTrue("the intro closes", System.currentTimeMillis() < end);
            Phone.press(Phone.FIRE);
        }
    }

    /** Two cells {col,row} holding pieces of one type, other than the type given. */
    static int[][] findPair(int notType) {
        for (int r1 = 3; r1 <= 6; r1++) {
            for (int c1 = 3; c1 <= 6; c1++) {
                for (int r2 = 3; r2 <= 6; r2++) {
                    for (int c2 = 3; c2 <= 6; c2++) {
                        int t1 = Hud.board[r1][c1], t2 = Hud.board[r2][c2];
                        if ((r1 != r2 || c1 != c2) && (t1 & 0xf) >= 2 && (t1 & 0xf) <= 4 && (t2 & 0xf) >= 2
                                && (t2 & 0xf) <= 4 && t1 >> 5 == t2 >> 5 && t1 >> 5 != notType) {
                            return new int[][] {{c1, r1}, {c2, r2}};
                        }
                    }
                }
            }
        }
        throw new AssertionError("no pair on the board");
    }

    /** Moves the cursor to the cell (left/right with the arrows, up/down with 2/8) and presses Fire. */
    static void pick(int[] cell) throws Exception {
        while (Hud.cursorCol != cell[0] || Hud.cursorRow != cell[1]) {
            int dc = Integer.signum(cell[0] - Hud.cursorCol);
            int dr = dc != 0 ? 0 : Integer.signum(cell[1] - Hud.cursorRow);
            int key = dc > 0 ? Phone.RIGHT : dc < 0 ? Phone.LEFT : dr > 0 ? '8' : '2';
            int col = Hud.cursorCol + dc, row = Hud.cursorRow + dr;
            Phone.waitFor("the cursor to rest", () -> !Hud.slideActive && !Hud.bannerActive);
            Phone.hold(key, 2 * Graphics.FRAME_MILLIS);
            Phone.waitFor("the cursor at " + col + "," + row,
                    () -> !Hud.slideActive && Hud.cursorCol == col && Hud.cursorRow == row);
        }
        Phone.press(Phone.FIRE);
    }
}
