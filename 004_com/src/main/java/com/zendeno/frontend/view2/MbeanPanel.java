/*
 * Hosts the ActionBar above a separator and a CardLayout panel with one card per PanelAction,
 * named by the action's button text. Actions and cards are created before layout, and the first
 * action is selected during construction. Selection responses and refresh, enable and disable
 * calls go to every action in bar order. activateSelected shows the view of whichever action the
 * bar currently has selected.
 */
package com.zendeno.frontend.view2;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.core.comm.mbean.MBeanDataResponse;
import com.zendeno.frontend.views.mbeans.MBeanBrowserView;
import com.zendeno.frontend.views.mbeans.panel.actions.ActionToolbar;

import java.awt.CardLayout;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MbeanPanel extends JPanel {
    private ActionBar actionBar;
    private JPanel cardHolder;
    private CardLayout cardLayout;
    private MBeanBrowserView parentView;

    public MbeanPanel(MBeanBrowserView parentView) {
        this.parentView = parentView;
        this.initActions();
        this.initLayout();
    }

    public MBeanBrowserView getMainView() {
        return this.parentView;
    }

    private void initActions() {
        this.actionBar = new ActionBar(this);
        // Cards are named by button text. If two actions had the same text, the later card would
        // take that name.
        this.cardHolder = new JPanel(this.cardLayout = new CardLayout());
        for (PanelAction<?> actionButton : this.actionBar.getActions()) {
            // getView creates each view here, so every view exists before the panel is first
            // shown.
            this.cardHolder.add(actionButton.getView(), actionButton.getButtonText());
        }
        // Given ActionBar's fixed order, this selects the action toolbar.
        this.actionBar.setSelectedAction(this.actionBar.getActions().get(0));
    }

    private void initLayout() {
        this.layoutComponents(this.actionBar, this.cardHolder);
    }

    protected void layoutComponents(ActionBar actionBar, JPanel cardHolder) {
        // Rows are a 5-pixel gap after the bar, an unrelated gap after the separator, and a
        // growing row for the cards.
        this.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]5[]unrel[grow]"));
        this.add(actionBar);
        this.add(SwingLafUtils.createSeparator(), "spanx, growx");
        this.add(cardHolder, "grow, spanx");
    }

    public void showCard(String name) {
        this.cardLayout.show(this.cardHolder, name);
    }

    public void propagateSelection(MBeanDataResponse response) {
        for (PanelAction<?> actionButton : this.actionBar.getActions()) {
            actionButton.propagateSelection(response);
        }
    }

    public void activateSelected() {
        ((PanelAction<?>) this.actionBar.getSelectedAction()).getView().showView();
    }

    public void refreshAllViews() {
        for (PanelAction<?> actionButton : this.actionBar.getActions()) {
            actionButton.refreshView();
        }
    }

    public void enableAllViews() {
        for (PanelAction<?> actionButton : this.actionBar.getActions()) {
            actionButton.enableView();
        }
    }

    public void disableAllViews() {
        for (PanelAction<?> actionButton : this.actionBar.getActions()) {
            actionButton.disableView();
        }
    }

    protected ActionToolbar createActionToolbar() {
        return new ActionToolbar(this);
    }

    /**
     * Returns the first action that is an instance of clazz, checked in bar order. For example,
     * DetailView.class gives the second action. If nothing matches, it throws RuntimeException
     * carrying the class name.
     */
    public <C extends PanelAction> C getPanelAction(Class<C> clazz) {
        for (PanelAction<?> entry : this.actionBar.getActions()) {
            if (!clazz.isAssignableFrom(entry.getClass())) continue;
            return clazz.cast(entry);
        }
        throw new RuntimeException(clazz.getName());
    }
}
