/*
 * Base for the heap-walker reference views. It builds the shared actions and popup menu items, and
 * enables them from the current selection. It also fetches references and paths to GC roots from
 * the profiling session controller. Each request method registers what it waits for, then blocks
 * on its own lock (batchLock, singleLock or pathLock). onResponse, the handler for
 * ReferencesResponse and PathsResult, passes the data to a subclass load method and then notifies
 * that lock. A path search first shows the PathToRootOptionsPanel on the event thread, then runs
 * the blocking computePath inside a progress dialog.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.OptionDialogs;
import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.PathsResult;
import com.zendeno.core.comm.response.ReferencesResponse;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.PathStep;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferencePath;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.inspections.actions.FilterSelectionAction;
import com.zendeno.frontend.selection.actions.CollectionMembersAction;
import com.zendeno.frontend.selection.actions.InstancesOfClassAction;
import com.zendeno.frontend.selection.actions.LoadedInstancesAction;
import com.zendeno.frontend.selection.actions.RetainedItemsAction;
import com.zendeno.frontend.selection.actions.SelectedClassObjectsAction;
import com.zendeno.frontend.selection.actions.ShowBytecodeAction;
import com.zendeno.frontend.selection.actions.ShowObjectIdsAction;
import com.zendeno.frontend.selection.actions.ShowSourceAction;
import com.zendeno.frontend.selection.actions.UseClassObjectsAction;
import com.zendeno.frontend.selection.actions.UseCollectionItemsAction;
import com.zendeno.frontend.selection.actions.UseLoadedInstancesByClassLoaderAction;
import com.zendeno.frontend.selection.actions.UseRetainedObjectsAction;
import com.zendeno.frontend.heapwalker.references3.ReferenceViewContext;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.session.view.ThroughputView;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractReferenceView implements ResponseListener, ReferenceViewContext {
    /**
     * Response ids of reference requests still awaited. onResponse drops any reply whose id is not
     * in here, so replies meant for other handlers, or already answered, are ignored.
     */
    private Set pendingReferences = new HashSet();
    private AbstractSelectionPanel view;
    /**
     * Target of the outstanding single-object request. onResponse handles single-object replies
     * only while it is set, and clears it after loading.
     */
    private HeapItemDump pendingObject;
    /**
     * Object whose GC-root path is being computed; path replies are ignored while it is null.
     */
    private HeapItemDump pendingPathObject;
    /**
     * Created lazily on the event thread by ResultsInitializer and reused for later path searches.
     * It supplies the root count and root options to computePath.
     */
    PathToRootOptionsPanel walker;
    /**
     * Each of the three locks pairs one kind of blocking request with its branch in onResponse:
     * the requester waits on it and the response handler notifies it.
     */
    private final Object singleLock = new Object();
    protected final Object batchLock = new Object();
    private final Object pathLock = new Object();
    private ShowObjectIdsAction toggleAction;
    /**
     * Current state of the details toggle, returned by showDetails.
     */
    private boolean selected;
    private FilterSelectionAction referenceAction;
    private SelectedClassObjectsAction outgoingRefsAction;
    private InstancesOfClassAction incomingRefsAction;
    private CollectionMembersAction cumulatedOutAction;
    private LoadedInstancesAction cumulatedInAction;
    private RetainedItemsAction classIndexAction;
    private UseCollectionItemsAction collectionItemsAction;
    private UseLoadedInstancesByClassLoaderAction classLoaderAction;
    private UseRetainedObjectsAction retainedObjectsAction;
    private UseClassObjectsAction gcRootsAction;
    private JMenuItem selectedObjectsItem, gcRootsItem, collectionItemsItem,
            classLoaderItem, retainedItem;
    private ShowSourceAction selectedObjectsAction;
    private ShowBytecodeAction instancesAction;


    /**
     * Registering for both response types makes onResponse see every such reply from the session
     * controller, which is why pendingReferences and the pending targets filter them. The four Use
     * actions start disabled until updateActions finds a fitting selection. The menu items reuse
     * those actions but replace their text and drop their icons.
     */
    protected AbstractReferenceView(AbstractSelectionPanel view, ObjectHolder holder) {
        this.view = view;

        ProfilingSessionController session = view.getSessionController();
        session.addMessageHandler(ReferencesResponse.class, this);
        session.addMessageHandler(PathsResult.class, this);

        toggleAction = new ShowObjectIdsAction(this);

        gcRootsAction = new UseClassObjectsAction(this);
        gcRootsAction.setEnabled(false);

        collectionItemsAction = new UseCollectionItemsAction(this);
        collectionItemsAction.setEnabled(false);

        classLoaderAction = new UseLoadedInstancesByClassLoaderAction(this);
        classLoaderAction.setEnabled(false);

        retainedObjectsAction = new UseRetainedObjectsAction(this);
        retainedObjectsAction.setEnabled(false);

        referenceAction = new FilterSelectionAction(this);

        outgoingRefsAction = new SelectedClassObjectsAction(this);
        incomingRefsAction = new InstancesOfClassAction(this);
        cumulatedOutAction = new CollectionMembersAction(this);
        cumulatedInAction = new LoadedInstancesAction(this);
        classIndexAction = new RetainedItemsAction(this);

        selectedObjectsItem = new JMenuItem(view.getUseAction());
        selectedObjectsItem.setText("Selected Objects");
        selectedObjectsItem.setIcon(null);

        // Unlike the other items, this one is created by the action itself and keeps whatever text
        // the action gives it.
        gcRootsItem = gcRootsAction.createMenuItem();

        collectionItemsItem = new JMenuItem(collectionItemsAction);
        collectionItemsItem.setText("Items in Selected Collection");
        collectionItemsItem.setIcon(null);

        classLoaderItem = new JMenuItem(classLoaderAction);
        classLoaderItem.setText("Loaded Instances By Selected Class Loader");
        classLoaderItem.setIcon(null);

        retainedItem = new JMenuItem(retainedObjectsAction);
        retainedItem.setText("Retained Objects");
        retainedItem.setIcon(null);

        selectedObjectsAction = new ShowSourceAction(view, holder);
        instancesAction = new ShowBytecodeAction(view, holder);
    }

    public abstract List getReferenceList();

    public abstract ReferenceView getResultTable();

    public abstract void setActive(boolean active);

    protected abstract boolean isIncomingEnabled();

    protected abstract boolean isOutgoingEnabled();

    protected abstract boolean isSelectedByDefault();

    protected abstract void reload();

    protected abstract void refreshUi();

    /**
     * Called from onResponse with the resulting path and the object the path was requested for.
     */
    protected abstract void loadInstance(ReferencePath heapItems,
                                         HeapItemDump target);

    /**
     * Called once per entry of a batch reply, with the heap object taken from the entry as a
     * PathStep.
     */
    protected abstract void loadReference(ReferenceEntry entry,
                                          HeapItemDump item);

    /**
     * Called with all references of a single-object reply and the target stored by
     * requestIncoming.
     */
    protected abstract void loadReferences(Collection list,
                                           HeapItemDump item);


    /**
     * Threshold above which the prompt methods ask before loading; setLimit stores the value the
     * user chose there.
     */
    protected abstract int getLimit();

    protected abstract void setLimit(int limit);

    /**
     * Prompts only for object arrays whose element count exceeds the limit. Returns 0 when no
     * prompt was needed, -1 when the user cancelled, and otherwise the new limit. For example,
     * with a limit of 1000 an array of 2500 elements prompts, while one of 800 returns 0.
     */
    public int promptOutgoingLimit(HeapItemDump target) {
        boolean promptUser = target.getKind() == HeapItemType.OBJECT_ARRAY
                             && ((ArrayElement)target).getTotalCount()
                             > getLimit();
        return promptUser ? promptForLimit("outgoing") : 0;
    }


    /**
     * Same return convention as promptOutgoingLimit, but it compares the item's dump index with
     * the limit and applies to every item kind.
     */
    public int promptIncomingLimit(HeapItemDump target) {
        return target.getDumpIndex() > getLimit() ? promptForLimit("incoming") : 0;
    }

    /**
     * The spinner starts at the current limit and ranges from 0 to ThroughputView.MAX_LIMIT in
     * steps of 100. str is inserted into the dialog text.
     */
    private int promptForLimit(String str) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(getLimit()),
                                                               Integer.valueOf(0), ThroughputView.MAX_LIMIT, Integer.valueOf(100)));
        JPanel panel = new JPanel(new MigLayout("insets 10 0 5 0", "[]", "[]para[]"));
        panel.add(SwingUtils.createDialogLabel("Only the first "), "split");
        panel.add(spinner);
        panel.add(SwingUtils.createDialogLabel(str + " references will be shown."));
        panel.add(SwingUtils.createDialogLabel("Do you want to proceed?"), "newline, spanx");

        Object[] message = {"<html>There are more than <b>" + getLimit() + "</b> " + str +
                            " references. Showing large numbers of references<br>" +
                            "can take a while and make the displayed data hard to navigate.",
                            panel};
        ProceedCancelChoice proceedCancel =
                (ProceedCancelChoice)OptionDialogs.showEnumChoiceDialog(view, message, "ZendeNo",
                                                                        JOptionPane.YES_NO_OPTION,
                                                                        JOptionPane.QUESTION_MESSAGE, null,
                                                                        ProceedCancelChoice.PROCEED, ProceedCancelChoice.CANCEL, false);

        // On proceed, the chosen value becomes the limit for later checks as well; any other
        // choice returns -1.
        if (proceedCancel.isProceed()) {
            int limit = (Integer)spinner.getValue();
            setLimit(limit);
            return limit;
        }
        return -1;
    }

    /**
     * Unlike promptOutgoingLimit, this tests for any ArrayElement rather than for the object array
     * kind.
     */
    protected boolean isOutgoingOverLimit(HeapItemDump item) {
        return item instanceof ArrayElement
               && ((ArrayElement)item).getTotalCount() > getLimit();
    }

    protected boolean isIncomingOverLimit(HeapItemDump item) {
        return item.getDumpIndex() > getLimit();
    }

    public void onReset() {
    }


    public Action getSharedAction() {
        return referenceAction;
    }


    public SelectedClassObjectsAction getOutgoingAction() {
        return outgoingRefsAction;
    }

    public InstancesOfClassAction getIncomingAction() {
        return incomingRefsAction;
    }


    public CollectionMembersAction getCumulatedOutAction() {
        return cumulatedOutAction;
    }

    public LoadedInstancesAction getCumulatedInAction() {
        return cumulatedInAction;
    }

    public RetainedItemsAction getClassIndexAction() {
        return classIndexAction;
    }

    public UseCollectionItemsAction getCollectionAction() {
        return collectionItemsAction;
    }

    public UseLoadedInstancesByClassLoaderAction getClassLoaderAction() {
        return classLoaderAction;
    }


    public UseRetainedObjectsAction getRetainedAction() {
        return retainedObjectsAction;
    }

    public UseClassObjectsAction getGcRootsAction() {
        return gcRootsAction;
    }

    public Action getSelectedObjectsAction() {
        return selectedObjectsAction;
    }

    public Action getInstancesAction() {
        return instancesAction;
    }

    public ShowObjectIdsAction getToggleAction() {
        return toggleAction;
    }

    public void populatePopupMenu(JPopupMenu menu) {
        menu.add(selectedObjectsItem);
        menu.add(gcRootsItem);
        menu.addSeparator();
        menu.add(collectionItemsItem);
        menu.add(classLoaderItem);
        menu.add(retainedItem);
    }

    /**
     * Sharing the action's button model keeps the check mark of every such menu item in step with
     * the toggle.
     */
    public JCheckBoxMenuItem createToggleMenuItem() {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(toggleAction);
        menuItem.setModel(toggleAction.getModel());
        return menuItem;
    }

    /**
     * Does nothing when the value is unchanged.
     */
    public void setSelected2(boolean selected) {
        if (selected == this.selected) {
            return;
        }
        this.selected = selected;
    }

    @Override
    public boolean showDetails() {
        return selected;
    }

    /**
     * Resets the toggle to the subclass default, syncs the shared button model, then refreshes the
     * UI.
     */
    public void updateToggle() {
        setSelected2(isSelectedByDefault());
        toggleAction.getModel().setSelected(selected);
        refreshUi();
    }

    public AbstractSelectionPanel getContext() {
        return view;
    }

    public PathToRootOptionsPanel getWalker() {
        return walker;
    }

    public void onActivate() {
    }

    /**
     * Hides the options panel and wakes every thread blocked in requestFiltered, requestIncoming
     * or computePath, so none keeps waiting after disposal. A computePath woken this way returns
     * true.
     */
    public void dispose() {
        if (walker != null) {
            walker.setShown(false);
        }
        synchronized (batchLock) {
            batchLock.notifyAll();
        }
        synchronized (singleLock) {
            singleLock.notifyAll();
        }
        synchronized (pathLock) {
            pathLock.notifyAll();
        }
    }

    /**
     * Removes empty queries from the given list, then derives enable states from the rest. Flagged
     * targets go into flagged. Unflagged targets without a weak root go into items and decide the
     * GC-roots action. The class-specific actions need exactly one remaining query.
     */
    public void updateActions(List list) {
        boolean data = false;
        boolean resolvable = false;
        boolean isReal = false;
        boolean simplified = false;
        boolean impl = false;
        boolean collection = false;
        boolean classOrField = false;
        Set<HeapItemDump> items = new HashSet<HeapItemDump>();
        Set<HeapItemDump> flagged = new HashSet<HeapItemDump>();

        // Snapshot index, used to test whether a target's class id resolves.
        ClassLookup snap = getSession().getSnapshotSession().getIndex();
        for (Iterator i = list.iterator(); i.hasNext();) {
            ReferenceQuery query = (ReferenceQuery)i.next();
            if (query.isEmpty()) {
                // Removes from the caller's list, so the size checks below count only non-empty
                // queries.
                i.remove();
                continue;
            }
            HeapItemDump o = query.getTarget();
            ReferenceEntry r = query.getRootFilter();
            if (query.isFlagged()) {
                flagged.add(o);
            } else if (query.getWeakRoot() == null) {
                if (o != null) {
                    items.add(o);
                }
                resolvable |= o != null && snap.lookup(o.getClassId()) != null;
                isReal |= o != null && o.getKind() == HeapItemType.CONCRETE_CLASS;
            }
            // data and simplified also count flagged and weak-root targets. simplified also holds
            // for a query without a target whose root filter is an instance count or of UNKNOWN
            // type.
            data |= o != null;
            simplified |= data
                          || r != null && (r.isInstanceCount()
                                           || r.getType() == ReferenceKind.UNKNOWN);
        }
        // True when exactly one non-empty query is left.
        boolean sensitized = list.size() == 1;
        if (sensitized) {
            ReferenceQuery query = (ReferenceQuery)list.get(0);
            HeapItemDump o = query.getTarget();
            ReferenceEntry r = query.getRootFilter();
            if (query.getWeakRoot() == null) {
                // Example: a single query without a weak root, whose target is an instance of a
                // collection class, sets both impl and collection; an object array target sets
                // only collection.
                impl = o != null && o.getKind() == HeapItemType.INSTANCE_OF_CLASS
                       || r != null && r.getType().isClassOrFieldReference();
                collection = o != null
                             && (o.getKind() == HeapItemType.INSTANCE_OF_CLASS
                                 && o.getClassInfo().isCollectionClass()
                                 || o.getKind() == HeapItemType.OBJECT_ARRAY);

                classOrField = o != null
                               && o.getKind() == HeapItemType.INSTANCE_OF_CLASS
                               && o.getClassInfo().isClassLoader();
            }
        }
        view.setSelectedAction(view.getView().getCurrentViewModel());
        view.getUseAction().setEnabled(simplified);
        // A resolvable class id takes precedence and selects GC roots from class objects.
        // Otherwise a concrete class selects instances, and anything else disables the action.
        if (resolvable) {
            gcRootsAction.setEnabled(true);
            gcRootsAction.setUseInstances(false);
        } else if (isReal) {
            gcRootsAction.setEnabled(true);
            gcRootsAction.setUseInstances(true);
        } else {
            gcRootsAction.setEnabled(false);
        }
        // Retained objects also need an open snapshot.
        retainedObjectsAction.setEnabled(simplified
                                         && getSession().isSnapshotOpen());
        view.setUseEnabled(simplified);
        // This local shadows the toggle field; here it means more than one query is selected.
        boolean selected = list.size() > 1;
        selectedObjectsAction.setEnabled(impl && !selected);
        instancesAction.setEnabled(impl && !selected);
        collectionItemsAction.setEnabled(collection);
        classLoaderAction.setEnabled(classOrField);
        if (data) {
            // With one query and data set, that query's target is non-null, so item can be used
            // directly; only its class info is null-checked. Keys are included for map classes.
            if (sensitized) {
                HeapItemDump item = ((ReferenceQuery)list.get(0)).getTarget();
                HeapClassData cd = item.getClassInfo();
                cumulatedOutAction.selectItem(item);
                cumulatedOutAction.setIncludeKeys(cd != null
                                                  && cd.isMapClass());
                cumulatedInAction.selectItem(item);
            }
            outgoingRefsAction.setSelectedItems(items);
            incomingRefsAction.setSelectedItems(items);
            classIndexAction.setSecondarySelection(items, flagged);
            referenceAction.setSecondarySelection(items, flagged);
        } else if (sensitized) {
            ReferenceEntry entry = ((ReferenceQuery)list.get(0)).getRootFilter();
            if (entry != null) {
                HeapItemDump context = entry.getContext();
                if (context != null && context instanceof ClassDump) {
                    referenceAction.setFilter(context.getClassInfo());
                }
            }
        }
    }

    public void resetToggle() {
        selected = isSelectedByDefault();
        toggleAction.getModel().setSelected(selected);
    }

    /**
     * Dispatches on the exact response class, so subclasses of either response type fall through.
     */
    @Override
    public void onResponse(ResponseEvent event) {
        if (event.getResponse().getClass() == ReferencesResponse.class) {
            ReferencesResponse list = (ReferencesResponse)event.getResponse();
            // Batch replies are matched by id under batchLock and wake requestFiltered.
            if (!list.isSingleObject()) {
                    synchronized (batchLock) {
                        // remove returns false for an unknown id, meaning the reply is not for
                        // this view.
                        if (!pendingReferences.remove(event.getResponseId())) {
                            return;
                        }
                        for (Iterator it = list.getReferences().iterator(); it.hasNext();) {
                            ReferenceEntry entry = (ReferenceEntry)it.next();
                            loadReference(entry, ((PathStep)entry).getHeapObject());
                        }
                        // Ends the wait state begun by the request, then releases the blocked
                        // requester.
                        view.resetState();
                        batchLock.notifyAll();
                    }

            } else if (pendingObject != null) {
                synchronized (singleLock) {
                    if (!pendingReferences.remove(event.getResponseId())) {
                        return;
                    }
                    loadReferences(list.getReferences(), pendingObject);
                    pendingObject = null;
                    view.resetState();
                    singleLock.notifyAll();
                }
            }
        } else if (event.getResponse().getClass() == PathsResult.class
                   && pendingPathObject != null) {
            PathsResult result = (PathsResult)event.getResponse();
            // The recursive flag shows the timeout warning and the enabled flag shows the
            // out-of-memory message. Both dialogs are shown on the event thread, and this thread
            // waits until they close.
            if (result.getRecursive()) {
                try {
                    EventQueue.invokeAndWait(new TimeoutNotifier(this));
                } catch (InterruptedException e5) {
                    e5.printStackTrace();
                } catch (InvocationTargetException e5) {
                    e5.printStackTrace();
                }

            } else if (result.getEnabled()) {
                    try {
                        EventQueue.invokeAndWait(new ProgressDismisser(this));
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (InvocationTargetException ex) {
                        ex.printStackTrace();
                    }
            }
            synchronized (pathLock) {
                // A path is loaded only when the enabled flag is clear. In every case the pending
                // target is cleared and computePath is released.
                if (!result.getEnabled()) {
                    loadInstance(result.getTarget(), pendingPathObject);
                }
                pendingPathObject = null;
                pathLock.notifyAll();
            }
        }
    }


    /**
     * Sends up to two blocking requests one after the other, each gated by one of the subclass
     * flags, with the same start and limit.
     */
    public void requestReferences(HeapItemDump item, int startPos,
                                  int limit) {
        if (isIncomingEnabled()) {
            requestOutgoing(item, startPos, limit);
        }
        if (isOutgoingEnabled()) {
            requestIncoming(item, startPos, limit);
        }
    }


    protected boolean supportsHeapFilter() {
        return false;
    }

    /**
     * The heap filter applies only when the subclass supports it and the throughput view's
     * compact-references setting is on.
     */
    protected boolean useHeapFilter() {
        boolean b = ((FrontendFrame)getSession().getSession()).getSession2()
                .getThroughputView().isCompactReferences();
        return supportsHeapFilter() && b;
    }

    /**
     * Does nothing when the session is not running. The id and target are registered while holding
     * singleLock, and onResponse needs that same lock. So the reply cannot be handled before wait
     * starts and releases the lock, and the calling thread blocks until it is notified.
     */
    public void requestIncoming(HeapItemDump item, int start, int limit) {
        if (!isRequestAllowed()) {
            return;
        }
        view.startWait();
        synchronized (singleLock) {
            pendingObject = item;
            pendingReferences.add(view.getSessionController().requestSingleItemReferencesFiltered(
                    item.getId(), null, useHeapFilter(), start, limit));
            // blocks until onResponse has handled the answer
            try {
                singleLock.wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Requests are sent only while the frame's session control reports running.
     */
    protected final boolean isRequestAllowed() {
        FrontendFrame frame = (FrontendFrame)getSession().getSession();
        return frame.getSessionControl().isRunning();
    }

    public HeapWalkerView getSession() {
        return view.getView().getHeapWalker();
    }

    public void requestOutgoing(HeapItemDump item, int start, int limit) {
        requestFiltered(item, null, start, limit);
    }

    /**
     * Same blocking pattern as requestIncoming, but under batchLock and without a stored target.
     * classNames may be null, as requestOutgoing passes it.
     */
    public void requestFiltered(HeapItemDump item, Set classNames,
                                int start, int limit) {
        if (!isRequestAllowed()) {
            return;
        }
        view.startWait();
        synchronized (batchLock) {
            ProfilingSessionController criteria = view.getSessionController();
            pendingReferences.add(criteria.requestSingleItemReferencesFiltered(
                    item.getId(), classNames, useHeapFilter(), start, limit));
            // blocks until onResponse has handled the answer
            try {
                batchLock.wait();
            } catch (InterruptedException e3) {
                // ignore
            }
        }
    }

    /**
     * Shows the path options first, and stops if the session is not running or the user cancelled.
     * Otherwise it runs the blocking path computation inside a progress dialog on the event
     * thread.
     */
    public void showGcRootPath(final HeapItemDump item) {
        if (!isRequestAllowed() || !runOnEventThread()) {
            return;
        }
        final Runnable task = new ObjectPathTask(this, item);
        SwingUtils.runOnEdt(new WaitDialogTask(this, task));
    }

    /**
     * Runs ResultsInitializer directly when already on the event thread, otherwise waits for it to
     * run there; interruption or failure is only printed. Returns false when the panel is missing
     * or was cancelled.
     */
    private boolean runOnEventThread() {
        Runnable initializer = new ResultsInitializer(this);
        try {
            if (EventQueue.isDispatchThread()) {
                initializer.run();
            } else {
                SwingUtilities.invokeAndWait(initializer);
            }
        } catch (InterruptedException e3) {
            e3.printStackTrace();
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
        }
        return walker != null && !walker.wasCancelled();
    }

    /**
     * Sends the path request with the options panel's settings and blocks on pathLock until
     * onResponse or dispose notifies. Returns false only when interrupted. Requires walker to be
     * set, which runOnEventThread ensures beforehand.
     */
    boolean computePath(HeapItemDump item) {
        synchronized (pathLock) {
            pendingPathObject = item;
            view.getSessionController().requestPathToRoot(Long.valueOf(item.getId()),
                                                 walker.getRootCount(), walker.isUseClassesAsRoots(),
                                                 walker.isIncludeWeakReferences(), useHeapFilter());

            try {
                pathLock.wait();
                return true;
            } catch (InterruptedException e2) {
                return false;
            }
        }
    }
}
