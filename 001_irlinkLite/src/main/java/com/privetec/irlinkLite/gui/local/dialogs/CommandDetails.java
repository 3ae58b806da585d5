/*
 * Transparent base panel for command editors: it holds the CommandBean given to setCommandBean,
 * which subclasses extend to load their widgets, and an empty commitCommandBean they override to
 * write widget state back.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.shared.virtualControl.command.CommandBean;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class CommandDetails extends JPanel {
	
	public CommandDetails() {
		super();
		setOpaque(false);
	}
	
	public CommandDetails(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	protected CommandBean commandBean;
	public void commitCommandBean() {
		
	}
	
	public void setCommandBean(CommandBean commandBean) {
		this.commandBean = commandBean;
	}
}
