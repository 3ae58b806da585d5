/*
 * Edits a keystroke command. A key code plus modifier flags are packed into commandIntParam, and
 * an optional target window is stored in commandStringParam of the first queued CommandInfo.
 * setCommandBean registers a global key post-processor that records keys pressed while the panel
 * is visible, then loads the checkboxes, key name and target from the stored values;
 * commitCommandBean packs them back. The combo box's first entry is a placeholder meaning no
 * target window, and the allow-system-windows option is enabled only while it is selected. Target
 * windows come from the stored string or from the finder tool.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.gui.CustomSwing.AiredLF.AiredCheckBoxUI;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.CustomSwing.finderTool.FinderEvent;
import com.privetec.shared.gui.CustomSwing.finderTool.FinderEventListener;
import com.privetec.shared.gui.CustomSwing.finderTool.FinderTool;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ButtonUI;

public class KeybdEventCommand extends CommandDetails implements FinderEventListener, ItemListener {

	// Modifier flags stored above the key code byte in commandIntParam
	private static final int VK_CTRL = 0x200;
	private static final int VK_ALT = 0x400;
	private static final int VK_SHIFT = 0x800;
	private static final int VK_WIN = 0x1000;
	private static final int VK_ALLOWSYSTEMWINDOWS = 0x2000;

	private FinderTool finderTool = new FinderTool();
	private JComboBox cbxTargetApps = new JComboBox();
	private JCheckBox cbAlt = new JCheckBox();
	private JCheckBox cbCtrl = new JCheckBox();
	private JCheckBox cbShift = new JCheckBox();
	private JCheckBox cbWin = new JCheckBox();
	private JCheckBox cbAllowSystemWindows = new JCheckBox();
	private JTextField keyName = new JTextField();
	/**
	 * Key code of the chosen non-modifier key. Only its low byte survives a round trip, because
	 * setCommandBean masks the stored value with 0xFF.
	 */
	private int pressedKey;

	/**
	 * Index 0 holds the placeholder entry with a null file path, which is shown with the resource
	 * text instead of a path. Every entry shows its icon.
	 */
	private ListCellRenderer cbxTargetAppCellRenderer = new DefaultListCellRenderer() {
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			final TargetWindowInfo info = (TargetWindowInfo) value;
			if(info.filepath == null) {
				super.getListCellRendererComponent(list, 
						IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.keydbevent.list.text")
						, index, isSelected, cellHasFocus);
			}
			else {
				super.getListCellRendererComponent(list, info.filepath, index, isSelected, cellHasFocus);
			}
			setIcon(info.icon);
			return this;
		}
	};
	
	/**
	 * Listens while this panel is visible. Shift, Ctrl, Alt and the code tested below toggle their
	 * checkbox, while any other key becomes the chosen key and shows its name. Returning false
	 * leaves each event to normal processing.
	 */
	private KeyEventPostProcessor keyListener = new KeyEventPostProcessor() {
		@Override
		public boolean postProcessKeyEvent(KeyEvent e) {
			if(e.getID() == KeyEvent.KEY_PRESSED) {
				// The post-processor is registered with the global KeyboardFocusManager, so it
				// sees key presses from every component and must ignore them while this panel is
				// hidden.
				if(!isVisible()) {
					return false;
				}
				// The key code comes from Windows.getCurrentlyPressedKey rather than from the
				// KeyEvent, and is stored only when it is not a modifier.
				int key = Windows.getCurrentlyPressedKey();
				// Each press of a modifier flips its box, so pressing Shift twice leaves it
				// unchecked.
				if(key == KeyEvent.VK_SHIFT) {
					cbShift.setSelected(!cbShift.isSelected());
				}
				else if(key == KeyEvent.VK_CONTROL) {
					cbCtrl.setSelected(!cbCtrl.isSelected());
				}
				else if(key == KeyEvent.VK_ALT) {
					cbAlt.setSelected(!cbAlt.isSelected());
				}
				else if(key == 0x5B) {
					cbWin.setSelected(!cbWin.isSelected());
				}
				else {
					// A new key replaces the previous one, and the read-only field shows its name.
					pressedKey = key;
					keyName.setText(Windows.getKeyName(pressedKey));
				}
			}
			return false;
		}
	};
	
	public KeybdEventCommand() {
		super(new GridBagLayout());
		final MultiLineLabel text = new MultiLineLabel();
		text.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.keydbevent.about.text"));
		// The key field is read-only, so keys reach it only through keyListener.
		keyName.setEditable(false);
		cbAlt.setText("Alt");
		cbCtrl.setText("Ctrl");
		cbShift.setText("Shift");
		cbWin.setText("Win");
		cbAllowSystemWindows.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.keydbevent.allowsystemwindows.text"));
		cbAllowSystemWindows.setToolTipText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.keydbevent.allowsystemwindows.tooltip"));
		cbAlt.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbAlt));
		cbCtrl.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbCtrl));
		cbShift.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbShift));
		cbWin.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbWin));
		cbAllowSystemWindows.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbAllowSystemWindows));
		
		final MultiLineLabel pnlExtra = new MultiLineLabel();
		pnlExtra.setText("");

		((GridBagLayout)getLayout()).columnWeights = new double[] {0, 1, 0, 0, 0, 0};
		((GridBagLayout)getLayout()).rowWeights = new double[] {0, 0, 0, 0};
		// Only column 1 has weight, so the combo box and key field grow with the panel while the
		// labels, checkboxes and finder tool keep their sizes.
		add(text, new GridBagConstraints(0, 0, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,0), 0, 0));

		add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.keydbevent.choosewindow.text")), 
				new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,5), 0, 0));
		add(cbxTargetApps, new GridBagConstraints(1, 1, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,0), 0, 0));
		add(finderTool, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,5,0), 0, 0));
		
		add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.keydbevent.presskey.text")), 
				new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,5), 0, 0));
		add(keyName, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		add(cbAlt, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
		add(cbShift, new GridBagConstraints(3, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
		add(cbCtrl, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,5,0), 0, 0));
		add(cbWin, new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,5,0), 0, 0));
		add(cbAllowSystemWindows, new GridBagConstraints(0, 3, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,0,0,0), 0, 0));
		cbxTargetApps.setRenderer(cbxTargetAppCellRenderer);
		// The placeholder must be the first item, since setCommandBean and commitCommandBean both
		// treat index 0 as no target window. Adding it to the empty combo box selects it before
		// the item listener is attached, so no event reaches itemStateChanged and the
		// allow-system-windows box keeps its default enabled state.
		cbxTargetApps.addItem(new TargetWindowInfo());
		cbxTargetApps.addItemListener(this);
		finderTool.addFinderEventListener(this);
	}
	
	@Override
	public void show() {
		super.show();
		requestFocus();
	}
	
	@Override
	public void setCommandBean(CommandBean commandBean) {
		// Removing before adding keeps a single registration of keyListener however often
		// setCommandBean is called.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyListener);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyListener);
		super.setCommandBean(commandBean);
		final CommandInfo info = commandBean.getCommmandsQueue()[0];
		// The flags sit above the key byte. For a stored 0xA41, Ctrl (0x200) and Shift (0x800) are
		// checked, and Alt, Win and allow-system-windows are not.
		cbCtrl.setSelected((info.commandIntParam & VK_CTRL) == VK_CTRL);
		cbAlt.setSelected((info.commandIntParam & VK_ALT) == VK_ALT);
		cbShift.setSelected((info.commandIntParam & VK_SHIFT) == VK_SHIFT);
		cbWin.setSelected((info.commandIntParam & VK_WIN) == VK_WIN);
		cbAllowSystemWindows.setSelected((info.commandIntParam & VK_ALLOWSYSTEMWINDOWS) == VK_ALLOWSYSTEMWINDOWS);
		// The low byte is the key code, so 0xA41 gives pressedKey 0x41.
		pressedKey = (int) info.commandIntParam & 0xFF;
		keyName.setText(Windows.getKeyName(pressedKey));
		// An empty or null target selects the placeholder, and the method returns before the
		// target lookup.
		if(info.commandStringParam == null || info.commandStringParam.length() == 0) {
			cbxTargetApps.setSelectedIndex(0);
			return;
		}
		// The stored string is passed whole to TargetWindowInfo. An entry equal to a listed one is
		// selected instead of being added again.
		TargetWindowInfo winInfo = new TargetWindowInfo(info.commandStringParam);
		final DefaultComboBoxModel model = (DefaultComboBoxModel) cbxTargetApps.getModel();
		if(model.getIndexOf(winInfo) < 0) {
			cbxTargetApps.addItem(winInfo);
		}
		cbxTargetApps.setSelectedItem(winInfo);
	}

	@Override
	public void commitCommandBean() {
		final CommandInfo info = commandBean.getCommmandsQueue()[0];
		// Starting from zero drops the old flags and key, so the value is rebuilt only from the
		// current widgets. For example, Ctrl and Shift with key 0x41 give 0x200 | 0x800 | 0x41 =
		// 0xA41.
		info.commandIntParam = 0;
		if(cbCtrl.isSelected()) {
			info.commandIntParam |= VK_CTRL;
		}
		if(cbAlt.isSelected()) {
			info.commandIntParam |= VK_ALT;
		}
		if(cbShift.isSelected()) {
			info.commandIntParam |= VK_SHIFT;
		}
		if(cbWin.isSelected()) {
			info.commandIntParam |= VK_WIN;
		}
		if(cbAllowSystemWindows.isSelected()) {
			info.commandIntParam |= VK_ALLOWSYSTEMWINDOWS;
		}
		info.commandIntParam |= pressedKey;
		// The placeholder is written as an empty string, which setCommandBean reads back as index
		// 0.
		if(cbxTargetApps.getSelectedIndex() == 0) {
			info.commandStringParam = "";
			return;
		}
		TargetWindowInfo selItem = (TargetWindowInfo) cbxTargetApps.getSelectedItem();
		// The target is stored as the file path and the child window class joined by ##.
		info.commandStringParam = "path=" + selItem.filepath + "##" + selItem.childWindowClass;
	}

	@Override
	public void finderEvent(FinderEvent e) {
		// Only WINDOW_SELECTED adds the window to the list. Other event ids ask the model to
		// select an object that may not be listed.
		final TargetWindowInfo info = new TargetWindowInfo(e.getWindowFilePath(), e.getChildClass());
		if(e.getId() == FinderEvent.WINDOW_SELECTED) {
			final DefaultComboBoxModel model = (DefaultComboBoxModel) cbxTargetApps.getModel();
			if(model.getIndexOf(info) < 0) {
				cbxTargetApps.addItem(info);
			}
		}
		cbxTargetApps.getModel().setSelectedItem(info);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// The allow-system-windows option applies only when no target window is chosen, so it is
		// disabled whenever a specific window is selected.
		cbAllowSystemWindows.setEnabled(cbxTargetApps.getSelectedIndex() == 0);
	}

}
