/*
 * Calls the start counter three times from a clean state and checks that the per-user count.xml
 * records starts="3". The file and its .irlink folder are removed afterwards; the folder goes only
 * if it is empty.
 */
package com.privetec.shared.etc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CountManagerTest {

	@Test
	void countsStartsAcrossCallsInThePerUserFolder() throws Exception{
		File file=new File(System.getProperty("user.home"), ".irlink/count.xml");
		// The old file is deleted first so the count begins from nothing.
		file.delete();
		try{
			CountManager.incrementCountAndSave();
			CountManager.incrementCountAndSave();
			CountManager.incrementCountAndSave();
			assertTrue(Files.readString(file.toPath()).contains("starts=\"3\""));
		}finally{
			file.delete();
			file.getParentFile().delete();
		}
	}
}
