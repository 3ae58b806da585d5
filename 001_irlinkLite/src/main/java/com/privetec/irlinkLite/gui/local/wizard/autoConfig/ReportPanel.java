/*
 * Final wizard step that only shows a message and passes the model through unchanged. setModel
 * picks one of two texts depending on whether the installed remote control's role set is empty;
 * Back returns to PluginSelectionPanel and Next finishes the wizard.
 */
package com.privetec.irlinkLite.gui.local.wizard.autoConfig;

import com.privetec.irlinkLite.gui.local.model.AutoConfigModel;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.wizard.WizardPanelDescriptor;
import com.privetec.shared.hardware.HardwareProfile;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class ReportPanel extends WizardPanelDescriptor {
	
	public static final String IDENTIFIER = "REPORT_PANEL";
	
	private MultiLineLabel aboutLabel = new MultiLineLabel();
	
	private AutoConfigModel model;

	public ReportPanel() {
		super(new GridBagLayout());
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		layout.columnWeights = new double[]{1};
		// The single column takes all spare width so the label spans the whole panel.
		layout.rowWeights = new double[]{0};
		
		this.add(aboutLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
	            ,new Insets(0,0,15,0), 0, 0));
	}
	
	public InfoModel commit() {	
		return model;
	}
	
	public void setModel(InfoModel model) {
		this.model = (AutoConfigModel)model;
		
		// Checked again on every setModel, so the text matches the hardware profile at the time
		// the panel is filled.
		if (HardwareProfile.getHardwareProfile().getInstalledRemoteControl().isRoleSetEmpty())
			aboutLabel.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.about1.text"));
		else
			aboutLabel.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.about2.text"));
	}
	
	public Object getPanelDescriptorIdentifier() {
		return IDENTIFIER;
	}

	public Object getNextPanelDescriptor() {
		return FINISH;
	}

	public Object getBackPanelDescriptor() {
		return PluginSelectionPanel.IDENTIFIER;
	}
	
}
