/*
 * Matches a call when its parent method, not its own method, has the stored name. The call id is
 * resolved through the hot spot map, and then the method's parent id is resolved the same way.
 */
package com.zendeno.frontend.j.node.filter;

import com.zendeno.core.model.CallEntry;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.protocol.client.ClassLookup;
import com.zendeno.core.util.collection.primitive.HotspotMap;

public class MethodNameFilter implements Filter {

  private String methodName;

  public MethodNameFilter(String methodName) {
    this.methodName = methodName;
  }

  public String getMethodName() {
    return methodName;
  }

  public boolean matches(CallEntry call, ClassLookup classLookup) {
    HotspotMap hotspotMap = classLookup.getHotspotMap();
    MethodDescriptor2 selfDesc = (MethodDescriptor2)hotspotMap.get(call.getCallId());
    // A call or parent missing from the map never matches.
    if (selfDesc == null) return false;

    MethodDescriptor2 parentDesc = (MethodDescriptor2)hotspotMap.get(selfDesc.getMethod().getParentId());
    return parentDesc != null && parentDesc.getMethodName().equals(methodName);
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof MethodNameFilter)) return false;
    return methodName.equals(((MethodNameFilter)obj).methodName);
  }

}
