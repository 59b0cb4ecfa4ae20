/*
 * Shows a single centred message with a notice icon on a white background instead of an object-set
 * view. Subclasses supply the text through startProgress, which is read when the content panel is
 * built and read again whenever createBoxPanel is called. No selection boxes are shown, and the
 * action, use action, both menu models and the selection-steps view are all null.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.views.heapwalker.base.HeapWalkerView;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.heap.actions2.ViewAction;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

abstract public class NoticePanel extends ObjectSetPanel {
  private JLabel label;

  public NoticePanel(HeapWalkerView owner) {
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

  protected abstract String startProgress();

  @Override
  protected JPanel createContentPanel() {
    // The push gaps on both sides of the single column and row centre the label horizontally and
    // vertically.
    JPanel panel = new JPanel(new MigLayout("", "push[]push", "push[]push"));
    panel.setBackground(Color.WHITE);
    // The label is assigned only here, so createBoxPanel depends on the content panel already
    // having been built.
    label = new JLabel(startProgress());
    label.setIcon(ViewAvailability.NOTICE_ICON);
    panel.add(label);
    return panel;
  }

  protected void createBoxPanel() {
    // Re-reads the subclass text so that a message which has changed since construction is
    // displayed.
    label.setText(startProgress());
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
