/*
 * Nine toggle buttons in one ButtonGroup form a 3x3 grid, and directions[d - 1] holds the button
 * for direction d. The same off-by-one mapping is used in both directions: setCommandBean presses
 * the stored direction's button, and commitCommandBean turns the pressed button's index back into
 * a direction. The centre button, 5, is disabled so it cannot be chosen.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.virtualControl.command.CommandBean;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Edits a mouse motion command. The direction 1-9 is laid out like a numeric keypad (8 up, 2 down,
 * 4 left, 6 right, 7/9/1/3 diagonals) and kept in commandIntParam of the first queued command.
 */
public class MouseMotionCommand extends CommandDetails {

	/**
	 * ARROWS[d - 1] is the glyph for direction d; index 4 (direction 5) is empty for the centre.
	 */
	private static final String[] ARROWS = {"\u2199", "\u2193", "\u2198", "\u2190", "", "\u2192", "\u2196", "\u2191", "\u2197"};

	private JToggleButton[] directions = new JToggleButton[9];
	private ButtonGroup group = new ButtonGroup();

	public MouseMotionCommand() {
		super(new GridBagLayout());
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		layout.columnWeights = new double[]{1};

		JPanel grid = new JPanel(new GridLayout(3, 3, 2, 2));
		grid.setOpaque(false);
		// keypad rows from the top: 7 8 9, 4 5 6, 1 2 3
		for (int row = 2; row >= 0; row--) {
			for (int col = 0; col < 3; col++) {
				int direction = row * 3 + col + 1;
				JToggleButton button = new JToggleButton(ARROWS[direction - 1]);
				// Still added to the group, but disabled, so the user cannot press it.
				button.setEnabled(direction != 5);
				directions[direction - 1] = button;
				group.add(button);
				grid.add(button);
			}
		}

		MultiLineLabel about = new MultiLineLabel();
		about.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.mouse.about.text"));
		this.add(about, new GridBagConstraints(0, 0, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
				,new Insets(0,0,5,0), 0, 0));
		this.add(grid, new GridBagConstraints(0, 1, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.NONE
				,new Insets(0,0,0,0), 0, 0));
	}

	@Override
	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		// A value outside 1-9, or 5, clears the group so that no button stays pressed from the
		// previous command.
		int direction = (int)commandBean.getCommmandsQueue()[0].commandIntParam;
		if (direction >= 1 && direction <= 9 && direction != 5)
			directions[direction - 1].setSelected(true);
		else
			group.clearSelection();
	}

	@Override
	public void commitCommandBean() {
		// With no direction chosen the stored one is kept.
		for (int i = 0; i < directions.length; i++) {
			// The group allows at most one pressed button, so at most one write happens; pressed
			// index 6 stores 7.
			if (directions[i].isSelected())
				commandBean.getCommmandsQueue()[0].commandIntParam = i + 1;
		}
	}
}
