import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.Set;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The phone for the tests: starts the MIDlet Gateway in MicroEmulator's headless mode, as the host does,
 * presses its keys and reads the game's state through the MIDlet's own class loader.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7, STAR = 42;
	/** What the phone was asked to show the user, such as the URLs of platformRequest. */
	public static final List<String> messages = new Vector<String>();
	public final MIDlet midlet;
	private final Set<Thread> before;

	private Phone(MIDlet midlet, Set<Thread> before) {
		this.midlet = midlet;
		this.before = before;
	}

	static {
		Message.addListener((level, title, text, e) -> messages.add(text));
		// the record stores are files under a home of this test's own, so that a phone started again finds them
		try {
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Forgets the saved data of earlier phones: the next start is a new user's first. */
	public static void newUser() throws java.io.IOException {
		java.nio.file.Path dir = java.nio.file.Paths.get(System.getProperty("user.home"), ".microemulator");
		if (java.nio.file.Files.exists(dir))
			try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(dir)) {
				all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	/** Starts Gateway from target/classes with the JAD's properties, as the host does. */
	public static Phone start() throws Exception {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		Headless.main(new String[] { "--rms", "file", "--appclasspath", "target/classes", "--propertiesjad", "target/pingpong.jad", "Gateway" });
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Gateway")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Gateway did not start");
			Thread.sleep(50);
		}
		return new Phone(MIDletBridge.getCurrentMIDlet(), before);
	}

	/** Splash, music prompt (off), cover and CG, up to the tutorial court (97). */
	public void intro() throws Exception {
		waitScene(94, 10000);
		key(F2);
		waitScene(95, 3000);
		key(FIRE);
		waitScene(96, 3000);
		key(F2);
		waitScene(97, 8000);
	}

	/**
	 * A player at the main menu: the first start runs into the tutorial and saves it as seen,
	 * so the phone is started again, and from there F2 skips the tutorial.
	 */
	public static Phone toMenu() throws Exception {
		Phone phone = start();
		phone.intro();
		if ((Boolean) phone.get("MainCanvas", "tutorialPendingAtStart")) {
			phone.close();
			phone = start();
			phone.intro();
		}
		phone.key(F2);
		phone.waitScene(98, 5000);
		return phone;
	}

	/** Ends the game's own threads (its loop never ends by itself), so that the next phone runs alone. */
	@SuppressWarnings("deprecation")
	public void close() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t != Thread.currentThread())
				t.stop();
	}

	public void press(int code) {
		display().keyPressed(code);
	}

	public void release(int code) {
		display().keyReleased(code);
	}

	/** Presses and releases a key, then lets a few frames run. */
	public void key(int code) throws InterruptedException {
		press(code);
		Thread.sleep(100);
		release(code);
		Thread.sleep(250);
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	/** A static field of one of the game's classes. */
	public Object get(String cls, String name) throws Exception {
		return field(type(cls), name).get(null);
	}

	/** A field of one of the game's objects. */
	public Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	public int num(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	/** A field of the game's canvas, MainCanvas.instance. */
	public Object game(String name) throws Exception {
		return get(get("MainCanvas", "instance"), name);
	}

	public void set(String cls, String name, Object value) throws Exception {
		field(type(cls), name).set(null, value);
	}

	public void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	public Object call(Object o, String name, Object... args) throws Exception {
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o instanceof Class ? null : o, args);
				}
		throw new NoSuchMethodException(name);
	}

	public int scene() throws Exception {
		return num("MainCanvas", "sceneId");
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Waits until the check holds, pressing nothing; fails after the given time. */
	public void waitFor(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (scene " + scene() + ")");
			Thread.sleep(40);
		}
	}

	/** Waits for the game to reach a scene. */
	public void waitScene(int id, long millis) throws Exception {
		waitFor("scene " + id, millis, () -> scene() == id);
	}
}
