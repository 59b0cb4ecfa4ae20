/*
 * Shows cumulated incoming references for the heap walker selection, with a combo box whose
 * selected DisplayMode drives loading, XML export, the cumulative request sent on expansion and
 * model linking. loadReferences picks the reverse incoming fetch in holders mode and the plain
 * incoming fetch otherwise, and each user change of the combo reloads through it. The three
 * result-type actions made in onInit are wrapped in menu items by createCards, so the items are
 * only tied to working actions if onInit has already run. The ignoreSelectionEvents flag lets
 * restored panel state set the combo without starting a reload.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.comm.c.request.ReferenceResultType;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.IncomingReferencesResponse;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.HeapWalkerDataCache;
import com.zendeno.frontend.heapwalker.views.state.PanelState;
import com.zendeno.frontend.heapwalker2.ComboPanel;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jdom2.Element;

public class CumulatedInReferencesView extends ReferencesTreeView implements ActionListener {

    private static final String CUMULATED_IN_VIEW_KEY = "zendeno.views.heapwalker.references.cumulatedIn";
    private static final String CUMULATED_IN_NAME = "cumulatedIn";

    private JComboBox referenceTypeBox;
    private ReferenceViewAction referencedAction;
    private ReferenceViewAction unreferencedAction;
    private ReferenceViewAction holdersAction;
    private JMenuItem referencedMenuItem;
    private JMenuItem unreferencedMenuItem;
    private JMenuItem holdersMenuItem;

    /**
     * Set only while clearSource restores the combo, so the action event that setSelectedItem
     * fires does not trigger loadReferences.
     */
    private boolean ignoreSelectionEvents;

    public CumulatedInReferencesView(AbstractSelectionPanel host, HeapWalkerView view) {
        super(host, view);
        setName("Cumulated incoming references");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Events from other sources, and combo changes made during a restore, are ignored.
        if (event.getSource() == referenceTypeBox && !ignoreSelectionEvents) {
            loadReferences();
        }
    }

    @Override
    public String getPanelTitle() {
        return CUMULATED_IN_VIEW_KEY;
    }

    @Override
    protected void writeXmlHeader(Element element) {
        super.writeXmlHeader(element);
        // Adds the holders flag as the string "true" or "false" after the base class has written
        // the direction attribute.
        element.setAttribute("showReferenceHolders", Boolean.toString(referenceType() == DisplayMode.SHOW_HOLDERS));
    }

    @Override
    public void loadReferences() {
        HeapWalkerDataCache cache = getSnapshot().getCurrentDataCache();
        IncomingReferencesResponse response;
        // Holders mode needs the reverse incoming data; every other display mode shares the plain
        // incoming fetch.
        if (referenceType() == DisplayMode.SHOW_HOLDERS) {
            response = cache.fetchIncomingReverse();
        }
        else {
            response = cache.fetchIncoming();
        }
        showResponse(response);
    }

    @Override
    public void setExpanded(boolean enabled) {
        super.setExpanded(enabled);
        // The mode combo follows the expanded state, while the base setExpanded does nothing.
        referenceTypeBox.setEnabled(enabled);
    }

    public ReferenceViewAction getReferencedAction() {
        return referencedAction;
    }

    public ReferenceViewAction getUnreferencedAction() {
        return unreferencedAction;
    }

    public ReferenceViewAction getHoldersAction() {
        return holdersAction;
    }

    @Override
    protected ReferenceType direction() {
        return ReferenceType.INCOMING;
    }

    @Override
    public DisplayMode referenceType() {
        // Reads the combo directly, so it is only usable once createCards has built the box.
        return (DisplayMode) referenceTypeBox.getSelectedItem();
    }

    @Override
    public DisplayMode defaultReferenceType() {
        return DisplayMode.SHOW_HOLDERS;
    }

    @Override
    protected BaseTableView createPopupMenu() {
        ReferenceSummaryRow row = new ReferenceSummaryRow(this);
        // Each time the popup opens, the listener calls updateTitle, so the action enablement
        // matches the current selection.
        row.addPopupMenuListener(new PopupVisibilityListener(this));
        return row;
    }

    @Override
    protected void requestCumulative(HeapDumpSetData result, ResponseListener listener, ProfilingSessionController session, boolean holdersOnly, int requestSize, List path, boolean targetAvailable) {
        // All arguments go straight to the incoming cumulative request; ExpansionLoader passes
        // holdersOnly as true only in holders mode.
        session.requestCumulIncomingReferences(result, listener, holdersOnly, requestSize, path, targetAvailable);
    }

    @Override
    protected void onInit() {
        super.onInit();
        referencedAction = new ReferenceViewAction(this, ReferenceResultType.REFERENCED);
        unreferencedAction = new ReferenceViewAction(this, ReferenceResultType.UNREFERENCED);
        holdersAction = new ReferenceViewAction(this, ReferenceResultType.HOLDERS);
    }

    @Override
    protected void createCards() {
        super.createCards();
        // The combo offers every DisplayMode constant in declaration order, and the plain renderer
        // shows each one through its toString.
        referenceTypeBox = new JComboBox(DisplayMode.values());
        referenceTypeBox.setRenderer(new DefaultListCellRenderer());
        referencedMenuItem = new JMenuItem(referencedAction);
        referencedMenuItem.setText("Referenced Objects");
        // Clearing the icon keeps the item text-only, even though each action carries a spacer
        // icon.
        referencedMenuItem.setIcon(null);
        unreferencedMenuItem = new JMenuItem(unreferencedAction);
        unreferencedMenuItem.setText("Unreferenced Objects");
        unreferencedMenuItem.setIcon(null);
        holdersMenuItem = new JMenuItem(holdersAction);
        holdersMenuItem.setText("Reference Holders");
        holdersMenuItem.setIcon(null);
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        // Listening starts only after layout, so selections made while the view is built do not
        // trigger loads.
        referenceTypeBox.addActionListener(this);
    }

    @Override
    public void addToolbar(Box toolbar) {
        ComboPanel box = new ComboPanel(referenceTypeBox, true);
        // Starts hidden; setSearchable later shows or hides the combo's parent container.
        box.setVisible(false);
        toolbar.add(box);
    }

    @Override
    public void setSource(PanelState change) {
        super.setSource(change);
        // Saves the current mode into the panel state so clearSource can put it back.
        change.setPanel((DisplayMode) referenceTypeBox.getSelectedItem());
    }

    @Override
    public void clearSource(PanelState change) {
        super.clearSource(change);
        ignoreSelectionEvents = true;
        // The flag wraps the call so restoring a saved mode does not fire a reload.
        referenceTypeBox.setSelectedItem(change.getPanel());
        ignoreSelectionEvents = false;
    }

    @Override
    public void setSearchable(boolean searchable) {
        super.setSearchable(searchable);
        // Requires addToolbar to have placed the combo in a container first, otherwise getParent
        // returns null.
        referenceTypeBox.getParent().setVisible(searchable);
    }

    @Override
    public void populateMenu(JPopupMenu menu) {
        super.populateMenu(menu);
        // Menu order is holders, then referenced, then unreferenced objects.
        menu.add(holdersMenuItem);
        menu.add(referencedMenuItem);
        menu.add(unreferencedMenuItem);
    }

    @Override
    public String getLabel() {
        return "cumulatedIn";
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        boolean hasSelection = getSelectedTrees() != null;
        referencedAction.setEnabled(hasSelection);
        unreferencedAction.setEnabled(hasSelection);
        // The && operators stop early, so noHolderKinds and totalCumulatedSize, which loop over
        // the array, run only when a selection exists; for example, in holders mode with one
        // INSTANCES tree of size 0, holders stays enabled because containsInstances is true.
        holdersAction.setEnabled(hasSelection &&
                !noHolderKinds() &&
                (referenceType() != DisplayMode.SHOW_HOLDERS || totalCumulatedSize() > 0L || containsInstances()));
    }

    @Override
    protected ReferenceRow createReferenceRow(Object data, MonitorTableModel model) {
        return new IncomingReferenceRow(data, model);
    }

    @Override
    protected void prepareModel(ReferenceTableModel model) {
        super.prepareModel(model);
        if (referenceType() == DisplayMode.SHOW_REFERENCED) {
            // Only referenced mode links the new model to the view's current data model; other
            // modes leave it unlinked.
            model.setLinkedModel((ReferenceTableModel) getModel4().getDataModel());
        }
    }

    @Override
    protected ReferenceTableModel createTreeModel() {
        // Each call returns a new ReferencedCountRow, for the tree model here and for the table
        // model below.
        return new ReferencedCountRow(this);
    }

    @Override
    protected ReferenceTableModel createTableModel() {
        return new ReferencedCountRow(this);
    }

    @Override
    protected MonitorTableModel createRowModel() {
        // Row and tree models are both routed through the overridable factories above.
        return createTableModel();
    }

    @Override
    protected MonitorTableModel createModel() {
        return createTreeModel();
    }
}
