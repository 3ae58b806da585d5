/*
 * Swing panel that shows the installed signal receiver's name, description and running state, and
 * lets the user choose its startup input, start or stop it, open its settings window, pick another
 * receiver plugin or run the hardware wizard. The constructor lays out the fixed rows, then
 * addInitInfoControls adds the controls that depend on the installed receiver. setModel re-reads
 * the receiver and refreshes the labels and enabled states. actionPerformed routes each button by
 * event source. Picking a new plugin or finishing the wizard stops the device, removes the tray
 * icon and ends the process with status 1, so the new hardware is only picked up on the next
 * launch.
 */
package com.privetec.irlinkLite.gui.local;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.processing.ModelAware;
import com.privetec.shared.gui.sysTray.TrayIcon;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.PluginSelectionDialog;
import com.privetec.shared.hardware.signalReceiver.SignalReceiver;
import com.privetec.shared.virtualControl.config.SettingsManager;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class SignalReceiverManagement extends JPanel implements ModelAware, ActionListener {
	/**
	 * btnToggleState stays null for the receivers excluded in addInitInfoControls, so any code
	 * that uses it must check for null.
	 */
	private JButton btnLoad, btnToggleState, btnReceiverSettings;
	private JTextField tfPluginName;
	private MultiLineLabel aboutInfoLabel;
	private JLabel lblStatus;
	/**
	 * Created only when the receiver's init info type is 1, and null otherwise.
	 */
	private JComboBox comPortList;
	/**
	 * Created together with browseButton only for init info type 2, and null otherwise.
	 */
	private JTextField initInfoFilepath;
	private JButton browseButton;
	private MultiLineLabel helpInfo;
	private JButton launchWizardBtn;
	
	/**
	 * Accepts directories so the user can move through folders, plus files whose lower-cased name
	 * ends in "_sr.jar".
	 */
	private FileFilter fileFilter = new FileFilter() {
		
		@Override
		public String getDescription() {
			return IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.sr.text");
		}
		
		@Override
		public boolean accept(File file) {
			return file.isDirectory() || file.getName().toLowerCase().endsWith("_sr.jar");
		}
	};
	
	public SignalReceiverManagement() {
		super(new GridBagLayout());
		setOpaque(false);
		
		launchWizardBtn = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.hardwarewizard"));
		btnLoad = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.loadl.text"));
		btnReceiverSettings = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.rcsettings.text"));
		btnReceiverSettings.addActionListener(this);
		btnLoad.addActionListener(this);
		tfPluginName = new JTextField();
		tfPluginName.setEditable(false);
		
		
		Color lightGray = new Color(225, 230, 234);
		tfPluginName.setBackground(lightGray);
		
		aboutInfoLabel = new MultiLineLabel();
		lblStatus = new JLabel();
		helpInfo = new MultiLineLabel();
		helpInfo.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.helpinfo.text"));
		
		launchWizardBtn.addActionListener(this);
		
		GridBagLayout layout = (GridBagLayout) getLayout();
		// Only column 1 takes extra width, so the text fields stretch while the labels and the
		// buttons in column 2 keep their preferred size.
		layout.columnWeights = new double[] { 0.0d, 1.0d,0.0d};
		layout.rowWeights = new double[] { 0.0d,0.0d, 0.0d, 0.0d, 0.0d, 1.0d };
		// The last row weight gives all spare height to row 6, which keeps the rows above it
		// packed at the top.
		layout.rowWeights = new double[] { 0.0d,0.0d, 0.0d, 0.0d, 0.0d,0.0d, 1.0d };
		add(launchWizardBtn, new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 15, 5), 0, 0));
		add(btnLoad, new GridBagConstraints(2, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 15, 0), 0, 0));
		
		add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.nameofsr.text")), new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		add(tfPluginName, new GridBagConstraints(1, 1, 2, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.description.text")), new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 15, 5), 0, 0));
		add(aboutInfoLabel, new GridBagConstraints(1, 2, 2, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 15, 0), 0, 0));
		
		add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.status.text")), new GridBagConstraints(0, 4, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 0, 0, 5), 0, 0));
		add(lblStatus, new GridBagConstraints(1, 4, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0));
		
		add(helpInfo, new GridBagConstraints(0, 5, 3, 1, 0.0d, 0.0d, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
		add(btnReceiverSettings, new GridBagConstraints(1, 5, 2, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(15, 5, 0, 0), 0, 0));
		
		add(helpInfo, new GridBagConstraints(0, 6, 3, 1, 0.0d, 0.0d, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
		
		// Runs after the fixed rows are placed; it fills row 3 and the column-2 cell of row 4,
		// which the constructor leaves empty.
		addInitInfoControls();
	}
	
	private void addInitInfoControls() {
		SignalReceiver signalReceiver = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver();
		aboutInfoLabel.setText(signalReceiver.getAboutInfo());
		tfPluginName.setText(signalReceiver.getName());
		
		// these receivers get no start/stop button
		if (signalReceiver.getUniqueId() != 1399143423454L &&
		    signalReceiver.getUniqueId() != 1393108052007L &&
		    signalReceiver.getUniqueId() != 1099599749903L &&
		    signalReceiver.getUniqueId() != 1339143421144L &&
		    signalReceiver.getUniqueId() != 1099599749303L) {
			btnToggleState = new JButton();
			btnToggleState.addActionListener(this);
			add(btnToggleState, new GridBagConstraints(2, 4, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 0), 0, 0));
		}
		// Type 1 adds a COM port combo, type 2 adds a read-only path field with a browse button,
		// and any other type adds nothing to row 3.
		switch (signalReceiver.getInitInfoType()) {
		case 1: // COM port
			comPortList = new JComboBox();
			repopulateCommPortList();
			add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.params.text")), new GridBagConstraints(0, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
			add(comPortList, new GridBagConstraints(1, 3, 2, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			break;
		
		case 2: // file
			initInfoFilepath = new JTextField();
			initInfoFilepath.setEditable(false);
			browseButton = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.browse.text"));
			browseButton.addActionListener(this);
			add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.params.text")), new GridBagConstraints(0, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
			add(initInfoFilepath, new GridBagConstraints(1, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(browseButton, new GridBagConstraints(2, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
			break;
		}
	}
	
	private void repopulateCommPortList() {
		// Port names are upper-cased so that setModel, which upper-cases the saved value, can
		// match an item exactly.
		for (String port : Windows.enumCommPorts()) {
			comPortList.addItem(port.toUpperCase());
		}
	}
	
	public InfoModel commit() {
		return null;
	}
	/**
	 * Ignores its argument and reads every value from the installed receiver, which is why
	 * actionPerformed can call it with null. While the receiver runs, the port or file input is
	 * disabled, so the startup value cannot be changed under a running device.
	 */
	public void setModel(InfoModel model) {
		SignalReceiver signalReceiver = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver();
		
		if (signalReceiver.isRunning()) {
			lblStatus.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.lblstatus1.text"));
			if (btnToggleState != null) {
				btnToggleState.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.tooglestate.stop.text"));
			}
		} else {
			lblStatus.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.lblstatus2.text"));
			if (btnToggleState != null) {
				btnToggleState.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.togglestate.start.text"));
			}
		}
		
		if (signalReceiver.getInitInfoType() == 1) {
			if (signalReceiver.getInitInfo() != null) {
				// For a non-editable JComboBox, a saved port that is not in the list leaves the
				// current selection unchanged.
				comPortList.setSelectedItem(signalReceiver.getInitInfo().toUpperCase());
			}
			comPortList.setEnabled(!signalReceiver.isRunning());
		} else if (signalReceiver.getInitInfoType() == 2) {
			initInfoFilepath.setText(signalReceiver.getInitInfo());
			browseButton.setEnabled(!signalReceiver.isRunning());
		}
	}
	
	/**
	 * Compares the event source by identity against each button. For a receiver without a toggle
	 * button, btnToggleState is null and that branch can never match.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == launchWizardBtn){
			try {
				HardwareProfile hwpr = HardwareProfile.getHardwareProfile();
				// If no blank configuration is created, the method returns here and the
				// application keeps running.
				if(!hwpr.createBlankConfiguration())return;

				JOptionPane.showMessageDialog(((Frame) SwingUtilities.getWindowAncestor(this)), IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.needtorestart.text"), "IRLink", JOptionPane.ERROR_MESSAGE);
				this.setVisible(false);
				HardwareProfile.getHardwareProfile().getInstalledSignalReceiver().stopDevice();
				TrayIcon.getInstance().destroy();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Runs after the try block, so the process also exits when one of the steps above
			// threw an exception.
			System.exit(1);
		} else if (e.getSource() == btnLoad) {
			try {
				PluginSelectionDialog psDialog = new PluginSelectionDialog((Frame) SwingUtilities.getWindowAncestor(this));
				
				// Plugins are looked up in a "signalReceiver" folder next to the working
				// directory, resolved to a canonical path.
				String appPath = new File("../signalReceiver").getCanonicalPath();
				String str = psDialog.showSignalReceiverSelectionDialog(appPath);
				// Null means the selection dialog was cancelled, and nothing is saved.
				if (str != null) {
					TrayIcon.getInstance().show("wainting");
					
					// Writes the chosen plugin to the hardware profile file. The device is then
					// stopped and the tray icon removed before exiting.
					HardwareProfile.saveConfiguration(HardwareProfile.getHardwareProfile().rcFilename, str);
					JOptionPane.showMessageDialog(((Frame) SwingUtilities.getWindowAncestor(this)), IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.needtorestart.text"), "IRLink", JOptionPane.ERROR_MESSAGE);
					hide();
					HardwareProfile hwpr = HardwareProfile.getHardwareProfile();
					hwpr.getInstalledSignalReceiver().stopDevice();
					TrayIcon.getInstance().destroy();
					System.exit(1);
				}
			} catch (Exception ex) {
				ExceptionReport.ShowExceptionReport(ex);
			}
		} else if (e.getSource() == browseButton) {
			JFileChooser dialog = new JFileChooser();
			// On cancel the path is left unchanged. An approved path is only shown here and is
			// stored when the receiver is next started.
			if (dialog.showOpenDialog(SwingUtilities.windowForComponent(this)) != JFileChooser.APPROVE_OPTION)
				return;
			File file = dialog.getSelectedFile();
			initInfoFilepath.setText(file.getAbsolutePath());
		} else if (e.getSource() == btnToggleState) {
			SignalReceiver signalReceiver = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver();
			
			// A running receiver is only stopped. A stopped one is restarted with the startup
			// value read from the controls.
			if (signalReceiver.isRunning()) {
				signalReceiver.stopDevice();
			} else {
				TrayIcon.getInstance().show("wainting");
				String str = null;
				
				switch (signalReceiver.getInitInfoType()) {
				case 1:
					// Null when the combo has no items, for example when no COM ports were found.
					str = (String) comPortList.getSelectedItem();
					break;
				
				case 2:
					str = initInfoFilepath.getText();
					break;
				}
				
				VirtualControl vControl = VirtualControl.getVirtualControl();
				// For type 0 the existing "signalReceiver" entry is left as it is.
				if (signalReceiver.getInitInfoType() != 0) {
					vControl.configProfile.localSettings.put("signalReceiver", str);
				}
				
				try {
					signalReceiver.stopDevice();
					// The device is started, then its state is saved into the same settings map,
					// and only then is the map written to the user's settings file, so the file
					// holds whatever saveDeviceState added.
					signalReceiver.startDevice(vControl.configProfile.localSettings);
					signalReceiver.saveDeviceState(vControl.configProfile.localSettings);
					SettingsManager.saveConfiguration(SettingsManager.getCurrentUserSettingsFilename(), vControl.configProfile.localSettings);
				} catch (Exception ex) {
					ExceptionReport.ShowExceptionReport(ex);
				}
			}
			// Runs after both branches, so the tray state, status label and button text always
			// reflect the new running state.
			TrayIcon.getInstance().resetState();
			setModel(null);
		} else if (e.getSource() == btnReceiverSettings) {
			(new SignalReceiverSettings((Frame) SwingUtilities.getWindowAncestor(this))).setVisible(true);
		}
	}
}
