/*
 * Button that asks its references view to show all incoming references; its label and tooltip come
 * from the heap walker messages.
 */
package com.zendeno.frontend.filter.action;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.ReferencesView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowIncomingReferencesAction extends ButtonSpec {
  private ReferencesView owner;
  /**
   * Loaded once for the class and shared by every instance of this button.
   */
  private static final Icon icon = Resources.loadIcon("incoming_single_path_16.png");

  public ShowIncomingReferencesAction(ReferencesView owner) {
    this.owner = owner;
    setLabel(HeapWalkerMessages.getString("show.all.incoming.references.action"));
    putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.all.incoming.references.description"));
    putValue(Action.SMALL_ICON, icon);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.showAllIncomingReferences();
  }
}
