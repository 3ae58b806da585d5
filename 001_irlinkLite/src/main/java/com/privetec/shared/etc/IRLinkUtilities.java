/*
 * guiResourceBundle and headlessResourceBundle are public static fields filled by
 * loadHeadlessResources, which must run before getHeadlessResource or any read of
 * guiResourceBundle, since both stay null until then. The other methods are separate helpers: XML
 * text escaping, SAX reader creation and image loading.
 */
package com.privetec.shared.etc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IRLinkUtilities {

	public static ResourceBundle guiResourceBundle;
	public static ResourceBundle headlessResourceBundle;

	/**
	 * Loads the headless and the GUI bundle of Locale.getDefault()'s language from the working
	 * folder's resources/ folder. There is no fallback to another language.
	 */
	public static void loadHeadlessResources() throws IOException{
		// A default locale of de_DE gives "de", which selects
		// resources/resources_headless_de.properties and resources/resources_gui_de.properties.
		String lang=Locale.getDefault().getLanguage();
		// The headless bundle loads first; if it is missing, the GUI bundle is not loaded either.
		headlessResourceBundle=loadBundle("resources_headless_"+lang);
		guiResourceBundle=loadBundle("resources_gui_"+lang);
	}

	private static ResourceBundle loadBundle(String baseName) throws IOException{
		// The path is relative to the working folder, not the classpath.
		File file=new File("resources", baseName+".properties");
		if(!file.isFile())
			throw new MissingResourceException(file.getPath(), baseName, "");
		// Reading as UTF-8 keeps characters outside Latin-1. PropertyResourceBundle reads the
		// whole file in its constructor, so closing afterwards is fine.
		Reader reader=new InputStreamReader(new FileInputStream(file), "UTF-8");
		try{
			return new PropertyResourceBundle(reader);
		}finally{
			reader.close();
		}
	}

	public static String getHeadlessResource(String key){
		return headlessResourceBundle.getString(key);
	}

	public static String encodeXMLString(String s){
		StringBuilder sb=new StringBuilder(s.length()+16);
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			// Escapes the five XML special characters: a<b & "c" becomes a&lt;b &amp;
			// &quot;c&quot;. All other characters pass unchanged, and a null s throws.
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A new SAX reader with external entities switched off. */
	public static XMLReader getSAXparser(){
		try{
			XMLReader r=SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			r.setFeature("http://xml.org/sax/features/external-general-entities", false);
			r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return r;
		}catch(ParserConfigurationException ex){
			// Both checked exceptions are wrapped as IllegalStateException, so callers need no
			// handling.
			throw new IllegalStateException(ex);
		}catch(SAXException ex){
			throw new IllegalStateException(ex);
		}
	}

	/** An image file relative to the working folder; both \ and / separate folders. */
	public static Icon loadImage(String path){
		try{
			// Backslashes become slashes, so Windows-style paths work; an IOException is rethrown
			// unchecked with the path as its message.
			return new ImageIcon(ImageIO.read(new File(path.replace('\\', '/'))));
		}catch(IOException ex){
			throw new UncheckedIOException(path, ex);
		}
	}
}
