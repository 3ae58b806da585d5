package com.privetec.shared.hardware.remoteControl;

import com.privetec.shared.KeyId;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.hardware.signalReceiver.SignalReceiverEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A remote control: keys laid out in rows and columns, the clean code of each key and the key
 * roles. A *_rc.jar holds remoteControl.xml (id, name, layout, keys and their clean codes) and
 * keyRoles.xml (the role of each key).
 */
public class RemoteControl {
	static final String LAYOUT_ENTRY = "remoteControl.xml";
	static final String ROLES_ENTRY = "keyRoles.xml";
	/** a frame matches a code when each duration is within this percentage of it */
	static final int TOLERANCE_PERCENT = 25;
	/** getKeyRole of a key without a role */
	static final int NO_ROLE = 0;

	static class Key {
		int id;
		int row;
		int column;
		String name;
		List<SignalReceiverEvent> cleanCode = new ArrayList<SignalReceiverEvent>();
		List<SignalReceiverEvent> rawCodeQueue = new ArrayList<SignalReceiverEvent>();
		List<SignalReceiverEvent> oldRawCodeQueue;

		Key(int id, int row, int column, String name) {
			this.id = id;
			this.row = row;
			this.column = column;
			this.name = name;
		}
	}

	protected String name = "";
	protected long uniqueId;
	protected int rows;
	protected int columns;
	protected TreeMap<Integer, Key> keys = new TreeMap<Integer, Key>();
	protected Map<Integer, Integer> keyRoles = new HashMap<Integer, Integer>();
	protected boolean keyRolesLoaded;
	/** the jar the remote was loaded from or last saved to, null for a new one */
	protected String jarPath;

	protected RemoteControl() {
	}

	protected RemoteControl(String jarPath) throws Exception {
		this.jarPath = jarPath;
		parseEntry(LAYOUT_ENTRY, new DefaultHandler() {
			private Key key;

			public void startElement(String uri, String localName, String qName, Attributes a) {
				if (qName.equals("remoteControl")) {
					uniqueId = Long.parseLong(a.getValue("id"));
					name = a.getValue("name");
					rows = Integer.parseInt(a.getValue("rows"));
					columns = Integer.parseInt(a.getValue("columns"));
				} else if (qName.equals("key")) {
					key = new Key(Integer.parseInt(a.getValue("id")), Integer.parseInt(a.getValue("row")), Integer.parseInt(a.getValue("column")), a.getValue("name"));
					keys.put(key.id, key);
				} else if (qName.equals("code")) {
					String[] parts = a.getValue("durations").trim().split("\\s+");
					int[] durations = new int[parts.length];
					for (int i = 0; i < parts.length; i++)
						durations[i] = Integer.parseInt(parts[i]);
					key.cleanCode.add(new SignalReceiverEvent(key.id, durations, Boolean.parseBoolean(a.getValue("repeat"))));
				}
			}
		});
	}

	private void parseEntry(String entryName, DefaultHandler handler) throws Exception {
		JarFile jar = new JarFile(jarPath);
		try {
			ZipEntry entry = jar.getEntry(entryName);
			if (entry == null)
				throw new IllegalArgumentException(jarPath + ": no " + entryName);
			InputStream in = jar.getInputStream(entry);
			XMLReader reader = IRLinkUtilities.getSAXparser();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
		} finally {
			jar.close();
		}
	}

	/** Loads the key roles kept in the remote's jar; a remote never saved has only its own. */
	public void loadKeyRoles() throws Exception {
		if (jarPath == null)
			return;
		final Map<Integer, Integer> roles = new HashMap<Integer, Integer>();
		parseEntry(ROLES_ENTRY, new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes a) {
				if (qName.equals("role"))
					roles.put(Integer.valueOf(a.getValue("key")), Integer.valueOf(a.getValue("role")));
			}
		});
		keyRoles = roles;
		keyRolesLoaded = true;
	}

	/** the key with this role, -1 when none */
	public int getKeyForRole(int role) {
		for (Map.Entry<Integer, Integer> e : keyRoles.entrySet()) {
			if (e.getValue() == role)
				return e.getKey();
		}
		return -1;
	}

	public int getKeyRole(int keyId) {
		Integer role = keyRoles.get(keyId);
		return role == null ? NO_ROLE : role;
	}

	/**
	 * The key one of whose clean codes the frame matches best (all durations within the
	 * tolerance), KeyId.UNKNOWN_KEY when none.
	 */
	public synchronized int findKey(int[] frame) {
		int found = KeyId.UNKNOWN_KEY;
		long best = Long.MAX_VALUE;
		for (Key key : keys.values()) {
			for (SignalReceiverEvent code : key.cleanCode) {
				long deviation = deviation(frame, code.getRawCode());
				if (deviation < best) {
					best = deviation;
					found = code.getKeyCode();
				}
			}
		}
		return found;
	}

	/** summed difference of two frames, Long.MAX_VALUE when they do not match */
	static long deviation(int[] frame, int[] code) {
		if (frame.length != code.length)
			return Long.MAX_VALUE;
		long sum = 0;
		for (int i = 0; i < code.length; i++) {
			int diff = Math.abs(frame[i] - code[i]);
			if (diff * 100L > (long) code[i] * TOLERANCE_PERCENT)
				return Long.MAX_VALUE;
			sum += diff;
		}
		return sum;
	}

	public String getName() {
		return name;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public boolean isKeySetEmpty() {
		return keys.isEmpty();
	}

	public boolean isRoleSetEmpty() {
		return keyRoles.isEmpty();
	}

	public Set<Integer> getKeyFullSet() {
		return keys.keySet();
	}

	public synchronized List<SignalReceiverEvent> getKeyCleanCode(int keyId) {
		return keys.get(keyId).cleanCode;
	}

	int getRowCount() {
		return rows;
	}

	int getColumnCount() {
		return columns;
	}

	/** the key at that place, KeyId.UNKNOWN_KEY when the place is empty */
	int getKeyIdAt(int row, int column) {
		for (Key key : keys.values()) {
			if (key.row == row && key.column == column)
				return key.id;
		}
		return KeyId.UNKNOWN_KEY;
	}

	String getKeyName(int keyId) {
		return keys.get(keyId).name;
	}
}
