/*
 * Checks that a first start with no key map creates default configs and settings, and that what is
 * then saved reads back on a second start and saves again as identical text. It also checks that
 * auto-configuration with the sample remote binds commands to keys by their roles, either as one
 * suite for every config or as one suite per config. After each test both key map files, the user
 * settings and registry.properties are deleted.
 */
package com.privetec.shared.virtualControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.remoteControl.EditableRemoteControl;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.command.CommandSuite;
import com.privetec.shared.virtualControl.config.KeyMapManager;
import com.privetec.shared.virtualControl.config.SettingsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartupKeyMapTest {
	@AfterEach
	void cleanUp() {
		new File("keyMap.xml").delete();
		new File("keyMap2.xml").delete();
		new File(SettingsManager.getCurrentUserSettingsFilename()).delete();
		new File(SettingsManager.getAllUsersAppData(), "registry.properties").delete();
	}

	@Test
	void secondStartReadsBackWhatTheFirstSaved() throws Exception {
		Locale.setDefault(new Locale("en"));
		IRLinkUtilities.loadHeadlessResources();
		EditableRemoteControl rc = new EditableRemoteControl();
		// A blank remote is installed first, so the new key map is bound to its id.
		HardwareProfile.getHardwareProfile().installRemoteControl(rc);
		VirtualControl vc = VirtualControl.getVirtualControl();
		// With no keyMap.xml present, init builds defaults: configs 1 to 6 and local settings that
		// include audioFilter.
		vc.tryToInit("keyMap.xml");
		assertEquals("[1, 2, 3, 4, 5, 6]", vc.configProfile.configMap.keySet().toString());
		assertEquals(rc.getUniqueId(), vc.configProfile.keyMapping.targetRemoteControlId);
		assertTrue(vc.configProfile.localSettings.containsKey("audioFilter"));

		vc.configProfile.configMap.get(2).relatedFilepath = "/opt/player";
		vc.configProfile.configMap.get(2).relatedPluginId = 42L;
		KeyMapper mapper = new KeyMapper(true);
		// Configs 2 and 3 of key 7 each get two beans; the first command's text holds a quote, an
		// ampersand and angle brackets, the second's is null and the third's is empty.
		for (int config = 2; config <= 3; config++) {
			CommandSuite suite = new CommandSuite();
			suite.addCommandBean(new CommandBean(1115914446097L, 2, new CommandInfo[] {
					new CommandInfo(5, config, "/bin/echo \"a&b\" <x>"), new CommandInfo(7, 250L, null)}));
			suite.addCommandBean(new CommandBean(1116669310171L, 1, new CommandInfo[] {new CommandInfo(2, 4L, "")}));
			mapper.updateCommandSuite(config, suite);
		}
		vc.configProfile.keyMapping.updateKeyMapping(7, mapper);
		vc.configProfile.keyMapping.updateKeyMapping(9, new KeyMapper(false));
		vc.configProfile.localSettings.put("playSounds", "true");
		vc.saveAll();
		// The text written by the first save is the reference for the round trip.
		String first = Files.readString(new File("keyMap.xml").toPath());

		// A new empty profile ensures everything checked afterwards came from the file.
		vc.configProfile = new ConfigProfile();
		vc.tryToInit("keyMap.xml");
		KeyMapManager.saveConfiguration("keyMap2.xml", vc.configProfile);
		// Saving what was read back must give the very same text, so nothing was lost or changed
		// in between.
		assertEquals(first, Files.readString(new File("keyMap2.xml").toPath()));
		CommandInfo[] queue = vc.configProfile.keyMapping.getKeyMapper(7).getCommandSuite(3).getCommandBean(0).getCommmandsQueue();
		assertEquals("/bin/echo \"a&b\" <x>", queue[0].commandStringParam);
		// A null string parameter stays null and does not become an empty string.
		assertNull(queue[1].commandStringParam);
		assertEquals("true", vc.configProfile.localSettings.get("playSounds"));
		// The path was set on config 2 only, so config 3's stays null.
		assertNull(vc.configProfile.configMap.get(3).relatedFilepath);
	}

	@Test
	void autoConfigurationBindsTheKeysByRole() throws Exception {
		Locale.setDefault(new Locale("en"));
		IRLinkUtilities.loadHeadlessResources();
		// The sample remote gives roles that map to real keys.
		EditableRemoteControl rc = new EditableRemoteControl("../remoteControl/Sample_rc.jar");
		HardwareProfile.getHardwareProfile().installRemoteControl(rc);
		VirtualControl vc = VirtualControl.getVirtualControl();
		vc.tryToInit("keyMap.xml");
		vc.doAutoConfig(rc, false);
		assertTrue(new File("keyMap.xml").isFile());
		KeyMapping mapping = vc.configProfile.keyMapping;
		// every-mode keys reach their one suite from any config; per-mode keys hold one per config
		assertEquals(54, firstCode(mapping.getKeyMapper(rc.getKeyForRole(15)), 3));
		// The key for role 39 runs command 11 first in config 5.
		assertEquals(11, firstCode(mapping.getKeyMapper(rc.getKeyForRole(39)), 5));
		KeyMapper digit1 = mapping.getKeyMapper(rc.getKeyForRole(2));
		// Digit 1 (role 2) runs command 8 with 1 as its number in config 2.
		assertEquals(8, firstCode(digit1, 2));
		assertEquals(1L, digit1.getCommandSuite(2).getCommandBean(0).getCommmandsQueue()[0].commandIntParam);
		KeyMapper volumeUp = mapping.getKeyMapper(rc.getKeyForRole(37));
		// Volume up holds a single bean from that plugin in config 1, and command 1 comes first in
		// config 3.
		assertEquals(1121357622769L, volumeUp.getCommandSuite(1).getCommandBean(0).pluginID);
		assertEquals(1, volumeUp.getCommandSuite(1).getCommandSuiteSize());
		assertEquals(1, firstCode(volumeUp, 3));
	}

	private static int firstCode(KeyMapper mapper, int config) {
		// Returns the first command code of the first bean in that config's suite; it fails if the
		// config has no suite or no bean.
		return mapper.getCommandSuite(config).getCommandBean(0).getCommmandsQueue()[0].commandCode;
	}
}
