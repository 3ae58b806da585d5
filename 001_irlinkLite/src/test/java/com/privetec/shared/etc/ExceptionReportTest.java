/*
 * Shows an exception report for a fresh exception, closes the dialog from a timer, and checks that
 * the dialog's labels and text fields held both the message and the stack trace.
 */
package com.privetec.shared.etc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class ExceptionReportTest {

	/**
	 * Walks the component tree depth first and appends the text of every label and text component
	 * it finds.
	 */
	private static void collectText(Component c, StringBuilder sb){
		if(c instanceof JLabel) sb.append(((JLabel)c).getText());
		if(c instanceof JTextComponent) sb.append(((JTextComponent)c).getText());
		if(c instanceof Container)
			for(Component child:((Container)c).getComponents()) collectText(child, sb);
	}

	@Test
	void showsMessageAndStackTraceInADialogAndReturns(){
		final StringBuilder shown=new StringBuilder();
		// Swing timers fire on the event thread every 100 ms; each firing copies the text of any
		// showing dialog and disposes it, which is what lets the report call return.
		Timer closer=new Timer(100, e->{
			for(Window w:Window.getWindows())
				if(w instanceof Dialog&&w.isShowing()){
					collectText(w, shown);
					w.dispose();
				}
		});
		closer.start();
		ExceptionReport.ShowExceptionReport(new IllegalStateException("broken plug-in"));
		closer.stop();
		assertTrue(shown.indexOf("broken plug-in")>=0, shown.toString());
		// The stack trace must name this very test method, since the exception was created inside
		// it.
		assertTrue(shown.indexOf("ExceptionReportTest.showsMessageAndStackTraceInADialogAndReturns")>=0);
	}
}
