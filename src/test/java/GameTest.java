/*
 * Base for the game tests: subclasses set phone, and JUnit quits it after every test, failed or
 * not.
 */
import org.junit.After;

/**
 * A test that plays the game in the emulator; the game is quit after each test.
 */
public abstract class GameTest {

    protected Phone phone;

    @After
    public void quitGame() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }
}
