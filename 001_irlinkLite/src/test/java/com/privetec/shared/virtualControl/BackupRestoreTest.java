/*
 * Backs up every setting to one file, overwrites the key map, user settings and hardware files,
 * restores from the backup, and checks that each file is byte for byte as before. It also clones a
 * profile and changes the clone at every level to check that the original's names, beans, mappers,
 * key set and local settings stay as they were. After each test the three files and
 * registry.properties are deleted.
 */
package com.privetec.shared.virtualControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.command.CommandSuite;
import com.privetec.shared.virtualControl.config.SettingsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupRestoreTest {
	/**
	 * The files are, in order, the key map in the working folder, the current user's settings and
	 * hardware.xml in the all-users folder.
	 */
	private final File[] files = {new File("keyMap.xml"), new File(SettingsManager.getCurrentUserSettingsFilename()),
			new File(SettingsManager.getAllUsersAppData(), "hardware.xml")};

	@AfterEach
	void cleanUp() {
		for (File f : files)
			f.delete();
		new File(SettingsManager.getAllUsersAppData(), "registry.properties").delete();
	}

	private static ConfigProfile sampleProfile() {
		ConfigProfile p = new ConfigProfile();
		// The config name holds & and <, so it has to be escaped in the saved XML.
		p.configMap.put(2, new ConfigDetails("Видео & <co>"));
		p.configMap.get(2).relatedPluginId = 77L;
		CommandSuite suite = new CommandSuite();
		// The command's string parameter holds a double quote, which also has to survive saving.
		suite.addCommandBean(new CommandBean(1115914446097L, 5, new CommandInfo[] {new CommandInfo(8, 4L, "a\"b")}));
		KeyMapper mapper = new KeyMapper(true);
		mapper.updateCommandSuite(2, suite);
		p.keyMapping.updateKeyMapping(5, mapper);
		p.keyMapping.updateKeyMapping(6, new KeyMapper(false));
		p.localSettings = new HashMap<String, String>();
		p.localSettings.put("locale", "en");
		return p;
	}

	@Test
	void restoreWritesBackWhatTheBackupHeld(@TempDir Path dir) throws Exception {
		VirtualControl vc = VirtualControl.getVirtualControl();
		vc.configProfile = sampleProfile();
		// The all-users folder is created first, since writing hardware.xml needs it.
		files[2].getParentFile().mkdirs();
		Files.writeString(files[2].toPath(), "<hardware rc=\"x_rc.jar\">\n</hardware>\n");
		File backup = dir.resolve("all.xml").toFile();
		VirtualControl.backupAllSettingToFile(backup);
		String[] saved = new String[files.length];
		// After the backup all three files exist; their text is kept as the reference and then
		// replaced, so the restore must rewrite every one.
		for (int i = 0; i < files.length; i++) {
			saved[i] = Files.readString(files[i].toPath());
			Files.writeString(files[i].toPath(), "changed");
		}
		VirtualControl.restoreAllSettings(backup);
		for (int i = 0; i < files.length; i++)
			assertEquals(saved[i], Files.readString(files[i].toPath()));
		// The key map holds the config name escaped, and the user settings hold the locale.
		assertTrue(saved[0].contains("Видео &amp; &lt;co&gt;") && saved[1].contains("locale"));
	}

	@Test
	void clonesShareNothingMutable() {
		ConfigProfile p = sampleProfile();
		ConfigProfile c = p.clone();
		CommandBean bean = c.keyMapping.getKeyMapper(5).getCommandSuite(2).getCommandBean(0);
		// A clone of the bean taken after the profile clone must not share its command array with
		// the bean.
		CommandBean beanCopy = bean.clone();
		beanCopy.getCommmandsQueue()[0].commandIntParam = 9L;
		bean.getCommmandsQueue()[0].commandIntParam = 1L;
		c.configMap.get(2).configName = "x";
		c.keyMapping.getKeyMapper(5).setMultipleConfig(false);
		c.keyMapping.getKeyMapper(5).removeConfig(2);
		c.keyMapping.getKeySet().remove(6);
		c.localSettings.put("locale", "ru");
		// beanCopy keeps 9 after the bean is set to 1, so the two beans' commands are separate
		// objects.
		assertEquals(9L, beanCopy.getCommmandsQueue()[0].commandIntParam);
		assertEquals(4L, p.keyMapping.getKeyMapper(5).getCommandSuite(2).getCommandBean(0).getCommmandsQueue()[0].commandIntParam);
		assertEquals("Видео & <co>", p.configMap.get(2).configName);
		// Key 6's mapper was removed from the clone's key set only, so the original still has it.
		assertTrue(p.keyMapping.getKeyMapper(5).isMultipleConfig() && p.keyMapping.getKeyMapper(6) != null);
		assertNull(c.keyMapping.getKeyMapper(6));
		assertEquals("en", p.localSettings.get("locale"));
	}
}
