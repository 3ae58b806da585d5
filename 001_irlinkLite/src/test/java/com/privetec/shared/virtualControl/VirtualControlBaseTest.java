/*
 * Tests VirtualControlBase's key dispatch by binding IR key codes to command suites through
 * KeyMapper, feeding key signals to signalReceived and checking what ran. Each launch is a shell
 * script in a JUnit temp folder that touches a marker file, so a command having run shows up as a
 * file to poll for. The tests cover per-config suites, which commands a repeat signal runs, BLOCK,
 * SLEEP and TIMER, and cycling between configs.
 */
package com.privetec.shared.virtualControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.CommandCode;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;
import com.privetec.shared.virtualControl.command.CommandSuite;

import java.awt.MouseInfo;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VirtualControlBaseTest {
	@TempDir
	Path dir;

	/**
	 * Wraps a /bin/sh script that touches <marker>.done in a LAUNCH_PROGRAM command, so this needs
	 * a POSIX shell.
	 */
	private CommandInfo launch(String marker) throws Exception {
		File script = dir.resolve(marker + ".sh").toFile();
		Files.writeString(script.toPath(), "#!/bin/sh\ntouch '" + dir.resolve(marker + ".done") + "'\n");
		script.setExecutable(true);
		return new CommandInfo(CommandCode.LAUNCH_PROGRAM, 0L, script.getPath());
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, so false means the marker never appeared;
	 * the assertFalse checks below look only once, without this wait.
	 */
	private boolean ran(String marker) throws Exception {
		for (int i = 0; i < 100 && !dir.resolve(marker + ".done").toFile().exists(); i++)
			Thread.sleep(50);
		return dir.resolve(marker + ".done").toFile().exists();
	}

	/**
	 * Reuses the key's existing KeyMapper so one key can carry suites for several configs, as key
	 * 5 does; multi only takes effect when the mapper is first created.
	 */
	private static void bind(VirtualControlBase vc, int key, boolean multi, int configId, CommandInfo... queue) {
		KeyMapper mapper = vc.configProfile.keyMapping.getKeyMapper(key);
		if (mapper == null) {
			mapper = new KeyMapper(multi);
			vc.configProfile.keyMapping.updateKeyMapping(key, mapper);
		}
		CommandSuite suite = new CommandSuite();
		suite.addCommandBean(new CommandBean(1115914446097L, 2, queue));
		mapper.updateCommandSuite(configId, suite);
	}

	@Test
	void receivedKeyRunsTheSuiteOfTheCurrentConfig() throws Exception {
		VirtualControl vc = VirtualControl.getVirtualControl();
		bind(vc, 5, true, 2, launch("video"));
		bind(vc, 5, true, 3, launch("audio"));
		// Key 6 is bound under config 0 in a single-config mapper, and the test expects it to run
		// while config 3 is current.
		bind(vc, 6, false, 0, launch("every"));
		vc.configProfile.switchConfig(2);
		vc.signalReceived(5, false, null);
		assertTrue(ran("video"));
		vc.configProfile.switchConfig(3);
		vc.signalReceived(5, false, null);
		vc.signalReceived(6, false, null);
		assertTrue(ran("audio"));
		assertTrue(ran("every"));
		// Key 4 has no mapping, so this call is only expected not to throw.
		vc.signalReceived(4, false, null);
	}

	@Test
	void repeatRunsOnlyMotionKeysAndVolume() throws Exception {
		VirtualControlBase vc = new VirtualControlBase();
		bind(vc, 1, false, 0, new CommandInfo(CommandCode.MOUSE_MOVE, 3L, null), launch("repeated"));
		bind(vc, 2, false, 0, launch("pressed"));
		// Robot needs a display, so this test can't run headless.
		new Robot().mouseMove(100, 100);
		vc.signalReceived(1, true, null);
		vc.signalReceived(2, false, null);
		// Waiting for the pressed launch first gives a wrongly run repeat launch time to appear
		// before the check below.
		assertTrue(ran("pressed"));
		assertFalse(dir.resolve("repeated.done").toFile().exists());
		// From (100, 100), one MOUSE_MOVE with value 3 on a repeat signal is expected to move the
		// pointer by 10 on each axis.
		assertEquals(new java.awt.Point(110, 110), MouseInfo.getPointerInfo().getLocation());
	}

	@Test
	void blockLetsOnlyBlockSuitesRunAndSleepPauses() throws Exception {
		VirtualControlBase vc = new VirtualControlBase();
		bind(vc, 1, false, 0, new CommandInfo(CommandCode.BLOCK, 0L, null));
		bind(vc, 2, false, 0, launch("blocked"));
		bind(vc, 3, false, 0, new CommandInfo(CommandCode.SLEEP, 300L, null), launch("unblocked"));
		bind(vc, 4, false, 0, new CommandInfo(CommandCode.TIMER, 0L, null), launch("timed"));
		vc.signalReceived(1, false, null);
		vc.signalReceived(2, false, null);
		// The second BLOCK press runs because it is itself a block suite, and key 3's launch
		// running afterwards shows that the press lifted the block.
		vc.signalReceived(1, false, null);
		vc.signalReceived(4, false, null);
		long start = System.currentTimeMillis();
		vc.signalReceived(3, false, null);
		// A gap of at least 300 ms shows that signalReceived waits out the SLEEP before it
		// returns.
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertTrue(ran("unblocked"));
		assertFalse(dir.resolve("blocked.done").toFile().exists());
		assertFalse(dir.resolve("timed.done").toFile().exists());
	}

	@Test
	void cycleGoesToTheNextListedConfig() {
		VirtualControlBase vc = new VirtualControlBase();
		for (int id : new int[] {1, 2, 3, 5})
			vc.configProfile.configMap.put(id, new ConfigDetails("c" + id));
		bind(vc, 1, false, 0, new CommandInfo(CommandCode.CYCLE_CONFIG, 0L, "4 2"));
		bind(vc, 2, false, 0, new CommandInfo(CommandCode.CYCLE_CONFIG, 0L, ""));
		vc.configProfile.switchConfig(3);
		int[] seen = new int[6];
		for (int i = 0; i < 3; i++) {
			vc.signalReceived(1, false, null);
			seen[i] = vc.configProfile.currentConfigID;
		}
		vc.configProfile.switchConfig(3);
		for (int i = 3; i < 6; i++) {
			vc.signalReceived(2, false, null);
			seen[i] = vc.configProfile.currentConfigID;
		}
		// Starting from 3, key 1 with "4 2" gives 4, then 2, then wraps to 4, although 4 is not in
		// configMap; key 2, with an empty argument and restarted from 3, gives 5, 2, 3.
		assertEquals("[4, 2, 4, 5, 2, 3]", java.util.Arrays.toString(seen));
	}
}
