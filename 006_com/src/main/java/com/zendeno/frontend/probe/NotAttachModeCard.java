/*
 * Message card that ProbeCard shows for read-only probes in local attach mode when getLabel is
 * false.
 */
package com.zendeno.frontend.probe;

import com.zendeno.frontend.export.MessagePanel;

public class NotAttachModeCard extends MessagePanel {

  public NotAttachModeCard(ProbeCard view) {
    super("This probe is not available in attach mode", view);
  }
}
