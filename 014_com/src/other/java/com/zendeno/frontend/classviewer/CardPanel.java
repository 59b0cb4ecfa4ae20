/*
 * Base panel with two cards in a CardLayout. One is a white status card with an error icon and the
 * subclass's message; the other is the content card returned by createContentPanel. The
 * constructor runs initActions, initPanels, layoutCards and afterInit in that order. A subclass
 * overriding initPanels must call super and build its content there. The status card shows first.
 */
package com.zendeno.frontend.classviewer;

import java.awt.CardLayout;
import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public abstract class CardPanel extends JPanel {
    private static final Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");

    private static final String DISABLED_CARD = "disabled";
    private static final String CONTENT_CARD = "content";

    private ViewerContext context;
    private CardLayout cardLayout;
    private JPanel statusPanel;
    private JLabel messageLabel;

    public CardPanel(ViewerContext context) {
        // Overridable methods run here, before a subclass's own field initializers. Any subclass
        // field given an initializer in its declaration would therefore overwrite what these calls
        // assigned.
        this.context = context;
        initActions();
        initPanels();
        layoutCards();
        afterInit();
    }

    protected ViewerContext getContext() {
        return context;
    }

    protected void initActions() {
    }

    protected void initPanels() {
        statusPanel = new JPanel(new MigLayout("fill"));
        statusPanel.setBackground(Color.WHITE);

        // Called during construction, so the message cannot depend on subclass state set later.
        messageLabel = new JLabel(getStatusMessage(), ERROR_ICON, SwingConstants.LEFT);
        messageLabel.setIconTextGap(12);
    }

    protected void layoutCards() {
        setLayout(this.cardLayout = new CardLayout());
        statusPanel.add(messageLabel, "align 50% 50%");
        add(statusPanel, DISABLED_CARD);

        JComponent contentPanel = createContentPanel();

        add(contentPanel, CONTENT_CARD);

        cardLayout.show(this, DISABLED_CARD);
    }

    protected void afterInit() {

    }

    protected void showStatus() {
        cardLayout.show(this, DISABLED_CARD);
    }

    protected void showContent() {
        cardLayout.show(this, CONTENT_CARD);
    }

    protected abstract String getStatusMessage();

    protected abstract JPanel createContentPanel();
}
