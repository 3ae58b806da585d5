/*
 * Drives the hardware profile through the first-start wizard by answering its selection dialogs
 * from a second thread. It then loads a saved profile to check that the receiver driver and the
 * remote come back. Last, it learns key 18 on the remote and feeds the file-based receiver driver
 * appended text lines, checking which key ids and repeat flags reach the signal listener. After
 * each test the profile file and its folder are deleted, so every test starts as a first start.
 */
package com.privetec.shared.hardware;

import static org.junit.jupiter.api.Assertions.*;

import com.privetec.shared.KeyId;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.hardware.remoteControl.EditableRemoteControl;
import com.privetec.shared.hardware.signalReceiver.SignalReceiver;
import com.privetec.shared.hardware.signalReceiver.SignalReceiverEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HardwareProfileTest {
	/**
	 * This raw timing frame is learned for key 18 and matches the frame line the driver reads
	 * later.
	 */
	static final int[] A = { 9000, 4500, 560, 560, 560, 1690, 560, 1690, 560 };
	final HardwareProfile hp = HardwareProfile.getHardwareProfile();

	@BeforeAll
	static void setUp() throws Exception {
		// English resources are loaded so the button labels looked up through the bundle match the
		// dialogs' text.
		Locale.setDefault(Locale.ENGLISH);
		IRLinkUtilities.loadHeadlessResources();
	}

	@AfterEach
	void removeProfile() {
		HardwareProfile.getProfileFile().delete();
		HardwareProfile.getProfileFile().getParentFile().delete();
	}

	/** Waits for the selection dialog, picks item (null = Cancel) and presses the button. */
	static void answer(String item) throws Exception {
		Window dialog = null;
		// Polls every 50 ms until a PluginSelectionDialog is showing; there is no timeout.
		while (dialog == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof PluginSelectionDialog && w.isShowing())
					dialog = w;
		}
		final Window d = dialog;
		// The selection and the click run on the event thread, and invokeAndWait returns only
		// after both are done.
		SwingUtilities.invokeAndWait(() -> {
			if (item != null)
				find(d, JList.class, null).setSelectedValue(item, false);
			// The button is found by its label from the bundle: Cancel when no item is given, OK
			// otherwise.
			find(d, AbstractButton.class, IRLinkUtilities.guiResourceBundle.getString(item == null ? "app.gui.hw.cancel.text" : "app.gui.hw.ok.text")).doClick();
		});
	}

	static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// The text is compared only when one is given, and the cast to AbstractButton relies
			// on text being passed only when looking for buttons.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			// The search is depth first, so the first match in component order wins.
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Answers the dialogs in the given order on a new thread, because the test thread is inside
	 * the call that shows them; join waits for the last answer.
	 */
	static Thread answering(String... items) {
		Thread t = new Thread(() -> {
			try {
				for (String item : items)
					answer(item);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}

	@Test
	void firstStartRunsTheWizardAndSavesTheChoice() throws Exception {
		// The first answer picks the receiver jar and the second picks the entry that creates a
		// new remote.
		Thread user = answering("irfile_sr.jar", IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.createpult.text"));
		assertTrue(hp.loadHardwareDrivers());
		user.join();
		assertEquals("com.privetec.irReceiver.IrFileReceiver", hp.getInstalledSignalReceiver().getClass().getName());
		assertTrue(hp.getInstalledRemoteControl().isRemoteControlNew());
		String saved = Files.readString(HardwareProfile.getProfileFile().toPath());
		// A new remote is not saved into the profile, so only the receiver is recorded.
		assertTrue(saved.contains("signalReceiver=\"irfile_sr.jar\"") && !saved.contains("remoteControl="), saved);

		user = answering("irfile_sr.jar", null);
		// Cancelling the second dialog makes createBlankConfiguration return false.
		assertFalse(hp.createBlankConfiguration());
		user.join();
	}

	@Test
	void savedProfileLoadsDriverAndRemote() throws Exception {
		// The remote jar is passed first and the receiver jar second.
		HardwareProfile.saveConfiguration("Sample_rc.jar", "irfile_sr.jar");
		assertTrue(hp.loadHardwareDrivers());
		assertEquals("com.privetec.irReceiver.IrFileReceiver", hp.getInstalledSignalReceiver().getClass().getName());
		EditableRemoteControl rc = hp.getInstalledRemoteControl();
		assertEquals("Sample", rc.getName());
		rc.loadKeyRoles();
		// In the sample remote, role 15 belongs to key 2 once roles are loaded.
		assertEquals(2, rc.getKeyForRole(15));
	}

	static void append(Path file, String lines) throws Exception {
		// APPEND needs the file to exist already; the running driver picks up the added lines.
		Files.writeString(file, lines, StandardOpenOption.APPEND);
	}

	@Test
	void driverFramesReachTheListenerRecognisedWithRepeatFlag(@TempDir Path dir) throws Exception {
		HardwareProfile.saveConfiguration("Sample_rc.jar", "irfile_sr.jar");
		hp.loadHardwareDrivers();
		EditableRemoteControl rc = hp.getInstalledRemoteControl();
		// Sixty identical frames give key 18 a clean code to match against.
		rc.clearRawCodeQueue(18);
		for (int n = 0; n < 60; n++)
			rc.addRawCode(18, new SignalReceiverEvent(KeyId.UNKNOWN_KEY, A, false));
		rc.doRawCodeAnalysis(18);

		SignalReceiver sr = hp.getInstalledSignalReceiver();
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Each event is recorded as the key id, with R added when it is a repeat.
		sr.setSignalListener((key, repeat, raw) -> received.add(key + (repeat ? "R" : "")));
		Path file = Files.createFile(dir.resolve("ir.txt"));
		// The map is copied into a HashMap because saveDeviceState writes into it and a Map.of map
		// cannot change.
		Map<String, String> settings = new HashMap<String, String>(Map.of("signalReceiver", file.toString(), "repeatDelay", "1"));
		sr.startDevice(settings);
		assertTrue(sr.isRunning());
		String frame = "9000 4500 560 560 560 1690 560 1690 560\n";
		// the first repeat falls within the delay; a frame with a 40 us glitch is noise
		append(file, frame + "R 9000 2250 560\nR 9000 2250 560\nR 9000 2250 560\n9000 40 560\n9000 4500 560\n");
		// Four events come from the six lines: the full frame gives 18, the second and third
		// repeat lines give 18R, and the short frame that matches no key gives -1.
		for (String expected : new String[] { "18", "18R", "18R", "-1" })
			assertEquals(expected, received.poll(5, TimeUnit.SECONDS));
		sr.setDirectReport(true);
		append(file, "R 9000 2250 560\n");
		// With direct reporting on, a repeat line arrives as -1R instead of the last recognised
		// key.
		assertEquals("-1R", received.poll(5, TimeUnit.SECONDS));
		sr.saveDeviceState(settings);
		assertEquals("1", settings.get("repeatDelay"));
		// saveDeviceState writes back the repeat delay it was given and the driver's preferred
		// sensitivity.
		assertEquals(Integer.toString(sr.getPreferredSensitivity()), settings.get("sensitivity"));
		sr.stopDevice();
		// Stopping is waited on for up to about 2 seconds, checked every 20 ms.
		for (int i = 0; i < 100 && sr.isRunning(); i++)
			Thread.sleep(20);
		assertFalse(sr.isRunning());
		// Nothing more reaches the listener once the device has stopped.
		assertNull(received.poll());
	}
}
