/*
 * Describes a target window by an executable path, an optional child window class and an icon. The
 * string constructor parses a serialized form split on Windows.WINDOW_INFO_DELIMETER, and the
 * two-argument one takes both parts directly. Both use the file's system icon only when the file
 * exists, leaving icon null otherwise. Instances compare equal by path and child class.
 */
package com.privetec.irlinkLite.gui.local.dialogs;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class TargetWindowInfo {
	public Icon icon;
	public String filepath;
	public String childWindowClass;
		
	public TargetWindowInfo() {
		icon = IRLinkUtilities.loadImage("images\\gui\\top_window.png");
	}
	
	public TargetWindowInfo(String windowInfo) {
		// Limit 2 keeps everything after the first delimiter as the child class, even if it
		// contains the delimiter again; with no delimiter childWindowClass stays null.
		String[] cmdSplit = Windows.WINDOW_INFO_DELIMETER.split(windowInfo, 2);
		this.filepath = cmdSplit[0];
		// strip a leading "path" prefix together with the character after it
		if (filepath.startsWith("path"))
			filepath = filepath.substring("path".length() + 1);
		if (cmdSplit.length == 2)
			this.childWindowClass = cmdSplit[1];
		
		File f = new File(this.filepath);
		if (f.exists())
			this.icon = FileSystemView.getFileSystemView().getSystemIcon(f);
	}
	
	public TargetWindowInfo(String filepath, String childWindowClass) {
		this.filepath = filepath;
		this.childWindowClass = childWindowClass;
		File f = new File(this.filepath);
		if (f.exists())
			this.icon = FileSystemView.getFileSystemView().getSystemIcon(f);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		TargetWindowInfo other = (TargetWindowInfo)obj;
		return ((this.filepath == null && other.filepath == null) || (this.filepath != null && this.filepath.equals(other.filepath))) 
		&& ((this.childWindowClass == null && other.childWindowClass == null) || (this.childWindowClass != null && this.childWindowClass.equals(other.childWindowClass)));
	}
}
