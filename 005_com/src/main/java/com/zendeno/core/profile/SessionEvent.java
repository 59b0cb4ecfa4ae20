/*
 * Event carrying its source and a consumed flag fixed at construction. The one-argument
 * constructor sets the flag to false.
 */
package com.zendeno.core.profile;

import java.util.EventObject;

public class SessionEvent extends EventObject {
  private boolean consumed;

  public SessionEvent(Object source) {
    this(source, false);
  }

  public SessionEvent(Object source, boolean consumed) {
    super(source);
    this.consumed = consumed;
  }

  public boolean getConsumed() {
    return consumed;
  }
}
