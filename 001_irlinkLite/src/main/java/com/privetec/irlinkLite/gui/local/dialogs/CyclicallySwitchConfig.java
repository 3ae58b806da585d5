/*
 * setCommandBean rebuilds one check box per config from the current configMap each time it runs:
 * stored ids first and checked, then the remaining ids unchecked in ascending order. checkBoxes
 * and configIds are parallel lists, so box i stands for configIds.get(i). commitCommandBean walks
 * them in that order and writes the checked ids back. setCommandBean must run first, since commit
 * relies on the lists and on commandBean it sets.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.AiredLF.AiredCheckBoxUI;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.virtualControl.ConfigDetails;
import com.privetec.shared.virtualControl.command.CommandBean;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.plaf.ButtonUI;

/**
 * Edits a cycle-configs command: the ids of the checked configs, in list order and separated by
 * spaces, are kept in commandStringParam of the first queued command. The configs already chosen
 * head the list in their stored order, so the cycle order survives editing.
 */
public class CyclicallySwitchConfig extends CommandDetails {

	private JPanel configsPanel = new JPanel(new GridLayout(0, 1));
	private List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
	/**
	 * Also lets setCommandBean skip ids already added from the stored string.
	 */
	private List<Integer> configIds = new ArrayList<Integer>();

	public CyclicallySwitchConfig() {
		super(new GridBagLayout());
		configsPanel.setOpaque(false);
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		layout.columnWeights = new double[]{1};

		MultiLineLabel about = new MultiLineLabel();
		about.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.dialogs.cyclic.about.text"));
		this.add(about, new GridBagConstraints(0, 0, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
				,new Insets(0,0,5,0), 0, 0));
		this.add(configsPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
				,new Insets(0,0,0,0), 0, 0));
	}

	@Override
	public void setCommandBean(CommandBean commandBean) {
		super.setCommandBean(commandBean);
		Map<Integer, ConfigDetails> configMap = VirtualControl.getVirtualControl().configProfile.configMap;
		// Clearing first keeps boxes from a previous command from piling up.
		configsPanel.removeAll();
		checkBoxes.clear();
		configIds.clear();
		// A null parameter stores nothing, so every config is listed unchecked in id order.
		String stored = commandBean.getCommmandsQueue()[0].commandStringParam;
		if (stored != null) {
			// Splits on runs of whitespace: " 4  2 " gives 4 then 2, both checked. An empty string
			// yields one empty token, which the length test skips. Ids missing from configMap are
			// dropped, so the next commit leaves them out. A non-numeric token throws
			// NumberFormatException.
			for (String id : stored.trim().split("\\s+")) {
				if (id.length() > 0 && configMap.containsKey(Integer.valueOf(id)))
					addConfig(Integer.valueOf(id), configMap.get(Integer.valueOf(id)), true);
			}
		}
		// The TreeSet sorts the remaining ids in ascending order, whatever the map's own order is.
		for (Integer configId : new TreeSet<Integer>(configMap.keySet())) {
			if (!configIds.contains(configId))
				addConfig(configId, configMap.get(configId), false);
		}
		configsPanel.revalidate();
		configsPanel.repaint();
	}

	private void addConfig(Integer configId, ConfigDetails details, boolean selected) {
		JCheckBox checkBox = new JCheckBox(details.configName, selected);
		// Each box gets its own flat delegate in place of the look and feel's.
		checkBox.setUI((ButtonUI) AiredCheckBoxUI.createUI(checkBox));
		checkBoxes.add(checkBox);
		configIds.add(configId);
		configsPanel.add(checkBox);
	}

	@Override
	public void commitCommandBean() {
		StringBuilder ids = new StringBuilder();
		// Boxes for ids 4, 2, 1, 3 with 4 and 3 checked give "4 3"; with nothing checked the
		// result is "".
		for (int i = 0; i < checkBoxes.size(); i++) {
			if (checkBoxes.get(i).isSelected()) {
				// Puts a space only between ids, with none leading or trailing.
				if (ids.length() > 0)
					ids.append(' ');
				ids.append(configIds.get(i));
			}
		}
		commandBean.getCommmandsQueue()[0].commandStringParam = ids.toString();
	}
}
