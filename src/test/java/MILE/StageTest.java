package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Game 2 (Stage, level 1): the balloon car climbs and sinks, falls off to lose, lands on the thief to win. */
public class StageTest {
    @Test
    public void carClimbsAndSinksFallsOffToLoseAndCatchesTheThiefToWin() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // a new game, back to the menu, and with the Stage game unlocked Play, Continue opens its
        // title
        Phone.continueToLevel(1, 31);
        startPlay();

        // holding Fire raises the car, letting go lets it sink
        int y = Stage.carY;
        Phone.hold(Phone.FIRE, 600);
        int top = Stage.carY;
        assertTrue("rose from " + y + " to " + top, top < y);
        Phone.waitFor("the car sinking", () -> Stage.carY > top);

        // with no key it hits the ground until no balloon is left, then falls off the screen
        Phone.waitState(34);
        assertFalse(GameFlow.levelCompleted[1]);
        Phone.press(Phone.FIRE);
        Phone.waitState(31);

        // again; the level's 16 birds would take a minute, so none is left to come and the thief
        // shows at once. He walks up to the car, which then lands on him.
        startPlay();
        Stage.spawnsLeft = 0;
        waitLong("the capture", () -> GameFlow.currentState == 35);
        Phone.press(Phone.FIRE);
        // the capture unlocks the magnifier game and opens its title
        Phone.waitState(15);
        assertTrue(GameFlow.levelUnlocked[2]);
        assertTrue(GameFlow.levelCompleted[1]);
        // it was saved: the record store gives the unlock back
        Phone.assertSavedUnlock(2);
        // main menu, Play, Continue: the magnifier game's title
        Phone.continueFromTitle(15);

        // practice (level select): a score that ranks asks for initials and shows the game's table
        GameFlow.scoreValues[1][2] = 0;
        Phone.toLevelSelect();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(31);
        assertTrue(Stage.practiceMode);
        startPlay();
        Phone.waitState(34);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the initials", () -> Stage.rankSlot == 2);
        Phone.press(Phone.FIRE);
        Phone.waitState(40);
        assertEquals("AAA", GameFlow.scoreNames[1][2]);
        Phone.press(Phone.FIRE);
        Phone.waitState(31);
    }

    static void waitLong(String what, Phone.Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + GameFlow.currentState);
            }
            Thread.sleep(10);
        }
    }

    /** From the title: the loading bar, the intro text, then play once the thief has walked off. */
    static void startPlay() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitState(33);
        Phone.waitState(32);
        for (int i = 0; i < 100 && Stage.introActive; i++) {
            Phone.press(Phone.FIRE);
        }
        assertFalse(Stage.introActive);
        Phone.waitFor("play", () -> Stage.gameState == 1);
    }
}
