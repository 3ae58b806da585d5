/*
 * Stand-in for an infrared receiver device driver (*_sr.jar): instead of a receiver on a port it
 * reads raw frames from the file or FIFO named by the "signalReceiver" setting, one frame a line
 * as space-separated pulse/space durations in microseconds, a leading R marking a repeat frame.
 * A plain file is followed from its end (lines appended later are read); a FIFO is opened
 * read-write, so it stays open between writers. Reading goes on until stopDevice.
 */
package com.privetec.irReceiver;

import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.hardware.signalReceiver.SignalReceiver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class IrFileReceiver extends SignalReceiver {
	private volatile Thread reader;

	public String getName() {
		return IRLinkUtilities.getHeadlessResource("app.sr.irfile.name");
	}

	public String getAboutInfo() {
		return IRLinkUtilities.getHeadlessResource("app.sr.irfile.about");
	}

	public long getUniqueId() {
		return 1136073600001L;
	}

	public int getSignalReceiverId() {
		return 0x10;
	}

	public int getInitInfoType() {
		return 2;
	}

	public int getPreferredSensitivity() {
		return 4;
	}

	public boolean isRunning() {
		Thread t = reader;
		return t != null && t.isAlive();
	}

	/** No file set, or one that can't be opened: the device stays stopped. A missing file is waited for. */
	protected void openDevice(String file) {
		if (file == null || file.length() == 0)
			return;
		final Path path = Paths.get(file);
		final FileChannel channel;
		try {
			channel = Files.exists(path) ? open(path) : null;
		} catch (IOException e) {
			System.err.println("IR file receiver: can't open " + file + ": " + e);
			return;
		}
		reader = new Thread(new Runnable() {
			public void run() {
				readFrames(path, channel);
			}
		}, "IR file receiver");
		reader.setDaemon(true);
		reader.start();
	}

	private static FileChannel open(Path path) throws IOException {
		if (!Files.isRegularFile(path))
			return FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
		FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
		channel.position(channel.size());
		return channel;
	}

	protected void closeDevice() {
		Thread t = reader;
		reader = null;
		if (t != null)
			t.interrupt();
	}

	private void readFrames(Path path, FileChannel channel) {
		Thread me = Thread.currentThread();
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		StringBuilder line = new StringBuilder();
		try {
			while (reader == me) {
				if (channel == null && Files.exists(path))
					channel = Files.isRegularFile(path) ? FileChannel.open(path, StandardOpenOption.READ) : open(path);
				buffer.clear();
				int n = channel == null ? -1 : channel.read(buffer);
				if (n <= 0) {
					Thread.sleep(1000 / Math.max(1, getCallBackFrequency()));
					continue;
				}
				for (int i = 0; i < n; i++) {
					char c = (char) buffer.get(i);
					if (c != '\n') {
						line.append(c);
						continue;
					}
					deliver(line.toString().trim());
					line.setLength(0);
				}
			}
		} catch (IOException | InterruptedException e) {
			// an interrupt from stopDevice ends the reading quietly
			if (reader == me)
				e.printStackTrace();
		} finally {
			try {
				if (channel != null)
					channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void deliver(String line) {
		boolean repeat = line.startsWith("R");
		if (repeat)
			line = line.substring(1).trim();
		if (line.length() == 0)
			return;
		String[] parts = line.split("\\s+");
		int[] durations = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				durations[i] = Integer.parseInt(parts[i]);
		} catch (NumberFormatException e) {
			System.err.println("IR file receiver: not a frame: " + line);
			return;
		}
		frameReceived(durations, repeat);
	}
}
