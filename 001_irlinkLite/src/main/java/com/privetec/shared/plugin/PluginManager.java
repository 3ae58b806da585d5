/*
 * Loads application plug-ins from *_pm.jar files and binds their command beans to a remote's keys.
 * loadPluginList opens each jar, reads its id from the manifest through ApplicationPlugin, then
 * initPlugin parses plugin.xml with this object as the SAX handler. startElement and endElement
 * write straight into currentPlugin. A bean's fields are kept between its start tag, its command
 * tags and its end tag, so one manager must parse one descriptor at a time. applyPlugin is static
 * and uses only the plugin, profile and remote it is given.
 */
package com.privetec.shared.plugin;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.hardware.remoteControl.RemoteControl;
import com.privetec.shared.virtualControl.ConfigProfile;
import com.privetec.shared.virtualControl.KeyMapper;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.command.CommandSuite;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the plugin descriptor (plugin.xml inside a *_pm.jar) with SAX into the plugin being
 * initialised:
 * <pre>
 * &lt;plugin name=".." icon="entry.png" typicalPath=".."&gt;
 *   &lt;mediaScheme id="2"/&gt;
 *   &lt;bean pluginID=".." alias="1" name=".." selfApplied="true" role="24"&gt;
 *     &lt;command code="1" int="32" string="path=vlc"/&gt;
 *   &lt;/bean&gt;
 * &lt;/plugin&gt;
 * </pre>
 */
public class PluginManager extends DefaultHandler {

	private static final String DESCRIPTOR="plugin.xml";

	protected ApplicationPlugin currentPlugin;
	protected XMLReader xmlReader;
	/**
	 * The jar being parsed, needed to read the icon entry it names.
	 */
	private JarFile currentJar;
	private long beanPluginId;
	private int beanAlias;
	/**
	 * Filled by the command elements of the current bean; startElement starts a fresh list for
	 * each bean.
	 */
	private List<CommandInfo> beanCommands;

	public PluginManager(){
		xmlReader=IRLinkUtilities.getSAXparser();
	}

	public void initPlugin(JarFile jar, ApplicationPlugin plugin) throws Exception{
		currentPlugin=plugin;
		currentJar=jar;
		// The reader is shared, so the handler is set again for every parse.
		xmlReader.setContentHandler(this);
		InputStream in=jar.getInputStream(jar.getEntry(DESCRIPTOR));
		try{
			xmlReader.parse(new InputSource(in));
		}finally{
			in.close();
		}
	}

	public List<ApplicationPlugin> loadPluginList(String searchDirectory) throws Exception{
		List<ApplicationPlugin> list=new ArrayList<ApplicationPlugin>();
		for(String name:new File(searchDirectory).list()){
			if(!name.endsWith("_pm.jar")) continue;
			JarFile jar=new JarFile(new File(searchDirectory,name));
			// The constructor reads Module-Id from the manifest; the descriptor fills in the rest.
			ApplicationPlugin plugin=new ApplicationPlugin(jar);
			initPlugin(jar, plugin);
			list.add(plugin);
		}
		return list;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
		if(qName.equals("plugin")){
			currentPlugin.name=attributes.getValue("name");
			currentPlugin.typicalInstallPath=attributes.getValue("typicalPath");
			// The icon is an entry of the same jar. Any failure to read it is wrapped in a
			// SAXException, which stops the parse with the entry name as message.
			String icon=attributes.getValue("icon");
			if(null!=icon){
				try{
					InputStream in=currentJar.getInputStream(currentJar.getEntry(icon));
					try{
						currentPlugin.icon=new ImageIcon(ImageIO.read(in));
					}finally{
						in.close();
					}
				}catch(Exception ex){
					throw new SAXException(icon, ex);
				}
			}
		}else if(qName.equals("mediaScheme")){
			currentPlugin.mediaSchemes.add(Integer.valueOf(attributes.getValue("id")));
		}else if(qName.equals("bean")){
			beanPluginId=Long.parseLong(attributes.getValue("pluginID"));
			beanAlias=Integer.parseInt(attributes.getValue("alias"));
			beanCommands=new ArrayList<CommandInfo>();
			currentPlugin.commandNames.put(beanAlias, attributes.getValue("name"));
			// Boolean.valueOf gives false for a missing or non-"true" attribute.
			if(Boolean.valueOf(attributes.getValue("selfApplied")))
				currentPlugin.selfAppliedCommands.add(beanAlias);
			// The role is optional; only beans with a role are bound by applyPlugin.
			if(null!=attributes.getValue("role"))
				currentPlugin.commandRoles.put(beanAlias, Integer.valueOf(attributes.getValue("role")));
		}else if(qName.equals("command")){
			// A command without an int attribute gets 0.
			String intParam=attributes.getValue("int");
			beanCommands.add(new CommandInfo(Integer.parseInt(attributes.getValue("code")),
					null==intParam?0L:Long.parseLong(intParam), attributes.getValue("string")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException{
		// The bean is built at its end tag, once all its commands are read. A later bean with the
		// same alias replaces the earlier one.
		if(qName.equals("bean"))
			currentPlugin.commandBeans.put(beanAlias,
					new CommandBean(beanPluginId, beanAlias, beanCommands.toArray(new CommandInfo[beanCommands.size()])));
	}

	/**
	 * Binds every bean of the plugin that names a key role to the remote's key with that role, in
	 * the profile's current config. The key's mapper becomes multi-config, and the beans replace
	 * that config's suite.
	 */
	public static void applyPlugin(ApplicationPlugin plugin, ConfigProfile profile, RemoteControl rc, int mode){
		int config=profile.currentConfigID;
		// One suite per key for this call. If aliases 1 and 2 both have role 24 and key 7 has that
		// role, alias 1 creates key 7's suite and alias 2 adds to the same suite, in ascending
		// alias order.
		Map<Integer,CommandSuite> suites=new HashMap<Integer,CommandSuite>();
		for(int alias:plugin.getProvidedCommandAliasCodeList()){
			Integer role=plugin.commandRoles.get(alias);
			if(null==role) continue;
			// -1 means the remote has no key with this role, so the bean is skipped.
			int key=rc.getKeyForRole(role);
			if(key==-1) continue;
			CommandSuite suite=suites.get(key);
			if(null==suite){
				KeyMapper mapper=profile.keyMapping.getKeyMapper(key);
				if(null==mapper){
					mapper=new KeyMapper(true);
					profile.keyMapping.updateKeyMapping(key, mapper);
				}
				mapper.setMultipleConfig(true);
				suite=new CommandSuite();
				// A new empty suite is put in for the current config, so beans from an earlier
				// call for this key and config are not kept.
				mapper.updateCommandSuite(config, suite);
				suites.put(key, suite);
			}
			// getCommandBean hands out a clone, so the suite cannot change the plugin's own bean.
			suite.addCommandBean(plugin.getCommandBean(alias));
		}
	}
}
