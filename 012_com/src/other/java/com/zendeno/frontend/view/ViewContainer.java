/*
 * Base Swing panel that uses a card layout to switch between the view's content and a disabled
 * status card, following ViewContext rules evaluated against the context. init() fixes the build
 * order: header, panels, layout, then body; subclass overrides depend on the base panels and card
 * layout created there. updateState shows the current content card when the rules say the view is
 * available; otherwise it fills the status card from the rules and shows that instead. refresh,
 * setEnabled and setCurrentCard all end in updateState. Containers that return true from
 * isSplitPane place their content in a vertical split pane whose top half can be collapsed with
 * setSplitPaneVisible.
 */
package com.zendeno.frontend.view;

import com.app.ui.InsetCardLayout;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.GraphModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class ViewContainer<F extends GraphModel>
    extends JPanel
{
    /*
     ******************************************************************************
     * CONSTANTS
     ******************************************************************************
     */

    protected static final String SPLIT_PANE_ENABLED_CARD = "splitPaneEnabled";
    protected static final String ENABLED_CARD = "enabled";
    protected static final String DISABLED_CARD = "disabled";

    /**
     * Client property on the split pane that remembers the divider position while the top panel is
     * detached.
     */
    private static final Object DIVIDER_LOCATION_KEY = "lastDividerLocation";

    /*
     ******************************************************************************
     * VARIABLES
     ******************************************************************************
     */

    private CardLayout cardLayout;

    /**
     * Card shown while the view is available,
     * usually ENABLED_CARD or SPLIT_PANE_ENABLED_CARD.
     */
    private String currentCard;
    private F context;
    private ViewContext<F> stateRules;

    private JPanel cardPanel;

    private JPanel statusPanel;
    private JLabel statusLabel;
    private JButton statusButton;

    private JPanel topPanel;

    private JSplitPane splitPane;
    private JPanel bottomPanel;

    /*
     ******************************************************************************
     * ACCESSORS
     ******************************************************************************
     */

    public ViewContext<F> getStateRules()
    {
        return stateRules;
    }

    public F getContext()
    {
        return context;
    }

    protected JSplitPane getSplitPane()
    {
        return splitPane;
    }

    protected JPanel getTopPanel()
    {
        return topPanel;
    }

    protected JPanel getBottomPanel()
    {
        return bottomPanel;
    }

    protected String getCurrentCard()
    {
        return currentCard;
    }

    protected void setCurrentCard(String view)
    {
        // The card must already be in the card panel, through addCard or the build;
        // CardLayout.show ignores names it does not know.
        this.currentCard = view;
        updateState();
    }

    /*
     ******************************************************************************
     * INIT
     ******************************************************************************
     */

    public ViewContainer(F context, ViewContext<F> stateRules)
    {
        // Only stores the arguments. Nothing is built until init() or initWithName() runs, and
        // updateState and setEnabled need that first.
        this.context = context;
        this.stateRules = stateRules;
    }

    /**
     * Refreshes the view.
     * Applies defaults for mode, toolbar and selection.
     * Calls updateState().
     */
    public void refresh()
    {
        applyDefaults();
        updateState();
    }

    public void onEnabledChanged(boolean visible)
    {
    }

    public void updateState()
    {
        if (stateRules.isAvailable(context)) {
            // Example: for a split-pane container with the component enabled, currentCard is
            // SPLIT_PANE_ENABLED_CARD and onEnabledChanged receives true. A custom card added with
            // addCard and made current gives false.
            cardLayout.show(cardPanel, currentCard);
            onEnabledChanged((currentCard.equals(ENABLED_CARD) || currentCard.equals(
                SPLIT_PANE_ENABLED_CARD)) && isEnabled());
        } else {

            statusLabel.setText(stateRules.getStatusText(context));
            // With no action, the rules' icon goes on the label. With an action, the label loses
            // its icon and the button shows the action with no text or tooltip, using the action's
            // small icon or else the rules' icon.
            ToolbarAction action = stateRules.getStatusAction(context);
            if (action == null) {
                statusLabel.setIcon(stateRules.getStatusIcon(context));
                statusButton.setVisible(false);
            } else {
                statusLabel.setIcon(null);
                statusButton.setVisible(true);
                Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
                statusButton.setAction(action);
                statusButton.setText(null);
                statusButton.setToolTipText(null);
                statusButton.setIcon(icon == null ? stateRules.getStatusIcon(context) : icon);
                ToolbarAction.applySize(false, statusButton);
            }

            // The disabled card is shown and listeners are told false; defaults are reapplied to
            // the context only while this container is on screen.
            cardLayout.show(cardPanel, DISABLED_CARD);
            onEnabledChanged(false);

            if (isShowing()) {
                applyDefaults();
            }
        }
    }

    public void setEnabled(boolean enabled)
    {
        // Every change to enabled re-evaluates the card, so the enabled flag feeds the
        // onEnabledChanged result.
        super.setEnabled(enabled);
        updateState();
    }

    /*
     ******************************************************************************
     * LAYOUT
     ******************************************************************************
     */

    protected void init()
    {
        initWithName("");
    }

    protected void initWithName(String name)
    {
        // Order matters: buildPanels creates the fields that buildLayout adds, and buildBody runs
        // last on a fully laid-out container.
        setName(name);
        buildHeader();
        buildPanels();
        buildLayout();
        buildBody();
    }

    protected void buildHeader()
    {
    }

    /**
     * Creates the status, card and content panels.
     * Always call super first.
     */
    protected void buildPanels()
    {
        statusPanel = new JPanel(new GridBagLayout());
        statusPanel.setBackground(Color.white);

        statusLabel = new JLabel(" ");
        statusLabel.setIconTextGap(8);

        statusButton = new JButton();
        statusButton.setVisible(false);

        statusPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        topPanel = new JPanel(new BorderLayout());
        cardPanel = new JPanel(cardLayout = new InsetCardLayout());

        // isSplitPane is read here and again in buildLayout, so it must give the same answer both
        // times; currentCard starts as the matching enabled card.
        if (isSplitPane()) {
            bottomPanel = new JPanel(new BorderLayout());
            // Vertical split with continuous layout, top panel above bottom panel.
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, topPanel, bottomPanel);
            currentCard = SPLIT_PANE_ENABLED_CARD;
        } else {
            currentCard = ENABLED_CARD;
        }
    }

    /**
     * Lays out all components.
     * Always call super first.
     */
    protected void buildLayout()
    {
        setLayout(new BorderLayout());
        setFocusable(false);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;

        Box box = Box.createHorizontalBox();
        box.add(statusButton);
        box.add(Box.createHorizontalStrut(5));
        box.add(statusLabel);

        statusPanel.add(box, gbc);

        // The status panel always lives under DISABLED_CARD; the content goes under the starting
        // currentCard name.
        cardPanel.add(statusPanel, DISABLED_CARD);
        if (isSplitPane()) {
            cardPanel.add(splitPane, currentCard);
        } else {
            cardPanel.add(topPanel, currentCard);
        }

        add(cardPanel, java.awt.BorderLayout.CENTER);
    }

    protected void buildBody()
    {
    }

    protected boolean isSplitPane()
    {
        return false;
    }

    protected void applyDefaults()
    {
        // Resets the context's mode, toolbar and selection.
        context.update(GraphModel.DEFAULT_MODE);
        context.updateToolbar(GraphModel.DEFAULT_TOOL);
        context.getSelectionModel().setSelected(null);
    }

    protected void addCard(JComponent component, String name)
    {
        cardPanel.add(component, name);
    }

    protected void setSplitPaneVisible(boolean visible)
    {
        // Only valid for split-pane containers.
        if (!isSplitPane()) {
            throw new AssertionError();
        }
        if (visible) {
            // The split pane is already showing, so there is nothing to do.
            if (currentCard.equals(SPLIT_PANE_ENABLED_CARD)) {
                return;
            }
            // topPanel is taken from the plain enabled card and put back on top of the split pane,
            // and the divider returns to the position saved when it was hidden. For example,
            // hiding at 240 stores 240, and showing again restores 240.
            cardPanel.remove(topPanel);

            currentCard = SPLIT_PANE_ENABLED_CARD;
            cardPanel.add(splitPane, SPLIT_PANE_ENABLED_CARD);
            cardLayout.show(cardPanel, SPLIT_PANE_ENABLED_CARD);

            topPanel.setVisible(true);
            splitPane.setTopComponent(topPanel);
            splitPane.setDividerLocation((Integer) splitPane.getClientProperty(DIVIDER_LOCATION_KEY));
        } else {
            if (currentCard.equals(ENABLED_CARD)) {
                return;
            }
            // The divider position is saved before the top panel leaves the split pane; topPanel
            // then moves into the card panel under ENABLED_CARD.
            splitPane.putClientProperty(DIVIDER_LOCATION_KEY, splitPane.getDividerLocation());
            cardPanel.remove(topPanel);
            splitPane.setTopComponent(null);

            currentCard = ENABLED_CARD;
            cardPanel.add(topPanel, ENABLED_CARD);
            cardLayout.show(cardPanel, ENABLED_CARD);
        }
    }
}
