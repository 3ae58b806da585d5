/*
 * setCommandBean copies the stored path into the text field, the Browse button's file chooser can
 * replace it, and commitCommandBean writes the trimmed field text back. The field is the only
 * state kept between those calls, so typed and chosen paths are treated alike.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.virtualControl.command.CommandBean;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Edits a launch-program command: the program path is kept in commandStringParam of the first
 * queued command.
 */
public class LaunchAppCommand extends CommandDetails implements ActionListener {

	private JTextField tfPath = new JTextField();
	private JButton btnBrowse = new JButton();

	public LaunchAppCommand() {
		super(new GridBagLayout());
		btnBrowse.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.launch.browse.text"));
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		// The path field takes the extra width; the button keeps its size.
		layout.columnWeights = new double[]{1,0};

		MultiLineLabel about = new MultiLineLabel();
		about.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.launch.about.text"));
		// The description spans both columns above the path row.
		this.add(about, new GridBagConstraints(0, 0, 2, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
				,new Insets(0,0,5,0), 0, 0));
		this.add(tfPath, new GridBagConstraints(0, 1, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
				,new Insets(0,0,0,0), 0, 0));
		this.add(btnBrowse, new GridBagConstraints(1, 1, 1, 1, 0, 0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE
				,new Insets(0,5,0,0), 0, 0));
		btnBrowse.addActionListener(this);
	}

	public void actionPerformed(ActionEvent ae) {
		JFileChooser fileChooser = new JFileChooser();
		// The chooser opens at the typed path if there is one; an empty field leaves the chooser's
		// default folder.
		if (tfPath.getText().length() > 0)
			fileChooser.setSelectedFile(new File(tfPath.getText()));
		// The window holding this panel becomes the dialog's parent; null (not yet in a window)
		// centres the dialog on the screen.
		if (fileChooser.showOpenDialog(SwingUtilities.windowForComponent(this)) == JFileChooser.APPROVE_OPTION)
			tfPath.setText(fileChooser.getSelectedFile().getAbsolutePath());
	}

	@Override
	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		// A null parameter leaves the field empty.
		tfPath.setText(commandBean.getCommmandsQueue()[0].commandStringParam);
	}

	@Override
	public void commitCommandBean() {
		// Trimming drops spaces around a pasted path; an empty field stores "".
		commandBean.getCommmandsQueue()[0].commandStringParam = tfPath.getText().trim();
	}
}
