import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The game's MIDlet as MicroEmulator's headless host starts it inside the test's JVM (one per
 * JVM). Its classes come from MicroEmulator's MIDlet class loader, so their state is reached by
 * reflection; keys go in through the display, and work on the game's state runs on the event
 * thread that also paints, between two frames.
 */
final class Game {
    /** Keys as MicroEmulator sends them. The soft keys are named by the phone's buttons: -6 comes from the left
     *  one (F1), which the game keeps in keySoftRight, and -7 from the right one (F2), kept in keySoftLeft. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = '5';

    /**
     * There is one game per JVM, and a new one replaces it only after its MIDlet has ended.
     */
    private static Game game;
    final MIDlet midlet;
    private final ClassLoader loader;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        loader = midlet.getClass().getClassLoader();
    }

    /** The running game, or a new start of the MIDlet once the last one has ended. */
    static synchronized Game start() throws Exception {
        // A new start happens only when the host's current MIDlet is no longer this one, as after
        // an exit test.
        if (game == null || MIDletBridge.getCurrentMIDlet() != game.midlet) {
            MIDlet last = game == null ? null : game.midlet;
            if (last == null) {
                // Records go to files in a folder of this JVM's own, where a next start finds them.
                System.setProperty("user.home", java.nio.file.Files.createTempDirectory("game").toString());
            }
            Headless.main(new String[] {"--rms", "file", "SiberianStrike"});
            long end = System.currentTimeMillis() + 20000;
            // The loop waits up to 20 s for a SiberianStrike instance other than the last one. A
            // null current MIDlet fails the instanceof check.
            while (!(MIDletBridge.getCurrentMIDlet() instanceof MIDlet && MIDletBridge.getCurrentMIDlet() != last
                    && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SiberianStrike"))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the MIDlet did not start");
                }
                Thread.sleep(20);
            }
            game = new Game(MIDletBridge.getCurrentMIDlet());
            // The start returns only once the title menu is open.
            game.waitFor("the title screen", () -> game.i("screenState") == 0 && game.z("menuOpen"));
        }
        return game;
    }

    /** Whether the MIDlet has ended: its game loop has stopped and the host has let it go. */
    boolean ended() throws Exception {
        // Both conditions must hold: the game loop's thread has stopped, and the host no longer
        // holds this MIDlet.
        return !((Thread) get("SiberianStrike.gameThread")).isAlive() && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Back to the title screen with its menu open, as the main menu item does. */
    Game title() throws Exception {
        run(() -> call("goToTitle", false));
        // The menu must have been up for more than four ticks before the test sends it keys.
        waitFor("the title screen", () -> i("screenState") == 0 && z("menuOpen") && i("tickCounter") - i("stateStartTick") > 4);
        return this;
    }

    /** Starts the stage (0 to 7) with a new stock of lives, as a continue does, past its intro. */
    Game play(int stage) throws Exception {
        run(() -> {
            set("menuOpen", false);
            set("skipStory", true);
            call("resetStageState");
            // startStage takes the stage before the one wanted, as a byte, so play(0) passes -1.
            return call("startStage", (byte) (stage - 1));
        });
        // At least two frames of the stage must have run before play is taken to be under way.
        waitFor("stage " + stage, () -> i("stage") == stage && i("screenState") == 2 && i("frameCounter") >= 2);
        return this;
    }

    /** Marks the stage's dialogs as shown, so that play goes on without them. */
    Game skipDialogs() throws Exception {
        run(() -> {
            for (Object label : (Object[]) get("labels")) {
                set(label, "shown", true);
            }
            return null;
        });
        return this;
    }

    /** Opens the pause menu, which stops play, so that a test alone moves the game's parts. */
    Game pause() throws Exception {
        run(() -> set("menuOpen", true));
        return this;
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    private Field field(String owner, String name) throws Exception {
        // Superclasses are searched too. The first declared match wins, so a subclass's field
        // hides its parent's.
        for (Class<?> c = type(owner); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(owner + "." + name);
    }

    /** A field of MainCanvas, or of another class with "Class.field". */
    Object get(String name) throws Exception {
        return get(null, name);
    }

    Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    /** A field of the target's class, or for no target a static one of MainCanvas or "Class.field". */
    private Field field(Object target, String name) throws Exception {
        int dot = name.indexOf('.');
        // With a target, any "Class." prefix is dropped and the target's own runtime class is
        // searched.
        String owner = target != null ? target.getClass().getName() : dot < 0 ? "MainCanvas" : name.substring(0, dot);
        // With no dot, dot is -1 and substring(0) is the whole name.
        return field(owner, name.substring(dot + 1));
    }

    /** The sprites held by a SpriteList, named as for get. */
    java.util.Vector<?> items(String name) throws Exception {
        return (java.util.Vector<?>) get(get(name), "items");
    }

    int i(String name) throws Exception {
        return i(null, name);
    }

    int i(Object target, String name) throws Exception {
        // Number covers byte, short and int fields alike.
        return ((Number) get(target, name)).intValue();
    }

    boolean z(String name) throws Exception {
        return z(null, name);
    }

    boolean z(Object target, String name) throws Exception {
        return (Boolean) get(target, name);
    }

    Game set(String name, Object value) throws Exception {
        return set(null, name, value);
    }

    Game set(Object target, String name, Object value) throws Exception {
        Field field = field(target, name);
        field.set(target, fit(value, field.getType()));
        return this;
    }

    /** An int narrowed to a byte or short where the field or parameter takes one. */
    private static Object fit(Object value, Class<?> kind) {
        // Reflection widens but never narrows, so an Integer put into a byte field would be
        // refused.
        if (value instanceof Integer && kind == byte.class) {
            return ((Integer) value).byteValue();
        }
        // Values out of range wrap: 200 becomes -56 as a byte.
        return value instanceof Integer && kind == short.class ? (Object) ((Integer) value).shortValue() : value;
    }

    /** Calls a method of MainCanvas ("name") or another class ("Class.name"), on the game's canvas or static. */
    Object call(String name, Object... args) throws Exception {
        int dot = name.indexOf('.');
        Object canvas = get("SiberianStrike.gameCanvas");
        return dot < 0 ? on(canvas, name, args) : invoke(type(name.substring(0, dot)), canvas, name.substring(dot + 1), args);
    }

    /** Calls a method of the object. */
    Object on(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    private Object invoke(Class<?> owner, Object target, String name, Object[] args) throws Exception {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Methods match by name and argument count only, and arguments are not fitted
                // here. A byte parameter therefore needs a byte, as play passes.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    // A static method is called with no target.
                    return method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new object of one of the game's classes; int arguments fit byte and short parameters. */
    Object make(String name, Object... args) throws Exception {
        // The first constructor is the default. The last one with a matching count replaces it.
        java.lang.reflect.Constructor<?> constructor = type(name).getDeclaredConstructors()[0];
        for (java.lang.reflect.Constructor<?> each : type(name).getDeclaredConstructors()) {
            if (each.getParameterCount() == args.length) {
                constructor = each;
            }
        }
        Class<?>[] kinds = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = fit(args[i], kinds[i]);
        }
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    /** Runs the work on the event thread, between two frames, and gives back its result. */
    <T> T onEventThread(Callable<T> work) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                // A thrown Throwable is kept as the result, and the count-down in finally releases
                // the waiting thread either way.
                result.set(work.call());
            } catch (Throwable e) {
                result.set(e);
            } finally {
                done.countDown();
            }
        });
        done.await();
        if (result.get() instanceof Throwable) {
            // Assertion failures inside the work surface here, on the test thread, with the
            // original error as the cause.
            throw new AssertionError("on the event thread", (Throwable) result.get());
        }
        @SuppressWarnings("unchecked")
        T value = (T) result.get();
        return value;
    }

    void run(Callable<?> work) throws Exception {
        onEventThread(work);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void keyDown(int key) {
        display().keyPressed(key);
    }

    void keyUp(int key) throws Exception {
        DisplayAccess display = display();
        // The display may already be gone, as after a key that ends the MIDlet.
        if (display != null) {
            display.keyReleased(key);
        }
        ticks(1);
    }

    /** Presses the key for two frames, so that a paint sees it, then lets it go. */
    void press(int key) throws Exception {
        keyDown(key);
        ticks(2);
        keyUp(key);
    }

    void ticks(int count) throws Exception {
        int end = i("tickCounter") + count;
        // The wait also ends once the game stops running, so ticks cannot wait forever on a loop
        // that has ended.
        waitFor(count + " frames", () -> i("tickCounter") >= end || !z("running"));
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        // The limit is 60 s, polled every 5 ms. The failure message names the screen state
        // reached.
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + i("screenState") + ")");
            }
            Thread.sleep(5);
        }
    }

    /** The colour of a pixel of the screen the game last painted. */
    int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The image data is row-major with the alpha bits masked off. On a display 100 wide, (3,
        // 2) is index 203.
        return display.getDisplayImage().getData()[y * display.getFullWidth() + x] & 0xffffff;
    }
}
