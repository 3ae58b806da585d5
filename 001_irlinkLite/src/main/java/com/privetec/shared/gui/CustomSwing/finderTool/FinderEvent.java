/*
 * Carries one pointer result to finder listeners: an id telling a drag update from a release, the
 * path of the window's program, and the class name of the component under the pointer, which may
 * be null.
 */
package com.privetec.shared.gui.CustomSwing.finderTool;

import java.util.EventObject;

/**
 * A window pointed at with the FinderTool: id WINDOW_FOUND while dragging, WINDOW_SELECTED on
 * release.
 */
public class FinderEvent extends EventObject {

	/**
	 * The two values accepted as id.
	 */
	public static final int WINDOW_FOUND = 1;
	public static final int WINDOW_SELECTED = 2;

	private int id;
	private String windowFilePath;
	private String childClass;

	public FinderEvent(Object source, int id, String windowFilePath, String childClass) {
		super(source);
		this.id = id;
		this.windowFilePath = windowFilePath;
		this.childClass = childClass;
	}

	public int getId() {
		return id;
	}

	public String getWindowFilePath() {
		return windowFilePath;
	}

	public String getChildClass() {
		return childClass;
	}
}
