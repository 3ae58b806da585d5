/*
 * Runs registration from the about panel against a local update server and checks that a refused
 * key changes nothing. The key manager must still report the key as free, no key file may be
 * written, and the key dialog must stay open until it is cancelled. The settings file points at
 * the local server before the panel is built. Windows and buttons are found by the texts the
 * resource bundle gives, so the locale and resources are loaded first.
 */
package com.privetec.irlinkLite.gui.local;

import static com.privetec.irlinkLite.gui.local.dialogs.CommandEditorsTest.all;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.gui.local.dialogs.CommandEditorsTest;
import com.privetec.server.UpdateServer;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.EnterKeyDialog;
import com.privetec.shared.virtualControl.config.KeyManager;
import com.privetec.shared.virtualControl.config.SettingsManager;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RegistrationKeyTest {

	/** The showing dialog that holds an option pane with this message. */
	static JOptionPane message(String text) throws InterruptedException {
		// Scans every showing dialog up to 200 times, 100 ms apart, and fails naming the text if
		// no option pane ever carries it.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					for (JOptionPane pane : all(((JDialog) w).getContentPane(), JOptionPane.class))
						if (text.equals(pane.getMessage()))
							return pane;
			Thread.sleep(100);
		}
		throw new AssertionError("no message " + text);
	}

	/**
	 * The first showing window of the given type, or null, so callers can poll it.
	 */
	static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	static JButton button(java.awt.Container c, String key) {
		for (JButton b : all(c, JButton.class))
			if (IRLinkUtilities.guiResourceBundle.getString(key).equals(b.getText()))
				return b;
		throw new AssertionError("no button " + key);
	}

	@Test
	void aRefusedKeyLeavesTheProgramUnregistered() throws Exception {
		Set<File> before = CommandEditorsTest.files();
		// The temporary folder is the server's root, and its actual port is read back from its
		// address for the URL below.
		HttpServer server = UpdateServer.start(Files.createTempDirectory("updates").toFile(), 0);
		try {
			Locale.setDefault(Locale.ENGLISH);
			IRLinkUtilities.loadHeadlessResources();
			Map<String, String> settings = new HashMap<String, String>();
			settings.put("updateServerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			SettingsManager.saveConfiguration(SettingsManager.getCurrentUserSettingsFilename(), settings);

			AboutPanel about = new AboutPanel();
			// invokeLater because the key dialog blocks the caller while it is open; invokeAndWait
			// would not return.
			SwingUtilities.invokeLater(button(about, "app.gui.about.registration.text")::doClick);
			MainFrameTest.waitFor(() -> showing(EnterKeyDialog.class) != null);
			EnterKeyDialog dialog = showing(EnterKeyDialog.class);
			SwingUtilities.invokeAndWait(() -> all(dialog.getContentPane(), JTextField.class).get(0).setText("AAAA-BBBB-CCCC-DDDD"));
			// invokeLater again, since OK raises a message dialog that message() then finds by its
			// text.
			SwingUtilities.invokeLater(button(dialog.getContentPane(), "app.shared.gui.enterkeydialog.ok")::doClick);

			JOptionPane refused = message(IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.enterkeydialog.refused"));
			assertTrue(KeyManager.isKeyFree());
			assertFalse(new File(SettingsManager.getAllUsersAppData() + "/IRLink/key.xml").exists());
			// Setting the value closes the message pane; the key dialog must still be showing,
			// ready for another try.
			SwingUtilities.invokeAndWait(() -> refused.setValue(JOptionPane.OK_OPTION));
			assertTrue(dialog.isShowing());
			SwingUtilities.invokeAndWait(button(dialog.getContentPane(), "app.shared.gui.enterkeydialog.cancel")::doClick);
			assertFalse(dialog.isShowing());
		} finally {
			// The server is stopped and the created files are removed even when an assertion
			// fails.
			server.stop(0);
			CommandEditorsTest.cleanUp(before);
		}
	}

}
