/*
 * Lets the user choose which commands a remote-control key runs, either per config or once for all
 * configs. The left tree (pluginList) offers command templates grouped by plugin, built by
 * getPluginList from VirtualControl's plugin list. The right tree (commandSuiteView) holds the
 * selected key's suites, read from its KeyMapper by constructKeyModel and written back by
 * saveKeyModel. addAction and removeAction move nodes between the trees, and selecting a command
 * leaf shows a CommandDetails card that edits its CommandBean; those edits are committed whenever
 * the selection leaves the leaf or the key is saved. setModel must run before any other entry
 * point, because it loads plugins, binds the RemoteControlView and loads the first key; each later
 * key change from that view saves the old key and loads the new one.
 */
package com.privetec.irlinkLite.gui.local;

import com.privetec.irlinkLite.gui.local.dialogs.ActivateProgram;
import com.privetec.irlinkLite.gui.local.dialogs.BlockCommand;
import com.privetec.irlinkLite.gui.local.dialogs.CommandDetails;
import com.privetec.irlinkLite.gui.local.dialogs.CyclicallySwitchConfig;
import com.privetec.irlinkLite.gui.local.dialogs.KeybdEventCommand;
import com.privetec.irlinkLite.gui.local.dialogs.LaunchAppCommand;
import com.privetec.irlinkLite.gui.local.dialogs.MouseMotionCommand;
import com.privetec.irlinkLite.gui.local.dialogs.SleepCommand;
import com.privetec.irlinkLite.gui.local.dialogs.SwitchToConfigCommand;
import com.privetec.irlinkLite.gui.local.dialogs.TerminateApplication;
import com.privetec.irlinkLite.gui.local.dialogs.TimerCommand;
import com.privetec.irlinkLite.gui.local.dialogs.VolumeCommand;
import com.privetec.irlinkLite.gui.local.model.AutoConfigModel;
import com.privetec.irlinkLite.gui.local.wizard.autoConfig.PluginSelectionPanel;
import com.privetec.irlinkLite.gui.local.wizard.autoConfig.ReportPanel;
import com.privetec.irlinkLite.plugin.PluginManager;
import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.AiredLF.AiredCheckBoxUI;
import com.privetec.shared.gui.CustomSwing.component.HyperLink;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.model.actions.CommandModel;
import com.privetec.shared.gui.model.actions.ConfigListModel;
import com.privetec.shared.gui.model.actions.KeyInfoModel;
import com.privetec.shared.gui.model.actions.PluginListModel;
import com.privetec.shared.gui.model.actions.PluginModel;
import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.processing.ModelAware;
import com.privetec.shared.gui.wizard.Wizard;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.remoteControl.EditableRemoteControl;
import com.privetec.shared.hardware.remoteControl.RemoteControlView;
import com.privetec.shared.plugin.ApplicationPlugin;
import com.privetec.shared.virtualControl.ConfigDetails;
import com.privetec.shared.virtualControl.ConfigProfile;
import com.privetec.shared.virtualControl.KeyMapper;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.command.CommandSuite;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Serves as ActionListener for the remote view and the wizard button, ItemListener for both
 * checkboxes and TreeSelectionListener for both trees, dispatching on the event source; keyModel,
 * currentCommandDetails and the two tree models are the state those handlers share.
 */
@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
public class ActionsManagementPanel extends JPanel implements ModelAware,
		ActionListener, ItemListener, TreeSelectionListener {

	// Card names under which each CommandDetails panel is registered in commandDetailsPanel;
	// updateCommandDetailsPanel shows a card by passing one of these to commandParamsCardLayout,
	// and OTHER_COMMAND is the card of nullPanel.
	private static final String OTHER_COMMAND = "null";
	private static final String KEYBD_COMMAND = "keybd";
	private static final String LAUNCH_APP_COMMAND = "launch";
	private static final String MOUSE_MOTION_COMMAND = "mouse";
	private static final String SWITCH_CONFIG_COMMAND = "switch";
	private static final String SLEEP_COMMAND = "sleep";
	private static final String TIMER_COMMAND = "timer";
	private static final String ACTIVATE_COMMAND = "activate";
	private static final String CYCLICALLY_COMMAND = "cyclic";
	private static final String BLOCK_COMMAND = "block";
	private static final String VOLUME_COMMAND = "volume";
	private static final String TERMINATE_COMMAND = "terminate";

	// These three cards are built eagerly and added in the constructor; the remaining panels stay
	// null until updateCommandDetailsPanel first needs them, then are created and added under
	// their card name once.
	private CommandDetails nullPanel = new CommandDetails();
	private CommandDetails launchPanel = new LaunchAppCommand();
	private CommandDetails mousePanel = new MouseMotionCommand();
	private CommandDetails volumePanel;
	private CommandDetails keybdPanel;
	private CommandDetails switchPanel;
	private CommandDetails sleepPanel;
	private CommandDetails timerPanel;
	private CommandDetails activatePanel;
	private CommandDetails terminatePanel;
	private CommandDetails cyclicallySwitch;
	private CommandDetails blockCmdPanel;

	// The card editing the currently selected suite leaf; set only by updateCommandDetailsPanel,
	// and its commitCommandBean is what writes pending edits into the bean before the selection
	// moves or the key is saved.
	private CommandDetails currentCommandDetails;
	private CardLayout commandParamsCardLayout;
	private JPanel commandDetailsPanel;
	private JButton btnWizard = new JButton();
	private JButton btnAddCommand = new JButton();
	private JButton btnRemoveCommand = new JButton();
	private JButton btnManageConfigs = new JButton(
			IRLinkUtilities.guiResourceBundle
					.getString("app.gui.actions.config.text"));
	// Despite its label key, a ticked box passes full=false to setPluginListModel, so ticked shows
	// the reduced list; the constructor ticks it before its listener is attached.
	private JCheckBox showShortPluginList = new JCheckBox();
	// Mirrors keyModel.isKeyConfigAware: ticked, the key gets one suite per configMap entry;
	// unticked, a single suite stored under config id 0.
	private JCheckBox isButtonMultiConfig = new JCheckBox();
	// Model is a PluginListModel root whose children are PluginModel groups holding CommandModel
	// template leaves.
	private JTree pluginList;
	// Model is a ConfigListModel whose children are one PluginListModel per config, each holding
	// PluginModel groups of CommandModel leaves, so path component 1 is the config node and a path
	// count above 2 means a group or command is selected.
	private JTree commandSuiteView;

	// Assigned in setModel from the installed remote control; its selected key id decides which
	// key loadKeyModel edits, and it reports key changes to actionPerformed.
	public RemoteControlView rcView;

	// The key being edited; null until the first setModel, which uses that null to load the plugin
	// list only once.
	private KeyInfoModel keyModel;

	private VirtualControl virtualControl;

	// Appends a copy of the template leaf selected in pluginList to the config node selected in
	// commandSuiteView, reusing the last plugin group when the plugin ids match and starting a new
	// group otherwise. Example: suite [A:{a1}] plus b1 gives [A:{a1}, B:{b1}], then b2 gives
	// [A:{a1}, B:{b1,b2}]. The alias-code-3 command of plugin 1115914446097L is instead placed at
	// the very front, and only once.
	private Action addAction = new AbstractAction() {
		public void actionPerformed(ActionEvent event) {
			// The mouse listener calls actionPerformed(null) directly, bypassing the button, so
			// the enabled state set by adjustSelectionStateOnButtons has to be checked again here.
			if (!isEnabled())
				return;
			PluginListModel model = (PluginListModel) pluginList.getModel();
			CommandModel selectedCommand = (CommandModel) pluginList
					.getLastSelectedPathComponent();

			// Used only to decide insertAtFront below.
			PluginModel parentPlugin = model.getParentPlugin(selectedCommand);

			// Config node of the current suite selection; adjustSelectionStateOnButtons enables
			// this action only when that path has more than one component, so index 1 exists.
			PluginListModel suiteModel = (PluginListModel) commandSuiteView
					.getSelectionModel().getSelectionPath().getPathComponent(1);

			PluginModel targetPlugin = null;

			// Passing the node as its own parent counts its plugin groups; zero means the suite is
			// empty and a fresh group must be created.
			if (suiteModel.getChildCount(suiteModel) > 0) {
				targetPlugin = suiteModel.getLastChild();
			}

			PluginModel pluginModel;
			boolean insertAtFront = false;

			if (targetPlugin == null) {
				// A plugin id not found among the loaded plugins still gets a group, built from
				// the id alone.
				ApplicationPlugin pluginById = VirtualControl.getPluginById(
						virtualControl.pluginList,
						selectedCommand.commandBean.pluginID);
				if (pluginById != null) {
					pluginModel = new PluginModel(pluginById);
				} else {
					pluginModel = new PluginModel(
							selectedCommand.commandBean.pluginID);
				}
				suiteModel.add(pluginModel);
			} else {
				// True only for alias code 3 of plugin 1115914446097L, which goes to the head of
				// the suite instead of the tail.
				insertAtFront = parentPlugin.pluginID == 1115914446097L
						&& selectedCommand.commandBean.commandAliasCode == 3;

				if (insertAtFront) {
					PluginModel firstChild = suiteModel.getFirstChild();
					// Reads the first group's first command without a size check; groups are never
					// left empty because every new group receives a command at once and
					// removeAction drops a group together with its last command.
					CommandModel firstCommand = suiteModel.getFirstChild().get(
							0);

					// the same command already heads the suite: just select it
					if (firstChild.pluginID == 1115914446097L
							&& firstCommand.commandBean.commandAliasCode == 3
							&& insertAtFront) {
						TreePath pathToRoot = ((ConfigListModel) commandSuiteView
								.getModel()).getPathToRoot(firstCommand);
						commandSuiteView.setSelectionPath(pathToRoot);
						return;
					}
					// From here the front group is the merge target, so a command of the same
					// plugin joins that group at index 0.
					targetPlugin = firstChild;
				}

				// Same plugin as the target group: reuse it, so consecutive commands of one plugin
				// share a group, matching how constructKeyModel groups a stored suite.
				if (selectedCommand.commandBean.pluginID == targetPlugin.pluginID) {
					pluginModel = targetPlugin;
				} else {
					ApplicationPlugin pluginById = VirtualControl
							.getPluginById(virtualControl.pluginList,
									selectedCommand.commandBean.pluginID);
					if (pluginById != null) {
						pluginModel = new PluginModel(pluginById);
					} else {
						pluginModel = new PluginModel(
								selectedCommand.commandBean.pluginID);
					}

					if (insertAtFront) {
						suiteModel.add(0, pluginModel);
					} else {
						suiteModel.add(pluginModel);
					}
				}

			}

			// Looked up again because the pluginById variables above are scoped to their branches;
			// the alias name shown for the new leaf comes from the loaded plugin.
			ApplicationPlugin pluginById = VirtualControl.getPluginById(
					virtualControl.pluginList,
					selectedCommand.commandBean.pluginID);

			// The suite leaf is given the bean's clone() rather than the template held by
			// pluginList, so the suite and the template list hold different bean objects.
			CommandBean bean = selectedCommand.commandBean.clone();
			CommandModel commandModel = new CommandModel(bean,
					pluginById.getCommandAliasNameByAliasCode(bean.commandAliasCode));

			// insertAtFront puts the leaf first in its group; together with the front group
			// placement above, this makes it the suite's first command.
			if (insertAtFront) {
				pluginModel.add(0, commandModel);
			} else {
				pluginModel.add(commandModel);
			}

			ConfigListModel configList = (ConfigListModel) commandSuiteView
					.getModel();
			// After the reload the groups are expanded again and the new leaf selected, which
			// fires valueChanged and opens its details card.
			configList.reload();

			expandAllRowsOfCommandSuiteTree();
			TreePath pathToRoot = configList.getPathToRoot(commandModel);
			commandSuiteView.setSelectionPath(pathToRoot);
		}

	};

	// Removes the selected group or command from the selected config's suite; a command that is
	// the only one in its group takes the group with it, so no empty group is left. The config
	// node is then reselected, which closes any details card.
	private Action removeAction = new AbstractAction() {
		public void actionPerformed(ActionEvent event) {
			if (!isEnabled())
				return;

			// Enabled only when the selection path has more than two components, so index 1 is the
			// config node and the selection lies below it.
			PluginListModel suiteModel = (PluginListModel) commandSuiteView
					.getSelectionModel().getSelectionPath().getPathComponent(1);

			Object selected = commandSuiteView.getLastSelectedPathComponent();
			if (selected instanceof CommandModel) {
				PluginModel parentPlugin = suiteModel
						.getParentPlugin((CommandModel) selected);
				if (parentPlugin.size() == 1) {
					selected = parentPlugin;
				}
			}

			// Removed from the config's PluginListModel by object, whether it is a PluginModel or
			// a CommandModel.
			suiteModel.remove(selected);

			ConfigListModel configList = (ConfigListModel) commandSuiteView
					.getModel();
			configList.reload();

			expandAllRowsOfCommandSuiteTree();
			// Selecting the config node moves the selection off the removed node, so valueChanged
			// swaps the details card back to nullPanel.
			setSelectionOnCurrentConfigOfCommandSuiteTree();
		}
	};

	// Double-click shortcuts: a double-click on a pluginList leaf adds it, and a double-click on a
	// suite leaf removes it. The first click of the pair stores the path under the pointer, and
	// the second acts only when its path is that same stored TreePath; toggleClickCount 2 also
	// makes double-clicks expand or collapse group nodes.
	private MouseListener treeMouseListener = new MouseAdapter() {

		private TreePath prevSelectedPath;

		public void mouseClicked(MouseEvent event) {

			if (event.getClickCount() == 1
					&& event.getButton() == MouseEvent.BUTTON1) {
				if (event.getSource() == pluginList) {
					prevSelectedPath = pluginList.getPathForLocation(
							event.getX(), event.getY());
				} else {
					prevSelectedPath = commandSuiteView.getPathForLocation(
							event.getX(), event.getY());
				}
				return;
			}

			if (event.getClickCount() == 2
					&& event.getButton() == MouseEvent.BUTTON1) {
				if (event.getSource() == pluginList) {

					TreePath pathForLocation = pluginList.getPathForLocation(
							event.getX(), event.getY());

					// != compares TreePath references, not path contents.
					if (pathForLocation == null || pathForLocation != prevSelectedPath) {
						return;
					}

					// Selecting first fires valueChanged, which recomputes addAction's enabled
					// state for this node; on a group node the action stays disabled and the call
					// returns early.
					pluginList.setSelectionPath(pathForLocation);
					addAction.actionPerformed(null);
				} else {
					TreePath pathForLocation = commandSuiteView
							.getPathForLocation(event.getX(), event.getY());

					if (pathForLocation == null || pathForLocation != prevSelectedPath) {
						return;
					}

					commandSuiteView.setSelectionPath(pathForLocation);

					ConfigListModel configList = (ConfigListModel) commandSuiteView
							.getModel();
					// Only command leaves are removed by double-click; on a group or config node
					// the double-click only toggles expansion.
					if (configList.isLeaf(pathForLocation
							.getLastPathComponent())) {
						removeAction.actionPerformed(null);
					}
				}
				return;
			}
		}
	};

	// Renders pluginList: groups show their plugin icon and leaves no icon. For plugin
	// 1115914446097L the group and alias codes 1 and 2 are bold; for plugin 1116669310171L the
	// group and alias code 1 are bold; for any other plugin the group is plain and a leaf is bold
	// when the plugin reports the command as self-applied.
	private DefaultTreeCellRenderer availableCommandNodeRenderer = new DefaultTreeCellRenderer() {
		Font BOLD_FONT;
		Font FONT;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			// Fonts are read from UIManager on the first paint rather than at construction, and
			// reused afterwards.
			if (BOLD_FONT == null) {
				FONT = UIManager.getFont("Label.font");
				BOLD_FONT = FONT.deriveFont(Font.BOLD);
			}

			PluginListModel model = (PluginListModel) pluginList.getModel();

			// The root is hidden, but it is still passed straight through so it never reaches the
			// casts below.
			if (model.getRoot() == value) {
				return super.getTreeCellRendererComponent(tree, value,
						selected, expanded, leaf, row, hasFocus);
			}

			Object nodeObj = null;
			CommandModel command = null;
			PluginModel parentPlugin;

			// Leaves are handled as CommandModel and other nodes as PluginModel groups.
			if (leaf) {
				command = (CommandModel) value;
				parentPlugin = model.getParentPlugin(command);
			} else {
				parentPlugin = (PluginModel) value;
			}

			if (parentPlugin.pluginID == 1115914446097L) {
				if (command != null
						&& (command.commandBean.commandAliasCode == 2 || command.commandBean.commandAliasCode == 1)) {
					setFont(BOLD_FONT);
				} else if (command == null) {
					setFont(BOLD_FONT);
				} else {
					setFont(FONT);
				}
			} else if (parentPlugin.pluginID == 1116669310171L) {

				if (command != null
						&& command.commandBean.commandAliasCode == 1) {
					setFont(BOLD_FONT);
				} else if (command == null) {
					setFont(BOLD_FONT);
				} else {
					setFont(FONT);
				}

			} else {
				// self-applied commands of other plugins are shown in bold
				if (command != null) {
					// Looked up by id in the loaded plugin list to ask whether the command is
					// self-applied.
					ApplicationPlugin appPlugin = VirtualControl.getPluginById(virtualControl.pluginList, parentPlugin.pluginID);
					if (appPlugin.isCommandSelfApplied(command.commandBean.commandAliasCode)) {
						setFont(BOLD_FONT);
					} else {
						setFont(FONT);
					}
				} else {
					setFont(FONT);
				}
			}

			// The superclass call sets the text and its own leaf/open/closed icon, so the icon
			// chosen here has to be applied after it.
			super.getTreeCellRendererComponent(tree, value, selected, expanded,
					leaf, row, hasFocus);
			if (leaf) {
				setIcon(null);
			} else {
				setIcon(parentPlugin.icon);
			}

			return this;
		}
	};

	// Renders commandSuiteView: config nodes get a bold localized caption, groups the plugin name
	// and icon, and commands their alias name with no icon; the root goes through the first branch
	// with its own value.
	private DefaultTreeCellRenderer selectedCommandNodeRenderer = new DefaultTreeCellRenderer() {
		Font FONT, BOLD_FONT;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			// The font is reset on every call because this one renderer component is reused for
			// every row and a config row leaves it bold; FONT stays null until the first config
			// row is painted.
			setFont(FONT);

			if (value instanceof ConfigListModel) {
				super.getTreeCellRendererComponent(tree, value, selected,
						expanded, leaf, row, hasFocus);
			} else if (value instanceof PluginListModel) {
				PluginListModel model = (PluginListModel) value;
				String configName = null;

				// With a single suite, the config node reads as applying in every mode; with one
				// suite per config, its caption is the "for mode" text plus that config's name.
				if (!isButtonMultiConfig.isSelected()) {
					configName = IRLinkUtilities.guiResourceBundle
							.getString("app.gui.actions.foreverymode.text");
				} else {
					// Looked up by the node's configId among the profile's configs.
					ConfigDetails details = virtualControl.configProfile.configMap
							.get(model.configId);
					configName = IRLinkUtilities.guiResourceBundle
							.getString("app.gui.actions.formode.text")
							+ " "
							+ details.configName;
					if (model.configId == virtualControl.configProfile.currentConfigID) {
						// The arrow marks the live config; valueChanged switches configs on
						// selection and repaints, so the arrow follows the selected config node.
						configName = "\u2192 " + configName;
					}
				}

				if (BOLD_FONT == null) {
					FONT = UIManager.getFont("Label.font");
					BOLD_FONT = FONT.deriveFont(Font.BOLD);
				}

				setFont(BOLD_FONT);
				super.getTreeCellRendererComponent(tree, configName, selected,
						expanded, leaf, row, hasFocus);
			} else if (value instanceof PluginModel) {
				PluginModel model = (PluginModel) value;
				super.getTreeCellRendererComponent(tree, model.pluginName,
						selected, expanded, leaf, row, hasFocus);
				setIcon(model.icon);
			} else if (value instanceof CommandModel) {
				super.getTreeCellRendererComponent(tree,
						((CommandModel) value).commandAliasName, selected,
						expanded, leaf, row, hasFocus);
				setIcon(null);
			}

			return this;
		}
	};

	// The first checkbox rebuilds the available-command tree. The multi-config checkbox resets the
	// suite tree: ticked gives one empty node per configMap key, unticked one empty node with
	// config id 0. Commands shown before the toggle therefore leave the tree, and the next
	// saveKeyModel writes the emptied suites.
	@Override
	public void itemStateChanged(ItemEvent event) {
		if (event.getSource() == showShortPluginList) {
			setPluginListModel(!showShortPluginList.isSelected());
		} else if (event.getSource() == isButtonMultiConfig) {
			// Updated before the rebuild so saveKeyModel later switches the KeyMapper's
			// multiple-config mode to match.
			keyModel.isKeyConfigAware = isButtonMultiConfig.isSelected();

			ConfigListModel configListModel = keyModel.configListModel;
			configListModel.clear();
			if (keyModel.isKeyConfigAware) {
				for (Integer configId : virtualControl.configProfile.configMap
						.keySet()) {
					configListModel.add(new PluginListModel(configId));
				}
			} else {
				configListModel.add(new PluginListModel(0));
			}
			configListModel.reload();
			// Reselecting a config node leaves no selection pointing into the cleared model.
			setSelectionOnCurrentConfigOfCommandSuiteTree();
		}

	}

	// The wizard button saves the current key before the wizard replaces the profile's key
	// mapping. Any other event comes from rcView's key selection and, while the panel is visible,
	// saves the key being left and loads the newly selected one; saving comes first because
	// loadKeyModel discards the tree without writing it.
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == btnWizard) {
			saveKeyModel();
			launchMainWizard();
		} else if (this.isVisible()) {
			// keyModel is null when no key has been loaded yet, leaving nothing to save.
			if (keyModel != null) {
				saveKeyModel();
			}
			loadKeyModel(rcView.getSelectedKeyId());
		}
	}

	// For either tree the add and remove buttons are re-evaluated. For the suite tree, edits in
	// the open card are committed before updateCommandDetailsPanel swaps it, and with one suite
	// per config a selection in another config switches the live config to it.
	@Override
	public void valueChanged(TreeSelectionEvent event) {
		if (event.getSource() == pluginList) {
			adjustSelectionStateOnButtons();
		} else if (event.getSource() == commandSuiteView) {
			adjustSelectionStateOnButtons();

			ConfigListModel model = (ConfigListModel) commandSuiteView
					.getModel();
			// Committed only when the previous selection was a leaf, because only then was
			// currentCommandDetails bound to that leaf's bean.
			if (event.getOldLeadSelectionPath() != null
					&& model.isLeaf(event.getOldLeadSelectionPath()
							.getLastPathComponent())) {
				currentCommandDetails.commitCommandBean();
			}

			updateCommandDetailsPanel();

			// A null new path means the selection was cleared, so no config is switched.
			if (event.getNewLeadSelectionPath() != null) {
				if (isButtonMultiConfig.isSelected()) {
					PluginListModel pathComponent = (PluginListModel) event
							.getNewLeadSelectionPath().getPathComponent(1);
					VirtualControl.getVirtualControl().configProfile
							.switchConfig(pathComponent.configId);
					commandSuiteView.repaint();
				}
			}

		}
	}

	// Expands every config node that has no groups and every group node; expanding a group also
	// expands its config node, so all commands end up visible.
	private void expandAllRowsOfCommandSuiteTree() {
		ConfigListModel model = (ConfigListModel) commandSuiteView.getModel();
		for (PluginListModel pluginModel : model) {
			if (pluginModel.getChildCount(pluginModel) == 0) {
				TreePath pathToRoot = model.getPathToRoot(pluginModel);
				commandSuiteView.expandPath(pathToRoot);
				continue;
			}

			for (PluginModel commandGroup : pluginModel) {
				TreePath pathToRoot = model.getPathToRoot(commandGroup);
				commandSuiteView.expandPath(pathToRoot);
			}
		}
	}

	// Selects the config node being worked on: the single id-0 node when suites are shared,
	// otherwise the node whose configId equals the profile's current config. If no node matches,
	// selection stays null and the tree selection is cleared.
	private void setSelectionOnCurrentConfigOfCommandSuiteTree() {
		ConfigListModel configListModel = keyModel.configListModel;
		TreePath selection = null;
		if (!isButtonMultiConfig.isSelected()) {
			selection = configListModel.getPathToRoot(configListModel
					.getFirstChild());
		} else {
			for (PluginListModel model : configListModel) {
				if (model.configId == virtualControl.configProfile.currentConfigID) {
					selection = configListModel.getPathToRoot(model);
				}
			}
		}
		commandSuiteView.getSelectionModel().setSelectionPath(selection);
	}

	// Writes the suite tree into the profile's KeyMapper for keyModel.keyID, creating the mapper
	// on first save and flipping its multiple-config mode to match the checkbox. Each config node
	// becomes a CommandSuite listing its groups' beans in tree order; for example [A:{a1,a2},
	// B:{b1}] under config 0 is stored as a1, a2, b1 under 0.
	private void saveKeyModel() {

		Object lastSelectedPathComponent = commandSuiteView
				.getLastSelectedPathComponent();

		// Pending edits in the details card reach the bean only through commitCommandBean, so it
		// runs before the beans are collected.
		if (commandSuiteView.getModel().isLeaf(lastSelectedPathComponent)) {
			currentCommandDetails.commitCommandBean();
		}

		KeyMapper keyMapper = virtualControl.configProfile.keyMapping
				.getKeyMapper(keyModel.keyID);
		if (keyMapper == null) {
			keyMapper = new KeyMapper(keyModel.isKeyConfigAware);
			virtualControl.configProfile.keyMapping.updateKeyMapping(
					keyModel.keyID, keyMapper);
		} else {
			// The mode is changed only when it differs from the tree, leaving a mapper that
			// already agrees untouched.
			if (!keyMapper.isMultipleConfig() && keyModel.isKeyConfigAware) {
				keyMapper.setMultipleConfig(true);
			} else if (keyMapper.isMultipleConfig()
					&& !keyModel.isKeyConfigAware) {
				keyMapper.setMultipleConfig(false);
			}
		}

		for (PluginListModel model : keyModel.configListModel) {
			CommandSuite suite = new CommandSuite();

			for (PluginModel pluginModel : (Iterable<PluginModel>) model) {
				for (CommandModel commandModel : pluginModel) {
					suite.addCommandBean(commandModel.commandBean);
				}
			}
			// One suite per config node replaces whatever that config held; an empty node stores
			// an empty suite.
			keyMapper.updateCommandSuite(model.configId, suite);
		}
	}

	// Replaces the suite tree with the stored mapping of keyID and selects its current config
	// node, which fires valueChanged and sets up the details card.
	private void loadKeyModel(int keyID) {
		keyModel = constructKeyModel(keyID);
		// The listener is detached while the checkbox is synced, otherwise itemStateChanged would
		// clear the freshly built tree.
		isButtonMultiConfig.removeItemListener(this);
		isButtonMultiConfig.setSelected(keyModel.isKeyConfigAware);
		isButtonMultiConfig.addItemListener(this);

		ConfigListModel configListModel = keyModel.configListModel;
		commandSuiteView.setModel(configListModel);
		expandAllRowsOfCommandSuiteTree();
		// Removing before adding keeps exactly one registration of this listener however often a
		// key is loaded.
		commandSuiteView.removeTreeSelectionListener(this);
		commandSuiteView.addTreeSelectionListener(this);
		setSelectionOnCurrentConfigOfCommandSuiteTree();
	}

	// True when any config's relatedPluginId equals pluginId; getPluginList keeps such plugins in
	// the reduced list.
	private boolean isPluginUsedInOSD(long pluginId) {
		VirtualControl virtualControl = VirtualControl.getVirtualControl();
		for (ConfigDetails cfgDetails : virtualControl.configProfile.configMap
				.values()) {
			if (cfgDetails.relatedPluginId == pluginId) {
				return true;
			}
		}
		return false;
	}

	// Rebuilds the tree form of a key's stored suites, the reverse of saveKeyModel. Consecutive
	// beans of the same plugin share a group, and a plugin that reappears later opens a new one:
	// the suite a1, b1, a2 becomes [A:{a1}, B:{b1}, A:{a2}]. The leaves wrap the beans returned by
	// getCommandBean without cloning them.
	private KeyInfoModel constructKeyModel(int keyID) {

		KeyInfoModel model = new KeyInfoModel(keyID);
		KeyMapper keyMapper = virtualControl.configProfile.keyMapping
				.getKeyMapper(model.keyID);

		// A key with no mapper is treated as one shared suite.
		model.isKeyConfigAware = keyMapper != null
				&& keyMapper.isMultipleConfig();

		ConfigListModel configList = new ConfigListModel();
		model.configListModel = configList;

		PluginListModel pluginListModel;

		// One node per configMap key, left empty when the mapper has no suite for that config.
		if (model.isKeyConfigAware) {
			for (Integer configID : virtualControl.configProfile.configMap
					.keySet()) {
				pluginListModel = new PluginListModel(configID);
				configList.add(pluginListModel);

				CommandSuite commandSuite = keyMapper
						.getCommandSuite(configID);
				if (commandSuite == null) {
					continue;
				}

				PluginModel pluginModel = null;
				CommandBean commandBean;
				for (int i = 0; i < commandSuite.getCommandSuiteSize(); i++) {
					commandBean = commandSuite.getCommandBean(i);
					ApplicationPlugin pluginById = VirtualControl
							.getPluginById(virtualControl.pluginList,
									commandBean.pluginID);
					if ((pluginModel == null)
							|| (pluginModel.pluginID != commandBean.pluginID)) {
						if (pluginById != null) {
							pluginModel = new PluginModel(pluginById);
						} else {
							pluginModel = new PluginModel(
									commandBean.pluginID);
						}
						pluginListModel.add(pluginModel);
					}
					CommandModel commandModel;
					if (pluginById != null) {
						String actionDescription = pluginById
								.getCommandAliasNameByAliasCode(commandBean.commandAliasCode);
						commandModel = new CommandModel(commandBean,
								actionDescription);
					} else {
						// For a plugin that is not loaded, the leaf has no alias name.
						commandModel = new CommandModel(commandBean, null);
					}
					pluginModel.add(commandModel);
				}

			}
		} else {
			// Shared suites live under config id 0, and the node is added even when nothing is
			// stored, so the tree has a config node to select and add to.
			pluginListModel = new PluginListModel(0);
			configList.add(pluginListModel);
			if (keyMapper == null) {
				return model;
			}

			CommandSuite commandSuite = keyMapper.getCommandSuite(0);
			if (commandSuite == null) {
				return model;
			}

			PluginModel pluginModel = null;
			CommandBean commandBean;
			for (int i = 0; i < commandSuite.getCommandSuiteSize(); i++) {
				commandBean = commandSuite.getCommandBean(i);
				ApplicationPlugin pluginById = VirtualControl.getPluginById(
						virtualControl.pluginList, commandBean.pluginID);
				if ((pluginModel == null)
						|| (pluginModel.pluginID != commandBean.pluginID)) {
					if (pluginById != null) {
						pluginModel = new PluginModel(pluginById);
					} else {
						pluginModel = new PluginModel(commandBean.pluginID);
					}
					pluginListModel.add(pluginModel);
				}
				CommandModel commandModel;
				if (pluginById != null) {
					String actionDescription = pluginById
							.getCommandAliasNameByAliasCode(commandBean.commandAliasCode);
					commandModel = new CommandModel(commandBean,
							actionDescription);
				} else {
					commandModel = new CommandModel(commandBean, null);
				}
				pluginModel.add(commandModel);
			}
		}
		return model;
	}

	// Add needs a config node or deeper selected in the suite, a template leaf selected in
	// pluginList and a remote with keys; remove needs a group or command selected, not a bare
	// config node.
	private void adjustSelectionStateOnButtons() {
		EditableRemoteControl installedRemoteControl = HardwareProfile
				.getHardwareProfile().getInstalledRemoteControl();

		PluginListModel model = (PluginListModel) pluginList.getModel();
		Object lastSelectedPathComponent = pluginList
				.getLastSelectedPathComponent();

		addAction.setEnabled((commandSuiteView.getSelectionPath() != null && commandSuiteView
				.getSelectionPath().getPathCount() > 1)
				&& (lastSelectedPathComponent != null && model
						.isLeaf(lastSelectedPathComponent))
				&& !installedRemoteControl.isKeySetEmpty());

		removeAction.setEnabled(commandSuiteView.getSelectionPath() != null
				&& commandSuiteView.getSelectionPath().getPathCount() > 2);
	}

	// Lays out a three-column grid: the available-command tree in column 0, the add, remove and
	// wizard buttons in column 1, and the suite panel in column 2, with the details card across
	// the bottom row; rows 3 and 6 take the spare height. The trees start without models, and
	// setModel supplies them.
	public ActionsManagementPanel() {
		super(new GridBagLayout());

		setOpaque(false);

		GridBagLayout layout = (GridBagLayout) getLayout();
		layout.columnWeights = new double[] { 1, 0, 0 };
		layout.rowWeights = new double[] { 0, 0, 0, 1, 0, 0, 1, 0, 0 };
		setLayout(layout);

		btnAddCommand.setAction(addAction);
		btnRemoveCommand.setAction(removeAction);
		btnWizard.setToolTipText(IRLinkUtilities.guiResourceBundle
				.getString("app.gui.actions.wizard.tooltip"));
		btnWizard.addActionListener(this);

		isButtonMultiConfig.addItemListener(this);
		isButtonMultiConfig
				.setText(IRLinkUtilities.guiResourceBundle
						.getString("app.gui.actions.ineverymodeownaction.text"));

		commandParamsCardLayout = new CardLayout();
		commandDetailsPanel = new JPanel(commandParamsCardLayout);
		commandDetailsPanel.setOpaque(false);

		commandDetailsPanel.add(nullPanel, OTHER_COMMAND);
		commandDetailsPanel.add(launchPanel, LAUNCH_APP_COMMAND);
		commandDetailsPanel.add(mousePanel, MOUSE_MOTION_COMMAND);

		pluginList = new JTree((TreeModel) null);
		commandSuiteView = new JTree((TreeModel) null);

		pluginList.addMouseListener(treeMouseListener);
		pluginList.setToggleClickCount(2);
		pluginList.setBackground(new Color(143, 191, 231));
		pluginList.setRootVisible(false);
		pluginList.setShowsRootHandles(true);
		pluginList.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		pluginList.putClientProperty("JTree.lineStyle", "None");

		// UIManager.put changes application-wide tree defaults, so these indents and this hash
		// colour also apply to trees created later; updateUI makes pluginList pick them up now.
		UIManager.put("Tree.hash", pluginList.getBackground());
		UIManager.put("Tree.leftChildIndent", 7);
		UIManager.put("Tree.rightChildIndent", 13);
		pluginList.updateUI();

		commandSuiteView.setRootVisible(false);
		commandSuiteView.setShowsRootHandles(true);
		commandSuiteView.setCellRenderer(selectedCommandNodeRenderer);
		commandSuiteView.setToggleClickCount(2);
		commandSuiteView.setBackground(new Color(225, 230, 234));
		commandSuiteView.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);

		selectedCommandNodeRenderer.setLeafIcon(IRLinkUtilities
				.loadImage("images/tree/leaf.png"));
		selectedCommandNodeRenderer.setOpenIcon(null);
		selectedCommandNodeRenderer.setClosedIcon(null);
		selectedCommandNodeRenderer
				.setBackgroundNonSelectionColor(commandSuiteView
						.getBackground());

		commandSuiteView.addTreeSelectionListener(this);
		commandSuiteView.addMouseListener(treeMouseListener);

		availableCommandNodeRenderer.setLeafIcon(IRLinkUtilities
				.loadImage("images/tree/leaf.png"));
		availableCommandNodeRenderer
				.setBackgroundNonSelectionColor(pluginList.getBackground());
		availableCommandNodeRenderer.setBackgroundSelectionColor(new Color(83,
				177, 241));

		showShortPluginList.setUI((ButtonUI) AiredCheckBoxUI
				.createUI(showShortPluginList));
		showShortPluginList.setText(IRLinkUtilities.guiResourceBundle
				.getString("app.gui.actions.showfullpluginlist.text"));
		// Ticked before showShortPluginList.addItemListener below, so this initial state fires no
		// rebuild.
		showShortPluginList.setSelected(true);

		btnAddCommand.setToolTipText(IRLinkUtilities.guiResourceBundle
				.getString("app.gui.actions.addaction.tooltip"));
		btnAddCommand.setMargin(MainFrame.NULL_INSETS);
		btnAddCommand.setBorder(null);
		btnAddCommand.setFocusPainted(false);
		btnAddCommand.setContentAreaFilled(false);
		btnAddCommand.setIcon(IRLinkUtilities
				.loadImage("images/btnAdd/add.png"));
		btnAddCommand.setPressedIcon(IRLinkUtilities
				.loadImage("images/btnAdd/add_pressed.png"));
		btnAddCommand.setDisabledIcon(IRLinkUtilities
				.loadImage("images/btnAdd/add_disabled.png"));

		btnRemoveCommand.setToolTipText(IRLinkUtilities.guiResourceBundle
				.getString("app.gui.actions.removeaction.tooltip"));
		btnRemoveCommand.setMargin(MainFrame.NULL_INSETS);
		btnRemoveCommand.setBorder(null);
		btnRemoveCommand.setFocusPainted(false);
		btnRemoveCommand.setContentAreaFilled(false);
		btnRemoveCommand.setIcon(IRLinkUtilities
				.loadImage("images/btnRemove/rem.png"));
		btnRemoveCommand.setPressedIcon(IRLinkUtilities
				.loadImage("images/btnRemove/rem_pressed.png"));
		btnRemoveCommand.setDisabledIcon(IRLinkUtilities
				.loadImage("images/btnRemove/rem_disabled.png"));

		btnWizard.setMargin(MainFrame.NULL_INSETS);
		btnWizard.setBorder(null);
		btnWizard.setFocusPainted(false);
		btnWizard.setContentAreaFilled(false);
		btnWizard.setIcon(IRLinkUtilities
				.loadImage("images/btnWizard/wizard.png"));
		btnWizard.setPressedIcon(IRLinkUtilities
				.loadImage("images/btnWizard/wizard_pressed.png"));

		isButtonMultiConfig
				.setUI((ButtonUI) AiredCheckBoxUI.createUI(isButtonMultiConfig));

		showShortPluginList.addItemListener(this);

		GridBagLayout suiteLayout;
		JPanel suiteHolder = new JPanel(suiteLayout = new GridBagLayout());
		suiteLayout.columnWeights = new double[] { 1 };
		suiteLayout.rowWeights = new double[] { 0, 0, 1 };
		suiteHolder.setOpaque(false);
		suiteHolder.setLayout(suiteLayout);

		suiteHolder.add(new JLabel(IRLinkUtilities.guiResourceBundle
				.getString("app.gui.actions.selectedactions")),
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.NORTH, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		JScrollPane scrollPane = new JScrollPane(commandSuiteView);

		scrollPane.setPreferredSize(new Dimension(290, 1));
		scrollPane.setMinimumSize(new Dimension(290, 1));

		suiteHolder.add(scrollPane, new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// The hyperlink in row 0 is added only when the installed signal receiver's id is none of
		// the six listed ids.
		long installedSignalReceiverID = HardwareProfile.getHardwareProfile()
				.getInstalledSignalReceiver().getUniqueId();
		if (installedSignalReceiverID != 1102749067843L
				&& installedSignalReceiverID != 1099857460880L
				&& installedSignalReceiverID != 1099599749303L
				&& installedSignalReceiverID != 1102291884383L
				&& installedSignalReceiverID != 1393143423154L
				&& installedSignalReceiverID != 1399142421154L) {
			HyperLink buy = null;
			File file = new File("../help/irlink.lite.chm");
			try {
				buy = new HyperLink(IRLinkUtilities.guiResourceBundle
						.getString("app.gui.actions.comercial.link"),
						file.getCanonicalPath());
			} catch (IOException e) {
			}
			
			add(buy, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(2, 0, 0, 0), 0, 0));
		}

		add(new JLabel(IRLinkUtilities.guiResourceBundle
				.getString("app.gui.actions.actions.text")),
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(showShortPluginList, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		JScrollPane scrollPane2 = new JScrollPane(pluginList);
		scrollPane2.setPreferredSize(new Dimension(290, 1));
		scrollPane2.setMinimumSize(new Dimension(290, 1));

		add(scrollPane2, new GridBagConstraints(0, 3, 1, 4, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 2), 0, 0));

		GridBagLayout composedCommandLayout;
		JPanel composedCommandPanel = new JPanel(
				composedCommandLayout = new GridBagLayout());
		composedCommandLayout.columnWeights = new double[] { 1 };
		composedCommandLayout.rowWeights = new double[] { 0, 0, 1 };
		composedCommandPanel.setOpaque(false);

		composedCommandPanel.add(new JLabel(IRLinkUtilities.guiResourceBundle
				.getString("app.gui.actions.selectedactions")),
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		composedCommandPanel.add(isButtonMultiConfig, new GridBagConstraints(0,
				1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		JScrollPane scrollPane3 = new JScrollPane(commandSuiteView);
		scrollPane3.setPreferredSize(new Dimension(290, 1));
		scrollPane3.setMinimumSize(new Dimension(290, 1));

		composedCommandPanel.add(scrollPane3, new GridBagConstraints(0, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		composedCommandPanel.setPreferredSize(new Dimension(290, 1));
		composedCommandPanel.setMinimumSize(new Dimension(290, 1));

		// The suite panel spans rows 1 to 6 of column 2 and stretches only vertically, keeping its
		// 290-pixel width.
		add(composedCommandPanel, new GridBagConstraints(2, 1, 1, 6, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(
						0, 2, 0, 0), 0, 0));

		add(btnAddCommand, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.SOUTH, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		add(btnRemoveCommand, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		add(btnWizard, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.SOUTH, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		HyperLink launchPlugin = null;
		File file = new File("../IRLink.Plugin/irlink.plugin.exe");
		try {
			launchPlugin = new HyperLink(
					IRLinkUtilities.guiResourceBundle
							.getString("app.gui.actions.launchPlugin"),
					file.getCanonicalPath());
		} catch (IOException e) {
		}
		add(launchPlugin,
				new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		// Hidden until updateCommandDetailsPanel shows a card other than nullPanel.
		add(commandDetailsPanel, new GridBagConstraints(0, 8, 3, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));

		// The node renderer reads virtualControl for plugins other than the two handled ids, so it
		// is installed only after this field is set.
		virtualControl = VirtualControl.getVirtualControl();
		pluginList.setCellRenderer(availableCommandNodeRenderer);

	}

	// Builds the available-command tree. Plugins 1115914446097L, 1121357622769L and 1116669310171L
	// come first and the rest follow by case-insensitive name; with full false, only those three
	// and plugins used by a config are kept. When plugin 1115914446097L is loaded, every other
	// plugin's group gets a run-program leaf if its install path is known, then that plugin's
	// alias-1 command, followed by its own commands in alias-code order.
	private PluginListModel getPluginList(boolean full) {

		// Collections.sort reorders virtualControl.pluginList itself.
		List pluginList = virtualControl.pluginList;
		Collections.sort(pluginList, new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				ApplicationPlugin pluginA = (ApplicationPlugin) o1;
				ApplicationPlugin pluginB = (ApplicationPlugin) o2;
				int result = pluginA.getName().toLowerCase()
						.compareTo(pluginB.getName().toLowerCase());

				boolean builtInA = (pluginA.getUniqueId() == 1115914446097L)
						|| (pluginA.getUniqueId() == 1121357622769L)
						|| (pluginA.getUniqueId() == 1116669310171L);
				boolean builtInB = (pluginB.getUniqueId() == 1115914446097L)
						|| (pluginB.getUniqueId() == 1121357622769L)
						|| (pluginB.getUniqueId() == 1116669310171L);
				// built-in plugins go first; two of a kind keep the order by name
				if (builtInA && !builtInB) {
					// Example: a listed plugin named "Zeta" compared with an unlisted "Alpha" gets
					// -1 and sorts first, though the name comparison alone would put it second.
					result = -1;
				} else if (builtInB && !builtInA) {
					result = 1;
				}

				return result;
			}
		});

		PluginListModel pluginListModel = new PluginListModel(0);
		Iterator iterator = pluginList.iterator();
		while (iterator.hasNext()) {

			ApplicationPlugin applicationPlugin = (ApplicationPlugin) iterator
					.next();

			if (!full
					&& (applicationPlugin.getUniqueId() != 1115914446097L)
					&& (applicationPlugin.getUniqueId() != 1121357622769L)
					&& (applicationPlugin.getUniqueId() != 1116669310171L)
					&& (!isPluginUsedInOSD(applicationPlugin.getUniqueId()))) {
				continue;
			}

			PluginModel pluginModel = new PluginModel(applicationPlugin);
			pluginListModel.add(pluginModel);

			// When this plugin is not loaded, other plugins get only their own commands.
			ApplicationPlugin ordinaryPlugin = VirtualControl.getPluginById(
					virtualControl.pluginList,
					1115914446097L);

			if ((applicationPlugin.getUniqueId() != 1116669310171L)
					&& (applicationPlugin.getUniqueId() != 1115914446097L)
					&& (applicationPlugin.getUniqueId() != 1121357622769L)
					&& (ordinaryPlugin != null)) {

				// Hardcode insert cmd for run program
				if (applicationPlugin.getInstallPath() != null) {
					CommandBean commandBean = ordinaryPlugin.getCommandBean(2);
					CommandModel commandModel = new CommandModel(
							commandBean,
							IRLinkUtilities.guiResourceBundle
									.getString("app.gui.actions.runprogram.text")
									+ applicationPlugin.getName());

					// The first CommandInfo of the bean's queue is replaced by one with the same
					// code and int parameter but the plugin's install path as its string
					// parameter.
					CommandInfo commandInfo = commandModel.commandBean
							.getCommmandsQueue()[0];
					commandModel.commandBean.getCommmandsQueue()[0] = new CommandInfo(
							commandInfo.commandCode,
							commandInfo.commandIntParam,
							applicationPlugin.getInstallPath());
					pluginModel.add(commandModel);
				}

				CommandBean commandBean = ordinaryPlugin
						.getCommandBean(1);
				String actionDescription = ordinaryPlugin
						.getCommandAliasNameByAliasCode(commandBean.commandAliasCode);
				pluginModel.add(new CommandModel(commandBean, actionDescription));
			}

			int[] commandAliasCodes = applicationPlugin.getProvidedCommandAliasCodeList();
			// Sorts the returned array in place so commands appear in ascending alias-code order.
			Arrays.sort(commandAliasCodes);

			for (int commandAliasCode : commandAliasCodes) {
				CommandBean commandBean = applicationPlugin.getCommandBean(commandAliasCode);
				String actionDescription = applicationPlugin.getCommandAliasNameByAliasCode(commandAliasCode);
				pluginModel.add(new CommandModel(commandBean, actionDescription));
			}
		}

		return pluginListModel;
	}

	// Shows a modal dialog with an indeterminate progress bar while a background thread reloads
	// plugins from ../plugins, carries the install paths of already known plugins over to the
	// fresh objects and refreshes the found apps. setVisible(true) blocks the caller until the
	// worker hides the dialog, so the new list is in place when this returns.
	private void reloadPluginList() {
		final JDialog dlg = new JDialog(
				(Frame) SwingUtilities.getWindowAncestor(this), true);
		dlg.setSize(350, 100);
		dlg.setResizable(false);
		dlg.setLocationRelativeTo((Frame) SwingUtilities
				.getWindowAncestor(this));
		// The user cannot close the dialog; only the worker's invokeLater hides it.
		dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dlg.setTitle(IRLinkUtilities.guiResourceBundle
				.getString("app.gui.actions.loadingpluginsbase.caption"));

		GridBagLayout layout = new GridBagLayout();
		layout.columnWeights = new double[] { 1 };
		layout.rowWeights = new double[] { 0, 1 };
		dlg.setLayout(layout);

		MultiLineLabel multiLineLabel = new MultiLineLabel();
		multiLineLabel
				.setText(IRLinkUtilities.guiResourceBundle
						.getString("app.gui.actions.loadingpluginsbase.text"));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);

		dlg.add(multiLineLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));

		dlg.add(progressBar, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 5, 20), 0, 0));

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				List installedPluginsList = virtualControl.pluginList;
				List pluginList = null;
				PluginManager manager;
				try {
					manager = new PluginManager();
					pluginList = manager.loadPluginList("../plugins");
					// Replaced only on success; on failure the report is shown, the old list stays
					// and pluginList stays null, which skips the path copying below.
					virtualControl.pluginList = pluginList;
				} catch (Exception e) {
					ExceptionReport.ShowExceptionReport(e);
				}

				// keep the install paths known for already loaded plugins
				if (installedPluginsList != null && pluginList != null) {
					Iterator iterator = pluginList.iterator();
					while (iterator.hasNext()) {
						ApplicationPlugin plugin = (ApplicationPlugin) iterator
								.next();

						// contains uses equals, and the matching old entry is then fetched by
						// unique id to read its install path.
						if (installedPluginsList.contains(plugin)) {
							ApplicationPlugin installedPlugin = VirtualControl
									.getPluginById(installedPluginsList,
											plugin.getUniqueId());
							plugin.setInstallPath(installedPlugin
									.getInstallPath());
						}
					}
				}

				virtualControl.populateFoundAppsList();
				// hidden on the event thread, so the hide runs only once the modal show has begun
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dlg.setVisible(false);
					}
				});
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();

		// Modal: blocks here, with the event queue still pumped, until the worker's hide runs.
		dlg.setVisible(true);

	}

	// The selection listener is detached during the swap so valueChanged does not fire for the
	// model change; after reattaching, selecting row 0 fires it once and refreshes the add button.
	private void setPluginListModel(boolean full) {
		pluginList.removeTreeSelectionListener(this);
		PluginListModel pluginListModel = getPluginList(full);
		pluginList.setModel(pluginListModel);
		pluginList.addTreeSelectionListener(this);
		if (pluginListModel.size() > 0) {
			this.pluginList.setSelectionRow(0);
		}
	}

	// Saves the key being edited; no InfoModel is returned.
	@Override
	public InfoModel commit() {
		saveKeyModel();
		return null;
	}

	// Runs the auto-configuration wizard on a clone of the live profile, so Cancel leaves the
	// profile as it was. On OK the wizard's configs, key mapping and default config replace the
	// live ones, the wizard's current config becomes active, and the plugin list is rebuilt
	// because config usage may have changed. In both cases the selected key is reloaded from the
	// profile.
	private void launchMainWizard() {
		Wizard wizard = new Wizard(
				(Frame) SwingUtilities.getWindowAncestor(this));

		wizard.registerWizardPanel(new PluginSelectionPanel());
		wizard.registerWizardPanel(new ReportPanel());
		wizard.setSize(500, 600);

		AutoConfigModel autoConfig = new AutoConfigModel();
		autoConfig.configProfile = VirtualControl.getVirtualControl().configProfile
				.clone();
		wizard.setModel(autoConfig);
		wizard.setCurrentPanel("PLUGIN_SELECTION_PANEL");

		if (JOptionPane.OK_OPTION == wizard.showModalDialog()) {
			autoConfig = (AutoConfigModel) wizard.commit();
			ConfigProfile configProfile = VirtualControl.getVirtualControl().configProfile;

			// Keeps the live profile's target remote id in the mapping that replaces it.
			autoConfig.configProfile.keyMapping.targetRemoteControlId = configProfile.keyMapping.targetRemoteControlId;
			configProfile.configMap = autoConfig.configProfile.configMap;
			configProfile.keyMapping = autoConfig.configProfile.keyMapping;
			configProfile.defaultConfigId = autoConfig.configProfile.defaultConfigId;
			configProfile.switchConfig(autoConfig.configProfile
					.getCurrentConfig());

			setPluginListModel(!showShortPluginList.isSelected());
		}
		// Rebinds the view as listener before reloading the key, so key changes keep reaching
		// actionPerformed.
		rcView.setActionListener(this);
		loadKeyModel(rcView.getSelectedKeyId());

	}

	// Picks the details card for the selected suite node; only leaves of plugins 1115914446097L
	// and 1116669310171L get a card, and any other node hides the panel. For 1116669310171L, alias
	// codes 1, 2 and 3 map to switch, cyclic and block; for 1115914446097L, 1, 2, 3, 4, 5, 14 or
	// 15, 24 and 26 map to keybd, launch, timer, sleep, mouse, volume, activate and terminate.
	// Cards are created on first use; for example, alias 15 builds VolumeCommand once, and alias
	// 14 reuses it.
	private void updateCommandDetailsPanel() {
		JTree suiteView = commandSuiteView;
		ConfigListModel model = (ConfigListModel) suiteView.getModel();

		Object lastSelectedPathComponent = commandSuiteView
				.getLastSelectedPathComponent();
		if ((lastSelectedPathComponent == null)
				|| !model.isLeaf(lastSelectedPathComponent)) {
			currentCommandDetails = nullPanel;
			commandParamsCardLayout.show(commandDetailsPanel, OTHER_COMMAND);
			commandDetailsPanel.setVisible(false);

		} else {
			String commandName = null;
			CommandModel selectedCommand = (CommandModel) lastSelectedPathComponent;

			PluginListModel suiteModel = (PluginListModel) commandSuiteView
					.getSelectionModel().getSelectionPath().getPathComponent(1);

			PluginModel parentPlugin = suiteModel
					.getParentPlugin(selectedCommand);

			if (parentPlugin.pluginID != 1115914446097L
					&& parentPlugin.pluginID != 1116669310171L) {
				currentCommandDetails = nullPanel;
				commandParamsCardLayout.show(commandDetailsPanel, OTHER_COMMAND);
				commandDetailsPanel.setVisible(false);
				return;
			}

			if (parentPlugin.pluginID == 1116669310171L) {
				switch (selectedCommand.commandBean.commandAliasCode) {
				case 1:
					if (switchPanel == null) {
						switchPanel = new SwitchToConfigCommand();
						commandDetailsPanel.add(switchPanel, SWITCH_CONFIG_COMMAND);
					}
					commandName = SWITCH_CONFIG_COMMAND;
					currentCommandDetails = switchPanel;
					break;

				case 2:
					if (cyclicallySwitch == null) {
						cyclicallySwitch = new CyclicallySwitchConfig();
						commandDetailsPanel.add(cyclicallySwitch, CYCLICALLY_COMMAND);
					}
					commandName = CYCLICALLY_COMMAND;
					currentCommandDetails = cyclicallySwitch;
					break;
				case 3:
					if (blockCmdPanel == null) {
						blockCmdPanel = new BlockCommand();
						commandDetailsPanel.add(blockCmdPanel, BLOCK_COMMAND);
					}
					commandName = BLOCK_COMMAND;
					currentCommandDetails = blockCmdPanel;
					break;
				// Alias codes not listed fall back to nullPanel, so the details panel stays
				// hidden.
				default:
					currentCommandDetails = nullPanel;
					commandName = OTHER_COMMAND;
				}
			} else {
				switch (selectedCommand.commandBean.commandAliasCode) {
				case 1:
					if (keybdPanel == null) {
						keybdPanel = new KeybdEventCommand();
						commandDetailsPanel.add(keybdPanel, KEYBD_COMMAND);
					}
					commandName = KEYBD_COMMAND;
					currentCommandDetails = keybdPanel;
					break;
				case 2:
					commandName = LAUNCH_APP_COMMAND;
					currentCommandDetails = launchPanel;
					break;
				case 5:
					commandName = MOUSE_MOTION_COMMAND;
					currentCommandDetails = mousePanel;
					break;
				case 14:
				case 15:
					if (volumePanel == null) {
						volumePanel = new VolumeCommand();
						commandDetailsPanel.add(volumePanel, VOLUME_COMMAND);
					}
					commandName = VOLUME_COMMAND;
					currentCommandDetails = volumePanel;
					break;
				case 4:
					if (sleepPanel == null) {
						sleepPanel = new SleepCommand();
						commandDetailsPanel.add(sleepPanel, SLEEP_COMMAND);
					}
					commandName = SLEEP_COMMAND;
					currentCommandDetails = sleepPanel;
					break;
				case 3:
					if (timerPanel == null) {
						timerPanel = new TimerCommand();
						commandDetailsPanel.add(timerPanel, TIMER_COMMAND);
					}
					commandName = TIMER_COMMAND;
					currentCommandDetails = timerPanel;
					break;
				case 24:
					if (activatePanel == null) {
						activatePanel = new ActivateProgram();
						commandDetailsPanel.add(activatePanel, ACTIVATE_COMMAND);
					}
					commandName = ACTIVATE_COMMAND;
					currentCommandDetails = activatePanel;
					break;
				case 26:
					if (terminatePanel == null) {
						terminatePanel = new TerminateApplication();
						commandDetailsPanel.add(terminatePanel, TERMINATE_COMMAND);
					}
					commandName = TERMINATE_COMMAND;
					currentCommandDetails = terminatePanel;
					break;
				default:
					currentCommandDetails = nullPanel;
					commandName = OTHER_COMMAND;
				}
			}

			// Binds the chosen card, nullPanel included, to the selected leaf's bean; valueChanged
			// commits to it when the selection moves on.
			currentCommandDetails.setCommandBean(selectedCommand.commandBean);

			commandParamsCardLayout.show(commandDetailsPanel, commandName);
			if (currentCommandDetails != nullPanel) {
				// Forces a layout so a card added just now is sized before the panel becomes
				// visible.
				commandParamsCardLayout.layoutContainer(commandDetailsPanel);
				commandDetailsPanel.setVisible(true);
			} else {
				commandDetailsPanel.setVisible(false);
			}
		}
	}

	// On the first call, while keyModel is still null, it reloads and lists the plugins. Each call
	// rebinds the remote view and disables the multi-config box, suite tree, wizard and
	// manage-configs button when the remote has no keys. It then loads the selected key and opens
	// the wizard when the profile has no key mapping yet but the remote has keys.
	@Override
	public void setModel(InfoModel model) {
		if (keyModel == null) {
			reloadPluginList();
			setPluginListModel(!showShortPluginList.isSelected());
		}

		EditableRemoteControl installedRemoteControl = HardwareProfile
				.getHardwareProfile().getInstalledRemoteControl();
		rcView = installedRemoteControl.getView();
		rcView.setActionListener(this);

		boolean keySetEmpty = installedRemoteControl.isKeySetEmpty();
		isButtonMultiConfig.setEnabled(!keySetEmpty);
		commandSuiteView.setEnabled(!keySetEmpty);
		btnWizard.setEnabled(!keySetEmpty);
		btnManageConfigs.setEnabled(!keySetEmpty);

		loadKeyModel(rcView.getSelectedKeyId());
		adjustSelectionStateOnButtons();

		if (virtualControl.configProfile.keyMapping.isEmpty()) {
			if (!installedRemoteControl.isKeySetEmpty()) {
				launchMainWizard();
			}
		}
	}
}
