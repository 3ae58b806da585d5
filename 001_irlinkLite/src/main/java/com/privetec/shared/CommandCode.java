package com.privetec.shared;

/**
 * Command codes shared by every application; VirtualControlBase.processCommand executes them.
 */
public interface CommandCode {
	/** int param: key code | 0x200 Ctrl | 0x400 Alt | 0x800 Shift | 0x1000 Win | 0x2000 system windows allowed; string param: "" or "path=<exe>##<childClass>" */
	public static final int KEYBD_EVENT = 1;
	/** int param: config id */
	public static final int ACTIVATE_CONFIG = 2;
	/** string param: config ids separated by spaces, "" = every config 2..6 */
	public static final int CYCLE_CONFIG = 3;
	/** int param: bit0 warn when blocking, bit1 tell about keys pressed while blocked */
	public static final int BLOCK = 4;
	/** string param: program path */
	public static final int LAUNCH_PROGRAM = 5;
	/** int param: 1 = show the time left; only at the front of a suite */
	public static final int TIMER = 6;
	/** int param: milliseconds */
	public static final int SLEEP = 7;
	/** int param: direction 1-9 laid out like a numeric keypad */
	public static final int MOUSE_MOVE = 8;
	/** int param: 1 left, 2 middle, 3 right */
	public static final int MOUSE_CLICK = 9;
	/** int param: signed step in percent */
	public static final int VOLUME = 10;
	public static final int MUTE = 11;
	/** string param: "path=<exe>" */
	public static final int ACTIVATE_PROGRAM = 12;
	/** string param: program path */
	public static final int TERMINATE_APPLICATION = 13;
	/** issued after every configuration switch */
	public static final int CONFIG_SWITCHED = 31;
}
