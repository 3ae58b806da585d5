package com.privetec.shared.gui.CustomSwing.component;

import java.io.File;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box of the programs of the running processes, as File items; other files can be added.
 */
public class RunningApplicationComboBox extends JComboBox<File> {

	public RunningApplicationComboBox() {
		final TreeSet<String> programs = new TreeSet<String>();
		ProcessHandle.allProcesses().forEach(process -> process.info().command().ifPresent(programs::add));
		for (String program : programs) {
			if (new File(program).isFile()) {
				addItem(new File(program));
			}
		}
	}

	/**
	 * A file already listed is not listed twice.
	 */
	@Override
	public void addItem(File item) {
		if (((DefaultComboBoxModel<File>) getModel()).getIndexOf(item) < 0) {
			super.addItem(item);
		}
	}
}
