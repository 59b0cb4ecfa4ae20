/*
 * Base tree-table view for cumulated reference analysis in the heap walker; subclasses supply the
 * direction, display mode, data loading and the cumulative request. Top-level rows come from
 * showResponse, and each row whose stats are a heap object type gets a MessageRow placeholder
 * child; expanding such a row hands it to ExpansionLoader on a single background thread that is
 * created on first use. Rows are cached in a weak map keyed by their data object, so the same
 * stats can reuse their row. The selection stored by acceptSelection feeds the enablement checks
 * and the report and request builders, and lastRequestSize records which object set was last
 * loaded so that refreshActions reloads only when it changes.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.tree3.TreeTableSelectionModel;
import com.welneria.framework.gui.selection.SelectionTracker;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;
import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.comm.c.request.ReferenceAnalysisRequest;
import com.zendeno.core.comm.c.request.ReferenceResultType;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ReferenceListResponse;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.ReferenceStats;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.CsvFormat;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.XmlFormat;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.ResultTable;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.history.table.TreeSpanModel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.i.c.details.ReferenceReport;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heapwalker.views.state.PanelState;
import com.zendeno.frontend.heapwalker2.NestedTableView;
import com.zendeno.frontend.heapwalker.references.ReferenceViewController;
import com.zendeno.frontend.selection.actions.ShowBytecodeAction;
import com.zendeno.frontend.selection.actions.ShowSourceAction;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.ViewBase;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPopupMenu;

import org.jdom2.Element;

public abstract class ReferencesTreeView extends NestedTableView implements ReferenceViewController {

    /**
     * -1 means nothing is loaded; showResponse sets it to the current set number after a
     * successful load.
     */
    private int lastRequestSize = -1;
    /**
     * Null until a selection arrives; totalCumulatedSize, noHolderKinds, containsInstances and
     * filterStats loop over it and need it non-null.
     */
    private ReferenceStats[] selectedTrees;
    private ReferenceRow selectedRow;

    AbstractSelectionPanel host;
    private Executor executor;
    /**
     * Keys are the row data objects, held weakly, so an entry can be dropped once its data is no
     * longer strongly reachable.
     */
    private WeakHashMap rowCache = new WeakHashMap();
    private ReferenceAction menuAction;
    private ShowSourceAction showSourceAction;
    private ShowBytecodeAction showBytecodeAction;
    /**
     * Written by the loader thread and read by dispose on another thread, hence volatile.
     */
    volatile ExpansionLoader expansionTask;

    public ReferencesTreeView(AbstractSelectionPanel host, HeapWalkerView view) {
        super(host, view, false);
        this.host = host;
        setPanelName(getSectionKey());
        showCard("treeTable");
    }

    protected abstract ReferenceRow createReferenceRow(Object data, MonitorTableModel model);

    @Override
    protected boolean isTreeMode() {
        return true;
    }

    public boolean updateSelection(ReferenceStats[] selectedTrees, ReferenceRow selectedRow) {
        this.selectedTrees = selectedTrees;
        this.selectedRow = selectedRow;
        // For example, trees of 0 and 120 bytes in referenced mode give true; in holders mode the
        // same trees give true only if at least one is a heap object type; null trees give false
        // without looping.
        return this.selectedTrees != null &&
                totalCumulatedSize() > 0L &&
                (referenceType() != DisplayMode.SHOW_HOLDERS || !noHolderKinds());
    }

    public long totalCumulatedSize() {
        long total = 0L;
        // Sums the byte sizes of all selected trees, so sizes of 100 and 250 give 350.
        for (ReferenceStats selectedTree : selectedTrees) {
            total += selectedTree.getSizeBytes();
        }
        return total;
    }

    public boolean noHolderKinds() {
        // Also returns true for an empty array, since no tree is then a heap object type.
        for (ReferenceStats selectedTree : selectedTrees) {
            if (selectedTree.getType().isHeapObjectType()) {
                return false;
            }
        }
        return true;
    }

    public boolean containsInstances() {
        for (ReferenceStats selectedTree : selectedTrees) {
            if (selectedTree.getType() == ReferenceKind.INSTANCES) {
                return true;
            }
        }
        return false;
    }

    public AbstractSelectionPanel getView() {
        return host;
    }

    public ReferenceStats[] getSelectedTrees() {
        return selectedTrees;
    }

    public ShowSourceAction getShowSourceAction() {
        return showSourceAction;
    }

    public ShowBytecodeAction getShowBytecodeAction() {
        return showBytecodeAction;
    }

    public abstract void loadReferences();

    protected abstract ReferenceType direction();

    public abstract DisplayMode referenceType();

    public abstract DisplayMode defaultReferenceType();

    protected abstract void requestCumulative(HeapDumpSetData result, ResponseListener listener, ProfilingSessionController session, boolean holdersOnly, int requestSize, List path, boolean targetAvailable);

    @Override
    protected boolean isSupported(ReportFormat format) {
        // && binds tighter than ||, so XML is always accepted and any other format only when the
        // base accepts it and it is not CSV.
        return super.isSupported(format) && !(format instanceof CsvFormat) || format instanceof XmlFormat;
    }

    @Override
    protected String getRootElementName() {
        return "referenceTree";
    }

    @Override
    protected void writeXmlHeader(Element element) {
        // Replaces the base header; CumulatedInReferencesView calls this and then adds its holders
        // flag.
        element.setAttribute("direction", direction().getXmlValue());
    }

    @Override
    protected Element createXmlElement(Row row) {
        if (row instanceof ReferenceRow) {
            ReferenceStats stats = (ReferenceStats) ((ReferenceRow) row).getData();
            // The element is named after the direction, and its attributes follow the property
            // insertion order kept by LinkedHashMap; every key and value must be a String for the
            // casts to succeed.
            Element element = new Element(direction().getXmlValue());
            Map properties = new LinkedHashMap();
            SnapshotView snapshotView = getSnapshot().getSnapshotSession();
            stats.fillProperties(properties, snapshotView.getIndex(), snapshotView.getPrimaryMap(), snapshotView.getPropertyMap());
            for (Object item : properties.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                element.setAttribute((String) entry.getKey(), (String) entry.getValue());
            }
            return element;
        }
        // Non-reference rows produce no element.
        return null;
    }

    @Override
    public boolean acceptSelection(Object[] selection) {
        ResultTable table = getTable2();
        Row selected = table.getRowAt(table.getSelectedRow());
        boolean hasData;
        boolean mayShowSource;
        if (selected instanceof ReferenceRow) {
            ReferenceRow row = (ReferenceRow) selected;
            // The cast relies on the selection being a ReferenceStats array, the type
            // newSelectionArray creates.
            ReferenceStats[] trees = (ReferenceStats[]) selection;
            hasData = updateSelection(trees, row);
            // The host's actions stay enabled unless its view is busy showing progress.
            host.setActionsEnabled(!host.getView().isCurrentViewVisible());
            // Source and bytecode navigation are offered only when the row's stats have an
            // identity.
            mayShowSource = ((ReferenceStats) row.getData()).hasIdentity();
        }
        else {
            hasData = false;
            mayShowSource = false;
        }
        // Both actions are also disabled when the selected row is not a reference row.
        showSourceAction.setEnabled(mayShowSource);
        showBytecodeAction.setEnabled(mayShowSource);
        return hasData;
    }

    @Override
    protected void configureMenu(MenuBuilder menuBuilder) {
        super.configureMenu(menuBuilder);
        menuBuilder.addAction(showSourceAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(showBytecodeAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void onInit() {
        super.onInit();
        menuAction = new ReferenceAction(this);
        showSourceAction = new ShowSourceAction(host, this);
        showBytecodeAction = new ShowBytecodeAction(host, this);
    }

    @Override
    protected void createCards() {
        super.createCards();
        ResultTable treeTable = getTable2();
        treeTable.setSelectionModel(new TreeTableSelectionModel(treeTable));
    }

    @Override
    protected boolean usesKeyListener() {
        return false;
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        // Every expansion of the tree table is routed to expandInvocationNode.
        getTable2().addTreeExpansionListener(new TreeExpansionHandler(this));
    }

    // Loads the children of a row that only holds its placeholder row, on a background thread
    void expandInvocationNode(ReferenceRow row) {
        // Skips rows whose children are already loaded and rows already marked selected, which
        // marks a load as started; ExpansionFinisher clears that mark when a load yields nothing.
        if (row.getChildrenCount() == 1 && row.getChildAt(0) instanceof MessageRow && !row.isSelected()) {
            row.setSelected(true);
            if (executor == null) {
                // One thread serves all expansions of this view, so loaders run one after another.
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new ExpansionLoader(this, row));
        }
    }

    protected TreeSpanModel createModel(ReferenceTableModel model) {
        return new ReferenceSpanModel(model);
    }

    @Override
    protected Row createRow(Object data, MonitorTableModel model) {
        ReferenceRow row = null;
        // Cache hits are taken only for the main data model; rows for other models, such as the
        // ones ExpansionLoader builds, are always new but are still stored, replacing any earlier
        // entry for the same data.
        if (model == getModel4().getDataModel()) {
            row = (ReferenceRow) rowCache.get(data);
            if (row != null) {
                // A reused row gets its existing children re-sorted.
                sortChildren(row);
            }
        }
        if (row == null) {
            row = createReferenceRow(data, model);
            // Only heap object types get the placeholder, which is what makes a row expandable and
            // later loadable.
            if (((ReferenceStats) data).getType().isHeapObjectType()) {
                row.addChild(new MessageRow(host));
            }
            rowCache.put(data, row);
        }
        return row;
    }

    @Override
    protected Object[] newSelectionArray(int size) {
        return new ReferenceStats[size];
    }

    protected ReferenceTableModel createTreeModel() {
        return new ReferenceTableModel(this);
    }

    protected ReferenceTableModel createTableModel() {
        return new ReferenceTableModel(this);
    }

    @Override
    public ViewBase getActiveNode() {
        return ((FrontendFrame) getSession()).getSession2().getReferencesView();
    }

    protected boolean isExpandable() {
        return true;
    }

    @Override
    public String getTitle() {
        return "References";
    }

    @Override
    protected String getSortLabel() {
        return "References";
    }

    protected HeapWalkerView getSnapshot() {
        return getOwner().getView().getHeapWalker();
    }

    /**
     * Synchronized with writeContent, so an export does not run while rows are being replaced.
     */
    public synchronized void showResponse(ReferenceListResponse response) {
        showCard("treeTable");
        reload();
        if (response != null) {
            // Recording the set number lets refreshActions skip reloading until the current object
            // set changes.
            lastRequestSize = getCurrentRequestSize();
            reloadRows(response.getRows(), -1);
            host.setActionsEnabled(true);
            host.setUseEnabled(false);
        }
        else {
            // Resetting to -1 makes the next refreshActions try again whenever an object set
            // exists.
            lastRequestSize = -1;
            host.setActionsEnabled(false);
        }
    }

    @Override
    public void reloadRows(ArrayList list, int count) {
        // Labels are resolved before the base class turns the list into rows.
        getSnapshot().resolveLabels(list);
        super.reloadRows(list, count);
    }

    @Override
    protected synchronized boolean writeContent(PrintWriter writer, File file) {
        super.writeContent(writer, file);
        // The selection steps are written after the table content.
        getOwner().writeSelectionSteps(writer, file);
        return true;
    }

    public SelectionStep createReport(ReferenceResultType resultType) {
        // The local selectedTrees shadows the field: the report's trees come from
        // SelectionTracker, while filterStats still reads the field.
        SelectionTracker rowSel = SelectionTracker.capture(selectedRow);
        SelectionTracker treeSel = rowSel.getSelection();
        ReferenceStats[] selectedTrees;
        if (treeSel == null) {
            // With no tracker selection, the report gets null trees.
            selectedTrees = null;
        }
        else {
            ExpandableRow[] rows = treeSel.getRows();
            selectedTrees = new ReferenceStats[rows.length];
            for (int i = 0; i < rows.length; i++) {
                selectedTrees[i] = (ReferenceStats) ((ReferenceRow) rows[i]).getData();
            }
        }
        return new ReferenceReport(direction(), selectedTrees, filterStats(resultType), resolveKind(resultType), host.getView().getHeapWalker());
    }

    public ReferenceAnalysisRequest createRequest(ReferenceResultType resultType) {
        // The set number comes from the row's own reference info, or from the current object set
        // when the row has none.
        HeapDumpSetData result = selectedRow.getReferenceInfo();
        int requestSize;
        if (result == null) {
            requestSize = getRequestSize();
        }
        else {
            requestSize = result.getSetNumber();
        }
        // The path starts at the selected row's parent, so the row itself is not part of it.
        return new ReferenceAnalysisRequest(requestSize, direction(), Arrays.asList(filterStats(resultType)), getCurrentRequestSize(), collectPath((Expandable) selectedRow.getParent()), resolveKind(resultType));
    }

    private int getRequestSize() {
        return getSnapshot().getCurrentObjectSet().getSetNumber();
    }

    int getCurrentRequestSize() {
        // -1 without an object set (the dump's first set is not there yet), as lastRequestSize before a load.
        HeapDumpSetData set = getSnapshot().getCurrentObjectSet();
        return set != null ? set.getSetNumber() : -1;
    }

    private ReferenceStats[] filterStats(ReferenceResultType resultType) {
        // A null result type falls back to the protocol value of the current display mode.
        resultType = resolveKind(resultType);
        // Copies the array into a mutable list so removals do not touch selectedTrees; for
        // example, three trees with one that is not a heap object type give two in HOLDERS mode.
        List trees = new ArrayList(Arrays.asList(selectedTrees));
        if (resultType == ReferenceResultType.HOLDERS) {
            Iterator iter = trees.iterator();
            while (iter.hasNext()) {
                ReferenceStats stats = (ReferenceStats) iter.next();
                if (!stats.getType().isHeapObjectType()) {
                    iter.remove();
                }
            }
        }
        return (ReferenceStats[]) trees.toArray(new ReferenceStats[trees.size()]);
    }

    private ReferenceResultType resolveKind(ReferenceResultType referenceResultType) {
        return referenceResultType != null? referenceResultType : referenceType().getProtocolValue();
    }

    @Override
    public void setActive(boolean active) {
        reload();
        // acceptSelection with null returns false in both branches, so use is disabled and
        // selectedTrees is cleared when a reference row is selected.
        host.setUseEnabled(acceptSelection((Object[]) null));
        // Forces the next refreshActions to reload whenever an object set is present.
        lastRequestSize = -1;
        if (active) {
            refreshActions();
        }
    }

    @Override
    public void setSource(PanelState change) {
        restoreSelection(change.getArrays());
    }

    @Override
    public void clearSource(PanelState change) {
        applySelection(change.getArrays());
    }

    @Override
    public void refreshActions() {
        // For example, last loaded set 3 and current set 4 trigger a reload, while -1 on both
        // sides, with no set and nothing loaded, does not.
        if (lastRequestSize != getCurrentRequestSize()) {
            host.setActionsEnabled(false);
            loadReferences();
        }
    }

    @Override
    public void setSearchable(boolean searchable) {
        //no op
    }

    @Override
    public void updateTitle() {
        //no op
    }

    public ReferenceAction getMenuAction() {
        return menuAction;
    }

    @Override
    public void populateMenu(JPopupMenu menu) {
        //no op
    }

    @Override
    protected void onActiveNodeChanged() {
        // Rows are cleared first, then the table is reloaded with no data.
        getDataModel().clearRows();
        reloadRows(null, -1);
    }

    @Override
    public void setExpanded(boolean enabled) {
        //no op
    }

    @Override
    public HeapClassData getObject() {
        ResultTable table = getTable2();
        ReferenceRow row = (ReferenceRow) table.getRowAt(table.getSelectedRow());
        // With no row selected, there is no object to resolve.
        if (row == null) {
            return null;
        }
        else {
            return ((ReferenceStats) row.getData()).resolveValue(((FrontendFrame) getSession()).getSessionView().getIndex());
        }
    }

    @Override
    public void addToolbar(Box toolbar) {
        //no op
    }

    @Override
    public void removeToolbar(Box toolbar) {
        //no op
    }

    @Override
    public void dispose() {
        // Read once into a local because the loader thread may set the field to null at any time.
        ExpansionLoader expansionLoader = expansionTask;
        if (expansionLoader != null) {
            // Opening the gate lets a loader blocked on a reply finish.
            expansionLoader.release();
        }
    }

    @Override
    public void reset() {
        //no op
    }

    // Describes each reference row from the given node up to the root
    List collectPath(Expandable node) {
        List list = new ArrayList();
        ReferenceRow row;
        // Walks up the parents while they are reference rows, so the list runs from the given node
        // to the root and is empty if the node is not a ReferenceRow.
        for (Expandable current = node; current instanceof ReferenceRow; current = row.getParent()) {
            row = (ReferenceRow) current;
            list.add(((ReferenceStats) row.getData()).getLocation(((FrontendFrame) getSession()).getSessionView().getIndex()));
        }
        return list;
    }

    /**
     * Hook run on each new table model before its rows are set, both for top-level data and for
     * expanded children.
     */
    protected void prepareModel(ReferenceTableModel model) {
        //no op
    }

    @Override
    protected MonitorTableModel createRowModel() {
        return createTableModel();
    }

    @Override
    protected TreeSpanModel createModel(MonitorTableModel model) {
        // The cast needs the model to be a ReferenceTableModel, which the factories in this view
        // return.
        return createModel((ReferenceTableModel) model);
    }

    @Override
    protected MonitorTableModel createModel() {
        return createTreeModel();
    }

    @Override
    public Action getDefaultAction() {
        return getMenuAction();
    }
}
