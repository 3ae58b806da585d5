package com.privetec.irlinkLite.gui.remote;

import com.privetec.shared.gui.processing.InfoModel;

import java.nio.CharBuffer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class is defined for using convenience of marshalling of its data either using 
 * marshalling the object into a strings or attaching it to XML tag.
 */
public abstract class SerialisableModel implements InfoModel, ContentHandler {
	/*
	 * These methods are essentially empty, unless some other action desired.
	 * They are provided for convenience only
	 */
    public void marshall(CharBuffer chbuf) {
    }

	/**
	 * The default marshall writes nothing and this returns 0. SocketGate sizes its send buffer
	 * from the sum of these values, so a subclass that writes must return at least the number of
	 * chars it writes.
	 */
	public long getTypicalCapacity() {
		return 0;
	}

	/**
	 * These callbacks are final no-ops, so subclasses can react only in startElement. Text and end
	 * events are ignored.
	 */
	@Override
	public final void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public final void endDocument() throws SAXException {
	}

	@Override
	public final void endElement(String uri, String localName, String qName)
			throws SAXException {
}

	@Override
	public final void endPrefixMapping(String prefix) throws SAXException {
}

	@Override
	public final void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
}

	@Override
	public final void processingInstruction(String target, String data)
			throws SAXException {
}

	@Override
	public final void setDocumentLocator(Locator locator) {
}

	@Override
	public final void skippedEntity(String name) throws SAXException {
}

	@Override
	public final void startDocument() throws SAXException {
}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
}

	@Override
	public final void startPrefixMapping(String prefix, String uri)
			throws SAXException {
}

}
