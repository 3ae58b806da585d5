/*
 * Edits a timer command whose only setting is a warning check box, kept in the integer parameter
 * of the first command in the bean's queue. setCommandBean reads the flag into the check box and
 * commitCommandBean writes it back.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.AiredLF.AiredCheckBoxUI;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.virtualControl.command.CommandBean;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.plaf.ButtonUI;

public class TimerCommand extends CommandDetails {

	private JCheckBox cbxShowWarning = new JCheckBox();
	
	public TimerCommand() {
		super(new GridBagLayout());
		
		// Replaces the default check box look with the one from AiredCheckBoxUI.
		cbxShowWarning.setUI((ButtonUI)AiredCheckBoxUI.createUI(cbxShowWarning));
		cbxShowWarning.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.timer.showwarning.text"));
		
		MultiLineLabel about = new MultiLineLabel();
		about.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.timer.about.txt"));	
		
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		layout.columnWeights = new double[]{1};
		layout.rowWeights = new double[]{0,0};
		
		this.add(about, new GridBagConstraints(0, 0, 1, 1, 0, 0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
	            ,new Insets(0,0,5,0), 0, 0));
		this.add(cbxShowWarning, new GridBagConstraints(0, 1, 1, 1, 0, 0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
	            ,new Insets(0,0,0,0), 0, 0));		
	}
	
	public void commitCommandBean() {
		// Stored as 1 for checked and 0 for unchecked.
		int warning = cbxShowWarning.isSelected()?1:0;		
		commandBean.getCommmandsQueue()[0].commandIntParam = warning;
    }

	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		// Any positive value counts as checked, so 1 or 7 show ticked while 0 or a negative value
		// show unticked.
		cbxShowWarning.setSelected(commandBean.getCommmandsQueue()[0].commandIntParam > 0);
	}
}
