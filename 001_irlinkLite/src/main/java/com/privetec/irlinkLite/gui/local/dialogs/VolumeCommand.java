/*
 * Edits a volume step command whose integer parameter carries the step size and, by its sign, the
 * direction. setCommandBean splits it into a direction flag and a magnitude shown in the spinner,
 * and commitCommandBean joins them again.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.virtualControl.command.CommandBean;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class VolumeCommand extends CommandDetails {
	private JSpinner tfVolume = new JSpinner(new SpinnerNumberModel(5, 1, 99, 1));
	/**
	 * The direction is kept from the loaded bean, since the panel offers no control to change it.
	 */
	private boolean isVolumeUpCommand = true;
	
	public VolumeCommand() {
		super(new GridBagLayout());
		
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		layout.columnWeights = new double[]{0,1};
		this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.volume.text")), new GridBagConstraints(0, 0, 1, 1, 0, 0
	            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL
	            ,new Insets(0,0,0,5), 0, 0));
		this.add(tfVolume, new GridBagConstraints(1, 0, 1, 1, 0, 0
	            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE
	            ,new Insets(0,0,0,0), 0, 0));
	}
	
	@Override
	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		int volume = (int) commandBean.getCommmandsQueue()[0].commandIntParam;
		isVolumeUpCommand = volume > 0;
		// For example a stored -3 gives isVolumeUpCommand false and shows 3 in the spinner; commit
		// then writes -3 back.
		tfVolume.setValue(new Integer(isVolumeUpCommand ? volume : -volume));
	}	
	
	public void commitCommandBean() {
		Integer step = (Integer)tfVolume.getValue();
		if (!isVolumeUpCommand) {			
			commandBean.getCommmandsQueue()[0].commandIntParam = -step;
		} else {
			commandBean.getCommmandsQueue()[0].commandIntParam = step;
		}
	}
}
