/*
 * Chooses the operator's main-menu item in Operator-Mode 1 and expects the MIDlet to close and
 * MicroEmulator to report a platform request for the URL.
 */
package MILE;

import org.junit.Test;

/** Operator-Mode 1: with no prompt the item opens the URL at once, then the program ends. */
public class OperatorExitTest {
    @Test
    public void operatorItemOpensTheUrlAndExits() throws Exception {
        StringBuffer requests = new StringBuffer();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> requests.append(text));
        Phone.startWith("Operator-Mode: 1", "Operator-Menu-gn: visit us", "Operator-URL-gn: http://localhost/");
        Phone.toMainMenu();
        // Left wraps from the first item to Exit, then to the operator's item; with no prompt
        // property given, Fire acts at once.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to close",
                () -> org.microemu.MIDletBridge.getCurrentMIDlet() != MILEENTRY.midlet);
        Phone.waitFor("the platform request", () -> requests.toString().contains("http://localhost/"));
    }
}
