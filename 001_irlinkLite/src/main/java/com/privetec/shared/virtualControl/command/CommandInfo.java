package com.privetec.shared.virtualControl.command;

/**
 * One command: a code (see CommandCode) with an int and a string parameter.
 */
public class CommandInfo {
	public int commandCode;
	public long commandIntParam;
	public String commandStringParam;

	public CommandInfo(int commandCode) {
		this(commandCode, 0L, null);
	}//CommandInfo

	public CommandInfo(int commandCode, long commandIntParam, String commandStringParam) {
		this.commandCode = commandCode;
		this.commandIntParam = commandIntParam;
		this.commandStringParam = commandStringParam;
	}//CommandInfo
}
