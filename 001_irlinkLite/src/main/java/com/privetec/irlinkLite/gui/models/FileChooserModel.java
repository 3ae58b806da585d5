/*
 * Builds the XML text that tells the OSD which folder a file chooser shows and which directories
 * and files it holds. getCleanFileChooserModel resets the scalar fields of one shared instance and
 * hands it out; the caller then fills in the folder, the name arrays, their counts and their total
 * name lengths. getTypicalCapacity sizes a buffer from those fields, and marshall writes into it
 * and then drops both arrays, so the capacity must be computed before marshall runs.
 */
package com.privetec.irlinkLite.gui.models;

import com.privetec.irlinkLite.gui.remote.SerialisableModel;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;

import java.io.FilenameFilter;
import java.nio.CharBuffer;

public class FileChooserModel extends SerialisableModel {
	private static final String TAG1 = "<fcm modeID=\"";
	private static final String TAG2 = " parentDir=\"";
	private static final String TAG3 = "><filesList";
	private static final String TAG4 = " selectedIdx=\"";
	private static final String TAG5 = "\">";
	private static final String TAG6 = "<f n=\"";
	private static final String TAG7 = "\" t=\"";
	private static final String TAG8 = "\"/>";
	private static final String TAG9 = "</filesList></fcm>";
	/**
	 * Written as the modeID attribute, except that 5 goes out as 2.
	 */
	public int mediaScheme;
	public String parentDir;
	public FilenameFilter filenameFilter;
	public int selectedIdx;
	/**
	 * dirsList is written for its whole length, but only when dirsListSize is nonzero; filesList
	 * is written only for its first filesListSize entries.
	 */
	public String[] dirsList, filesList;
	public int filesListSize, dirsListSize;
	/**
	 * Sums of the raw name lengths, read only by getTypicalCapacity.
	 */
	public int totalDirsLength, totalFilesLength;
	
	private FileChooserModel() {
		super();
	}
	
	private static FileChooserModel cachedFileChooserModel = new FileChooserModel();
	/**
	 * Every caller gets the same object, and the arrays and total lengths keep whatever they last
	 * held.
	 */
	public static FileChooserModel getCleanFileChooserModel() {
		FileChooserModel fcm = cachedFileChooserModel;
		fcm.mediaScheme = 0;
		fcm.parentDir = null;
		fcm.filenameFilter = null;
		fcm.selectedIdx = -1;
		fcm.filesListSize = 0;
		fcm.dirsListSize = 0;
		
		return fcm;
	}
	
	public void marshall(CharBuffer chB) {
		chB.put(TAG1);
		if (5 == mediaScheme) {
			// scheme 5 is sent to the OSD as mode 2
			chB.put(Integer.toString(2));
		} else {
			chB.put(String.valueOf(mediaScheme));
		}
		chB.put('"');
		// When parentDir is null or empty the attribute is left out, and the directory entries
		// below are treated as drives.
		if (null != parentDir && parentDir.length() > 0) {
			chB.put(TAG2).put(IRLinkUtilities.encodeXMLString(parentDir)).put('"');
		}
		chB.put(TAG3);
		// selectedIdx -1, as set by getCleanFileChooserModel, means no selection, and the
		// filesList tag is closed with a bare '>'.
		if (this.selectedIdx >= 0) {
			chB.put(TAG4).put(String.valueOf(selectedIdx)).put(TAG5);
		} else {
			chB.put('>');
		}
		
		String f = null;
		if (0 != dirsListSize && null != dirsList) {
			for (int i = 0, n = dirsList.length; i < n; ++i) {
				f = dirsList[i];
				if (null != f) {
					chB.put(TAG6).put(IRLinkUtilities.encodeXMLString(f));
					// With no parentDir, each directory's type comes from Windows.getDriveType on
					// its name; inside a folder every directory is sent with type 6.
					if (null == parentDir || parentDir.length() == 0) {
						chB.put(TAG7).put(String.valueOf(Windows.getDriveType(f))).put(TAG8);
					} else {
						chB.put(TAG7).put(String.valueOf(6)).put(TAG8);
					}
				}
			}
		}
		
		if (0 != filesListSize && null != filesList) {
			for (int i = 0; i < filesListSize; ++i) {
				chB.put(TAG6).put(IRLinkUtilities.encodeXMLString(filesList[i])).put(TAG8);
			}
		}
		
		chB.put(TAG9);
		
		// After this, a second marshall writes no entries until the arrays are set again.
		this.filesList = null;
		this.dirsList = null;
	}

	/**
	 * Mode gets 4 chars, selectedIdx 5 and each directory type 1, plus the extra length escaping
	 * adds to each name. For mode 0 with no folder, no selection and no entries, this gives
	 * 13+4+11+1+18 = 47, against 45 chars written.
	 */
	public long getTypicalCapacity() {
		long capacity = 0;
		capacity += TAG1.length() + 4; //mode 
		if (null != parentDir) {
			capacity += TAG2.length() + parentDir.length() + encodedExtraLength(parentDir) + 1;
		}
		capacity += TAG3.length();
		if (this.selectedIdx >= 0) {
			capacity += TAG4.length() + 5 + TAG5.length();
		} else {
			capacity += 1;
		}
		
		if (null != dirsList) {
			capacity += (TAG6.length() /*One for each entry*/	
							+ TAG7.length()
							+ TAG8.length()
							+ 1	/*it reserves capacity for type*/
							)
							* dirsListSize 
						+ totalDirsLength /*Total names length*/;
			for (int i = 0, n = dirsList.length; i < n; ++i) {
				capacity += encodedExtraLength(dirsList[i]);
			}
		}
		
		if (0 != filesListSize && null != filesList) {
			capacity += (TAG6.length() + TAG8.length())
							* filesListSize 
						+ totalFilesLength;
			for (int i = 0; i < filesListSize; ++i) {
				capacity += encodedExtraLength(filesList[i]);
			}
		}
		
		capacity += TAG9.length();
		
		return capacity;
	}

	/**
	 * Counts only the chars escaping adds, since raw lengths are already in the totals; null slots
	 * count 0.
	 */
	private static int encodedExtraLength(String s) {
		if (null == s) {
			return 0;
		}
		return IRLinkUtilities.encodeXMLString(s).length() - s.length();
	}
}
