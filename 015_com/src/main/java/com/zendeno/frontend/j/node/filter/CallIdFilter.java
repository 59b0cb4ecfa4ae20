/*
 * Matches call entries whose call id equals the stored id; two filters are equal when their ids
 * are equal, and the class lookup is not used.
 */
package com.zendeno.frontend.j.node.filter;

import com.zendeno.core.model.CallEntry;
import com.zendeno.core.protocol.client.ClassLookup;

public class CallIdFilter implements Filter {

  private long id;

  public CallIdFilter(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public boolean matches(CallEntry call, ClassLookup classLookup) {
    return call.getCallId() == id;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof CallIdFilter)) return false;
    return id == ((CallIdFilter)obj).id;
  }

}
