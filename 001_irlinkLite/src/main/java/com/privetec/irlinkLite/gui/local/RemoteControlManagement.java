/*
 * Swing panel for editing the installed remote control: naming it, growing its key grid, creating
 * or loading one, and teaching each key its infrared code. While the panel holds the model,
 * setModel makes it the installed signal receiver's listener in direct-report mode and keeps the
 * previous listener so commit can hand it back. Selecting a key in the remote's view reaches
 * actionPerformed and then keySelected, which starts a scan when the key has no clean code and the
 * receiver is running. signalReceived then feeds raw codes into the remote control until enough
 * arrive for analysis. commit saves the remote and the configuration and aligns the virtual
 * control's key mapping with the remote's keys.
 */
package com.privetec.irlinkLite.gui.local;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.KeyId;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.HyperLink;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.CustomSwing.component.Oscillograph;
import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.processing.ModelAware;
import com.privetec.shared.gui.sysTray.TrayIcon;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.PluginSelectionDialog;
import com.privetec.shared.hardware.remoteControl.EditableRemoteControl;
import com.privetec.shared.hardware.signalReceiver.SignalListener;
import com.privetec.shared.hardware.signalReceiver.SignalReceiver;
import com.privetec.shared.hardware.signalReceiver.SignalReceiverEvent;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class RemoteControlManagement extends JPanel implements ModelAware, ActionListener, SignalListener {

	/**
	 * Signals per progress-bar cycle. A scan collects four cycles, so 60 raw codes, before
	 * analysis runs.
	 */
	private static final int READ_CODE_SIGNAL_COUNT = 15;
	/**
	 * Help text appended after the press prompt whenever the about label is reset or advanced.
	 */
	private static final String CONTEXT_HELP = IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.CONTEXT_HELP.text");


	private JButton btnCreateNew = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.createpult.text"));
	private JButton btnLoad = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.load.text"));
	private JButton btnAddRow = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.addrow.text"));
	private JButton btnAddColumn = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.addcolumn.text"));
	private JButton btnReadCode = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.readcode.text"));
	private JButton launchWizardBtn = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.hardwarewizard"));
	private JTextField tfName = new JTextField();
	private Oscillograph oscillograph = new Oscillograph();
	private JProgressBar codeReadingProgressBar = new JProgressBar();
	private JLabel keyCodeStatus = new JLabel();
	private MultiLineLabel aboutLabel;
	/**
	 * The remote being edited. setModel takes it from the hardware profile, and
	 * createNewRemoteControl and loadRemoteControl replace it. It is dereferenced without null
	 * checks, so setModel must run before any action or signal arrives.
	 */
	private EditableRemoteControl remoteControl;
	/**
	 * Listener that held the receiver before this panel took over, restored in commit. It stays
	 * null if the panel was already the listener when setModel first ran.
	 */
	private SignalListener signalListener = null;

	private SignalReceiver signalReceiver;
	/**
	 * True while raw codes from the receiver are collected for the selected key. Otherwise
	 * received signals only select the matching key in the view.
	 */
	private boolean isScanningCode = false;
	/**
	 * Raw codes received in the current scan. startCodeScanning resets it to zero.
	 */
	private int readCount;


	public RemoteControlManagement() {
		super(new GridBagLayout());
		setOpaque(false);

		codeReadingProgressBar.setMinimum(0);
		// The maximum is one less than the cycle length because the value shown is readCount
		// modulo READ_CODE_SIGNAL_COUNT, which runs from 0 to 14.
		codeReadingProgressBar.setMaximum(READ_CODE_SIGNAL_COUNT-1);
		codeReadingProgressBar.setString("");
		codeReadingProgressBar.setStringPainted(true);

		btnCreateNew.addActionListener(this);
		btnLoad.addActionListener(this);
		btnAddRow.addActionListener(this);
		btnAddColumn.addActionListener(this);
		btnReadCode.addActionListener(this);
		launchWizardBtn.addActionListener(this);


		GridBagLayout layout = (GridBagLayout) this.getLayout();
		// Only column 1 and row 6 take extra space, so the fields and the oscillograph stretch
		// sideways and the receiver note row absorbs spare height.
		layout.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0 };
		layout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0,0.0,1.0,0.0,0.0 };
		GridBagConstraints constraints;

		constraints = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 15, 5), 0, 0);
		constraints.gridwidth = 1;
		add(launchWizardBtn, constraints);

		constraints = new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 15, 5), 0, 0);
		constraints.gridwidth = 1;
		add(btnCreateNew, constraints);
		constraints = new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 15, 0), 0, 0);
		constraints.gridwidth = 1;
		add(btnLoad, constraints);


		constraints = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0);
		constraints.gridwidth = 1;
		add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.nameofpult.text")), constraints);
		constraints = new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		constraints.gridwidth = 3;
		add(tfName, constraints);

		constraints = new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 5), 0, 0);
		constraints.gridwidth = 2;
		add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.codeofbutton.text")), constraints);
		constraints = new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0);
		constraints.gridwidth = 2;
		add(keyCodeStatus, constraints);
		constraints = new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0);
		constraints.gridwidth = 1;
		add(btnReadCode, constraints);

		aboutLabel = new MultiLineLabel();
		aboutLabel.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.lbl.press.text") + CONTEXT_HELP);
		constraints = new GridBagConstraints(1, 3, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0);
		constraints.gridwidth = 3;
		add(aboutLabel,constraints);
		constraints = new GridBagConstraints(1, 4, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0);
		constraints.gridwidth = 3;
		add(codeReadingProgressBar,constraints);
		constraints = new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 5), 0, 0);
		constraints.gridwidth = 1;
		add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.diagram.text")), constraints);
		constraints = new GridBagConstraints(1, 5, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0);
		constraints.gridwidth = 3;
		add(oscillograph, constraints);

		// The receiver's id chooses which explanation text and which help link appear below the
		// oscillograph.
		SignalReceiver installedSignalReceiver = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver();
		MultiLineLabel label = new MultiLineLabel();
		if(installedSignalReceiver.getSignalReceiverId()==7)
			label.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.aboutlabel2"));
		else
			label.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.aboutlabel22"));
		add(label, new GridBagConstraints(0, 6, 4, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		HyperLink link;
		if(installedSignalReceiver.getSignalReceiverId()==7)
			link = new HyperLink(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.rc.link"),"http://vendor.example/receiver/signalreceiver.jsp");
		else
			link = new HyperLink(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.encoding.link"),"http://vendor.example/techtips/tip7.jsp");
		add(link, new GridBagConstraints(0, 7, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 10, 0), 0, 0));

		constraints = new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		constraints.gridwidth = 1;
		add(btnAddRow, constraints  );
		constraints = new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0);
		constraints.gridwidth = 1;
		add(btnAddColumn, constraints );


	}
	/**
	 * Stores the typed name, locks the view and refreshes it in the main window, cancels any scan,
	 * and gives the receiver back to the saved listener with direct reporting off. The remote is
	 * saved only when it is modified or new, but the configuration is saved on every call. Returns
	 * null.
	 */
	public InfoModel commit() {
		remoteControl.setName(tfName.getText());
		remoteControl.getView().setEditable(false);

		((MainFrame)SwingUtilities.getWindowAncestor(this)).updateRemoteControl(remoteControl.getView());
		cancelCodeScanning();
		HardwareProfile hp = HardwareProfile.getHardwareProfile();
		hp.getInstalledSignalReceiver().setDirectReport(false);
		hp.getInstalledSignalReceiver().setSignalListener(signalListener);

		if(remoteControl.isRemoteControlModified() || remoteControl.isRemoteControlNew())
			saveRemoteControl();

		try {
			HardwareProfile.saveConfiguration(hp.rcFilename, hp.srFilename);
		} catch (Exception e) {
			ExceptionReport.ShowExceptionReport(e);
		}

		VirtualControl vc = VirtualControl.getVirtualControl();
		// When the mapping targets a different remote, the virtual control gets a blank
		// configuration aimed at this remote's id. Otherwise mapped keys this remote lacks are
		// dropped. For example, a mapping for keys {1, 2, 5} on a remote holding {1, 2} keeps only
		// 1 and 2.
		if(vc.configProfile.keyMapping.targetRemoteControlId != remoteControl.getUniqueId()) {
			vc.createBlankConfiguration(vc.configProfile);
			vc.configProfile.keyMapping.targetRemoteControlId = remoteControl.getUniqueId();
		}
		else {

			Set<Integer> fullKeySet = remoteControl.getKeyFullSet();
			for(Iterator<Integer> iter = VirtualControl.getVirtualControl().configProfile.keyMapping.getKeySet().iterator();iter.hasNext();) {
				Integer keyId = iter.next();
				if(!fullKeySet.contains(keyId)) {
					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking the key set.
					iter.remove();
				}
			}
		}
		return null;
	}

	/**
	 * The model argument is not read; all state comes from the hardware profile. The earlier
	 * listener is remembered only when it is not this panel. createNewRemoteControl and
	 * loadRemoteControl call this again, and the check stops them from overwriting the saved
	 * listener with this panel.
	 */
	public void setModel(InfoModel model) {

		HardwareProfile hp = HardwareProfile.getHardwareProfile();
		signalReceiver = hp.getInstalledSignalReceiver();
		signalReceiver.setDirectReport(true);
		if(signalReceiver.getSignalListener() != this)
			signalListener = signalReceiver.getSignalListener();
		hp.getInstalledSignalReceiver().setSignalListener(this);

		remoteControl = hp.getInstalledRemoteControl();

		tfName.setText(remoteControl.getName());
		remoteControl.getView().setActionListener(this);
		remoteControl.getView().setEditable(true);
		// Clears scan state left from the previous remote before the selection is read.
		cancelCodeScanning();
		keySelected();
	}

	/**
	 * Refreshes controls for the view's selected key. Read Code is enabled only with a running
	 * receiver and a real key. A key without a clean code starts a scan at once if the receiver
	 * runs; every other case just refreshes the status.
	 */
	private void keySelected() {
		int selectedKeyId = remoteControl.getView().getSelectedKeyId();
		btnReadCode.setEnabled(signalReceiver.isRunning() && (selectedKeyId!=KeyId.UNKNOWN_KEY));


		if(selectedKeyId ==  KeyId.UNKNOWN_KEY) {
			updateKeyCodeStatus(selectedKeyId);
		} else {
			List<SignalReceiverEvent> cleanCode = remoteControl.getKeyCleanCode(selectedKeyId);
			if(cleanCode.size() == 0) {
				if(signalReceiver.isRunning())
					startCodeScanning();
				else
					updateKeyCodeStatus(selectedKeyId);
			}
			else 
				updateKeyCodeStatus(selectedKeyId);
		}
	}

	/**
	 * Sets the status text and the oscillograph for the given key. cleanCode stays null when
	 * nothing is selected or a scan is running, which clears the clean trace. The raw trace is
	 * cleared on every call.
	 */
	private void updateKeyCodeStatus(int selectedKeyId) {

		List<SignalReceiverEvent> cleanCode = null;
		if(selectedKeyId ==  KeyId.UNKNOWN_KEY) {
			keyCodeStatus.setText(null);
		} else {
			if(isScanningCode) {
				keyCodeStatus.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.key.status.text"));
			} else {
				
				cleanCode = remoteControl.getKeyCleanCode(selectedKeyId);
				if(cleanCode.size() == 0)
					keyCodeStatus.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.key.notread.text"));
				else
					keyCodeStatus.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.key.read.text"));
			}
		}
		oscillograph.setCleanData(cleanCode);
		oscillograph.setRawData(null);
	}

	/**
	 * Handles the panel's buttons and, through the listener set on the view in setModel, events
	 * from the remote's view. An event that matches none of the later branches is treated as a key
	 * selection, and any running scan is cancelled first.
	 */
	public void actionPerformed(ActionEvent e) {
		// The wizard blanks the hardware configuration, stops the device, removes the tray icon
		// and exits with status 1. System.exit runs even when that cleanup throws, but nothing
		// happens if createBlankConfiguration returns false.
		if (e.getSource() == launchWizardBtn) {
			try {
				if(!HardwareProfile.getHardwareProfile().createBlankConfiguration())
					return;
				JOptionPane.showMessageDialog((Frame)SwingUtilities.getWindowAncestor(this), IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.needtorestart.text"), "IRLink", JOptionPane.ERROR_MESSAGE);
				setVisible(false);
				HardwareProfile.getHardwareProfile().getInstalledSignalReceiver().stopDevice();

				TrayIcon.getInstance().destroy();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			System.exit(1);
		}

		if (e.getSource() == btnCreateNew) {
			// Offers to save unsaved edits before the current remote is replaced.
			assertRemoteControlSaved();
			createNewRemoteControl();
		}
		// end create new remote control





		if (e.getSource() == btnLoad) {
			assertRemoteControlSaved();
			loadRemoteControl();
		}
		// end load remote control


		else if(e.getSource() == btnAddColumn) {
			addColumn();
		} else if (e.getSource() == btnAddRow) {
			addRow();
		}

		// read code
		else if (e.getSource() == btnReadCode) {
			// The button toggles between cancelling a running scan and starting one; the status is
			// refreshed after either.
			if(isScanningCode)
				cancelCodeScanning();
			else
				startCodeScanning();

			updateKeyCodeStatus(remoteControl.getView().getSelectedKeyId());
		} else {
			if(isScanningCode) {
				cancelCodeScanning();
			}
			keySelected();

		}
	}



	/**
	 * Stops collecting and resets the button, the help label and the progress bar. It calls
	 * restoreOldRawCodeQueue for the selected key, the counterpart of clearRawCodeQueue in
	 * startCodeScanning.
	 */
	private void cancelCodeScanning() {
		isScanningCode = false;
		int selectedKeyId = remoteControl.getView().getSelectedKeyId();
		remoteControl.restoreOldRawCodeQueue(selectedKeyId);
		btnReadCode.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.readcode.text"));
		aboutLabel.setEnabled(false);
		aboutLabel.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.lbl.press.text") + CONTEXT_HELP);
		codeReadingProgressBar.setEnabled(false);
		codeReadingProgressBar.setValue(0);

	}



	/**
	 * The flag is set before updateKeyCodeStatus so the status shows the scanning text rather than
	 * the read or not-read text.
	 */
	private void startCodeScanning() {
		isScanningCode = true;
		readCount = 0;
		int selectedKeyId = remoteControl.getView().getSelectedKeyId();
		remoteControl.clearRawCodeQueue(selectedKeyId);
		updateKeyCodeStatus(selectedKeyId);
		btnReadCode.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.cancel.text"));
		aboutLabel.setEnabled(true);
		codeReadingProgressBar.setEnabled(true);
	}


	private void assertRemoteControlSaved() {
		// Asks only when there are edits and at least one key. Saving happens only on OK;
		// cancelling proceeds without saving.
		if(remoteControl.isRemoteControlModified() && !remoteControl.isKeySetEmpty()) {
			if(JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), IRLinkUtilities.headlessResourceBundle.getString("app.gui.rc.savepult.text"),IRLinkUtilities.headlessResourceBundle.getString("app.gui.rc.savepult.cap"),JOptionPane.OK_CANCEL_OPTION)) {
				saveRemoteControl();
			}
		}
	}

	/**
	 * The main window is refreshed after each grid change so the view's new layout is shown.
	 */
	private void addRow() {
		remoteControl.addRow();
		((MainFrame)SwingUtilities.getWindowAncestor(this)).updateRemoteControl(remoteControl.getView());
	}

	private void addColumn() {
		remoteControl.addColumn();
		((MainFrame)SwingUtilities.getWindowAncestor(this)).updateRemoteControl(remoteControl.getView());
	}

	/**
	 * Installs a blank remote into the hardware profile. An install failure is only printed, and
	 * setModel still runs on the new object.
	 */
	private void createNewRemoteControl() {
		this.remoteControl = new EditableRemoteControl();
		HardwareProfile hp = HardwareProfile.getHardwareProfile();
		try {
			hp.installRemoteControl(remoteControl);
			remoteControl.getView().setEditable(true);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		setModel(null);
		((MainFrame)SwingUtilities.getWindowAncestor(this)).updateRemoteControl(remoteControl.getView());
	}

	/**
	 * The user picks a file from the remoteControl directory one level above the working
	 * directory, and a null result returns without changes. Key roles load before installing, and
	 * the profile records the chosen file name. The tray state is reset in finally, and setModel
	 * and the window refresh run on every path except that cancel.
	 */
	private void loadRemoteControl() {
		try {
			String fileName = new PluginSelectionDialog((Frame)SwingUtilities.getWindowAncestor(this)).showRemoteControlSelectionDialog(new File("../remoteControl").getCanonicalPath());
			if(fileName == null) return;
			TrayIcon.getInstance().show("wainting");
			HardwareProfile hp = HardwareProfile.getHardwareProfile();
			this.remoteControl = new EditableRemoteControl("../remoteControl/"+fileName);
			this.remoteControl.loadKeyRoles();
			hp.installRemoteControl(remoteControl);
			hp.rcFilename = fileName;
			remoteControl.getView().setEditable(true);
		} catch (Exception e1) {
			ExceptionReport.ShowExceptionReport(e1);
		} finally {
			TrayIcon.getInstance().resetState();
		}
		setModel(null);
		((MainFrame)SwingUtilities.getWindowAncestor(this)).updateRemoteControl(remoteControl.getView());
	}

	/**
	 * Saves to ../remoteControl/<name>_rc.jar. A blank name such as three spaces becomes the
	 * localized create-new text, which is also put in the field. If saving under the name throws,
	 * the default name is tried once, and a second failure goes to the exception report. The
	 * profile's rcFilename is set only after a save succeeds.
	 */
	private void saveRemoteControl() {
		try {
			String plugName = remoteControl.getName().trim();
			if(plugName.length() == 0) {
				plugName = IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.createpult.text");
				tfName.setText(plugName);
			}
			remoteControl.setName(plugName);
			String fileName = "../remoteControl/"+plugName+"_rc.jar";
			try {
				remoteControl.save(fileName);
			} catch(Exception e) {
				// fall back to the default name if saving under the given name fails
				plugName = IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.createpult.text");
				tfName.setText(plugName);
				remoteControl.setName(plugName);
				fileName = "../remoteControl/"+plugName+"_rc.jar";
				remoteControl.save(fileName);	
			}

			HardwareProfile.getHardwareProfile().rcFilename = remoteControl.getName()+"_rc.jar";

		} catch (Exception e) {
			ExceptionReport.ShowExceptionReport(e);
		}
	}

	/**
	 * Called by the receiver for each signal. Outside a scan, a known code selects that key in the
	 * view. During a scan, each raw code is shown on the oscillograph and queued for the selected
	 * key.
	 */
	public void signalReceived(Integer code, boolean isRepeated, int[] rawCode) {
		if(isScanningCode) {
			// collect four sequences of READ_CODE_SIGNAL_COUNT signals, then analyse them
			int selectedKeyId = remoteControl.getView().getSelectedKeyId();
			oscillograph.setRawData(rawCode);
			remoteControl.addRawCode(selectedKeyId, new SignalReceiverEvent(KeyId.UNKNOWN_KEY, rawCode, isRepeated));

			readCount++;
			// Integer division gives 3 for readCount 59 and 4 for 60, so analysis runs on the 60th
			// signal. If analysis leaves no clean code, the key shows the not-stable text instead
			// of the normal status.
			if(readCount/READ_CODE_SIGNAL_COUNT == 4) {
				isScanningCode = false;
				remoteControl.doRawCodeAnalysis(selectedKeyId);
				if(remoteControl.getKeyCleanCode(selectedKeyId).size() == 0)
					keyCodeStatus.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.key.notstable.text"));
				else 
					updateKeyCodeStatus(selectedKeyId);
				btnReadCode.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.readcode.text"));
				aboutLabel.setEnabled(false);
				aboutLabel.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.lbl.press.text") + CONTEXT_HELP);
				codeReadingProgressBar.setEnabled(false);
				codeReadingProgressBar.setValue(0);
			} else {
				// Progress wraps every 15 signals. At 15, 30 and 45 the bar resets and the prompt
				// shows the next round; for example, readCount 30 gives round 30/15 + 1 = 3.
				codeReadingProgressBar.setValue(readCount%READ_CODE_SIGNAL_COUNT);
				if(readCount%READ_CODE_SIGNAL_COUNT == 0) {
					codeReadingProgressBar.setValue(0);
					aboutLabel.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.press.text") + (readCount/READ_CODE_SIGNAL_COUNT +1) + IRLinkUtilities.guiResourceBundle.getString("app.gui.rc.lbl.press2.text") + CONTEXT_HELP);
				}
			}
		} else {
			if(!code.equals(KeyId.UNKNOWN_KEY))
				remoteControl.getView().selectKey(code);
		}

	}
}
