/*
 * Starts a tray-resident application and routes remote-control signals to it. The constructor does
 * the steps in a fixed order: it reads the module version from the jar manifest, loads user
 * settings and locale resources, stops if another instance is running, registers tray icons and
 * loads hardware drivers. It then initialises the shared VirtualControl, matches the stored
 * receiver and remote identifiers against the installed hardware, starts the receiver and builds
 * the tray menu. After that, keys arrive through signalReceived and menu choices through
 * trayMenuItemSelected, and both use the static virtualControl and mainFrame. die shuts everything
 * down and exits.
 */
package com.privetec.irlinkLite;

import com.privetec.irlinkLite.gui.local.MainFrame;
import com.privetec.irlinkLite.gui.osd.OsdManager;
import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.CountManager;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.gui.sysTray.TrayEventListener;
import com.privetec.shared.gui.sysTray.TrayIcon;
import com.privetec.shared.gui.sysTray.TrayIconDescriptor;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.remoteControl.EditableRemoteControl;
import com.privetec.shared.hardware.signalReceiver.SignalListener;
import com.privetec.shared.hardware.signalReceiver.SignalReceiver;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.config.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

public class Main implements SignalListener, TrayEventListener {
	/**
	 * Identifiers given to addMenuItem and compared in trayMenuItemSelected; SHOW_OSD is also used
	 * as a key into configMap to check whether the OSD command has a plugin assigned.
	 */
	private static Integer HELP = 4;
	private static Integer SHOW_OSD = 3;	
	private static Integer SHOW_CONFIG = 1;
	private static Integer EXIT = 2;

	/**
	 * Created on the first request to show the configuration window and reused afterwards; while
	 * it is visible, received keys go to its remote view instead of the virtual control.
	 */
	public static MainFrame mainFrame;	
	private static VirtualControl virtualControl;
	
	public Main() throws Exception {
		// The jar is found by a relative name, so the working directory must hold irlink.lite.jar;
		// its Module-Version attribute becomes the irlink.version system property.
		File jarFile = new File("irlink.lite.jar");
		JarFile jar = new JarFile(jarFile);
		Attributes atr = jar.getManifest().getMainAttributes();
		System.setProperty("irlink.version", atr.getValue("Module-Version"));
		jar.close();
		
		Windows.initialize();

		// загрузим основные настройки программы, чтобы определить
		// локальные настройки пользователя (определяет язык интерфейса и пр.)
		SettingsManager settingsManager = new SettingsManager();
		settingsManager.loadConfiguration(SettingsManager
				.getCurrentUserSettingsFilename());
		
		// установим языковые настройки
		String language = "";
		
		Map<String, String> localProfileMap = settingsManager.getLocalSettings();
				
		// The assignment inside the condition picks up the stored "locale" entry; the system
		// default language is used only when there are no local settings or no such entry.
		if (localProfileMap == null || (language = localProfileMap.get("locale")) == null)
			language = Locale.getDefault().getLanguage();
		Locale.setDefault(new Locale(language));

		/*
		 * не всегда удается сразу загрузить ресурсы для выбранного языка, т.к.
		 * далеко не всем переводы нужны, поэтому есть вероятность, что для
		 * выбранного языка не будет файла локализации, в таком случае приходится
		 * грузить ресурсы для русского языка
		 */
		try {
			IRLinkUtilities.loadHeadlessResources();
		} catch (MissingResourceException e) {
			// If the second load also fails, the exception is not caught here and leaves the
			// constructor for main to report.
			Locale.setDefault(new Locale("ru"));
			IRLinkUtilities.loadHeadlessResources();
		}

		// This check runs before any tray icon is registered; a second instance shows the message
		// and exits with status 1.
		if (TrayIcon.nativeCheckAlreadyRunning()) {
			JOptionPane.showMessageDialog(null, IRLinkUtilities.headlessResourceBundle.getString("app.run.allready.text"), IRLinkUtilities.headlessResourceBundle.getString("app.run.allready.cap"), JOptionPane.INFORMATION_MESSAGE);
			System.exit(1);
		}

		TrayIconDescriptor descriptor = new TrayIconDescriptor(TrayIcon
				.loadImage("images\\ir_link_waiting.ico"),
				IRLinkUtilities.headlessResourceBundle.getString("app.tray.start.tooltip"));

		TrayIcon.getInstance().registerTrayIcon("wainting", descriptor);
		TrayIcon.getInstance().show("wainting");

		// загрузка профиля оборудования
		HardwareProfile hardwareProfile = HardwareProfile.getHardwareProfile();
		// пытаемся загрузить драйвера устройств
		if (!hardwareProfile.loadHardwareDrivers()) {
			// не удалось загрузить драйвера линкера
			JOptionPane.showMessageDialog(null, IRLinkUtilities.headlessResourceBundle.getString("app.run.firstrun.text"), IRLinkUtilities.headlessResourceBundle.getString("app.run.firstrun.cap"), JOptionPane.INFORMATION_MESSAGE);
			// die ends the process, so no later startup step runs when the drivers fail to load.
			die();
		}

		virtualControl = VirtualControl.getVirtualControl();
		virtualControl.tryToInit("keyMap.xml");

		// This class itself shows only "wainting" and "search"; the "config", "normal" and
		// "SR_error" icons are registered here so they can be selected by key.
		descriptor = new TrayIconDescriptor(TrayIcon
				.loadImage("images\\ir_link_config.ico"), IRLinkUtilities.getHeadlessResource("app.tray.config.tooltip"));
		TrayIcon.getInstance().registerTrayIcon("config", descriptor);

		descriptor = new TrayIconDescriptor(TrayIcon
				.loadImage("images\\ir_link.ico"), IRLinkUtilities.getHeadlessResource("app.tray.ok.tooltip"));
		TrayIcon.getInstance().registerTrayIcon("normal", descriptor);

		descriptor = new TrayIconDescriptor(TrayIcon
				.loadImage("images\\ir_link_error.ico"), IRLinkUtilities.getHeadlessResource("app.tray.error.tooltip"));
		TrayIcon.getInstance().registerTrayIcon("SR_error", descriptor);

		descriptor = new TrayIconDescriptor(TrayIcon
				.loadImage("images\\ir_link_search.ico"), IRLinkUtilities.getHeadlessResource("app.tray.search.tooltip"));
		
		TrayIcon.getInstance().registerTrayIcon("search", descriptor);

		// добавление в автозагрузку
		String autostartValue = virtualControl.configProfile.localSettings.get("irlink_lite_autostart");
		// A missing setting counts as enabled; any stored value other than "true" (case ignored)
		// turns autostart off, as Boolean.valueOf does.
		boolean autostart = autostartValue == null ? true : Boolean.valueOf(autostartValue);
		Windows.checkStartUp("IRLink", "\"" + System.getProperty("user.dir") + "\\IRLink.Lite.exe\"", autostart);

		EditableRemoteControl remoteControl = hardwareProfile.getInstalledRemoteControl();

		
		SignalReceiver iRMan = hardwareProfile.getInstalledSignalReceiver();

		// Registers this object so that every key from the receiver passes through signalReceived.
		iRMan.setSignalListener(this);
		
		/*
		 * проверяем, не был ли изменен сигнальный ресивер
		 */
		String oldSignalReceiver = virtualControl.configProfile.localSettings.get("lastSignalReceiver");
		// The receiver id is kept as a decimal string and compared as text with the saved one.
		String currentSignalReceiver = Long.toString(iRMan.getUniqueId());
		
		// On the first run the id is only recorded and no receiver settings are touched.
		if (oldSignalReceiver == null) {
			virtualControl.configProfile.localSettings.put("lastSignalReceiver", currentSignalReceiver);
		} else if (!oldSignalReceiver.equals(currentSignalReceiver)) {
			// если ресивер был изменен, то при следующем запуске его нужно сконфигурировать заново
			virtualControl.configProfile.localSettings.put("lastSignalReceiver", currentSignalReceiver);
			// Removing these entries means startDevice below receives localSettings without the
			// old receiver's tuning values.
			virtualControl.configProfile.localSettings.remove("signalReceiver");
			virtualControl.configProfile.localSettings.remove("repeatDelay");
			virtualControl.configProfile.localSettings.remove("callbackFreq");
			virtualControl.configProfile.localSettings.remove("sensitivity");			
		}

		
		/**
		 * если плагин управления еще не сконфигурирован (или пульт не идентичен
		 * тому, для которого был сконфигурирован плагин), надо затребовать
		 * автоконфигурацию или в случае её отказа - ручную настройку
		 */
		long targetRemoteId = virtualControl.configProfile.keyMapping.targetRemoteControlId;

		// Example: a stored id of 7 with a remote id of 9 triggers doAutoConfig(remote, false). A
		// stored id of 0 only records the current id in this run, so the empty-mapping check is
		// not reached. With matching ids, an empty key mapping gives doAutoConfig(false), and a
		// SHOW_OSD entry with relatedPluginId 0 gives doAutoConfig(true).
		if (targetRemoteId != 0 && targetRemoteId != remoteControl.getUniqueId()) {
			// идентификатор последнего сконфигурированного пульта
			// присутствует, но он не совпадает с текущим
			virtualControl.doAutoConfig(remoteControl, false);
		} else {
			if (targetRemoteId == 0) {
				// это первый старт приложения, присвоим пульту
				// идентификатор
				virtualControl.configProfile.keyMapping.targetRemoteControlId = remoteControl.getUniqueId();
			} else if (virtualControl.configProfile.keyMapping.isEmpty()) {
				// таблица назначений ключей еще не готова, произведем
				// автоконфигурацию
				virtualControl.doAutoConfig(remoteControl, false);
			} else if (virtualControl.configProfile.configMap.get(SHOW_OSD).relatedPluginId == 0) {
				/*
				 * управляющий контроллер выбирается на отдельной вкладке,
				 * если он не сконфигурирован, надо произвести переконфигурацию
				 */
				virtualControl.doAutoConfig(remoteControl, true);
			}
		}

		TrayIcon.getInstance().show("search");
		// The "search" icon stays up while the receiver starts with the current local settings.
		iRMan.startDevice(virtualControl.configProfile.localSettings);
		/*
		 * ресивер может отключиться, например, если не настроена операционная
		 * система
		 */
		
		if (iRMan.isRunning()) {
			// The device state is saved only if the receiver is still running after it starts;
			// otherwise the changes made above, including the new receiver id, are not written to
			// disk here.
			iRMan.saveDeviceState(virtualControl.configProfile.localSettings);
			SettingsManager.saveConfiguration(SettingsManager.getCurrentUserSettingsFilename(),
					virtualControl.configProfile.localSettings);
		}

		virtualControl.initOSD();

		// The listener is added before the items, and each item carries one of the identifiers
		// above, which comes back as the item argument.
		TrayIcon.getInstance().addMenuListener(this);
		TrayIcon.getInstance().addMenuItem(IRLinkUtilities.getHeadlessResource
				("app.tray.menu.osd.text"), SHOW_OSD);
		TrayIcon.getInstance().addMenuItem(IRLinkUtilities.getHeadlessResource
				("app.tray.menu.config.text"),
				SHOW_CONFIG);
		TrayIcon.getInstance().addMenuItem(IRLinkUtilities.getHeadlessResource
				("app.tray.menu.help.text"), HELP);
		TrayIcon.getInstance().addMenuItem(IRLinkUtilities.getHeadlessResource
				("app.tray.menu.exit.text"), EXIT);
		TrayIcon.getInstance().resetState();

		CountManager.incrementCountAndSave();
	}

	/**
	 * A "doLog" argument anywhere in the list sends both stdout and stderr to irlink.log in the
	 * working directory and overwrites any previous file.
	 */
	public static void main(String[] args) {
		try {
			for (String arg : args) {
				if (arg.equals("doLog")) {
					PrintStream stream = new PrintStream(
							new FileOutputStream("irlink.log"));
					System.setErr(stream);
					System.setOut(stream);
				}
			}

			new Main();

		} catch (Exception e) {
			ExceptionReport.ShowExceptionReport(e);
			OsdManager.closeAllLivingOsd();
			System.exit(0);
		}
	}

	/**
	 * While the configuration window is visible, a key only selects its button in the remote view
	 * and runs no command. Otherwise the key and repeat flag are forwarded with null in place of
	 * the processed data.
	 */
	public void signalReceived(Integer keyCode, boolean repeat, int[] proccessedData) {
		if (mainFrame != null && mainFrame.isVisible()) {
			mainFrame.remoteControlView.selectKey(keyCode);
		} else {
			virtualControl.signalReceived(keyCode, repeat, null);
		}
	}

	/**
	 * Synchronized on this instance, so show and hide requests from tray threads run one at a
	 * time; exceptions are printed and swallowed.
	 */
	private synchronized void setWindowVisible(boolean visibility) {
		try {
			if (visibility) {
				// больше не следим за сменой активных процессов
				virtualControl.configWindowOpened();

				// The first show loads the installed remote's key roles and then builds MainFrame;
				// later calls reuse the same frame.
				if (mainFrame == null) {
					TrayIcon.getInstance().show("wainting");
					HardwareProfile.getHardwareProfile().getInstalledRemoteControl().loadKeyRoles();
					mainFrame = new MainFrame();
				}
				if (!mainFrame.isVisible()) {
					TrayIcon.getInstance().show("wainting");
					mainFrame.setVisible(true);
				}
			} else {
				if (mainFrame != null) {
					TrayIcon.getInstance().show("wainting");
					mainFrame.setVisible(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void trayMenuItemSelected(int item) {
		// Item 0, which none of the added menu items uses, is handled like SHOW_OSD.
		if (item == 0 || item == SHOW_OSD) {
			// Each action runs on a new thread so the synchronized tray callback returns at once;
			// only the dispatch is serialised, not the work.
			new Thread(new Runnable() {
				public void run() {
					CommandInfo com = new CommandInfo(CommandCode.OSD_TOGGLE_MAIN_MENU);
					virtualControl.processCommand(com, false);
				}
			}).start();
		} else if (item == SHOW_CONFIG) {
			new Thread(new Runnable() {
				public void run() {
					setWindowVisible(true);
				}
			}).start();
		} else if (item == EXIT) {
			// Set explicitly as non-daemon so the JVM stays alive until die reaches System.exit.
			Thread dieThread = new Thread(new Runnable() {
				public void run() {
					die();

				}
			});
			dieThread.setDaemon(false);
			dieThread.start();
		} else if (item == HELP) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					// The help path is relative to the working directory; if the file is missing,
					// the message uses mainFrame as its parent, which may still be null.
					File helpFile = new File("../help/IRLink.Lite.chm");
					if (!helpFile.exists()) {
						JOptionPane.showMessageDialog(mainFrame, IRLinkUtilities.headlessResourceBundle.getString
				("app.run.nohelp.text"), IRLinkUtilities.headlessResourceBundle.getString("app.run.nohelp.cap"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						Windows.launchApplication(helpFile.getAbsolutePath(), true);
					}
				}
			});
			t.setDaemon(false);
			t.start();
		}
	}

	/**
	 * Callable from the constructor before virtualControl is set, so that field and the receiver
	 * are null-checked. The order is: hide the window, shut down control, stop the receiver,
	 * remove the tray icon, stop the process monitor, then exit with status 1.
	 */
	public static void die() {
		TrayIcon.getInstance().show("wainting");

		if (mainFrame != null && mainFrame.isVisible()) {
			mainFrame.setVisible(false);
		}

		if (virtualControl != null) {
			virtualControl.shutDown();
		}

		SignalReceiver iRMan = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver();
		if (iRMan != null) iRMan.stopDevice();

		TrayIcon.getInstance().destroy();

		if (Windows.ProcessActivationMonitor.getInstance() != null) {
			Windows.ProcessActivationMonitor.getInstance()
					.stopProcessActivationMonitor();
		}

		System.exit(1);
	}
}
