package com.privetec.shared.gui.sysTray;

import java.awt.Image;

/**
 * The image and tooltip of one tray icon state.
 */
public class TrayIconDescriptor {
	final Image image;
	final String tooltip;

	public TrayIconDescriptor(Image image, String tooltip) {
		this.image = image;
		this.tooltip = tooltip;
	}
}
