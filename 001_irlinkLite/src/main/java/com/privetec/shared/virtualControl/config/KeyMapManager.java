/*
 * Turns a ConfigProfile into keyMap.xml and back. saveConfiguration builds the whole document in a
 * StringBuilder and escapes string values through IRLinkUtilities.encodeXMLString.
 * loadConfiguration parses with SAX into new maps and attaches them to the profile only after the
 * whole file has been read. A handler that carries state tracks the enclosing key, suite and bean.
 * The nesting keyMap, config, keyMapping, key, suite, bean, command written here is the nesting
 * the loader expects.
 */
package com.privetec.shared.virtualControl.config;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.virtualControl.ConfigDetails;
import com.privetec.shared.virtualControl.ConfigProfile;
import com.privetec.shared.virtualControl.KeyMapper;
import com.privetec.shared.virtualControl.KeyMapping;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.command.CommandSuite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes the configurations and the key mapping of a profile (keyMap.xml).
 */
public class KeyMapManager {

	public static void saveConfiguration(String fileName, ConfigProfile profile) throws Exception {
		StringBuilder sb = new StringBuilder(8192);
		// The current and default config ids go on the root element; the loader reads both back as
		// ints.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<keyMap currentConfig=\"").append(profile.currentConfigID)
			.append("\" defaultConfig=\"").append(profile.defaultConfigId).append("\">\n");
		for (Map.Entry<Integer, ConfigDetails> entry : profile.configMap.entrySet()) {
			ConfigDetails d = entry.getValue();
			sb.append("\t<config id=\"").append(entry.getKey()).append('"');
			// attribute omits null values, and SAX returns null for a missing attribute, so null
			// names and paths come back as null.
			attribute(sb, "name", d.configName);
			attribute(sb, "filepath", d.relatedFilepath);
			sb.append(" pluginId=\"").append(d.relatedPluginId).append("\"/>\n");
		}//for
		sb.append("\t<keyMapping targetRemoteId=\"").append(profile.keyMapping.targetRemoteControlId).append("\">\n");
		for (Integer key : profile.keyMapping.getKeySet()) {
			KeyMapper mapper = profile.keyMapping.getKeyMapper(key);
			// The flag is written as "true" or "false" and read back with Boolean.parseBoolean.
			sb.append("\t\t<key id=\"").append(key).append("\" multiConfig=\"").append(mapper.isMultipleConfig()).append("\">\n");
			// Every stored suite is written under its raw config id, including suites of the kind
			// the current flag does not select, so flipping the flag later still finds them.
			for (Map.Entry<Integer, CommandSuite> entry : mapper.getCommandSuites().entrySet()) {
				CommandSuite suite = entry.getValue();
				sb.append("\t\t\t<suite config=\"").append(entry.getKey()).append("\">\n");
				for (int i = 0; i < suite.getCommandSuiteSize(); i++) {
					CommandBean bean = suite.getCommandBean(i);
					sb.append("\t\t\t\t<bean pluginID=\"").append(bean.pluginID).append("\" aliasCode=\"")
						.append(bean.commandAliasCode).append("\">\n");
					for (CommandInfo info : bean.getCommmandsQueue()) {
						sb.append("\t\t\t\t\t<command code=\"").append(info.commandCode).append("\" int=\"")
							.append(info.commandIntParam).append('"');
						attribute(sb, "string", info.commandStringParam);
						sb.append("/>\n");
					}//for
					sb.append("\t\t\t\t</bean>\n");
				}//for
				sb.append("\t\t\t</suite>\n");
			}//for
			sb.append("\t\t</key>\n");
		}//for
		sb.append("\t</keyMapping>\n</keyMap>\n");
		// The file is written in one call after the whole document has been built, so an exception
		// while building leaves the old file as it is.
		Files.write(new File(fileName).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}//saveConfiguration

	/**
	 * Adds a space, the name and the escaped value in quotes; a null value adds nothing.
	 */
	private static void attribute(StringBuilder sb, String name, String value) {
		if (value != null)
			sb.append(' ').append(name).append("=\"").append(IRLinkUtilities.encodeXMLString(value)).append('"');
	}//attribute

	/**
	 * Replaces the profile's configurations, key mapping and current/default config with the
	 * file's.
	 */
	public static void loadConfiguration(String fileName, final ConfigProfile profile) throws Exception {
		// Results collect into local maps and replace the profile's maps only after parse returns.
		// If parsing throws, the profile keeps its old configs and mapping, though the current and
		// default ids may already have been set from the root.
		final Map<Integer, ConfigDetails> configMap = new LinkedHashMap<Integer, ConfigDetails>();
		final KeyMapping keyMapping = new KeyMapping();
		XMLReader r = IRLinkUtilities.getSAXparser();
		r.setContentHandler(new DefaultHandler() {
			// State carried between callbacks: the enclosing key's mapper and the enclosing suite.
			private KeyMapper mapper;
			private CommandSuite suite;
			private long pluginID;
			private int aliasCode;
			// Reused for every bean; toArray at the bean's end copies it, so clearing it for the
			// next bean does not change beans already built.
			private List<CommandInfo> queue = new ArrayList<CommandInfo>();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes a) {
				// A missing numeric attribute makes parseInt or parseLong throw, which aborts the
				// load.
				if (qName.equals("keyMap")) {
					profile.currentConfigID = Integer.parseInt(a.getValue("currentConfig"));
					profile.defaultConfigId = Integer.parseInt(a.getValue("defaultConfig"));
				}else if (qName.equals("config")) {
					ConfigDetails d = new ConfigDetails(a.getValue("name"));
					d.relatedFilepath = a.getValue("filepath");
					d.relatedPluginId = Long.parseLong(a.getValue("pluginId"));
					configMap.put(Integer.valueOf(a.getValue("id")), d);
				}else if (qName.equals("keyMapping")) {
					keyMapping.targetRemoteControlId = Long.parseLong(a.getValue("targetRemoteId"));
				}else if (qName.equals("key")) {
					// Registers the mapper at once, so the suites that follow are added to the
					// stored mapper.
					mapper = new KeyMapper(Boolean.parseBoolean(a.getValue("multiConfig")));
					keyMapping.updateKeyMapping(Integer.parseInt(a.getValue("id")), mapper);
				}else if (qName.equals("suite")) {
					suite = new CommandSuite();
					// Suites go straight into the raw map under their file id, skipping
					// updateCommandSuite, which would store every suite of a single-config key
					// under 0.
					mapper.getCommandSuites().put(Integer.valueOf(a.getValue("config")), suite);
				}else if (qName.equals("bean")) {
					pluginID = Long.parseLong(a.getValue("pluginID"));
					aliasCode = Integer.parseInt(a.getValue("aliasCode"));
					// Starts a fresh queue for this bean's commands.
					queue.clear();
				}else if (qName.equals("command")) {
					// The string attribute may be absent, which gives null.
					queue.add(new CommandInfo(Integer.parseInt(a.getValue("code")), Long.parseLong(a.getValue("int")),
							a.getValue("string")));
				}//if
			}//startElement

			@Override
			public void endElement(String uri, String localName, String qName) {
				// The bean is built only when its element closes, once all its commands have been
				// read.
				if (qName.equals("bean"))
					suite.addCommandBean(new CommandBean(pluginID, aliasCode, queue.toArray(new CommandInfo[queue.size()])));
			}//endElement
		});
		r.parse(new InputSource(new File(fileName).toURI().toString()));
		// Profile fields that do not come from the file, such as localSettings, are left as they
		// are.
		profile.configMap = configMap;
		profile.keyMapping = keyMapping;
	}//loadConfiguration
}
