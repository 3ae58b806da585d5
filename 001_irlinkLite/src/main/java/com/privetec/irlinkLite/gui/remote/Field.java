package com.privetec.irlinkLite.gui.remote;

import com.privetec.shared.etc.IRLinkUtilities;

import java.nio.CharBuffer;

import org.w3c.dom.Element;

/**
 * A named value of the service protocol, written as an XML element
 * carrying its value in the "value" attribute.
 */
public class Field extends SerialisableModel {
	private static final String TAG1 = "<"; // name="value"/>" 
	private static final String TAG2 = " value=\""; 
	private static final String TAG3 = "\"/>";
	protected String name;
	protected String value;
	
	protected static Field cachedField = null;

    /**
     * Returns one shared instance, so each call overwrites the name and value of every Field it
     * returned before. value must not be null, because toString() is called on it.
     */
    public static Field getCleanField(String name, Object value) {
        if (cachedField == null) {
            cachedField = new Field(name, value);
        } else {
            cachedField.name = name;
            cachedField.value = value.toString();
        }
        return cachedField;
    }
	
	public Field(String name, Object value) {
		this.name = name;
		this.value = value.toString();
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Writes this field into the buffer as an XML element.
	 */
	@Override
	public void marshall(CharBuffer chbuf) {
		chbuf.put(TAG1).put(name);
		
		/*
		 * A special case, when name and value are the same reference:
		 * the element is written without the value attribute
		 */
		if (name == value) {
            chbuf.put("/>"); 
            return;
		} else {
			chbuf.put(TAG2); 
            chbuf.put(IRLinkUtilities.encodeXMLString(value));
            chbuf.put(TAG3); 
            return;
		}
	}
	
	@Override
	public long getTypicalCapacity() {
		// Equals the written length. For example, name "vol" and value "12" give 3 + 2 + 1 + 8 + 3
		// = 17, the length of <vol value="12"/>.
		return name.length() + IRLinkUtilities.encodeXMLString(value).length() + TAG1.length() + TAG2.length() + TAG3.length();
	}
	
	/**
	 * Parses from a received element. 
	 * @param element
	 * @return
	 */
	public static SerialisableModel unmarshall(Element element) {
		// The field name is the element's tag name, not an attribute.
		String name = element.getTagName();
		String value = element.getAttribute("value");
		return new Field(name,value);
	}
}
