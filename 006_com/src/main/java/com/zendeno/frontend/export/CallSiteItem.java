/*
 * Hyperlink labelled with a call site's number, optionally prefixed by its calling method and
 * followed by the remote VM it came from. forCallSite resolves the method from the ExpansionInfo,
 * and the private constructor builds the label through describeCallSite. The call site index and
 * remote VM id are kept for the getters.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.model.ComponentType;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendApplication;

public class CallSiteItem extends Hyperlink {

  public static CallSiteItem forCallSite(ExecutionSiteDescriptor callSite, ExpansionInfo info) {
    // The method is looked up by id in the primary map. It is used for the label only when it is
    // found, its declaring type is known, and that type is not a PAYLOAD_CLASS.
    MethodInfo2 callSiteMethod = (MethodInfo2) info.getPrimaryMap().get(callSite.getCallSiteMethodId());
    
    if (callSiteMethod != null &&
        callSiteMethod.getDeclaringType() != null &&               
        callSiteMethod.getDeclaringType().getKind() != ComponentType.PAYLOAD_CLASS) {
      return new CallSiteItem(callSite.getCallSiteId(), callSite.getRemoteInstanceId(), callSiteMethod);
    } else {
      return new CallSiteItem(callSite.getCallSiteId(), callSite.getRemoteInstanceId(), null);
    }
  }
  
  /**
   * Example: index 5, remoteVmId 0 and no method give "call site #5". With a method the label
   * reads "<type>.<method> (call site #5)". A non-zero VM id appends " (remote VM #...)" with the
   * value from getCachedValue.
   */
  private static String describeCallSite(int callSiteIndex, long remoteVmId, MethodInfo2 callSiteMethod) {
    StringBuilder sb = new StringBuilder();
    
    if (callSiteMethod != null) {
      sb.append(callSiteMethod.getDeclaringType().toString()); 
      sb.append(".");      
      sb.append(callSiteMethod.toString());
      sb.append(" (call site #");
      sb.append(callSiteIndex);
      sb.append(")");
    } else {
      sb.append("call site #");
      sb.append(callSiteIndex);
    }
    
    // A remote VM id of 0 adds no VM suffix.
    if (remoteVmId != 0) {
      sb.append(" (remote VM #").append(FrontendApplication.getInstance().getCachedValue(remoteVmId)).append(")");
    }
    
    return sb.toString();
  }

  private CallSiteItem(int callSiteIndex, long remoteVmId, MethodInfo2 callSiteMethod) {
    super(describeCallSite(callSiteIndex, remoteVmId, callSiteMethod));
    
    this.callSiteIndex = callSiteIndex;
    this.remoteVmId = remoteVmId;
  }
  
  public long getRemoteVmId() {
    return remoteVmId;
  }
  
  public int getCallSiteIndex() {
    return callSiteIndex;
  }
  
  private int callSiteIndex;
  private long remoteVmId;
}
