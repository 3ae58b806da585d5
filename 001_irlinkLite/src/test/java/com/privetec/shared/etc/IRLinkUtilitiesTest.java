/*
 * Checks three helpers: loading both resource bundles for the default language with no fallback
 * for an unknown one, loading an image named with backslash separators, and XML encoding that
 * reads back unchanged from either kind of quoted attribute.
 */
package com.privetec.shared.etc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class IRLinkUtilitiesTest {

	@Test
	void loadsBothBundlesOfTheDefaultLanguageWithoutFallback() throws Exception{
		// The bundles follow the default locale, so it is set before loading.
		Locale.setDefault(new Locale("en"));
		IRLinkUtilities.loadHeadlessResources();
		assertTrue(IRLinkUtilities.getHeadlessResource("app.tray.menu.exit.text").length()>0);
		assertTrue(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.browse.text").length()>0);
		// For a language with no bundle, loading throws MissingResourceException rather than
		// falling back to another language.
		Locale.setDefault(new Locale("xx"));
		assertThrows(MissingResourceException.class, IRLinkUtilities::loadHeadlessResources);
	}

	@Test
	void loadsImagesNamedWithWindowsSeparators(){
		// The path uses backslashes, yet it must still resolve to an image with a positive width.
		assertTrue(IRLinkUtilities.loadImage("images\\srSettings\\sensitivity.png").getIconWidth()>0);
	}

	@Test
	void encodedTextReadsBackFromAnAttribute() throws Exception{
		// The text holds all five XML special characters plus an already encoded entity, so the
		// entity must be encoded again rather than passed through.
		String text="a&b<c>d\"e'f &amp;";
		final String[] back=new String[2];
		XMLReader r=IRLinkUtilities.getSAXparser();
		r.setContentHandler(new DefaultHandler(){
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes){
				back[0]=attributes.getValue("a");
				back[1]=attributes.getValue("b");
			}
		});
		String enc=IRLinkUtilities.encodeXMLString(text);
		// Attribute a is quoted with double quotes and b with single quotes, so both kinds of
		// quote must be escaped for the two values to parse back equal.
		r.parse(new InputSource(new StringReader("<x a=\""+enc+"\" b='"+enc+"'/>")));
		assertEquals(text, back[0]);
		assertEquals(text, back[1]);
	}
}
