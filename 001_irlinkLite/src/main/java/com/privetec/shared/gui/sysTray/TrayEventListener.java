package com.privetec.shared.gui.sysTray;

/**
 * Receives the id of the tray menu item the user selected; 0 means the icon itself was activated.
 */
public interface TrayEventListener {
	public void trayMenuItemSelected(int item);
}
