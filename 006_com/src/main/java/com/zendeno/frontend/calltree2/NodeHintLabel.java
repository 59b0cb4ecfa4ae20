/*
 * Help icon label placed on the right of hinted call tree rows. It carries the hint text that
 * RendererPanel returns as a tooltip.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.image.ExportUtils;
import com.welneria.framework.gui.IconLoader;

import javax.swing.JLabel;

@SuppressWarnings("serial")
public class NodeHintLabel extends JLabel {
  
  private String hint;

  public NodeHintLabel() {
    super(IconLoader.helpIcon14);
    // Flags the label with the export marker client property.
    putClientProperty(ExportUtils.MARKER_PROPERTY, Boolean.TRUE);
  }

  public String getHint() {
    return hint;
  }

  public void setHint(String hint) {
    this.hint = hint;
  }
}
