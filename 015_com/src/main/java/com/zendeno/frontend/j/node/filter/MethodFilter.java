package com.zendeno.frontend.j.node.filter;

import com.zendeno.core.model.CallEntry;
import com.zendeno.core.model.MethodDesc;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.core.protocol.client.ClassLookup;

public class MethodFilter implements Filter {

  private MethodInfo getMethod;

  public MethodFilter(MethodInfo getMethod) {
    this.getMethod = getMethod;
  }

  public MethodInfo getMethod() {
    return getMethod;
  }

  public boolean matches(CallEntry call, ClassLookup classLookup) {
    // Calls with no entry in the hot spot map never match, rather than failing on the missing
    // descriptor.
    MethodDesc desc = (MethodDesc)classLookup.getHotspotMap().get(call.getCallId());
    return desc != null && desc.getMethod().equals(getMethod);
  }

  /**
   * Equality compares only the method, so two filters for the same method are interchangeable;
   * hashCode is not overridden to match.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof MethodFilter)) return false;
    return getMethod.equals(((MethodFilter)obj).getMethod);
  }

}
