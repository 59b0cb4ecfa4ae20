/*
 * Abstract panel that flips between an error message card and a content card supplied by a
 * subclass. Its constructor runs the hooks createActions, createComponents, buildLayout and
 * onInitialized in that order, before any subclass field initializer or constructor body runs. It
 * starts on the message card, and subclasses call showContent or showMessage to switch between the
 * two cards.
 */
package com.zendeno.frontend.classbrowser;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public abstract class ContentCardPanel extends JPanel {

    private static final Icon errorIcon = UIManager.getIcon("OptionPane.errorIcon");

    private static final String CARD_DISABLED = "disabled";
    private static final String CARD_CONTENT = "content";

    private ClassViewerFrame owner;

    private CardLayout cardLayout;
    private JPanel messagePanel;
    private JLabel messageLabel;

    public ContentCardPanel(ClassViewerFrame owner) {
        this.owner = owner;
        createActions();
        createComponents();
        buildLayout();
        onInitialized();
    }

    protected ClassViewerFrame getOwner() {
        return owner;
    }

    protected void createActions() {
    }

    protected void createComponents() {
        messagePanel = new JPanel(new GridBagLayout());
        messagePanel.setBackground(Color.WHITE);
        // getMessage is called here, during construction, so overrides must not rely on subclass
        // state.
        messageLabel = new JLabel(getMessage(), errorIcon, JLabel.LEFT);
        messageLabel.setIconTextGap(12);
    }

    protected void buildLayout() {
        setLayout(cardLayout = new CardLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        messagePanel.add(messageLabel, gbc);
        add(messagePanel, CARD_DISABLED);
        // createContent is called once here, after createComponents, so a subclass must build its
        // component in createComponents.
        add(createContent(), CARD_CONTENT);
        cardLayout.show(this, CARD_DISABLED);
    }

    protected void onInitialized() {
    }

    protected void showMessage() {
        cardLayout.show(this, CARD_DISABLED);
    }

    protected void showContent() {
        cardLayout.show(this, CARD_CONTENT);
    }

    protected abstract String getMessage();
    protected abstract JPanel createContent();

}
