package com.privetec.shared.virtualControl.command;

/**
 * A plugin command: the plugin id, the plugin's alias code and the commands it runs in order.
 */
public class CommandBean implements Cloneable {
	public long pluginID;
	public int commandAliasCode;
	private CommandInfo[] commandsQueue;

	public CommandBean(long pluginID, int commandAliasCode, CommandInfo[] commandsQueue) {
		this.pluginID = pluginID;
		this.commandAliasCode = commandAliasCode;
		this.commandsQueue = commandsQueue;
	}//CommandBean

	public CommandInfo[] getCommmandsQueue() {
		return commandsQueue;
	}//getCommmandsQueue

	@Override
	public CommandBean clone() {
		CommandBean bean;
		try {
			bean = (CommandBean)super.clone();
		}catch(CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}//try
		bean.commandsQueue = new CommandInfo[commandsQueue.length];
		for (int i = 0; i < commandsQueue.length; i++) {
			CommandInfo info = commandsQueue[i];
			bean.commandsQueue[i] = new CommandInfo(info.commandCode, info.commandIntParam, info.commandStringParam);
		}//for
		return bean;
	}//clone
}
