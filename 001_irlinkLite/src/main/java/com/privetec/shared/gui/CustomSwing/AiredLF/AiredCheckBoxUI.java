/*
 * createUI gives each box its own delegate, and getDefaultIcon returns the single shared
 * FLAT_ICON. That icon reads the button's model on every paint, so one instance draws checked,
 * unchecked, armed and disabled states. Callers install it with setUI, as CyclicallySwitchConfig
 * does.
 */
package com.privetec.shared.gui.CustomSwing.AiredLF;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/**
 * Check box delegate that draws a flat box with a tick instead of the look and feel's icon.
 */
public class AiredCheckBoxUI extends BasicCheckBoxUI {

	/**
	 * The icon is 13 by 13; the box is drawn with SIZE - 1 because drawRect covers width + 1
	 * pixels, so 12 gives a 13-pixel outline.
	 */
	private static final int SIZE = 13;
	private static final Color BORDER = new Color(90, 110, 130);
	private static final Color TICK = new Color(30, 60, 110);

	public static ComponentUI createUI(JComponent c) {
		return new AiredCheckBoxUI();
	}

	@Override
	public Icon getDefaultIcon() {
		return FLAT_ICON;
	}

	private static final Icon FLAT_ICON = new Icon() {

		public void paintIcon(Component c, Graphics g, int x, int y) {
			ButtonModel model = ((AbstractButton) c).getModel();
			// Painting on a copy keeps the antialiasing and stroke from reaching the caller's
			// Graphics; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Pressed with the mouse over it (armed) gives a light blue-grey fill, enabled gives
			// white, and disabled gives light grey.
			g2.setColor(model.isEnabled() ? (model.isArmed() ? new Color(220, 230, 240) : Color.WHITE) : new Color(230, 230, 230));
			g2.fillRect(x, y, SIZE - 1, SIZE - 1);
			g2.setColor(model.isEnabled() ? BORDER : Color.GRAY);
			g2.drawRect(x, y, SIZE - 1, SIZE - 1);
			if (model.isSelected()) {
				g2.setColor(model.isEnabled() ? TICK : Color.GRAY);
				g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				// The tick runs from (3,6) down to (5,9) and up to (9,3), relative to the icon's
				// corner.
				g2.drawPolyline(new int[] { x + 3, x + 5, x + 9 }, new int[] { y + 6, y + 9, y + 3 }, 3);
			}
			g2.dispose();
		}

		public int getIconWidth() {
			return SIZE;
		}

		public int getIconHeight() {
			return SIZE;
		}
	};
}
