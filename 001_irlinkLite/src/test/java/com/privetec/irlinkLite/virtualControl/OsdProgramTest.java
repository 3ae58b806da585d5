/*
 * Checks end to end that the OSD window program is launched with its skin file as a single
 * argument, even when the working folder's path holds a space. It also checks that the program
 * stays hidden when the saved setting says so, and that command 54 followed by two Enter
 * keystrokes takes it from screen 1 to screen 2 and on to the player with a file from the restored
 * folder. Finally it checks that the program ends when the control shuts down. The shared vc,
 * music, setUpProgram, tearDownProgram, waitFor and playerArgs come from OsdJobsTest.
 */
package com.privetec.irlinkLite.virtualControl;

import static com.privetec.irlinkLite.virtualControl.OsdJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privetec.irlinkLite.gui.osd.OsdManager;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.virtualControl.command.CommandInfo;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The OSD window program launched at start, driven by the keystrokes the OSD control commands
 * send, and closed on exit.
 */
class OsdProgramTest {
	/**
	 * This sibling of the real working folder, named with " spaced" appended, becomes a symbolic
	 * link to that folder.
	 */
	static final Path spaced = Path.of(System.getProperty("user.dir") + " spaced");

	@AfterEach
	void cleanUp() throws Exception {
		OsdManager.closeAllLivingOsd();
		tearDownProgram();
		// createSymbolicLink fails when the path already exists, so the link is removed after
		// every run to let the next run make it again.
		Files.deleteIfExists(spaced);
	}

	@Test
	void osdProgramShowsTheMenuPlaysFromRestoredFolderAndEndsOnExit() throws Exception {
		setUpProgram();
		new File(music, "a.mp3").getParentFile().mkdirs();
		new File(music, "a.mp3").createNewFile();
		// The history under key 3 holds only the music folder; once saved, it is what the OSD
		// restores, so the second Enter lands on a.mp3.
		Map<Integer, Stack<String>> history = new HashMap<Integer, Stack<String>>();
		history.put(3, new Stack<String>());
		history.get(3).push(music.getPath());
		new OsdManager().saveOsdSettins(history);
		// With osdVisible set to false the program starts hidden, which the check after the pause
		// confirms.
		vc.configProfile.localSettings.put("osdVisible", "false");

		// a working folder whose path holds a space reaches the OSD program as one argument
		String dir = System.getProperty("user.dir");
		Files.createSymbolicLink(spaced, Path.of(dir));
		// user.dir is swapped only around initOSD and restored in finally, so later code sees the
		// real folder again.
		System.setProperty("user.dir", spaced.toString());
		try {
			vc.initOSD();
		} finally {
			System.setProperty("user.dir", dir);
		}
		waitFor(() -> vc.osdManager.getLastVisibleModuleID() == 1);
		int osdProcess = Windows.getWin32ProcessHandle("path=IRLinkOSD.exe");
		assertTrue(Windows.ishProcessValid(osdProcess));
		// The argument list must hold the whole spaced skin path as one element; splitting at the
		// space would make contains fail.
		assertTrue(Arrays.asList(ProcessHandle.of(osdProcess).get().info().arguments().get())
				.contains(spaced + "\\skins\\" + OsdManager.osdHome + "\\osd\\main.swf"));
		// The pause gives the window time to appear if it wrongly would.
		Thread.sleep(3500);
		assertFalse(vc.osdManager.isOsdVisible());

		vc.processCommand(new CommandInfo(54), false);
		assertTrue(vc.osdManager.isScreenVisible(1));
		// The pauses between keystrokes give the OSD program time to settle on the current screen
		// before the next key.
		Thread.sleep(1500);
		vc.processCommand(new CommandInfo(1, KeyEvent.VK_ENTER, ""), false);
		waitFor(() -> vc.osdManager.isScreenVisible(2));
		Thread.sleep(1500);
		vc.processCommand(new CommandInfo(1, KeyEvent.VK_ENTER, ""), false);
		waitFor(() -> !playerArgs().isEmpty());
		// The player gets the chosen file, then --one-instance, then a newline.
		assertEquals(new File(music, "a.mp3") + " --one-instance\n", playerArgs());

		vc.shutDown();
		waitFor(() -> !Windows.ishProcessValid(osdProcess));
		// A handle of 0 means no process with that path is left.
		assertEquals(0, Windows.getWin32ProcessHandle("path=IRLinkOSD.exe"));
	}
}
