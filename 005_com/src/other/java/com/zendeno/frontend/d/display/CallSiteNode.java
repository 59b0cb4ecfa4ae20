/*
 * Builds a disabled hyperlink label that names a call site. When the snapshot view resolves the
 * method and its declaring class is not hidden, the label shows class and method. It always shows
 * a call site number, and adds a remote VM number when the remote id is nonzero. create chooses
 * whether a method is passed, buildLabel assembles the text before the superclass is constructed,
 * and the raw ids stay available through getters.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

public class CallSiteNode extends StyledLabelHyperlink {

    private int callSiteId;
    private long remoteVmId;

    public static CallSiteNode create(ExecutionSiteDescriptor execDesc, SnapshotView view) {

        int methodId = execDesc.getCallSiteMethodId();
        // getMethod may return null. That case is handled by the null check below, together with a
        // missing or hidden declaring class.
        MethodDescriptor2 method = view.getMethod(methodId);

        // without a usable method, the label only shows the call site id
        if (method == null || method.getDeclaringClass() == null || NodeKind.isHidden(method.getDeclaringClass().getKind()))
        	return new CallSiteNode(execDesc.getCallSiteId(), execDesc.getRemoteInstanceId(), null);
        else
        	return new CallSiteNode(execDesc.getCallSiteId(), execDesc.getRemoteInstanceId(), method);
    }

    private CallSiteNode(int callSiteId, long remoteVmId, MethodDescriptor2 method) {
        // The label is built by a static helper because it has to exist before the superclass
        // constructor runs, ahead of any field assignment.
        super(buildLabel(callSiteId, remoteVmId, method));
        this.callSiteId = callSiteId;
        this.remoteVmId = remoteVmId;
    }

    private static String buildLabel(int callSiteId, long remoteVmId, MethodDescriptor2 method) {
        StringBuilder builder = new StringBuilder();
        if (method != null) {
            builder.append(method.getDeclaringClass());
            builder.append(".");
            builder.append(method);
            builder.append(" (");
            builder.append(FrontendMessages.getMessage("call.site.node.label"));
            builder.append(" #");
            // The number shown is CallTreeNode.low24Bits of the id, not the raw id, and the same
            // holds in the number-only branch.
            builder.append(CallTreeNode.low24Bits(callSiteId));
            builder.append(")");
        }
        else {
            builder.append(FrontendMessages.getMessage("call.site.node.label"));
            builder.append(" #");
            builder.append(CallTreeNode.low24Bits(callSiteId));
        }
        // A remote id of 0 means no remote VM, so no suffix is added. Otherwise
        // FrontendApplication.getIdFor turns the raw id into the number displayed. With a method
        // and a remote id, the text reads Class.method (<call site label> #n) (<remote label> #m).
        if (remoteVmId != 0) {
            builder.append(" (");
            builder.append(FrontendMessages.getMessage("remote.vm.node.label"));
            builder.append(" #");
            builder.append(FrontendApplication.getInstance().getIdFor(remoteVmId));
            builder.append(")");
        }
        return builder.toString();
    }

    public long getRemoteVmId() {
        return remoteVmId;
    }

    public int getCallSiteId() {
        return callSiteId;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
