package com.privetec.shared.gui.wizard;

import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.processing.ModelAware;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * One step of a Wizard, found by its identifier; it names the steps before and after it, FINISH
 * after the last one.
 */
public abstract class WizardPanelDescriptor extends JPanel implements ModelAware {

	public static final Object FINISH = "FINISH";

	protected Wizard wizard;

	public WizardPanelDescriptor(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Called by the wizard just before the step is shown; hands the model to the step.
	 */
	public void aboutToDisplayPanel(InfoModel model) {
		setModel(model);
	}

	public abstract Object getPanelDescriptorIdentifier();

	public abstract Object getNextPanelDescriptor();

	public abstract Object getBackPanelDescriptor();
}
