/*
 * Builds the first message sent to the OSD: an oim element carrying the base path and help key id,
 * with one mode child for each map entry, the key as id and the value as name. marshall and
 * getTypicalCapacity walk the same map with the same toString calls, so the estimate for the mode
 * children matches what is written.
 */
package com.privetec.irlinkLite.gui.models;

import com.privetec.irlinkLite.gui.remote.SerialisableModel;

import java.nio.CharBuffer;
import java.util.Iterator;
import java.util.Map;

public class OsdInitModel extends SerialisableModel {
	private Map modeMap;
	private String basePath;
	public int helpKeyID;
	
	/**
	 * Only the references are stored, so changes to the map before marshall appear in the output.
	 */
	public OsdInitModel(Map modeIDs, String basePath) {
		super();
		this.modeMap = modeIDs;
		this.basePath = basePath;
	}
	
	private static final String TAG1 = "<oim basepath=\"";
	private static final String TAG2 = "\" ";
	private static final String TAG3 = "helpKeyID=\"";
	private static final String TAG4 = "\">";
	private static final String TAG5 = "<mode id=\"";
	private static final String TAG6 = "\" name=\"";
	private static final String TAG7 = "\"/>";
	private static final String TAG8 = "</oim>";
	
	public void marshall(CharBuffer chB) {
		// basePath, keys and names are written as they are, with no XML escaping.
		chB.put(TAG1).put(basePath).put(TAG2).put(TAG3).put(String.valueOf(helpKeyID)).put(TAG4);
		Map.Entry entry;
		Iterator it = modeMap.entrySet().iterator();
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			chB.put(TAG5)
				.put(entry.getKey().toString())
				.put(TAG6)
				.put(entry.getValue().toString())
				.put(TAG7);
			
		}
		chB.put(TAG8);
	}

	/**
	 * helpKeyID gets 5 chars, enough for values from -9999 to 99999. Each mode child is counted at
	 * its exact length, e.g. key 1 and name "dvd" give 10+1+8+3+3 = 25.
	 */
	public long getTypicalCapacity() {
		Map.Entry entry;
	 	long capacity = 0;
		capacity += 
			TAG1.length() + basePath.length() 
			+ TAG2.length() 
			+ TAG3.length() + 5//helpKeyID 
			+ TAG4.length();
		
		Iterator it = modeMap.entrySet().iterator();
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			capacity += 
				TAG5.length()
				+ entry.getKey().toString().length()
				+ TAG6.length()
				+ entry.getValue().toString().length()
				+ TAG7.length();		
		}
		
		capacity += TAG8.length();
		return capacity;
	}
}
