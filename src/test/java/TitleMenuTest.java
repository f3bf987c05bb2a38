/*
 * Checks the title menu through Phone: the first screen after the logo, cursor moves with number
 * and negative key codes, the Help and About screens, and two ways to end the MIDlet. Each
 * assertion reads menuScreen or menuCursor right after a press, relying on the frame each press
 * leaves for the game to act.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start, the title menu, its Help and About pages, and quitting.
 */
public class TitleMenuTest extends GameTest {

    @Test
    public void startShowsTheLogoThenTheTitleMenu() throws Exception {
        // new Phone rather than toTitle, so the test itself sees the state reach MENU.
        phone = new Phone();
        phone.await("state", Phone.MENU);
        phone.await("menuReady", 1);
        assertEquals(0, phone.num("menuScreen"));
        assertEquals(0, phone.num("menuCursor"));
        assertTrue(phone.get("coverImage") != null);
    }

    @Test
    public void cursorMovesAndWrapsThroughTheFourEntries() throws Exception {
        phone = Phone.toTitle();
        // Example: 8, 6, -4 and 8 each step forward, so the cursor reads 1, 2, 3, then 0 on
        // wrapping past the fourth entry.
        int[] forward = {Phone.KEY_8, Phone.KEY_6, -4, Phone.KEY_8};
        for (int i = 0; i < forward.length; i++) {
            phone.press(forward[i]);
            assertEquals((i + 1) % 4, phone.num("menuCursor"));
        }
        // Key 2 wraps back from 0 to 3; key 4 and -3 also step back.
        phone.press(Phone.KEY_2);
        assertEquals(3, phone.num("menuCursor"));
        phone.press(Phone.KEY_4);
        assertEquals(2, phone.num("menuCursor"));
        phone.press(-3);
        assertEquals(1, phone.num("menuCursor"));
    }

    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception {
        phone = Phone.toTitle();
        phone.press(Phone.KEY_8);
        phone.press(Phone.KEY_5);
        assertEquals("help", 2, phone.num("menuScreen"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.num("menuScreen"));
        phone.press(Phone.KEY_8);
        // With the cursor on entry 2, soft left opens About, and key 5 there returns with the
        // cursor unchanged.
        phone.press(Phone.SOFT_LEFT);
        assertEquals("about", 1, phone.num("menuScreen"));
        phone.press(Phone.KEY_5);
        assertEquals(0, phone.num("menuScreen"));
        assertEquals(2, phone.num("menuCursor"));
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        phone = Phone.toTitle();
        // Key 2 wraps from the first entry to the last, which key 5 then picks to quit.
        phone.press(Phone.KEY_2);
        phone.press(Phone.KEY_5);
        Thread.sleep(500);
        assertFalse(phone.running());
        // gameThread is null, so the game loop has ended too.
        assertEquals(null, phone.get("gameThread"));
    }

    @Test
    public void keyMinus10EndsTheGameLoopAndQuits() throws Exception {
        phone = Phone.toTitle();
        // Key code -10 ends the MIDlet straight from the title, without choosing Quit.
        phone.press(-10);
        Thread.sleep(500);
        assertFalse(phone.running());
    }
}
