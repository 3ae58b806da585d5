package com.privetec.irlinkLite.gui.remote;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is entry-point interface for server-side entities (such as GUI pages)
 * to be used by request generator for request performing. 
 */
public interface TargetModule extends ContentHandler, RequestProcessor { 
    /**
	 * 
	 * @param is source of XML to be parsed
	 * @throws SAXException
	 * @throws IOException
	 */
	public void invokeMethod(InputSource is) throws SAXException, IOException;
}
