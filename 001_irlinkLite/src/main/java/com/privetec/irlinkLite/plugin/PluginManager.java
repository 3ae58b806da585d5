/*
 * Builds default remote-key configurations for a profile and loads plugin jars from a directory.
 * doAutoConfig binds each supplied SessionPlugin to a fixed configuration index through
 * applyPlugin. Outside add mode, it then maps each role the installed remote has a key for to a
 * cloned command bean taken from one of two plugins looked up by id. Those beans are written
 * through applyCommandBean, which fills only empty command suites, so the first bean stored for a
 * key and configuration stays unless the suite is cleared. loadPluginList builds ApplicationPlugin
 * objects from jar manifests, while startElement fills extra SessionPlugin fields from the plugin
 * XML through SAX callbacks on currentPlugin.
 */
package com.privetec.irlinkLite.plugin;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.remoteControl.RemoteControl;
import com.privetec.shared.plugin.ApplicationPlugin;
import com.privetec.shared.virtualControl.ConfigDetails;
import com.privetec.shared.virtualControl.ConfigProfile;
import com.privetec.shared.virtualControl.KeyMapper;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandSuite;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class contains all application plugin logic, like
 * plugin list parsing and plugin bean deserialization logic.
 *
 */
public class PluginManager extends com.privetec.shared.plugin.PluginManager{


	/**
	 * Generate and apply default configurations
	 * 
	 * */
	public static void doAutoConfig( ConfigProfile config,
			SessionPlugin audioPlugin,
			SessionPlugin videoPlugin,
			SessionPlugin dvdPlugin,
			SessionPlugin photoPlugin,
			SessionPlugin other,
			//true - for add config mode,
			//false - for autosetup mode
			boolean addMode){
		VirtualControl vc=null;
		RemoteControl hardw=null;

		// In autosetup mode the profile is reset to blank configurations first; in add mode the
		// existing mappings stay, and only the plugins below are applied.
		if(!addMode) VirtualControl.getVirtualControl().createBlankConfiguration(config);
		// Each plugin goes to a fixed configuration index: audio 3, video 2, DVD 5, photo 4, other
		// 6. A null plugin leaves its configuration unchanged.
		if(audioPlugin!=null)
			applyPlugin(config, audioPlugin, 3);
		if(videoPlugin!=null)
			applyPlugin(config, videoPlugin, 2);
		if(dvdPlugin!=null)
			applyPlugin(config, dvdPlugin, 5);
		if(photoPlugin!=null)
			applyPlugin(config, photoPlugin, 4);
		if(other!=null)
			applyPlugin(config, other, 6);

		vc=VirtualControl.getVirtualControl();	
		// The first group of key bindings takes its beans from the plugin with this id, and each
		// bean is cloned before it is stored.
		ApplicationPlugin pluginVirtualBind=VirtualControl.getPluginById(vc.pluginList,1115914446097L);

		hardw=HardwareProfile.getHardwareProfile().getInstalledRemoteControl();

		if(!addMode){
			// A role whose key is -1 is skipped. Each block of this kind replaces any mapper the
			// key had with a new one, then adds one cloned bean to every configuration in
			// configMap, so all configurations share that single instance.
			if(hardw.getKeyForRole(11)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(23).clone();
				KeyMapper kme2=new KeyMapper(false);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(11),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}
			// Roles 2 to 5 and 7 to 10 all use bean 5, with commandIntParam set to the role minus
			// one: role 2 gives 1 and role 10 gives 9. Role 6 is handled separately with bean 6.
			if(hardw.getKeyForRole(2)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(5).clone();
				beanCmd.getCommmandsQueue()[0].commandIntParam=1L;
				KeyMapper kme2=new KeyMapper(true);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(2),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}
			if(hardw.getKeyForRole(3)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(5).clone();
				beanCmd.getCommmandsQueue()[0].commandIntParam=2L;
				KeyMapper kme2=new KeyMapper(true);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(3),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}
			if(hardw.getKeyForRole(4)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(5).clone();
				beanCmd.getCommmandsQueue()[0].commandIntParam=3L;
				KeyMapper kme2=new KeyMapper(true);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(4),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}
			if(hardw.getKeyForRole(5)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(5).clone();
				beanCmd.getCommmandsQueue()[0].commandIntParam=4L;
				KeyMapper kme2=new KeyMapper(true);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(5),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}
			if(hardw.getKeyForRole(7)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(5).clone();
				beanCmd.getCommmandsQueue()[0].commandIntParam=6L;
				KeyMapper kme2=new KeyMapper(true);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(7),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}
			if(hardw.getKeyForRole(8)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(5).clone();
				beanCmd.getCommmandsQueue()[0].commandIntParam=7L;
				KeyMapper kme2=new KeyMapper(true);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(8),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}
			if(hardw.getKeyForRole(9)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(5).clone();
				beanCmd.getCommmandsQueue()[0].commandIntParam=8L;
				KeyMapper kme2=new KeyMapper(true);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(9),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}
			if(hardw.getKeyForRole(10)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(5).clone();
				beanCmd.getCommmandsQueue()[0].commandIntParam=9L;
				KeyMapper kme2=new KeyMapper(true);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(10),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}
			if(hardw.getKeyForRole(6)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(6).clone();
				KeyMapper kme2=new KeyMapper(true);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(6),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}

			//reuse an existing mapper of the key, if any; configuration 4 is skipped
			if(hardw.getKeyForRole(37)!=-1){
				// Configuration 1 also gets this bean here, but it is replaced further down by the
				// role 37 block that clears configuration 1.
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(15).clone();
				// Because the mapper may already hold suites, applyCommandBean leaves any
				// configuration whose suite is non-empty as it was.
				KeyMapper mp=config.keyMapping.getKeyMapper(hardw.getKeyForRole(37));
				if(null==mp){
					mp=new KeyMapper(false);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(37),mp);
				}
				for(Integer mdi:config.configMap.keySet()){
					if(mdi.equals(4)) continue;
					applyCommandBean(beanCmd, mp, mdi);
				}
			}

			if(hardw.getKeyForRole(38)!=-1){
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(14).clone();
				KeyMapper mp=config.keyMapping.getKeyMapper(hardw.getKeyForRole(38));
				if(null==mp){
					mp=new KeyMapper(false);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(38),mp);
				}
				for(Integer mdi:config.configMap.keySet()){
					if(mdi.equals(4)) continue;
					applyCommandBean(beanCmd, mp, mdi);
				}
			}

			if(hardw.getKeyForRole(39)!=-1){		
				CommandBean beanCmd=pluginVirtualBind.getCommandBean(13).clone();
				// Unlike roles 37 and 38, any mapper the key already had is replaced.
				KeyMapper kme2=new KeyMapper(false);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(39),kme2);
				for(Integer mdi:config.configMap.keySet())
					applyCommandBean(beanCmd, kme2, mdi);
			}

			//commands of the second plugin, applied to configuration 1 only
			ApplicationPlugin plg=VirtualControl.getPluginById(vc.pluginList,1121357622769L);

			if(hardw.getKeyForRole(34)!=-1){
				// An existing mapper is reused, so if the key's configuration 1 suite is already
				// filled this bean is not added; a new mapper is made only when the key has none.
				CommandBean applyBean=plg.getCommandBean(2).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(34));
				if(null==kme){
					kme=new KeyMapper(true);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(34),kme);
				}
				applyCommandBean(applyBean, kme, 1);
			}

			if(hardw.getKeyForRole(33)!=-1){
				CommandBean applyBean=plg.getCommandBean(1).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(33));
				if(null==kme){
					kme=new KeyMapper(true);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(33),kme);
				}
				applyCommandBean(applyBean, kme, 1);
			}

			if(hardw.getKeyForRole(36)!=-1){
				CommandBean applyBean=plg.getCommandBean(8).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(36));
				if(null==kme){
					kme=new KeyMapper(true);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(36),kme);
				}
				applyCommandBean(applyBean, kme, 1);
			}

			if(hardw.getKeyForRole(35)!=-1){
				CommandBean applyBean=plg.getCommandBean(7).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(35));
				if(null==kme){
					kme=new KeyMapper(true);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(35),kme);
				}
				applyCommandBean(applyBean, kme, 1);
			}

			if(hardw.getKeyForRole(41)!=-1){
				CommandBean applyBean=plg.getCommandBean(9).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(41));
				if(null==kme){
					kme=new KeyMapper(true);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(41),kme);
				}
				applyCommandBean(applyBean, kme, 1);
			}

			if(hardw.getKeyForRole(40)!=-1){
				CommandBean applyBean=plg.getCommandBean(10).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(40));
				if(null==kme){
					kme=new KeyMapper(true);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(40),kme);
				}
				applyCommandBean(applyBean, kme, 1);
			}

			if(hardw.getKeyForRole(24)!=-1){
				CommandBean applyBean=plg.getCommandBean(3).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(24));
				if(null==kme){
					kme=new KeyMapper(true);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(24),kme);
				}
				applyCommandBean(applyBean, kme, 1);
			}

			//these mappers were created above; replace their configuration 1 commands
			if(hardw.getKeyForRole(37)!=-1){
				CommandBean applyBean=plg.getCommandBean(3).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(37));
				// Clearing is needed because applyCommandBean adds nothing to a non-empty suite,
				// and configuration 1 got bean 15 for role 37 or bean 14 for role 38 above.
				// Configuration 1 must exist in the mapper for getCommandSuite to return a suite
				// here. Role 37 ends up with bean 3, the same bean as role 24.
				kme.getCommandSuite(1).clear();
				applyCommandBean(applyBean, kme, 1);
			}

			if(hardw.getKeyForRole(38)!=-1){
				CommandBean applyBean=plg.getCommandBean(11).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(38));
				kme.getCommandSuite(1).clear();
				applyCommandBean(applyBean, kme, 1);
			}

			if(hardw.getKeyForRole(31)!=-1){
				CommandBean applyBean=plg.getCommandBean(4).clone();
				KeyMapper kme=config.keyMapping.getKeyMapper(hardw.getKeyForRole(31));
				if(null==kme){
					kme=new KeyMapper(true);
					config.keyMapping.updateKeyMapping(hardw.getKeyForRole(31),kme);
				}
				applyCommandBean(applyBean, kme, 1);
			}

			if(hardw.getKeyForRole(15)!=-1){
				CommandBean applyBean=plg.getCommandBean(5).clone();
				// A fresh mapper replaces any earlier one for this key, so the key keeps only this
				// configuration 1 bean.
				KeyMapper kme=new KeyMapper(false);
				config.keyMapping.updateKeyMapping(hardw.getKeyForRole(15),kme);
				applyCommandBean(applyBean, kme, 1);
			}
		}
	}

	/**
	 * Switches the profile to modeIndex and applies the plugin through the inherited overload. It
	 * then puts back the configuration name read before that call, whatever the call set it to,
	 * and records the plugin's install path and id on the configuration. modeIndex must be a key
	 * of configMap, or reading configName throws NullPointerException.
	 */
	protected static void applyPlugin(ConfigProfile activeConfig, SessionPlugin plugin, Integer modeIndex){
		ConfigDetails det=activeConfig.configMap.get(modeIndex);
		activeConfig.switchConfig(modeIndex);
		String cfgName=det.configName;
		applyPlugin(plugin, activeConfig, HardwareProfile.getHardwareProfile().getInstalledRemoteControl(), 2);
		det.configName=cfgName;
		det.relatedFilepath=plugin.getInstallPath();
		det.relatedPluginId=plugin.getUniqueId();
	}

	/**
	 * Assigns bean to the KeyMapper on configuration index mdi
	 * 
	 * @param applyBean bean to apply
	 * @param kme KeyMapper which is target for assign procedure
	 * @param mdi configuration index
	 * 
	 * */
	public static void applyCommandBean(CommandBean applyBean, KeyMapper kme, Integer mdi){
		// The bean is written only into a missing or empty suite; if the suite already holds a
		// bean the call does nothing, so earlier assignments win. A new suite is stored back with
		// updateCommandSuite.
		CommandSuite csu=kme.getCommandSuite(mdi);

		if(null==csu) csu=new CommandSuite();
		if(0==csu.getCommandSuiteSize()){
			csu.addCommandBean(applyBean);
			kme.updateCommandSuite(mdi,csu);
		}
	}

	@Override
	public List<ApplicationPlugin> loadPluginList(String searchDirectory)throws Exception{
		// A null filter makes the two-argument overload load every matching jar.
		return loadPluginList(searchDirectory, null);
	}

	/**
	 * Parses list of the jars and instantiates the list of the ApplicationPlugin objects
	 * corresponding to the contents of the directory
	 * 
	 * @param searchDirectory system string path
	 * @return list of ApplicationPlugin's
	 */
	public List loadPluginList(String searchDirectory,List<Long> affectedPluginFilters)throws Exception{
		// SAX events from xmlReader are routed to this object's startElement, which fills
		// SessionPlugin fields.
		xmlReader.setContentHandler(this);
		List qe=new ArrayList();
		File directory=new File(searchDirectory);
		// list returns null when searchDirectory is not a readable directory, and the loop then
		// throws NullPointerException.
		String lst[]=directory.list();
		File currentFile=null;
		JarFile currentFileAsJar=null;

		for(String cpItem:lst){
			if(!cpItem.endsWith("_pm.jar")) continue;
			currentFile=new File(searchDirectory,cpItem);
			// Opening the jar is outside the try, so an unreadable jar ends the whole scan with
			// its exception, while errors inside the try skip only that jar.
			currentFileAsJar=new JarFile(currentFile);
			Manifest mnf=currentFileAsJar.getManifest();
			try{
				// A missing or non-numeric Module-Id throws NumberFormatException, and a jar
				// without a manifest throws NullPointerException; either way the jar is reported
				// and skipped.
				long checkModuleId=Long.parseLong(mnf.getMainAttributes().getValue("Module-Id"));
				if(null==affectedPluginFilters||affectedPluginFilters.contains(checkModuleId)){
					ApplicationPlugin pluginToLoad=null;
					// Without Main-Class the jar gets a plain SessionPlugin. With it, the named
					// class is loaded from the jar by its own URLClassLoader and built with the
					// first public constructor, which must accept the JarFile. getConstructors has
					// no defined order, so the choice is fixed only when there is one public
					// constructor.
					if(null==mnf.getMainAttributes().getValue("Main-Class")){
						//come with a basic plugin behavior
						pluginToLoad=new SessionPlugin(currentFileAsJar);
					}else{
						URL jarToLoadUrl=currentFile.toURL();
						ClassLoader cl=new URLClassLoader(new URL[]{jarToLoadUrl});
						Class cb=cl.loadClass(mnf.getMainAttributes().getValue("Main-Class"));
						pluginToLoad=(ApplicationPlugin)cb.getConstructors()[0].newInstance(currentFileAsJar);
					}
					// initPlugin runs before the plugin is added, so a plugin that throws there is
					// left out of the result.
					initPlugin(currentFileAsJar, pluginToLoad);
					qe.add(pluginToLoad);
				}
			}catch(Exception ex){
				// After the report the loop goes on with the next directory entry.
				ExceptionReport.ShowExceptionReport(ex);
			}
		}

		return qe;
	}

	@Override
	public void startElement(String uri, String localName,String qName, Attributes attributes) throws SAXException {
		// For these elements currentPlugin is cast to SessionPlugin, so they assume the plugin
		// being parsed is one. A restart element with no value attribute gives false, since
		// Boolean.valueOf(null) is false.
		if(qName.equals("restart")){
			((SessionPlugin)currentPlugin).restartApp=Boolean.valueOf(attributes.getValue("value"));
		}else if(qName.equals("commonCmd")){
			((SessionPlugin)currentPlugin).commonCmd=attributes.getValue("cmd");
		}else if(qName.equals("playDir")){
			// Directory playing is on only when mode is present and not 1: mode 2 turns it on, a
			// missing mode or mode 1 turns it off, and a non-numeric mode throws
			// NumberFormatException.
			if(null==attributes.getValue("mode")){
				((SessionPlugin)currentPlugin).supportDirectoryPlaying=false;
			}else if(Integer.parseInt(attributes.getValue("mode"))==1){
				((SessionPlugin)currentPlugin).supportDirectoryPlaying=false;
			}else{
				((SessionPlugin)currentPlugin).supportDirectoryPlaying=true;
			}
		}else if(qName.equals("activationParam")){
			((SessionPlugin)currentPlugin).activationParam=attributes.getValue("value");
		}else if(qName.equals("fullScreen")){
			((SessionPlugin)currentPlugin).fullScreenCmd=attributes.getValue("cmd");
		}else super.startElement(uri,localName,qName,attributes);
	}
}
