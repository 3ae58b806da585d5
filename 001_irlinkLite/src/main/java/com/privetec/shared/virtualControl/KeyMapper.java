package com.privetec.shared.virtualControl;

import com.privetec.shared.virtualControl.command.CommandSuite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The command suites bound to one key: one per config id for a multiple-config key, otherwise
 * the single suite under id 0 that every config id reaches. Suites of the other kind stay stored
 * while the flag is flipped.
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
		return suites.get(multipleConfig ? configId : 0);
	}//getCommandSuite

	public void updateCommandSuite(int configId, CommandSuite suite) {
		suites.put(multipleConfig ? configId : 0, suite);
	}//updateCommandSuite

	public void removeConfig(int configId) {
		suites.remove(configId);
	}//removeConfig

	/**
	 * Every stored suite by config id, in the order they were added (a live view).
	 */
	public Map<Integer, CommandSuite> getCommandSuites() {
		return suites;
	}//getCommandSuites
}
