package com.privetec.irlinkLite.gui.remote;

import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.processing.ModelAware;

/**
 * All activity of the service-side response activity, 
 * invoked by client requests as entry points. 
 */
public interface RequestProcessor {

	/**
	 * SocketGate also calls performeAction with methodId 10 and a null context and inParam once a
	 * client connects. Implementations must accept both being null.
	 */
	int PERFORM_ACTION = 1;
	/**
	 * Performs service-side of the activity.
	 * @param context context of calling
     * @param inParam any model to be used as a parameter
	 * @param methodId id of the requested action/action required to perform by the remote object
	 */
	public InfoModel performeAction(ModelAware context, InfoModel inParam, int methodId);
	
}
