/*
 * Raw Stack capped at a fixed size; null pushes are stored as empty strings.
 */
package com.privetec.irlinkLite.virtualControl;

import java.util.Stack;

public class LimitedSizeStack extends Stack {

	private int limit = 0;

	/**
	 * Konstruktor
	 * @param s limit
	 */
	public LimitedSizeStack(int s) {
		limit = s;
	}

	@Override
	public Object push(Object item) {
		// With a limit of 3 and three items, the fourth push first drops the bottom item.
		if ( (this.size() + 1) > limit) {
			this.removeElementAt(0);
		}
		
		if (item == null) {
			item = "";
		}
		
	    return super.push(item);
	}

}
