/*
 * Message card that ProbeCard shows for read-only probes when the agent interface is below
 * JVMTI11.
 */
package com.zendeno.frontend.probe;

import com.zendeno.frontend.export.MessagePanel;

public class RequiresJava16Card extends MessagePanel {

  public RequiresJava16Card(ProbeCard view) {
    super("This probe requires at least Java 1.6", view);
  }
}
