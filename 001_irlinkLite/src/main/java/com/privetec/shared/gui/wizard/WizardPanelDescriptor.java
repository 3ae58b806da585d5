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
	private InfoModel handedModel;

	public WizardPanelDescriptor(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Called by the wizard just before the step is shown; hands a model to the step once, so that a
	 * step shown again keeps what the user chose on it.
	 */
	public void aboutToDisplayPanel(InfoModel model) {
		if (model != handedModel) {
			handedModel = model;
			setModel(model);
		}
	}

	public abstract Object getPanelDescriptorIdentifier();

	public abstract Object getNextPanelDescriptor();

	public abstract Object getBackPanelDescriptor();
}
