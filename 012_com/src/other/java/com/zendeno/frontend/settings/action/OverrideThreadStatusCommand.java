/*
 * Defines the "overrideThreadStatus" action, which holds one ThreadStatus2 value defaulting to
 * DEFAULT. The value is persisted as an integer code through getCode and fromCode under the
 * attribute "threadStatus", and the setter fires an object change event with the old and new
 * status.
 */
package com.zendeno.frontend.settings.action;

import org.jdom.Element;

import com.zendeno.core.comm.thread.ThreadStatus2;
import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class OverrideThreadStatusCommand extends Action2 {
  public static final ActionDescriptor OVERRIDE_THREAD_STATUS_TYPE = new ActionDescriptor() {
    public String getName() {
      return "overrideThreadStatus";
    }

    public Class<? extends Action2> getActionClass() {
      return OverrideThreadStatusCommand.class;
    }
  };

  private ThreadStatus2 threadStatus = ThreadStatus2.DEFAULT;


  public OverrideThreadStatusCommand() {
    super("overrideThreadStatus");
  }

  public ThreadStatus2 getThreadStatus() {
    return threadStatus;
  }

  public void setThreadStatus(ThreadStatus2 threadStatus) {
    // Listeners receive the previous status because the event fires before assignment.
    fireObjectChange("threadStatus", this.threadStatus, threadStatus);
    this.threadStatus = threadStatus;
  }

  public void loadAttributes(Element parent) {
    super.loadAttributes(parent);
    // A missing attribute is read as code 0 and converted with fromCode; the current status is not
    // used as the fallback.
    threadStatus = ThreadStatus2.fromCode(getIntAttribute(parent, "threadStatus", 0));
  }

  public void saveAttributes(Element parent) {
    super.saveAttributes(parent);
    // The status is stored as its integer code, so fromCode must accept every code that getCode
    // produces for saved settings to round-trip.
    setIntAttribute(parent, "threadStatus", threadStatus.getCode());
  }
}
