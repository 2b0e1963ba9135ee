/*
 * Reaches the main menu from launch, then checks Right and Left each move the selection by one
 * item, starting at the first.
 */
package MILE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashesLanguageAndSoundToTheMainMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        assertEquals(0, GameFlow.menuSelection);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameFlow.menuSelection);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameFlow.menuSelection);
    }
}
