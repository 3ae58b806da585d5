package com.privetec.shared.gui.CustomSwing.component;

import java.awt.Dimension;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Read-only label whose text wraps at word boundaries to the width the layout gives it.
 */
public class MultiLineLabel extends JTextArea {

	private static final int NARROWEST = 100;

	public MultiLineLabel() {
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(null);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
		setDisabledTextColor(UIManager.getColor("Label.disabledForeground"));
	}

	/**
	 * The height follows the wrapped text at the current width; the width asked for stays small so
	 * that the layout can narrow the label again after it was widened.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		size.width = Math.min(size.width, NARROWEST);
		return size;
	}
}
