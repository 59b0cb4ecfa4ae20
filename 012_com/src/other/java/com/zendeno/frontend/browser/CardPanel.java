/*
 * Base for panels that switch through a CardLayout between an error message card and a
 * subclass-supplied content card, starting on the message card. The constructor runs
 * createActions, initComponents, layoutComponents and addListeners in that order, and overrides
 * call super first. getMissingMessage and getContentPanel are called during that sequence, before
 * any subclass constructor body runs.
 */
package com.zendeno.frontend.browser;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public abstract class CardPanel extends JPanel {

  private static final Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");

  private static final String DISABLED_CARD = "disabled";
  private static final String CONTENT_CARD = "content";

  private ClassViewer context;

  private CardLayout cards;
  private JPanel messagePanel;
  private JLabel messageLabel;

  public CardPanel(ClassViewer context) {
    this.context = context;
    createActions();
    initComponents();
    layoutComponents();
    addListeners();
  }

  protected ClassViewer getContext() {
    return context;
  }

  protected void createActions() {}

  protected void initComponents() {
    messagePanel = new JPanel(new GridBagLayout());
    messagePanel.setBackground(Color.white);

    messageLabel = new JLabel(getMissingMessage(), ERROR_ICON, JLabel.LEFT);
    messageLabel.setIconTextGap(12);
  }

  protected void layoutComponents() {
    cards = new CardLayout();
    setLayout(cards);

    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    messagePanel.add(messageLabel, c);
    add(messagePanel, DISABLED_CARD);

    // Called after initComponents, so a subclass can return a panel it built there.
    add(getContentPanel(), CONTENT_CARD);
    cards.show(this, DISABLED_CARD);
  }

  protected void addListeners() {}

  protected void showMessage() {
    cards.show(this, DISABLED_CARD);
  }


  protected void showContent() {
    cards.show(this, CONTENT_CARD);
  }

  protected abstract String getMissingMessage();

  protected abstract JPanel getContentPanel();

}
