/*
 * Base panel for the object graph view. It lays out a header with the info label, the progress
 * panel and a message text, and fixes the header title, one growing column and two rows.
 * Subclasses inherit the primary-selection flag and an empty settings update.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class HeapWalkerGraphView extends BaseViewPanel {
  private MessageLabel graphLabel;

  protected HeapWalkerGraphView(ProfileView settings, boolean used) {
    super(settings, used);
  }

  @Override
  protected void addHeaderComponents(JPanel header, JLabel info) {
    header.add(info, "split 2, gaptop 2");

    header.add(getProgressPanel(), "gapleft 5");
    graphLabel = new MessageLabel(HeapWalkerMessages.getText("heap.walker.graph.label",
            "The object graph is not cleared when the current object set is changed. "
                    + "You can add objects from different object sets and explore their relationships and " + "connections."));

    header.add(graphLabel, "newline, grow, aligny top, gapbottom para");
  }

  @Override
  protected void onShown() {
    super.onShown();
    graphLabel.invalidate();
    validate();
  }

  @Override
  protected String getHeaderText() {
    return HeapWalkerMessages.getString("heap.walker.object.graph.title");
  }

  @Override
  protected String getHeaderColumns() {
    return "[grow]";
  }

  @Override
  protected String getHeaderRows() {
    // Top-aligned first row, an unrelated gap, then a growing second row.
    return "[align top]unrel[grow]";
  }

  @Override
  protected boolean isPrimarySelection() {
    return true;
  }

  @Override
  public void updateSettings() {
  }

}
