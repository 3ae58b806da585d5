/*
 * Shows a modal dialog listing the plug-in jars of a folder and returns the chosen file name, or
 * null when the dialog is closed without a choice. The dialog object can be reused: each call to
 * showSelectionDialog refills the list and resets the result. The call then blocks in setVisible
 * until choose or Cancel hides the dialog, and returns whatever choose stored in selection.
 */
package com.privetec.shared.hardware;

import com.privetec.shared.etc.IRLinkUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal list of the hardware plug-ins (*_sr.jar or *_rc.jar) of a folder; gives the chosen file
 * name, or null when closed without a choice.
 */
public class PluginSelectionDialog extends JDialog implements ActionListener, ListSelectionListener {
	private DefaultListModel<String> listModel = new DefaultListModel<String>();
	private JList<String> list = new JList<String>(listModel);
	private JButton btnOk = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.hw.ok.text"));
	private JButton btnCancel = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.hw.cancel.text"));
	private String selection;

	public PluginSelectionDialog(Frame owner) {
		// Modal, so setVisible(true) in showSelectionDialog does not return until the dialog is
		// hidden.
		super(owner, true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The first click of a double click already selects the row, so a double click on
				// an item chooses it, while one on empty space below the items does nothing.
				if (e.getClickCount() == 2 && list.getSelectedValue() != null)
					choose();
			}
		});
		// OK stays disabled until valueChanged sees a selected item.
		btnOk.setEnabled(false);
		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(360, 280);
		setLocationRelativeTo(owner);
	}

	public String showSignalReceiverSelectionDialog(String dir) {
		return showSelectionDialog(dir, "_sr.jar", "app.gui.hw.selectsr.title", null);
	}

	public String showRemoteControlSelectionDialog(String dir) {
		return showSelectionDialog(dir, "_rc.jar", "app.gui.hw.selectrc.title", null);
	}

	/**
	 * Lists the files of dir ending with suffix, after an optional first item (returned as is
	 * when chosen), and waits for the user's choice.
	 */
	String showSelectionDialog(String dir, final String suffix, String titleKey, String firstItem) {
		setTitle(IRLinkUtilities.guiResourceBundle.getString(titleKey));
		// The list is cleared first because the same dialog may be shown again for the other
		// plug-in kind.
		listModel.clear();
		if (firstItem != null)
			listModel.addElement(firstItem);
		String[] names = new File(dir).list(new FilenameFilter() {
			public boolean accept(File folder, String name) {
				// Names are lowered before the test, so "REMOTE_RC.JAR" matches the suffix
				// "_rc.jar".
				return name.toLowerCase().endsWith(suffix);
			}
		});
		// File.list gives null when dir is not a readable folder; the list then holds only
		// firstItem, if any.
		if (names != null) {
			Arrays.sort(names);
			for (String name : names)
				listModel.addElement(name);
		}
		// Reset before showing, so a Cancel or window close after an earlier choice returns null.
		selection = null;
		setVisible(true);
		return selection;
	}

	private void choose() {
		// Runs only with a selected item: OK is enabled only then, and the double-click handler
		// checks for one.
		selection = list.getSelectedValue();
		setVisible(false);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnOk)
			choose();
		else
			setVisible(false);
	}

	public void valueChanged(ListSelectionEvent e) {
		// Single selection mode, so this is null only when nothing is selected.
		btnOk.setEnabled(list.getSelectedValue() != null);
	}
}
