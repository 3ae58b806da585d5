/*
 * The constructor copies proxyHost and proxyPort from configProfile.localSettings into two text
 * fields and lays them out in a two-column grid. One listener serves both buttons: actionPerformed
 * writes back only for OK, then disposes in either case. The map is changed in place before the
 * file is written, so the new values stay in memory even if saving fails.
 */
package com.privetec.irlinkLite.gui.local;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.virtualControl.config.SettingsManager;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog for the proxy used by the update and licence look-ups. OK stores the host and port
 * in the local settings ("proxyHost", "proxyPort"; an empty host means a direct connection) and
 * saves the settings file at once; Cancel leaves them as they were.
 */
public class ProxySettingsPanel extends JDialog implements ActionListener {

	private JTextField tfHost = new JTextField(20);
	private JTextField tfPort = new JTextField(6);
	private JButton btnOk = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.proxy.ok.text"));
	private JButton btnCancel = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.proxy.cancel.text"));

	public ProxySettingsPanel(Frame owner) {
		super(owner, IRLinkUtilities.guiResourceBundle.getString("app.gui.proxy.title.text"), true);
		Map<String, String> settings = VirtualControl.getVirtualControl().configProfile.localSettings;
		// A missing key gives null, which leaves the field empty.
		tfHost.setText(settings.get("proxyHost"));
		tfPort.setText(settings.get("proxyPort"));

		GridBagLayout layout = new GridBagLayout();
		// The label column keeps its width while the field column takes any extra width.
		layout.columnWeights = new double[]{0, 1};
		JPanel content = new JPanel(layout);
		content.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.proxy.host.text")), new GridBagConstraints(0, 0, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
		content.add(tfHost, new GridBagConstraints(1, 0, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 10), 0, 0));
		content.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.proxy.port.text")), new GridBagConstraints(0, 1, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
		// NONE keeps the port field at six columns while the host field stretches.
		content.add(tfPort, new GridBagConstraints(1, 1, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 10), 0, 0));
		JPanel buttons = new JPanel();
		buttons.add(btnOk);
		buttons.add(btnCancel);
		// The button row spans both columns and sits at the right edge.
		content.add(buttons, new GridBagConstraints(0, 2, 2, 1, 0, 0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
		setContentPane(content);

		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		// Pressing Enter in either field acts as OK.
		getRootPane().setDefaultButton(btnOk);
		// Closing with the window's close box disposes without saving, the same as Cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnOk) {
			Map<String, String> settings = VirtualControl.getVirtualControl().configProfile.localSettings;
			// Both values are trimmed text; an empty host is stored as "" rather than the key
			// being removed.
			settings.put("proxyHost", tfHost.getText().trim());
			settings.put("proxyPort", tfPort.getText().trim());
			try {
				// The whole localSettings map is written, not just the two proxy keys.
				SettingsManager.saveConfiguration(SettingsManager.getCurrentUserSettingsFilename(), settings);
			} catch (Exception ex) {
				// The dialog still closes after a failed save.
				ExceptionReport.ShowExceptionReport(ex);
			}
		}
		// Both buttons end here; disposing the modal dialog returns control to the code that
		// showed it.
		dispose();
	}
}
