/*
 * Stand-in for the JNI binding to the Windows API. Same members, doing the work through the JDK:
 * a process handle is a pid, keys and mouse go through java.awt.Robot, and the registry is the
 * properties file registry.properties in the per-user folder.
 */
package com.privetec.shared.etc;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

public class Windows {
	public static final Pattern WINDOW_INFO_DELIMETER = Pattern.compile("##");

	private static final File REGISTRY_FILE = new File(System.getProperty("user.home") + "/.irlink", "registry.properties");
	private static Properties registry;
	private static final Map<Integer, ProcessHandle> openHandles = new HashMap<Integer, ProcessHandle>();
	private static volatile int pressedKey = 0;
	private static Robot robot;
	private static final int[] MODIFIERS = {0x200, KeyEvent.VK_CONTROL, 0x400, KeyEvent.VK_ALT,
			0x800, KeyEvent.VK_SHIFT, 0x1000, KeyEvent.VK_WINDOWS};

	public interface ProcessMonitorListener {
		public void processDied();
	}

	/**
	 * Polls the watched processes every 500 ms and tells the listener once when one of them dies.
	 */
	public static class ProcessDeathMonitor implements Runnable {
		private final ProcessMonitorListener listener;
		private Thread thread;
		private int[] handles;

		public ProcessDeathMonitor(ProcessMonitorListener listener) {
			this.listener = listener;
		}

		public synchronized boolean isMonitorRunning() {
			return thread != null;
		}

		public synchronized void startProcessDeathMonitoring(int[] handles) {
			stopProcessDeathMonitoring();
			this.handles = handles.clone();
			thread = new Thread(this, "ProcessDeathMonitor");
			thread.setDaemon(true);
			thread.start();
		}

		public synchronized void stopProcessDeathMonitoring() {
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		}

		public void run() {
			Thread me = Thread.currentThread();
			int[] watched;
			synchronized (this) {
				watched = handles;
			}
			try {
				while (true) {
					Thread.sleep(500L);
					for (int h : watched) {
						if (!ishProcessValid(h)) {
							synchronized (this) {
								if (thread != me)
									return;
								thread = null;
							}
							listener.processDied();
							return;
						}
					}
				}
			} catch (InterruptedException e) {
				// stopProcessDeathMonitoring ends the polling
			}
		}
	}

	/**
	 * Watches which process is in front. Nothing in this program starts one, so getInstance() is
	 * null unless one runs.
	 */
	public static class ProcessActivationMonitor {
		private static ProcessActivationMonitor instance;

		private ProcessActivationMonitor() {
		}

		public static synchronized ProcessActivationMonitor getInstance() {
			return instance;
		}

		public void stopProcessActivationMonitor() {
			synchronized (ProcessActivationMonitor.class) {
				if (instance == this)
					instance = null;
			}
		}
	}

	public static void initialize() throws Exception {
		registry();
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				KeyEvent e = (KeyEvent) event;
				int code = e.getKeyCode() == KeyEvent.VK_WINDOWS ? 0x5B : e.getKeyCode();
				if (e.getID() == KeyEvent.KEY_PRESSED)
					pressedKey = code;
				else if (e.getID() == KeyEvent.KEY_RELEASED && code == pressedKey)
					pressedKey = 0;
			}
		}, AWTEvent.KEY_EVENT_MASK);
	}

	public static int getCurrentlyPressedKey() {
		return pressedKey;
	}

	public static String getKeyName(int virtualKey) {
		return KeyEvent.getKeyText(virtualKey);
	}

	// Processes

	public static int getCurrentProcessId() {
		return (int) ProcessHandle.current().pid();
	}

	/**
	 * Arguments are joined as on a Windows command line: a quoted one stays whole without its
	 * quotes, others split at blanks; null and empty ones are left out. Returns 0 when the
	 * program cannot be started.
	 */
	public static int launchProcess(String exePath, String[] args, boolean playStream) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(exePath);
		for (String a : args) {
			if (a == null || a.trim().length() == 0)
				continue;
			if (a.length() > 1 && a.startsWith("\"") && a.endsWith("\""))
				cmd.add(a.substring(1, a.length() - 1));
			else
				cmd.addAll(Arrays.asList(a.trim().split("\\s+")));
		}
		try {
			Process p = new ProcessBuilder(cmd).inheritIO().start();
			return open(p.toHandle());
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static synchronized int open(ProcessHandle ph) {
		int h = (int) ph.pid();
		openHandles.put(h, ph);
		return h;
	}

	private static synchronized Optional<ProcessHandle> handle(int h) {
		ProcessHandle ph = openHandles.get(h);
		return ph != null ? Optional.of(ph) : h == 0 ? Optional.<ProcessHandle>empty() : ProcessHandle.of(h);
	}

	public static synchronized void closeProcessHandle(int handle) {
		openHandles.remove(handle);
	}

	public static boolean ishProcessValid(int handle) {
		return handle(handle).map(ProcessHandle::isAlive).orElse(false);
	}

	public static void shutDownProcess(int handle) {
		handle(handle).ifPresent(ph -> {
			ph.descendants().forEach(ProcessHandle::destroy);
			ph.destroy();
		});
	}

	public static void terminateApp(String installPath) {
		ProcessHandle.allProcesses().filter(ph -> runs(ph, installPath)).forEach(ProcessHandle::destroy);
	}

	/**
	 * activationParams is "path=<exe>" with an optional "##<window class>"; the handle of a live
	 * process whose command or one of whose arguments ends with <exe>, or 0.
	 */
	public static int getWin32ProcessHandle(String activationParams) {
		String exe = exeOf(activationParams);
		return ProcessHandle.allProcesses().filter(ph -> runs(ph, exe)).findFirst().map(Windows::open).orElse(0);
	}

	private static String exeOf(String activationParams) {
		String exe = WINDOW_INFO_DELIMETER.split(activationParams, 2)[0];
		return exe.startsWith("path=") ? exe.substring(5) : exe;
	}

	private static boolean runs(ProcessHandle ph, String exe) {
		if (ph.pid() == ProcessHandle.current().pid() || !ph.isAlive())
			return false;
		ProcessHandle.Info info = ph.info();
		if (info.command().map(c -> c.endsWith(exe)).orElse(false))
			return true;
		return Arrays.stream(info.arguments().orElse(new String[0])).anyMatch(a -> a.endsWith(exe));
	}

	/**
	 * True when a process for activationParams runs; its window is not raised here.
	 */
	public static boolean activateApp(String activationParams) {
		return getWin32ProcessHandle(activationParams) != 0;
	}

	/**
	 * Other programs' windows are out of reach: a player is taken to be in the full-screen state
	 * its launch arguments asked for, so no full-screen keystroke is replayed.
	 */
	public static boolean isWindowFullScreen(String installPath) {
		return true;
	}

	public static void launchApplication(String path, boolean wait) {
		try {
			File opener = findOnPath("xdg-open");
			if (opener == null) {
				Desktop.getDesktop().open(new File(path));
				return;
			}
			Process p = new ProcessBuilder(opener.getPath(), path).inheritIO().start();
			if (wait)
				p.waitFor();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// Keyboard, mouse, sound

	private static synchronized Robot robot() {
		try {
			if (robot == null)
				robot = new Robot();
			return robot;
		} catch (AWTException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * packedKey: KeyEvent VK_ code in the low byte | 0x200 Ctrl | 0x400 Alt | 0x800 Shift | 0x1000 Win.
	 * targetWindow "path=<exe>[##class]" is activated first; "" or null types into the focused window.
	 */
	public static void sendKeyStroke(int packedKey, String targetWindow) {
		if (targetWindow != null && targetWindow.length() != 0)
			activateApp(targetWindow);
		Robot r = robot();
		for (int i = 0; i < MODIFIERS.length; i += 2)
			if ((packedKey & MODIFIERS[i]) != 0)
				r.keyPress(MODIFIERS[i + 1]);
		r.keyPress(packedKey & 0xFF);
		r.keyRelease(packedKey & 0xFF);
		for (int i = MODIFIERS.length - 2; i >= 0; i -= 2)
			if ((packedKey & MODIFIERS[i]) != 0)
				r.keyRelease(MODIFIERS[i + 1]);
		r.waitForIdle();
	}

	public static void moveMouse(int dx, int dy) {
		Point p = MouseInfo.getPointerInfo().getLocation();
		robot().mouseMove(p.x + dx, p.y + dy);
	}

	public static void mouseClick(int button) {
		int mask = InputEvent.getMaskForButton(button);
		robot().mousePress(mask);
		robot().mouseRelease(mask);
	}

	public static void changeVolume(int stepPercent) {
		amixer(Math.abs(stepPercent) + (stepPercent < 0 ? "%-" : "%+"));
	}

	public static void toggleMute() {
		amixer("toggle");
	}

	private static void amixer(String value) {
		File amixer = findOnPath("amixer");
		if (amixer != null)
			run(amixer.getPath(), "-q", "set", "Master", value);
	}

	private static String run(String... cmd) {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			p.getInputStream().transferTo(out);
			p.waitFor();
			return out.toString().trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "";
		}
	}

	// Files and drives

	private static File findOnPath(String name) {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			File f = new File(dir, name);
			if (f.isFile() && f.canExecute())
				return f;
		}
		return null;
	}

	/**
	 * 3 for a CD or DVD file system (the program's "media CD"), 2 for any other drive.
	 */
	public static int getDriveType(String path) {
		try {
			String type = Files.getFileStore(Paths.get(path)).type();
			return type.equals("iso9660") || type.equals("udf") ? 3 : 2;
		} catch (IOException e) {
			return 2;
		}
	}

	public static String[] enumCommPorts() {
		List<String> ports = new ArrayList<String>();
		String[] names = new File("/dev").list();
		for (String n : names == null ? new String[0] : names)
			if (n.startsWith("ttyS") || n.startsWith("ttyUSB"))
				ports.add("/dev/" + n);
		String[] result = ports.toArray(new String[0]);
		Arrays.sort(result);
		return result;
	}

	/**
	 * storedPath if it exists, else typicalPath if it exists, else the program's file name found on
	 * PATH, else storedPath.
	 */
	public static String tryLocateFile(String typicalPath, String storedPath, boolean ask) {
		for (String p : new String[] {storedPath, typicalPath})
			if (p != null && new File(p).exists())
				return p;
		for (String p : new String[] {storedPath, typicalPath}) {
			if (p == null)
				continue;
			File f = findOnPath(p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) + 1));
			if (f != null)
				return f.getPath();
		}
		return storedPath;
	}

	// Registry

	private static synchronized Properties registry() throws IOException {
		if (registry == null) {
			Properties p = new Properties();
			if (REGISTRY_FILE.exists()) {
				InputStream in = new FileInputStream(REGISTRY_FILE);
				try {
					p.load(in);
				} finally {
					in.close();
				}
			}
			registry = p;
		}
		return registry;
	}

	/**
	 * Adds (enabled) or removes the autostart entry "autostart.<name>" = command.
	 */
	public static synchronized void checkStartUp(String name, String command, boolean enabled) {
		try {
			Properties p = registry();
			if (enabled ? command.equals(p.getProperty("autostart." + name)) : !p.containsKey("autostart." + name))
				return;
			if (enabled)
				p.setProperty("autostart." + name, command);
			else
				p.remove("autostart." + name);
			REGISTRY_FILE.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(REGISTRY_FILE);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The program stored as "extension<ext>" (e.g. extension.mp3), else the desktop's default
	 * application for the extension's MIME type, else null.
	 */
	public static String getRegistryKeyForExtension(String ext) {
		try {
			String program = registry().getProperty("extension" + ext);
			if (program != null)
				return program;
			File xdgMime = findOnPath("xdg-mime");
			String mime = Files.probeContentType(Paths.get("file" + ext));
			if (xdgMime == null || mime == null)
				return null;
			String desktop = run(xdgMime.getPath(), "query", "default", mime);
			return desktop.length() == 0 ? null : desktop;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
