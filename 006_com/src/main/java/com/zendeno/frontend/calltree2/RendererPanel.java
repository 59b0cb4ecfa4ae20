/*
 * Row container returned for hinted rows. It exposes the label's text as its text and supplies the
 * hint as a tooltip only when the mouse is over the help icon.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.TextSource2;
import com.zendeno.frontend.tree.TooltipProvider;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class RendererPanel extends JPanel implements TextSource2, TooltipProvider {
  
  final BaseCallTreeRenderer owner;

  public RendererPanel(BaseCallTreeRenderer owner) {
    super(new BorderLayout());
    this.owner = owner;
  }

  @Override
  public String getText() {
    return owner.getText();
  }

  @Override
  public String getTooltipText(MouseEvent me, Rectangle bnd) {
    // The mouse x is taken relative to the cell: with bnd.x 20, a mouse x of 250 and a label 200
    // wide, 230 > 200, so the hint is returned; at x 150 it is null.
    if (me.getX() - bnd.x > owner.getPreferredSize().width) {
      return owner.hintLabel.getHint();
    }
    return null;
  }

}
