/*
 * Drives the in-game menu with Phone key presses and checks the canvas fields those keys change.
 * Both tests start in level 1 play. askForMainMenu leaves the menu at its confirm / cancel prompt,
 * where key 6 then 5 cancels and key 4 then 5 confirms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game menu: back to game, its help page, and main menu with its confirm / cancel prompt.
 */
public class InGameMenuTest extends GameTest {

    /** Opens the in-game menu and selects main menu, which asks first. */
    private void askForMainMenu() throws Exception {
        // Soft left opens the menu with the cursor on back to game, as the first test shows; two
        // presses of 8 move it down to main menu.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.KEY_8);
        phone.press(Phone.KEY_8);
        phone.press(Phone.KEY_5);
        assertEquals("confirm / cancel shown", 1, phone.num("confirmShown"));
    }

    @Test
    public void resumesShowsHelpAndLeavesForTheTitleOnlyWhenConfirmed() throws Exception {
        phone = Phone.toPlay(1);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(Phone.MENU, phone.num("state"));
        assertEquals(5, phone.num("menuScreen"));
        int frame = phone.num("frameCount");
        phone.press(Phone.KEY_5);
        assertEquals("back to game", Phone.PLAY, phone.num("state"));
        // This is the double overload with delta 1, so frameCount may have moved only 0 to 2
        // frames across two presses that take about six frames of wall time.
        assertEquals("nothing moved while the menu was open", frame, phone.num("frameCount") - 1, 1);

        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.KEY_8);
        phone.press(Phone.KEY_5);
        assertEquals("help", 1, phone.num("helpOpen"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.num("helpOpen"));
        assertEquals(5, phone.num("menuScreen"));
        // Closing help leaves the cursor on help, so key 2 moves it back up to back to game.
        phone.press(Phone.KEY_2);
        phone.press(Phone.KEY_5);
        assertEquals(Phone.PLAY, phone.num("state"));

        askForMainMenu();
        phone.press(Phone.KEY_6);
        phone.press(Phone.KEY_5);
        assertEquals("cancel keeps the game", 0, phone.num("confirmShown"));
        assertEquals(5, phone.num("menuScreen"));
        assertEquals(3, phone.num("lifeCount"));

        // The cursor still rests on main menu, so key 5 asks again, and key 4 then picks confirm.
        phone.press(Phone.KEY_5);
        phone.press(Phone.KEY_4);
        phone.press(Phone.KEY_5);
        assertEquals("title", 0, phone.num("menuScreen"));
        assertEquals(0, phone.num("lifeCount"));
        // The title menu takes keys only once menuReady is 1, which toTitle also waits for.
        phone.await("menuReady", 1);
        phone.press(Phone.KEY_5);
        phone.await("state", Phone.PLAY);
        phone.await("playerState", 0);
        assertEquals("a new game", 3, phone.num("lifeCount"));
    }

    @Test
    public void aGameLeftFromTheBonusStageStartsAfreshAtLevel1() throws Exception {
        phone = Phone.toPlay(1);
        phone.enterBonusStage();
        askForMainMenu();
        // The same confirm as above, but made from inside the bonus stage.
        phone.press(Phone.KEY_4);
        phone.press(Phone.KEY_5);
        phone.await("menuReady", 1);
        assertEquals(0, phone.num("menuScreen"));

        phone.press(Phone.KEY_5);
        phone.await("state", Phone.PLAY);
        assertEquals(0, phone.num("bonusStage"));
        assertEquals(0, phone.num("cannonMode"));
        assertEquals(1, phone.num("level"));
        // 64 tiles is the level 1 map, against 48 for the bonus map, so the level was loaded anew
        // rather than resumed.
        assertEquals(64, phone.num("levelWidth"));
        phone.await("playerState", 0);
        assertEquals(106, phone.num("playerY"));
        assertTrue(phone.running());
    }
}
