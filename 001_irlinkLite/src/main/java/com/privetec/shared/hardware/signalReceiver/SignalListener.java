package com.privetec.shared.hardware.signalReceiver;

/**
 * Receives the frames of a signal receiver with the key the installed remote control recognised
 * (KeyId.UNKNOWN_KEY when none).
 */
public interface SignalListener {
	public void signalReceived(Integer keyCode, boolean repeat, int[] rawData);
}
