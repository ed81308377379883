/*
 * Plays the game on MicroEmulator's headless phone for the tests, in step with its loop.
 *
 * start() runs GameMIDlet once per JVM (surefire forks one JVM per test class) under the test's
 * own class loader (--appclassloader system), so a test uses the game's classes directly and reads
 * private members with get(); resources come from the class path (target/classes), and the record
 * store lives in memory, empty in each new JVM (Headless's --rms memory). After each
 * frame is painted the game waits until the test asks for more frames: between two calls here
 * nothing moves, so a test always reads one whole frame. A key is pressed on the canvas and held
 * over whole frames, since the loop snapshots the keys once a frame. An exception that killed the
 * game thread, or one that painting printed on MicroEmulator's event thread, fails the next call.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

public final class Phone {

	/**
	 * Key codes for press(): the game actions, the soft keys, '*' and '#'; digit n is '0' + n.
	 */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int STAR = 42;
	public static final int POUND = 35;

	/**
	 * A state to wait for. holds() runs while the game stands still between two frames.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Frames a wait may take (about 40 s of play), and the real time one frame may take.
	 */
	public static int maxFrames = 600;
	private static final long frameTimeout = 15000;

	private static final Object lock = new Object();
	private static DataReader canvas;
	private static Thread loop;
	// The game pauses after painting a frame whose DataReader.frameCounter reaches until
	private static int until;
	private static boolean paused;
	private static MutableImage screen;
	private static Throwable died;
	private static final StringBuffer paintErrors = new StringBuffer();

	private Phone() {
	}

	/**
	 * Runs after each paint on the event thread, while the game thread waits in serviceRepaints.
	 * A paint asked for in the middle of a step (requestRepaint) first waits for the step to end.
	 * A paint that threw stops the game for good.
	 */
	private static final DisplayRepaintListener listener = new DisplayRepaintListener() {
		public void repaintInvoked(MutableImage image) {
			try {
				long end = System.currentTimeMillis() + frameTimeout;
				while (loop.getState() == Thread.State.RUNNABLE && System.currentTimeMillis() < end) {
					Thread.sleep(1);
				}
				synchronized (lock) {
					screen = image;
					while (DataReader.frameCounter >= until || paintErrors.length() > 0) {
						paused = true;
						lock.notifyAll();
						lock.wait();
					}
					paused = false;
				}
			} catch (InterruptedException e) {
			}
		}
	};

	/**
	 * Starts the game once per JVM and stops it at its first painted frame.
	 */
	public static synchronized void start() throws Exception {
		if (canvas != null) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				synchronized (lock) {
					died = e;
					lock.notifyAll();
				}
			}
		});
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] bytes, int offset, int length) {
				err.write(bytes, offset, length);
				if (Thread.currentThread().getName().equals("event-thread")) {
					synchronized (lock) {
						paintErrors.append(new String(bytes, offset, length));
					}
				}
			}
		}, true));

		Headless.main(new String[] { "--appclassloader", "system", "--device", "org/microemu/device/resizable/device.xml",
				"--resizableDevice", "320", "220", "GameMIDlet" });
		long end = System.currentTimeMillis() + frameTimeout;
		while (loop == null) {
			check();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game loop did not start");
			}
			Thread.sleep(10);
			for (Iterator threads = Thread.getAllStackTraces().keySet().iterator(); threads.hasNext();) {
				Thread thread = (Thread) threads.next();
				StackTraceElement[] stack = thread.getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					if (stack[i].getClassName().equals("DataReader") && stack[i].getMethodName().equals("run")) {
						loop = thread;
					}
				}
			}
		}
		canvas = (DataReader) get(DataReader.class, "canvas");
		EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
		((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(listener);
		frames(1);
	}

	/**
	 * Fails with the game thread's exception, or with what painting printed (whole once the
	 * game has stopped after the paint).
	 */
	public static void check() {
		synchronized (lock) {
			if (died != null) {
				throw new AssertionError("the game thread died: " + died, died);
			}
			if (paintErrors.length() > 0) {
				throw new AssertionError("painting threw: " + paintErrors);
			}
		}
	}

	/**
	 * Lets the game run n frames and stops it again.
	 */
	public static void frames(int n) throws InterruptedException {
		synchronized (lock) {
			until = DataReader.frameCounter + n;
			lock.notifyAll();
			int last = DataReader.frameCounter;
			long end = System.currentTimeMillis() + frameTimeout;
			while (!paused || DataReader.frameCounter < until) {
				if (died != null || paused && paintErrors.length() > 0) {
					check();
				}
				if (DataReader.frameCounter != last) {
					last = DataReader.frameCounter;
					end = System.currentTimeMillis() + frameTimeout;
				} else if (System.currentTimeMillis() > end) {
					throw new AssertionError("the game loop stopped at " + state());
				}
				lock.wait(50);
			}
		}
		check();
	}

	/**
	 * Runs the game frame by frame until the condition holds, at most maxFrames frames.
	 */
	public static void waitUntil(String what, Condition condition) throws Exception {
		for (int frame = 0; !condition.holds(); frame++) {
			if (frame == maxFrames) {
				throw new AssertionError("no " + what + " after " + maxFrames + " frames, at " + state());
			}
			frames(1);
		}
	}

	/**
	 * Presses a key for two frames, then lets it go for two.
	 */
	public static void press(int code) throws InterruptedException {
		hold(code, 2);
	}

	/**
	 * Holds a key down for n frames, then lets it go for two (walking: one step a few frames).
	 */
	public static void hold(int code, int n) throws InterruptedException {
		canvas.keyPressed(code);
		frames(n);
		canvas.keyReleased(code);
		frames(2);
	}

	/**
	 * Reads a field of any access: an instance's, or a class's static one when target is a
	 * Class. Fields of superclasses are found too.
	 */
	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof Class ? null : target);
	}

	/**
	 * Sets a field of any access, found as get() finds it.
	 */
	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class type = target instanceof Class ? (Class) target : target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	/**
	 * The start's phase: 0 start-up, 1 and 2 the slot browser, 4 the field is built, 3 it runs.
	 */
	public static int phase() throws Exception {
		return getInt(DataReader.class, "phase");
	}

	/**
	 * Calls a method of any access by its name and number of arguments: an instance's, or a
	 * class's static one when target is a Class.
	 */
	public static Object call(Object target, String name, Object... args) throws Exception {
		boolean isStatic = target instanceof Class;
		Method[] methods = (isStatic ? (Class) target : target.getClass()).getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				methods[i].setAccessible(true);
				return methods[i].invoke(isStatic ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Presses the keys one after the other.
	 */
	public static void keys(int... codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++) {
			press(codes[i]);
		}
	}

	/**
	 * The field running on its map, or a new game's when none runs.
	 */
	public static BattleMenu field() throws Exception {
		start();
		return phase() == 3 ? (BattleMenu) DataReader.current : newGame();
	}

	/**
	 * A new game on the world map at (8, 11): a running session ends (field state 17, as the
	 * party menu's quit ends it), and the slot browser's first empty slot starts.
	 */
	public static BattleMenu newGame() throws Exception {
		start();
		if (phase() == 3) {
			DataReader.current.targetIndex = 17;
		}
		browser();
		while (Game.playerSlots[Game.getSelectedSlot()].members[0].maxHp != 0) {
			press(RIGHT);
		}
		press(FIRE);
		BattleMenu field = running();
		at(0, 8, 11);
		return field;
	}

	/**
	 * A new game's party at the town's gate (11, 14).
	 */
	public static BattleMenu town() throws Exception {
		BattleMenu field = newGame();
		walk(UP, 1);
		at(1, 11, 14);
		return field;
	}

	/**
	 * Waits until the slot browser shows.
	 */
	public static void browser() throws Exception {
		waitUntil("slot browser", new Condition() {
			public boolean holds() throws Exception {
				return phase() == 2;
			}
		});
	}

	/**
	 * Waits until a field stands on its map (state 2) and returns it.
	 */
	public static BattleMenu running() throws Exception {
		state(2);
		return (BattleMenu) DataReader.current;
	}

	/**
	 * Waits until the field is in the state.
	 */
	public static void state(final int state) throws Exception {
		waitUntil("field state " + state, new Condition() {
			public boolean holds() {
				return DataReader.current instanceof BattleMenu && DataReader.current.currentIndex == state;
			}
		});
	}

	/**
	 * Waits until the party stands on the map at x, y, ready for keys.
	 */
	public static void at(final int map, final int x, final int y) throws Exception {
		waitUntil("map " + map + " at " + x + ", " + y, new Condition() {
			public boolean holds() throws Exception {
				Game field = DataReader.current;
				return field instanceof BattleMenu && Game.saveData.mapId == map && pos()[0] == x && pos()[1] == y
						&& field.currentIndex == 2 && getInt(field, "scriptCommand") == 0
						&& get(field, "dirty").equals(Boolean.TRUE);
			}
		});
	}

	/**
	 * Warps the party with the event scripts' warp op and waits until it stands there.
	 */
	public static void warp(int map, int x, int y, int facing) throws Exception {
		call(DataReader.current, "startScript", new byte[] { 6, (byte) map, (byte) x, (byte) y, (byte) facing, 16 });
		at(map, x, y);
	}

	/**
	 * The party's x, y and facing on the map.
	 */
	public static int[] pos() throws Exception {
		return (int[]) get(DataReader.current, "playerPos");
	}

	/**
	 * Walks a route of (key, n) pairs: n tiles a step at a time in the key's direction; a map
	 * change ends a pair's walk.
	 */
	public static void walk(int... route) throws Exception {
		for (int leg = 0; leg < route.length; leg += 2) {
			walk(route[leg], route[leg + 1]);
		}
	}

	/**
	 * Walks the route, then waits until the party stands on the map at x, y.
	 */
	public static void walkTo(int map, int x, int y, int... route) throws Exception {
		walk(route);
		at(map, x, y);
	}

	private static void walk(int key, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			int x = pos()[0];
			int y = pos()[1];
			int map = Game.saveData.mapId;
			for (int t = 0; t < 40 && pos()[0] == x && pos()[1] == y && map == Game.saveData.mapId; t++) {
				hold(key, 1);
			}
		}
	}

	/**
	 * Looks at what the party faces, then turns the dialog's pages until it is closed and the look
	 * is over (a few frames after its dialog).
	 */
	public static void talk() throws Exception {
		final Game field = DataReader.current;
		press(FIRE);
		for (int i = 0; i < 30 && (getInt(field, "scriptCommand") != 0 || getInt(field, "talkTarget") >= 0); i++) {
			press(FIRE);
		}
		waitUntil("the look over", new Condition() {
			public boolean holds() throws Exception {
				return get(field, "inspecting").equals(Boolean.FALSE);
			}
		});
	}

	/**
	 * Starts an event script on the field and runs the game until the script has ended.
	 */
	public static void script(final BattleMenu field, byte[] script) throws Exception {
		call(field, "startScript", script);
		waitUntil("the script's end", new Condition() {
			public boolean holds() throws Exception {
				return get(field, "scriptBytes") == null;
			}
		});
	}

	/**
	 * Turns to the key's side, then talks to what stands there.
	 */
	public static void talk(int key) throws Exception {
		hold(key, 1);
		talk();
	}

	/**
	 * Opens the party menu at its top list.
	 */
	public static void menu() throws Exception {
		Game field = DataReader.current;
		for (int i = 0; i < 40 && field.currentIndex != 8; i++) {
			press(SOFT_RIGHT);
		}
		frames(5);
	}

	/**
	 * Waits until the party menu is in the state.
	 */
	public static void partyMenu(final int state) throws Exception {
		waitUntil("party menu state " + state, new Condition() {
			public boolean holds() throws Exception {
				Game menu = (Game) get(DataReader.current, "partyMenu");
				return menu != null && menu.currentIndex == state;
			}
		});
	}

	/**
	 * How many of the item the party holds.
	 */
	public static int count(int item) {
		int row = Game.findItemIndex(item);
		return row < 0 ? 0 : Game.saveData.items[row][1];
	}

	/**
	 * Writes the current screen, as the phone shows it, to target/shots/NAME.png and returns it.
	 */
	public static BufferedImage shot(String name) throws Exception {
		BufferedImage image;
		synchronized (lock) {
			int width = screen.getWidth();
			int height = screen.getHeight();
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			// getData() would return the first grab again: draw the screen's own image instead
			image.getGraphics().drawImage(((org.microemu.device.j2se.J2SEMutableImage) screen).getImage(), 0, 0, null);
		}
		File file = new File("target/shots/" + name + ".png");
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		return image;
	}

	private static String state() {
		Game current = DataReader.current;
		String state = "frame " + DataReader.frameCounter + ", phase ";
		try {
			state += phase();
		} catch (Exception e) {
			state += e;
		}
		if (current != null) {
			state += ", " + current.getClass().getName() + " state " + current.currentIndex + "/" + current.targetIndex;
		}
		return state;
	}
}
