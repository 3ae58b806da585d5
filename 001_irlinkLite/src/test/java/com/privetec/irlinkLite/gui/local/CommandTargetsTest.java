/*
 * Exercises two command editors against real targets: the termination editor and the
 * program-activation editor. In the termination editor, the running-program list must hold a file
 * taken from a bound bean exactly once and must commit whichever program is picked. In the
 * activation editor, a robot-driven mouse drag of the finder tool onto a window fills the target
 * list. Both tests build a bean with bean(), bind it with setCommandBean, change a control, call
 * commitCommandBean and read the string parameter of the first queued CommandInfo. The drag test
 * needs a real screen, so it shows the editor in a frame and does its Swing work on the event
 * thread.
 */
package com.privetec.irlinkLite.gui.local;

import static com.privetec.irlinkLite.gui.local.MainFrameTest.waitFor;
import static com.privetec.irlinkLite.gui.local.dialogs.CommandEditorsTest.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.gui.local.dialogs.ActivateProgram;
import com.privetec.irlinkLite.gui.local.dialogs.TargetWindowInfo;
import com.privetec.irlinkLite.gui.local.dialogs.TerminateApplication;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.CustomSwing.component.RunningApplicationComboBox;
import com.privetec.shared.gui.CustomSwing.finderTool.FinderTool;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandTargetsTest {

	/**
	 * The command that started this JVM; the tests expect the test process itself among the
	 * running programs and as the committed target.
	 */
	static final String JAVA = ProcessHandle.current().info().command().get();

	@BeforeAll
	static void resources() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		IRLinkUtilities.loadHeadlessResources();
	}

	/**
	 * A bean with a single CommandInfo carrying the given code, a zero int parameter and the
	 * target string, under a fixed plug-in id.
	 */
	static CommandBean bean(int alias, int code, String target) {
		return new CommandBean(1115914446097L, alias, new CommandInfo[] { new CommandInfo(code, 0, target) });
	}

	@Test
	void terminationOffersTheRunningProgramsAndListsAnAddedFileOnce() {
		TerminateApplication editor = new TerminateApplication();
		RunningApplicationComboBox apps = all(editor, RunningApplicationComboBox.class).get(0);
		File player = new File("/opt/player/player");
		CommandBean bean = bean(26, 13, player.getPath());
		editor.setCommandBean(bean);
		// Binding the same bean a second time must not add the file to the list again; the count
		// below checks this.
		editor.setCommandBean(bean);
		// players counts entries equal to the bound file; java keeps the index of the last entry
		// equal to this JVM's command and stays -1 if none matches.
		int players = 0, java = -1;
		for (int i = 0; i < apps.getItemCount(); i++) {
			players += apps.getItemAt(i).equals(player) ? 1 : 0;
			java = apps.getItemAt(i).equals(new File(JAVA)) ? i : java;
		}
		assertEquals(1, players);
		assertEquals(player, apps.getSelectedItem());
		assertTrue(java >= 0);
		// Picking the JVM's entry and committing must replace the file path in the bean's string
		// parameter.
		apps.setSelectedIndex(java);
		editor.commitCommandBean();
		assertEquals(JAVA, bean.getCommmandsQueue()[0].commandStringParam);
	}

	/**
	 * Screen coordinates of the component's middle, for the robot; getLocationOnScreen needs the
	 * component to be showing.
	 */
	static Point center(Component c) {
		Point p = c.getLocationOnScreen();
		return new Point(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
	}

	@Test
	void theFinderToolDroppedOnAWindowNamesItsProgramAndComponent() throws Exception {
		ActivateProgram editor = new ActivateProgram();
		JFrame frame = new JFrame();
		try {
			// The frame is built and shown on the event thread, and waitFor then polls until the
			// editor is on screen, since the robot needs real coordinates.
			SwingUtilities.invokeAndWait(() -> {
				frame.add(editor);
				frame.setSize(500, 200);
				frame.setVisible(true);
			});
			waitFor(editor::isShowing);
			CommandBean bean = bean(24, 12, "");
			SwingUtilities.invokeAndWait(() -> editor.setCommandBean(bean));
			Point from = center(all(editor, FinderTool.class).get(0));
			Point to = center(all(editor, MultiLineLabel.class).get(0));
			Robot robot = new Robot();
			robot.setAutoDelay(50);
			robot.mouseMove(from.x, from.y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			// A midway move turns press and release into a drag with motion, rather than a jump
			// straight to the target.
			robot.mouseMove((from.x + to.x) / 2, (from.y + to.y) / 2);
			robot.mouseMove(to.x, to.y);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.waitForIdle();
			// The drop must leave exactly one window in the first combo box, and its child class
			// must be that of the label under the release point.
			JComboBox<?> targets = all(editor, JComboBox.class).get(0);
			waitFor(() -> targets.getItemCount() == 1);
			TargetWindowInfo picked = (TargetWindowInfo) targets.getSelectedItem();
			assertEquals(MultiLineLabel.class.getName(), picked.childWindowClass);
			SwingUtilities.invokeAndWait(editor::commitCommandBean);
			// The committed parameter is "path=" followed by the owning program's command, which
			// is this JVM because the frame belongs to the test process.
			assertEquals("path=" + JAVA, bean.getCommmandsQueue()[0].commandStringParam);
		} finally {
			// Disposed in finally, so a failed assertion leaves no frame on screen.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
