/*
 * Panel that shows references in one of four modes (outgoing, incoming, cumulated outgoing and
 * cumulated incoming), picked from a combo box. Each mode has its own controller in an enum map,
 * shown as a card in a card layout. activeView points to the selected mode's controller, and most
 * calls are forwarded only to it, while reset, activation, item events and the enable flag go to
 * every controller. A combo change runs switchMode, which swaps the card, rebuilds the popup and
 * loads data. createContentPanel, addButtons and createUseMenu read the map and activeView, which
 * createWidgets sets before it calls its superclass.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.response.IncomingReferencesResponse;
import com.zendeno.core.comm.response.OutgoingReferencesResponse;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.heapwalker.references.ReferenceKind;
import com.zendeno.frontend.heapwalker.references.ReferenceViewController;
import com.zendeno.frontend.heapwalker.references2.CumulatedInReferencesView;
import com.zendeno.frontend.heapwalker.references2.CumulatedOutReferencesView;
import com.zendeno.frontend.heapwalker.references3.IncomingReferencesPanel;
import com.zendeno.frontend.heapwalker.references3.OutgoingReferencesView;
import com.zendeno.frontend.heapwalker.references3.ReferenceTreePanel;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.heapwalker.views.state.PanelState;
import com.zendeno.frontend.viewsettings.ViewKind;
import com.zendeno.session.ItemEvent;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ReferencesView
        extends AbstractSelectionPanel
        implements ActionListener
{
    public static final String VIEW_ID = "references";
    /**
     * Keyed by reference kind; an EnumMap iterates in enum declaration order, so every loop below
     * visits the controllers in the same order.
     */
    private EnumMap viewsByMode;
    private JComboBox modeCombo;
    /**
     * Package-private so that ReferencesPopupListener can reach it; only createWidgets and
     * switchMode assign it.
     */
    ReferenceViewController activeView;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    private CumulatedInReferencesView cumulatedIn;
    private CumulatedOutReferencesView cumulatedOut;
    /**
     * Mode requested through setPendingMode; it is applied to the combo only in onDeactivate, then
     * cleared.
     */
    private ReferenceKind pendingMode;
    private ToolTipFreePopupMenu popupMenu;
    /**
     * True while the combo is changed from code; switchMode then skips onShow, but it still swaps
     * the card, refreshes and rebuilds the popup.
     */
    private boolean suppressEvents;

    public ReferencesView(ViewHost host) {
        super(host, true);
        setSelectedAction(getView().getReferencesAction());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only events from the mode combo switch modes; events from other sources are ignored.
        if (e.getSource() == modeCombo) {
            switchMode();
        }
    }

    public ReferenceViewController startProgress() {
        return activeView;
    }

    /**
     * Resets the cursor of every controller, not only the active one.
     */
    public void createButtonPanel() {
        for (Iterator iter = viewsByMode.values().iterator(); iter.hasNext(); ) {
            BaseViewPanel view = (BaseViewPanel) iter.next();
            view.resetCursor();
        }
    }

    @Override
    public void resetWait(boolean enabled) {
        super.resetWait(enabled);
        // When enabled, the combo goes back to its first entry; because suppressEvents is set, the
        // resulting switchMode changes the card without calling onShow.
        if (enabled) {
            suppressEvents = true;
            modeCombo.setSelectedIndex(0);
            suppressEvents = false;
        }
        // Every controller, shown or hidden, gets the same active flag.
        for (Iterator i = viewsByMode.values().iterator(); i.hasNext(); ) {
            ReferenceViewController view = (ReferenceViewController) i.next();
            view.setActive(enabled);
        }
    }

    @Override
    public void onItemChanged(ItemEvent event) {
        // Item events go to all four controllers, so the hidden modes also see the change.
        for (Iterator iter = viewsByMode.values().iterator(); iter.hasNext(); ) {
            BaseViewPanel view = (BaseViewPanel) iter.next();
            view.onItemAdded(event);
        }
    }

    @Override
    public HeapWalkerViewState getInfo() {
        // Returns an empty state; onInfoChanged is what records the combo index and the active
        // controller's data in a PanelState.
        return new PanelState();
    }

    @Override
    public void onInfoChanged(HeapWalkerViewState state) {
        super.onInfoChanged(state);
        // The state must be a PanelState, or the cast throws a ClassCastException.
        PanelState ps = (PanelState) state;
        ps.setSelectedIndex(modeCombo.getSelectedIndex());
        activeView.setSource(ps);
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        // Applying the pending mode runs switchMode through the combo's action event, with onShow
        // suppressed.
        if (pendingMode != null) {
            suppressEvents = true;
            modeCombo.setSelectedItem(pendingMode);
            suppressEvents = false;
            pendingMode = null;
        }
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState info) {
        // The combo fires its action event at once, so switchMode has already pointed activeView
        // at the restored mode when clearSource runs; a null state leaves the current mode
        // unchanged.
        if (info != null) {
            PanelState ps = (PanelState) info;
            suppressEvents = true;
            modeCombo.setSelectedIndex(ps.getSelectedIndex());
            suppressEvents = false;
        }
        if (info != null) {
            activeView.clearSource((PanelState) info);
            setActionsEnabled(true);
        }
        // Called even for a null state, so the active controller is refreshed on every selection
        // change.
        onShow();
        super.onSelectionChanged(info);
    }

    @Override
    protected void createWidgets() {
        // The combo lists every ReferenceKind in enum order; its selected item is the key into
        // viewsByMode.
        modeCombo = SwingUtils.setMacPopDown(new JComboBox(ReferenceKind.values()));
        modeCombo.setName("modes");
        modeCombo.setRenderer(new DefaultListCellRenderer());
        HeapWalkerView heapWalkerView = getView().getHeapWalker();
        // findActiveView looks up the selected kind in this map, so each kind the combo offers
        // needs an entry here.
        viewsByMode = new EnumMap(ReferenceKind.class);
        viewsByMode.put(ReferenceKind.OUTGOING, new OutgoingReferencesView(this));
        viewsByMode.put(ReferenceKind.INCOMING, new IncomingReferencesPanel(this));
        // The cumulated views are also kept in fields so that handleIncoming and handleOutgoing
        // can reach them whatever mode is active.
        viewsByMode.put(ReferenceKind.CUMULATED_OUT, cumulatedOut = new CumulatedOutReferencesView(this, heapWalkerView));
        viewsByMode.put(ReferenceKind.CUMULATED_IN, cumulatedIn = new CumulatedInReferencesView(this, heapWalkerView));
        // OUTGOING starts as the active controller; the superclass setup below runs only after the
        // map and activeView exist.
        activeView = (ReferenceViewController) viewsByMode.get(ReferenceKind.OUTGOING);
        getUseAction().setEnabled(false);
        super.createWidgets();
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        // Shows the card named by the active controller's label, the same name used when the card
        // was added in createContentPanel.
        cardLayout.show(cardPanel, activeView.getLabel());
        getUseActionName();
    }

    /**
     * Shared by layout and mode switches: it chooses between the use button and the use menu,
     * makes the active controller searchable, and refreshes it.
     */
    private void getUseActionName() {
        showWaitDialogIfNeeded(activeView.isEmpty());
        activeView.setSearchable(true);
        // Loads the references when the set changed since the view's last load.
        activeView.refreshActions();
    }

    /**
     * An empty view shows the use menu and hides the use button; a view with content shows the
     * button and hides the menu.
     */
    private void showWaitDialogIfNeeded(boolean emptyView) {
        getUseButton().setVisible(!emptyView);
        getUseMenu().setVisible(emptyView);
    }

    @Override
    protected void bindActions() {
        super.bindActions();
        // From here on, every combo selection, including one made in code, reaches actionPerformed
        // and switchMode.
        modeCombo.addActionListener(this);
    }

    @Override
    protected JPopupMenu createUseMenu() {
        popupMenu = new ToolTipFreePopupMenu();
        // The listener updates the active controller's title each time the menu opens.
        popupMenu.addPopupMenuListener(new ReferencesPopupListener(this));
        rebuildPopup();
        return popupMenu;
    }

    private void rebuildPopup() {
        // The menu is cleared first so that items from the previous mode do not remain.
        popupMenu.removeAll();
        activeView.populateMenu(popupMenu);
    }

    @Override
    protected JPanel createContentPanel() {
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setBackground(Color.WHITE);
        for (Iterator iter = viewsByMode.values().iterator(); iter.hasNext(); ) {
            ReferenceViewController view = (ReferenceViewController) iter.next();
            String label = view.getLabel();
            // A controller with a null label gets no card, so cardLayout.show cannot display it.
            if (label != null) {
                cardPanel.add((JComponent) view, label);
            }
        }
        return cardPanel;
    }

    @Override
    public Action createUseAction() {
        // Built from whichever controller is active when the superclass asks for it.
        return activeView.getDefaultAction();
    }

    @Override
    protected MenuBuilder createDescriptor() {
        // The active controller must be a BaseViewPanel, or the cast throws a ClassCastException.
        return ((BaseViewPanel) activeView).getMenuBuilder();
    }

    @Override
    public ExportView getSelectionStep() {
        return (ExportView) activeView;
    }

    @Override
    public String getTitle() {
        // Uses the combo's current selection rather than activeView, so the title follows the
        // combo.
        return ((BaseViewPanel) findActiveView()).getPanelTitle();
    }

    public ReferenceKind createSpacerBox() {
        return (ReferenceKind) modeCombo.getSelectedItem();
    }

    private ReferenceViewController findActiveView() {
        // Returns null when the map has no controller for the selected kind.
        return (ReferenceViewController) viewsByMode.get(createSpacerBox());
    }

    @Override
    public void setActionsEnabled(boolean state) {
        // Passes the same flag to the combo and to setExpanded on every controller, along with the
        // panel's own actions.
        super.setActionsEnabled(state);
        modeCombo.setEnabled(state);
        for (Iterator iter = viewsByMode.values().iterator(); iter.hasNext(); ) {
            ReferenceViewController view = (ReferenceViewController) iter.next();
            view.setExpanded(state);
        }
    }

    /**
     * Responses go to the cumulated incoming view even when another mode is showing.
     */
    public void handleIncoming(IncomingReferencesResponse response) {
        cumulatedIn.showResponse(response);
    }

    public void handleOutgoing(OutgoingReferencesResponse response) {
        cumulatedOut.showResponse(response);
    }

    public void setFilterList(List refs) {
        // Only tree-based controllers accept a reference list; for other modes the call does
        // nothing.
        if (activeView instanceof ReferenceTreePanel) {
            ReferenceTreePanel treePanel = (ReferenceTreePanel) activeView;
            // A null list disables the panel's actions and clears the tree; a non-null list is
            // shown and leaves the actions as they are.
            if (refs == null) {
            	setActionsEnabled(false);
                treePanel.setReferences(null);
            }
            else {
            	treePanel.setReferences(refs);
            }
        }
    }

    @Override
    public void showGeneralSettings() {
        getView().getHeapWalker().getActionModel().showTab(ViewKind.REFERENCES);
    }

    @Override
    public synchronized void onShow() {
        // Refreshes only the active controller; switchMode calls this unless events are
        // suppressed, and onSelectionChanged always calls it.
        activeView.refreshActions();
    }

    @Override
    protected ViewModel createAction() {
        return getView().getReferencesAction();
    }

    @Override
    protected void addButtons(Box box) {
        // Order in the box: the combo, then each controller's toolbar items, a 3-pixel strut and
        // the superclass buttons; afterwards removeToolbar is called on each controller with the
        // same box.
        box.add(new ComboPanel(modeCombo, false));
        for (Iterator iter = viewsByMode.values().iterator(); iter.hasNext(); ) {
            ReferenceViewController view = (ReferenceViewController) iter.next();
            view.addToolbar(box);
        }
        box.add(Box.createHorizontalStrut(3));
        super.addButtons(box);
        for (Iterator iter = viewsByMode.values().iterator(); iter.hasNext(); ) {
            ReferenceViewController view = (ReferenceViewController) iter.next();
            view.removeToolbar(box);
        }
    }

    private void switchMode() {
        // Reads the new mode from the combo, so user picks and changes made in code are handled
        // the same way.
        activeView = findActiveView();
        String label = activeView.getLabel();
        cardLayout.show(cardPanel, label);
        // Every other controller is made unsearchable; getUseActionName below makes the new
        // controller searchable.
        for (Iterator iter = viewsByMode.values().iterator(); iter.hasNext(); ) {
            ReferenceViewController view = (ReferenceViewController) iter.next();
            if (view != activeView) {
                view.setSearchable(false);
            }
        }
        getUseActionName();
        // refresh and rebuildPopup run after the card swap, so the panel and the popup reflect the
        // new controller.
        refresh();
        rebuildPopup();
        // Skipped for changes made under suppressEvents: onSelectionChanged calls onShow itself
        // afterwards, while resetWait and onDeactivate do not call it.
        if (!suppressEvents) {
            onShow();
        }
    }

    @Override
    protected void refreshView() {
        // Disposes only the active controller, before the superclass refresh.
        activeView.dispose();
        super.refreshView();
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        // Resets only the active controller, after the superclass preparation.
        activeView.reset();
    }

    public void setPendingMode(ReferenceKind mode) {
        // The mode is stored here and not applied until onDeactivate.
        pendingMode = mode;
    }

    @Override
    public void onAttach() {
        // Lays out only the active controller, which must be a BaseViewPanel.
        BaseViewPanel active = (BaseViewPanel) activeView;
        active.onLayout();
    }

    public void getValueType() {
        // The combo's selected kind must map to an OutgoingReferencesView, or the cast throws a
        // ClassCastException.
        OutgoingReferencesView outgoing = (OutgoingReferencesView) findActiveView();
        outgoing.activateFirstRow();
    }
}
