package com.privetec.shared;

/**
 * Key ids of a remote control are ints >= 0.
 */
public interface KeyId {
	/** no key selected, or a signal no key of the remote matches */
	public static final int UNKNOWN_KEY = -1;
}
