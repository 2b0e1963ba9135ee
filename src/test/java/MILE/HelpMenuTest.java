package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The lane game (level 4) from its title to a game over and to the thief, then a practice game over
 * with initials. The test reads the lanes and objects from the game's own fields, predicts where
 * they move, and presses a key for one frame at a time.
 */
public class HelpMenuTest {
    /** Waits until the next play frame has run. */
    static void nextFrame() throws InterruptedException {
        int timer = HelpMenu.blinkTimer;
        Phone.waitFor("a play frame", () -> HelpMenu.blinkTimer != timer || GameFlow.currentState != 52);
        Thread.sleep(8);
    }

    /** Holds the key during the next play frame only. */
    static void tap(int keyCode) throws InterruptedException {
        Graphics.canvas.keyPressed(keyCode);
        nextFrame();
        Graphics.canvas.keyReleased(keyCode);
    }

    static int lane() {
        return (HelpMenu.playerY + 21) / 32;
    }

    static boolean water(int row) {
        int tile = HelpMenu.laneMap[HelpMenu.level][row];
        return tile == 7 || tile == 8;
    }

    /** The object's x after k more frames, as updateObjects moves it. */
    static int xAfter(short[] o, int k) {
        int x = o[2];
        int speed = HelpMenu.adjustSpeed(o[1]);
        for (int i = 0; i < k; i++) {
            if (o[4] == 1) {
                x -= speed;
                if (x < -128) {
                    x += 352;
                }
            } else if ((x += speed) > 288) {
                x -= 352;
            }
        }
        return x;
    }

    /** Whether a traffic object of the lane comes within 6 px of the player's box in frames from..to. */
    static boolean traffic(int row, int px, int from, int to) {
        for (short[] o : HelpMenu.objects[HelpMenu.level - 1]) {
            if (o[3] / 2 == row && o[0] >= 1 && o[0] <= 3) {
                int half = o[0] == 3 ? 14 : 22;
                for (int k = from; k <= to; k++) {
                    int x = xAfter(o, k);
                    if (x - half < px + 13 && x + half > px - 13) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether a log of the lane is under the player (findLog's box) after frames from..to. */
    static boolean log(int row, int px, int from, int to) {
        for (short[] o : HelpMenu.objects[HelpMenu.level - 1]) {
            boolean under = o[3] / 2 == row && o[0] == 0;
            for (int k = from; under && k <= to; k++) {
                int left = xAfter(o, k) - (o[4] == -1 ? 27 : 0);
                under = left < px + 1 && left + 28 > px - 1;
            }
            if (under) {
                return true;
            }
        }
        return false;
    }

    /** The player's x in the next frame: a rider moves with the log. */
    static int nextX() {
        int px = HelpMenu.playerX;
        if (HelpMenu.playerState == 8) {
            short[] o = HelpMenu.objects[HelpMenu.level - 1][HelpMenu.riddenObject];
            px += (o[4] == 1 ? -1 : 1) * HelpMenu.adjustSpeed(o[1]);
        }
        return px;
    }

    /**
     * Whether hopping up now is safe: each road lane on the way is free of traffic while the player
     * crosses it (about 10 frames a hop), a water lane has a log under the landing (8 frames a
     * hop), or a road lane below water is free for a while to wait on.
     */
    static boolean safeUp() {
        int row = lane();
        int px = nextX();
        if (row == 0 || traffic(row, px, 0, 10)) {
            return false;
        }
        for (int n = 1; n <= row; n++) {
            int target = row - n;
            if (water(target)) {
                return log(target, px, 8 * n - 3, 8 * n + 1);
            }
            if (traffic(target, px, 10 * n - 12, 10 * n + 12)) {
                return false;
            }
            if (target == 0 || HelpMenu.laneMap[HelpMenu.level][target] == 0) {
                return true;
            }
            if (water(target - 1) && !traffic(target, px, 0, 10 * n + 40)) {
                return true;
            }
        }
        return true;
    }

    /** Whether to hop down now: traffic comes and the lane below is safe. */
    static boolean escapeDown() {
        int row = lane();
        int px = nextX();
        if (row == 5 || !traffic(row, px, 0, 12)) {
            return false;
        }
        return water(row + 1) ? log(row + 1, px, 5, 9) : !traffic(row + 1, px, 0, 12);
    }

    /** Plays from the first lane of level 1 until the thief is reached (state 55). */
    static void reachTheThief() throws Exception {
        long end = System.currentTimeMillis() + 240000;
        while (GameFlow.currentState == 52) {
            assertTrue("reached the thief in time", System.currentTimeMillis() < end);
            nextFrame();
            int state = HelpMenu.playerState;
            if (state != 0 && state != 8) {
                continue;
            }
            if (lane() == 0) {
                tap(HelpMenu.playerX < 88 ? Phone.RIGHT : Phone.LEFT);
            } else if (safeUp()) {
                tap(Phone.UP);
            } else if (escapeDown()) {
                tap(Phone.DOWN);
            }
        }
        if (GameFlow.currentState != 55) {
            fail("lost on level " + HelpMenu.level + " in state " + GameFlow.currentState);
        }
    }

    /** Stands on the road (lane 3 or above) until the three lives are lost: the result state 54. */
    static void loseAllLives() throws Exception {
        for (int lives = 2; lives >= 0; lives--) {
            Phone.waitFor("standing", () -> HelpMenu.playerState == 0);
            while (lane() > 3) {
                tap(Phone.UP);
                Phone.waitFor("standing", () -> HelpMenu.playerState == 0);
            }
            long end = System.currentTimeMillis() + 40000;
            while (HelpMenu.lives > lives) {
                assertTrue("hit in time", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
        Phone.waitState(54);
    }

    static void startPlay() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitState(52);
        Phone.waitText();
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> !HelpMenu.showingIntro);
    }

    @Test
    public void hopsGetsHitLosesAllLivesAndThenReachesTheThief() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.continueToLevel(4, 51);
        startPlay();

        // Up hops one lane
        assertEquals(5, lane());
        tap(Phone.UP);
        Phone.waitFor("the hop", () -> HelpMenu.playerState == 0);
        assertEquals(4, lane());

        // standing on the road, the traffic hits the player and costs a life; the third time the
        // game is over and OK returns to the title, even with a score that would rank
        GameFlow.scoreValues[4][2] = 0;
        loseAllLives();
        Phone.press(Phone.FIRE);
        Phone.waitState(51);

        // across the ten levels to the thief: the win text, then the campaign-end screen
        startPlay();
        reachTheThief();
        assertFalse(GameFlow.levelCompleted[4]);
        Phone.press(Phone.FIRE);
        Phone.waitState(44);
        assertTrue(GameFlow.levelCompleted[4]);
        RecordStore store = RecordStore.openRecordStore(GameFlow.recordStoreName, false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.readInt();
        for (int i = 0; i < 9; i++) {
            saved.readBoolean();
        }
        assertTrue("level 4 completed in the save", saved.readBoolean());
        Phone.press(Phone.FIRE);
        Phone.waitState(59);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);

        // practice (level select): the result text shows first, and its OK asks for initials and
        // shows the game's table
        Phone.toLevelSelect();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(51);
        assertTrue(HelpMenu.bonusMode);
        startPlay();
        loseAllLives();
        Phone.frames(3);
        assertEquals("the result text, no initials yet", -1, HelpMenu.highScoreRank);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the initials", () -> HelpMenu.highScoreRank == 2);
        Phone.press(Phone.FIRE);
        Phone.waitState(43);
        assertEquals("AAA", GameFlow.scoreNames[4][2]);
    }
}
