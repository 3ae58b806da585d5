/*
 * Modal dialog that shows registered steps in a CardLayout, keyed by the string form of each step
 * identifier, and moves through them with Back, Next or Finish, and Cancel. The caller registers
 * the steps, sets the model, picks the first step with setCurrentPanel, then blocks in
 * showModalDialog. Next makes the current step commit and keeps the returned model, which the next
 * step receives before it is shown; Finish also sets OK_OPTION before closing. commit returns the
 * model as last committed.
 */
package com.privetec.shared.gui.wizard;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.processing.InfoModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog that leads through registered WizardPanelDescriptors with Back, Next (Finish on the
 * last step) and Cancel. Each step commits the shared model when left forward.
 */
public class Wizard extends JDialog implements ActionListener {

	/**
	 * A second step with the same identifier replaces the first in this map.
	 */
	private Map<Object, WizardPanelDescriptor> panels = new HashMap<Object, WizardPanelDescriptor>();
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);
	private JButton btnBack = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.wizard.back"));
	private JButton btnNext = new JButton();
	private JButton btnCancel = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.shared.gui.wizard.cancel"));
	private WizardPanelDescriptor currentPanel;
	private InfoModel model;
	/**
	 * Stays CANCEL_OPTION unless Finish is pressed, so closing the window counts as cancel.
	 */
	private int returnCode = JOptionPane.CANCEL_OPTION;

	public Wizard(Frame owner) {
		super(owner, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		cardPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnBack);
		buttons.add(btnNext);
		buttons.add(btnCancel);
		btnBack.addActionListener(this);
		btnNext.addActionListener(this);
		btnCancel.addActionListener(this);
		getContentPane().add(cardPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	public void registerWizardPanel(WizardPanelDescriptor panel) {
		panel.wizard = this;
		panels.put(panel.getPanelDescriptorIdentifier(), panel);
		// Card names come from String.valueOf, so identifiers must differ as strings.
		cardPanel.add(panel, String.valueOf(panel.getPanelDescriptorIdentifier()));
	}

	public void setModel(InfoModel model) {
		this.model = model;
	}

	public InfoModel commit() {
		return model;
	}

	/**
	 * The id must name a registered step; otherwise currentPanel is null and the next line throws.
	 */
	public void setCurrentPanel(Object id) {
		currentPanel = panels.get(id);
		currentPanel.aboutToDisplayPanel(model);
		cardLayout.show(cardPanel, String.valueOf(id));
		btnBack.setEnabled(currentPanel.getBackPanelDescriptor() != null);
		// FINISH is compared by identity, so a step must return that very constant to get the
		// Finish label.
		btnNext.setText(IRLinkUtilities.guiResourceBundle.getString(
				currentPanel.getNextPanelDescriptor() == WizardPanelDescriptor.FINISH ? "app.shared.gui.wizard.finish" : "app.shared.gui.wizard.next"));
	}

	/**
	 * Blocks until the wizard is finished (OK_OPTION) or cancelled or closed (CANCEL_OPTION).
	 */
	public int showModalDialog() {
		// Reset on each call, so a finish from an earlier showing is not reported again.
		returnCode = JOptionPane.CANCEL_OPTION;
		setLocationRelativeTo(getOwner());
		// Blocks here, the dialog being modal, until dispose hides it.
		setVisible(true);
		return returnCode;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnBack) {
			setCurrentPanel(currentPanel.getBackPanelDescriptor());
		} else if (e.getSource() == btnNext) {
			Object next = currentPanel.getNextPanelDescriptor();
			// Only Next commits; a step left with Back keeps its edits but does not pass them into
			// the model.
			model = currentPanel.commit();
			if (next == WizardPanelDescriptor.FINISH) {
				returnCode = JOptionPane.OK_OPTION;
				dispose();
			} else {
				setCurrentPanel(next);
			}
		} else {
			dispose();
		}
	}
}
