/*
 * Edits a blocking command through two checkboxes whose states are packed as bit flags into
 * commandIntParam of the first queued CommandInfo. setCommandBean loads the boxes from the bits
 * and commitCommandBean writes them back, so setCommandBean must have run first to set
 * commandBean.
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

public class BlockCommand extends CommandDetails {
	
	private JCheckBox cbxShowWarning = new JCheckBox();
	private JCheckBox cbxShowBlockMessage = new JCheckBox();

	public BlockCommand() {
		super(new GridBagLayout());
		cbxShowWarning.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbxShowWarning));
		cbxShowWarning.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.block.warning.text"));
		cbxShowBlockMessage.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbxShowBlockMessage));
		cbxShowBlockMessage.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.block.showmessage.text"));
		((GridBagLayout)getLayout()).columnWeights = new double[] {1};
		((GridBagLayout)getLayout()).rowWeights = new double[] {0, 0};
		MultiLineLabel text = new MultiLineLabel();
		text.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.block.about.text"));
		add(text, new GridBagConstraints(0, 0, 1, 1, 0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));
		add(cbxShowWarning, new GridBagConstraints(0, 1, 1, 1, 0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
						5, 0, 0, 0), 0, 0));
		add(cbxShowBlockMessage, new GridBagConstraints(0, 2, 1, 1, 0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
						5, 0, 0, 0), 0, 0));
	}

	@Override
	public void commitCommandBean() {
		// Bit 1 is the warning flag and bit 2 the message flag. Both checked gives 1 | 2 = 3, and
		// only the message gives 2. The whole value is overwritten, so any other bits set before
		// are cleared.
		final int val = (cbxShowWarning.isSelected() ? 1 : 0) | 
			(cbxShowBlockMessage.isSelected() ? 2 : 0);
		commandBean.getCommmandsQueue()[0].commandIntParam = val;
	}

	@Override
	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		// Each flag is tested alone, so a stored value of 3 checks both boxes and 2 checks only
		// the message box. Other bits are ignored.
		cbxShowWarning.setSelected((commandBean.getCommmandsQueue()[0].commandIntParam & 1) == 1);
		cbxShowBlockMessage.setSelected((commandBean.getCommmandsQueue()[0].commandIntParam & 2) == 2);
	}
}
