package MILE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Operator-Mode 2: the operator's item in the main menu makes the platform request. */
public class OperatorMenuTest {
    @Test
    public void operatorItemPromptsOpensTheUrlAndReturnsToTheMenu() throws Exception {
        // MicroEmulator reports each platform request as an info message
        StringBuffer requests = new StringBuffer();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> requests.append(text));
        Phone.startWith("Operator-Mode: 2", "Operator-Menu-gn: visit us", "Operator-URL-gn: http://localhost/",
                "Operator-Prompt-gn: open the page?");
        Phone.toMainMenu();
        assertEquals("VISIT US", GameFlow.operatorMenuText);

        // Left from the first item: Exit, then the operator's item
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(6, GameFlow.menuSelection);
        Phone.press(Phone.FIRE);
        Phone.waitState(63);
        assertEquals("OPEN THE PAGE?", GameFlow.dialogText[49][0]);
        Phone.waitText();
        Phone.press(Phone.FIRE);
        Phone.waitState(71);
        Phone.waitFor("the platform request", () -> requests.toString().contains("http://localhost/"));
    }
}
