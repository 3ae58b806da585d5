/*
 * Holds one user's profile: configurations in insertion order, the key mapping, a local settings
 * map, and the current and default config ids. VirtualControlBase reads these fields when it runs
 * keys, and KeyMapManager fills and writes them. clone builds a copy that shares no mutable
 * configs, mappers, suites, beans or settings with this profile.
 */
package com.privetec.shared.virtualControl;

import com.privetec.shared.virtualControl.command.CommandSuite;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configurations, key mapping and local settings of the user.
 */
public class ConfigProfile implements Cloneable {
	/** config id to details, in menu order */
	public Map<Integer, ConfigDetails> configMap = new LinkedHashMap<Integer, ConfigDetails>();
	public KeyMapping keyMapping = new KeyMapping();
	/**
	 * Stays null until settings are loaded or created; clone leaves the copy's map null in that
	 * case.
	 */
	public Map<String, String> localSettings;
	/**
	 * switchConfig sets this without checking that configMap holds the id; a key with no suite for
	 * an unknown id simply does nothing.
	 */
	public int currentConfigID;
	public int defaultConfigId;

	public void switchConfig(int configId) {
		currentConfigID = configId;
	}//switchConfig

	public int getCurrentConfig() {
		return currentConfigID;
	}//getCurrentConfig

	/**
	 * Deep copy: editing the copy's configs, mappings or settings leaves this profile as it is.
	 */
	@Override
	public ConfigProfile clone() {
		ConfigProfile copy;
		try {
			// super.clone copies both int ids as they are; every reference field it copies is
			// replaced below.
			copy = (ConfigProfile)super.clone();
		}catch(CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}//try
		copy.configMap = new LinkedHashMap<Integer, ConfigDetails>();
		for (Map.Entry<Integer, ConfigDetails> entry : configMap.entrySet()) {
			ConfigDetails d = entry.getValue();
			ConfigDetails c = new ConfigDetails(d.configName);
			c.relatedFilepath = d.relatedFilepath;
			c.relatedPluginId = d.relatedPluginId;
			copy.configMap.put(entry.getKey(), c);
		}//for
		copy.keyMapping = new KeyMapping();
		copy.keyMapping.targetRemoteControlId = keyMapping.targetRemoteControlId;
		for (Integer key : keyMapping.getKeySet()) {
			KeyMapper mapper = keyMapping.getKeyMapper(key);
			// The copy keeps the same flag and reads the raw suite map, not getCommandSuite, so
			// suites stored for both the multiple-config and the single-config case survive.
			KeyMapper m = new KeyMapper(mapper.isMultipleConfig());
			for (Map.Entry<Integer, CommandSuite> entry : mapper.getCommandSuites().entrySet()) {
				CommandSuite suite = entry.getValue();
				CommandSuite s = new CommandSuite();
				// CommandBean.clone also rebuilds each CommandInfo, so editing a command in the
				// copy leaves this profile's command as it is.
				for (int i = 0; i < suite.getCommandSuiteSize(); i++)
					s.addCommandBean(suite.getCommandBean(i).clone());
				m.getCommandSuites().put(entry.getKey(), s);
			}//for
			copy.keyMapping.updateKeyMapping(key, m);
		}//for
		// The copy holds the same key and value strings, which are immutable.
		if (localSettings != null)
			copy.localSettings = new HashMap<String, String>(localSettings);
		return copy;
	}//clone
}
