/*
 * Starts GameMIDlet headless in MicroEmulator and gives the tests key presses, waits, and
 * reflective reads and writes of GameCanvas fields. The constructor blocks until a new GameMIDlet
 * shows its canvas, and toTitle and toPlay build on it by awaiting fields. press and hold sleep in
 * real time by FRAME, so the game thread runs its frames in between; await polls a field instead
 * of counting frames. GameTest calls quit after each test, and the constructor waits for a MIDlet
 * other than the one current before launch.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * GameMIDlet started in MicroEmulator without a window, on a 128 x 128 screen. Keys go to the
 * canvas through the emulator's display, and the canvas' private fields are read by reflection;
 * a few are set, to reach a level, a place or a count without playing up to it.
 */
class Phone {

    /**
     * Milliseconds taken as one game frame; press and hold sleep in multiples of it rather than
     * counting frames.
     */
    static final int FRAME = 90;

    // GameCanvas states
    static final int MENU = 20;
    static final int SPLASH = 30;
    static final int PLAY = 40;
    static final int GAME_OVER = 50;

    /**
     * Number keys use their character codes, the values MIDP gives Canvas.KEY_NUM2 and the other
     * KEY_NUM constants.
     */
    static final int KEY_2 = '2';
    static final int KEY_4 = '4';
    static final int KEY_5 = '5';
    static final int KEY_6 = '6';
    static final int KEY_8 = '8';
    /**
     * -6 and -7 are the left and right soft keys in Nokia's numbering.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    final GameMIDlet midlet;
    final DisplayAccess display;
    final Displayable canvas;

    Phone() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        // The system class loader loads GameMIDlet, so instanceof GameMIDlet and the cast below
        // see the same class as the tests.
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for up to 10 s until a GameMIDlet other than the earlier one is
        // current and its display shows the GameCanvas.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) || MIDletBridge.getCurrentMIDlet() == before
                || !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas)) {
            check(System.currentTimeMillis() < end, "GameMIDlet did not show its canvas");
            Thread.sleep(10);
        }
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Captured once; every later field read and write goes to this one canvas object.
        canvas = display.getCurrent();
    }

    /** Starts the game and waits for the title menu to take keys. */
    static Phone toTitle() throws Exception {
        Phone phone = new Phone();
        phone.await("menuReady", 1);
        return phone;
    }

    /** Starts the game, selects Start on the title menu at the level, waits until the player stands. */
    static Phone toPlay(int level) throws Exception {
        Phone phone = toTitle();
        // level is written before Start is pressed, so the new game begins at that level; after a
        // finished game it reads 1 again.
        phone.set("level", level);
        phone.press(KEY_5);
        phone.await("state", PLAY);
        // playerState 0 is the standing state every test starts from.
        phone.await("playerState", 0);
        return phone;
    }

    /**
     * Puts the standing player at level x, with the camera 32 px behind as walking leaves it, and
     * makes it invulnerable for 100 frames, as after a lost life.
     */
    void placeAt(int x) throws Exception {
        // Example: x 605 on a 64-tile level gives camera min(573, 64 * 16 - 128 = 896) = 573 and
        // playerX 32; x 20 clamps the camera to 0, leaving playerX 20.
        int camera = Math.max(0, Math.min(x - 32, num("levelWidth") * 16 - 128));
        set("invulnTimer", 100);
        set("cameraX", camera);
        set("playerX", x - camera);
    }

    /** Jumps straight up at the level 1 cannon, which leads into the bonus stage. */
    void enterBonusStage() throws Exception {
        // 605 is the cannon's x on level 1's map, so this only works after toPlay(1).
        placeAt(605);
        press(KEY_2);
        await("bonusStage", 1);
        // The game pauses for 1 s as the bonus stage begins.
        Thread.sleep(1200);
    }

    /** A short press: held over two frames, so the game loop sees it. */
    void press(int key) throws InterruptedException {
        // A press takes three frames in all: two held and one more after the release.
        hold(key, 2);
        Thread.sleep(FRAME);
    }

    void hold(int key, int frames) throws InterruptedException {
        // The key goes through the emulator's DisplayAccess, as a device key would, so the canvas'
        // own key handlers run.
        display.keyPressed(key);
        Thread.sleep(frames * FRAME);
        display.keyReleased(key);
    }

    /**
     * An array field comes back as the game's own array, so later reads of its elements see the
     * game's changes; PlayTest relies on this.
     */
    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    /**
     * Booleans give 1 or 0 and other numbers, such as bytes, widen to int, so await compares any
     * of them with one int.
     */
    int num(String name) throws Exception {
        Object value = get(name);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        return ((Number) value).intValue();
    }

    /**
     * Byte fields need setByte because reflection will not narrow an int; setInt accepts only int,
     * long, float and double fields, and throws for any other type.
     */
    void set(String name, int value) throws Exception {
        Field field = field(name);
        if (field.getType() == byte.class) {
            field.setByte(canvas, (byte) value);
        } else {
            field.setInt(canvas, value);
        }
    }

    /** Empties an image field, as when its file failed to load. */
    void unload(String name) throws Exception {
        field(name).set(canvas, null);
    }

    /** Waits up to 30 s until the field (a boolean counts as 0 or 1) has the value. */
    void await(String name, int value) throws Exception {
        // Polls every 5 ms, so a value that holds for a shorter time can be missed; a boolean
        // prints as true or false in the message.
        long end = System.currentTimeMillis() + 30000;
        while (num(name) != value) {
            check(System.currentTimeMillis() < end, name + " stayed " + get(name) + ", not " + value);
            Thread.sleep(5);
        }
    }

    /** True while the emulator still holds the MIDlet, that is until notifyDestroyed. */
    boolean running() {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Ends the game with key -10, releasing it first from the loop its error handlers wait in. */
    void quit() throws Exception {
        set("lastKey", '0');
        // -10 goes through press like any key; the loop then gives the MIDlet up to 5 s to be
        // destroyed and returns silently if it is still running.
        press(-10);
        long end = System.currentTimeMillis() + 5000;
        while (running() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    private Field field(String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on the canvas' own class, not inherited
        // ones, and throws NoSuchFieldException for a wrong name.
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * An AssertionError makes JUnit report a timeout as a failed test.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
