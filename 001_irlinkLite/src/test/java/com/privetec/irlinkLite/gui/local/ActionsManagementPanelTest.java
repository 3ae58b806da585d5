/*
 * Drives the actions panel in a visible Swing frame over the shared virtual-control profile, in a
 * fixed test order because each test relies on the key mappings left by the tests before it.
 * openPanel saves and loads a hardware profile, initializes the virtual control from keyMap.xml
 * and shows the panel; close disposes the frame and cleans up files against the starting snapshot.
 * Helpers find buttons by tooltip resource and trees by model class, and they add or remove
 * commands by selecting tree paths and clicking the panel's buttons on the event thread. Checks
 * read profile.keyMapping and configMap after panel.commit or after the wizard's Finish.
 */
package com.privetec.irlinkLite.gui.local;

import static com.privetec.irlinkLite.gui.local.MainFrameTest.waitFor;
import static com.privetec.irlinkLite.gui.local.RegistrationKeyTest.button;
import static com.privetec.irlinkLite.gui.local.RegistrationKeyTest.showing;
import static com.privetec.irlinkLite.gui.local.dialogs.CommandEditorsTest.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.gui.local.dialogs.CommandEditorsTest;
import com.privetec.irlinkLite.gui.local.dialogs.KeybdEventCommand;
import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.model.actions.CommandModel;
import com.privetec.shared.gui.model.actions.ConfigListModel;
import com.privetec.shared.gui.model.actions.PluginListModel;
import com.privetec.shared.gui.model.actions.PluginModel;
import com.privetec.shared.gui.wizard.Wizard;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.plugin.ApplicationPlugin;
import com.privetec.shared.virtualControl.ConfigProfile;
import com.privetec.shared.virtualControl.KeyMapper;
import com.privetec.shared.virtualControl.KeyMapping;
import com.privetec.shared.virtualControl.command.CommandSuite;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Test 1 creates the first mapping, tests 2 and 3 add key mappers, and test 4 expects the key 0
 * mapper that test 3 committed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActionsManagementPanelTest {

	/**
	 * Plug-in ids compared with pluginID to find groups and commands in both trees.
	 */
	static final long SYSTEM = 1115914446097L, CONFIG_CONTROL = 1116669310171L;
	static Set<File> before;
	static JFrame frame;
	static ActionsManagementPanel panel;
	static ConfigProfile profile;

	@BeforeAll
	static void openPanel() throws Exception {
		// Taken before anything in this class writes files, so close removes only what these tests
		// created.
		before = CommandEditorsTest.files();
		Locale.setDefault(Locale.ENGLISH);
		IRLinkUtilities.loadHeadlessResources();
		HardwareProfile.saveConfiguration("Sample_rc.jar", "irfile_sr.jar");
		HardwareProfile.getHardwareProfile().loadHardwareDrivers();
		HardwareProfile.getHardwareProfile().getInstalledRemoteControl().loadKeyRoles();
		VirtualControl.getVirtualControl().tryToInit("keyMap.xml");
		profile = VirtualControl.getVirtualControl().configProfile;
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.add(panel = new ActionsManagementPanel());
			frame.setSize(900, 700);
			frame.setVisible(true);
		});
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
		CommandEditorsTest.cleanUp(before);
	}

	/**
	 * Matches the tooltip text resolved from the resource bundle and returns the first match;
	 * throws an AssertionError naming the key when no button matches.
	 */
	static JButton tip(String key) {
		for (JButton b : all(panel, JButton.class))
			if (IRLinkUtilities.guiResourceBundle.getString(key).equals(b.getToolTipText()))
				return b;
		throw new AssertionError(key);
	}

	/**
	 * Returns the first tree whose model is an instance of the given class, so each model class
	 * must identify exactly one tree.
	 */
	static JTree tree(Class<?> model) {
		for (JTree t : all(panel, JTree.class))
			if (model.isInstance(t.getModel()))
				return t;
		throw new AssertionError(model);
	}

	/**
	 * Waits until showing finds a Wizard, then looks it up again to return it.
	 */
	static Wizard wizard() throws InterruptedException {
		waitFor(() -> showing(Wizard.class) != null);
		return showing(Wizard.class);
	}

	@Test
	@Order(1)
	void theWizardAppliesTheNewKeyMappingOnFinishOnly() throws Exception {
		// no key is mapped yet, so showing the panel opens the wizard
		SwingUtilities.invokeLater(() -> panel.setModel(null));
		Wizard wizard = wizard();
		assertEquals(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.title"), wizard.getTitle());
		assertFalse(button(wizard.getContentPane(), "app.shared.gui.wizard.back").isEnabled());
		assertTrue(profile.keyMapping.isEmpty());

		// Next must leave the profile's mapping empty; only Finish applies it.
		SwingUtilities.invokeAndWait(button(wizard.getContentPane(), "app.shared.gui.wizard.next")::doClick);
		// the report is shown; the auto-configuration ran on a copy of the profile
		assertTrue(all(wizard.getContentPane(), MultiLineLabel.class).stream().anyMatch(l -> l.isShowing()
				&& l.getText().equals(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.about2.text"))));
		assertTrue(button(wizard.getContentPane(), "app.shared.gui.wizard.back").isEnabled());
		assertTrue(profile.keyMapping.isEmpty());

		SwingUtilities.invokeAndWait(button(wizard.getContentPane(), "app.shared.gui.wizard.finish")::doClick);
		waitFor(() -> !wizard.isShowing());
		// The empty invokeAndWait lets the event-thread work queued by closing the wizard run
		// before the profile is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(profile.keyMapping.isEmpty());
		assertTrue(profile.configMap.containsKey(3));

		// cancelled, the wizard leaves the mapping as it was
		KeyMapping applied = profile.keyMapping;
		SwingUtilities.invokeLater(tip("app.gui.actions.wizard.tooltip")::doClick);
		Wizard again = wizard();
		SwingUtilities.invokeAndWait(button(again.getContentPane(), "app.shared.gui.wizard.cancel")::doClick);
		waitFor(() -> !again.isShowing());
		SwingUtilities.invokeAndWait(() -> {});
		assertSame(applied, profile.keyMapping);
	}

	/** Selects the command of the given plug-in and alias in the available list and adds it. */
	static void add(long pluginId, int alias) throws Exception {
		// Every command matching both id and alias gets selected in turn, so the last match wins,
		// and the add button is clicked even when nothing matched.
		SwingUtilities.invokeAndWait(() -> {
			JTree available = tree(PluginListModel.class);
			PluginListModel model = (PluginListModel) available.getModel();
			for (PluginModel group : model)
				for (CommandModel command : group)
					if (group.pluginID == pluginId && command.commandBean.pluginID == pluginId
							&& command.commandBean.commandAliasCode == alias)
						available.setSelectionPath(new TreePath(new Object[] { model, group, command }));
			tip("app.gui.actions.addaction.tooltip").doClick();
		});
	}

	static void remove(CommandModel command) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTree suite = tree(ConfigListModel.class);
			suite.setSelectionPath(((ConfigListModel) suite.getModel()).getPathToRoot(command));
			tip("app.gui.actions.removeaction.tooltip").doClick();
		});
	}

	/**
	 * Searches only the top level of the config tree; in the following test, id 0 is the single
	 * node used for every mode.
	 */
	static PluginListModel configNode(int configId) {
		for (PluginListModel config : (ConfigListModel) tree(ConfigListModel.class).getModel())
			if (config.configId == configId)
				return config;
		throw new AssertionError(configId);
	}

	@Test
	@Order(2)
	void commandsAreAddedAndRemovedInTheKeysSuiteForEveryModeOrPerMode() throws Exception {
		int play = 16;
		// Key 16 starts unmapped, so the panel builds a fresh suite for it.
		assertNull(profile.keyMapping.getKeyMapper(play));
		SwingUtilities.invokeAndWait(() -> panel.rcView.selectKey(play));
		ConfigListModel configs = (ConfigListModel) tree(ConfigListModel.class).getModel();
		// With no mapping, the suite tree has one node, config 0, which holds the command for
		// every mode.
		assertEquals(1, configs.getChildCount(configs));
		PluginListModel every = configNode(0);

		add(SYSTEM, 1);
		add(CONFIG_CONTROL, 3);
		// the timer goes to the front of the suite, into the leading group of its plug-in
		add(SYSTEM, 3);
		// Two groups: the System group holds the alias 3 command first and then alias 1, and the
		// config-control group comes after it.
		assertEquals(2, every.size());
		PluginModel system = every.getFirstChild();
		assertEquals(SYSTEM, system.pluginID);
		assertEquals(3, system.get(0).commandBean.commandAliasCode);
		assertEquals(1, system.get(1).commandBean.commandAliasCode);
		assertEquals(CONFIG_CONTROL, every.getLastChild().pluginID);
		PluginModel availableSystem = ((PluginListModel) tree(PluginListModel.class).getModel()).getFirstChild();
		// The added command must be a bean separate from the ones offered in the available list,
		// so that editing it leaves the offer unchanged.
		for (CommandModel offered : availableSystem)
			assertNotSame(offered.commandBean, system.get(1).commandBean);

		remove(system.get(1));
		assertEquals(1, system.size());
		// the last command of a group takes the group with it
		remove(system.get(0));
		assertEquals(1, every.size());
		assertEquals(CONFIG_CONTROL, every.getFirstChild().pluginID);

		// Only commit writes the panel's suite into profile.keyMapping; after the removals one
		// command is left, alias 3 of the config-control plug-in.
		SwingUtilities.invokeAndWait(panel::commit);
		KeyMapper mapper = profile.keyMapping.getKeyMapper(play);
		assertFalse(mapper.isMultipleConfig());
		assertEquals(1, mapper.getCommandSuite(0).getCommandSuiteSize());
		assertEquals(3, mapper.getCommandSuite(0).getCommandBean(0).commandAliasCode);

		// per mode: a node for each config, the current one selected, each with its own suite
		SwingUtilities.invokeAndWait(() -> {
			for (JCheckBox box : all(panel, JCheckBox.class))
				if (box.getText().equals(IRLinkUtilities.guiResourceBundle.getString("app.gui.actions.ineverymodeownaction.text")))
					box.doClick();
		});
		configs = (ConfigListModel) tree(ConfigListModel.class).getModel();
		// Per mode, the tree has one node for each entry of configMap.
		assertEquals(profile.configMap.size(), configs.getChildCount(configs));
		int current = profile.currentConfigID;
		assertSame(configNode(current), tree(ConfigListModel.class).getSelectionPath().getLastPathComponent());
		// The command goes only into the current config's node, because that node is the one
		// selected.
		add(SYSTEM, 1);
		SwingUtilities.invokeAndWait(panel::commit);
		// The mapper fetched before the switch is checked here, so commit must update that same
		// KeyMapper object rather than replace it.
		assertTrue(mapper.isMultipleConfig());
		for (int configId : profile.configMap.keySet()) {
			CommandSuite suite = mapper.getCommandSuite(configId);
			// Expected result: one command in the current config's suite and an empty suite in
			// every other config.
			assertEquals(configId == current ? 1 : 0, suite.getCommandSuiteSize());
		}
		assertEquals(1, mapper.getCommandSuite(current).getCommandBean(0).commandAliasCode);
	}

	/** The path of the System plug-in's "Launch program" that a plug-in's group offers. */
	static String launchPath(PluginModel group) {
		// Returns the string parameter of the first queued command of the first matching command;
		// throws with the group's id when the group offers none.
		for (CommandModel command : group)
			if (command.commandBean.pluginID == SYSTEM && command.commandBean.commandAliasCode == 2)
				return command.commandBean.getCommmandsQueue()[0].commandStringParam;
		throw new AssertionError(group.pluginID);
	}

	@Test
	@Order(3)
	void aKeystrokeKeepsItsModifierAndLaunchProgramKeepsEachPluginsPath() throws Exception {
		Windows.initialize();
		int vol = 7, power = 0;
		// choosing keys in turn must not add the editor's listeners again
		for (int key : new int[] { vol, power, vol, power })
			SwingUtilities.invokeAndWait(() -> panel.rcView.selectKey(key));
		add(SYSTEM, 1);
		// The first keystroke editor in the panel; it must be showing after the add.
		KeybdEventCommand keys = all(panel, KeybdEventCommand.class).get(0);
		assertTrue(keys.isShowing());
		// a modifier pressed after the key toggles its box and keeps the key
		for (int code : new int[] { KeyEvent.VK_F5, KeyEvent.VK_SHIFT })
			SwingUtilities.invokeAndWait(() -> keys.dispatchEvent(
					new KeyEvent(keys, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
		SwingUtilities.invokeAndWait(panel::commit);
		CommandSuite suite = profile.keyMapping.getKeyMapper(power).getCommandSuite(0);
		// The committed value is the F5 code with 0x800 OR'd in, so the later modifier press added
		// a flag without replacing the key.
		assertEquals(0x800 | KeyEvent.VK_F5, suite.getCommandBean(0).getCommmandsQueue()[0].commandIntParam);

		// a player with a path offers "Launch program" with it; the System plug-in's own stays empty
		ApplicationPlugin player = VirtualControl.getPluginById(VirtualControl.getVirtualControl().pluginList, 1200000000001L);
		player.setInstallPath("/opt/player");
		// built-in plug-ins first, then the others, each part by name
		List<ApplicationPlugin> plugins = VirtualControl.getVirtualControl().pluginList;
		// byName copies the order after sorting; the final check requires that showing the full
		// list leaves the shared plugin list in that order.
		plugins.sort(Comparator.comparing(p -> p.getName().toLowerCase()));
		List<ApplicationPlugin> byName = new ArrayList<ApplicationPlugin>(plugins);
		SwingUtilities.invokeAndWait(() -> {
			for (JCheckBox box : all(panel, JCheckBox.class))
				if (box.getText().equals(IRLinkUtilities.guiResourceBundle.getString("app.gui.actions.showfullpluginlist.text")))
					box.doClick();
		});
		// Only the System group and the player's group are checked; other groups are ignored.
		for (PluginModel group : (PluginListModel) tree(PluginListModel.class).getModel())
			if (group.pluginID == SYSTEM || group.pluginID == player.getUniqueId())
				assertEquals(group.pluginID == SYSTEM ? "" : "/opt/player", launchPath(group));
		assertEquals(byName, plugins);
	}

	@Test
	@Order(4)
	void theWizardShownAgainKeepsItsChoicesAndFinishAppliesThem() throws Exception {
		assertNotNull(profile.keyMapping.getKeyMapper(0));
		SwingUtilities.invokeLater(tip("app.gui.actions.wizard.tooltip")::doClick);
		Wizard wizard = wizard();
		// a file picked in Browse and then cancelled leaves the player's path as it was
		SwingUtilities.invokeLater(button(wizard.getContentPane(), "app.gui.wizard.pluginselection.browse.text")::doClick);
		JFileChooser[] chooser = new JFileChooser[1];
		// The one-element array lets the lambda store the chooser that it finds in any showing
		// dialog.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog d)
					for (JFileChooser c : all(d.getContentPane(), JFileChooser.class))
						chooser[0] = c;
			return chooser[0] != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			chooser[0].setSelectedFile(new File(chooser[0].getCurrentDirectory(), "player"));
			chooser[0].cancelSelection();
		});
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("/opt/player", VirtualControl.getPluginById(VirtualControl.getVirtualControl().pluginList, 1200000000001L).getInstallPath());
		JCheckBox keep = all(wizard.getContentPane(), JCheckBox.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			keep.doClick();
			button(wizard.getContentPane(), "app.shared.gui.wizard.next").doClick();
			button(wizard.getContentPane(), "app.shared.gui.wizard.back").doClick();
		});
		// The box was selected when the wizard opened; the click cleared it, and Next followed by
		// Back must not select it again.
		assertFalse(keep.isSelected());
		for (JComboBox<?> plugins : all(wizard.getContentPane(), JComboBox.class))
			assertEquals(1, plugins.getItemCount());
		SwingUtilities.invokeAndWait(button(wizard.getContentPane(), "app.shared.gui.wizard.next")::doClick);
		SwingUtilities.invokeAndWait(button(wizard.getContentPane(), "app.shared.gui.wizard.finish")::doClick);
		waitFor(() -> !wizard.isShowing());
		SwingUtilities.invokeAndWait(() -> {});
		// keys are bound by their roles again, the hand-made one is gone
		assertNull(profile.keyMapping.getKeyMapper(0));
		assertNotNull(profile.keyMapping.getKeyMapper(18));
	}
}
