/*
 * Drives the whole application from its start: a Main instance, its tray menu, the main frame and
 * its panels, all working on the real settings and key-map files. At the end it removes every file
 * created since the start. The static helpers are shared with the other GUI tests: waitFor polls a
 * condition, click presses the panel toggle whose text matches a resource key, and savedSettings
 * rereads the settings file from disk, so assertions see what was written rather than what is in
 * memory. The single test is one ordered scenario, because later steps rely on the frame, signal
 * listener and config that earlier steps leave behind.
 */
package com.privetec.irlinkLite.gui.local;

import static com.privetec.irlinkLite.gui.local.dialogs.CommandEditorsTest.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.Main;
import com.privetec.irlinkLite.gui.local.dialogs.CommandEditorsTest;
import com.privetec.irlinkLite.gui.osd.OsdManager;
import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.gui.CustomSwing.component.HyperLink;
import com.privetec.shared.gui.sysTray.TrayIcon;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.remoteControl.EditableRemoteControl;
import com.privetec.shared.hardware.remoteControl.RemoteControlView;
import com.privetec.shared.virtualControl.config.SettingsManager;

import java.awt.Container;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class MainFrameTest {

	/**
	 * Polls up to 200 times at 100 ms, about 20 seconds, then asserts once more, so a condition
	 * that never holds fails on its last reading.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Clicks, on the event thread, every toggle whose text equals the localized title; a key with
	 * no matching button clicks nothing.
	 */
	static void click(MainFrame frame, String titleKey) throws Exception {
		String title = IRLinkUtilities.guiResourceBundle.getString(titleKey);
		for (JToggleButton button : all(frame.getContentPane(), JToggleButton.class))
			if (title.equals(button.getText()))
				SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * A fresh SettingsManager loads the current user's file, so the map holds only what has been
	 * saved.
	 */
	static Map<String, String> savedSettings() throws Exception {
		SettingsManager saved = new SettingsManager();
		saved.loadConfiguration(SettingsManager.getCurrentUserSettingsFilename());
		return saved.getLocalSettings();
	}

	/**
	 * The first button anywhere under c whose text is exactly this; get() throws
	 * NoSuchElementException when there is none.
	 */
	static JButton button(Container c, String text) {
		return all(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Null until a proxy dialog is showing, which suits polling with waitFor.
	 */
	static ProxySettingsPanel proxyDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof ProxySettingsPanel && w.isShowing())
				return (ProxySettingsPanel) w;
		return null;
	}

	@Test
	@Timeout(180)
	void opensFromTheTraySwitchesPanelsAndSavesOnClose() throws Exception {
		Set<File> before = CommandEditorsTest.files();
		// Without a system tray, an external tray program is started so that SystemTray becomes
		// supported; the process is destroyed in finally.
		Process trayer = SystemTray.isSupported() ? null : new ProcessBuilder("trayer").start();
		try {
			waitFor(SystemTray::isSupported);
			// The sample remote and receiver drivers are installed before Main reads the hardware
			// profile.
			HardwareProfile.saveConfiguration("Sample_rc.jar", "irfile_sr.jar");
			Main main = new Main();
			// the OSD started by Main has connected (VirtualControl.osdCreated switches to config 1)
			VirtualControl vc = VirtualControl.getVirtualControl();
			waitFor(() -> vc.configProfile.getCurrentConfig() == 1);
			main.trayMenuItemSelected(1);
			waitFor(() -> Main.mainFrame != null && Main.mainFrame.isShowing());
			MainFrame frame = Main.mainFrame;
			HardwareProfile hp = HardwareProfile.getHardwareProfile();
			assertSame(hp.getInstalledRemoteControl().getView(), frame.remoteControlView);
			assertTrue(frame.remoteControlView.isShowing());
			assertEquals(0, Windows.getWin32ProcessHandle("path=IRLinkOSD.exe"));
			for (Class<?> panel : new Class<?>[] {RemoteControlManagement.class, SignalReceiverManagement.class,
					ActionsManagementPanel.class, SettingsManagementPanel.class, AboutPanel.class})
				assertEquals(1, all(frame.getContentPane(), panel).size());
			// the remote control panel is shown first and takes the receiver's signals
			waitFor(() -> hp.getInstalledSignalReceiver().getSignalListener() instanceof RemoteControlManagement);

			// settings is the live map of the loaded profile. The uppercase "TRUE" checks that
			// leaving the settings panel writes the value back as "true".
			Map<String, String> settings = vc.configProfile.localSettings;
			settings.put("playSounds", "TRUE");
			// the stored language is shown, so leaving the panel keeps it
			String language = "ru".equals(Locale.getDefault().getLanguage()) ? "en" : "ru";
			settings.put("locale", language);
			click(frame, "app.gui.mainframe.settings.text");
			// Leaving the remote control panel hands the receiver's signals back to Main.
			assertSame(main, hp.getInstalledSignalReceiver().getSignalListener());
			// a new user's autostart is on, and the panel shows it so
			String autostart = IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.autostart.text");
			assertTrue(all(frame.getContentPane(), JCheckBox.class).stream().anyMatch(b -> autostart.equals(b.getText()) && b.isSelected()));
			click(frame, "app.gui.mainframe.about.text");
			assertEquals("true", settings.get("playSounds"));
			// The autostart key was never put in the map, yet it reads "true" once the settings
			// panel has been shown and left.
			assertEquals("true", settings.get("irlink_lite_autostart"));
			assertEquals(language, settings.get("locale"));

			// every link, to a web address or a file, reaches the opener on the PATH
			File opener = new File("xdg-open"), opened = new File("opened.txt");
			// The script appends its first argument to opened.txt, one line per call, so the
			// file's lines can be compared with the links' tooltips.
			Files.writeString(opener.toPath(), "#!/bin/sh\necho \"$1\" >> " + opened.getAbsolutePath() + "\n");
			opener.setExecutable(true);
			List<HyperLink> links = all(frame.getContentPane(), HyperLink.class);
			for (HyperLink link : links)
				SwingUtilities.invokeLater(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
			waitFor(() -> opened.isFile() && lines(opened).size() == links.size());
			// Both sides are sorted because the script calls may finish in any order; each tooltip
			// must equal one argument passed to the opener.
			assertEquals(links.stream().map(HyperLink::getToolTipText).sorted().toList(), lines(opened).stream().sorted().toList());

			// the about panel's proxy button; OK saves the proxy at once
			SwingUtilities.invokeLater(button(frame.getContentPane(), "Настроить")::doClick);
			waitFor(() -> proxyDialog() != null);
			ProxySettingsPanel proxy = proxyDialog();
			List<JTextField> fields = all(proxy.getContentPane(), JTextField.class);
			// Host goes in the first field and port in the second, and OK is pressed in the same
			// event-thread task.
			SwingUtilities.invokeAndWait(() -> {
				fields.get(0).setText("proxy.example");
				fields.get(1).setText("3128");
				button(proxy.getContentPane(), IRLinkUtilities.guiResourceBundle.getString("app.gui.proxy.ok.text")).doClick();
			});
			assertFalse(proxy.isShowing());
			// Reading the file proves that OK wrote the proxy at once, before any frame close.
			assertEquals("proxy.example", savedSettings().get("proxyHost"));
			assertEquals("3128", savedSettings().get("proxyPort"));

			RemoteControlView installed = frame.remoteControlView;
			RemoteControlView other = new EditableRemoteControl().getView();
			// updateRemoteControl swaps the shown view and takes the previous one off the screen;
			// the installed view is put back so later steps see it.
			SwingUtilities.invokeAndWait(() -> frame.updateRemoteControl(other));
			assertSame(other, frame.remoteControlView);
			assertTrue(other.isShowing());
			assertFalse(installed.isShowing());
			SwingUtilities.invokeAndWait(() -> frame.updateRemoteControl(installed));

			// The key map is deleted and the config switched to 3, so closing the window must
			// write keyMap.xml anew; afterwards the current config returns to 1.
			new File("keyMap.xml").delete();
			vc.configProfile.switchConfig(3);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			assertFalse(frame.isVisible());
			assertTrue(new File("keyMap.xml").isFile());
			assertEquals("true", savedSettings().get("playSounds"));
			waitFor(() -> vc.configProfile.getCurrentConfig() == 1);

			// New remote shows its empty picture at once
			main.trayMenuItemSelected(1);
			waitFor(frame::isShowing);
			click(frame, "app.gui.mainframe.rc.text");
			// The create-remote button puts the new remote's view in the frame, and that view must
			// also be the installed remote's and be showing.
			SwingUtilities.invokeAndWait(button(frame.getContentPane(), IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.createpult.text"))::doClick);
			assertNotSame(installed, frame.remoteControlView);
			assertSame(hp.getInstalledRemoteControl().getView(), frame.remoteControlView);
			assertTrue(frame.remoteControlView.isShowing());
			SwingUtilities.invokeAndWait(frame::dispose);
		} finally {
			// The OSD and tray icon started by Main are stopped, and files new since the start are
			// removed, even when an assertion fails.
			OsdManager.destroyOSD();
			TrayIcon.getInstance().destroy();
			if (trayer != null)
				trayer.destroy();
			CommandEditorsTest.cleanUp(before);
		}
	}
}
