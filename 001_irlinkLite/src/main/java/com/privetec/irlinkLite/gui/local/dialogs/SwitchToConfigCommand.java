/*
 * The combo box holds config ids (Integer keys of configMap) rather than names. Its renderer looks
 * up each id's configName, so the user sees names while selection and commit work with ids.
 * setCommandBean refills the ids in ascending order and selects the stored one; commitCommandBean
 * writes the selected id back.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.virtualControl.command.CommandBean;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Edits a switch-to-config command: the id of the chosen config (a key of configMap) is kept in
 * commandIntParam of the first queued command.
 */
public class SwitchToConfigCommand extends CommandDetails {

	private JComboBox cbxConfigs = new JComboBox();

	public SwitchToConfigCommand() {
		super(new GridBagLayout());
		cbxConfigs.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				// value is null when nothing is selected, which renders an empty cell. The name is
				// read at paint time, so a renamed config shows its new name.
				Object name = value == null ? null : VirtualControl.getVirtualControl().configProfile.configMap.get(value).configName;
				return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			}
		});
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		layout.columnWeights = new double[]{1};

		MultiLineLabel about = new MultiLineLabel();
		about.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.switch.about.text"));
		this.add(about, new GridBagConstraints(0, 0, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
				,new Insets(0,0,5,0), 0, 0));
		this.add(cbxConfigs, new GridBagConstraints(0, 1, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
				,new Insets(0,0,0,0), 0, 0));
	}

	@Override
	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		// The configs may have been changed since the last call, so the list is filled each time.
		Map<Integer, ?> configMap = VirtualControl.getVirtualControl().configProfile.configMap;
		// Clearing first keeps ids of configs removed since the last call out of the list.
		cbxConfigs.removeAllItems();
		// TreeSet lists the ids in ascending order.
		for (Integer configId : new TreeSet<Integer>(configMap.keySet()))
			cbxConfigs.addItem(configId);
		// The first addItem selects the lowest id. A non-editable combo box ignores an item it
		// does not hold, so if the stored id is gone, the lowest id stays selected.
		cbxConfigs.setSelectedItem(Integer.valueOf((int)commandBean.getCommmandsQueue()[0].commandIntParam));
	}

	@Override
	public void commitCommandBean() {
		Integer configId = (Integer)cbxConfigs.getSelectedItem();
		// Null only when configMap is empty; the stored id is then kept.
		if (configId != null)
			commandBean.getCommmandsQueue()[0].commandIntParam = configId;
	}
}
