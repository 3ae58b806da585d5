/*
 * Checks that each command editor shows the values of a bound bean in its controls and writes
 * changes back to the command code and parameter the command reads. edit clones a plug-in's
 * template bean, presets its parameters, binds it, runs the control change and commits, returning
 * the first CommandInfo. The public helpers are shared with the other GUI tests: all searches
 * component trees, and files with cleanUp delete whatever a test created in the working folder or
 * under the home folder.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.plugin.PluginManager;
import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.plugin.ApplicationPlugin;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

public class CommandEditorsTest {

	/**
	 * Depth-first over the whole tree. Matching is by exact class, so subclasses of type are
	 * skipped, and results follow getComponents order at each level.
	 */
	public static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (child.getClass() == type)
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** The working folder's files and everything under user.home. */
	public static Set<File> files() throws IOException {
		// Takes only the direct entries of the working folder, but every depth under the home
		// folder.
		Set<File> files = new HashSet<File>(Arrays.asList(new File(".").getCanonicalFile().listFiles()));
		try (Stream<Path> home = Files.walk(Paths.get(System.getProperty("user.home")))) {
			home.forEach(p -> files.add(p.toFile()));
		}
		return files;
	}

	public static void cleanUp(Set<File> before) throws IOException {
		List<File> added = new ArrayList<File>(files());
		added.removeAll(before);
		// Longest paths first, so files inside a new folder are deleted before the folder itself;
		// File.delete does not remove a folder that still has contents.
		added.sort((a, b) -> b.getPath().length() - a.getPath().length());
		for (File f : added)
			f.delete();
	}

	/** Binds a copy of the plug-in's bean with the given parameters, edits it and commits it. */
	static CommandInfo edit(CommandDetails editor, CommandBean pluginBean, long intParam, String stringParam, Runnable change) {
		// The clone leaves the plug-in's template bean unchanged from one edit to the next.
		CommandBean bean = pluginBean.clone();
		bean.getCommmandsQueue()[0].commandIntParam = intParam;
		bean.getCommmandsQueue()[0].commandStringParam = stringParam;
		editor.setCommandBean(bean);
		change.run();
		editor.commitCommandBean();
		return bean.getCommmandsQueue()[0];
	}

	@Test
	void editorsStoreTheirValuesWhereTheCommandsReadThem() throws Exception {
		Set<File> before = files();
		try {
			Locale.setDefault(new Locale("en"));
			IRLinkUtilities.loadHeadlessResources();
			HardwareProfile.saveConfiguration("Sample_rc.jar", "irfile_sr.jar");
			assertTrue(HardwareProfile.getHardwareProfile().loadHardwareDrivers());
			VirtualControl vc = VirtualControl.getVirtualControl();
			vc.tryToInit("keyMap.xml");
			// the full plug-in base, as the actions panel loads it
			vc.pluginList = new PluginManager().loadPluginList("../plugins");
			ApplicationPlugin system = VirtualControl.getPluginById(vc.pluginList, 1115914446097L);
			ApplicationPlugin configControl = VirtualControl.getPluginById(vc.pluginList, 1116669310171L);

			SleepCommand sleep = new SleepCommand();
			CommandInfo info = edit(sleep, system.getCommandBean(4), 300, null, () -> {
				// The spinner must show the preset 300 before it is changed to 2500.
				assertEquals(300, all(sleep, JSpinner.class).get(0).getValue());
				all(sleep, JSpinner.class).get(0).setValue(2500);
			});
			assertEquals(7, info.commandCode);
			assertEquals(2500, info.commandIntParam);

			LaunchAppCommand launch = new LaunchAppCommand();
			info = edit(launch, system.getCommandBean(2), 0, "/old/player", () -> {
				JTextField path = all(launch, JTextField.class).get(0);
				assertEquals("/old/player", path.getText());
				path.setText("/usr/bin/xterm");
			});
			assertEquals(5, info.commandCode);
			assertEquals("/usr/bin/xterm", info.commandStringParam);

			// keypad order from the top left: 7 8 9 4 5 6 1 2 3
			MouseMotionCommand mouse = new MouseMotionCommand();
			// Preset 3 selects index 8, the bottom-right key in the order above, and the middle
			// key 5 at index 4 is disabled. Clicking index 0, key 7, commits 7.
			info = edit(mouse, system.getCommandBean(5), 3, null, () -> {
				List<JToggleButton> keys = all(mouse, JToggleButton.class);
				assertTrue(keys.get(8).isSelected());
				assertFalse(keys.get(4).isEnabled());
				keys.get(0).doClick();
			});
			assertEquals(8, info.commandCode);
			assertEquals(7, info.commandIntParam);

			SwitchToConfigCommand switchTo = new SwitchToConfigCommand();
			info = edit(switchTo, configControl.getCommandBean(1), 5, null, () -> {
				JComboBox configs = all(switchTo, JComboBox.class).get(0);
				assertEquals(vc.configProfile.configMap.size(), configs.getItemCount());
				// The combo holds config ids as Integers, one per config, and the preset 5 is
				// selected.
				assertEquals(5, configs.getSelectedItem());
				configs.setSelectedItem(4);
			});
			assertEquals(2, info.commandCode);
			assertEquals(4, info.commandIntParam);

			// the stored configs head the list in their cycle order, the others follow by id
			CyclicallySwitchConfig cycle = new CyclicallySwitchConfig();
			// With "5 3" preset, boxes 0 and 1 are configs 5 and 3 and are checked, while box 3 is
			// config 2 and is unchecked. Clicking it adds 2 after the stored ones, giving "5 3 2".
			info = edit(cycle, configControl.getCommandBean(2), 0, "5 3", () -> {
				List<JCheckBox> boxes = all(cycle, JCheckBox.class);
				assertEquals(vc.configProfile.configMap.size(), boxes.size());
				assertEquals(vc.configProfile.configMap.get(5).configName, boxes.get(0).getText());
				assertTrue(boxes.get(0).isSelected() && boxes.get(1).isSelected() && !boxes.get(3).isSelected());
				assertEquals(vc.configProfile.configMap.get(2).configName, boxes.get(3).getText());
				boxes.get(3).doClick();
			});
			assertEquals(3, info.commandCode);
			assertEquals("5 3 2", info.commandStringParam);
		} finally {
			cleanUp(before);
		}
	}
}
