package com.privetec.shared.hardware.remoteControl;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.hardware.signalReceiver.SignalReceiverEvent;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * A remote control that can be edited: name, rows and columns of keys, key names and the learning
 * of key codes from raw frames. Saved as a *_rc.jar.
 */
public class EditableRemoteControl extends RemoteControl {
	/** share of the learned frames the kept variants of a code must cover */
	private static final int STABLE_PERCENT = 90;
	/** a key sends at most this many frame variants (e.g. its frame and a repeat frame) */
	private static final int MAX_CODE_VARIANTS = 2;

	private boolean modified;
	private boolean isNew;
	private RemoteControlView view;

	/** a new remote without keys, with a fresh id */
	public EditableRemoteControl() {
		uniqueId = System.currentTimeMillis();
		isNew = true;
	}

	public EditableRemoteControl(String jarPath) throws Exception {
		super(jarPath);
	}

	public void setName(String name) {
		if (!name.equals(this.name)) {
			this.name = name;
			modified = true;
		}
	}

	public void addRow() {
		rows++;
		if (columns == 0)
			columns = 1;
		for (int c = 0; c < columns; c++)
			addKey(rows - 1, c);
		layoutChanged();
	}

	public void addColumn() {
		columns++;
		if (rows == 0)
			rows = 1;
		for (int r = 0; r < rows; r++)
			addKey(r, columns - 1);
		layoutChanged();
	}

	private synchronized void addKey(int row, int column) {
		int id = keys.isEmpty() ? 0 : keys.lastKey() + 1;
		keys.put(id, new Key(id, row, column, Integer.toString(id + 1)));
	}

	private void layoutChanged() {
		modified = true;
		if (view != null)
			view.rebuild();
	}

	void setKeyName(int keyId, String keyName) {
		keys.get(keyId).name = keyName;
		modified = true;
	}

	public synchronized void addRawCode(int keyId, SignalReceiverEvent event) {
		keys.get(keyId).rawCodeQueue.add(event);
	}

	/** Sets the key's raw frames aside for a new learning run. */
	public synchronized void clearRawCodeQueue(int keyId) {
		Key key = keys.get(keyId);
		key.oldRawCodeQueue = key.rawCodeQueue;
		key.rawCodeQueue = new ArrayList<SignalReceiverEvent>();
	}

	/** Gives back the frames set aside when a learning run did not finish. */
	public synchronized void restoreOldRawCodeQueue(int keyId) {
		Key key = keys.get(keyId);
		if (key != null && key.oldRawCodeQueue != null) {
			key.rawCodeQueue = key.oldRawCodeQueue;
			key.oldRawCodeQueue = null;
		}
	}

	/**
	 * Groups the learned frames into variants that agree within the tolerance. When at most
	 * MAX_CODE_VARIANTS variants cover STABLE_PERCENT of the frames, their averages become the
	 * key's clean code; otherwise the clean code is empty (not stable).
	 */
	public synchronized void doRawCodeAnalysis(int keyId) {
		Key key = keys.get(keyId);
		List<List<SignalReceiverEvent>> variants = new ArrayList<List<SignalReceiverEvent>>();
		for (SignalReceiverEvent frame : key.rawCodeQueue) {
			List<SignalReceiverEvent> variant = null;
			for (List<SignalReceiverEvent> v : variants) {
				if (deviation(frame.getRawCode(), v.get(0).getRawCode()) != Long.MAX_VALUE) {
					variant = v;
					break;
				}
			}
			if (variant == null) {
				variant = new ArrayList<SignalReceiverEvent>();
				variants.add(variant);
			}
			variant.add(frame);
		}
		Collections.sort(variants, new Comparator<List<SignalReceiverEvent>>() {
			public int compare(List<SignalReceiverEvent> a, List<SignalReceiverEvent> b) {
				return b.size() - a.size();
			}
		});
		List<SignalReceiverEvent> cleanCode = new ArrayList<SignalReceiverEvent>();
		int covered = 0;
		for (List<SignalReceiverEvent> v : variants) {
			if (covered * 100 >= key.rawCodeQueue.size() * STABLE_PERCENT)
				break;
			covered += v.size();
			cleanCode.add(average(keyId, v));
		}
		if (cleanCode.size() > MAX_CODE_VARIANTS)
			cleanCode.clear();
		key.cleanCode = cleanCode;
		key.oldRawCodeQueue = null;
		modified = true;
	}

	private static SignalReceiverEvent average(int keyId, List<SignalReceiverEvent> frames) {
		int[] sum = new int[frames.get(0).getRawCode().length];
		int repeats = 0;
		for (SignalReceiverEvent frame : frames) {
			for (int i = 0; i < sum.length; i++)
				sum[i] += frame.getRawCode()[i];
			if (frame.isRepeated())
				repeats++;
		}
		for (int i = 0; i < sum.length; i++)
			sum[i] = Math.round((float) sum[i] / frames.size());
		return new SignalReceiverEvent(keyId, sum, repeats * 2 > frames.size());
	}

	public boolean isRemoteControlModified() {
		return modified;
	}

	public boolean isRemoteControlNew() {
		return isNew;
	}

	public RemoteControlView getView() {
		if (view == null)
			view = new RemoteControlView(this);
		return view;
	}

	/** Writes the remote as a jar: manifest, remoteControl.xml and keyRoles.xml. */
	public synchronized void save(String jarPath) throws Exception {
		if (!keyRolesLoaded)
			loadKeyRoles();
		StringBuilder layout = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		layout.append("<remoteControl id=\"").append(uniqueId).append("\" name=\"").append(IRLinkUtilities.encodeXMLString(name))
				.append("\" rows=\"").append(rows).append("\" columns=\"").append(columns).append("\">\n");
		for (Key key : keys.values()) {
			layout.append("\t<key id=\"").append(key.id).append("\" row=\"").append(key.row).append("\" column=\"").append(key.column)
					.append("\" name=\"").append(IRLinkUtilities.encodeXMLString(key.name)).append("\">\n");
			for (SignalReceiverEvent code : key.cleanCode) {
				layout.append("\t\t<code repeat=\"").append(code.isRepeated()).append("\" durations=\"");
				for (int d : code.getRawCode())
					layout.append(d).append(' ');
				layout.setLength(layout.length() - 1);
				layout.append("\"/>\n");
			}
			layout.append("\t</key>\n");
		}
		layout.append("</remoteControl>\n");
		StringBuilder roles = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<keyRoles>\n");
		for (Map.Entry<Integer, Integer> e : keyRoles.entrySet())
			roles.append("\t<role key=\"").append(e.getKey()).append("\" role=\"").append(e.getValue()).append("\"/>\n");
		roles.append("</keyRoles>\n");

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jarPath), manifest);
		try {
			out.putNextEntry(new JarEntry(LAYOUT_ENTRY));
			out.write(layout.toString().getBytes("UTF-8"));
			out.putNextEntry(new JarEntry(ROLES_ENTRY));
			out.write(roles.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		this.jarPath = jarPath;
		keyRolesLoaded = true;
		modified = false;
		isNew = false;
	}
}
