/*
 * Edits the parameter of a command that names a program by file path, which is kept in the first
 * CommandInfo of the bean's queue. setCommandBean turns the stored string into a combo box entry
 * and selects it. The finder tool adds and selects windows the user picks. commitCommandBean
 * writes the selected entry back as "path=" plus its file path, or null when nothing is selected.
 * setCommandBean must run before commitCommandBean, because commit reads the inherited commandBean
 * field.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.CustomSwing.finderTool.FinderEvent;
import com.privetec.shared.gui.CustomSwing.finderTool.FinderEventListener;
import com.privetec.shared.gui.CustomSwing.finderTool.FinderTool;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ActivateProgram extends CommandDetails implements FinderEventListener {
	
	private FinderTool finderTool = new FinderTool();
	private JComboBox cbxTargetApps = new JComboBox();
	
	/**
	 * Shows each entry as its file path with its icon. A null value, as after setCommandBean
	 * clears the selection, renders as an empty cell.
	 */
	private ListCellRenderer cbxTargetAppCellRenderer = new DefaultListCellRenderer() {

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			final TargetWindowInfo info = (TargetWindowInfo) value;
			if(info == null) {
				super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			}
			else {
				super.getListCellRendererComponent(list, info.filepath, index, isSelected, cellHasFocus);
				setIcon(info.icon);
			}
			return this;
		}
	};

	public ActivateProgram() {
		super(new GridBagLayout());
		cbxTargetApps.setRenderer(cbxTargetAppCellRenderer);
		finderTool.addFinderEventListener(this);
		((GridBagLayout)getLayout()).columnWeights = new double[] {1, 0};
		((GridBagLayout)getLayout()).rowWeights = new double[] {0, 0};
		MultiLineLabel text = new MultiLineLabel();
		text.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.activate.about.text"));
		add(text, new GridBagConstraints(0, 0, 2, 1, 0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 5, 0), 0, 0));
		// The combo box sits in the first column, the only one with weight, so it takes the spare
		// width while the finder tool beside it keeps its preferred size.
		add(cbxTargetApps,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		add(finderTool, new GridBagConstraints(1, 1, 1, 1, 0, 0, 
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 5, 0, 0), 0, 0));
	}
	
	@Override
	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		// Only the first command of the queue carries this panel's parameter.
		final CommandInfo info = commandBean.getCommmandsQueue()[0];
		if(info.commandStringParam == null || info.commandStringParam.length() == 0) {
			cbxTargetApps.setSelectedItem(null);
		}
		else {
			// The stored string, including any prefix written by commitCommandBean, is handed
			// whole to TargetWindowInfo. getIndexOf compares with equals, so an entry equal to one
			// already listed is selected rather than added twice.
			TargetWindowInfo winInfo = new TargetWindowInfo(info.commandStringParam);
			final DefaultComboBoxModel model = (DefaultComboBoxModel) cbxTargetApps.getModel();
			if(model.getIndexOf(winInfo) < 0) {
				cbxTargetApps.addItem(winInfo);
			}
			cbxTargetApps.setSelectedItem(winInfo);
		}
	}

	@Override
	public void commitCommandBean() {
		final CommandInfo info = commandBean.getCommmandsQueue()[0];
		// The cast holds because every item added to this combo box is a TargetWindowInfo.
		final TargetWindowInfo selItem = (TargetWindowInfo) cbxTargetApps.getSelectedItem();
		if(selItem != null) {
			info.commandStringParam = "path=" + selItem.filepath;
		}
		else {
			// Null marks no program, and setCommandBean reads it back as an empty selection.
			info.commandStringParam = null;
		}
	}

	@Override
	public void finderEvent(FinderEvent e) {
		// Only a WINDOW_SELECTED event adds the window to the list. For any other event id, the
		// model is asked to select an object that may not be in the list.
		final TargetWindowInfo info = new TargetWindowInfo(e.getWindowFilePath(), e.getChildClass());
		if(e.getId() == FinderEvent.WINDOW_SELECTED) {
			final DefaultComboBoxModel model = (DefaultComboBoxModel) cbxTargetApps.getModel();
			if(model.getIndexOf(info) < 0) {
				cbxTargetApps.addItem(info);
			}
		}
		cbxTargetApps.getModel().setSelectedItem(info);
	}

}
