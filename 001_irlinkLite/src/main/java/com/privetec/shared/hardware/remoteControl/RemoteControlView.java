/*
 * Draws an editable remote control as a grid of toggle buttons, one per key, placed by the key's
 * row and column. Each button's action command holds its key id as text. A click records that id
 * in selectedKeyId and passes it on to the single registered listener, and selectKey does the same
 * when the program selects a key. rebuild recreates every button from the remote's current layout
 * and keeps the selected key selected. A double click renames a key, but only after
 * setEditable(true).
 */
package com.privetec.shared.hardware.remoteControl;

import com.privetec.shared.KeyId;
import com.privetec.shared.etc.IRLinkUtilities;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The on-screen remote: a toggle button per key in the remote's rows and columns. Selecting a key
 * notifies the action listener. While editable, a double click renames a key.
 */
public class RemoteControlView extends JPanel implements ActionListener {
	private EditableRemoteControl remoteControl;
	private Map<Integer, JToggleButton> buttons = new HashMap<Integer, JToggleButton>();
	private ActionListener actionListener;
	private boolean editable;
	/**
	 * Volatile because selectKey may be called off the event thread and getSelectedKeyId may be
	 * read from any thread.
	 */
	private volatile int selectedKeyId = KeyId.UNKNOWN_KEY;

	private MouseAdapter renamer = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			if (!editable || e.getClickCount() != 2)
				return;
			JToggleButton button = (JToggleButton) e.getSource();
			// The key id travels as the button's action command text.
			int keyId = Integer.parseInt(button.getActionCommand());
			String keyName = JOptionPane.showInputDialog(RemoteControlView.this,
					IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.keyname.text"), remoteControl.getKeyName(keyId));
			// showInputDialog returns null on Cancel, and the old name is then kept.
			if (keyName != null) {
				remoteControl.setKeyName(keyId, keyName);
				button.setText(keyName);
			}
		}
	};

	RemoteControlView(EditableRemoteControl remoteControl) {
		this.remoteControl = remoteControl;
		setOpaque(false);
		rebuild();
	}

	/** Lays the buttons out again after rows or columns were added. */
	void rebuild() {
		removeAll();
		buttons.clear();
		ButtonGroup group = new ButtonGroup();
		// GridLayout rejects zero rows together with zero columns, so the column count is at least
		// 1 even for a remote without keys.
		setLayout(new GridLayout(remoteControl.getRowCount(), Math.max(remoteControl.getColumnCount(), 1), 2, 2));
		for (int r = 0; r < remoteControl.getRowCount(); r++) {
			for (int c = 0; c < remoteControl.getColumnCount(); c++) {
				int keyId = remoteControl.getKeyIdAt(r, c);
				// A blank label fills a cell with no key, so the grid stays in place; with 2 rows
				// and 3 columns, cell (1,0) is still the fourth component.
				if (keyId == KeyId.UNKNOWN_KEY) {
					add(new JLabel());
					continue;
				}
				JToggleButton button = new JToggleButton(remoteControl.getKeyName(keyId));
				button.setActionCommand(Integer.toString(keyId));
				// Keeps the selection across a rebuild, because the old buttons are thrown away.
				button.setSelected(keyId == selectedKeyId);
				button.addActionListener(this);
				button.addMouseListener(renamer);
				// The group lets only one key be selected at a time.
				group.add(button);
				buttons.put(keyId, button);
				add(button);
			}
		}
		revalidate();
		repaint();
	}

	public void actionPerformed(ActionEvent e) {
		selectedKeyId = Integer.parseInt(e.getActionCommand());
		fireKeySelected();
	}

	private void fireKeySelected() {
		if (actionListener != null)
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Integer.toString(selectedKeyId)));
	}

	public int getSelectedKeyId() {
		return selectedKeyId;
	}

	/** Selects a key of this remote (on the event thread) and notifies the listener. */
	public void selectKey(final Integer keyCode) {
		// Re-posts itself to the event thread, since Swing components may only be changed there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					selectKey(keyCode);
				}
			});
			return;
		}
		JToggleButton button = buttons.get(keyCode);
		// Ids that have no button on this remote are ignored.
		if (button == null)
			return;
		// setSelected fires no ActionEvent, so the listener is notified explicitly below.
		button.setSelected(true);
		selectedKeyId = keyCode;
		fireKeySelected();
	}

	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
