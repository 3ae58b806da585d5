/*
 * Wizard state passed between panels: the profile being auto-configured and a report list
 * PluginSelectionPanel empties before each run.
 */
package com.privetec.irlinkLite.gui.local.model;

import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.virtualControl.ConfigProfile;

import java.util.ArrayList;
import java.util.List;

public class AutoConfigModel implements InfoModel {
	
	public ConfigProfile configProfile;
	public List applyPluginReportList = new ArrayList();
	
	public AutoConfigModel() {
	}	
	
}
