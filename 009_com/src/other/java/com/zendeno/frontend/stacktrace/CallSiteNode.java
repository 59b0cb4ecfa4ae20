/*
 * Non-selectable text tree node for a call site. Its label is built once in the constructor from
 * the call site id, an optional remote VM id and, when one is found, the call site's CallInfo.
 * forCallSite looks up the CallInfo through the session listener and uses it only when its
 * declaring class is present and not synthetic.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.tree.TextNode;
import com.zendeno.core.heap.Formats;
import com.zendeno.core.source.data.SessionListener;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

public class CallSiteNode extends TextNode {
  private int callSiteId;
  private long remoteVmId;

  public static CallSiteNode forCallSite(com.zendeno.core.heap.ThreadInfo2 aRef, SessionListener aListener) {
    com.zendeno.core.heap.CallInfo callSite = aListener.getCallInfo(aRef.getCallSiteKey());
    // A missing CallInfo, a null declaring class or a synthetic one all fall back to the label
    // with the id only.
    if (callSite != null && callSite.getDeclaringClass() != null && !com.zendeno.core.heap.EntryKind.isSynthetic(callSite.getDeclaringClass().getKind())) {
      return new CallSiteNode(aRef.getCallSiteId(), aRef.getRemoteVmId(), callSite);
    }
    else {
      return new CallSiteNode(aRef.getCallSiteId(), aRef.getRemoteVmId(), null);
    }
  }

  private static String buildLabel(int aCallSiteId, long aRemoteVm, com.zendeno.core.heap.CallInfo aCallSite) {
    StringBuilder builder = new StringBuilder();
    // The resolved form is the declaring class, a dot and the call site, followed by the localized
    // label and formatted id in parentheses; otherwise only the label and id appear.
    if (aCallSite != null) {
      builder.append(aCallSite.getDeclaringClass());
      builder.append(".");
      builder.append(aCallSite);
      builder.append(" (");
      builder.append(FrontendMessages.getMessage("call.site.node.label"));
      builder.append(" #");
      builder.append(Formats.formatId(aCallSiteId));
      builder.append(")");
    }
    else {
      builder.append(FrontendMessages.getMessage("call.site.node.label"));
      builder.append(" #");
      builder.append(Formats.formatId(aCallSiteId));
    }

    // Zero means no remote VM and adds no suffix. Any other id appends the localized remote VM
    // label and the number that nextIdFor returns for it.
    if (aRemoteVm != 0L) {
      builder.append(" (");
      builder.append(FrontendMessages.getMessage("remote.vm.node.label"));
      builder.append(" #");
      builder.append(FrontendApplication.getInstance().nextIdFor(aRemoteVm));
      builder.append(")");
    }

    return builder.toString();
  }

  private CallSiteNode(int aCallSiteId, long aRemoteVm, com.zendeno.core.heap.CallInfo aCallSite) {
    // The label is fixed at construction and is not rebuilt later.
    super(buildLabel(aCallSiteId, aRemoteVm, aCallSite));
    callSiteId = aCallSiteId;
    remoteVmId = aRemoteVm;
  }

  public long getRemoteVmId() {
    return remoteVmId;
  }

  public int getCallSiteId() {
    return callSiteId;
  }

  @Override
  public boolean isSelectable() {
    return false;
  }
}
