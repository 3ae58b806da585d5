package com.privetec.shared.gui.model.actions;

/**
 * The command suites of one remote control key as edited in the actions panel.
 */
public class KeyInfoModel {

	public int keyID;
	public boolean isKeyConfigAware;
	public ConfigListModel configListModel;

	public KeyInfoModel(int keyID) {
		this.keyID = keyID;
	}
}
