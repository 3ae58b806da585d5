/*
 * Loads the built plugin jars and checks their ids, alias codes, command beans, paths, media
 * schemes and icons. It then builds jars in a temporary folder to check that a Main-Class naming a
 * test plugin class is honoured, and that a jar with a non-numeric Module-Id is reported in a
 * dialog and left out. Last, it applies a plugin to a profile and checks that its beans are bound
 * to keys by role in the current config only.
 */
package com.privetec.shared.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.plugin.SessionPlugin;
import com.privetec.shared.hardware.remoteControl.RemoteControl;
import com.privetec.shared.virtualControl.ConfigProfile;
import com.privetec.shared.virtualControl.KeyMapper;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.command.CommandSuite;

import java.awt.Dialog;
import java.awt.Window;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerTest {

	/** a plugin class of its own, named by a jar's Main-Class */
	public static class OwnPlugin extends SessionPlugin {
		public OwnPlugin(JarFile file) throws Exception{
			super(file);
		}

		String sessionTags(){
			// Joins the session fields read from the manifest with spaces, so a single string
			// comparison checks all five.
			return restartApp+" "+commonCmd+" "+supportDirectoryPlaying+" "+activationParam+" "+fullScreenCmd;
		}
	}

	@TempDir
	Path tmp;

	private static List<ApplicationPlugin> load(String dir) throws Exception{
		// A new manager is made for every load, so no list carries over between calls.
		return new com.privetec.irlinkLite.plugin.PluginManager().loadPluginList(dir);
	}

	private static ApplicationPlugin byId(List<ApplicationPlugin> list, long id){
		// A linear search by unique id that returns null when no plugin matches.
		for(ApplicationPlugin p:list)
			if(p.getUniqueId()==id) return p;
		return null;
	}

	/** copies a built plugin jar under another name with one manifest attribute changed */
	private void copyJar(String from, String to, String attr, String value) throws Exception{
		JarFile in=new JarFile("../plugins/"+from);
		// The manifest is copied with one main attribute set, and JarOutputStream writes it as the
		// first entry.
		Manifest mf=new Manifest(in.getManifest());
		mf.getMainAttributes().putValue(attr, value);
		JarOutputStream out=new JarOutputStream(new FileOutputStream(tmp.resolve(to).toFile()), mf);
		for(Enumeration<JarEntry> en=in.entries();en.hasMoreElements();){
			JarEntry e=en.nextElement();
			// META-INF entries are skipped because the new manifest is already written, and
			// copying the old one would add a second entry with the same name.
			if(e.getName().startsWith("META-INF/")) continue;
			// New entries are made from the name alone, so their sizes and compression are worked
			// out again on writing.
			out.putNextEntry(new JarEntry(e.getName()));
			in.getInputStream(e).transferTo(out);
		}
		out.close();
		in.close();
	}

	@Test
	void loadsTheBuiltPluginsWithTheirBeans() throws Exception{
		List<ApplicationPlugin> list=load("../plugins");
		// The plugins folder holds four jars that load.
		assertEquals(4, list.size());
		ApplicationPlugin sys=byId(list, 1115914446097L);
		assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 13, 14, 15, 23, 24, 26}, sys.getProvidedCommandAliasCodeList());
		// Alias 14's bean runs command 10 with -5 as its first step, and the bean records the
		// plugin id and alias code it came from.
		CommandInfo volume=sys.getCommandBean(14).getCommmandsQueue()[0];
		assertEquals(10, volume.commandCode);
		assertEquals(-5L, volume.commandIntParam);
		assertEquals(1115914446097L, sys.getCommandBean(14).pluginID);
		assertEquals(14, sys.getCommandBean(14).commandAliasCode);
		assertEquals("Volume down", sys.getCommandAliasNameByAliasCode(14));
		assertArrayEquals(new int[]{1, 2, 3}, byId(list, 1116669310171L).getProvidedCommandAliasCodeList());
		ApplicationPlugin osd=byId(list, 1121357622769L);
		assertArrayEquals(new int[]{1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12}, osd.getProvidedCommandAliasCodeList());
		// the file chooser's "back to the previous folder"
		assertEquals(80, osd.getCommandBean(12).getCommmandsQueue()[0].commandCode);
		assertEquals(54, osd.getCommandBean(5).getCommmandsQueue()[0].commandCode);
		assertEquals(112L, osd.getCommandBean(11).getCommmandsQueue()[0].commandIntParam);
		// Alias 5 is applied by the plugin itself, while alias 1 is not.
		assertTrue(osd.isCommandSelfApplied(5));
		assertFalse(osd.isCommandSelfApplied(1));
		ApplicationPlugin player=byId(list, 1200000000001L);
		assertTrue(player instanceof SessionPlugin);
		assertEquals("/usr/bin/vlc", player.getTypicalInstallPath());
		// The install path stays null until one is set, even though a typical path is known.
		assertNull(player.getInstallPath());
		assertFalse(player.isMediaSchemeSupported(1));
		// The player supports media schemes 2 to 6 but not 1, and the system plugin does not
		// support scheme 2.
		for(int mode=2;mode<=6;mode++)
			assertTrue(player.isMediaSchemeSupported(mode));
		assertFalse(sys.isMediaSchemeSupported(2));
		for(ApplicationPlugin p:list)
			assertEquals(16, p.getIcon().getIconWidth(), p.getName());
	}

	@Test
	void ownMainClassLoadsTheJarAndABadModuleIdIsReportedAndSkipped() throws Exception{
		copyJar("mediaPlayer_pm.jar", "own_pm.jar", "Main-Class", OwnPlugin.class.getName());
		// A Module-Id of "12x" is not a number, so that jar cannot be loaded.
		copyJar("system_pm.jar", "bad_pm.jar", "Module-Id", "12x");
		final AtomicInteger reports=new AtomicInteger();
		// Each showing dialog is counted and closed, so the bad jar's error report yields a count
		// of 1 without blocking the load.
		Timer closer=new Timer(100, e->{
			for(Window w:Window.getWindows())
				if(w instanceof Dialog&&w.isShowing()){
					reports.incrementAndGet();
					w.dispose();
				}
		});
		closer.start();
		List<ApplicationPlugin> list=load(tmp.toString());
		closer.stop();
		assertEquals(1, list.size());
		assertEquals(1, reports.get());
		OwnPlugin own=(OwnPlugin)list.get(0);
		assertEquals(1200000000001L, own.getUniqueId());
		// In order: restartApp false, commonCmd --one-instance, supportDirectoryPlaying true,
		// activationParam path=vlc, fullScreenCmd --fullscreen.
		assertEquals("false --one-instance true path=vlc --fullscreen", own.sessionTags());
		assertEquals("Play/Pause", own.getCommandAliasNameByAliasCode(1));
	}

	@Test
	void applyPluginBindsBeansByRoleIntoTheCurrentConfigOnly() throws Exception{
		ApplicationPlugin player=byId(load("../plugins"), 1200000000001L);
		RemoteControl rc=new RemoteControl(){
			@Override
			public int getKeyForRole(int role){
				// Role 24 is key 7, role 34 is key 9, and every other role has no key.
				return role==24?7:role==34?9:-1;
			}
		};
		ConfigProfile profile=new ConfigProfile();
		KeyMapper okMapper=new KeyMapper(true);
		CommandSuite other=new CommandSuite();
		okMapper.updateCommandSuite(2, other);
		// Config 3 on key 7 already holds the player's alias 7 bean and config 2 holds another
		// suite, so the test shows which one is replaced and which one is kept.
		CommandSuite old=new CommandSuite();
		old.addCommandBean(player.getCommandBean(7));
		okMapper.updateCommandSuite(3, old);
		okMapper.setMultipleConfig(false);
		profile.keyMapping.updateKeyMapping(7, okMapper);
		// Config 3 becomes current, the only config that applyPlugin fills.
		profile.switchConfig(3);
		PluginManager.applyPlugin(player, profile, rc, 2);
		// The existing mapper for key 7 is kept and switched to multiple configs; config 2 is
		// untouched and config 3 now holds only a copy of alias 1.
		assertSame(okMapper, profile.keyMapping.getKeyMapper(7));
		assertTrue(okMapper.isMultipleConfig());
		assertSame(other, okMapper.getCommandSuite(2));
		CommandSuite ok=okMapper.getCommandSuite(3);
		assertEquals(1, ok.getCommandSuiteSize());
		assertEquals(1, ok.getCommandBean(0).commandAliasCode);
		assertNotSame(player.getCommandBean(1), ok.getCommandBean(0));
		// Key 9 had no mapper, so a new multiple-config one is made with alias 2 in config 3 and
		// nothing in config 2.
		KeyMapper stop=profile.keyMapping.getKeyMapper(9);
		assertTrue(stop.isMultipleConfig());
		assertEquals(2, stop.getCommandSuite(3).getCommandBean(0).commandAliasCode);
		assertNull(stop.getCommandSuite(2));
		// Only keys 7 and 9 are mapped, so no other role was bound.
		assertEquals(2, profile.keyMapping.getKeySet().size());
	}
}
