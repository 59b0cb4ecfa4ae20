/*
 * Event passed to HyperlinkListener2 when a link is clicked. It holds the component that raised
 * it, the link, and a data object supplied by the mouse handler; for trees this is the clicked
 * TreePath.
 */
package com.welneria.framework.gui.hyperlink;

import java.util.EventObject;

import javax.swing.JComponent;

public class StyledLabelHyperlinkEvent extends EventObject {

  private Object data;
  private StyledLabelHyperlink hyperlink;

  public StyledLabelHyperlinkEvent(JComponent sourceComponent, Object data, StyledLabelHyperlink hyperlink) {
    super(sourceComponent);
    this.data = data;
    this.hyperlink = hyperlink;
  }

  public JComponent getComponent() {
    return (JComponent) super.getSource();
  }

  public StyledLabelHyperlink getHyperlink() {
    return hyperlink;
  }

  public Object getData() {
    return data;
  }

  @Override
  public String toString() {
    return "StyledLabelHyperlinkEvent{" +
        "hyperlink=" + hyperlink +
        '}';
  }

  /**
   * Returns the same object as EventObject's source, cast to JComponent.
   */
  @Override
  public Object getSource() {
    return getComponent();
  }
}
