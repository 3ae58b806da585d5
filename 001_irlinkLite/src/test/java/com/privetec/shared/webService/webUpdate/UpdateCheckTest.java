/*
 * Tests the update check and licence lookup against a local UpdateServer. Before each test it
 * copies the installed plugins, irlink.lite/resources and irlink.lite/skins folders into a temp
 * folder, adds setup.sh and a file in no monitored folder, serves that folder on a free loopback
 * port and saves the URL as the per-user updateServerUrl setting. A key.xml holding a paid key is
 * written once for the class, then deleted along with the settings file. Tests drive
 * VersionChecker directly, or AboutPanel's update button from a background thread while polling
 * for the dialog it shows.
 */
package com.privetec.shared.webService.webUpdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.gui.local.AboutPanel;
import com.privetec.server.UpdateServer;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.virtualControl.config.KeyManager;
import com.privetec.shared.virtualControl.config.SettingsManager;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class UpdateCheckTest {
	/**
	 * The install root is taken to be the parent of the working directory, so the tests must run
	 * from a folder one level below it.
	 */
	static final File ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
	/**
	 * This is the shared key file in all-users app data, not a file in the temp folder, so the
	 * tests overwrite and then delete it.
	 */
	static final File KEY = new File(SettingsManager.getAllUsersAppData() + "/IRLink/key.xml");
	Path served;
	HttpServer server;

	@BeforeAll
	static void paidKey() throws IOException {
		KEY.getParentFile().mkdirs();
		Files.writeString(KEY.toPath(), "<key value=\"PAID-1\" confirmed=\"0\"/>");
	}

	@AfterAll
	static void dropFiles() {
		KEY.delete();
		// File.delete fails on a non-empty folder, so the IRLink folder is removed only if nothing
		// else is left in it.
		KEY.getParentFile().delete();
		new File(SettingsManager.getCurrentUserSettingsFilename()).delete();
	}

	/** a copy of the installed monitored folders, the installer and a file nobody monitors */
	@BeforeEach
	void serve() throws Exception {
		served = Files.createTempDirectory("served");
		for (String dir : new String[] {"plugins", "irlink.lite/resources", "irlink.lite/skins"})
			for (Path p : walk(ROOT.toPath().resolve(dir))) {
				Path copy = served.resolve(ROOT.toPath().relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(copy);
				else
					Files.copy(p, copy);
			}
		// The installer records the physical folder it runs in, which the last test compares with
		// the install root.
		write("setup.sh", "#!/bin/sh\npwd -P > '" + served.resolve("ran") + "'\n");
		write("irlink.lite/notes/readme.txt", "not monitored");
		server = UpdateServer.start(served.toFile(), 0);
		point(server.getAddress().getPort());
	}

	@AfterEach
	void stop() throws IOException {
		server.stop(0);
		List<Path> all = walk(served);
		for (int i = all.size() - 1; i >= 0; i--)
			Files.delete(all.get(i));
	}

	static List<Path> walk(Path dir) throws IOException {
		try (Stream<Path> s = Files.walk(dir)) {
			return s.sorted(Comparator.naturalOrder()).toList();
		}
	}

	static void point(int port) throws Exception {
		// Tests rely on each save leaving only the given settings: after the save at 295 no
		// updateServerUrl is left, and the save at 297 leaves no proxy either.
		save(Map.of("updateServerUrl", "http://127.0.0.1:" + port + "/"));
	}

	static void save(Map<String, String> settings) throws Exception {
		SettingsManager.saveConfiguration(SettingsManager.getCurrentUserSettingsFilename(), settings);
	}

	Path write(String file, String text) throws IOException {
		Path p = served.resolve(file);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}

	/**
	 * Waits up to 200 × 100 ms, about 20 seconds, and then asserts, so a timeout fails the test
	 * rather than returning.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/** presses the panel's update button and closes the answer it shows; returns the answer's title */
	static String update(AboutPanel panel) throws Exception {
		JButton button = null;
		for (Component c : panel.getComponents())
			if (c instanceof JButton b && b.getText().equals(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.update.text")))
				button = b;
		// If no button carries the update text, button stays null and the ActionEvent constructor
		// throws IllegalArgumentException.
		ActionEvent press = new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "");
		// The press runs on its own thread because a modal option pane blocks its caller until it
		// closes.
		new Thread(() -> panel.actionPerformed(press)).start();
		JDialog[] answer = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponentCount() > 0
						&& d.getContentPane().getComponent(0) instanceof JOptionPane)
					answer[0] = d;
			return answer[0] != null;
		});
		SwingUtilities.invokeAndWait(answer[0]::dispose);
		// Waiting for the button to be enabled again keeps the next press from starting while this
		// check still runs.
		waitFor(button::isEnabled);
		return answer[0].getTitle();
	}

	@Test
	void aboutPanelBlanksARefusedPaidKeyAndComparesTheInstallTree() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		IRLinkUtilities.loadHeadlessResources();
		AboutPanel panel = new AboutPanel();
		assertTrue(KeyManager.isKeyPayed());
		// The served tree is a copy of the install tree, so no update is expected, while the
		// licence server's refusal is expected to turn the paid key free and blank its value in
		// key.xml.
		assertEquals(IRLinkUtilities.headlessResourceBundle.getString("app.run.update.fresh.cap"), update(panel));
		assertTrue(KeyManager.isKeyFree());
		assertTrue(Files.readString(KEY.toPath()).contains("value=\"\""));

		// Changes the deepest file under skins, which is inside the recursively monitored folder.
		Path skin = walk(served.resolve("irlink.lite/skins")).stream().filter(Files::isRegularFile)
				.max(Comparator.comparing(p -> p.getNameCount())).get();
		Files.writeString(skin, "changed");
		assertEquals(IRLinkUtilities.headlessResourceBundle.getString("app.run.update.is.cap"), update(panel));
	}

	@Test
	void onlyMonitoredFilesOnTheServerCount() throws Exception {
		VersionChecker checker = new VersionChecker("IRLink.Lite");
		checker.addDirectoryForMonitoring("plugins", false);
		checker.addDirectoryForMonitoring("irlink.lite\\skins", true);
		checker.addFileForMonitoring("irlink.lite/resources/resources_gui_en.properties");
		// A file in a subfolder of the non-recursive plugins folder, and a new file next to the
		// single monitored file, are both expected not to count.
		Path below = write("plugins/old/x_pm.jar", "below a flat folder");
		Path beside = write("irlink.lite/resources/new.properties", "beside a monitored file");
		assertFalse(checker.isUpdateAvailable());
		Files.delete(below);
		Files.delete(beside);
		for (String file : new String[] {"plugins/new_pm.jar", "irlink.lite/skins/a/b/new.png"}) {
			Path added = write(file, "missing here");
			assertTrue(checker.isUpdateAvailable(), file);
			Files.delete(added);
		}
		Path gui = served.resolve("irlink.lite/resources/resources_gui_en.properties");
		// Replacing one character with another keeps the file's length, so only its content, not
		// its size, tells it apart.
		Files.writeString(gui, Files.readString(gui).replace('=', ':'));
		assertTrue(checker.isUpdateAvailable());
	}

	@Test
	void theDefaultServerIsReachedThroughTheProxySetting() throws Exception {
		// The proxy is the local server itself, so without an updateServerUrl the default server's
		// request still reaches the served tree.
		save(Map.of("proxyHost", "127.0.0.1", "proxyPort", "" + server.getAddress().getPort()));
		assertFalse(new VersionChecker("IRLink.Lite").isUpdateAvailable());
		save(Map.of());
		assertThrows(IOException.class, () -> new VersionChecker("IRLink.Lite").isUpdateAvailable());
	}

	@Test
	void noServerOrAnUnreadableAnswerFails() throws Exception {
		HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		garbage.createContext("/", e -> {
			e.sendResponseHeaders(200, 7);
			e.getResponseBody().write("garbage".getBytes());
			e.close();
		});
		garbage.start();
		point(garbage.getAddress().getPort());
		assertThrows(SAXException.class, () -> new VersionChecker("IRLink.Lite").isUpdateAvailable());
		garbage.stop(0);
		// With the server stopped, the saved URL points at a closed port, so both the update check
		// and the key lookup fail to connect.
		assertThrows(IOException.class, () -> new VersionChecker("IRLink.Lite").isUpdateAvailable());
		assertThrows(IOException.class, () -> LookupKey.isKeyGenuine("PAID-1"));
	}

	@Test
	void startsTheInstallerTheServerNamesInTheInstallRoot() throws Exception {
		new VersionChecker("IRLink.Lite").startWebInstaller();
		File ran = served.resolve("ran").toFile();
		waitFor(() -> ran.length() > 0);
		// The installer is expected to run in the install root, not in the folder it was served
		// from.
		assertEquals(ROOT.getCanonicalPath(), Files.readString(ran.toPath()).trim());
	}
}
