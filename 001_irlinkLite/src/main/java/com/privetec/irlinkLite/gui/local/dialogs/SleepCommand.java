/*
 * A label sits beside a number spinner; setCommandBean loads the stored delay into the spinner and
 * commitCommandBean writes the spinner's value back.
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

/**
 * Edits a pause: the milliseconds to wait before the next command of the suite, kept in
 * commandIntParam of the first queued command.
 */
public class SleepCommand extends CommandDetails {

	/**
	 * Starts at 1000 ms and ranges from 0 to 3600000 (one hour), moving 100 ms per arrow click.
	 */
	private JSpinner spDelay = new JSpinner(new SpinnerNumberModel(1000, 0, 3600000, 100));

	public SleepCommand() {
		super(new GridBagLayout());
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		layout.columnWeights = new double[]{0,1};
		this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.sleep.text")), new GridBagConstraints(0, 0, 1, 1, 0, 0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL
				,new Insets(0,0,0,5), 0, 0));
		this.add(spDelay, new GridBagConstraints(1, 0, 1, 1, 0, 0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE
				,new Insets(0,0,0,0), 0, 0));
	}

	@Override
	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		spDelay.setValue(Integer.valueOf((int)commandBean.getCommmandsQueue()[0].commandIntParam));
	}

	@Override
	public void commitCommandBean() {
		// The spinner value is an Integer; it is unboxed and widened on assignment.
		commandBean.getCommmandsQueue()[0].commandIntParam = (Integer)spDelay.getValue();
	}
}
