/*
 * Matches call entries by comparing their thread id with the stored id; equality compares ids
 * only, and the class lookup is not consulted.
 */
package com.zendeno.frontend.j.node.filter;

import com.zendeno.core.model.CallEntry;
import com.zendeno.core.protocol.client.ClassLookup;

public class FrameIdFilter implements Filter {

  private long id;

  public FrameIdFilter(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public boolean matches(CallEntry call, ClassLookup classLookup) {
    return call.getThreadId() == id;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof FrameIdFilter)) return false;
    return id == ((FrameIdFilter)obj).id;
  }

}
