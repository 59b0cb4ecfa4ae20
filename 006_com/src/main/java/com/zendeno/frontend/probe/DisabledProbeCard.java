/*
 * Message card with a button for EnableProbeAction, which ProbeCard uses as its disabled card.
 */
package com.zendeno.frontend.probe;

import com.zendeno.frontend.d.b.panels.Alignment;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;

public class DisabledProbeCard extends TextButtonPanel {

  public DisabledProbeCard(ProbeCard view) {
    super(view, 
        new EnableProbeAction(view), 
        "This probe has been disabled in the",
        "session settings.",
        Alignment.CENTER);
    // The button starts disabled, and ProbeCard turns it on or off at session start and stop.
    getFactory().setEnabled(false);
  }
}
