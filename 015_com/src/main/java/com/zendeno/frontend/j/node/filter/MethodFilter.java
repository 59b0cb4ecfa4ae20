/*
 * Matches calls whose call id resolves, through the lookup's hot spot map, to a descriptor for the
 * stored method.
 */
package com.zendeno.frontend.j.node.filter;

import com.zendeno.core.model.CallEntry;
import com.zendeno.core.model.MethodDescriptor2;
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
    MethodDescriptor2 desc = (MethodDescriptor2)classLookup.getHotspotMap().get(call.getCallId());
    // Calls missing from the map never match; for a hit, the descriptor's method is compared with
    // equals.
    return desc != null && desc.getMethod().equals(getMethod);
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof MethodFilter)) return false;
    return getMethod.equals(((MethodFilter)obj).getMethod);
  }

}
