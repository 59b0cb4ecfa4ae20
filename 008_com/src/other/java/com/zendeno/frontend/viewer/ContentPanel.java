/*
 * A panel that flips between two cards: a white message card with an error icon and text from
 * getDisabledMessage, and a content card built by createContent. The constructor runs initState,
 * createMessagePanel, buildCards and afterBuild in that order, so the label exists before it is
 * placed and both cards exist before afterBuild runs. The panel starts on the message card, and
 * subclasses call showContentCard or showDisabledCard to switch.
 */
package com.zendeno.frontend.viewer;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public abstract class ContentPanel extends JPanel {
    //~ Static fields/initializers
    // *********************************************************************************

    private static final Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");
    private static final String DISABLED_CARD = "disabled";
    private static final String CONTENT_CARD = "content";

    //~ Member variables
    // **************************************************************************************

    private SourceViewerFrame viewer;

    private CardLayout cardLayout;
    private JPanel messagePanel;
    private JLabel messageLabel;

    //~ Constructors
    // *******************************************************************************************

    public ContentPanel(SourceViewerFrame viewer) {
        this.viewer = viewer;

        // These hooks run inside the superclass constructor, before a subclass's own field
        // initializers, so any state that getDisabledMessage or createContent reads must be set in
        // initState.
        initState();
        createMessagePanel();
        buildCards();
        afterBuild();
    }

    //~ Methods
    // **********************************************************************************************

    protected SourceViewerFrame getViewer() {
        return viewer;
    }

    protected void initState() {
        // Hook for subclasses, called before the panels are created
    }

    protected void createMessagePanel() {
        messagePanel = new JPanel(new GridBagLayout());
        messagePanel.setBackground(Color.WHITE);

        messageLabel = new JLabel(getDisabledMessage(), ERROR_ICON, SwingConstants.LEFT);
        messageLabel.setIconTextGap(12);
    }

    protected void buildCards() {
        // The layout is kept in cardLayout because showDisabledCard and showContentCard need the
        // same instance to switch cards.
        setLayout(cardLayout = new CardLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        messagePanel.add(messageLabel, c);

        add(messagePanel, DISABLED_CARD);
        add(createContent(), CONTENT_CARD);

        cardLayout.show(this, DISABLED_CARD);
    }

    protected void afterBuild() {
        // Hook for subclasses, called after the cards have been added
    }

    protected abstract String getDisabledMessage();

    protected abstract JPanel createContent();

    protected void showDisabledCard() {
        cardLayout.show(this, DISABLED_CARD);
    }

    protected void showContentCard() {
        cardLayout.show(this, CONTENT_CARD);
    }
}
