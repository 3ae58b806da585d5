/*
 * Drives the media-centre side of the remote-control application. The single VirtualControl
 * instance builds the default configurations (main menu, video, audio, images, DVD, TV/FM), finds
 * session plugins and their install paths, and turns remote commands into on-screen-display
 * screens and player launches. processCommand is the hub: OSD screens, the OSDRequestProcessor
 * that parses XML requests arriving through SocketGate, and the process-death monitor all route
 * back into it. The shared state is activeConfigHistoryStack, whose top is the scheme now in use,
 * plus the cached file-chooser model and the per-scheme folder-history stacks. initOSD and
 * processCommand rely on configProfile and pluginList, which tryToInit loads.
 */
package com.privetec.irlinkLite.virtualControl;

import com.privetec.irlinkLite.CommandCode;
import com.privetec.irlinkLite.gui.ActionID;
import com.privetec.irlinkLite.gui.models.FileChooserModel;
import com.privetec.irlinkLite.gui.models.FileChooserReplyModel;
import com.privetec.irlinkLite.gui.models.MainMenuModel;
import com.privetec.irlinkLite.gui.models.OsdInitModel;
import com.privetec.irlinkLite.gui.osd.OsdManager;
import com.privetec.irlinkLite.gui.remote.SerialisableModel;
import com.privetec.irlinkLite.gui.remote.SocketGate;
import com.privetec.irlinkLite.gui.remote.TargetModule;
import com.privetec.irlinkLite.plugin.PluginManager;
import com.privetec.irlinkLite.plugin.SessionPlugin;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.processing.ModelAware;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.remoteControl.RemoteControl;
import com.privetec.shared.plugin.ApplicationPlugin;
import com.privetec.shared.virtualControl.ConfigDetails;
import com.privetec.shared.virtualControl.ConfigProfile;
import com.privetec.shared.virtualControl.VirtualControlBase;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.config.KeyMapManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Singleton controller. It is also a Comparator that orders remote-control key codes (Integers) by
 * the key role the installed remote reports, and a process-monitor listener whose processDied
 * callback runs when a watched player exits.
 */
public class VirtualControl extends VirtualControlBase implements Windows.ProcessMonitorListener, Comparator {

	/**
	 * Returns the instance created when the class loads.
	 */
	public static VirtualControl getVirtualControl() {
		return virtualControl;
	}//getVirtualControl
	
	/**
	 * Relative path that switchToDvdMode probes under every filesystem root to find a disc to
	 * play.
	 */
	protected static final String DVD_PATH = "video_ts/video_ts.ifo";
	/**
	 * Configuration selected at startup and whenever no scheme is active; 3 is the audio scheme,
	 * as the switch in selectPluginForProfile shows.
	 */
	protected static final Integer DEFAULT_CONFIG = 3;
	
	protected static VirtualControl virtualControl;
	static {
		// Built eagerly, so the SocketGate listener is registered as soon as the class loads.
		virtualControl = new VirtualControl();
	}//static
	
	/**
	 * Null until initOSD runs, yet processCommand dereferences it in most branches.
	 */
	public OsdManager osdManager;
	/**
	 * Stays null if its construction throws in the constructor.
	 */
	private OSDRequestProcessor osdRequestProcessor;
	/**
	 * Maps a media scheme id (2, 3, 4, 5) to a stack of folder paths visited in the file chooser;
	 * OsdManager fills it through loadOSDsettings and stores it through saveOsdSettins.
	 */
	private Map fileChooserFolderHistoryMap;
	/**
	 * Configuration history is used to determine what device application
	 * should be started if user issues command to exit to current configuration.
	 * Entry will be removed when configuration is turned off; removal will fail
	 * silently if there is no such entry.
	 */
	private Stack activeConfigHistoryStack;
	
	/**
	 * Process death monitor is used to detect death of a controlled
	 * process not by user action, but due to some other circumstances,
	 * for example, system error, etc.
	 */
	private Windows.ProcessDeathMonitor processDeathMonitor;
	/**
	 * File chooser model currently in use. It is set when the chooser opens, reused by back
	 * navigation and by help, and cleared when the configuration window opens.
	 */
	private FileChooserModel cachedFileChooserModel;
	/**
	 * Working copy of the current scheme's folder history. Changes reach
	 * fileChooserFolderHistoryMap only through acceptFcHistory, so browsing that ends without a
	 * pick leaves the saved history as it was.
	 */
	private Stack cachedfcFolderHistoryStack;
	/**
	 * Screen id that was visible when help opened, or 0 if the OSD was hidden, so that
	 * OSD_HIDE_HELP can return there.
	 */
	private int helpPrevModuleID;
	
	/**
	 * Private constructor; the only instance is the static one.
	 */
	private VirtualControl() {
		// Capacity 4 with load factor 1 holds the four scheme entries below without rehashing.
		fileChooserFolderHistoryMap = new HashMap(4,1F);
		activeConfigHistoryStack = new Stack();
		activeConfigHistoryStack.ensureCapacity(4);
		processDeathMonitor = new Windows.ProcessDeathMonitor(this);
		// One history stack, built with size 20, for each file-based scheme. TV/FM (6) gets none
		// because the file chooser refuses to open for it.
		fileChooserFolderHistoryMap.put(new Integer(3), new LimitedSizeStack(20));
		fileChooserFolderHistoryMap.put(new Integer(4), new LimitedSizeStack(20));
		fileChooserFolderHistoryMap.put(new Integer(2), new LimitedSizeStack(20));
		fileChooserFolderHistoryMap.put(new Integer(5), new LimitedSizeStack(20));
		// A failure here is only printed, so construction still finishes and the singleton exists.
		try {
			osdRequestProcessor = new OSDRequestProcessor();
			SocketGate.setOnDataListener(osdRequestProcessor);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}//VirtualControl
	
	@Override
	public void saveAll() {
		super.saveAll();
		
		boolean autostart = true;
		String str = configProfile.localSettings.get("irlink_lite_autostart");
		if (str != null)
			autostart = Boolean.valueOf(str).booleanValue();
		Windows.checkStartUp("IRLink", "\"" + System.getProperty("user.dir") + "\\IRLink.Lite.exe\""
				, autostart);
	}//saveAll

	@Override
	public void tryToInit(String keyMapFilename) throws Exception {
		super.tryToInit(keyMapFilename);
		if (!configProfile.localSettings.containsKey("audioFilter")) //simple heuristics to determine if an old config was loaded
			createBlankSettings();
		// Every load starts in the audio configuration, whatever was active when the settings were
		// saved.
		configProfile.defaultConfigId = DEFAULT_CONFIG;
		configProfile.switchConfig(configProfile.defaultConfigId);
		// Collects the plugin id tied to each configuration except the main menu (1) and passes
		// that list to loadPluginList as its second argument.
		List disabledPlugins = new ArrayList();
		for (Iterator it = configProfile.configMap.keySet().iterator(); it.hasNext();) {
			Integer configId = (Integer)it.next();
			ConfigDetails cd = configProfile.configMap.get(configId);
			if (!configId.equals(new Integer(1)))
				disabledPlugins.add(new Long(cd.relatedPluginId));
		}//for
		
		// The plugins folder path is resolved relative to the working directory.
		pluginList = (new PluginManager()).loadPluginList("../plugins", disabledPlugins);//find session plugins
		
		// The second pass resolves each scheme's install path. The saved relatedFilepath, or the
		// plugin's typical path when none is saved, goes to Windows.tryLocateFile, and the result
		// is stored both in the config details and on the plugin.
		for (Iterator it = configProfile.configMap.keySet().iterator(); it.hasNext();) {//read session plugin configs
			Integer configId = (Integer)it.next();
			ConfigDetails cd = configProfile.configMap.get(configId);
			if (!configId.equals(new Integer(1))) {
				SessionPlugin sessionPlugin = (SessionPlugin)getPluginById(pluginList, cd.relatedPluginId);
				if (sessionPlugin == null) {//usually caused by missing plugin
					continue;
				}//if
				String filepath = Windows.tryLocateFile(sessionPlugin.getTypicalInstallPath(), 
						cd.relatedFilepath == null ? sessionPlugin.getTypicalInstallPath() : cd.relatedFilepath
						, false);
				cd.relatedFilepath = filepath;
				sessionPlugin.setInstallPath(filepath);
			}//if
		}//for
	}//tryToInit
	
	/**
	 * A skin name in the settings replaces OsdManager.osdHome; osdCreated later appends that name
	 * to the skins directory.
	 */
	public void initOSD() throws Exception {
		osdManager = new OsdManager();
		if (configProfile.localSettings.containsKey("skin"))
			OsdManager.osdHome = configProfile.localSettings.get("skin").toString();
		boolean osdVisible;
		// The OSD starts visible unless osdVisible is present and not "true": "false" hides it,
		// and an absent key keeps it shown.
		osdVisible = configProfile.localSettings.get("osdVisible") != null 
			&& !Boolean.valueOf(configProfile.localSettings.get("osdVisible")).booleanValue()
			? false:true;
		// The OSD is always created shown; hiding it, when the settings ask for that, happens
		// later.
		OsdManager.createOSD(true);
		if (!osdVisible) {
			//hide OSD after a short delay if user does not want to start in OSD mode
			new Thread() {
				
				@Override
				public void run() {
					try {
						// After three seconds the OSD is hidden through the normal command path,
						// so the hide logic and the config switch run. An interrupt skips the
						// hide.
						Thread.sleep(3000);
						CommandInfo cmdInfo = new CommandInfo(CommandCode.OSD_HIDE_MAIN_MENU);
						processCommand(cmdInfo, false);
					}catch(InterruptedException ie) {
					}//try
				}//run
				
			}.start();
		}//if
		// Restores the saved per-scheme folder histories into the map built in the constructor.
		osdManager.loadOSDsettings(this.fileChooserFolderHistoryMap);
	}//initOSD
	
	@Override
	protected void createBlankSettings() {
		super.createBlankSettings();
		configProfile.localSettings.put("audioFilter", "mp3 wma cda wav ogg aac mp4 wmx wax m3u");
		configProfile.localSettings.put("dvdFilter", "vob ifo");
		configProfile.localSettings.put("videoFilter", "avi mpg mpeg wmv mov mkv");
		configProfile.localSettings.put("photoFilter", "bmp gif jpg jpeg png tif tiff psd");
	}//createBlankSettings
	
	@Override
	public void createBlankConfiguration(ConfigProfile configProfile) {
		// Ids 1 to 6 are the main menu, video, audio, images, DVD and TV/FM, each labelled from a
		// resource string.
		super.createBlankConfiguration(configProfile);
		configProfile.configMap.put(new Integer(1), 
				new ConfigDetails(IRLinkUtilities.getHeadlessResource("app.osd.menu.main.text")));
		configProfile.configMap.put(new Integer(2), 
				new ConfigDetails(IRLinkUtilities.getHeadlessResource("app.osd.menu.video.text")));
		configProfile.configMap.put(new Integer(3), 
				new ConfigDetails(IRLinkUtilities.getHeadlessResource("app.osd.menu.audio.text")));
		configProfile.configMap.put(new Integer(4), 
				new ConfigDetails(IRLinkUtilities.getHeadlessResource("app.osd.menu.img.text")));
		configProfile.configMap.put(new Integer(5), 
				new ConfigDetails(IRLinkUtilities.getHeadlessResource("app.osd.menu.dvd.text")));
		configProfile.configMap.put(new Integer(6), 
				new ConfigDetails(IRLinkUtilities.getHeadlessResource("app.osd.menu.tvfm.text")));
		configProfile.defaultConfigId = DEFAULT_CONFIG;
		configProfile.switchConfig(configProfile.defaultConfigId);
	}//createBlankConfiguration

	/**
	 * Picks the player for a scheme. The first choice is the plugin whose executable name appears
	 * in the registry entry for a typical extension of that scheme. Failing that, it takes the
	 * first plugin that supports the scheme and has an install path, and otherwise returns null.
	 * TV/FM (6) has no extension, so only the second pass applies to it.
	 */
	private SessionPlugin selectPluginForProfile(int mediaBtn) {
		SessionPlugin p = null;
		String queryString = null;
		switch(mediaBtn) {
			case 3 ://audio
				queryString = Windows.getRegistryKeyForExtension(".mp3");
				break;
				
			case 2 ://video
				queryString = Windows.getRegistryKeyForExtension(".avi");
				break;
				
			case 5 ://dvd
				queryString = Windows.getRegistryKeyForExtension(".vob");
				break;
				
			case 4 ://images
				queryString = Windows.getRegistryKeyForExtension(".jpg");
				break;

			default :
				break;
		}//switch
		
		if (queryString != null) {
			String s = queryString.toLowerCase();
			for (Iterator it = pluginList.iterator(); it.hasNext();) {
				ApplicationPlugin applicationPlugin = (ApplicationPlugin)it.next();
				// Plugins with no located install cannot be matched, so they are skipped.
				if (applicationPlugin.getInstallPath() == null)
					continue;
				File file = new File(applicationPlugin.getInstallPath());
				String executableName = file.getName();
				executableName = executableName.toLowerCase();
				// Only a match at a positive index counts. For example, the text
				// "c:/apps/player.exe" %1 (with its leading quote) contains player.exe at index 9.
				int idx = s.indexOf(executableName);
				if (idx > 0) {
					p = (SessionPlugin)applicationPlugin;
					return p;
				}//if
			}//for
		}//if
		
		for (Iterator it = pluginList.iterator(); it.hasNext();) {
			ApplicationPlugin applicationPlugin = (ApplicationPlugin)it.next();
			if (applicationPlugin.isMediaSchemeSupported(mediaBtn) && applicationPlugin.getInstallPath() != null) {
				p = (SessionPlugin)applicationPlugin;
				break;
			}//if
		}//for
		
		return p;
	}//selectPluginForProfile
	
	/**
	 * Reloads every plugin with no exclusion list, chooses one player per scheme, lets
	 * PluginManager bind them into configProfile, then writes keyMap.xml. If plugin loading fails,
	 * the error is reported to the user, but selection still runs on whatever pluginList holds.
	 */
	public void doAutoConfig(RemoteControl rc, boolean overwriteExistingBindings) throws Exception {
		rc.loadKeyRoles();
		SessionPlugin audioSessionPlugin = null;
		SessionPlugin videoSessionPlugin = null;
		SessionPlugin dvdSessionPlugin = null;
		SessionPlugin imgSessionPlugin = null;
		SessionPlugin tvfmSessionPlugin = null;
		try {
			pluginList = (new PluginManager()).loadPluginList("../plugins");//find session plugins
			populateFoundAppsList();
		}catch(Exception ex) {
			ExceptionReport.ShowExceptionReport(ex);
		}//try
		audioSessionPlugin = selectPluginForProfile(3);
		videoSessionPlugin = selectPluginForProfile(2);
		dvdSessionPlugin = selectPluginForProfile(5);
		imgSessionPlugin = selectPluginForProfile(4);
		tvfmSessionPlugin = selectPluginForProfile(6);
		
		PluginManager.doAutoConfig(configProfile, audioSessionPlugin, videoSessionPlugin,
				dvdSessionPlugin, imgSessionPlugin, tvfmSessionPlugin, overwriteExistingBindings);
		KeyMapManager.saveConfiguration("keyMap.xml", configProfile);
	}//doAutoConfig

	/**
	 * Looks up the plugin tied to a configuration; callers treat a null result as no plugin
	 * configured. An id with no configuration entry throws NullPointerException.
	 */
	protected SessionPlugin getPluginForMediaScheme(Integer configID) {
		ConfigDetails details = configProfile.configMap.get(configID);
		return (SessionPlugin)getPluginById(pluginList, details.relatedPluginId);
	}//getPluginForMediaScheme
	
	/**
	 * Errors while destroying the OSD are printed rather than propagated, so shutdown carries on.
	 */
	public void shutDown() {
		try {
			OsdManager.destroyOSD();
		}catch(Exception ex) {
			ex.printStackTrace();
		}//try
	}//shutDown
	
	@Override
	public void configWindowOpened() {
		super.configWindowOpened();
		OsdManager.closeAllLivingOsd();
		processDeathMonitor.stopProcessDeathMonitoring();
		activeConfigHistoryStack.clear();
		cachedFileChooserModel = null;
	}//configWindowOpened
	
	/**
	 * Callback from the death monitor. The monitor is rebuilt first, which drops schemes whose
	 * process handle is gone. If any scheme remains, the topmost one is reopened through
	 * OSD_HIDE_MAIN_MENU with a fresh menu model for it, as if the user had picked it.
	 */
	public void processDied() {
		restartProcessDeathMonitor();
		if (!activeConfigHistoryStack.isEmpty()) {//return to activities that were active before starting current one
			Integer btn = (Integer)activeConfigHistoryStack.peek();
			MainMenuModel mainMenuModel = MainMenuModel.getCleanMainMenuModel(btn.intValue());
			CommandInfo cmdInfo = new CommandInfo(CommandCode.OSD_HIDE_MAIN_MENU);
			processCommand(cmdInfo, false, mainMenuModel);
		}//if
	}//processDied
	
	/**
	 * Rebuilds the monitor from the history stack. Each scheme's plugin supplies its Win32 handle,
	 * and entries whose handle is 0 are removed through the iterator as the stack is walked.
	 * Example: stack [3, 2] with handles 0 and 512 leaves [2] and watches one handle; with no
	 * handles left, monitoring stays off.
	 */
	private void restartProcessDeathMonitor() {
		if (processDeathMonitor.isMonitorRunning())
			processDeathMonitor.stopProcessDeathMonitoring();

		List handleList = new ArrayList(activeConfigHistoryStack.size() + 1);
		for (Iterator it = activeConfigHistoryStack.iterator(); it.hasNext();) {
			Integer i = (Integer)it.next();
			SessionPlugin s = getPluginForMediaScheme(i);
			int handle = s.getWin32ProcessHandle();
			if (handle != 0)
				handleList.add(new Integer(handle));
			else
				it.remove();
		}//for

		int handles[] = new int[handleList.size()];
		for (int i = 0; i < handleList.size(); i++)
			handles[i] = ((Integer)handleList.get(i)).intValue();
		
		if (handles.length > 0)
			processDeathMonitor.startProcessDeathMonitoring(handles);
	}//restartProcessDeathMonitor
	
	/**
	 * Removes the oldest stack entry (lowest index) whose scheme is served by this plugin,
	 * compared with equals. At most one entry is removed per call.
	 */
	private void removeActiveSessionPluginFromStack(SessionPlugin plugin) {
		for (int i = 0; i < activeConfigHistoryStack.size(); i++) {
			Integer configID = (Integer)activeConfigHistoryStack.get(i);
			if (plugin.isMediaSchemeSupported(configID.intValue())) {
				SessionPlugin configPlugin = getPluginForMediaScheme(configID);
				if (configPlugin.equals(plugin)) {
					activeConfigHistoryStack.remove(i);
					return;
				}//if
			}//if
		}//for
	}//removeActiveSessionPluginFromStack
	
	/**
	 * True if any scheme in the history is served by this plugin; the isMediaSchemeSupported test
	 * skips the config lookup for schemes the plugin cannot handle.
	 */
	private boolean isSessionPluginActive(SessionPlugin plugin) {
		boolean isActive = false;
		for (int i = 0; i < activeConfigHistoryStack.size(); i++) {
			Integer configID = (Integer)activeConfigHistoryStack.get(i);
			if (plugin.isMediaSchemeSupported(configID.intValue())) {
				SessionPlugin configPlugin = getPluginForMediaScheme(configID);
				if (configPlugin.equals(plugin)) {
					isActive = true;
					break;
				}//if
			}//if
		}//for
		return isActive;
	}//isSessionPluginActive
	
	@Override
	public boolean processCommand(CommandInfo command, boolean fromUser) {
		return processCommand(command, fromUser, null);
	}//processCommand
	
	/**
	 * Every command handled here returns false, and unknown codes go to the base class with
	 * fromUser forced to false. commandExtraParam carries a MainMenuModel for the main-menu
	 * commands or a FileChooserReplyModel for OSD_HIDE_FILE_CHOOSER.
	 */
	public boolean processCommand(CommandInfo command, boolean fromUser, Object commandExtraParam) {
		SessionPlugin s;
		Integer i;
		MainMenuModel model = null;
		boolean isActive;
		CommandInfo inner;
		
		switch(command.commandCode) {
			// Direct activation of a scheme is ignored while the OSD is shown; id 1 only opens the
			// main menu.
			case CommandCode.ACTIVATE_CONFIG : {//override parent's action
					if (osdManager.isOsdVisible())
						return false;
					else {
						int configID = (int)command.commandIntParam;
						if (configID == 1) {
							inner = new CommandInfo(CommandCode.OSD_SHOW_MAIN_MENU);
							processCommand(inner, false);
						}else {
							s = getPluginForMediaScheme(new Integer(configID));
							if (s == null)
								return false;
							processDeathMonitor.stopProcessDeathMonitoring();

							isActive = false;
							// A scheme already in the history is pulled out, and its process is
							// not treated as active. Otherwise, a running instance of the same
							// plugin under another scheme counts as active and is closed before
							// the switch.
							if (activeConfigHistoryStack.contains(new Integer(configID))) {
								isActive = false;
								activeConfigHistoryStack.remove(new Integer(configID));
							}else
								isActive = isSessionPluginActive(s);
							if (isActive)
								s.closeAllLivingInstances();
							// Drops the oldest entry served by the same plugin, then pushes this
							// scheme, so the top names the scheme just activated.
							removeActiveSessionPluginFromStack(s);
							activeConfigHistoryStack.push(new Integer(configID));

							int configIDParam = (int)command.commandIntParam;
							// Only the low ten bits of the parameter are used as the id passed to
							// switchConfig, while configID above keeps the full value.
							configIDParam &= 0x3FF;
							// Remembers the previous configuration. Passing true last selects each
							// mode's direct-switch branch, which activates a running player or
							// launches one without a file; isActive arrives there as
							// closeExisting.
							super.prevConfigId = configProfile.currentConfigID;
							switchToSessionMode(s, configID, null, isActive, true);
							configProfile.switchConfig(configIDParam);
							
							// Announces the switch through the normal command path, then watches
							// the new set of processes.
							inner = new CommandInfo(CommandCode.CONFIG_SWITCHED, 0L, null);
							processCommand(inner, false);
							restartProcessDeathMonitor();
						}//if
						return false;
					}//if
				}//temp block
				
			// Toggling picks show or hide from the main menu's current visibility and recurses.
			case CommandCode.OSD_TOGGLE_MAIN_MENU://toggle main menu
				CommandInfo cmdInfo;
				if (osdManager.isScreenVisible(OsdManager.SCREEN_MAIN_MENU))
					cmdInfo = new CommandInfo(CommandCode.OSD_HIDE_MAIN_MENU);
				else
					cmdInfo = new CommandInfo(CommandCode.OSD_SHOW_MAIN_MENU);
				processCommand(cmdInfo, false);
				return false;
				
			case CommandCode.OSD_SHOW_MAIN_MENU://show main menu
				// A model supplied by the caller wins. Otherwise, outside configuration 1, a fresh
				// model preselects the current scheme; in configuration 1 the model stays null.
				model = (MainMenuModel)commandExtraParam;
				int currentConfigId = configProfile.getCurrentConfig();
				if (model == null && currentConfigId != 1)
					model = MainMenuModel.getCleanMainMenuModel(currentConfigId);
				if (!osdManager.isScreenVisible(OsdManager.SCREEN_MAIN_MENU))
					osdManager.showScreen(OsdManager.SCREEN_MAIN_MENU, model);
				// While the OSD is up, getActualConfigId yields 1, so the remote keys use the menu
				// bindings. Process watching pauses so that a player exit does not pull the user
				// out of the menu.
				configProfile.switchConfig(getActualConfigId());
				processDeathMonitor.stopProcessDeathMonitoring();
				return false;
			case CommandCode.OSD_HIDE_MAIN_MENU://hide main menu
				// With a model, the user chose scheme selectedModeID; without one, the menu is
				// simply dismissed back to the active scheme.
				model = (MainMenuModel)commandExtraParam;
				if (model != null) {
					i = model.selectedModeID;
					s = getPluginForMediaScheme(i);
					if (s == null) {
						OsdManager.setStatusMessage(IRLinkUtilities.getHeadlessResource("app.osd.status.noappselected"));
						return false;
					}//if
					
					// Same history rule as activation: a scheme already in the history is moved
					// rather than treated as active.
					isActive = false;
					if (activeConfigHistoryStack.contains(i)) {
						isActive = false;
						activeConfigHistoryStack.remove(i);
					}else
						isActive = isSessionPluginActive(s);
					// The scheme is pushed before switching so that code reached during the
					// switch, such as OSD_SHOW_FILE_CHOOSER, which reads the top of the stack,
					// sees it.
					activeConfigHistoryStack.push(i);

					// On success the OSD closes, the oldest entry for this plugin is removed and
					// the scheme is pushed again. When the switch returns false (the chooser
					// opened instead, or there is no install path), the first occurrence of the
					// scheme is removed from the history.
					if (switchToSessionMode(s, i.intValue(), null, isActive, false)) {
						osdManager.hideOsd();
						removeActiveSessionPluginFromStack(s);
						activeConfigHistoryStack.push(i);
						if (!processDeathMonitor.isMonitorRunning())
							restartProcessDeathMonitor();
					}else
						activeConfigHistoryStack.remove(i);
				}else {
					osdManager.hideOsd();
					if (!processDeathMonitor.isMonitorRunning())
						restartProcessDeathMonitor();
				}//if
				// Video (2) and DVD (5) players are forced to full screen whenever the menu closes
				// onto them.
				currentConfigId = getActualConfigId();
				s = getPluginForMediaScheme(new Integer(currentConfigId));
				if (currentConfigId == 5 || currentConfigId == 2)
					s.ensureFullScreenMode();
				configProfile.switchConfig(getActualConfigId());
				return false;
				
			case CommandCode.OSD_TOGGLE_FILE_CHOOSER: {//toggle file chooser
					if (osdManager.isScreenVisible(OsdManager.SCREEN_FILE_CHOOSER))
						cmdInfo = new CommandInfo(CommandCode.OSD_HIDE_FILE_CHOOSER);
					else
						cmdInfo = new CommandInfo(CommandCode.OSD_SHOW_FILE_CHOOSER);
					processCommand(cmdInfo, false);
					return false;
				}//temp
				
			case CommandCode.OSD_SHOW_FILE_CHOOSER: {//show file chooser
					// The chooser needs a scheme. It uses the top of the history and refuses when
					// the history is empty or the top is TV/FM.
					if (activeConfigHistoryStack.isEmpty())
						return false;
					i = (Integer)activeConfigHistoryStack.peek();
					int currentMedia = i.intValue();
					if (currentMedia == 6)//tv/fm does not need file chooser 
						return false;
					getPluginForMediaScheme(i);
					// A fresh model gets the scheme's filename filter. The saved history is cloned
					// so that browsing edits only the copy until a file is accepted.
					cachedFileChooserModel = FileChooserModel.getCleanFileChooserModel();
					cachedFileChooserModel.filenameFilter = SessionPlugin.getFilenameFilter(currentMedia);
					cachedFileChooserModel.mediaScheme = currentMedia;
					cachedfcFolderHistoryStack = (Stack)fileChooserFolderHistoryMap.get(new Integer(cachedFileChooserModel.mediaScheme));
					cachedfcFolderHistoryStack = (Stack)cachedfcFolderHistoryStack.clone();
					// The start folder is the newest history entry that exists, or else the user's
					// home.
					seekHistoryForStartDirectory();
					osdRequestProcessor.populateFileChooserModel(cachedFileChooserModel);
					osdManager.showScreen(OsdManager.SCREEN_FILE_CHOOSER, cachedFileChooserModel);
					// Configuration 1 lets the remote drive the chooser, and monitoring pauses
					// while the user browses.
					configProfile.switchConfig(1);
					processDeathMonitor.stopProcessDeathMonitoring();
					return false;
				}//temp
				
			case CommandCode.OSD_HIDE_FILE_CHOOSER://hide file chooser
				// Closes the chooser. With a reply, the chosen file plays in the chooser's scheme;
				// without one, the main menu returns if no player for that scheme is running.
				osdManager.hideOsd();
				FileChooserReplyModel replyModel = (FileChooserReplyModel)commandExtraParam;
				i = new Integer(cachedFileChooserModel.mediaScheme);
				s = getPluginForMediaScheme(i);
				if (replyModel != null) {
					isActive = false;
					if (activeConfigHistoryStack.isEmpty()) {//can happen if nothing was opened previosly and dvd is opened via keyboard shortcut alone
						activeConfigHistoryStack.push(i);
					}else {
						// When the chooser's scheme differs from the current one, its plugin is
						// checked for an instance running under another scheme and the scheme goes
						// to the top of the history. If it is already current, the history stays
						// as it is.
						if (getActualConfigId() != cachedFileChooserModel.mediaScheme) {
							isActive = isSessionPluginActive(s);
							removeActiveSessionPluginFromStack(s);
							activeConfigHistoryStack.push(i);
						}//if
					}//if
					// Passing false last makes each mode take its file-playing branch with
					// replyModel.selectedFile; the folder histories are then saved.
					switchToSessionMode(s, i.intValue(), replyModel.selectedFile, isActive, false);
					osdManager.saveOsdSettins(fileChooserFolderHistoryMap);
				}else {
					if (!isSessionPluginActive(s)) {//no session opened, but user tried to open one
						cmdInfo = new CommandInfo(CommandCode.OSD_SHOW_MAIN_MENU);
						processCommand(cmdInfo, false);
						return false;
					}//if
				}//if
				// Video and DVD players go full screen after the chooser closes.
				if (i.equals(new Integer(5)) || 
					i.equals(new Integer(2)))
					s.ensureFullScreenMode();
				if (!processDeathMonitor.isMonitorRunning())
					restartProcessDeathMonitor();
				// Restores the active scheme's key bindings now that the OSD is hidden.
				configProfile.switchConfig(getActualConfigId());
				return false;
				
			case CommandCode.OSD_TOGGLE_HELP://toggle help
				return processCommand(new CommandInfo(osdManager.isScreenVisible(OsdManager.SCREEN_CONTEXT_HELP) ? CommandCode.OSD_HIDE_HELP : CommandCode.OSD_SHOW_HELP), false);
			case CommandCode.OSD_SHOW_HELP://show help
				// Only the first show records where to return, so showing help again while it is
				// open keeps the original screen.
				if (!osdManager.isScreenVisible(OsdManager.SCREEN_CONTEXT_HELP))
					helpPrevModuleID = osdManager.isOsdVisible() ? osdManager.getLastVisibleModuleID() : 0;
				osdManager.showScreen(OsdManager.SCREEN_CONTEXT_HELP);
				configProfile.switchConfig(1);
				return false;
			case CommandCode.OSD_HIDE_HELP://hide help: back to the screen shown before
				if (!osdManager.isScreenVisible(OsdManager.SCREEN_CONTEXT_HELP))
					return false;
				// Returning to the chooser rebuilds its listing from the cached model before
				// showing it. Any other screen is shown with no model, and 0 means the OSD was
				// hidden, so it is hidden again.
				if (helpPrevModuleID == OsdManager.SCREEN_FILE_CHOOSER)
					osdRequestProcessor.populateFileChooserModel(cachedFileChooserModel);
				if (helpPrevModuleID != 0)
					osdManager.showScreen(helpPrevModuleID, helpPrevModuleID == OsdManager.SCREEN_FILE_CHOOSER ? cachedFileChooserModel : null);
				else
					osdManager.hideOsd();
				configProfile.switchConfig(getActualConfigId());
				return false;
				
			case CommandCode.OSD_NAVIGATE_BACK://file chooser: back to previously visited folder
				String prevDir;
				File prevDirAsFile;
				// Works only while the chooser is the last visible screen and its history has
				// entries.
				int lastVisibleModuleID = osdManager.getLastVisibleModuleID();
				if (lastVisibleModuleID != OsdManager.SCREEN_FILE_CHOOSER)
					return false;
				if (cachedfcFolderHistoryStack.isEmpty())
					return false;
				// Pops entries until one is empty (the roots marker), names an existing folder, or
				// the history runs out. For example, a missing D:/gone on top of C:/music pops
				// both and stops at C:/music.
				do {
					prevDir = (String)cachedfcFolderHistoryStack.pop();
					prevDirAsFile = new File(prevDir);
				}while (prevDir != null && 
						prevDir.length() != 0 &&    
						!prevDirAsFile.exists() && 
						!cachedfcFolderHistoryStack.empty());
				// If the last entry popped still does not exist, navigation stops, and the entries
				// stay popped from the working copy.
				if (prevDir != null && prevDir.length() != 0 && !prevDirAsFile.exists())
					return false;
				// From the roots view (parentDir null), the previous folder is simply listed.
				if (cachedFileChooserModel.parentDir == null) {
					cachedFileChooserModel.parentDir = prevDir;
					osdRequestProcessor.populateFileChooserModel(cachedFileChooserModel);
				}else {
					// Otherwise the chooser goes to prevDir. If prevDir is the parent of the
					// current folder, the current folder's name is preselected; if prevDir is the
					// roots marker and the current folder is itself a root, the roots list
					// preselects that drive.
					File curentDir = new File(cachedFileChooserModel.parentDir);
					cachedFileChooserModel.parentDir = prevDir;
					if (prevDir != null && prevDir.length() != 0 || curentDir.getParentFile() != null) {
						if (curentDir.getParentFile() != null && curentDir.getParentFile().equals(prevDirAsFile))
							osdRequestProcessor.populateFileChooserModel(cachedFileChooserModel, curentDir.getName());
						else
							osdRequestProcessor.populateFileChooserModel(cachedFileChooserModel);
					}else {
						osdRequestProcessor.populateFileChooserModel(cachedFileChooserModel, curentDir.getPath());
					}//if
				}//if
				osdManager.showScreen(OsdManager.SCREEN_FILE_CHOOSER, cachedFileChooserModel);
				return false;
				
			default :
				return super.processCommand(command, false);
		}//switch
	}//processCommand
	
	/**
	 * Pops the working history until an entry is empty, exists, or the history is used up, and the
	 * popped entry becomes parentDir. An empty history, or a last entry that still does not exist,
	 * falls back to user.home. An empty entry leaves parentDir empty, which
	 * populateFileChooserModel lists as the roots.
	 */
	private void seekHistoryForStartDirectory() {
		String newParentDir;
		File prevDirAsFile;
		if (cachedfcFolderHistoryStack.empty()) {
			cachedFileChooserModel.parentDir = System.getProperty("user.home");
			return;
		}
		do {
			newParentDir = (String)cachedfcFolderHistoryStack.pop();
			cachedFileChooserModel.parentDir = newParentDir;
			prevDirAsFile = new File(cachedFileChooserModel.parentDir);
		}while (cachedFileChooserModel.parentDir != null &&
				cachedFileChooserModel.parentDir.length() != 0 &&    
				!prevDirAsFile.exists() &&
				!cachedfcFolderHistoryStack.empty());
		if (cachedFileChooserModel.parentDir != null && 
			cachedFileChooserModel.parentDir.length() != 0 &&
			!prevDirAsFile.exists())
			cachedFileChooserModel.parentDir = System.getProperty("user.home");
	}//seekHistoryForStartDirectory
	
	/**
	 * Configuration that should be in effect now: 1 while the OSD is visible, else the scheme on
	 * top of the history, else DEFAULT_CONFIG.
	 */
	private int getActualConfigId() {
		int actualConfigId;
		if (osdManager.isOsdVisible())
			actualConfigId = 1;
		else {
			if (activeConfigHistoryStack.isEmpty())
				actualConfigId = DEFAULT_CONFIG.intValue();
			else
				actualConfigId = ((Integer)activeConfigHistoryStack.peek()).intValue();
		}//if
		return actualConfigId;
	}//getActualConfigId
	
	/**
	 * Receives OSD requests as XML from SocketGate and parses them with its own SAX handler into
	 * an action id and a model, then dispatches them. It also fills FileChooserModel listings, and
	 * as a FileFilter it keeps only directories.
	 */
	class OSDRequestProcessor implements TargetModule, FileFilter {
		private SerialisableModel model;
		/**
		 * Set by startElement during a parse and reset before each one.
		 */
		private int actionID;
		private XMLReader xmlReader;
		
		public OSDRequestProcessor() throws Exception {
			// External general and parameter entities are disabled before the parser is made. The
			// one reader and the model and actionID fields are shared, so each parse and dispatch
			// must finish before the next starts.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader = factory.newSAXParser().getXMLReader();
			xmlReader.setContentHandler(this);
		}//OSDRequestProcessor
		
		/**
		 * Dispatches on actionID, and every path that returns gives null. A main-menu pick becomes
		 * OSD_HIDE_MAIN_MENU with the chosen model, a chooser reply navigates or plays, and back
		 * closes whichever screen was last visible.
		 */
		public InfoModel performeAction(ModelAware requestedModule, InfoModel model, int actionID) {
			MainMenuModel mainMenuModel;
			FileChooserReplyModel fileChooserReplyModel;
			CommandInfo command = null;
			if (actionID == ActionID.MAIN_MENU_ITEM_SELECTION) {//main menu
				mainMenuModel = (MainMenuModel)model;
				command = new CommandInfo(CommandCode.OSD_HIDE_MAIN_MENU);
				processCommand(command, false, mainMenuModel);
			}else if (actionID == ActionID.FILE_CHOOSER_ITEM_SELECTION) {//file chooser
				fileChooserReplyModel = (FileChooserReplyModel)model;
				// Clears the selection before any navigation; the populate calls below set it
				// again.
				cachedFileChooserModel.selectedIdx = -1;
				switch(fileChooserReplyModel.selectionModeID) {
					case FileChooserReplyModel.SELECTION_MODE_ROOT: {//go to roots
						// Going to the roots records the current folder so that back navigation
						// can return to it.
						cachedfcFolderHistoryStack.push(cachedFileChooserModel.parentDir);
						cachedFileChooserModel.parentDir = null;
						populateFileChooserModel(cachedFileChooserModel);
						osdManager.showScreen(OsdManager.SCREEN_FILE_CHOOSER, cachedFileChooserModel);
						}//temp
						break;
						
					case FileChooserReplyModel.SELECTION_MODE_UP: {//go to parent
						File upperDir;
						File currentDir;
						// getParentFile is null at a root. An unreadable parent leaves the chooser
						// as it is and shows a status message.
						upperDir = (new File(cachedFileChooserModel.parentDir)).getParentFile();
						if (upperDir != null && !upperDir.canRead()) {
							OsdManager.setStatusMessage(IRLinkUtilities.getHeadlessResource("app.osd.status.no_cd.text"));
							return null;
						}//if
						cachedfcFolderHistoryStack.push(cachedFileChooserModel.parentDir);
						currentDir = new File(cachedFileChooserModel.parentDir);
						if (upperDir == null) {
							//current dir is a root: list roots and select it
							cachedFileChooserModel.parentDir = null;
							populateFileChooserModel(cachedFileChooserModel, currentDir.getPath());
						}else {
							cachedFileChooserModel.parentDir = upperDir.getAbsolutePath();
							// Listing the parent preselects the folder just left; for example,
							// leaving C:\music\rock opens C:\music with rock highlighted.
							populateFileChooserModel(cachedFileChooserModel, currentDir.getName());
						}//if
						osdManager.showScreen(OsdManager.SCREEN_FILE_CHOOSER, cachedFileChooserModel);
						}//temp
						break;
						
					case FileChooserReplyModel.SELECTION_MODE_ENTER_KEY: {//file or folder selected
						File fileToPlay;
						// Names from the list are resolved against parentDir; in the roots view
						// the name is already a full root path.
						if (cachedFileChooserModel.parentDir != null && cachedFileChooserModel.parentDir.length() != 0)
							fileToPlay = new File(cachedFileChooserModel.parentDir, fileChooserReplyModel.selectedFile);
						else
							fileToPlay = new File(fileChooserReplyModel.selectedFile);
						if (!fileToPlay.canRead()) {
							OsdManager.setStatusMessage(IRLinkUtilities.getHeadlessResource("app.osd.status.no_cd.text"));
							return null;
						}//if
						// History is pushed before descending or playing, so back navigation
						// returns here.
						if (cachedFileChooserModel.parentDir != null && cachedFileChooserModel.parentDir.length() != 0)
							cachedfcFolderHistoryStack.push(cachedFileChooserModel.parentDir);
						else
							cachedfcFolderHistoryStack.push("");//such entry indicates that we are browsing the root dir
						if (fileToPlay.isDirectory()) {
							cachedFileChooserModel.parentDir = fileToPlay.getAbsolutePath();
							populateFileChooserModel(cachedFileChooserModel);
							osdManager.showScreen(OsdManager.SCREEN_FILE_CHOOSER, cachedFileChooserModel);
						}else if (fileToPlay.isFile()) {
							fileChooserReplyModel.selectedFile = fileToPlay.getAbsolutePath();
							acceptFcHistory();
							command = new CommandInfo(CommandCode.OSD_HIDE_FILE_CHOOSER);
							processCommand(command, false, fileChooserReplyModel);
						}//if
						}//temp
						break;
						
					case FileChooserReplyModel.SELECTION_MODE_SPACE_KEY: {//play whole folder
						File fileToPlay;
						if (cachedFileChooserModel.parentDir != null && cachedFileChooserModel.parentDir.length() != 0)
							fileToPlay = new File(cachedFileChooserModel.parentDir, fileChooserReplyModel.selectedFile);
						else
							fileToPlay = new File(fileChooserReplyModel.selectedFile);
						if (!fileToPlay.canRead()) {
							OsdManager.setStatusMessage(IRLinkUtilities.getHeadlessResource("app.osd.status.no_cd.text"));
							return null;
						}//if
						// For a folder with no files matching the filter, the first direct
						// subfolder that has some is played instead. If there is none, a status
						// message is shown and nothing plays. A file is played as it is.
						if (fileToPlay.isDirectory()) {
							String[] directoryListing = fileToPlay
								.list(cachedFileChooserModel.filenameFilter);
							if (directoryListing == null || directoryListing.length == 0) {
								//try to find at least 1 subdirectory that match filter criteria
								File[] subDirs = fileToPlay.listFiles(this);
								File matchingSubDir = null;
								for (int cnt = 0; cnt < subDirs.length; cnt++) {
									directoryListing = subDirs[cnt]
										.list(cachedFileChooserModel.filenameFilter);
									if (directoryListing != null && directoryListing.length != 0) {
										matchingSubDir = subDirs[cnt];
										break;
									}//if
								}//for
								if (matchingSubDir == null) {
									OsdManager.setStatusMessage(IRLinkUtilities.getHeadlessResource("app.osd.status.no_files_to_play.text"));
									return null;
								}//if
								fileToPlay = matchingSubDir;
							}//if
						}//if
						fileChooserReplyModel.selectedFile = fileToPlay.getAbsolutePath();
						if (cachedFileChooserModel.parentDir != null && cachedFileChooserModel.parentDir.length() != 0)
							cachedfcFolderHistoryStack.push(cachedFileChooserModel.parentDir);
						else
							cachedfcFolderHistoryStack.push("");//such entry indicates that we are browsing the root dir
						acceptFcHistory();
						command = new CommandInfo(CommandCode.OSD_HIDE_FILE_CHOOSER);
						processCommand(command, false, fileChooserReplyModel);
						}//temp
						break;
						
					default:
						// Unknown selection modes throw IllegalArgumentException.
						throw new IllegalArgumentException(IRLinkUtilities.getHeadlessResource("app.osd.status.unknown_id.text"));
				}//switch
			}else if (actionID == ActionID.CLOSE_CURRENT_OSD_SCREEN) {//back
				// Back maps to the hide command for the last visible screen; for any other screen
				// no command is built.
				int lastVisibleModuleID = osdManager.getLastVisibleModuleID();
				if (lastVisibleModuleID == OsdManager.SCREEN_MAIN_MENU) {
					command = new CommandInfo(CommandCode.OSD_HIDE_MAIN_MENU);
				}else if (lastVisibleModuleID == OsdManager.SCREEN_FILE_CHOOSER) {
					command = new CommandInfo(CommandCode.OSD_HIDE_FILE_CHOOSER);
				}else if (lastVisibleModuleID == OsdManager.SCREEN_CONTEXT_HELP) {
					command = new CommandInfo(CommandCode.OSD_HIDE_HELP);
				}//if
				processCommand(command, false);
			}else if (actionID == ActionID.SHOW_CONTEXT_HELP) {
				command = new CommandInfo(CommandCode.OSD_SHOW_HELP);
				processCommand(command, false);
			}else if (actionID == ActionID.OSD_INITED) {//OSD initialised
				// Sent once the OSD side is ready; osdCreated answers with the menu entries.
				osdCreated();
			}//if
			return null;
		}//performeAction

		/**
		 * Resets the parse state, parses one request, then dispatches whatever actionID and model
		 * the handler collected. If nothing set them, actionID stays 0 and model stays null.
		 */
		public void invokeMethod(InputSource pInput) throws SAXException, IOException {
			model = null;
			actionID = 0;
			xmlReader.parse(pInput);
			performeAction(null, model, actionID);
		}//invokeMethod

		/**
		 * An actionID element picks the model type from its value attribute, and parseInt throws
		 * on a non-number. The env element is ignored, and every other element goes to the model.
		 * An element that arrives before any actionID makes the request a file chooser reply.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
						throws SAXException {
			if (qName.equals("actionID")) {//setup correct model
				actionID = Integer.parseInt(atts.getValue("value"));
				switch (actionID) {
					case ActionID.MAIN_MENU_ITEM_SELECTION :
						model = MainMenuModel.getCleanMainMenuModel();
						break;
	
					case ActionID.FILE_CHOOSER_ITEM_SELECTION :
						model = FileChooserReplyModel.getCleanFileChooserReplyModel();
						break;
				}//switch
			}else if (qName.equals("env")){
			//just ignore
			}else {
				if (actionID == 0) {//a file chooser reply may come without actionID
					actionID = ActionID.FILE_CHOOSER_ITEM_SELECTION;
					model = FileChooserReplyModel.getCleanFileChooserReplyModel();
				}//if
				if (model != null)
					model.startElement(namespaceURI, localName, qName, atts);
			}//if
		}//startElement

		/**
		 * The remaining SAX callbacks do nothing; all data is read from start tags and their
		 * attributes.
		 */
		public final void characters(char[] ch, int start, int length) throws SAXException {}

		public final void endDocument() throws SAXException {}

		public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {}

		public final void endPrefixMapping(String prefix) throws SAXException {}

		public final void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

		public final void processingInstruction(String target, String data) throws SAXException {}

		public final void setDocumentLocator(Locator locator) {}

		public final void skippedEntity(String name) throws SAXException {}

		public final void startDocument() throws SAXException {}

		public final void startPrefixMapping(String prefix, String uri) throws SAXException {}
		
		public void populateFileChooserModel(FileChooserModel model) {
			populateFileChooserModel(model, null);
		}//populateFileChooserModel
		
		/**
		 * Fills the model with either the filesystem roots (when parentDir is null or empty) or
		 * the sorted contents of parentDir. selectedIdx becomes the binary-search result for
		 * currentPath among the listed folders, or -1 when no path is given. totalDirsLength and
		 * totalFilesLength sum the name lengths.
		 */
		public void populateFileChooserModel(FileChooserModel model, String currentPath) {
			int totalDirsLength = 0;
			int totalFilesLength = 0;
			
			if (model.parentDir == null || model.parentDir.length() == 0) {
				File [] roots = File.listRoots();
				int totalDirsNumber = 0;
				String[] dirsList = new String[roots.length];
				for (int i = 0; i < roots.length; i++) {
					dirsList[i] = roots[i].getAbsolutePath();
					totalDirsLength += dirsList[i].length();
					totalDirsNumber++;
				}//for
				// A miss yields a negative value, as Arrays.binarySearch returns for any absent
				// key.
				if (currentPath != null)
					model.selectedIdx = Arrays.binarySearch(dirsList, currentPath, 
						String.CASE_INSENSITIVE_ORDER);
				else
					model.selectedIdx = -1;
				model.dirsList = dirsList;
				model.dirsListSize = totalDirsNumber;
			}else {
				File currentDir = new File(model.parentDir);
				// A folder that no longer exists falls back to the roots list.
				if (!currentDir.exists()) {
					model.parentDir = null;
					populateFileChooserModel(model);
					return;
				}//if
				String[] fileList = currentDir.list();
				// An unreadable folder leaves the model unchanged.
				if (fileList == null)
					return;
				// Sorted case-insensitively, so both lists and the binary search below share one
				// order.
				Arrays.sort(fileList, String.CASE_INSENSITIVE_ORDER);
				String[] filteredFileList = new String[fileList.length];
				int filesFoundNum = 0;
				int dirsFoundNum = 0;
				FilenameFilter flt = model.filenameFilter;
				// Visible folders stay in fileList at their positions. Matching files move into
				// filteredFileList, and their slots, like all other entries, become null, so
				// dirsListSize and filesListSize give the real counts. Example: [a.mp3, Music,
				// x.txt] with an mp3 filter gives dirsList [null, Music, null] of size 1 and
				// filesList [a.mp3, null, null] of size 1.
				for (int i = 0; i < fileList.length; i++) {
					String name = fileList[i];
					File entry = new File(currentDir, name);
					if (entry.isDirectory() && !entry.isHidden()) {
						dirsFoundNum++;
						totalDirsLength += name.length();
					}else if (flt.accept(null, name)) {
						fileList[i] = null;
						filteredFileList[filesFoundNum] = name;
						filesFoundNum++;
						totalFilesLength += name.length();
					}else
						fileList[i] = null;
				}//for
				
				if (currentPath != null) {
					// For the search, folder names are packed without nulls into a separate array,
					// so the resulting index counts only folders.
					String[] dirsList = new String[dirsFoundNum];
					for (int i = 0, tmp = 0; i < fileList.length; i++) {
						if (fileList[i] != null) {
							dirsList[tmp] = fileList[i];
							tmp++;
						}//if
					}//for
					model.selectedIdx = Arrays.binarySearch(dirsList, currentPath, 
							String.CASE_INSENSITIVE_ORDER);
				}else
					model.selectedIdx = -1;
				model.dirsList = fileList;
				model.dirsListSize = dirsFoundNum;
				model.filesList = filteredFileList;
				model.filesListSize = filesFoundNum;
			}//if
			model.totalDirsLength = totalDirsLength;
			model.totalFilesLength = totalFilesLength;
		}//populateFileChooserModel
		
		/**
		 * Used by listFiles in the play-folder case to look only at subfolders.
		 */
		public boolean accept(File file) {
			return file.isDirectory();
		}//accept
		
	}//end of OSDRequestProcessor
	
	/**
	 * Builds the menu entries in configMap key order, keeping only ids 2 to 6. It sends them to
	 * the OSD with the skin folder (working directory\skins\osdHome), then switches to
	 * configuration 1 and shows the main menu.
	 */
	protected void osdCreated() {
		Map avalible = new LinkedHashMap(6,1F);
		for (Iterator it = configProfile.configMap.keySet().iterator(); it.hasNext();) {
			Integer i = (Integer)it.next();
			if (i.equals(new Integer(3))) {
				avalible.put(i, IRLinkUtilities.getHeadlessResource("app.osd.menu.audio.text"));
			}else if (i.equals(new Integer(2))) {
				avalible.put(i, IRLinkUtilities.getHeadlessResource("app.osd.menu.video.text"));
			}else if (i.equals(new Integer(4))) {
				avalible.put(i, IRLinkUtilities.getHeadlessResource("app.osd.menu.img.text"));
			}else if (i.equals(new Integer(5))) {
				avalible.put(i, IRLinkUtilities.getHeadlessResource("app.osd.menu.dvd.text"));
			}else if (i.equals(new Integer(6))) {
				avalible.put(i, IRLinkUtilities.getHeadlessResource("app.osd.menu.tvfm.text"));
			}//if
		}//for
		OsdInitModel model = new OsdInitModel(avalible, System.getProperty("user.dir") + "\\skins\\"
				+ OsdManager.osdHome);
		osdManager.initOSD(model);
		configProfile.switchConfig(1);
		osdManager.showScreen(OsdManager.SCREEN_MAIN_MENU);
	}//osdCreated
	
	/**
	 * Commits the working copy as the saved history of the chooser's scheme. The map then holds
	 * that same stack object, and the next chooser open clones it again.
	 */
	private void acceptFcHistory() {
		fileChooserFolderHistoryMap.put(new Integer(cachedFileChooserModel.mediaScheme), 
										cachedfcFolderHistoryStack);
	}//acceptFcHistory
	
	@Override
	public boolean equals(Object obj) {
		return false;
	}//equals
	
	/**
	 * Orders two key codes by the key role the installed remote assigns to each, ascending; for
	 * example, roles 7 and 2 make the second code sort first.
	 */
	public int compare(Object arg0, Object arg1) {
		Integer i0 = (Integer)arg0;
		Integer i1= (Integer)arg1;
		int keyRole0 = HardwareProfile.getHardwareProfile().getInstalledRemoteControl().getKeyRole(i0.intValue());
		int keyRole1 = HardwareProfile.getHardwareProfile().getInstalledRemoteControl().getKeyRole(i1.intValue());
		return (new Integer(keyRole0)).compareTo(new Integer(keyRole1));
	}//compare
	
	/**
	 * True only when Windows.getDriveType reports 3 for the path and the folder lists at least one
	 * name the filter accepts; a null listing counts as none.
	 */
	private static boolean isMediaCD(File someDir, FilenameFilter flt) {
		if (Windows.getDriveType(someDir.getAbsolutePath()) != 3)
			return false;
		
		String directoryListing[] = someDir.list(flt);
		return directoryListing != null && directoryListing.length != 0;
	}//isMediaCD

	/**
	 * Routes to the mode method for the scheme id, and ids outside 2 to 6 return false. It returns
	 * false with a status message when the plugin has no install path. For audio, video and DVD
	 * the fourth argument arrives as closeExisting and the fifth as the direct-switch flag; images
	 * and TV/FM take only the fifth.
	 */
	public boolean switchToSessionMode(SessionPlugin s, int sessionMode, String fileToPlay, boolean preferActiveProcess, boolean activationMode) {
		if (s.getInstallPath() == null || s.getInstallPath().length() == 0) {
			OsdManager.setStatusMessage(IRLinkUtilities.getHeadlessResource("app.osd.status.app_not_found.text"));
			return false;
		}//if

		boolean b = false;
		if (sessionMode == 3) {
			b = switchToAudioMode(s, preferActiveProcess, fileToPlay, activationMode);
		}else if (sessionMode == 2) {
			b = switchToVideoMode(s, preferActiveProcess, fileToPlay, activationMode);
		}else if (sessionMode == 5) {
			b = switchToDvdMode(s, preferActiveProcess, fileToPlay, activationMode);
		}else if (sessionMode == 4) {
			b = switchToImgMode(s, fileToPlay, activationMode);
		}else if (sessionMode == 6) {
			b = switchToTVFMMode(s, fileToPlay, activationMode);
		}//if
		return b;
	}//switchToSessionMode

	/**
	 * On a direct switch, it brings a running player forward or launches one empty, and always
	 * returns true. From the menu or chooser, a running player with no file is activated and a
	 * file is launched. Otherwise the chooser opens, and false tells the caller nothing was
	 * started.
	 */
	protected boolean switchToImgMode(SessionPlugin s, String fileToPlay, boolean preferActiveProcess) {
		if (preferActiveProcess) {//direct switch to this mode
			if (Windows.ishProcessValid(s.getWin32ProcessHandle())) {
				s.activateApplication();
			}else {
				s.launch(4, null, false, false);
			}//if
			return true;
		}else {//selected from main menu or file chooser
			if (Windows.ishProcessValid(s.getWin32ProcessHandle()) && fileToPlay == null) {
				s.activateApplication();
				return true;
			}else if (fileToPlay != null) {
				s.launch(4, fileToPlay, true, false);
				return true;
			}else {//browse for file
				processCommand(new CommandInfo(CommandCode.OSD_SHOW_FILE_CHOOSER), false);
				return false;
			}//if
		}//if
	}//switchToImgMode

	/**
	 * On the menu path, closeExisting skips the running-process check so that a fresh launch
	 * follows, closing old instances first.
	 */
	protected boolean switchToVideoMode(SessionPlugin s, boolean closeExisting, String fileToPlay, boolean preferActiveProcess) {
		if (preferActiveProcess) {//direct switch to this mode
			if (closeExisting)
				s.closeAllLivingInstances();
			if (Windows.ishProcessValid(s.getWin32ProcessHandle())) {
				s.activateApplication();
			}else {
				s.launch(2, null, false, false);
			}//if
			return true;
		}else {//selected from main menu or file chooser
			boolean processAlive = false; 
			if (!closeExisting)
				processAlive = Windows.ishProcessValid(s.getWin32ProcessHandle());
			if (processAlive && fileToPlay == null) {
				s.activateApplication();
				return true;
			}//if
			if (!processAlive && fileToPlay == null) {
				// Without a file, every root is tested with isMediaCD. A single match becomes the
				// file to play, while a second match clears it and stops the scan, leaving the
				// choice to the chooser. Example: roots C:, D: and E: with only D: matching play
				// D:\.
				File someDirs[] = File.listRoots();
				for (int i = 0; i < someDirs.length; i++) {
					if (isMediaCD(someDirs[i], SessionPlugin.getFilenameFilter(2))) {
						if (fileToPlay != null) {
							fileToPlay = null;
							break;
						}else {
							fileToPlay = someDirs[i].getAbsolutePath();
						}//if
					}//if
				}//for
			}//if
			if (fileToPlay != null) {
				if (closeExisting)
					s.closeAllLivingInstances();
				s.launch(2, fileToPlay, true, true);
				return true;
			}else {//browse for file
				processCommand(new CommandInfo(CommandCode.OSD_SHOW_FILE_CHOOSER), false);
				return false;
			}//if
		}//if
	}//switchToVideoMode

	/**
	 * Same flow as video but with the audio filter; a found disc or a chosen file is launched with
	 * both flags false.
	 */
	protected boolean switchToAudioMode(SessionPlugin s, boolean closeExisting, String fileToPlay, boolean preferActiveProcess) {
		if (preferActiveProcess) {//direct switch to this mode
			if (closeExisting)
				s.closeAllLivingInstances();
			if (Windows.ishProcessValid(s.getWin32ProcessHandle())) {
				s.activateApplication();
			}else {
				s.launch(3, null, false, false);
			}//if
			return true;
		}else {//selected from main menu or file chooser
			boolean processAlive = false; 
			if (!closeExisting)
				processAlive = Windows.ishProcessValid(s.getWin32ProcessHandle());
			if (processAlive && fileToPlay == null) {
				s.activateApplication();
				return true;
			}//if
			if (!processAlive && fileToPlay == null) {
				File someDirs[] = File.listRoots();
				for (int i = 0; i < someDirs.length; i++) {
					if (isMediaCD(someDirs[i], SessionPlugin.getFilenameFilter(3))) {
						if (fileToPlay != null) {
							fileToPlay = null;
							break;
						}else {
							fileToPlay = someDirs[i].getAbsolutePath();
						}//if
					}//if
				}//for
			}//if
			if (fileToPlay != null) {
				if (closeExisting)
					s.closeAllLivingInstances();
				s.launch(3, fileToPlay, false, false);
				return true;
			}else {//browse for file
				processCommand(new CommandInfo(CommandCode.OSD_SHOW_FILE_CHOOSER), false);
				return false;
			}//if
		}//if
	}//switchToAudioMode

	/**
	 * Like video, except a disc is recognised by DVD_PATH existing under a root, and the path of
	 * that file is what gets launched. Two roots with it leave the choice to the chooser.
	 */
	protected boolean switchToDvdMode(SessionPlugin s, boolean closeExisting, String pathToPlay, boolean preferActiveProcess) {
		/*
		 * We allow switchover to dvd mode even if there is no disk in CD drive
		 */
		if (preferActiveProcess) {//direct switch to this mode
			if (closeExisting)
				s.closeAllLivingInstances();
			if (Windows.ishProcessValid(s.getWin32ProcessHandle())) {
				s.activateApplication();
			}else {
				s.launch(5, null, false, false);
			}//if
			return true;
		}else {//selected from main menu or file chooser
			boolean processAlive = false; 
			if (!closeExisting)
				processAlive = Windows.ishProcessValid(s.getWin32ProcessHandle());
			if (processAlive && pathToPlay == null) {
				s.activateApplication();
				return true;
			}//if
			if (!processAlive && pathToPlay == null) {
				File someDirs[] = File.listRoots();
				File fileToPlay;
				for (int i = 0; i < someDirs.length; i++) {
					fileToPlay = new File(someDirs[i], DVD_PATH);
					if (fileToPlay.exists()) {
						if (pathToPlay != null) {
							pathToPlay = null;
							break;
						}else {
							pathToPlay = fileToPlay.getAbsolutePath();
						}//if
					}//if
				}//for
			}//if
			if (pathToPlay != null) {
				if (closeExisting)
					s.closeAllLivingInstances();
				s.launch(5, pathToPlay, true, true);
				return true;
			}else {//browse for file
				processCommand(new CommandInfo(CommandCode.OSD_SHOW_FILE_CHOOSER), false);
				return false;
			}//if
		}//if
	}//switchToDvdMode

	/**
	 * Always returns true. A running player is brought forward; otherwise one is launched, with no
	 * file on the direct path and with fileToPlay on the menu path.
	 */
	protected boolean switchToTVFMMode(SessionPlugin s, String fileToPlay, boolean preferActiveProcess) {
		if (preferActiveProcess) {//direct switch to this mode
			if (Windows.ishProcessValid(s.getWin32ProcessHandle())) {
				s.activateApplication();
			}else {
				s.launch(6, null, false, false);
			}//if
		}else {//selected from main menu or file chooser
			if (Windows.ishProcessValid(s.getWin32ProcessHandle())) {
				s.activateApplication();
			}else {
				s.launch(6, fileToPlay, false, false);
			}//if
		}//if
		return true;
	}//switchToTVFMMode

}//VirtualControl
