/*
 * Paints infrared timings as stacked square-wave rows: the frame given to setRawData fills the top
 * row, and each event from setCleanData adds a row below with its raw code. Both setters keep the
 * reference and request a repaint; paintComponent scales all rows against the longest total
 * duration, so they share one time axis.
 */
package com.privetec.shared.gui.CustomSwing.component;

import com.privetec.shared.hardware.signalReceiver.SignalReceiverEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Draws infrared frames as square waves: the last raw frame on top, the learned clean code below.
 * Durations are in microseconds, starting with a pulse and alternating with spaces.
 */
public class Oscillograph extends JComponent {

	private static final Color RAW_COLOR = new Color(255, 210, 60);
	private static final Color CLEAN_COLOR = new Color(80, 230, 110);

	private int[] rawData;
	private List<SignalReceiverEvent> cleanData;

	public Oscillograph() {
		setPreferredSize(new Dimension(300, 90));
		setMinimumSize(new Dimension(100, 60));
	}

	public void setRawData(int[] rawData) {
		this.rawData = rawData;
		repaint();
	}

	public void setCleanData(List<SignalReceiverEvent> cleanData) {
		this.cleanData = cleanData;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The raw frame is added even when null, so it always owns the top band and clean rows
		// start at row 1.
		List<int[]> traces = new ArrayList<int[]>();
		traces.add(rawData);
		if (cleanData != null) {
			for (SignalReceiverEvent event : cleanData) {
				traces.add(event.getRawCode());
			}
		}
		// Starting at 1 keeps the divisor below non-zero when every trace is null or empty.
		long longest = 1;
		for (int[] trace : traces) {
			longest = Math.max(longest, totalDuration(trace));
		}

		int width = getWidth();
		int rowHeight = getHeight() / traces.size();
		g.setColor(isEnabled() ? Color.BLACK : Color.DARK_GRAY);
		g.fillRect(0, 0, width, getHeight());
		for (int row = 0; row < traces.size(); row++) {
			int[] trace = traces.get(row);
			if (trace == null) {
				continue;
			}
			g.setColor(row == 0 ? RAW_COLOR : CLEAN_COLOR);
			int high = row * rowHeight + 4;
			int low = (row + 1) * rowHeight - 4;
			int x = 2;
			long elapsed = 0;
			for (int i = 0; i < trace.length; i++) {
				elapsed += trace[i];
				// Cumulative time maps onto x from 2 to width - 2: with width 104 and longest
				// 1000, a first entry of 500 ends at 2 + 500 * 100 / 1000 = 52.
				int nextX = 2 + (int) (elapsed * (width - 4) / longest);
				// Even entries are pulses, drawn near the top of the band; odd entries are spaces,
				// drawn near the bottom.
				int level = i % 2 == 0 ? high : low;
				g.drawLine(x, level, nextX, level);
				if (i + 1 < trace.length) {
					g.drawLine(nextX, high, nextX, low);
				}
				x = nextX;
			}
		}
	}

	private static long totalDuration(int[] trace) {
		long total = 0;
		if (trace != null) {
			for (int duration : trace) {
				total += duration;
			}
		}
		return total;
	}
}
