/*
 * The one static method always prints the stack trace to standard error. When a display exists, it
 * then shows a modal error dialog titled with the exception's class name, with the message above a
 * scrolling trace. The call blocks until the user closes the dialog.
 */
package com.privetec.shared.etc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ExceptionReport {

	/**
	 * Prints the stack trace and, where a display exists, shows the failure's message and stack
	 * trace in a modal dialog.
	 */
	public static void ShowExceptionReport(Exception e){
		e.printStackTrace();
		// Without a display, JOptionPane would throw HeadlessException, so only the printed trace
		// is left.
		if(GraphicsEnvironment.isHeadless()) return;
		StringWriter trace=new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		JTextArea area=new JTextArea(trace.toString());
		area.setEditable(false);
		// Caret 0 makes the scroll pane show the top of the trace, where the exception line is.
		area.setCaretPosition(0);
		JScrollPane scroll=new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(560, 240));
		JPanel panel=new JPanel(new BorderLayout(0, 8));
		// String.valueOf shows a null message as the text "null".
		panel.add(new JLabel(String.valueOf(e.getLocalizedMessage())), BorderLayout.NORTH);
		panel.add(scroll, BorderLayout.CENTER);
		JOptionPane.showMessageDialog(null, panel, e.getClass().getName(), JOptionPane.ERROR_MESSAGE);
	}
}
