package com.privetec.shared.webService.webUpdate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

/**
 * Asks the licence server (GET &lt;updateServerUrl&gt;licence?key=...) whether a key is genuine;
 * it answers the word "genuine" or "refused".
 */
public class LookupKey {

	public static boolean isKeyGenuine(String key) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				VersionChecker.open("licence?key=" + URLEncoder.encode(key, "UTF-8")), "UTF-8"));
		try {
			String verdict = in.readLine();
			if ("genuine".equals(verdict)) {
				return true;
			}
			if ("refused".equals(verdict)) {
				return false;
			}
			throw new IOException("Unreadable licence answer: " + verdict);
		} finally {
			in.close();
		}
	}//isKeyGenuine
}
