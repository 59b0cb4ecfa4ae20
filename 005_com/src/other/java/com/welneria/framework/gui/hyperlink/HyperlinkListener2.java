/*
 * Callback for a clicked hyperlink, receiving the event that describes it.
 */
package com.welneria.framework.gui.hyperlink;

public interface HyperlinkListener2 {
  public void hyperlinkInvoked(StyledLabelHyperlinkEvent e);
}
