/*
 * Settings window for the installed receiver's repeat delay, callback frequency and sensitivity,
 * edited with three spinners. setVisible loads the receiver's current values into the spinners and
 * shows a separate JFrame. The values are written back only when that frame is closed. Restore
 * defaults changes only the spinners. The spinners and the restore button are static, so every
 * instance shares them. Adding them to a new panel takes them out of an earlier one, and each new
 * instance registers one more action listener on the button.
 */
package com.privetec.irlinkLite.gui.local;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.signalReceiver.SignalReceiver;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SignalReceiverSettings extends JDialog implements ActionListener {
		
    private static JButton btnRestoreDefaults = new JButton();
    private JFrame frame;

    /**
     * Both timing spinners allow 0 to 1000 in steps of 1. Sensitivity allows 0 to 6.
     */
    private static JSpinner repeatDelaySlider = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
    private static JSpinner callBackFreqSlider = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
    private static JSpinner sensitivitySlider = new JSpinner(new SpinnerNumberModel(0, 0, 6, 1));
	
    public SignalReceiverSettings(Frame parent) {
	super(parent, true);

	btnRestoreDefaults.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.defaults.text"));
	btnRestoreDefaults.addActionListener(this);
		
	frame = new JFrame();
	GridBagLayout layout = new GridBagLayout();
	JPanel panel = new JPanel(layout); 
	layout.columnWeights = new double[] { 0.0d, 1.0d,0.0d};
	layout.rowWeights = new double[] { 0.0d,0.0d, 0.0d};
	panel.setOpaque(false);
	
	MultiLineLabel label = new MultiLineLabel();
	label.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.repeatdelay.text"));
	panel.add(new JLabel(IRLinkUtilities.loadImage("images\\srSettings\\repeatDelay.png")), new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,0, 5), 0, 0));
	panel.add(label, new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,0, 0), 0, 0));
	panel.add(repeatDelaySlider, new GridBagConstraints(2, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,0, 0), 0, 0));
	
	label = new MultiLineLabel();
	label.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.callbackfreq.text"));
	panel.add(new JLabel(IRLinkUtilities.loadImage("images\\srSettings\\callbackFreq.png")), new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0,0, 5), 0, 0));
	panel.add(label, new GridBagConstraints(1, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0,0, 0), 0, 0));
	panel.add(callBackFreqSlider, new GridBagConstraints(2, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0,0, 0), 0, 0));
	
	label = new MultiLineLabel();
	
	// For a receiver with id 0x07, a different label is shown and the sensitivity spinner is
	// disabled, so its value is only set by code.
	if (HardwareProfile.getHardwareProfile().getInstalledSignalReceiver().getSignalReceiverId() == 0x07) {
	    label.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.sensetivity.text"));
	    sensitivitySlider.setEnabled(false);    	
	} else {
	    label.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.sensetivity2.text"));
	}
		
	panel.add(new JLabel(IRLinkUtilities.loadImage("images\\srSettings\\sensitivity.png")), new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0,0, 5), 0, 0));
	panel.add(label, new GridBagConstraints(1, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0,0, 0), 0, 0));
	panel.add(sensitivitySlider, new GridBagConstraints(2, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0,0, 0), 0, 0));
	
	panel.add(btnRestoreDefaults, new GridBagConstraints(2,6 , 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 5,0, 5), 0, 0));
		
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	frame.setResizable(false);
	frame.setPreferredSize(new Dimension(650, 350));
	// The window is offset from the screen centre by about half its 650x350 size. For example, on
	// a 1920x1080 screen it is placed at 660, 370.
	frame.setLocation (screen.width / 2 - 300, screen.height / 2 - 170);
	frame.setTitle(IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.rcsettings.text"));
		
	frame.getContentPane().add(panel);
	frame.pack();
	// All three values are sent to the receiver on every close, whether or not they were edited.
	// The casts rely on the integer spinner models returning Integer values.
	frame.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    SignalReceiver signalReceiver = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver();	
					
		    signalReceiver.setRepeatDelay((Integer)repeatDelaySlider.getValue());
					
		    signalReceiver.setCallBackFrequency((Integer)callBackFreqSlider.getValue());
					
		    signalReceiver.setSensitivity((Integer)sensitivitySlider.getValue());
		}
		});
    }

    /**
     * Sets the spinners to a repeat delay of 5, a callback frequency of 200 and the receiver's
     * preferred sensitivity. The receiver gets these values only when the frame closes.
     */
    public void actionPerformed(ActionEvent ev) {
	SignalReceiver signalReceiver = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver();
		
	repeatDelaySlider.setValue(5);
	callBackFreqSlider.setValue(200);

	sensitivitySlider.setValue(signalReceiver.getPreferredSensitivity());
    }

    /**
     * Shows or hides the separate frame instead of the dialog itself. The spinners are refreshed
     * from the receiver first, so any unsaved edits from an earlier opening are discarded.
     */
    @Override
    public void setVisible(boolean visible) {
	SignalReceiver signalReceiver = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver();
	
	repeatDelaySlider.setValue(signalReceiver.getRepeatDelay());
	callBackFreqSlider.setValue(signalReceiver.getCallBackFrequency());
	sensitivitySlider.setValue(signalReceiver.getSensitivity());
		
	frame.setVisible(visible);
    }
}
