/*
 * Modal dialog that takes a registration key and stores it only after the licence server, asked
 * through LookupKey, confirms it. OK, also the default button for Enter, trims the text and checks
 * it; a genuine key is set on KeyManager and saved as key.xml under the all-users app-data folder,
 * then the dialog closes. A refused key or an IOException keeps the dialog open with an error
 * message, so the user can try again; Cancel and the close box only dispose it.
 */
package com.privetec.shared.gui;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.virtualControl.config.KeyManager;
import com.privetec.shared.virtualControl.config.SettingsManager;
import com.privetec.shared.webService.webUpdate.LookupKey;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Asks for a registration key; the key is stored only when the licence server confirms it.
 */
public class EnterKeyDialog extends JDialog implements ActionListener {

	private JTextField tfKey = new JTextField(28);
	private JButton btnOk = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.enterkeydialog.ok"));
	private JButton btnCancel = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.enterkeydialog.cancel"));

	public EnterKeyDialog() {
		// A null Frame gives the dialog no owner; true makes it modal.
		super((Frame) null, IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.enterkeydialog.title"), true);
		setLayout(new GridBagLayout());
		add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.enterkeydialog.text")),
				new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0));
		add(tfKey, new GridBagConstraints(0, 1, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 10, 10), 0, 0));
		// Weight 1 on the OK column with an east anchor pushes both buttons to the right edge.
		add(btnOk, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0));
		add(btnCancel, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		// Enter in the text field triggers OK.
		getRootPane().setDefaultButton(btnOk);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnCancel) {
			dispose();
			return;
		}
		// Surrounding blanks are dropped before the key is checked and stored.
		String key = tfKey.getText().trim();
		String title = getTitle();
		try {
			// An IOException thrown by the check or by the save lands in the catch below.
			if (LookupKey.isKeyGenuine(key)) {
				KeyManager keyManager = new KeyManager();
				KeyManager.setKey(key);
				keyManager.saveKey(SettingsManager.getAllUsersAppData() + "/IRLink/key.xml");
				JOptionPane.showMessageDialog(this, IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.enterkeydialog.accepted"),
						title, JOptionPane.INFORMATION_MESSAGE);
				// The dialog closes only after the accepted message is dismissed.
				dispose();
			} else {
				JOptionPane.showMessageDialog(this, IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.enterkeydialog.refused"),
						title, JOptionPane.ERROR_MESSAGE);
			}
		} catch (IOException ex) {
			// Trace goes to standard error; the user sees only the connection message.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.enterkeydialog.connection"),
					title, JOptionPane.ERROR_MESSAGE);
		}
	}
}
