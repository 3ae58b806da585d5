/*
 * incrementCountAndSave reads the starts attribute of the count element when the file exists, then
 * rewrites the whole file with that value plus one. A missing file counts as 0, so the first call
 * writes starts="1".
 */
package com.privetec.shared.etc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Counts the program's successful starts in count.xml in the per-user folder.
 */
public class CountManager {

	public static void incrementCountAndSave() throws Exception{
		File dir=new File(System.getProperty("user.home"), ".irlink");
		File file=new File(dir, "count.xml");
		// A one-element array lets the anonymous handler store a value the method reads after
		// parse.
		final long[] count={0L};
		if(file.exists()){
			XMLReader r=IRLinkUtilities.getSAXparser();
			r.setContentHandler(new DefaultHandler(){
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes){
					// With several count elements the last one wins. A missing starts attribute
					// makes parseLong throw NumberFormatException out of the method.
					if(qName.equals("count"))
						count[0]=Long.parseLong(attributes.getValue("starts"));
				}
			});
			r.parse(new InputSource(file.toURI().toString()));
		}
		// Creates .irlink on the first run; when it already exists nothing changes.
		dir.mkdirs();
		StringBuilder builder=new StringBuilder(64);
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n")
			.append("<count starts=\"").append(count[0]+1).append("\" />\n");
		// FileOutputStream truncates the old file, and the finally closes it even if the write
		// fails.
		Writer writer=new OutputStreamWriter(new FileOutputStream(file), "utf-8");
		try{
			writer.write(builder.toString());
		}finally{
			writer.close();
		}
	}
}
