package com.privetec.shared.hardware.signalReceiver;

import com.privetec.shared.KeyId;
import com.privetec.shared.hardware.HardwareProfile;

import java.util.Map;

/**
 * Base of a signal receiver driver (the Main-Class of a *_sr.jar). The driver delivers each raw
 * frame to frameReceived; the base filters noise by the sensitivity, recognises the key through the
 * installed remote control, drops repeats within the repeat delay and reports to the listener.
 */
public abstract class SignalReceiver {
	private static final int MAX_SENSITIVITY = 6;
	/** microseconds per sensitivity step below MAX_SENSITIVITY of the shortest accepted duration */
	private static final int NOISE_STEP = 50;

	private volatile SignalListener signalListener;
	private volatile boolean directReport;
	/** number of repeat frames dropped after a press before repeats are reported */
	private volatile int repeatDelay = 5;
	/** how many times a second the driver looks for new frames */
	private volatile int callBackFrequency = 200;
	private volatile int sensitivity = getPreferredSensitivity();
	private String initInfo;
	private int lastKey = KeyId.UNKNOWN_KEY;
	private int repeatCount;

	public abstract String getName();

	public abstract String getAboutInfo();

	public abstract long getUniqueId();

	public abstract int getSignalReceiverId();

	/** 0 no parameter, 1 COM port, 2 file */
	public abstract int getInitInfoType();

	public abstract int getPreferredSensitivity();

	public abstract boolean isRunning();

	/** Opens the device named by initInfo and starts delivering frames to frameReceived. */
	protected abstract void openDevice(String initInfo) throws Exception;

	protected abstract void closeDevice();

	public void startDevice(Map<String, String> settings) throws Exception {
		initInfo = settings.get("signalReceiver");
		repeatDelay = readSetting(settings, "repeatDelay", repeatDelay);
		callBackFrequency = readSetting(settings, "callbackFreq", callBackFrequency);
		sensitivity = readSetting(settings, "sensitivity", sensitivity);
		lastKey = KeyId.UNKNOWN_KEY;
		openDevice(initInfo);
	}

	private static int readSetting(Map<String, String> settings, String key, int current) {
		String value = settings.get(key);
		return value == null ? current : Integer.parseInt(value);
	}

	public void saveDeviceState(Map<String, String> settings) throws Exception {
		if (initInfo != null)
			settings.put("signalReceiver", initInfo);
		settings.put("repeatDelay", Integer.toString(repeatDelay));
		settings.put("callbackFreq", Integer.toString(callBackFrequency));
		settings.put("sensitivity", Integer.toString(sensitivity));
	}

	public void stopDevice() {
		closeDevice();
	}

	/**
	 * Called by the driver with each frame (pulse/space durations in microseconds). A repeat frame
	 * no key matches continues the last key. Direct report (learning) passes every frame on.
	 */
	protected synchronized void frameReceived(int[] durations, boolean repeat) {
		int shortest = (MAX_SENSITIVITY - sensitivity) * NOISE_STEP;
		for (int d : durations) {
			if (d < shortest)
				return;
		}
		int key = HardwareProfile.getHardwareProfile().getInstalledRemoteControl().findKey(durations);
		if (repeat) {
			if (key == KeyId.UNKNOWN_KEY)
				key = lastKey;
			repeatCount++;
		} else {
			lastKey = key;
			repeatCount = 0;
		}
		SignalListener listener = signalListener;
		if (listener == null || (!directReport && repeat && repeatCount <= repeatDelay))
			return;
		listener.signalReceived(key, repeat, durations);
	}

	public SignalListener getSignalListener() {
		return signalListener;
	}

	public void setSignalListener(SignalListener signalListener) {
		this.signalListener = signalListener;
	}

	public void setDirectReport(boolean directReport) {
		this.directReport = directReport;
	}

	public String getInitInfo() {
		return initInfo;
	}

	public int getRepeatDelay() {
		return repeatDelay;
	}

	public void setRepeatDelay(int repeatDelay) {
		this.repeatDelay = repeatDelay;
	}

	public int getCallBackFrequency() {
		return callBackFrequency;
	}

	public void setCallBackFrequency(int callBackFrequency) {
		this.callBackFrequency = callBackFrequency;
	}

	public int getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}
}
