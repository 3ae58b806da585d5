package com.privetec.shared.virtualControl;

import com.privetec.shared.virtualControl.command.CommandSuite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The command suites bound to one key: one per config id for a multiple-config key, otherwise
 * the single suite under id 0.
 */
public class KeyMapper {
	private boolean multipleConfig;
	private Map<Integer, CommandSuite> suites = new LinkedHashMap<Integer, CommandSuite>();

	public KeyMapper(boolean multipleConfig) {
		this.multipleConfig = multipleConfig;
	}//KeyMapper

	public boolean isMultipleConfig() {
		return multipleConfig;
	}//isMultipleConfig

	public void setMultipleConfig(boolean multipleConfig) {
		this.multipleConfig = multipleConfig;
	}//setMultipleConfig

	public CommandSuite getCommandSuite(int configId) {
		return suites.get(configId);
	}//getCommandSuite

	public void updateCommandSuite(int configId, CommandSuite suite) {
		suites.put(configId, suite);
	}//updateCommandSuite

	public void removeConfig(int configId) {
		suites.remove(configId);
	}//removeConfig

	/**
	 * The ids that have a suite, in the order they were added.
	 */
	public Set<Integer> getConfigIdSet() {
		return suites.keySet();
	}//getConfigIdSet
}
