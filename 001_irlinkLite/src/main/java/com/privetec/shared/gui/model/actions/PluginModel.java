/*
 * Group node of the command trees: an ordered list of CommandModel leaves under one plugin id,
 * with the name and icon shown for the group. The tree models reach the commands through get,
 * indexOf and size, and toString gives the label the tree shows.
 */
package com.privetec.shared.gui.model.actions;

import com.privetec.shared.plugin.ApplicationPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * Group node of the command trees: consecutive commands of one plugin.
 */
public class PluginModel implements Iterable<CommandModel> {

	public long pluginID;
	public String pluginName;
	public Icon icon;

	private List<CommandModel> commands = new ArrayList<CommandModel>();

	public PluginModel(ApplicationPlugin plugin) {
		this(plugin.getUniqueId());
		pluginName = plugin.getName();
		icon = plugin.getIcon();
	}

	/**
	 * For a plugin that is not loaded: only its id is known, and shown.
	 */
	public PluginModel(long pluginID) {
		// The id doubles as the name, so id 42 shows as "42"; the icon stays null.
		this.pluginID = pluginID;
		this.pluginName = String.valueOf(pluginID);
	}

	public void add(CommandModel command) {
		commands.add(command);
	}

	public void add(int index, CommandModel command) {
		commands.add(index, command);
	}

	public CommandModel get(int index) {
		return commands.get(index);
	}

	/**
	 * CommandModel does not override equals, so this finds the very instance, not a look-alike
	 * command.
	 */
	public int indexOf(Object command) {
		return commands.indexOf(command);
	}

	public void remove(CommandModel command) {
		commands.remove(command);
	}

	public int size() {
		return commands.size();
	}

	public Iterator<CommandModel> iterator() {
		return commands.iterator();
	}

	@Override
	public String toString() {
		return pluginName;
	}
}
