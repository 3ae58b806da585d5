/*
 * Exercises learning on an editable remote. Sixty jittered frames per key give a clean code that
 * recognises later frames but not other codes, while frames that disagree give no code. The test
 * also saves a remote learned from the sample jar and loads it back with its layout, codes, roles
 * and id, then checks that a key selected from a non-event thread is shown and reported once.
 */
package com.privetec.shared.hardware.remoteControl;

import static org.junit.jupiter.api.Assertions.*;

import com.privetec.shared.KeyId;
import com.privetec.shared.hardware.signalReceiver.SignalReceiverEvent;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditableRemoteControlTest {
	static final int[] A = { 9000, 4500, 560, 560, 560, 1690, 560, 1690, 560 };
	static final int[] B = { 9000, 4500, 560, 1690, 560, 560, 560, 560, 560 };

	/** a frame within 5% of the code, differing for each n */
	static int[] jitter(int[] code, int n) {
		// Each value is scaled by a percentage from 95 to 105: for n=0 the first value gives
		// 9000*95/100=8550 and the second gives 4500*102/100=4590.
		int[] frame = code.clone();
		for (int i = 0; i < frame.length; i++)
			frame[i] = frame[i] * (100 + (i * 7 + n * 3) % 11 - 5) / 100;
		return frame;
	}

	static void learn(EditableRemoteControl rc, int keyId, int[] code) {
		// The key's queue is cleared before adding frames, so only these 60 frames feed the
		// analysis.
		rc.clearRawCodeQueue(keyId);
		for (int n = 0; n < 60; n++)
			rc.addRawCode(keyId, new SignalReceiverEvent(KeyId.UNKNOWN_KEY, jitter(code, n), false));
		rc.doRawCodeAnalysis(keyId);
	}

	@Test
	void stableFramesGiveACleanCodeThatRecognisesTheKey() {
		EditableRemoteControl rc = new EditableRemoteControl();
		// One added row and one added column give keys 0 and 1.
		rc.addRow();
		rc.addColumn();
		learn(rc, 1, A);
		assertEquals(1, rc.getKeyCleanCode(1).size());
		// n=61 is outside the 0 to 59 used for learning, yet stays within 5% of the learned code.
		assertEquals(1, rc.findKey(jitter(A, 61)));
		assertEquals(KeyId.UNKNOWN_KEY, rc.findKey(B));
		// A frame cut to three values matches no key.
		assertEquals(KeyId.UNKNOWN_KEY, rc.findKey(new int[] { 9000, 4500, 560 }));
		learn(rc, 0, B);
		assertEquals(0, rc.findKey(jitter(B, 7)));
	}

	@Test
	void disagreeingFramesAreNotStable() {
		EditableRemoteControl rc = new EditableRemoteControl();
		rc.addRow();
		learn(rc, 0, A);
		rc.clearRawCodeQueue(0);
		for (int n = 0; n < 60; n++) {
			int[] frame = A.clone();
			// Value 3 grows by 200 per frame, from 560 up to 560+59*200=12360, so the frames never
			// agree.
			frame[3] += n * 200;
			rc.addRawCode(0, new SignalReceiverEvent(KeyId.UNKNOWN_KEY, frame, false));
		}
		rc.doRawCodeAnalysis(0);
		assertTrue(rc.getKeyCleanCode(0).isEmpty());
		// The new analysis replaced the code learned from A, so A is no longer recognised.
		assertEquals(KeyId.UNKNOWN_KEY, rc.findKey(A));
	}

	@Test
	void savedRemoteLoadsBackWithLayoutCodesRolesAndId(@TempDir Path dir) throws Exception {
		File sample = new File("../remoteControl/Sample_rc.jar");
		EditableRemoteControl rc = new EditableRemoteControl(sample.getPath());
		learn(rc, 18, A);
		rc.addColumn();
		rc.setName("Mine & <co>");
		assertTrue(rc.isRemoteControlModified());
		String path = dir.resolve("Mine_rc.jar").toString();
		// roles never loaded here: save takes them from the jar the remote came from
		rc.save(path);
		// Saving clears the modified flag that the learning, the added column and the new name had
		// set.
		assertFalse(rc.isRemoteControlModified());

		EditableRemoteControl back = new EditableRemoteControl(path);
		// Loading from a path does not read roles; loadKeyRoles has to be called first.
		assertTrue(back.isRoleSetEmpty());
		back.loadKeyRoles();
		assertEquals(1136073600002L, back.getUniqueId());
		assertEquals("Mine & <co>", back.getName());
		assertEquals(30, back.getKeyFullSet().size());
		assertEquals(30, back.getView().getComponentCount());
		assertEquals(18, back.getKeyForRole(24));
		assertEquals(39, back.getKeyRole(1));
		assertEquals(-1, back.getKeyForRole(99));
		// The raw values of the learned clean code survive the save unchanged.
		assertArrayEquals(rc.getKeyCleanCode(18).get(0).getRawCode(), back.getKeyCleanCode(18).get(0).getRawCode());
		assertEquals(18, back.findKey(jitter(A, 3)));
	}

	@Test
	void keySelectedFromTheReceiverThreadIsShownAndReported() throws Exception {
		EditableRemoteControl rc = new EditableRemoteControl();
		rc.addRow();
		rc.addColumn();
		rc.addRow();
		RemoteControlView view = rc.getView();
		assertEquals(4, view.getComponentCount());
		final List<String> events = new ArrayList<String>();
		view.setActionListener(e -> events.add(e.getActionCommand()));
		// selectKey is called off the event thread; passing UNKNOWN_KEY leaves the selection at 3
		// and fires no second event.
		view.selectKey(3);
		view.selectKey(KeyId.UNKNOWN_KEY);
		// The empty task runs only after the earlier queued event-thread work, so the view's
		// selection and events are settled before the checks.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(3, view.getSelectedKeyId());
		assertEquals(List.of("3"), events);
	}
}
