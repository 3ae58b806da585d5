/*
 * Reads and writes a flat XML file of name/value pairs that sits under the user's home folder.
 * loadConfiguration collects each setting element into a new map with a SAX handler and stores
 * that map only after the parse returns; saveConfiguration writes a map back in the same element
 * and attribute shape. The two static filename helpers give the one location that both sides use.
 */
package com.privetec.shared.virtualControl.config;

import com.privetec.shared.etc.IRLinkUtilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The per-user settings file: name/value pairs kept as the profile's local settings.
 */
public class SettingsManager {
	/**
	 * Null until a load finds the file; each successful load replaces it as a whole rather than
	 * merging into it.
	 */
	private Map<String, String> localSettings;

	/**
	 * A missing file leaves no settings (getLocalSettings returns null).
	 */
	public void loadConfiguration(String fileName) throws Exception {
		File file = new File(fileName);
		// A missing file returns before localSettings is touched, so whatever an earlier load
		// stored stays in place.
		if (!file.exists())
			return;
		final Map<String, String> settings = new HashMap<String, String>();
		XMLReader r = IRLinkUtilities.getSAXparser();
		r.setContentHandler(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Only elements whose qualified name is setting count, wherever they sit; a
				// repeated name keeps its last value, and a missing attribute stores null.
				if (qName.equals("setting"))
					settings.put(attributes.getValue("name"), attributes.getValue("value"));
			}//startElement
		});
		r.parse(new InputSource(file.toURI().toString()));
		// Assigned only after parse returns, so a parse exception never exposes a partly filled
		// map.
		localSettings = settings;
	}//loadConfiguration

	public Map<String, String> getLocalSettings() {
		return localSettings;
	}//getLocalSettings

	public static void saveConfiguration(String fileName, Map<String, String> settings) throws Exception {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n");
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			// Null values are skipped, so a key mapped to null is absent from the file and reads
			// back as missing.
			if (entry.getValue() == null)
				continue;
			sb.append("\t<setting name=\"").append(IRLinkUtilities.encodeXMLString(entry.getKey()))
				.append("\" value=\"").append(IRLinkUtilities.encodeXMLString(entry.getValue())).append("\"/>\n");
		}//for
		sb.append("</settings>\n");
		File file = new File(fileName);
		// Creates the folder on the first save; getAbsoluteFile gives a bare file name a parent to
		// create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		// Overwrites the whole file with UTF-8 bytes, which matches the encoding the header
		// declares.
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}//saveConfiguration

	public static String getCurrentUserSettingsFilename() {
		return getAllUsersAppData() + "/settings.xml";
	}//getCurrentUserSettingsFilename

	/**
	 * The program's per-user folder, where its settings, hardware profile and counters live.
	 */
	public static String getAllUsersAppData() {
		return System.getProperty("user.home") + "/.irlink";
	}//getAllUsersAppData
}
