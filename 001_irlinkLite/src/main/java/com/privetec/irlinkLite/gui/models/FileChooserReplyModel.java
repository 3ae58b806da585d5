/*
 * Reads the OSD's reply from the file chooser. When a SAX parser reports an fcrm element, its
 * selectionModeID and selectedFile attributes are stored on the one shared instance that
 * getCleanFileChooserReplyModel returns, and callers read the fields from that instance.
 */
package com.privetec.irlinkLite.gui.models;

import com.privetec.irlinkLite.gui.remote.SerialisableModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FileChooserReplyModel extends SerialisableModel {
	private static FileChooserReplyModel cachedFileChooserReplyModel = new FileChooserReplyModel();
	
	/**
	 * Only selectedFile is cleared, because selectionModeID is always overwritten when the next
	 * fcrm element is parsed.
	 */
	public static FileChooserReplyModel getCleanFileChooserReplyModel() {
		FileChooserReplyModel curFileRM = cachedFileChooserReplyModel;
		curFileRM.selectedFile = null;
		
		return curFileRM;
	}
	
	private FileChooserReplyModel() {
		super();
	}
	
	public int selectionModeID;
	public String selectedFile;
	
	public static final int SELECTION_MODE_ROOT = 1;
	public static final int SELECTION_MODE_UP = 2;
	public static final int SELECTION_MODE_ENTER_KEY = 3;
	public static final int SELECTION_MODE_SPACE_KEY = 4;
	private static final String FCRM_TAG = "fcrm";
	private static final String SELECTION_MODE_ATTR = "selectionModeID";
	private static final String SELECTED_FILE_ATTR = "selectedFile";
	private static final String SELECTED_IDX_ATTR = "selectedIdx";
	/**
	 * Writes to the cached instance, not to this, whichever instance is the handler. A missing
	 * selectionModeID becomes SELECTION_MODE_ENTER_KEY (3), and a non-numeric one makes parseInt
	 * throw NumberFormatException. A missing selectedFile leaves null.
	 */
	public final void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        if (qName.equals(FCRM_TAG)) {
        	String temp = attrs.getValue(SELECTION_MODE_ATTR); 
			if (null == temp) {
        		FileChooserReplyModel.cachedFileChooserReplyModel.selectionModeID = SELECTION_MODE_ENTER_KEY;
        	} else {
        		FileChooserReplyModel.cachedFileChooserReplyModel.selectionModeID = Integer.parseInt(temp);
        	}
        	
        	FileChooserReplyModel.cachedFileChooserReplyModel.selectedFile = attrs.getValue(SELECTED_FILE_ATTR);
        }
    }
}
