package com.privetec.shared.gui.processing;

/**
 * A module that edits an InfoModel: setModel fills it, commit returns the edited state.
 */
public interface ModelAware {
	public InfoModel commit();

	public void setModel(InfoModel model);
}
