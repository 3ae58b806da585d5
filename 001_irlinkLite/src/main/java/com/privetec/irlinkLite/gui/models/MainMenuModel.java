/*
 * Carries the selected mode id between this side and the OSD main menu. marshall writes it as a
 * single mmm element, and startElement reads it back from a SAX parse into the shared instance
 * that both getCleanMainMenuModel overloads return.
 */
package com.privetec.irlinkLite.gui.models;

import com.privetec.irlinkLite.gui.remote.SerialisableModel;

import java.nio.CharBuffer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MainMenuModel extends SerialisableModel {
	private static final String TAG1 = "<mmm selectedModeID=\"";
	private static final String TAG2 = "\"/>";
	/**
	 * Reserves 2 digits, so 21+3+2 = 26 chars, exactly the length written for id 12.
	 */
	private static final int TOTAL_LENGTH = TAG1.length() + TAG2.length() + 2/*selectedModeID*/;
	
	private static MainMenuModel cachedMainMenuModel = new MainMenuModel();
	/**
	 * Sets the id on the single cached instance and returns it; the no-argument form sets 0.
	 */
	public static MainMenuModel getCleanMainMenuModel(int selectedModeID) {
		cachedMainMenuModel.selectedModeID = selectedModeID;
		return cachedMainMenuModel;
	}
	public static MainMenuModel getCleanMainMenuModel() {
		return getCleanMainMenuModel(0);
	}
	
	public int selectedModeID;
	
	private MainMenuModel() {}
	
	public void marshall(CharBuffer chB) {
		chB.put(TAG1).put(String.valueOf(selectedModeID)).put(TAG2);
	}
	
	public long getTypicalCapacity() {
		return TOTAL_LENGTH;
	}
	
	private static final String MM_TAG = "mmm";
	private static final String SELECTED_ID_ATTR = "selectedModeID";
	/**
	 * Stores into the cached instance, not into this. A missing attribute gives 3, and a
	 * non-numeric one throws NumberFormatException.
	 */
	public final void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        if (qName.equals(MM_TAG)) {
			String temp = attrs.getValue(SELECTED_ID_ATTR); 
			if (null == temp) {
        		MainMenuModel.cachedMainMenuModel.selectedModeID = 3;
        	} else {
        		MainMenuModel.cachedMainMenuModel.selectedModeID = Integer.parseInt(temp);
        	}
        	
        }
    }

}
