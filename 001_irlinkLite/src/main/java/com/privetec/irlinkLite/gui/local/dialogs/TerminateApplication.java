/*
 * Edits a command that targets an application file, stored as an absolute path in the string
 * parameter of the first command in the bean's queue. setCommandBean loads that path into the
 * combo box, the Browse button lets the user pick another file, and commitCommandBean writes the
 * chosen file's absolute path back.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.CustomSwing.component.RunningApplicationComboBox;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class TerminateApplication extends CommandDetails implements ActionListener {
	
	private JButton btnBrowse = new JButton();
	private RunningApplicationComboBox cbxTargetApps = new RunningApplicationComboBox();
	
	public TerminateApplication() {
		super(new GridBagLayout());
		btnBrowse.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.terminate.browse.text"));
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		// The combo column takes all spare width; the Browse button column keeps its preferred
		// size.
		layout.columnWeights = new double[]{1,0};
		layout.rowWeights = new double[]{0,0,0,0,0,0,0};
		
		MultiLineLabel about = new MultiLineLabel();
		about.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.terminate.about.text"));
		
		this.add(about, new GridBagConstraints(0, 0, 2, 1, 0, 0
	            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL
	            ,new Insets(0,0,5,0), 0, 0));
		
		this.add(cbxTargetApps, new GridBagConstraints(0, 1, 1, 1, 0, 0
	            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL
	            ,new Insets(0,0,0,0), 0, 0));
		this.add(btnBrowse, new GridBagConstraints(1, 1, 1, 1, 0, 0
	            ,GridBagConstraints.CENTER, GridBagConstraints.NONE
	            ,new Insets(0,5,0,0), 0, 0));
		
		btnBrowse.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Seeds the chooser with the current selection so it opens at that file; a cancelled
		// dialog leaves the combo unchanged.
		File targetApp = (File)cbxTargetApps.getSelectedItem();
		JFileChooser fileChooser = new JFileChooser();
		if (targetApp != null)
			fileChooser.setSelectedFile(targetApp);
		int answ = fileChooser.showOpenDialog(SwingUtilities.windowForComponent(this));
		if (answ != JFileChooser.APPROVE_OPTION)
			return;
		File newTarget = fileChooser.getSelectedFile();
		// The picked file is appended and selected so it becomes the value committed later.
		cbxTargetApps.addItem(newTarget);
		cbxTargetApps.setSelectedItem(newTarget);
	}

	@Override
	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		CommandInfo cmdInfo = commandBean.getCommmandsQueue()[0];		
		// A null or empty parameter clears the selection instead of adding an entry, so a command
		// with no target shows nothing selected.
		if (cmdInfo.commandStringParam != null && cmdInfo.commandStringParam.length() > 0) {
			File target = new File(cmdInfo.commandStringParam);
			cbxTargetApps.addItem(target);
			cbxTargetApps.setSelectedItem(target);
		} else {
			cbxTargetApps.setSelectedItem(null);
		}
	}

	@Override
	public void commitCommandBean() {
		CommandInfo cmdInfo = commandBean.getCommmandsQueue()[0];	
		File selectedApp = (File)cbxTargetApps.getSelectedItem();
		// With nothing selected the parameter keeps its earlier value rather than being cleared.
		if (selectedApp != null) {
			cmdInfo.commandStringParam = selectedApp.getAbsolutePath();
		}
	}

}
