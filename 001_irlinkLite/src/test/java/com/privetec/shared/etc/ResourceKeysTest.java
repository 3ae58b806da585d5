/*
 * Scans the Java sources under two folders for literal keys passed to the GUI and headless
 * bundles, then loads the bundles for Russian and for English and lists every key that either one
 * lacks. The test fails with that list, and it also fails when too few keys are found.
 */
package com.privetec.shared.etc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ResourceKeysTest {
	/**
	 * Captures the string literal passed to guiResourceBundle.getString, allowing whitespace
	 * around the dot and the parenthesis; keys built from variables are not seen.
	 */
	private static final Pattern GUI = Pattern.compile("guiResourceBundle\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]+)\"");
	/**
	 * Headless keys are read either through the bundle field or through getHeadlessResource, and
	 * both forms are captured.
	 */
	private static final Pattern HEADLESS = Pattern.compile("(?:headlessResourceBundle\\s*\\.\\s*getString|getHeadlessResource)\\s*\\(\\s*\"([^\"]+)\"");

	@Test
	void everyKeyReadIsInBothLanguages() throws IOException {
		TreeSet<String> gui = new TreeSet<String>(), headless = new TreeSet<String>();
		// the stand-ins' drivers read the program's bundles too
		for (String root : new String[] { "../../../src/main/java", "../../../../stubs" }) {
			try (Stream<Path> files = Files.walk(Paths.get(root))) {
				// Casting the stream's iterator method to Iterable lets a for-each loop walk the
				// stream, while the try-with-resources still closes it.
				for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
					String source = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
					collect(GUI, source, gui);
					collect(HEADLESS, source, headless);
				}
			}
		}
		// The lower bounds stop the check from passing with nothing in it if the patterns or roots
		// ever matched no files.
		assertTrue(gui.size() >= 115 && headless.size() >= 36, gui.size() + " gui, " + headless.size() + " headless keys found");
		Locale saved = Locale.getDefault();
		List<String> missing = new ArrayList<String>();
		try {
			for (String lang : new String[] { "ru", "en" }) {
				// loadHeadlessResources picks the language from the default locale, so the locale
				// is set before each reload.
				Locale.setDefault(new Locale(lang));
				IRLinkUtilities.loadHeadlessResources();
				for (String key : gui)
					if (!IRLinkUtilities.guiResourceBundle.containsKey(key))
						missing.add(lang + " gui " + key);
				for (String key : headless)
					if (!IRLinkUtilities.headlessResourceBundle.containsKey(key))
						missing.add(lang + " headless " + key);
			}
		} finally {
			// The saved locale is restored even if loading fails, so later tests are not affected.
			Locale.setDefault(saved);
		}
		// Comparing against an empty list makes a failure print every missing language, bundle and
		// key at once.
		assertEquals(new ArrayList<String>(), missing);
	}

	private static void collect(Pattern pattern, String source, TreeSet<String> keys) {
		Matcher m = pattern.matcher(source);
		while (m.find())
			keys.add(m.group(1));
	}
}
