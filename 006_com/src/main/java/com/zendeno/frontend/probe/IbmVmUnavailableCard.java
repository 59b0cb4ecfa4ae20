/*
 * Message card that ProbeCard shows for a locked probe on a JVMTI11_RESTRICTED agent.
 */
package com.zendeno.frontend.probe;

import com.zendeno.frontend.export.MessagePanel;

public class IbmVmUnavailableCard extends MessagePanel {

  public IbmVmUnavailableCard(ProbeCard view) {
    super("This probe is not available for IBM VMs", view);
  }
}
