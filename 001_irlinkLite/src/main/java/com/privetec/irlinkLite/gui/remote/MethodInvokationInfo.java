/*
 * Holds one outgoing call's method ID and ordered parameters in a single shared instance, which
 * the factory resets and returns on every fetch.
 */
package com.privetec.irlinkLite.gui.remote;

import java.util.List;
import java.util.Vector;

public class MethodInvokationInfo {

    private MethodInvokationInfo() {}

    private static MethodInvokationInfo info = null;
    public static MethodInvokationInfo getMethodInvocationInfoModel() {
        if (info == null) {
            info = new MethodInvokationInfo();
        }
        // SocketGate.sendData leaves an ID of 0 out of the envelope, so a fetched instance carries
        // no method attribute until setMethodID is called.
        info.methodID = 0;
        info.inParams.clear();
        return info;
    }

    protected int methodID;
    protected List inParams = new Vector(3,1);

    public void addInParameter(SerialisableModel model) {
        inParams.add(model);
    }

    public void setMethodID(int methodID) {
        this.methodID = methodID;
    }
}
