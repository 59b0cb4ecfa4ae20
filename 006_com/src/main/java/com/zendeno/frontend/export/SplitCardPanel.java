/*
 * Base panel that shows its content through a CardLayout. One card is a "disabled" header with a
 * status label and an optional action button. The other is the content card: either the content
 * panel on its own or a split pane that pairs it with a detail panel. setPanelName builds
 * everything in a fixed order (onInit, createCards, layoutPanel, onLayoutDone), and refreshCard
 * needs that build to have run. refreshCard picks the visible card from the data source's status
 * and the remembered currentCard, and selection, setEnabled and setCurrentCard all lead into it.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.navtree.ViewItem;
import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class SplitCardPanel extends JPanel implements ViewItem {
    public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 3, 0, 3);
    protected static final String DISABLED_CARD = "disabled";
    protected static final String ENABLED_CARD = "enabled";
    protected static final String SPLIT_PANE_CARD = "splitPaneEnabled";
    /**
     * Client property on the split pane that keeps the divider location while split mode is off.
     */
    private static final Object DIVIDER_LOCATION_KEY = "lastDividerLocation";
    private JPanel cardPanel;
    private JideSplitPane splitPane;
    private JPanel detailPanel;
    private CardLayout cardLayout;
    private BaseFrame session;
    private IconResources dataSource;
    private JPanel headerPanel;
    private JPanel contentPanel;
    /**
     * Name of the content card to show when there is no status notice. createCards sets it to
     * "enabled" or "splitPaneEnabled", setCurrentCard can set any other card name, and it is null
     * until the panel is built.
     */
    private String currentCard;
    private JLabel statusLabel;
    private JButton statusButton;

    public SplitCardPanel(BaseFrame baseFrame, IconResources changeEvent2) {
        session = baseFrame;
        dataSource = changeEvent2;
    }

    public IconResources getDataSource() {
        return dataSource;
    }

    public abstract String getPanelTitle();

    protected abstract String getSectionKey();

    protected void setDataSource(IconResources changeEvent2) {
        dataSource = changeEvent2;
    }

    public BaseFrame getSession() {
        return session;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public void onSelected() {
        clearSession();
        refreshCard();
    }

    @Override
    public boolean shouldTintIcon() {
        // The navigation icon is tinted whenever a status notice would replace the content.
        return getStatusInfo() != null;
    }

    public void onSplitPaneChanged(boolean enabled) {

    }

    /**
     * With no notice, this shows the remembered content card. With a notice, it fills the header
     * label, either puts the notice icon on the label or turns the button into the notice's
     * action, and shows the disabled card. cardLayout and the labels are created by createCards,
     * so this only works after setPanelName.
     */
    public void refreshCard() {
        NotificationInfo status = getStatusInfo();
        if (status == null) {
            cardLayout.show(cardPanel, currentCard);
            // Split mode is reported only for the two built-in content cards and only while the
            // panel is enabled. For example, "splitPaneEnabled" on an enabled panel gives true,
            // while a custom card such as "notAvailable" gives false.
            onSplitPaneChanged((currentCard.equals("enabled") || currentCard.equals("splitPaneEnabled")) && isEnabled());
        } else {
            statusLabel.setText(status.getTitle());
            ToolbarAction action = status.getAction();
            if (action == null) {
                statusLabel.setIcon(status.getIcon());
                statusButton.setVisible(false);
            } else {
                statusLabel.setIcon(null);
                statusButton.setVisible(true);
                // "SmallIcon" is the standard Swing key for an action's small icon. If the action
                // has none, the notice's own icon is used.
                Icon icon = (Icon) action.getValue("SmallIcon");
                statusButton.setAction(action);
                // setAction copies the action's name and tooltip onto the button, so clearing them
                // here leaves a button that shows only its icon.
                statusButton.setText(null);
                statusButton.setToolTipText(null);
                statusButton.setIcon(icon == null ? status.getIcon() : icon);
                ToolbarAction.applySize(false, statusButton);
                ButtonUtils.applyButtonStyle(statusButton, true);
            }
            cardLayout.show(cardPanel, "disabled");
            onSplitPaneChanged(false);
            // The frame's menu, toolbar and startup message are cleared only when this panel is on
            // screen, so a panel refreshed while hidden leaves them alone.
            if (isShowing()) {
                clearSession();
            }
        }
    }

    protected NotificationInfo getStatusInfo() {
        // A notice is produced only when the data source says it does not apply to this session.
        // Its text is formatted with the section key, its action comes from getRenderer and its
        // icon from getIcon.
        if (!dataSource.isApplicable(session)) {
            return new NotificationInfo(dataSource.formatValue(session, getSectionKey()), dataSource.getRenderer(session), dataSource.getIcon(session));
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshCard();
    }

    protected abstract String getCardPanelName();

    /**
     * Rebuilds the whole panel under an empty name.
     */
    protected void resetPanel() {
        setPanelName("");
    }

    public void setPanelName(String name) {
        setName(name);
        onInit();
        createCards();
        layoutPanel();
        onLayoutDone();
    }

    protected JPanel getContentPanel() {
        return contentPanel;
    }

    protected JPanel getDetailPanel() {
        return detailPanel;
    }

    protected JideSplitPane getSplitPane() {
        return splitPane;
    }

    /**
     * Adds an extra card under a name that setCurrentCard can later select. It needs cardPanel, so
     * it works only after createCards.
     */
    protected void addCard(JComponent component, String name) {
        cardPanel.add(component, name);
    }

    public String getCurrentCard() {
        return currentCard;
    }

    /**
     * CardLayout ignores an unknown name in show, so value should be a card that has already been
     * added.
     */
    public void setCurrentCard(String value) {
        currentCard = value;
        refreshCard();
    }

    protected boolean supportsSplitPane() {
        return false;
    }

    protected void onInit() {
    }

    protected void createCards() {
        headerPanel = new JPanel(new GridBagLayout());
        headerPanel.setBackground(Color.WHITE);
        statusLabel = new JLabel(" ");
        statusLabel.setIconTextGap(8);
        statusButton = new JButton();
        statusButton.setVisible(false);
        contentPanel = new JPanel(new BorderLayout());
        if (hasBorder()) {
            contentPanel.setBorder(EMPTY_BORDER);
        }
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setName(getCardPanelName());
        if (supportsSplitPane()) {
            detailPanel = new JPanel(new BorderLayout());
            splitPane = new JideSplitPane(0);
            splitPane.addPane(contentPanel);
            splitPane.addPane(detailPanel);
            splitPane.setProportionalLayout(true);
            splitPane.setContinuousLayout(true);
            // A single proportion is given for the two panes, and it is the content pane's share.
            // With the default of 0.33, content gets 0.67 and the detail panel gets the rest.
            double proportion = getSplitProportion();
            splitPane.setProportions(new double[]{1.0D - proportion});
            currentCard = "splitPaneEnabled";
        } else {
            currentCard = "enabled";
        }
    }

    protected boolean hasBorder() {
        return false;
    }

    protected double getSplitProportion() {
        return 0.33D;
    }

    protected void layoutPanel() {
        setLayout(new BorderLayout());
        setFocusable(false);
        GridBagConstraints constraints = new GridBagConstraints();
        // Fill value 1 is GridBagConstraints.BOTH, so the status box stretches across the header.
        constraints.fill = 1;
        Box statusBox = Box.createHorizontalBox();
        statusBox.add(statusButton);
        statusBox.add(Box.createHorizontalStrut(5));
        statusBox.add(statusLabel);
        headerPanel.add(statusBox, constraints);
        cardPanel.add(headerPanel, "disabled");
        if (supportsSplitPane()) {
            // The content card is registered under currentCard, so its name matches the one
            // createCards chose.
            cardPanel.add(splitPane, currentCard);
        } else {
            cardPanel.add(contentPanel, currentCard);
        }
        add(cardPanel, "Center");
        setBackground(Color.WHITE);
    }

    protected void onLayoutDone() {
    }

    protected void clearSession() {
        session.updateMenu((MenuItemProvider) null);
        session.updateToolBar((ButtonProvider) null);
        session.getStartupPage().setMessage(null);
    }

    /**
     * Moves contentPanel between the split pane and a standalone card. A Swing component can have
     * only one parent, so each branch removes it from its old container before adding it to the
     * new one. The call returns early when the panel is already in the requested mode, and it
     * asserts that split panes are supported.
     */
    protected void setSplitPaneEnabled(boolean grouped) {
        if (!supportsSplitPane()) {
            throw new AssertionError();
        }
        if (grouped) {
            if (currentCard.equals("splitPaneEnabled")) {
                return;
            }
            cardPanel.remove(contentPanel);
            currentCard = "splitPaneEnabled";
            cardPanel.add(splitPane, "splitPaneEnabled");
            cardLayout.show(cardPanel, "splitPaneEnabled");
            // CardLayout hides cards that are not showing, so contentPanel may have been made
            // invisible while it was a standalone card. It is made visible again before it goes
            // back into the split pane.
            contentPanel.setVisible(true);
            splitPane.setPaneAt(contentPanel, 0);
            // Restores the divider location that was saved when split mode was last turned off.
            splitPane.setDividerLocation(0, (Integer) splitPane.getClientProperty(DIVIDER_LOCATION_KEY));
        } else {
            if (currentCard.equals("enabled")) {
                return;
            }
            // The divider location is saved before the content pane is removed, while it still
            // reflects the user's layout.
            splitPane.putClientProperty(DIVIDER_LOCATION_KEY, splitPane.getDividerLocation(0));
            cardPanel.remove(contentPanel);
            splitPane.removePane(contentPanel);
            currentCard = "enabled";
            cardPanel.add(contentPanel, "enabled");
            cardLayout.show(cardPanel, "enabled");
        }
    }
}
