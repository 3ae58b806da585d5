/*
 * Receives decoded remote keys, looks up the key's suite for the current config and runs its
 * commands through processCommand. That step can switch configs, toggle a block, or start per-key
 * countdown threads. It also loads the profile from keyMap.xml and the per-user settings, saves
 * them back through saveAll, and bundles them with the hardware file into one XML backup.
 * liveInstance, set by the constructor, lets the static backup methods save and locate the live
 * instance's files. Call tryToInit before saveAll, because saveAll writes to the filename that
 * tryToInit records.
 */
package com.privetec.shared.virtualControl;

import com.privetec.shared.CommandCode;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.signalReceiver.SignalReceiver;
import com.privetec.shared.plugin.ApplicationPlugin;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.command.CommandSuite;
import com.privetec.shared.virtualControl.config.KeyMapManager;
import com.privetec.shared.virtualControl.config.SettingsManager;

import java.awt.Toolkit;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs the command suites of received keys in the current configuration and keeps the profile
 * (keyMap.xml and the per-user settings).
 */
public class VirtualControlBase {
	/**
	 * Each press of a TIMER key adds 15 minutes (900000 ms) to that key's countdown.
	 */
	private static final long TIMER_STEP = 15 * 60 * 1000L;
	/**
	 * Pixels per MOUSE_MOVE step on each axis.
	 */
	private static final int MOUSE_STEP = 10;
	private static final String HARDWARE_FILE = "hardware.xml";

	/**
	 * The instance the program runs with (the application's singleton).
	 */
	protected static VirtualControlBase liveInstance;

	public ConfigProfile configProfile = new ConfigProfile();
	public List<ApplicationPlugin> pluginList = new ArrayList<ApplicationPlugin>();
	/**
	 * Config that was current before the last ACTIVATE_CONFIG.
	 */
	protected int prevConfigId;

	private String keyMapFilename = "keyMap.xml";
	/**
	 * Toggled by each BLOCK command; while true, only suites that contain a BLOCK command run.
	 */
	private boolean blocked;
	/**
	 * Parameter of the last BLOCK command. Bit 1 shows a message when blocking starts, and bit 2
	 * shows one when a non-repeat key is refused while blocked.
	 */
	private long blockFlags;
	/** key id to the time its countdown ends */
	private final Map<Integer, Long> timerDeadlines = new HashMap<Integer, Long>();

	/**
	 * The most recently constructed instance becomes the one the static backup methods use.
	 */
	public VirtualControlBase() {
		liveInstance = this;
	}//VirtualControlBase

	/**
	 * The filename is stored first so that saveAll and backups use it even when the file does not
	 * exist yet and a blank configuration is created.
	 */
	public void tryToInit(String keyMapFilename) throws Exception {
		this.keyMapFilename = keyMapFilename;
		if (new File(keyMapFilename).exists())
			KeyMapManager.loadConfiguration(keyMapFilename, configProfile);
		else
			createBlankConfiguration(configProfile);
		SettingsManager settingsManager = new SettingsManager();
		settingsManager.loadConfiguration(SettingsManager.getCurrentUserSettingsFilename());
		configProfile.localSettings = settingsManager.getLocalSettings();
		// A missing or unreadable settings file leaves the settings null, so they are created
		// here.
		if (configProfile.localSettings == null)
			createBlankSettings();
	}//tryToInit

	public void saveAll() {
		try {
			// The receiver writes its device state into localSettings before those settings are
			// saved, so this step has to come first.
			SignalReceiver receiver = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver();
			if (receiver != null)
				receiver.saveDeviceState(configProfile.localSettings);
			// An exception here is reported and skips the settings save that follows.
			KeyMapManager.saveConfiguration(keyMapFilename, configProfile);
			SettingsManager.saveConfiguration(SettingsManager.getCurrentUserSettingsFilename(), configProfile.localSettings);
		}catch(Exception e) {
			ExceptionReport.ShowExceptionReport(e);
		}//try
	}//saveAll

	/**
	 * Settings without a value keep to the defaults their readers apply; autostart is on, as the
	 * program takes it, and stored so that the settings panel shows it so.
	 */
	protected void createBlankSettings() {
		if (configProfile.localSettings == null)
			configProfile.localSettings = new HashMap<String, String>();
		// putIfAbsent keeps any value that was already loaded.
		configProfile.localSettings.putIfAbsent("irlink_lite_autostart", "true");
	}//createBlankSettings

	/**
	 * No configurations and no key bound, for the installed remote control.
	 */
	public void createBlankConfiguration(ConfigProfile profile) {
		profile.configMap = new LinkedHashMap<Integer, ConfigDetails>();
		profile.keyMapping = new KeyMapping();
		// The new mapping is tied to the remote control installed now.
		profile.keyMapping.targetRemoteControlId = HardwareProfile.getHardwareProfile().getInstalledRemoteControl().getUniqueId();
	}//createBlankConfiguration

	/**
	 * Stops the process activation monitor only if one exists.
	 */
	public void configWindowOpened() {
		if (Windows.ProcessActivationMonitor.getInstance() != null)
			Windows.ProcessActivationMonitor.getInstance().stopProcessActivationMonitor();
	}//configWindowOpened

	/**
	 * Linear search that returns the first plugin with the id, or null if there is none.
	 */
	public static ApplicationPlugin getPluginById(List<ApplicationPlugin> list, long id) {
		for (ApplicationPlugin plugin : list)
			if (plugin.getUniqueId() == id)
				return plugin;
		return null;
	}//getPluginById

	/**
	 * Looks for each plugin's application where it was found before, else where it is usually
	 * installed.
	 */
	public void populateFoundAppsList() {
		// Each plugin has its own try, so one failure is reported and the rest are still searched.
		for (ApplicationPlugin plugin : pluginList) {
			try {
				// The path found earlier is passed as the second argument when there is one;
				// otherwise the typical path fills both arguments.
				String typicalPath = plugin.getTypicalInstallPath();
				plugin.setInstallPath(Windows.tryLocateFile(typicalPath,
						plugin.getInstallPath() == null ? typicalPath : plugin.getInstallPath(), false));
			}catch(Exception e) {
				ExceptionReport.ShowExceptionReport(e);
			}//try
		}//for
	}//populateFoundAppsList

	/**
	 * Runs the key's suite of the current config (suite 0 for an every-mode key). A repeated
	 * signal runs only keystrokes, mouse motion and volume; while blocked only suites holding
	 * BLOCK run; a suite headed by TIMER runs the rest when the key's countdown ends.
	 */
	public void signalReceived(Integer keyCode, boolean repeat, int[] rawData) {
		KeyMapper mapper = configProfile.keyMapping.getKeyMapper(keyCode);
		if (mapper == null)
			return;
		CommandSuite suite = mapper.getCommandSuite(configProfile.currentConfigID);
		if (suite == null)
			return;
		// Commands from all the suite's beans are flattened into one list in bean order, so a
		// TIMER check sees only the very first command.
		List<CommandInfo> commands = new ArrayList<CommandInfo>();
		boolean hasBlock = false;
		for (int i = 0; i < suite.getCommandSuiteSize(); i++) {
			CommandBean bean = suite.getCommandBean(i);
			for (CommandInfo info : bean.getCommmandsQueue()) {
				commands.add(info);
				// A suite with a BLOCK command stays runnable while blocked, so the key that
				// unblocks keeps working.
				hasBlock |= info.commandCode == CommandCode.BLOCK;
			}//for
		}//for
		if (blocked && !hasBlock) {
			// Only a fresh press shows the refusal message, so holding a key does not open one
			// dialog per repeat.
			if (!repeat && (blockFlags & 2) != 0)
				showMessage(IRLinkUtilities.getHeadlessResource("app.vc.block.pressed.text"));
			return;
		}//if
		// The TIMER command itself is not executed; the rest of the list runs when the countdown
		// ends.
		if (!commands.isEmpty() && commands.get(0).commandCode == CommandCode.TIMER) {
			// Repeats of a TIMER key are ignored, so holding the key adds 15 minutes once.
			if (!repeat)
				addTimerStep(keyCode, commands.get(0), commands.subList(1, commands.size()));
			return;
		}//if
		runCommands(commands, repeat);
	}//signalReceived

	/**
	 * Runs the commands in order on the calling thread, so a SLEEP command delays the commands
	 * after it.
	 */
	private void runCommands(List<CommandInfo> commands, boolean repeat) {
		for (CommandInfo info : commands) {
			// Repeats run only commands that make sense held down; a held key does not relaunch
			// programs or toggle mute again.
			if (!repeat || info.commandCode == CommandCode.KEYBD_EVENT || info.commandCode == CommandCode.MOUSE_MOVE
					|| info.commandCode == CommandCode.VOLUME)
				processCommand(info, true);
		}//for
	}//runCommands

	private void addTimerStep(final Integer keyCode, CommandInfo timerInfo, final List<CommandInfo> rest) {
		long left;
		synchronized (timerDeadlines) {
			long now = System.currentTimeMillis();
			Long deadline = timerDeadlines.get(keyCode);
			// A new countdown starts at now plus 15 minutes; a running one is extended from its
			// current deadline. For example, a second press 5 minutes in gives 25 minutes left.
			long end = (deadline == null ? now : deadline.longValue()) + TIMER_STEP;
			timerDeadlines.put(keyCode, end);
			left = end - now;
			// A thread is started only for the first press; later presses just move the deadline
			// that this thread re-reads.
			if (deadline == null) {
				Thread countdown = new Thread() {
					@Override
					public void run() {
						synchronized (timerDeadlines) {
							long wait;
							try {
								// wait releases the lock, so addTimerStep can push the deadline
								// later; on waking, the loop re-reads it and keeps waiting until
								// it has passed.
								while ((wait = timerDeadlines.get(keyCode).longValue() - System.currentTimeMillis()) > 0)
									timerDeadlines.wait(wait);
							}catch(InterruptedException e) {
								return;
							}finally {
								// The entry is removed even when interrupted, so the next press
								// starts a fresh countdown and thread.
								timerDeadlines.remove(keyCode);
							}//try
						}//synchronized
						// Runs outside the lock, as a fresh press, so every remaining command
						// executes.
						runCommands(rest, false);
					}//run
				};
				// Daemon, so a pending countdown does not keep the JVM running.
				countdown.setDaemon(true);
				countdown.start();
			}//if
		}//synchronized
		// Bit 1 of the TIMER parameter shows the time left, rounded up to whole minutes: 900000 ms
		// gives 15, and 899999 ms also gives 15.
		if ((timerInfo.commandIntParam & 1) != 0)
			showMessage(MessageFormat.format(IRLinkUtilities.getHeadlessResource("app.vc.timer.text"),
					(left + 59999) / 60000));
	}//addTimerStep

	/**
	 * The dialog runs on its own thread so that the modal dialog does not block key handling.
	 */
	private static void showMessage(final String text) {
		new Thread() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(null, text, "IRLink", JOptionPane.INFORMATION_MESSAGE);
			}//run
		}.start();
	}//showMessage

	/**
	 * Executes a shared command code; false for a code it does not know or a command that failed.
	 */
	public boolean processCommand(CommandInfo command, boolean fromUser) {
		switch(command.commandCode) {
			case CommandCode.KEYBD_EVENT:
				Windows.sendKeyStroke((int)command.commandIntParam, command.commandStringParam);
				return true;
			case CommandCode.ACTIVATE_CONFIG:
				// Records the old config before switching, then sends CONFIG_SWITCHED through this
				// same method.
				prevConfigId = configProfile.currentConfigID;
				configProfile.switchConfig((int)command.commandIntParam);
				processCommand(new CommandInfo(CommandCode.CONFIG_SWITCHED, 0L, null), fromUser);
				return true;
			case CommandCode.CYCLE_CONFIG: {
				List<Integer> ids = new ArrayList<Integer>();
				// A null or blank list cycles through the configured ids from 2 to 6, in configMap
				// order.
				String list = command.commandStringParam == null ? "" : command.commandStringParam.trim();
				if (list.length() == 0) {
					for (Integer id : configProfile.configMap.keySet())
						if (id.intValue() >= 2 && id.intValue() <= 6)
							ids.add(id);
				}else {
					for (String id : list.split("\\s+"))
						ids.add(Integer.valueOf(id));
				}//if
				if (ids.isEmpty())
					return false;
				// indexOf gives -1 for a current id that is not in the list, so cycling starts at
				// the first id. With ids [2, 3, 5], current 3 goes to 5, current 5 goes back to 2,
				// and current 9 goes to 2.
				int next = ids.get((ids.indexOf(configProfile.currentConfigID) + 1) % ids.size()).intValue();
				processCommand(new CommandInfo(CommandCode.ACTIVATE_CONFIG, next, null), fromUser);
				return true;
			}//temp
			case CommandCode.BLOCK:
				blocked = !blocked;
				// The flags are replaced on every toggle, including the one that unblocks.
				blockFlags = command.commandIntParam;
				if (blocked && (blockFlags & 1) != 0)
					showMessage(IRLinkUtilities.getHeadlessResource("app.vc.block.on.text"));
				return true;
			case CommandCode.LAUNCH_PROGRAM:
				// Counts as success when launchProcess returns non-zero.
				return Windows.launchProcess(command.commandStringParam, new String[0], false) != 0;
			case CommandCode.SLEEP:
				try {
					Thread.sleep(command.commandIntParam);
				}catch(InterruptedException e) {
					// Restores the interrupt flag so the caller can still see it.
					Thread.currentThread().interrupt();
					return false;
				}//try
				return true;
			case CommandCode.MOUSE_MOVE: {
				// The parameter picks one of nine directions. Parameter 1 gives dx -10 and dy 10;
				// 5 gives no motion; 8 gives dx 0 and dy -10; 9 gives dx 10 and dy -10.
				int direction = (int)command.commandIntParam - 1;
				Windows.moveMouse((direction % 3 - 1) * MOUSE_STEP, (1 - direction / 3) * MOUSE_STEP);
				return true;
			}//temp
			case CommandCode.MOUSE_CLICK:
				Windows.mouseClick((int)command.commandIntParam);
				return true;
			case CommandCode.VOLUME:
				Windows.changeVolume((int)command.commandIntParam);
				return true;
			case CommandCode.MUTE:
				Windows.toggleMute();
				return true;
			case CommandCode.ACTIVATE_PROGRAM:
				return Windows.activateApp(command.commandStringParam);
			case CommandCode.TERMINATE_APPLICATION:
				Windows.terminateApp(command.commandStringParam);
				return true;
			case CommandCode.CONFIG_SWITCHED:
				// Beeps only when the playSounds setting is exactly "true".
				if (configProfile.localSettings != null && "true".equals(configProfile.localSettings.get("playSounds")))
					Toolkit.getDefaultToolkit().beep();
				return true;
			default:
				return false;
		}//switch
	}//processCommand

	/**
	 * Writes keyMap.xml, the settings file and the hardware profile file into one XML file.
	 */
	public static void backupAllSettingToFile(File file) {
		try {
			// Writes the in-memory profile to disk first, so the backup holds the current state.
			if (liveInstance != null)
				liveInstance.saveAll();
			StringBuilder sb = new StringBuilder(16384);
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<backup>\n");
			// The index of each name becomes the part attribute, and restoreAllSettings maps it
			// back through the same array, so the order of backupFileNames has to stay fixed.
			String[] names = backupFileNames();
			for (int i = 0; i < names.length; i++) {
				File part = new File(names[i]);
				// Files that do not exist are left out of the backup, and restoring leaves their
				// targets as they are.
				if (!part.exists())
					continue;
				sb.append("<file part=\"").append(i).append("\">")
					.append(IRLinkUtilities.encodeXMLString(new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8)))
					.append("</file>\n");
			}//for
			sb.append("</backup>\n");
			Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		}catch(Exception e) {
			ExceptionReport.ShowExceptionReport(e);
		}//try
	}//backupAllSettingToFile

	/**
	 * Writes the files held by a backup back in place; they take effect at the next start.
	 */
	public static void restoreAllSettings(File file) {
		try {
			final String[] names = backupFileNames();
			final Map<Integer, String> parts = new LinkedHashMap<Integer, String>();
			XMLReader r = IRLinkUtilities.getSAXparser();
			r.setContentHandler(new DefaultHandler() {
				// Null outside a file element, so whitespace between elements is not collected.
				private StringBuilder text;
				private int part;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (qName.equals("file")) {
						part = Integer.parseInt(attributes.getValue("part"));
						text = new StringBuilder();
					}//if
				}//startElement

				@Override
				public void characters(char[] ch, int start, int length) {
					// SAX may deliver one element's text in several chunks, so the chunks are
					// appended.
					if (text != null)
						text.append(ch, start, length);
				}//characters

				@Override
				public void endElement(String uri, String localName, String qName) {
					if (qName.equals("file")) {
						// A part that appears twice keeps the later content.
						parts.put(part, text.toString());
						text = null;
					}//if
				}//endElement
			});
			r.parse(new InputSource(file.toURI().toString()));
			for (Map.Entry<Integer, String> entry : parts.entrySet()) {
				// The part number indexes the current file names, so a backup restores into this
				// user's settings path.
				File target = new File(names[entry.getKey().intValue()]);
				// Creates missing parent folders before the file is written.
				target.getAbsoluteFile().getParentFile().mkdirs();
				Files.write(target.toPath(), entry.getValue().getBytes(StandardCharsets.UTF_8));
			}//for
		}catch(Exception e) {
			ExceptionReport.ShowExceptionReport(e);
		}//try
	}//restoreAllSettings

	/**
	 * Without a live instance, the default keyMap.xml name is used.
	 */
	private static String[] backupFileNames() {
		return new String[] {liveInstance != null ? liveInstance.keyMapFilename : "keyMap.xml",
				SettingsManager.getCurrentUserSettingsFilename(), SettingsManager.getAllUsersAppData() + "/" + HARDWARE_FILE};
	}//backupFileNames
}
