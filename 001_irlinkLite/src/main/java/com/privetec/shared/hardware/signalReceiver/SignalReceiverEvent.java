package com.privetec.shared.hardware.signalReceiver;

/**
 * One IR frame: pulse/space durations in microseconds, the key it belongs to and its repeat flag.
 */
public class SignalReceiverEvent {
	private int keyCode;
	private int[] rawCode;
	private boolean repeated;

	public SignalReceiverEvent(int keyCode, int[] rawCode, boolean repeated) {
		this.keyCode = keyCode;
		this.rawCode = rawCode;
		this.repeated = repeated;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public int[] getRawCode() {
		return rawCode;
	}

	public boolean isRepeated() {
		return repeated;
	}
}
