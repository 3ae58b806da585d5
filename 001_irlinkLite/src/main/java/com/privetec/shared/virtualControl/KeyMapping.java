package com.privetec.shared.virtualControl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Key id to KeyMapper, for the remote control it was made for.
 */
public class KeyMapping {
	/** 0 = no remote control recorded yet */
	public long targetRemoteControlId;
	private Map<Integer, KeyMapper> mappers = new LinkedHashMap<Integer, KeyMapper>();

	public KeyMapper getKeyMapper(int keyCode) {
		return mappers.get(keyCode);
	}//getKeyMapper

	public void updateKeyMapping(int keyCode, KeyMapper mapper) {
		mappers.put(keyCode, mapper);
	}//updateKeyMapping

	/**
	 * Live view: removing a key through it removes its mapping.
	 */
	public Set<Integer> getKeySet() {
		return mappers.keySet();
	}//getKeySet

	public boolean isEmpty() {
		return mappers.isEmpty();
	}//isEmpty
}
