package com.privetec.shared.plugin;

import com.privetec.shared.virtualControl.command.CommandBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;

import javax.swing.Icon;

/**
 * A plugin read from a *_pm.jar: its id comes from the manifest, the rest from the descriptor
 * that PluginManager parses into it.
 */
public class ApplicationPlugin {

	protected long uniqueId;
	protected String name;
	protected Icon icon;
	protected String typicalInstallPath;
	protected String installPath;
	protected Set<Integer> mediaSchemes=new HashSet<Integer>();
	protected Map<Integer,CommandBean> commandBeans=new TreeMap<Integer,CommandBean>();
	protected Map<Integer,String> commandNames=new HashMap<Integer,String>();
	protected Set<Integer> selfAppliedCommands=new HashSet<Integer>();
	/** alias code -> key role the bean is bound to by PluginManager.applyPlugin */
	protected Map<Integer,Integer> commandRoles=new HashMap<Integer,Integer>();

	public ApplicationPlugin(JarFile file) throws Exception{
		uniqueId=Long.parseLong(file.getManifest().getMainAttributes().getValue("Module-Id"));
	}

	public long getUniqueId(){
		return uniqueId;
	}

	public String getName(){
		return name;
	}

	public Icon getIcon(){
		return icon;
	}

	public String getTypicalInstallPath(){
		return typicalInstallPath;
	}

	public String getInstallPath(){
		return installPath;
	}

	public void setInstallPath(String installPath){
		this.installPath=installPath;
	}

	public boolean isMediaSchemeSupported(int scheme){
		return mediaSchemes.contains(scheme);
	}

	/** A copy: callers may change it, the plugin's own command stays as its descriptor defines it. */
	public CommandBean getCommandBean(int commandAliasCode){
		CommandBean bean=commandBeans.get(commandAliasCode);
		return bean==null?null:bean.clone();
	}

	public String getCommandAliasNameByAliasCode(int commandAliasCode){
		return commandNames.get(commandAliasCode);
	}

	public boolean isCommandSelfApplied(int commandAliasCode){
		return selfAppliedCommands.contains(commandAliasCode);
	}

	public int[] getProvidedCommandAliasCodeList(){
		int[] codes=new int[commandBeans.size()];
		int i=0;
		for(Integer code:commandBeans.keySet())
			codes[i++]=code;
		return codes;
	}

	@Override
	public boolean equals(Object o){
		return (o instanceof ApplicationPlugin)&&((ApplicationPlugin)o).uniqueId==uniqueId;
	}

	@Override
	public int hashCode(){
		return Long.hashCode(uniqueId);
	}
}
