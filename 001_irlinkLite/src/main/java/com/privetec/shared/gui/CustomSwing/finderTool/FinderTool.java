package com.privetec.shared.gui.CustomSwing.finderTool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Cross-hair that is dragged onto a window: while dragging and on release the listeners learn the
 * program of the window under the pointer and the class of the component there.
 */
public class FinderTool extends JComponent {

	private static final int SIZE = 24;

	private List<FinderEventListener> listeners = new ArrayList<FinderEventListener>();
	private boolean dragging;

	public FinderTool() {
		setPreferredSize(new Dimension(SIZE, SIZE));
		setMinimumSize(getPreferredSize());
		MouseAdapter mouseHandler = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragging = true;
				setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
				repaint();
			}

			public void mouseDragged(MouseEvent e) {
				fireFinderEvent(FinderEvent.WINDOW_FOUND, e.getLocationOnScreen());
			}

			public void mouseReleased(MouseEvent e) {
				dragging = false;
				setCursor(Cursor.getDefaultCursor());
				repaint();
				fireFinderEvent(FinderEvent.WINDOW_SELECTED, e.getLocationOnScreen());
			}
		};
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	public void addFinderEventListener(FinderEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * The program is the one of this process, the only one the Windows stand-in can name; the
	 * child class is the class of the component of this program's windows under the point.
	 */
	private void fireFinderEvent(int id, Point screenPoint) {
		String program = ProcessHandle.current().info().command().orElse(System.getProperty("java.home") + "/bin/java");
		String childClass = null;
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window.getBounds().contains(screenPoint)) {
				Point point = new Point(screenPoint);
				SwingUtilities.convertPointFromScreen(point, window);
				Component child = SwingUtilities.getDeepestComponentAt(window, point.x, point.y);
				childClass = child == null ? null : child.getClass().getName();
			}
		}
		FinderEvent event = new FinderEvent(this, id, program, childClass);
		for (FinderEventListener listener : new ArrayList<FinderEventListener>(listeners)) {
			listener.finderEvent(event);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int x = (getWidth() - SIZE) / 2;
		int y = (getHeight() - SIZE) / 2;
		g2.setColor(Color.WHITE);
		g2.fillRect(x, y, SIZE - 1, SIZE - 1);
		g2.setColor(Color.GRAY);
		g2.drawRect(x, y, SIZE - 1, SIZE - 1);
		if (!dragging) {
			g2.setColor(Color.BLACK);
			g2.setStroke(new BasicStroke(1.5f));
			g2.drawOval(x + 5, y + 5, SIZE - 11, SIZE - 11);
			g2.drawLine(x + SIZE / 2, y + 3, x + SIZE / 2, y + SIZE - 4);
			g2.drawLine(x + 3, y + SIZE / 2, x + SIZE - 4, y + SIZE / 2);
		}
		g2.dispose();
	}
}
