/*
 * Holds the process-wide choice of signal receiver driver and remote control. loadHardwareDrivers
 * reads hardware.xml from the .irlink folder in the user's home, runs the selection wizard when no
 * receiver is recorded, then loads the receiver from its jar's Main-Class and builds the remote
 * control from its file, or blank. The two file names sit in public fields and are written back by
 * saveConfiguration; the getters return what was loaded, and installRemoteControl replaces the
 * remote control in memory only.
 */
package com.privetec.shared.hardware;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.hardware.remoteControl.EditableRemoteControl;
import com.privetec.shared.hardware.signalReceiver.SignalReceiver;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Which signal receiver driver and which remote control are installed. Saved as hardware.xml in
 * the per-user folder; the files live in ../signalReceiver and ../remoteControl.
 */
public class HardwareProfile {
	/**
	 * Relative paths, resolved against the process's working directory.
	 */
	private static final String SIGNAL_RECEIVER_FOLDER = "../signalReceiver/";
	private static final String REMOTE_CONTROL_FOLDER = "../remoteControl/";

	private static HardwareProfile hardwareProfile;

	public String rcFilename;
	public String srFilename;
	private SignalReceiver signalReceiver;
	private EditableRemoteControl remoteControl;

	private HardwareProfile() {
	}

	/**
	 * Synchronized so concurrent first calls still share a single instance.
	 */
	public static synchronized HardwareProfile getHardwareProfile() {
		if (hardwareProfile == null)
			hardwareProfile = new HardwareProfile();
		return hardwareProfile;
	}

	static File getProfileFile() {
		return new File(System.getProperty("user.home") + "/.irlink", "hardware.xml");
	}

	/**
	 * Loads the saved driver and remote control; runs the hardware wizard when none is saved.
	 * False when the wizard is cancelled.
	 */
	public boolean loadHardwareDrivers() throws Exception {
		// Clears both names first, so a missing file or attribute leaves null behind.
		loadConfiguration();
		// Only a missing receiver triggers the wizard; a profile with a receiver but no remote
		// control loads a blank remote control.
		if (srFilename == null && !createBlankConfiguration())
			return false;
		signalReceiver = loadSignalReceiver(SIGNAL_RECEIVER_FOLDER + srFilename);
		// A null name, as saved when the wizard's new-remote entry was picked, gives a new blank
		// remote control.
		remoteControl = rcFilename == null ? new EditableRemoteControl() : new EditableRemoteControl(REMOTE_CONTROL_FOLDER + rcFilename);
		return true;
	}

	private void loadConfiguration() throws Exception {
		srFilename = null;
		rcFilename = null;
		File file = getProfileFile();
		if (!file.exists())
			return;
		XMLReader reader = IRLinkUtilities.getSAXparser();
		reader.setContentHandler(new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes a) {
				// Only hardware elements are read; with several, the last one's attributes win,
				// and a missing attribute yields null.
				if (qName.equals("hardware")) {
					srFilename = a.getValue("signalReceiver");
					rcFilename = a.getValue("remoteControl");
				}
			}
		});
		InputStream in = new FileInputStream(file);
		try {
			reader.parse(new InputSource(in));
		} finally {
			// Closed even when parsing throws.
			in.close();
		}
	}

	private static SignalReceiver loadSignalReceiver(String jarPath) throws Exception {
		JarFile jar = new JarFile(jarPath);
		String mainClass;
		try {
			// The manifest is read and the jar closed before any class loading.
			mainClass = jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
		} finally {
			jar.close();
		}
		// The parent loader lets the driver's class resolve SignalReceiver to the same type this
		// code casts to; the loader is left open, as the driver still loads classes through it.
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(jarPath).toURI().toURL() }, HardwareProfile.class.getClassLoader());
		// Fails when Main-Class does not extend SignalReceiver or has no accessible no-argument
		// constructor.
		return loader.loadClass(mainClass).asSubclass(SignalReceiver.class).getDeclaredConstructor().newInstance();
	}

	/**
	 * The hardware wizard: choose a receiver driver, then a remote control or a new one. The
	 * choice is saved for the next start. False when cancelled.
	 */
	public boolean createBlankConfiguration() throws Exception {
		PluginSelectionDialog dialog = new PluginSelectionDialog((Frame) null);
		String sr = dialog.showSelectionDialog(new File(SIGNAL_RECEIVER_FOLDER).getCanonicalPath(), "_sr.jar", "app.gui.hw.selectsr.title", null);
		// A null selection means the first prompt was cancelled.
		if (sr == null)
			return false;
		String newRemote = IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.createpult.text");
		// The last argument adds an entry for a new remote control; picking it returns that same
		// text.
		String rc = dialog.showSelectionDialog(new File(REMOTE_CONTROL_FOLDER).getCanonicalPath(), "_rc.jar", "app.gui.hw.selectrc.title", newRemote);
		dialog.dispose();
		if (rc == null)
			return false;
		srFilename = sr;
		// Picking the new-remote entry stores null, so nothing is written for the remote control
		// and the next load builds a blank one.
		rcFilename = rc.equals(newRemote) ? null : rc;
		// Saved before any driver is loaded, so the choice survives even if loading fails
		// afterwards.
		saveConfiguration(rcFilename, srFilename);
		return true;
	}

	/**
	 * Writes the arguments, not the fields; a null name omits its attribute, e.g. receiver
	 * "a_sr.jar" and no remote give <hardware signalReceiver="a_sr.jar"/>.
	 */
	public static void saveConfiguration(String rcFilename, String srFilename) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hardware");
		if (srFilename != null)
			xml.append(" signalReceiver=\"").append(IRLinkUtilities.encodeXMLString(srFilename)).append('"');
		if (rcFilename != null)
			xml.append(" remoteControl=\"").append(IRLinkUtilities.encodeXMLString(rcFilename)).append('"');
		xml.append("/>\n");
		File file = getProfileFile();
		// Creates the .irlink folder on first save.
		file.getParentFile().mkdirs();
		// Replaces the whole file with the new UTF-8 content.
		Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	public SignalReceiver getInstalledSignalReceiver() {
		return signalReceiver;
	}

	public EditableRemoteControl getInstalledRemoteControl() {
		return remoteControl;
	}

	/**
	 * Not saved; the next start loads the remote control named in hardware.xml again.
	 */
	public void installRemoteControl(EditableRemoteControl remoteControl) {
		this.remoteControl = remoteControl;
	}
}
