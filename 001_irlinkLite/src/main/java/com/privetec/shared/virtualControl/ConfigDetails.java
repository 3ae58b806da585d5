package com.privetec.shared.virtualControl;

/**
 * One configuration (mode): its name and the session plugin that serves it.
 */
public class ConfigDetails {
	public String configName;
	/** install path of the related plugin, may be null */
	public String relatedFilepath;
	/** 0 = no plugin configured */
	public long relatedPluginId;

	public ConfigDetails(String configName) {
		this.configName = configName;
	}//ConfigDetails
}
