package com.privetec.shared.gui.sysTray;

import com.privetec.shared.hardware.HardwareProfile;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The program's icon in the system tray: one image and tooltip per registered state and a popup
 * menu whose items report their ids to the menu listeners.
 */
public class TrayIcon {
	private static TrayIcon instance;
	/** Held for the life of the process so that the single-instance lock stays taken. */
	private static FileLock lock;

	private Map<String, TrayIconDescriptor> descriptors = new HashMap<String, TrayIconDescriptor>();
	private List<TrayEventListener> listeners = new ArrayList<TrayEventListener>();
	private PopupMenu menu = new PopupMenu();
	private java.awt.TrayIcon icon;

	private TrayIcon() {
	}

	public static synchronized TrayIcon getInstance() {
		if (instance == null)
			instance = new TrayIcon();
		return instance;
	}

	public static Image loadImage(String path) throws IOException {
		File file = new File(path.replace('\\', '/'));
		Image image = ImageIO.read(file);
		if (image == null)
			throw new IOException("Unreadable image " + file.getAbsolutePath());
		return image;
	}

	/**
	 * Returns true when another running instance holds the lock file in the per-user folder;
	 * otherwise takes the lock for the rest of this process's life.
	 */
	public static synchronized boolean nativeCheckAlreadyRunning() throws IOException {
		File dir = new File(System.getProperty("user.home") + "/.irlink");
		dir.mkdirs();
		lock = new RandomAccessFile(new File(dir, "irlink.lock"), "rw").getChannel().tryLock();
		return lock == null;
	}

	public synchronized void registerTrayIcon(String key, TrayIconDescriptor descriptor) {
		descriptors.put(key, descriptor);
	}

	public synchronized void show(String key) {
		TrayIconDescriptor descriptor = descriptors.get(key);
		if (icon == null) {
			icon = new java.awt.TrayIcon(descriptor.image, descriptor.tooltip, menu);
			icon.setImageAutoSize(true);
			icon.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireItemSelected(0);
				}
			});
			try {
				SystemTray.getSystemTray().add(icon);
			} catch (AWTException e) {
				icon.setPopupMenu(null);
				icon = null;
				throw new IllegalStateException(e);
			}
		} else {
			icon.setImage(descriptor.image);
			icon.setToolTip(descriptor.tooltip);
		}
	}

	public void resetState() {
		show(HardwareProfile.getHardwareProfile().getInstalledSignalReceiver().isRunning() ? "normal" : "SR_error");
	}

	public synchronized void addMenuItem(String text, final int id) {
		MenuItem item = new MenuItem(text);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireItemSelected(id);
			}
		});
		menu.add(item);
	}

	public synchronized void addMenuListener(TrayEventListener listener) {
		listeners.add(listener);
	}

	private void fireItemSelected(int id) {
		for (TrayEventListener listener : listeners)
			listener.trayMenuItemSelected(id);
	}

	public synchronized void destroy() {
		if (icon != null) {
			SystemTray.getSystemTray().remove(icon);
			icon = null;
		}
	}
}
