package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** abcdedss opens every game in level select; Operator-Mode 7 is no mode. */
public class UnlockTest {
    @Test
    public void everyGameInLevelSelectAndNoOperatorItem() throws Exception {
        Phone.startWith("abcdedss: 1", "Operator-Mode: 7", "Operator-Menu-gn: visit us",
                "Operator-URL-gn: http://localhost/");
        Phone.toMainMenu();

        // Left from the first item goes Exit, then Options: no operator item
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(5, GameFlow.menuSelection);

        // level select on a fresh install: the last game can be chosen and starts in practice
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(77);
        Phone.press(Phone.LEFT);
        assertEquals(4, GameFlow.menuSelection);
        Phone.press(Phone.FIRE);
        Phone.waitState(51);
        assertTrue(HelpMenu.bonusMode);
    }
}
