/*
 * Button whose appearance is set up by RefreshActionSupport.configure and whose only effect, when
 * pressed, is to ask the owning references view to refresh itself.
 */
package com.zendeno.frontend.filter.action;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.sections.heapwalker.views.filter.support.RefreshActionSupport;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.ReferencesView;

import java.awt.event.ActionEvent;

public class RefreshFilterAction extends ButtonSpec {
  private ReferencesView owner;

  public RefreshFilterAction(ReferencesView owner) {
    this.owner = owner;
    RefreshActionSupport.configure(this);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.refresh();
  }
}
