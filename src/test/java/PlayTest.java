/*
 * Plays GameCanvas through Phone: each test starts at a level, steers with key presses or by
 * setting fields, and checks positions, counters and the game's own arrays. A position in the
 * level is cameraX plus playerX; on level 1, 106 is the standing y and 16 the start x. Arrays are
 * fetched once and then watched, since get returns the game's live array. Timing rests on sleeps
 * of Phone.FRAME, with await wherever a change takes an unknown number of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Starting a game and playing its levels: moves, fruits, level ends, bosses, the bonus stage,
 * lives, the end of the game, and pausing while hidden.
 */
public class PlayTest extends GameTest {

    /**
     * Camera plus screen x gives the player's x in the level, the same sum that placeAt splits
     * apart.
     */
    private int playerLevelX() throws Exception {
        return phone.num("cameraX") + phone.num("playerX");
    }

    @Test
    public void startShowsTheLevelSplashThenPlay() throws Exception {
        phone = Phone.toTitle();
        phone.press(Phone.KEY_5);
        phone.await("state", Phone.SPLASH);
        phone.await("state", Phone.PLAY);
        phone.await("playerState", 0);
        assertEquals(1, phone.num("level"));
        assertEquals(3, phone.num("lifeCount"));
        assertEquals("standing on the floor of row 7", 106, phone.num("playerY"));
    }

    @Test
    public void walkingJumpingAndThrowingMoveThePlayerAndABanana() throws Exception {
        phone = Phone.toPlay(1);
        int x = playerLevelX();
        // Ten frames of key 6 must carry the player at least 20 px, so on average 2 px or more a
        // frame.
        phone.hold(Phone.KEY_6, 10);
        assertTrue("walked right", playerLevelX() >= x + 20);

        phone.press(Phone.KEY_2);
        // Read right after the three-frame press, while the jump is still under way.
        assertTrue("in the air", phone.num("playerY") < 106);
        phone.await("playerState", 0);
        assertEquals(106, phone.num("playerY"));

        phone.press(Phone.KEY_5);
        // Row 0 is the first banana: column 7 is 1 while it flies and column 1 is its x, read
        // again from the same array after the sleep.
        int[][] bananas = (int[][]) phone.get("bananas");
        assertEquals("banana in flight", 1, bananas[0][7]);
        int bananaX = bananas[0][1];
        Thread.sleep(2 * Phone.FRAME);
        assertTrue("banana flies right", bananas[0][1] > bananaX);
    }

    @Test
    public void aFruitAddsTime() throws Exception {
        phone = Phone.toPlay(1);
        int[][] props = (int[][]) phone.get("collisionMap");
        // collisionMap is indexed by column, then row; a value of 6 or more at column 14, row 6
        // counts as a fruit, and -1 as taken.
        assertTrue("a fruit in column 14", props[14][6] >= 6);
        // Starting from a known 10 makes the expected sum exact.
        phone.set("health", 10);
        int frame = phone.num("frameCount");
        // Up to 40 steps of 4 frames each, stopping as soon as the cell reads -1.
        for (int i = 0; i < 40 && props[14][6] != -1; i++) {
            phone.hold(Phone.KEY_6, 4);
        }
        assertEquals("taken", -1, props[14][6]);
        // The bar also drains one unit every 40 frames.
        int drained = phone.num("frameCount") / 40 - frame / 40;
        // Example: frame 70 and a frameCount of 150 give 150 / 40 - 70 / 40 = 3 - 1 = 2 drained,
        // so health must be 10 + 5 - 2 = 13.
        assertEquals(10 + 5 - drained, phone.num("health"));
    }

    @Test
    public void anEnemyComesFromTheSpawnTableAndABananaKnocksItOut() throws Exception {
        phone = Phone.toPlay(1);
        // Row 1 of spawnTable is the walker: column 1 is its x, column 7 is 1 once active and
        // column 9 is 1 while alive.
        int[][] table = (int[][]) phone.get("spawnTable");
        int[] walker = table[1];
        assertEquals("the walker at x 448", 448, walker[1]);
        assertEquals("waiting out of view", 0, walker[7]);
        // x 400 puts the camera at 368, so the walker at 448 stands 80 px into the 128 px screen.
        phone.placeAt(400);
        Thread.sleep(2 * Phone.FRAME);
        assertEquals("active in view", 1, walker[7]);
        assertEquals("alive", 1, walker[9]);
        phone.press(Phone.KEY_5);
        // Gives the banana up to 20 frames to reach the walker.
        for (int i = 0; i < 20 && walker[9] == 1; i++) {
            Thread.sleep(Phone.FRAME);
        }
        assertEquals("hit", 0, walker[9]);
    }

    @Test
    public void walkingPastTheEndOfALevelStartsTheNext() throws Exception {
        phone = Phone.toPlay(1);
        // 955 lies near the end of the 1024 px level: camera min(923, 896) = 896, so playerX is
        // 59, and four frames of walking cross the end.
        phone.placeAt(955);
        phone.hold(Phone.KEY_6, 4);
        phone.await("levelClear", 1);
        phone.await("level", 2);
        phone.await("state", Phone.PLAY);
        assertEquals(3, phone.num("lifeCount"));
        assertEquals("at the start of level 2", 16, playerLevelX());
    }

    /** Throws bananas at the boss, facing it first, until its health runs out. */
    private void beatBoss(String health) throws Exception {
        // With health 1 a single hit ends the fight, which keeps the 60 s loop short.
        phone.set(health, 1);
        long end = System.currentTimeMillis() + 60000;
        while (phone.num(health) > 0) {
            assertTrue("the boss was not hit", System.currentTimeMillis() < end);
            int[][] table = (int[][]) phone.get("spawnTable");
            // Renewed every round so that touching the boss cannot cost a life during the loop.
            phone.set("invulnTimer", 100);
            // Column 1 of spawnTable row 0 is read as the boss' x; key 4 or 6 turns the player
            // toward it before key 5 throws.
            phone.press(table[0][1] < phone.num("playerX") ? Phone.KEY_4 : Phone.KEY_6);
            phone.press(Phone.KEY_5);
        }
    }

    @Test
    public void aBossLevelIsClearedWhenTheBossHealthReachesZero() throws Exception {
        phone = Phone.toPlay(4);
        // 20 is the level 4 boss' full health, which the game-over test below expects again.
        assertEquals(20, phone.num("level4BossHealth"));
        beatBoss("level4BossHealth");
        phone.await("levelClear", 1);
        phone.await("level", 5);
        phone.await("state", Phone.PLAY);
    }

    @Test
    public void theBonusStageIsEnteredAtTheCannonAndLeftBackIntoTheLevel() throws Exception {
        phone = Phone.toPlay(1);
        phone.enterBonusStage();
        assertEquals("the bonus map", 48, phone.num("levelWidth"));
        phone.await("bonusStage", 0);
        // bonusDone is 1 on the way out, and level 1's 64-tile map is back.
        assertEquals(1, phone.num("bonusDone"));
        assertEquals(64, phone.num("levelWidth"));
        phone.await("playerState", 0);
        assertEquals(1, phone.num("level"));
        assertEquals(Phone.PLAY, phone.num("state"));
    }

    @Test
    public void deathRestartsTheLevelUntilTheLastLifeGivesGameOverThenTheTitle() throws Exception {
        phone = Phone.toPlay(1);
        // Walking away first means a return to x 16 proves the level restarted.
        phone.hold(Phone.KEY_6, 10);
        // Zero health costs a life; with three lives the third drop ends in GAME_OVER.
        phone.set("health", 0);
        phone.await("lifeCount", 2);
        phone.await("playerState", 0);
        assertEquals("back at the start", 16, playerLevelX());
        // A restarted level begins with health 26.
        assertEquals(26, phone.num("health"));

        phone.set("health", 0);
        phone.await("lifeCount", 1);
        phone.await("playerState", 0);
        phone.set("health", 0);
        phone.await("state", Phone.GAME_OVER);
        phone.await("state", Phone.MENU);
        assertEquals(0, phone.num("menuScreen"));
        assertEquals(1, phone.num("level"));
    }

    @Test
    public void afterGameOverOnABossLevelTheNextGamesBossHasFullHealth() throws Exception {
        phone = Phone.toPlay(4);
        // A half-spent boss and one life left, so the next zero health ends the game.
        phone.set("level4BossHealth", 10);
        phone.set("lifeCount", 1);
        phone.set("health", 0);
        phone.await("state", Phone.GAME_OVER);
        phone.await("state", Phone.MENU);
        // The game over put level back to 1, so it is set to 4 again to replay the boss level.
        phone.set("level", 4);
        phone.press(Phone.KEY_5);
        phone.await("state", Phone.PLAY);
        assertEquals(20, phone.num("level4BossHealth"));
    }

    @Test
    public void whenAnImageFailsToDrawKey0StillEndsTheGame() throws Exception {
        phone = Phone.toPlay(1);
        // With the image field null the next frames fail to draw; key 0 must still end the MIDlet.
        phone.unload("timebarImage");
        Thread.sleep(3 * Phone.FRAME);
        phone.press('0');
        Thread.sleep(500);
        assertFalse(phone.running());
    }

    @Test
    public void afterLevel8TheCompletionMessageThenTheTitle() throws Exception {
        phone = Phone.toPlay(8);
        beatBoss("level8BossHealth");
        phone.await("level", 9);
        // level 9 is past the last level; levelEnding is 1 while the completion message shows,
        // before the title.
        assertEquals("the message is shown", 1, phone.num("levelEnding"));
        phone.await("state", Phone.MENU);
        assertEquals(1, phone.num("level"));
        assertEquals(0, phone.num("menuScreen"));
    }

    @Test
    public void swimmingRisesOnKey2AndSinksBack() throws Exception {
        phone = Phone.toPlay(3);
        // On level 3 the player rests at y 109, not 106.
        assertEquals("resting on the sea floor", 109, phone.num("playerY"));
        // Eight frames of key 2 put the player in state 8, swimming, more than 9 px higher.
        phone.hold(Phone.KEY_2, 8);
        assertEquals(8, phone.num("playerState"));
        assertTrue("swam up", phone.num("playerY") < 100);
        phone.await("playerState", 0);
        assertEquals(109, phone.num("playerY"));
    }

    @Test
    public void hidingPausesTheGameAndShowingResumesIt() throws Exception {
        phone = Phone.toPlay(1);
        // Showing a Form hides the canvas; the 3-frame sleep lets the last frame finish before
        // frameCount is read.
        phone.display.getDisplay().setCurrent(new Form("call"));
        Thread.sleep(3 * Phone.FRAME);
        int frame = phone.num("frameCount");
        Thread.sleep(5 * Phone.FRAME);
        assertEquals("no frame while hidden", frame, phone.num("frameCount"));

        phone.display.getDisplay().setCurrent(phone.canvas);
        // Waits for PLAY before counting, then expects frameCount to grow within five frames.
        phone.await("state", Phone.PLAY);
        Thread.sleep(5 * Phone.FRAME);
        assertTrue("frames again", phone.num("frameCount") > frame);
    }
}
