/*
 * Base panel that switches between an error message card and a content card supplied by a
 * subclass. The constructor runs createActions, createComponents, layoutCards and afterLayout in
 * that order, and subclasses hook into these steps. The panel starts on the message card until
 * showContentCard is called.
 */
package com.zendeno.frontend.classbrowser;

import com.welneria.framework.gui.SwingUtils;

import java.awt.CardLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public abstract class CardLayoutPanel extends JPanel {
    private static final Icon errorIcon = UIManager.getIcon("OptionPane.errorIcon");
    private static final String DISABLED_CARD = "disabled";
    private static final String CONTENT_CARD = "content";

    private ViewerFrame controller;
    private CardLayout cardLayout;
    private JPanel messagePanel;
    private JLabel messageLabel;

    public CardLayoutPanel(ViewerFrame controller) {
        this.controller = controller;

        // These hooks run inside the superclass constructor. A subclass field with an explicit
        // initializer would be reset after a hook assigns it, so such fields must be declared
        // without one. getMessage and createContentComponent are also called during this sequence.
        createActions();
        createComponents();
        layoutCards();
        afterLayout();
    }

    protected ViewerFrame getController() {
        return controller;
    }

    protected void createActions() {
    }

    protected void createComponents() {
        messagePanel = new JPanel(new MigLayout("fill"));
        messagePanel.setBackground(SwingUtils.getControlBackgroundColor());

        // getMessage is read only once, here, so a later change to its result is not shown.
        messageLabel = new JLabel(getMessage(), errorIcon, JLabel.LEFT);
        messageLabel.setIconTextGap(12);
    }

    protected void layoutCards() {
        setLayout(cardLayout = new CardLayout());

        messagePanel.add(messageLabel, "align 50% 50%");
        add(messagePanel, DISABLED_CARD);

        add(createContentComponent(), CONTENT_CARD);

        cardLayout.show(this, DISABLED_CARD);
    }

    protected void afterLayout() {
    }

    protected void showDisabledCard() {
        cardLayout.show(this, DISABLED_CARD);
    }

    protected void showContentCard() {
        cardLayout.show(this, CONTENT_CARD);
    }

    protected abstract String getMessage();

    protected abstract JPanel createContentComponent();
}
