/*
 * Runs the packaged program as a separate JVM from the current folder, with the test home as
 * user.home, and drives the tray classes once in this JVM. prepare snapshots what the work folder,
 * the per-user folder and the home folder hold, writes a hardware profile and an empty frames
 * file, and starts a tray host when no system tray is available. start records each process with
 * its output file, which output and cleanUp read later. startAndWait treats a change in count.xml
 * as the end of start-up. cleanUp stops every recorded process and deletes each entry that is not
 * in the snapshots.
 */
package com.privetec.irlinkLite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.sysTray.TrayIcon;
import com.privetec.shared.gui.sysTray.TrayIconDescriptor;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.signalReceiver.SignalReceiver;
import com.privetec.shared.virtualControl.config.SettingsManager;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the installed program as a user would (working folder = the installed irlink.lite/,
 * user.home = the test home with a hardware profile for the sample remote and the file receiver).
 */
class MainTest {
	/**
	 * The folder the tests run in, which must hold irlink.lite.jar; it is also the child's working
	 * folder and is put first on its PATH.
	 */
	private static final File WORK = new File("").getAbsoluteFile();
	private static final String HOME = new File(System.getProperty("user.home")).getAbsolutePath();
	private static final File USER_DIR = new File(HOME, ".irlink");
	private static final File COUNT = new File(USER_DIR, "count.xml");
	private static final File FRAMES = new File(USER_DIR, "frames.txt");
	/**
	 * Each process launched through start, mapped to the temp file that collects its merged
	 * output; insertion order fixes the order in which processes are stopped.
	 */
	private static final Map<Process, File> started = new LinkedHashMap<Process, File>();
	/**
	 * Folder to the names it held before the tests; cleanUp deletes any other entries it finds.
	 */
	private static final Map<File, Set<String>> before = new LinkedHashMap<File, Set<String>>();
	private static Process trayer;

	@BeforeAll
	static void prepare() throws Exception {
		// Listed before mkdirs, so a .irlink folder that this run creates is absent from the
		// snapshot and is removed afterwards.
		Set<String> home = new HashSet<String>(Arrays.asList(USER_DIR.getParentFile().list()));
		USER_DIR.mkdirs();
		before.put(WORK, new HashSet<String>(Arrays.asList(WORK.list())));
		before.put(USER_DIR, new HashSet<String>(Arrays.asList(USER_DIR.list())));
		before.put(USER_DIR.getParentFile(), home);
		// Polls up to 100 times at 100 ms, about 10 seconds, for the tray to appear; if it never
		// does, the tests still go on.
		if (!SystemTray.isSupported()) {
			trayer = new ProcessBuilder("trayer").start();
			for (int i = 0; i < 100 && !SystemTray.isSupported(); i++)
				Thread.sleep(100);
		}
		// The first name list returns is used; an empty folder makes remotes[0] throw, so prepare
		// fails.
		String[] remotes = new File("../remoteControl").list((dir, name) -> name.endsWith("_rc.jar"));
		HardwareProfile.saveConfiguration(remotes[0], "irfile_sr.jar");
		// createNewFile leaves an existing frames file as it is.
		FRAMES.createNewFile();
		// Matches the child's -Duser.language=en, so titles looked up in this JVM equal the ones
		// the child shows.
		Locale.setDefault(Locale.ENGLISH);
		IRLinkUtilities.loadHeadlessResources();
	}

	@AfterAll
	static void cleanUp() throws Exception {
		// Programs are stopped before the tray host is destroyed and before the output files are
		// deleted.
		for (Process p : started.keySet())
			stop(p);
		if (trayer != null)
			trayer.destroy();
		for (File f : started.values())
			f.delete();
		for (Map.Entry<File, Set<String>> dir : before.entrySet())
			for (File f : dir.getKey().listFiles())
				if (!dir.getValue().contains(f.getName()))
					delete(f);
	}

	@Test
	void startsOnceAndASecondStartExits() throws Exception {
		writeSettings(null);
		Process first = startAndWait();
		// The relative path resolves against WORK, the child's working folder, so this checks that
		// the running program wrote its key map there.
		assertTrue(new File("keyMap.xml").isFile());
		// the OSD takes the focus when it shows its menu, so the second start's dialog comes after it
		new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", "^IRLinkOSD$").start().waitFor(30, TimeUnit.SECONDS);
		Process second = start(WORK);
		// The second instance's dialog is found by the app.run.allready.cap title; once Enter
		// dismisses it, that instance must exit with status 1 while the first one keeps running.
		pressEnterOn("^" + IRLinkUtilities.headlessResourceBundle.getString("app.run.allready.cap") + "$", second);
		assertTrue(second.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, second.exitValue());
		assertTrue(first.isAlive(), output(first));
		stop(first);
	}

	@Test
	void autostartEntryFollowsTheSetting() throws Exception {
		// Each pass rewrites the settings and waits for a full start before the registry is read,
		// so the check sees only that pass's value.
		for (String autostart : new String[] { "true", "false" }) {
			writeSettings(autostart);
			stop(startAndWait());
			Properties registry = new Properties();
			try (InputStream in = new FileInputStream(new File(USER_DIR, "registry.properties"))) {
				registry.load(in);
			}
			assertEquals(autostart.equals("true"), registry.containsKey("autostart.IRLink"), autostart);
		}
	}

	@Test
	void startupFailureIsReportedAndLogged() throws Exception {
		// The settings file is truncated XML, so the test expects an error dialog, exit status 0
		// and a SAXParseException in irlink.log.
		Files.write(new File(SettingsManager.getCurrentUserSettingsFilename()).toPath(), "<settings".getBytes());
		Process p = start(WORK, "doLog");
		pressEnterOn("Exception$", p);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		String log = new String(Files.readAllBytes(new File("irlink.log").toPath()));
		assertTrue(log.contains("SAXParseException"), log);
	}

	@Test
	void trayShowsTheReceiverStateAndReportsMenuItems() throws Exception {
		HardwareProfile hardware = HardwareProfile.getHardwareProfile();
		// This test runs in this JVM against the hardware profile that prepare saved.
		assertTrue(hardware.loadHardwareDrivers());
		TrayIcon tray = TrayIcon.getInstance();
		Image ok = TrayIcon.loadImage("images\\ir_link.ico"), error = TrayIcon.loadImage("images/ir_link_error.ico");
		tray.registerTrayIcon("normal", new TrayIconDescriptor(ok, "ok"));
		tray.registerTrayIcon("SR_error", new TrayIconDescriptor(error, "error"));
		List<Integer> selected = new ArrayList<Integer>();
		tray.addMenuListener(selected::add);
		tray.addMenuItem("osd", 3);
		tray.addMenuItem("config", 1);
		tray.addMenuItem("help", 4);
		tray.addMenuItem("exit", 2);
		// No receiver has been started yet, so the SR_error descriptor is expected.
		tray.resetState();
		// Assumes the icon TrayIcon added is the only one on the system tray.
		java.awt.TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		assertEquals("error", icon.getToolTip());
		assertSame(error, icon.getImage());
		SignalReceiver receiver = hardware.getInstalledSignalReceiver();
		Map<String, String> settings = new HashMap<String, String>();
		// a file the driver can't open leaves the receiver stopped, a good one starts it
		settings.put("signalReceiver", USER_DIR.getPath());
		receiver.startDevice(settings);
		tray.resetState();
		assertEquals("error", icon.getToolTip());
		settings.put("signalReceiver", FRAMES.getPath());
		receiver.startDevice(settings);
		// stopDevice sits in finally so that a failing resetState cannot leave the receiver
		// running.
		try {
			tray.resetState();
		} finally {
			receiver.stopDevice();
		}
		assertEquals("ok", icon.getToolTip());
		assertSame(ok, icon.getImage());

		PopupMenu menu = icon.getPopupMenu();
		List<String> labels = new ArrayList<String>();
		// Fires each item's listeners in menu order and then the icon's own listeners; ids 3, 1,
		// 4, 2 follow the addMenuItem calls, and the trailing 0 must come from activating the
		// icon.
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			labels.add(item.getLabel());
			for (ActionListener l : item.getActionListeners())
				l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
		}
		for (ActionListener l : icon.getActionListeners())
			l.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, null));
		assertEquals(Arrays.asList("osd", "config", "help", "exit"), labels);
		assertEquals(Arrays.asList(3, 1, 4, 2, 0), selected);
		tray.destroy();
		// destroy must take the icon off the system tray.
		assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
	}

	/**
	 * A null autostart is dropped by saveConfiguration, so the key is then missing from the file.
	 */
	private static void writeSettings(String autostart) throws Exception {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("signalReceiver", FRAMES.getPath());
		settings.put("irlink_lite_autostart", autostart);
		SettingsManager.saveConfiguration(SettingsManager.getCurrentUserSettingsFilename(), settings);
	}

	private static Process start(File dir, String... args) throws IOException {
		// user.home is passed explicitly so the child uses the test home; the language flag keeps
		// its dialog titles English.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + HOME, "-Duser.language=en", "-jar", new File(WORK, "irlink.lite.jar").getPath()));
		command.addAll(Arrays.asList(args));
		File out = File.createTempFile("irlink", ".out");
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out);
		// Prepending WORK to PATH makes executables in the work folder win over those of the same
		// name elsewhere.
		builder.environment().put("PATH", WORK + File.pathSeparator + System.getenv("PATH"));
		Process p = builder.start();
		started.put(p, out);
		return p;
	}

	/** Starts the program and waits until it has counted the start, its last start-up step. */
	private static Process startAndWait() throws Exception {
		// The previous contents are compared rather than checking that the file exists, so a start
		// after an earlier one is still detected.
		String counted = COUNT.exists() ? new String(Files.readAllBytes(COUNT.toPath())) : "";
		Process p = start(WORK);
		// Waits up to 600 × 100 ms, about 60 seconds, and fails at once with the output if the
		// program exits first.
		for (int i = 0; i < 600; i++) {
			if (!p.isAlive())
				fail("exited " + p.exitValue() + ": " + output(p));
			if (COUNT.exists() && !new String(Files.readAllBytes(COUNT.toPath())).equals(counted))
				return p;
			Thread.sleep(100);
		}
		fail("no start: " + output(p));
		return p;
	}

	/** Waits for a window of that title and presses Enter until the process ends. */
	private static void pressEnterOn(String title, Process p) throws Exception {
		Process search = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", title).start();
		// The search is abandoned after 30 seconds; Enter is then pressed at most 20 times with
		// 500 ms waits, about 10 seconds, until the process ends.
		if (!search.waitFor(30, TimeUnit.SECONDS))
			search.destroy();
		for (int i = 0; i < 20 && p.isAlive(); i++) {
			new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
			p.waitFor(500, TimeUnit.MILLISECONDS);
		}
	}

	private static String output(Process p) throws IOException {
		return new String(Files.readAllBytes(started.get(p).toPath()));
	}

	private static void stop(Process p) throws InterruptedException {
		// Descendants are destroyed first so none outlive the parent; a process still alive after
		// 10 seconds is killed forcibly.
		p.descendants().forEach(ProcessHandle::destroy);
		p.destroy();
		if (!p.waitFor(10, TimeUnit.SECONDS))
			p.destroyForcibly();
	}

	private static void delete(File f) {
		// listFiles returns null for a plain file, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
