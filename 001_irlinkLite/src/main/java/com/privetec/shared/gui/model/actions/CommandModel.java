package com.privetec.shared.gui.model.actions;

import com.privetec.shared.virtualControl.command.CommandBean;

/**
 * Leaf of the command trees: one command with the name its plugin gives it.
 */
public class CommandModel {

	public CommandBean commandBean;
	public String commandAliasName;

	public CommandModel(CommandBean commandBean, String commandAliasName) {
		this.commandBean = commandBean;
		this.commandAliasName = commandAliasName;
	}

	@Override
	public String toString() {
		return commandAliasName;
	}
}
