/*
 * Callback through which finder events reach their listeners.
 */
package com.privetec.shared.gui.CustomSwing.finderTool;

import java.util.EventListener;

public interface FinderEventListener extends EventListener {

	public void finderEvent(FinderEvent e);
}
