/*
 * Acts as the OSD program over the loopback socket and checks each screen the application sends
 * back: modes and main menu on connection, status messages, help and back, the file chooser with
 * its history, starting the player and reporting its end. Messages both ways are UTF-8 XML
 * envelopes ended by a zero byte; send adds the envelope and terminator, and recv reads up to the
 * terminator. Setup writes a key map with six modes and a shell script that logs its arguments and
 * runs while a marker file exists. The static vc, socket and stream are shared, and each test
 * starts from the screen the previous one left.
 */
package com.privetec.irlinkLite.virtualControl;

import static org.junit.jupiter.api.Assertions.*;

import com.privetec.irlinkLite.gui.osd.OsdManager;
import com.privetec.irlinkLite.gui.remote.Field;
import com.privetec.irlinkLite.gui.remote.SocketGate;
import com.privetec.irlinkLite.plugin.SessionPlugin;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.virtualControl.ConfigDetails;
import com.privetec.shared.virtualControl.ConfigProfile;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.config.KeyMapManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The OSD jobs over the socket, this test acting as the OSD program: one connection per JVM, so
 * the steps run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OsdJobsTest {
	static final File home = new File(System.getProperty("user.home"));
	/**
	 * The player script and the music tree both lie under home, so the chooser, which opens at
	 * home, reaches them by name.
	 */
	static final File player = new File(home, "bin/vlc"), music = new File(home, "music");
	static VirtualControl vc;
	static Socket osd;
	static InputStream in;

	/**
	 * keyMap.xml with modes 1-6; 2-5 are served by the media player plug-in, whose program is a
	 * script named vlc that logs its arguments and runs while vlc.run exists.
	 */
	static void setUpProgram() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		IRLinkUtilities.loadHeadlessResources();
		player.getParentFile().mkdirs();
		// The script appends all its arguments as one line to the player path plus ".args" and
		// loops while path plus ".run" exists, so deleting that file ends the process.
		Files.writeString(player.toPath(), "#!/bin/sh\necho \"$@\" >> \"$0.args\"\nwhile [ -e \"$0.run\" ]; do sleep 0.2; done\n");
		player.setExecutable(true);
		new File(player + ".run").createNewFile();
		ConfigProfile p = new ConfigProfile();
		for (int id = 1; id <= 6; id++) {
			ConfigDetails d = new ConfigDetails("mode" + id);
			// Modes 2 to 5 share one plug-in id and the script path; modes 1 and 6 have neither,
			// so choosing mode 6 gives the no-application status.
			if (id >= 2 && id <= 5) {
				d.relatedPluginId = 1200000000001L;
				d.relatedFilepath = player.getPath();
			}
			p.configMap.put(id, d);
		}
		KeyMapManager.saveConfiguration("keyMap.xml", p);
		vc = VirtualControl.getVirtualControl();
		vc.tryToInit("keyMap.xml");
	}

	static void tearDownProgram() throws IOException {
		new File(player + ".run").delete();
		// Each tree is walked in reverse order so that contents are deleted before their folders;
		// player's parent is the bin folder.
		for (File f : new File[] {new File("keyMap.xml"), new File("osdSettings.xml"), player.getParentFile(), music})
			if (f.exists())
				Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 150 times at 100 ms, about 15 seconds.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static String playerArgs() {
		File log = new File(player + ".args");
		try {
			// A missing log reads as empty, which lets waitFor poll before the first launch.
			return log.exists() ? Files.readString(log.toPath()) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		setUpProgram();
		// The tree has an empty folder, an album whose own level holds only a text file, a
		// playable file in album/disc.1, and a top-level a.mp3 beside x.txt.
		new File(music, "empty").mkdirs();
		new File(music, "album/disc.1").mkdirs();
		for (String f : new String[] {"a.mp3", "x.txt", "album/cover.txt", "album/disc.1/b.mp3"})
			new File(music, f).createNewFile();
		vc.osdManager = new OsdManager();
		// a port kept busy fails the start instead of leaving an unbound server
		try (ServerSocket busy = new ServerSocket(45983, 1, InetAddress.getLoopbackAddress())) {
			// The busy socket closes when this block ends, so the second start can bind the same
			// port.
			assertFalse(SocketGate.start());
		}
		assertTrue(SocketGate.start());
		osd = new Socket("127.0.0.1", 45983);
		// A 10-second read timeout makes a missing reply fail instead of hanging.
		osd.setSoTimeout(10000);
		in = osd.getInputStream();
	}

	@AfterAll
	static void stop() throws IOException {
		osd.close();
		tearDownProgram();
	}

	static String recv() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Reads byte by byte up to the zero terminator; end of stream (-1) also stops the loop and
		// returns what was read.
		for (int c; (c = in.read()) > 0;)
			b.write(c);
		return b.toString(StandardCharsets.UTF_8);
	}

	static void send(String body) throws IOException {
		osd.getOutputStream().write(("<env>" + body + "</env>\0").getBytes(StandardCharsets.UTF_8));
	}

	static void menu(int mode) throws IOException {
		send("<actionID value=\"1\"/><mmm selectedModeID=\"" + mode + "\"/>");
	}

	/**
	 * The selectedFile attribute is left out when file is null.
	 */
	static void choose(int selectionMode, String file) throws IOException {
		send("<actionID value=\"2\"/><fcrm selectionModeID=\"" + selectionMode + "\""
				+ (file == null ? "" : " selectedFile=\"" + file + "\"") + "/>");
	}

	static String status(String key) {
		return "<env methodID=\"3\"><message value=\"" + IRLinkUtilities.getHeadlessResource(key) + "\"/></env>";
	}

	static String chooser(File dir) {
		// The opening of a mode-3 chooser reply; a null dir leaves out parentDir, as in the list
		// of roots.
		return "<env><moduleID value=\"2\"/><fcm modeID=\"3\"" + (dir == null ? "" : " parentDir=\"" + dir + "\"") + ">";
	}

	@Test
	@Order(1)
	void connectedOsdGetsModesThenMainMenu() throws Exception {
		String init = recv();
		assertTrue(init.startsWith("<env methodID=\"2\"><oim "), init);
		assertTrue(init.contains("\"><mode id=\"2\" name=\"Video\"/><mode id=\"3\" name=\"Music\"/>"), init);
		assertTrue(init.endsWith("<mode id=\"6\" name=\"TV and radio\"/></oim></env>"), init);
		// The main menu follows as a second message, and the current config stays 1.
		assertEquals("<env><moduleID value=\"1\"/></env>", recv());
		assertEquals(1, vc.configProfile.getCurrentConfig());
	}

	@Test
	@Order(2)
	void mainMenuChoiceWithoutPluginOrFileOpensStatusOrChooser() throws Exception {
		menu(6);
		// Mode 6 has no plug-in, so a status message comes back instead of a screen.
		assertEquals(status("app.osd.status.noappselected"), recv());
		// a status text with quotes and markup is sent as one well-formed value
		Field message = new Field("message", "\"No\" & <none>");
		// The buffer gets the field's typical capacity; quotes, ampersand and angle brackets must
		// come out as entities inside one attribute.
		CharBuffer written = CharBuffer.allocate((int) message.getTypicalCapacity());
		message.marshall(written);
		assertEquals("<message value=\"&quot;No&quot; &amp; &lt;none&gt;\"/>", written.flip().toString());
		menu(3);
		// With no saved folder, mode 3 opens the chooser at home.
		assertTrue(recv().startsWith(chooser(home)));
		// Action 3 goes back from the chooser to the main menu, and opening mode 3 again returns
		// to home.
		send("<actionID value=\"3\"/>");
		assertEquals("<env><moduleID value=\"1\"/></env>", recv());
		menu(3);
		assertTrue(recv().startsWith(chooser(home)));
	}

	@Test
	@Order(3)
	void helpAndBackReturnToTheScreenShownBefore() throws Exception {
		// Action 4 shows help, module 3, without changing the config.
		send("<actionID value=\"4\"/>");
		assertEquals("<env><moduleID value=\"3\"/></env>", recv());
		assertEquals(1, vc.configProfile.getCurrentConfig());
		send("<actionID value=\"3\"/>");
		// Back from help returns to the chooser, whose listing starts with the bin folder, typed 6
		// like the other folders.
		assertTrue(recv().startsWith(chooser(home) + "<filesList><f n=\"bin\" t=\"6\"/>"));
		// Command 60 shows help the first time, and the second call returns to the chooser.
		vc.processCommand(new CommandInfo(60), false);
		assertEquals("<env><moduleID value=\"3\"/></env>", recv());
		vc.processCommand(new CommandInfo(60), false);
		assertTrue(recv().startsWith(chooser(home)));
	}

	@Test
	@Order(4)
	void fileChooserNavigatesPlaysAndKeepsHistory() throws Exception {
		choose(3, "music");
		// Selection mode 3 on a folder enters it: folders first, then a.mp3, while x.txt is not
		// listed.
		assertEquals(chooser(music) + "<filesList><f n=\"album\" t=\"6\"/><f n=\"empty\" t=\"6\"/><f n=\"a.mp3\"/></filesList></fcm></env>",
				recv());
		// Mode 2 goes up to home, and the reply carries a selectedIdx.
		choose(2, null);
		assertTrue(recv().startsWith(chooser(home) + "<filesList selectedIdx=\"1\">"));
		// Mode 1 goes to the roots, with no parentDir and "/" first.
		choose(1, null);
		assertTrue(recv().startsWith(chooser(null) + "<filesList><f n=\"/\" t=\"2\"/>"));
		// Command 80 steps back through the history twice: first home, then music.
		vc.processCommand(new CommandInfo(80), false);
		assertTrue(recv().startsWith(chooser(home)));
		vc.processCommand(new CommandInfo(80), false);
		assertTrue(recv().startsWith(chooser(music)));
		choose(4, "empty");
		// Mode 4 on a folder with nothing to play gives a status message and launches nothing.
		assertEquals(status("app.osd.status.no_files_to_play.text"), recv());

		choose(4, "album");
		waitFor(() -> !vc.osdManager.isOsdVisible());
		waitFor(() -> !playerArgs().isEmpty());
		// Playing album hands the script album/disc.1, where the only playable file lies, and the
		// OSD hides.
		assertEquals(new File(music, "album/disc.1") + " --one-instance\n", playerArgs());
		String saved = Files.readString(new File("osdSettings.xml").toPath());
		// The chooser folder is saved per mode, and loading it into a fresh OsdManager pushes it
		// onto mode 3's stack.
		assertTrue(saved.contains("<mode id=\"3\" fcParentDir=\"" + music + "\" />"), saved);
		Map<Integer, Stack<String>> restored = new HashMap<Integer, Stack<String>>();
		restored.put(3, new Stack<String>());
		new OsdManager().loadOSDsettings(restored);
		assertEquals(music.getPath(), restored.get(3).peek());

		// Command 58 reopens the chooser at the saved music folder.
		vc.processCommand(new CommandInfo(58), false);
		assertTrue(recv().startsWith(chooser(music)));
		choose(3, "a.mp3");
		waitFor(() -> playerArgs().endsWith(new File(music, "a.mp3") + " --one-instance\n"));

		// a player that plays no folders starts without a file when the folder has nothing to play
		SessionPlugin s = vc.getPluginForMediaScheme(3);
		java.lang.reflect.Field folders = SessionPlugin.class.getDeclaredField("supportDirectoryPlaying");
		folders.setAccessible(true);
		// The private flag is cleared for a single launch and set again at once; the script then
		// receives no path, so its log line is only "--one-instance".
		folders.set(s, false);
		s.launch(3, new File(music, "empty").getPath(), false, false);
		folders.set(s, true);
		waitFor(() -> playerArgs().endsWith("\n--one-instance\n"));
	}

	@Test
	@Order(5)
	void runningSessionIsActivatedAndItsDeathReported() throws Exception {
		// With a session running, command 55 shows the main menu with mode 3 selected.
		vc.processCommand(new CommandInfo(55), false);
		assertEquals("<env><moduleID value=\"1\"/><mmm selectedModeID=\"3\"/></env>", recv());
		String launched = playerArgs();
		// Choosing mode 3 again hides the OSD without a new launch, so the argument log stays
		// unchanged.
		menu(3);
		waitFor(() -> !vc.osdManager.isOsdVisible());
		assertEquals(launched, playerArgs());

		SessionPlugin s = vc.getPluginForMediaScheme(3);
		CountDownLatch died = new CountDownLatch(1);
		// The latch counts down when the player's process ends. It must not fire within 1 second
		// while the marker exists, and deleting the marker ends the script's loop, after which the
		// monitor stops.
		Windows.ProcessDeathMonitor monitor = new Windows.ProcessDeathMonitor(died::countDown);
		monitor.startProcessDeathMonitoring(new int[] {s.getWin32ProcessHandle()});
		assertFalse(died.await(1, TimeUnit.SECONDS));
		new File(player + ".run").delete();
		assertTrue(died.await(5, TimeUnit.SECONDS));
		assertFalse(monitor.isMonitorRunning());
	}
}
