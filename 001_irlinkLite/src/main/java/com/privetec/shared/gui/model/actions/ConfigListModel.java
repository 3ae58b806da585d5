package com.privetec.shared.gui.model.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Suite tree of one key: this hidden root, a PluginListModel per config, their plugin groups and
 * the commands.
 */
public class ConfigListModel implements TreeModel, Iterable<PluginListModel> {

	private List<PluginListModel> configs = new ArrayList<PluginListModel>();
	private List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

	public void add(PluginListModel config) {
		configs.add(config);
	}

	public void clear() {
		configs.clear();
	}

	public PluginListModel getFirstChild() {
		return configs.isEmpty() ? null : configs.get(0);
	}

	/**
	 * Path from this root to a config node, a group or a command; null when the node is not in the
	 * tree.
	 */
	public TreePath getPathToRoot(Object node) {
		if (node == this) {
			return new TreePath(this);
		}
		for (PluginListModel config : configs) {
			if (config == node) {
				return new TreePath(new Object[] { this, config });
			}
			for (PluginModel group : config) {
				if (group == node) {
					return new TreePath(new Object[] { this, config, group });
				}
				if (group.indexOf(node) >= 0) {
					return new TreePath(new Object[] { this, config, group, node });
				}
			}
		}
		return null;
	}

	/**
	 * Tells the listeners that the whole tree may have changed.
	 */
	public void reload() {
		TreeModelEvent event = new TreeModelEvent(this, new Object[] { this });
		for (TreeModelListener listener : new ArrayList<TreeModelListener>(listeners)) {
			listener.treeStructureChanged(event);
		}
	}

	public Iterator<PluginListModel> iterator() {
		return configs.iterator();
	}

	public Object getRoot() {
		return this;
	}

	public Object getChild(Object parent, int index) {
		if (parent == this) {
			return configs.get(index);
		}
		if (parent instanceof PluginListModel) {
			return ((PluginListModel) parent).getChild(parent, index);
		}
		return ((PluginModel) parent).get(index);
	}

	public int getChildCount(Object parent) {
		if (parent == this) {
			return configs.size();
		}
		if (parent instanceof PluginListModel) {
			return ((PluginListModel) parent).getChildCount(parent);
		}
		return parent instanceof PluginModel ? ((PluginModel) parent).size() : 0;
	}

	public boolean isLeaf(Object node) {
		return node instanceof CommandModel;
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent == this) {
			return configs.indexOf(child);
		}
		if (parent instanceof PluginListModel) {
			return ((PluginListModel) parent).getIndexOfChild(parent, child);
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
}
