package com.privetec.shared.virtualControl.command;

import java.util.ArrayList;
import java.util.List;

/**
 * The beans bound to a key in one configuration, in execution order.
 */
public class CommandSuite {
	private List<CommandBean> beans = new ArrayList<CommandBean>();

	public void addCommandBean(CommandBean bean) {
		beans.add(bean);
	}//addCommandBean

	public void clear() {
		beans.clear();
	}//clear

	public CommandBean getCommandBean(int index) {
		return beans.get(index);
	}//getCommandBean

	public int getCommandSuiteSize() {
		return beans.size();
	}//getCommandSuiteSize
}
