package com.privetec.shared.webService.webUpdate;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.virtualControl.config.SettingsManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Compares the monitored files of the install tree (the working folder's parent) with the file
 * list the update server gives for the product:
 * GET &lt;updateServerUrl&gt;update/&lt;product&gt; answers
 * &lt;update installer="..."&gt;&lt;file path="a/b" size="n" sha1="hex"/&gt;...&lt;/update&gt;,
 * where installer is resolved against the same base URL.
 */
public class VersionChecker {

	private static final String DEFAULT_SERVER_URL = "http://vendor.example/";

	private String productName;
	private Set<String> files = new HashSet<String>();
	/** monitored folder (relative, '/' separated) -> recursive */
	private Map<String, Boolean> directories = new LinkedHashMap<String, Boolean>();
	/** path, size, sha1 of each file the server offers */
	private List<String[]> serverFiles;
	private String installer;

	public VersionChecker(String productName) {
		this.productName = productName;
	}//VersionChecker

	public void addDirectoryForMonitoring(String relativeDir, boolean recursive) {
		directories.put(relativeDir.replace('\\', '/'), recursive);
	}//addDirectoryForMonitoring

	public void addFileForMonitoring(String relativeFile) {
		files.add(relativeFile.replace('\\', '/'));
	}//addFileForMonitoring

	/**
	 * True when a monitored file the server offers is missing here or differs in size or digest.
	 */
	public boolean isUpdateAvailable() throws IOException, SAXException {
		readAnswer();
		File root = installRoot();
		for (String[] file : serverFiles) {
			if (isMonitored(file[0])) {
				File local = new File(root, file[0]);
				if (!local.isFile() || !String.valueOf(local.length()).equals(file[1])
						|| !digest(local).equals(file[2])) {
					return true;
				}
			}
		}
		return false;
	}//isUpdateAvailable

	/**
	 * Downloads the installer the server names into a temporary file and starts it in the install
	 * root; the caller exits then.
	 */
	public void startWebInstaller() throws IOException, SAXException {
		readAnswer();
		if (installer == null) {
			throw new IOException("The update server names no installer");
		}
		String name = installer.substring(installer.lastIndexOf('/') + 1);
		File file = File.createTempFile("irlink", "-" + name);
		InputStream in = open(installer);
		try {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		file.setExecutable(true);
		new ProcessBuilder(file.getAbsolutePath())
				.directory(installRoot()).inheritIO().start();
	}//startWebInstaller

	private static File installRoot() {
		return new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
	}//installRoot

	private boolean isMonitored(String path) {
		if (files.contains(path)) {
			return true;
		}
		for (Map.Entry<String, Boolean> dir : directories.entrySet()) {
			String prefix = dir.getKey().length() == 0 ? "" : dir.getKey() + "/";
			if (path.startsWith(prefix) && (dir.getValue() || path.indexOf('/', prefix.length()) < 0)) {
				return true;
			}
		}
		return false;
	}//isMonitored

	private void readAnswer() throws IOException, SAXException {
		serverFiles = null;
		XMLReader reader = IRLinkUtilities.getSAXparser();
		DefaultHandler handler = new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				if (serverFiles == null) {
					if (!"update".equals(qName)) {
						throw new SAXException("Not an update answer: " + qName);
					}
					serverFiles = new ArrayList<String[]>();
					installer = atts.getValue("installer");
				} else if ("file".equals(qName)) {
					serverFiles.add(new String[] {atts.getValue("path"), atts.getValue("size"), atts.getValue("sha1")});
				}
			}
		};
		reader.setContentHandler(handler);
		reader.setErrorHandler(handler);
		InputStream in = open("update/" + URLEncoder.encode(productName, "UTF-8"));
		try {
			reader.parse(new InputSource(in));
		} finally {
			in.close();
		}
	}//readAnswer

	/**
	 * Opens a path (or URL) relative to the server's base URL, through the proxy if one is set.
	 * The settings are read from the per-user settings file at each call.
	 */
	static InputStream open(String path) throws IOException {
		Map<String, String> settings;
		try {
			SettingsManager settingsManager = new SettingsManager();
			settingsManager.loadConfiguration(SettingsManager.getCurrentUserSettingsFilename());
			settings = settingsManager.getLocalSettings();
		} catch (Exception e) {
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		String base = setting(settings, "updateServerUrl");
		String host = setting(settings, "proxyHost");
		String port = setting(settings, "proxyPort");
		URL url = new URL(new URL(base.length() == 0 ? DEFAULT_SERVER_URL : base), path);
		try {
			return url.openConnection(host.length() == 0 || port.length() == 0 ? Proxy.NO_PROXY
					: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port)))).getInputStream();
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}//open

	private static String setting(Map<String, String> settings, String key) {
		String value = settings == null ? null : settings.get(key);
		return value == null ? "" : value.trim();
	}//setting

	private static String digest(File file) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}//digest
}
