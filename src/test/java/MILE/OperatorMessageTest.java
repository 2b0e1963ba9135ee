package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Operator-Mode 3: the operator's message after the language choice, no menu item. */
public class OperatorMessageTest {
    @Test
    public void messageShowsBeforeTheMenus() throws Exception {
        // the logo named here is missing: the message shows instead. The menu text is read first
        // in every mode, so an operator's descriptor carries it.
        Phone.startWith("Operator-Mode: 3", "Operator-Menu-gn: visit us", "Operator-Message-gn: hello from us",
                "Operator-URL-gn: http://localhost/", "Operator-Logo: nologo.png");
        Phone.waitState(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(61);
        Phone.press(Phone.FIRE);
        Phone.waitState(64);
        assertFalse(GameFlow.hasOperatorLogo);
        assertEquals("HELLO FROM US HTTP://LOCALHOST/", GameFlow.dialogText[48][0]);
        // its first frames ignore keys
        Phone.waitFor("the message's first frames", () -> GameFlow.operatorFrames > 5);
        Phone.press(Phone.FIRE);
        Phone.waitState(70);
        Phone.press(Phone.FIRE);
        Phone.waitState(71);

        // the main menu has no operator item: Left from the first item goes Exit, Options
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(5, GameFlow.menuSelection);
    }
}
