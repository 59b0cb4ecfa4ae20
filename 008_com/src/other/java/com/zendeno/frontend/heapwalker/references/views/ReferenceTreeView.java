/*
 * Tree table of reference statistics whose children load lazily. Each row whose kind has
 * references gets a PlaceholderRow, and expanding it gives a ChildLoader to one background thread.
 * That loader sends a data-set request, then a row request, blocking for each reply, and on the
 * Swing event thread replaces the placeholder with real child rows, turning rows that repeat an
 * ancestor into leaves. Subclasses supply the direction, holders mode, hidden-entry flag and row
 * request. The view also builds refresh requests, exports rows as XML, and enables the holder
 * actions from the selected row.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.common.swing.util.tree.PathTreeSelectionModel;
import com.common.swing.util.tree.RowSelection;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.listener.Message;
import com.zendeno.core.comm.listener.MessageListener;
import com.zendeno.core.comm.listener.RequestEvent;
import com.zendeno.core.comm.listener.ResultListener;
import com.zendeno.core.comm.request.Direction;
import com.zendeno.core.comm.request.data.DataSetRequest;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.ReferenceStats;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ObjectListResult2;
import com.zendeno.core.util.ResponseWaiter;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.components.exportable.ExportFormats;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.table.ExpandableModel;
import com.zendeno.frontend.table.SelectableTreeTable;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.views.MainWindow;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.heap.views.ObjectTreeView;
import com.zendeno.frontend.heap.views.ReferencesView;
import com.zendeno.frontend.references.ReferenceViewListener;
import com.zendeno.frontend.heapwalker.references.actions.ShowBytecodeAction;
import com.zendeno.frontend.heapwalker.references.actions.ShowSourceAction;
import com.zendeno.frontend.heap.walker.state.CompositeState;
import com.zendeno.frontend.description.ReferenceChainNode;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.view.settings.ViewPanel;

import java.awt.event.ActionEvent;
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

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

import org.jdom.Element;

public abstract class ReferenceTreeView extends ObjectTreeView<ReferenceTableModel>implements ReferenceViewListener {

    /**
     * Loads the children of one row off the event thread. Its two requests run one after the
     * other, because the second needs the reply of the first. A fresh ResponseWaiter is made
     * before each request, so onResult and cancel release whichever wait is current.
     */
    private class ChildLoader implements Runnable, MessageListener, ResultListener {

        /**
         * Released once, by onResult or cancel; it is replaced before each request.
         */
        private ResponseWaiter waiter;

        private ReferenceRow parentRow;

        private HeapDumpSetData referenceReply;

        /**
         * Reply of the most recent request, cast to the expected type after each wait.
         */
        private CommResult lastReply;

        /**
         * Stays null when the reference request got no reply, which sends the event-thread step
         * down the failure branch.
         */
        private ArrayList<ReferenceStats> loadedObjects;

        private ChildLoader(final ReferenceRow parentRow) {
            this.parentRow = parentRow;
        }

        /**
         * Stores the reply first and then releases the waiting loader thread, which reads it after
         * await returns.
         */
        @Override
        public void onResult(final Message message) {
            lastReply = message.getResult();
            waiter.signal();
        }

        /**
         * Releases the current wait without storing a new reply.
         */
        public void cancel() {
            waiter.signal();
        }

        /**
         * Request events raised during the loads are passed on to the session controller.
         */
        @Override
        public void onRequestEvent(final RequestEvent requestEvent) {
            getSessionController().forwardRequest(requestEvent);
        }

        @Override
        public void run() {
            // Published so that cancelLoading, called from another thread, can reach this loader
            // while its requests are pending.
            activeLoader = this;
            getSessionController().beginRequest();
            final SessionController sessionController = getHost().getWorkspace().getHeapWalker().getApplication()
                    .getSession();
            requestReferences(sessionController);
            // The holders request depends on the first reply, so it is skipped when that reply is
            // missing.
            if (referenceReply != null) {
                requestHolders(sessionController);
            }
            getSessionController().endRequest();
            activeLoader = null;
            // Tree changes happen on the event thread. On success the children are installed;
            // otherwise the loading flag is cleared and the row is collapsed with its placeholder
            // kept, so expanding it again starts a new load.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (loadedObjects != null) {
                        addChildRows();
                    }
                    else {
                        parentRow.setLoading(false);
                        final SelectableTreeTable tree = getTree();
                        tree.expandRow(tree.getRowIndex(parentRow), false);
                    }
                }
            });
        }

        /**
         * Asks for the references of this one entry in the view's direction. The set number comes
         * from the reply that produced the parent row or, when the parent has none, from the heap
         * walker's current set. For example, a root row with a null reply is requested against the
         * current set number.
         */
        private void requestReferences(final SessionController sessionController) {
            final ReferenceStats referenceStats = (ReferenceStats) parentRow.getValue();
            final int rowNumber;
            if (parentRow.getReply() == null) {
                rowNumber = getCurrentRowCount();
            }
            else {
                rowNumber = parentRow.getReply().getSetNumber();
            }
            final DataSetRequest dataSetRequest = new DataSetRequest(rowNumber, getDirection(),
                    Arrays.asList(new ReferenceStats[] {referenceStats}), includesHidden());
            createWaiter();
            sessionController.loadDataSet(dataSetRequest, this);
            awaitWaiter();
            referenceReply = (HeapDumpSetData) lastReply;
        }

        /**
         * Second round trip: the subclass sends the request for the objects behind the first
         * reply, and this thread blocks until an ObjectListResult2 arrives.
         */
        private void requestHolders(final SessionController sessionController) {
            createWaiter();
            loadRows(referenceReply, this, sessionController, isHoldersMode());
            awaitWaiter();
            loadedObjects = ((ObjectListResult2) lastReply).getObjects();
        }

        /**
         * Fills a separate table model to create and order the child rows, stamps each with the
         * reply they came from, then installs the whole list under the parent with one setChildren
         * call.
         */
        private void addChildRows() {
            final SortableTableModel tableModel = buildModel(loadedObjects);
            final int rowCount = tableModel.getRowCount();
            final List<Row> rows = new ArrayList<Row>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                final ReferenceRow node = (ReferenceRow) createNode(tableModel.getRow(i), tableModel);
                node.setReply(referenceReply);
                // A child that a row on the parent's path already refers to keeps its row but
                // loses its placeholder. It cannot be expanded, so the same chain is not loaded
                // again below itself.
                if (node.hasChildren() && isAlreadyShown(node)) {
                    node.removeAllChildren();
                }
                rows.add(node);
            }
            getTreeModel().setChildren(parentRow, rows);
        }

        /**
         * Checks each row that RowSelection reports for the parent. On the first match the child
         * is also flagged duplicate, which gives it the ancestor icon.
         */
        private boolean isAlreadyShown(final ReferenceRow childRow) {
            for (final ExpandableRow parentRow : RowSelection.of(this.parentRow).getRows()) {
                final ReferenceRow refRow = (ReferenceRow) parentRow;
                if (refRow.refersTo(childRow)) {
                    childRow.setDuplicate(true);
                    return true;
                }
            }
            return false;
        }

        private SortableTableModel buildModel(final ArrayList<ReferenceStats> objects) {
            final ReferenceTableModel tableModel = createTableModel();
            fillModel(tableModel, objects);
            return tableModel;
        }

        private void createWaiter() {
            waiter = new ResponseWaiter(1);
        }

        /**
         * Interruption is only printed; the caller then reads lastReply as it stands.
         */
        private void awaitWaiter() {
            try {
                waiter.await();
            }
            catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-requests details for the current objects. A pending flag, when set, overrides holders
     * mode for this one refresh and is cleared afterwards.
     */
    protected class RefreshAction extends AbstractAction {

        private Boolean pendingFlag = null;

        @Override
        public void actionPerformed(final ActionEvent actionEvent) {
            // Nothing to refresh until updateObjects has supplied objects.
            if (getObjects() == null) {
                return;
            }

            host.requestDetails(buildRefsRequest(pendingFlag), buildObjectsRequest(pendingFlag));
            pendingFlag = null;
        }

        public void setPendingFlag(final Boolean flag) {
            pendingFlag = flag;
        }
    }

    /**
     * Set number recorded when a result was shown; -1 marks that no result is shown.
     */
    private int savedRowCount = -1;

    /**
     * Stats of the current selection, set by updateObjects; the size, leaf and filter methods
     * iterate over it and need it to be non-null.
     */
    private ReferenceStats[] objects;

    /**
     * Row selected with the current objects. Its reply supplies the set number for refresh
     * requests, and selection requests are built around it.
     */
    private ReferenceRow rootRow;

    private ReferencesView host;

    private Executor executor;

    /**
     * Reuses one row per stats object for the main tree model; the weak keys let an entry go once
     * its stats object is no longer referenced.
     */
    private WeakHashMap<Object, ReferenceRow> rowCache = new WeakHashMap<Object, ReferenceRow>();

    private RefreshAction refreshAction;

    private ShowSourceAction holdersAction;

    private ShowBytecodeAction referencedAction;

    /**
     * Written by the loader thread and read by cancelLoading on another thread.
     */
    private volatile ChildLoader activeLoader;

    protected abstract ReferenceRow createRow(Object value, SortableTableModel tableModel);

    @Override
    protected boolean allowsSelection() {
        return true;
    }

    public ReferenceTreeView(final ReferencesView host, final MainWindow mainWindow) {
        super(host, mainWindow, false);
        this.host = host;
        initComponents();
        selectTable("treeTable");
    }

    /**
     * Stores the selection and reports whether there is anything to show: the objects must be
     * non-null with a positive total size, and in holders mode at least one entry must have
     * references. For example, in holders mode with only leaf kinds, it returns false even when
     * sizes are positive.
     */
    public boolean updateObjects(final ReferenceStats[] selectedObjects, final ReferenceRow selectedRow) {
        objects = selectedObjects;
        rootRow = selectedRow;
        return objects != null && getTotalSize() > 0 && !(isHoldersMode() && areAllLeaves());
    }

    /**
     * Sums the byte sizes of all objects; an empty array gives 0, which makes updateObjects return
     * false.
     */
    public long getTotalSize() {
        long totalSize = 0;
        for (final ReferenceStats stats : objects) {
            totalSize += stats.getSizeBytes();
        }
        return totalSize;
    }

    /**
     * Also true for an empty array.
     */
    public boolean areAllLeaves() {
        for (final ReferenceStats stats : objects) {
            if (stats.getReferenceType().hasReferences()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as one entry is of the INSTANCES kind.
     */
    public boolean hasInstanceKind() {
        for (final ReferenceStats stats : objects) {
            if (stats.getReferenceType() == ReferenceKind.INSTANCES) {
                return true;
            }
        }
        return false;
    }

    public abstract void reload();

    public ReferencesView getHost() {
        return host;
    }

    public ReferenceStats[] getObjects() {
        return objects;
    }

    public ShowSourceAction getHoldersAction() {
        return holdersAction;
    }

    public ShowBytecodeAction getReferencedAction() {
        return referencedAction;
    }

    protected abstract Direction getDirection();

    public abstract boolean isHoldersMode();

    public abstract boolean includesHidden();

    protected abstract void loadRows(HeapDumpSetData referenceReply, MessageListener messageListener,
            SessionController sessionController, boolean holders);

    @Override
    protected boolean acceptsSettings(final ExportFormats.ExportSettings exportSettings) {
        // By Java precedence this is (inherited check and not CSV) or XML, so XML is accepted even
        // when the inherited check rejects it.
        return super.acceptsSettings(exportSettings) && !(exportSettings instanceof ExportFormats.CsvFormat)
                || exportSettings instanceof ExportFormats.XmlFormat;
    }

    @Override
    protected String getTreeName() {
        return "referenceTree";
    }

    @Override
    protected void writeAttributes(final Element element) {
        element.setAttribute("direction", getDirection().getName());
    }

    /**
     * Builds an element named after the direction, with one attribute per described property, in
     * the order describeInto inserted them. Rows that are not reference rows give null.
     */
    @Override
    protected Element toXml(final Row row) {
        if (row instanceof ReferenceRow) {
            final ReferenceRow referenceRow = (ReferenceRow) row;
            final ReferenceStats stats = (ReferenceStats) referenceRow.getValue();
            final Element element = new Element(getDirection().getName());
            final Map<String, String> propertyMap = new LinkedHashMap<String, String>();
            // The progress view of the heap walker provides the class and thread maps used to
            // describe the stats.
            final SessionViewPanel sessionViewPanel = getViewSettings().getProgressView();
            stats.describeInto(propertyMap, sessionViewPanel.getClassesById(), sessionViewPanel.getThreadsById());
            for (final Map.Entry<String, String> entry : propertyMap.entrySet()) {
                element.setAttribute(entry.getKey(), entry.getValue());
            }
            return element;
        }
        else {
            return null;
        }
    }

    /**
     * Reads the focused row from the tree, and uses the passed array only as the new objects. With
     * null, as reset passes, objects becomes null and the result is false. The holder actions
     * follow the focused row's reference kind and are disabled when no reference row is focused.
     */
    @Override
    public boolean selectionChanged(final Object[] selectedObjects) {
        final SelectableTreeTable tree = getTree();
        final Row selectedNode = tree.getRowAt(tree.getSelectedRow());
        final boolean valid;
        final boolean canShowHolders;
        if (selectedNode instanceof ReferenceRow) {
            final ReferenceRow referenceRow = (ReferenceRow) selectedNode;
            valid = updateObjects((ReferenceStats[]) selectedObjects, referenceRow);
            host.updateSelection(host.getWorkspace().getSelection());
            canShowHolders = ((ReferenceStats) referenceRow.getValue()).getReferenceType().canShowHolders();
        }
        else {
            valid = false;
            canShowHolders = false;
        }
        holdersAction.setEnabled(canShowHolders);
        referencedAction.setEnabled(canShowHolders);
        return valid;
    }

    @Override
    protected void buildMenu(final MenuBuilder menu) {
        super.buildMenu(menu);
        menu.addAction(holdersAction, MenuBuilder.PRIORITY_NORMAL + 20);
        menu.addAction(referencedAction, MenuBuilder.PRIORITY_NORMAL + 20);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 20);
    }

    @Override
    protected void createActions() {
        super.createActions();
        refreshAction = new RefreshAction();
        holdersAction = new ShowSourceAction(host, this);
        referencedAction = new ShowBytecodeAction(host, this);
    }

    @Override
    protected void initTree() {
        super.initTree();
        final SelectableTreeTable tree = getTree();
        tree.setSelectionModel(new PathTreeSelectionModel(tree));
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Expansion triggers lazy loading; collapsing does nothing.
        getTree().addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeCollapsed(final TreeExpansionEvent event) {
            }

            @Override
            public void treeExpanded(final TreeExpansionEvent event) {
                loadChildrenIfNeeded((ReferenceRow) event.getPath().getLastPathComponent());
            }
        });
    }

    // Starts loading the real children once, while only the placeholder row is present
    private void loadChildrenIfNeeded(final ReferenceRow parentRow) {
        // A single placeholder child means the real children were never loaded. The loading flag
        // stops repeated expansions from queueing a second loader.
        if (parentRow.getChildrenCount() == 1 && parentRow.getChildAt(0) instanceof PlaceholderRow
                && !parentRow.isLoading()) {
            parentRow.setLoading(true);
            // Created on the first expansion; its one thread runs loaders one at a time, in the
            // order they were submitted.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new ChildLoader(parentRow));
        }
    }

    @Override
    protected ExpandableModel<ReferenceTableModel> createTreeModel(final ReferenceTableModel tableModel) {
        return new SpanTableModel(tableModel);
    }

    /**
     * Only the main tree model consults the cache, so rows built for a loader's child model are
     * always new, yet they are stored in the cache as well.
     */
    @Override
    protected Row createNode(final Object refObject, final SortableTableModel tableModel) {
        ReferenceRow row = null;
        if (tableModel == getTreeModel().getTableModel()) {
            row = rowCache.get(refObject);
            if (row != null) {
                reuseRow(row);
            }
        }

        if (row == null) {
            row = createRow(refObject, tableModel);
            final ReferenceStats refStats = (ReferenceStats) refObject;
            // Only kinds that can have references get a placeholder, and that placeholder is what
            // makes the row expandable.
            if (refStats.getReferenceType().hasReferences()) {
                row.addChild(new PlaceholderRow(host));
            }
            rowCache.put(refObject, row);
        }
        return row;
    }

    @Override
    protected Object[] createArray(final int size) {
        return new ReferenceStats[size];
    }

    @Override
    protected ReferenceTableModel createModel() {
        return new ReferenceTableModel(this);
    }

    @Override
    protected ReferenceTableModel createTableModel() {
        return new ReferenceTableModel(this);
    }

    @Override
    public ViewPanel getViewPanel() {
        return getApplication().getSettings().getPanel();
    }

    @Override
    protected boolean isExpandable() {
        return true;
    }

    @Override
    protected String getTitle() {
        return "References";
    }

    protected HeapWalkerView getViewSettings() {
        return getSessionController().getWorkspace().getHeapWalker();
    }

    /**
     * Records the current set number for refreshIfChanged, shows the objects as roots, and marks
     * the host busy with its actions disabled. A null result leaves the view cleared and ends the
     * busy state.
     */
    public synchronized void showResult(final ObjectListResult2 result) {
        selectTable("treeTable");
        clearContents();
        if (result != null) {
            savedRowCount = getCurrentRowCount();
            setRoot(result.getObjects(), -1);
            host.setBusy(true);
            host.setActionsEnabled(false);
        }
        else {
            savedRowCount = -1;
            host.setBusy(false);
        }
    }

    @Override
    protected void addExportProperties(final List<SelectableItem> properties) {
        getSessionController().applyExportProperties(properties);
        super.addExportProperties(properties);
    }

    @Override
    protected synchronized boolean writeDetails(final PrintWriter writer, final File path) {
        super.writeDetails(writer, path);
        getSessionController().writeSessionData(writer, path);
        return true;
    }

    /**
     * Turns the selection around rootRow into stats, or null when there is no selection, and
     * combines them with the filtered objects and the effective holders mode.
     */
    public SelectionStep buildObjectsRequest(final Boolean overrideHoldersMode) {
        final RowSelection selection = RowSelection.of(rootRow).getSelection();
        final ReferenceStats[] selectedStats;
        if (selection == null) {
            selectedStats = null;
        }
        else {
            final ExpandableRow[] selectedRows = selection.getRows();
            selectedStats = new ReferenceStats[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++) {
                final ReferenceRow selectedRow = (ReferenceRow) selectedRows[i];
                selectedStats[i] = (ReferenceStats) selectedRow.getValue();
            }
        }
        return new ReferenceChainNode(getDirection(), selectedStats, filterObjects(overrideHoldersMode),
                resolveHoldersOnly(overrideHoldersMode), host.getWorkspace().getHeapWalker());
    }

    /**
     * The set number comes from rootRow's reply, or from the walker's current set when rootRow has
     * no reply; rootRow must be non-null.
     */
    public DataSetRequest buildRefsRequest(final Boolean overrideHoldersMode) {
        final HeapDumpSetData reply = rootRow.getReply();
        final int rowNumber;
        if (reply == null) {
            rowNumber = getInitialRowCount();
        }
        else {
            rowNumber = reply.getSetNumber();
        }
        return new DataSetRequest(rowNumber, getDirection(), Arrays.asList(filterObjects(overrideHoldersMode)),
                resolveHoldersOnly(overrideHoldersMode));
    }

    private int getInitialRowCount() {
        return getSessionController().getWorkspace().getHeapWalker().getCurrentSet().getSetNumber();
    }

    /**
     * Read anew on each call, so it reflects whichever set the walker holds at that moment.
     */
    private int getCurrentRowCount() {
        return getSessionController().getWorkspace().getHeapWalker().getCurrentSet().getSetNumber();
    }

    /**
     * Copies the objects and, in holders mode, drops entries whose kind has no references. For
     * example, a leaf entry plus one entry with references yields only the second; outside holders
     * mode both are kept.
     */
    private ReferenceStats[] filterObjects(final Boolean overrideHoldersMode) {
        final boolean onlyHolders = resolveHoldersOnly(overrideHoldersMode);

        final List<ReferenceStats> list = new ArrayList<ReferenceStats>(Arrays.asList(objects));
        if (onlyHolders) {
            final Iterator<ReferenceStats> iterator = list.iterator();
            while (iterator.hasNext()) {
                final ReferenceStats stats = iterator.next();
                if (!stats.getReferenceType().hasReferences()) {
                    iterator.remove();
                }
            }
        }
        return list.toArray(new ReferenceStats[list.size()]);
    }

    /**
     * A non-null override wins; null falls back to the view's own holders mode.
     */
    private boolean resolveHoldersOnly(final Boolean overrideHoldersMode) {
        return overrideHoldersMode != null ? overrideHoldersMode : isHoldersMode();
    }

    /**
     * Clears the tree, then derives the host's action state from selectionChanged(null), which
     * sets objects to null when a reference row is focused. It then forgets the saved set number.
     */
    @Override
    public void reset(final boolean reload) {
        clearContents();
        host.setActionsEnabled(selectionChanged(null));
        savedRowCount = -1;
        if (reload) {
            refreshDisplay();
        }
    }

    @Override
    public void applyPrimaryState(final CompositeState state) {
        applyPrimaryOptions(state.getPrimaryOptions());
    }

    @Override
    public void applySecondaryState(final CompositeState state) {
        applySecondaryOptions(state.getPrimaryOptions());
    }

    /**
     * Reloads only when the walker's set number differs from the one saved by showResult.
     */
    @Override
    public void refreshIfChanged() {
        if (savedRowCount != getCurrentRowCount()) {
            host.setBusy(false);
            reload();
        }
    }

    @Override
    public void setBusyState(final boolean busy) {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public RefreshAction getRefreshAction() {
        return refreshAction;
    }

    @Override
    public void populatePopup(final JPopupMenu popupMenu) {
    }

    /**
     * After the inherited snapshot handling, clears the details and empties the root.
     */
    @Override
    public void onSnapshot(final SnapshotEvent snapshotEvent) {
        super.onSnapshot(snapshotEvent);
        clearDetails();
        setRoot(null, -1);
    }

    @Override
    public void setToolbarVisible(final boolean visible) {
    }

    /**
     * Returns null when nothing is selected; any selected row is assumed to be a ReferenceRow.
     */
    @Override
    public CallNodeData getSelectedCallData() {
        final SelectableTreeTable tree = getTree();
        final ReferenceRow selectedNode = (ReferenceRow) tree.getRowAt(tree.getSelectedRow());
        if (selectedNode == null)
            return null;
        return ((ReferenceStats) selectedNode.getValue()).getCallData(getApplication().getViewState()
                .getClassesById());
    }

    @Override
    public void addTopBox(final Box box) {
    }

    @Override
    public void addBottomBox(final Box box) {
    }

    /**
     * Reads the field once into a local, so a loader clearing it at the same moment cannot cause a
     * null dereference between the check and the call.
     */
    @Override
    public void cancelLoading() {
        final ChildLoader loader = activeLoader;
        if (loader != null) {
            loader.cancel();
        }
    }

    @Override
    public void onClose() {
    }
}
