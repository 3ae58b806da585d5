package com.privetec.shared.virtualControl.config;

import com.privetec.shared.etc.IRLinkUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The registration key, kept in SettingsManager.getAllUsersAppData() + "/IRLink/key.xml" as
 * &lt;key value="..." confirmed="millis"/&gt;. A key is set only after the licence server has
 * confirmed it; "" (or no key) is the free key.
 */
public class KeyManager {

	private static final long CHECK_PERIOD = 30L * 24 * 60 * 60 * 1000;

	private static String key;
	/** when the licence server last confirmed the key */
	private static long confirmed;

	static {
		try {
			File file = new File(SettingsManager.getAllUsersAppData() + "/IRLink/key.xml");
			if (file.isFile()) {
				XMLReader reader = IRLinkUtilities.getSAXparser();
				reader.setContentHandler(new DefaultHandler() {
					public void startElement(String uri, String localName, String qName, Attributes atts) {
						if ("key".equals(qName)) {
							key = atts.getValue("value");
							confirmed = Long.parseLong(atts.getValue("confirmed"));
						}
					}
				});
				reader.parse(new InputSource(file.toURI().toString()));
			}
		} catch (Exception e) {
			// an unreadable key file leaves the program unregistered
			key = null;
			e.printStackTrace();
		}
	}//static

	public static String getKey() {
		return key;
	}//getKey

	/**
	 * Sets a key the licence server has just confirmed, or "" to drop the key.
	 */
	public static void setKey(String newKey) {
		key = newKey;
		confirmed = System.currentTimeMillis();
	}//setKey

	public static boolean isKeyFree() {
		return key == null || key.length() == 0;
	}//isKeyFree

	public static boolean isKeyPayed() {
		return !isKeyFree();
	}//isKeyPayed

	/**
	 * A free key is always subject to registration; a paid key is to be confirmed again when the
	 * server has not confirmed it within CHECK_PERIOD.
	 */
	public static boolean shouldCheckKey() {
		return isKeyFree() || System.currentTimeMillis() - confirmed > CHECK_PERIOD;
	}//shouldCheckKey

	public void saveKey(String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<key value=\"");
		xml.append(IRLinkUtilities.encodeXMLString(isKeyFree() ? "" : key)).append("\" confirmed=\"")
				.append(confirmed).append("\"/>\n");
		Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
	}//saveKey
}
