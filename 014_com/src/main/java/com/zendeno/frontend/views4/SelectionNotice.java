/*
 * Asks the user to choose a class, an allocation spot or a biggest object before this view can
 * show anything. Each choice has a button built from the show action of the matching view on the
 * owner. refreshState hides the allocation phrase and button when the session settings are
 * restricted. It hides the biggest-object pair when the context reports that biggest objects are
 * unavailable, and then defers to the superclass. The action, use action, menu models and
 * selection-steps view are all null.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.views.heapwalker.HeapWalkerContext;
import com.zendeno.frontend.views.heapwalker.base.HeapWalkerView;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.heap.actions2.ViewAction;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SelectionNotice extends ObjectSetPanel {
  public static final String SELECTION_KEY = "selectionNotice";

  private JLabel allocationLabel;
  private JButton allocationButton;
  private JLabel biggestLabel;
  private JButton biggestButton;

  public SelectionNotice(HeapWalkerView owner) {
    super(owner, false);
    initComponents();
  }

  @Override
  protected boolean hasSelectionBoxes() {
    return false;
  }

  @Override
  protected ViewAction createAction() {
    return null;
  }

  @Override
  protected JPanel createContentPanel() {
    // hidemode 3 makes hidden components take no space, so hiding a phrase and its button closes
    // the gap in the sentence instead of leaving a blank.
    JPanel panel = new JPanel(new MigLayout("hidemode 3", "push[]push", "push[]push"));
    panel.setBackground(Color.WHITE);
    HeapWalkerView heapWalkerView = getOwner();
    // split puts this label and the components after it into one cell, so the whole prompt stays
    // on one centred line.
    panel.add(new JLabel("Please select a class"), "split");
    panel.add(ButtonFactory.createButton(heapWalkerView.getClassesView().createShowAction(false), true));
    allocationLabel = new JLabel("or an allocation spot");
    panel.add(allocationLabel);
    allocationButton = ButtonFactory.createButton(heapWalkerView.getAllocationsView().createShowAction(false), true);
    panel.add(allocationButton);
    biggestLabel = new JLabel("or a biggest object");
    panel.add(biggestLabel);
    biggestButton = ButtonFactory.createButton(heapWalkerView.getBiggestObjectsView().createShowAction(false), true);
    panel.add(biggestButton);
    panel.add(new JLabel("first."));
    return panel;
  }

  @Override
  public void refreshState(HeapSelection detail) {
    HeapWalkerContext heapWalkerContext = getOwner().getContext();
    // The frame is cast to SessionFrame, so this fails with a ClassCastException if the context
    // runs in any other kind of frame.
    boolean disableHeapSelect =
      ((SessionFrame)heapWalkerContext.getFrame()).getSessionSettings().isRestricted();
    // The label and the button are toggled together, so each "or ..." phrase appears or disappears
    // together with its button.
    allocationLabel.setVisible(!disableHeapSelect);
    this.allocationButton.setVisible(!disableHeapSelect);
    boolean showBiggest = heapWalkerContext.isBiggestObjectsAvailable();
    biggestLabel.setVisible(showBiggest);
    biggestButton.setVisible(showBiggest);
    // The superclass runs last, after visibility has been settled for the current session and
    // context.
    super.refreshState(detail);
  }

  @Override
  protected Action createUseAction() {
    return null;
  }

  @Override
  protected MenuBuilder createPrimaryModel() {
    return null;
  }

  @Override
  protected MenuBuilder createSecondaryModel() {
    return null;
  }

  @Override
  public ExportableView getSelectionSteps() {
    return null;
  }
}
