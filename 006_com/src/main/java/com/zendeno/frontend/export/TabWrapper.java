/*
 * Uses a CardLayout with two cards: a placeholder holding a dock button, and the view itself.
 * BaseViewPanel calls showPlaceholder when undocking and reattachView when docking.
 */
package com.zendeno.frontend.export;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Component that is used as a holder for a view. Shows a placeholder when the view is detached.
 */
public class TabWrapper extends JPanel {
  
  private CardLayout layout;
  final BaseViewPanel view;
  
  public TabWrapper(BaseViewPanel view) {
    this.view = view;
    setLayout(layout = new CardLayout());
    // Building the placeholder reads view.dockActions, so the view's onInit must already have run.
    add(createPlaceholder(), PLACEHOLDER_KEY);
  }
  
  public BaseViewPanel getView() {
    return view;
  }
  
  public void showView() {
    // The view is added again each time, because showPlaceholder removes it.
    add(view, VIEW_KEY);
    layout.show(this, VIEW_KEY);
  }
  
  private JPanel createPlaceholder() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.setBackground(Color.WHITE);
    panel.add(new JLabel("This view has been undocked. Press"));
    panel.add(((BaseViewPanel) view).dockActions.createButton(true));
    panel.add(new JLabel("to dock the view again."));
    return panel;
  }
  
  /**
   * Removing the view after switching cards frees it, since a Swing component has only one parent,
   * so it can be placed in the floating window.
   */
  final void showPlaceholder() {
    layout.show(this, PLACEHOLDER_KEY);
    remove(view);
  }
  
  final void reattachView() {
    showView();
  }
  
  
  private static final String VIEW_KEY = "view";
  private static final String PLACEHOLDER_KEY = "placeHolder";
}
