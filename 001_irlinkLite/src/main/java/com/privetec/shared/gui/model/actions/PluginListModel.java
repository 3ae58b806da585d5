package com.privetec.shared.gui.model.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Plugin groups of commands. The whole model of the available-commands tree (this is its root),
 * and a config node (config id, 0 = every mode) of a key's suite tree.
 */
public class PluginListModel implements TreeModel, Iterable<PluginModel> {

	public int configId;

	private List<PluginModel> groups = new ArrayList<PluginModel>();
	private List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

	public PluginListModel(int configId) {
		this.configId = configId;
	}

	public void add(PluginModel group) {
		groups.add(group);
		fireTreeStructureChanged();
	}

	public void add(int index, PluginModel group) {
		groups.add(index, group);
		fireTreeStructureChanged();
	}

	/**
	 * Removes a group, or one command and then its group if that is left empty.
	 */
	public void remove(Object node) {
		if (node instanceof CommandModel) {
			PluginModel group = getParentPlugin((CommandModel) node);
			group.remove((CommandModel) node);
			if (group.size() == 0) {
				groups.remove(group);
			}
		} else {
			groups.remove(node);
		}
		fireTreeStructureChanged();
	}

	public PluginModel getFirstChild() {
		return groups.isEmpty() ? null : groups.get(0);
	}

	public PluginModel getLastChild() {
		return groups.isEmpty() ? null : groups.get(groups.size() - 1);
	}

	/**
	 * The group holding this very command, or null.
	 */
	public PluginModel getParentPlugin(CommandModel command) {
		for (PluginModel group : groups) {
			if (group.indexOf(command) >= 0) {
				return group;
			}
		}
		return null;
	}

	public int size() {
		return groups.size();
	}

	public Iterator<PluginModel> iterator() {
		return groups.iterator();
	}

	public Object getRoot() {
		return this;
	}

	public Object getChild(Object parent, int index) {
		if (parent == this) {
			return groups.get(index);
		}
		return ((PluginModel) parent).get(index);
	}

	public int getChildCount(Object parent) {
		if (parent == this) {
			return groups.size();
		}
		return parent instanceof PluginModel ? ((PluginModel) parent).size() : 0;
	}

	public boolean isLeaf(Object node) {
		return node instanceof CommandModel;
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent == this) {
			return groups.indexOf(child);
		}
		return parent instanceof PluginModel ? ((PluginModel) parent).indexOf(child) : -1;
	}

	/**
	 * Nodes are not edited in place; listeners are told the node changed.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		TreeModelEvent event = new TreeModelEvent(this, path);
		for (TreeModelListener listener : new ArrayList<TreeModelListener>(listeners)) {
			listener.treeNodesChanged(event);
		}
	}

	public void addTreeModelListener(TreeModelListener listener) {
		listeners.add(listener);
	}

	public void removeTreeModelListener(TreeModelListener listener) {
		listeners.remove(listener);
	}

	private void fireTreeStructureChanged() {
		TreeModelEvent event = new TreeModelEvent(this, new Object[] { this });
		for (TreeModelListener listener : new ArrayList<TreeModelListener>(listeners)) {
			listener.treeStructureChanged(event);
		}
	}
}
