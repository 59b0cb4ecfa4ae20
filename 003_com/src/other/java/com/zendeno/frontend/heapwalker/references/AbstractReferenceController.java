/*
 * Drives a heap-walker reference view. It owns the context-menu actions and turns them on or off
 * from the current list selection. It fetches outgoing references, incoming references and paths
 * to GC roots by sending requests through the snapshot context's command executor. Each fetch
 * holds its own lock object and waits on it until the result callback calls notifyAll, or until
 * release() wakes every waiter. Subclasses decide which directions are shown, the reference cap,
 * and how results are displayed, by implementing the abstract methods. Path searches first show a
 * settings dialog on the event dispatch thread, then run inside a progress dialog.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.ActionCheckBoxMenuItem;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.OptionPanes;
import com.welneria.framework.gui.ProgressDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.limits.Limits;
import com.zendeno.core.heap.AggregatedObject;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.LinkedReference;
import com.zendeno.core.heap.ObjectArray;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.heap.ObjectReference;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.core.protocol.requests.heap.PathToRootRequest;
import com.zendeno.core.protocol.requests.heap.ReferencesRequest;
import com.zendeno.core.protocol.results.PathToRootResult;
import com.zendeno.core.protocol.results.ReferencesResult;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.OutOfMemoryHandler;
import com.zendeno.frontend.StyleResolver;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.ui.heapwalker.ObjectAnnotator;
import com.zendeno.frontend.ui.heapwalker.context.SnapshotContext;
import com.zendeno.frontend.ui.heapwalker.views.selection.SelectionHandler;
import com.zendeno.frontend.heapwalker.outgoing.ReferenceListener;
import com.zendeno.frontend.heapwalker.references.actions.ReferencesMenuAction;
import com.zendeno.frontend.heapwalker.references.actions.IncomingReferencesAction;
import com.zendeno.frontend.heapwalker.references.actions.CollectionSizeAction;
import com.zendeno.frontend.heapwalker.references.actions.ShowObjectIdsAction;
import com.zendeno.frontend.heapwalker.references.actions.MultiSelectAction;
import com.zendeno.frontend.heapwalker.references.actions.SelectedObjectsAction;
import com.zendeno.frontend.heapwalker.references.actions.CollectionAction;
import com.zendeno.frontend.heapwalker.references.actions.LoadedInstancesAction;
import com.zendeno.frontend.heapwalker.references.actions.CollectionItemsAction;
import com.zendeno.frontend.heapwalker.references.actions.ReferenceInfoAction;
import com.zendeno.frontend.heapwalker.references.actions.ClassAction;
import com.zendeno.frontend.heapwalker.references.actions.ObjectAction;
import com.zendeno.frontend.heapwalker.references.actions.InstancesAction;
import com.zendeno.frontend.heapwalker.references.actions.GcPathAction;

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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Abstract base for reference views; isActive is the part of ReferenceListener answered here, and
 * every display step is delegated to the abstract show methods.
 */
public abstract class AbstractReferenceController implements ReferenceListener {
    private SnapshotContext context;
    private PathToRootDialog pathDialog;
    /**
     * Monitor for one incoming fetch: showIncoming waits on it, and the result callback and
     * release() notify it.
     */
    private final Object incomingLock = new Object();
    /**
     * Monitor for one outgoing fetch, used the same way as incomingLock; it is protected, so
     * subclasses can synchronize on the same object.
     */
    protected final Object outgoingLock = new Object();
    /**
     * Monitor for one path-to-root search, waited on in findPathToRoot and notified by its
     * callback or by release().
     */
    private final Object pathLock = new Object();
    /**
     * Object whose incoming references are pending; showIncoming sets it and the callback clears
     * it after display, and the callback does nothing while it is null.
     */
    private HeapObject currentObject;
    /**
     * Written by the path callback under pathLock and read by findPathToRoot once its wait ends.
     */
    private boolean pathFound;
    private ShowObjectIdsAction showObjectIdsAction;
    private boolean active;
    private SelectionHandler selectionHandler;
    private CollectionItemsAction collectionItemsAction;
    private ReferenceInfoAction referenceInfoAction;
    private ClassAction classAction;
    private ObjectAction objectAction;
    private InstancesAction instancesAction;
    private MultiSelectAction multiSelectAction;
    private CollectionAction collectionAction;
    private ReferencesMenuAction referencesMenuAction;
    private LoadedInstancesAction loadedInstancesAction;
    private IncomingReferencesAction incomingReferencesAction;
    private CollectionSizeAction collectionSizeAction;
    /**
     * Menu items built once in the constructor and placed into a popup by addMenuItems.
     */
    private JMenuItem selectedObjectsMenu, collectionSizeMenu, itemsInCollectionMenu, loadedInstancesMenu, classLoaderMenu, retainedObjectsMenu;
    private SelectedObjectsAction selectedObjectsAction;
    private GcPathAction gcPathAction;

    /**
     * Five of the actions start disabled, and updateActions enables them later from the selection;
     * every action built with this controller shares its state.
     */
    protected AbstractReferenceController(SnapshotContext context, ReferenceAnnotator annotator) {
        this.context = context;
        showObjectIdsAction = new ShowObjectIdsAction(this);
        collectionSizeAction = new CollectionSizeAction(this);
        collectionSizeAction.setEnabled(false);
        collectionAction = new CollectionAction(this);
        collectionAction.setEnabled(false);
        referencesMenuAction = new ReferencesMenuAction(this);
        referencesMenuAction.setEnabled(false);
        loadedInstancesAction = new LoadedInstancesAction(this);
        loadedInstancesAction.setEnabled(false);
        incomingReferencesAction = new IncomingReferencesAction(this);
        incomingReferencesAction.setEnabled(false);
        selectionHandler = new SelectionHandler(this);
        collectionItemsAction = new CollectionItemsAction(this);
        referenceInfoAction = new ReferenceInfoAction(this);
        classAction = new ClassAction(this);
        objectAction = new ObjectAction(this);
        instancesAction = new InstancesAction(this);
        multiSelectAction = new MultiSelectAction(this);

        // Reuses the context's show-selection action, so this menu item is enabled and disabled
        // through that action; the icon is removed so that only text shows.
        selectedObjectsMenu = context.getShowSelectionAction().createMenuItem();
        selectedObjectsMenu.setText(HeapWalkerMessages.getString("selected.objects.menu"));
        selectedObjectsMenu.setIcon(null);

        collectionSizeMenu = collectionSizeAction.createMenuItem();
        // Runs after collectionSizeMenu exists, because updateCollectionMenu sets that item's
        // text; it starts in the mode for selected Class objects.
        updateCollectionMenu(false);

        itemsInCollectionMenu = collectionAction.createMenuItem();
        itemsInCollectionMenu.setText(HeapWalkerMessages.getString("items.in.collection.menu"));
        itemsInCollectionMenu.setIcon(null);

        loadedInstancesMenu = referencesMenuAction.createMenuItem();
        loadedInstancesMenu.setText(HeapWalkerMessages.getString("loaded.instances.menu"));
        loadedInstancesMenu.setIcon(null);

        classLoaderMenu = loadedInstancesAction.createMenuItem();
        classLoaderMenu.setText(HeapWalkerMessages.getString("selected.class.loader.menu"));
        classLoaderMenu.setIcon(null);

        retainedObjectsMenu = incomingReferencesAction.createMenuItem();
        retainedObjectsMenu.setText(HeapWalkerMessages.getString("retained.objects.menu"));
        retainedObjectsMenu.setIcon(null);

        // These two actions are built from the context and annotator rather than this controller;
        // the getters below return them only as plain Actions.
        selectedObjectsAction = new SelectedObjectsAction(context, annotator);
        gcPathAction = new GcPathAction(context, annotator);
    }

    public abstract List<ViewElement> getViewElements();

    public abstract ReferenceModel createModel();

    public abstract void setLoading(boolean loading);

    protected abstract boolean showsOutgoing();

    protected abstract boolean showsIncoming();

    protected abstract boolean isSelectedByDefault();

    protected abstract void processPathDialog(ProgressDialog dlg);

    protected abstract void refreshView();

    protected abstract void showReferences(HeapDump<ObjectReference> heapDump, HeapObject subject);

    protected abstract void showReference(ObjectReference ref, HeapObject subject);

    protected abstract void showReferenceList(Collection<ObjectReference> refs, HeapObject subject);

    /**
     * Cap on references: exceeding it opens the limit dialog, and it is also the spinner's
     * starting value.
     */
    protected abstract int maxReferences();

    /**
     * Receives the limit the user accepted in askReferenceLimit, just before that value is
     * returned.
     */
    protected abstract void setLimit(int limit);

    /**
     * Only object arrays can need a limit here. With a cap of 1000, a 5000-element array opens the
     * dialog, but a 1000-element array returns 0 because the test is strictly greater. A value
     * from the dialog is the chosen limit, or -1 on cancel.
     */
    public int outgoingLimit(HeapObject obj) {
        if (obj.getKind() == ObjectKind.OBJECT_ARRAY && ((ObjectArray) obj).getLength() > maxReferences()) {
            return askReferenceLimit("outgoing");
        } else {
            return 0;
        }
    }

    /**
     * Counts incoming references through the session's reference counter, which needs the
     * annotator's session to be a FrontendSession; the result follows the same rule as
     * outgoingLimit.
     */
    public int incomingLimit(HeapObject obj) {
        FrontendSession s = (FrontendSession) getAnnotator().getSession();
        if (s.getReferenceCounter().countIncoming(obj) > maxReferences()) {
            return askReferenceLimit("incoming");
        } else {
            return 0;
        }
    }

    /**
     * Builds a panel that reads "Only the first [spinner] <dir> references will be shown". The
     * spinner runs from 0 to Limits.MAX_VALUE in steps of 100 and starts at maxReferences().
     */
    private int askReferenceLimit(String dir) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(maxReferences()), Integer.valueOf(0), Limits.MAX_VALUE, Integer.valueOf(100)));
        JPanel panel = new JPanel(new MigLayout("insets 10 0 5 0", "[]", "[]para[]"));
        panel.add(SwingLafUtils.createLabel("Only the first "), "split");
        panel.add(spinner);
        panel.add(SwingLafUtils.createLabel(dir + " references will be shown."));
        panel.add(SwingLafUtils.createLabel("Do you want to proceed?"), "newline, spanx");
        // Asks with PROCEED and CANCEL options; the message names both the cap and the direction,
        // such as "incoming".
        DialogOption opt = (DialogOption) OptionPanes.selectOption(context,
                new Object[]{"<html>There are more than <b>" + maxReferences() + "</b> " + dir + " references. Showing large numbers of references<br>can take a while and make the displayed data hard to navigate.",
                        panel
                }, "ZendeNo", 0, 3, null, DialogOption.PROCEED, DialogOption.CANCEL, false);
        // On acceptance the spinner's value, possibly 0, goes to setLimit and is returned;
        // otherwise -1 is returned and setLimit is not called.
        if (opt.isAccepted()) {
            int limit = (Integer) SwingLafUtils.getSpinnerValue(spinner);
            setLimit(limit);
            return limit;
        } else {
            return -1;
        }
    }

    /**
     * Empty here; a subclass can override it.
     */
    public void reset() {

    }

    public SelectionHandler getSelectionHandler() {
        return selectionHandler;
    }

    public CollectionItemsAction getCollectionItemsAction() {
        return collectionItemsAction;
    }

    public ReferenceInfoAction getReferenceInfoAction() {
        return referenceInfoAction;
    }

    public ClassAction getClassAction() {
        return classAction;
    }

    public ObjectAction getObjectAction() {
        return objectAction;
    }

    public InstancesAction getInstancesAction() {
        return instancesAction;
    }

    public MultiSelectAction getMultiSelectAction() {
        return multiSelectAction;
    }

    public CollectionAction getCollectionAction() {
        return collectionAction;
    }

    public ReferencesMenuAction getReferencesMenuAction() {
        return referencesMenuAction;
    }

    public LoadedInstancesAction getLoadedInstancesAction() {
        return loadedInstancesAction;
    }

    public IncomingReferencesAction getIncomingReferencesAction() {
        return incomingReferencesAction;
    }

    public CollectionSizeAction getCollectionSizeAction() {
        return collectionSizeAction;
    }

    public Action getSelectedObjectsAction() {
        return selectedObjectsAction;
    }

    public Action getGcPathAction() {
        return gcPathAction;
    }

    public ShowObjectIdsAction getShowObjectIdsAction() {
        return showObjectIdsAction;
    }

    /**
     * Fixed order: selected objects and collection size, then a separator, then the four
     * collection, instance and class-loader items.
     */
    public void addMenuItems(JPopupMenu m) {
        m.add(selectedObjectsMenu);
        m.add(collectionSizeMenu);
        m.addSeparator();
        m.add(itemsInCollectionMenu);
        m.add(loadedInstancesMenu);
        m.add(classLoaderMenu);
        m.add(retainedObjectsMenu);
    }

    /**
     * Setting the model to the action's own model makes every such menu item, updateState and
     * resetSelection share one selected state.
     */
    public JCheckBoxMenuItem createShowIdsMenuItem() {
        JCheckBoxMenuItem mi = new ActionCheckBoxMenuItem(showObjectIdsAction);
        mi.setModel(showObjectIdsAction.getModel());
        return mi;
    }

    public void setActive(boolean active) {
        if (active != this.active) {
            this.active = active;
        }
    }

    /**
     * Reports the flag set by setActive, updateState or resetSelection.
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Resets the flag to the subclass default and copies it into the show-ids toggle before the
     * view refreshes, so the view reads the new value.
     */
    public void updateState() {
        setActive(isSelectedByDefault());
        showObjectIdsAction.getModel().setSelected(active);
        refreshView();
    }

    public SnapshotContext getSnapshotContext() {
        return context;
    }

    public PathToRootDialog getPathDialog() {
        return pathDialog;
    }

    public void clear() {

    }

    /**
     * Hides the path dialog, then wakes any thread blocked in showOutgoing, showIncoming or
     * findPathToRoot. Each notify is done under its own monitor, so no wait stays blocked once the
     * controller is released.
     */
    public void release() {
        if (pathDialog != null) {
            pathDialog.setDialogVisible(false);
        }

        synchronized (outgoingLock) {
            outgoingLock.notifyAll();
        }

        synchronized (incomingLock) {
            incomingLock.notifyAll();
        }

        synchronized (pathLock) {
            pathLock.notifyAll();
        }
    }

    /**
     * Removes items marked removed from the caller's list in place, so the list must support
     * Iterator.remove. It then derives flags from the remaining items and sets the enabled state
     * and target objects of every action.
     */
    public void updateActions(List<ReferenceListItem> items) {
        boolean classSelected = false, referenceSelected = false, allSelected = false, collectionSelected = false, fieldsSelected = false, instancesSelected = false, instanceIsCollection = false, instanceIsAggregated = false;
        Set<HeapObject> selectedObjects = new HashSet<>();
        Set<HeapObject> pathObjects = new HashSet<>();
        StyleResolver styleResolver = getAnnotator().getStyleResolver();

        for (Iterator<ReferenceListItem> iterator = items.iterator(); iterator.hasNext(); ) {
            ReferenceListItem item = iterator.next();
            // Removed items are dropped before any flag is computed, so they count neither in size
            // checks nor in object sets.
            if (item.isRemoved()) {
                iterator.remove();
                continue;
            }

            HeapObject object = item.getObject();
            ObjectReference ref = item.getReference();

            // Path elements only go into pathObjects; only top-level items, those with no parent,
            // feed selectedObjects and the class and collection flags.
            if (item.isPathElement()) {
                pathObjects.add(object);
            } else if (item.getParentItem() == null) {
                if (object != null) {
                    selectedObjects.add(object);
                }

                collectionSelected |= object != null && object.isClassObject(styleResolver);
                classSelected |= object != null && object.getKind() == ObjectKind.CLASS;
            }

            // Despite its name, allSelected becomes true once any remaining item carries an
            // object. referenceSelected then becomes true too, or it becomes true earlier when an
            // item's reference kind is UNKNOWN.
            allSelected |= object != null;
            referenceSelected |= (allSelected || ref != null && ref.getKind() == ReferenceKind.UNKNOWN);
        }

        // The single-item checks use the list after removals; for example, two items with one
        // removed count as a single selection.
        boolean frameSelected = false, singleSelected = items.size() == 1;
        if (singleSelected) {
            ReferenceListItem item = items.getFirst();
            HeapObject object = item.getObject();
            ObjectReference ref = item.getReference();

            if (item.getParentItem() == null) {
                // Only a top-level item can set these flags. Instances count through the object's
                // kind or through a reference kind that reports an instance reference.
                instancesSelected = object != null && object.getKind() == ObjectKind.INSTANCE || ref != null && ref.getKind().isInstanceReference();
                // A collection is an instance whose class descriptor says collection, or any
                // object array.
                instanceIsCollection = object != null && (object.getKind() == ObjectKind.INSTANCE && object.getClassDescriptor().isCollection() || object.getKind() == ObjectKind.OBJECT_ARRAY);
                fieldsSelected = object != null && object.getKind() == ObjectKind.INSTANCE && object.getClassDescriptor().isClassLoader();
                if (fieldsSelected) {
                    // Set only for class-loader instances that are AggregatedObjects whose id is
                    // not -1.
                    instanceIsAggregated = object instanceof AggregatedObject && object.getId() != -1L;
                }
            }

            // A frame counts only when no reference is selected, the annotator supports stack
            // frames, the frame id is non-zero and the kind is JNI_LOCAL or JAVA_FRAME; that frame
            // id then goes to the selection handler.
            if (!referenceSelected && getAnnotator().supportsStackFrames() && ref != null && ref.getFrameId() != 0L) {
                if (ref.getKind() == ReferenceKind.JNI_LOCAL || ref.getKind() == ReferenceKind.JAVA_FRAME) {
                    frameSelected = true;
                    selectionHandler.setFrameId(ref.getFrameId());
                }
            }
        }

        context.updateViewState(context.getView().getViewState());

        context.getShowSelectionAction().setEnabled(referenceSelected || frameSelected);
        // A Class object in the selection takes precedence and gives the selected-Class-objects
        // mode. Otherwise a CLASS-kind object gives the instances-of-Class mode when
        // isClassObjectAllowed permits; if neither applies, the action is disabled and the menu
        // text is left as it was.
        if (collectionSelected) {
            collectionSizeAction.setEnabled(true);
            updateCollectionMenu(false);
        } else if (classSelected && isClassObjectAllowed()) {
            collectionSizeAction.setEnabled(true);
            updateCollectionMenu(true);
        } else {
            collectionSizeAction.setEnabled(false);
        }
        incomingReferencesAction.setEnabled(referenceSelected && getAnnotator().supportsRetainedObjects());
        context.setObjectActionsEnabled(referenceSelected || frameSelected);
        boolean multi = items.size() > 1;
        // These two actions need an instance or instance reference and at most one item.
        selectedObjectsAction.setEnabled(instancesSelected && !multi);
        gcPathAction.setEnabled(instancesSelected && !multi);

        collectionAction.setEnabled(instanceIsCollection);
        referencesMenuAction.setEnabled(fieldsSelected);
        loadedInstancesAction.setEnabled(instanceIsAggregated);

        // Object targets change only when some item has an object. In the single-item case that
        // one item must carry it, so getObject is not null there; with several items the
        // per-object actions keep their previous object.
        if (allSelected) {
            if (singleSelected) {
                HeapObject object = items.getFirst().getObject();
                ClassDescriptor2 descriptor = object.getClassDescriptor();
                classAction.setObject(object);
                classAction.setClassObjectAvailable(descriptor != null && descriptor.hasClassObject());
                objectAction.setObject(object);
                instancesAction.setObject(object);
            }
            collectionItemsAction.setObjects(selectedObjects);
            referenceInfoAction.setObjects(selectedObjects);
            multiSelectAction.setObjects(selectedObjects, pathObjects);
            selectionHandler.setObjects(selectedObjects, pathObjects);
        }
    }

    /**
     * true switches the collection-size action to instances-of-Class mode with matching text;
     * false targets the selected Class objects themselves.
     */
    private void updateCollectionMenu(boolean hasClassObjects) {
        collectionSizeAction.setClassInstancesMode(hasClassObjects);
        collectionSizeMenu.setText(hasClassObjects ? HeapWalkerMessages.getString("instances.of.java.lang.class.objects.menu") : HeapWalkerMessages.getString("selected.java.lang.class.objects.menu"));
    }

    /**
     * Hook that can stop CLASS-kind selections from enabling the collection-size action; the
     * default allows them.
     */
    protected boolean isClassObjectAllowed() {
        return true;
    }

    /**
     * Sets the field directly, bypassing setActive, and mirrors it into the show-ids toggle
     * without refreshing the view.
     */
    public void resetSelection() {
        active = isSelectedByDefault();
        showObjectIdsAction.getModel().setSelected(active);
    }

    /**
     * Each reference is cast to LinkedReference, so results must hold only that type, and its
     * linked object is passed as the subject.
     */
    protected void showResult(ReferencesResult result) {
        for (ObjectReference r : result.getReferences()) {
            showReference(r, ((LinkedReference) r).getObject());
        }
    }

    /**
     * Outgoing runs first when shown; since each fetch blocks until its callback finishes,
     * incoming starts only after outgoing references are displayed.
     */
    public void showReferences(HeapObject obj, int pageIndex, int pageSize) {
        if (showsOutgoing()) {
            showOutgoing(obj, pageIndex, pageSize);
        }
        if (showsIncoming()) {
            showIncoming(obj, pageIndex, pageSize);
        }
    }

    /**
     * Hook that lets a subclass offer the dump-reference-data option; with the default false,
     * isDumpOptionEnabled is always false.
     */
    protected boolean supportsDumpOption() {
        return false;
    }

    protected boolean isDumpOptionEnabled() {
        boolean dumpReferenceData = ConfigManager.getInstance().getSettings().getHeapWalkerSettings().isDumpReferenceData();
        return supportsDumpOption() && dumpReferenceData;
    }

    /**
     * Returns at once when no heap dump is available; otherwise it marks the context busy, and the
     * callback clears that mark.
     */
    public void showIncoming(HeapObject obj, int pageIndex, int pageSize) {
        if (!isDumpAvailable()) {
            return;
        }

        context.startBusy();
        synchronized (incomingLock) {
            currentObject = obj;
            // The null argument leaves the field set unrestricted; the page index and size pass
            // through unchanged.
            ReferencesRequest req = new ReferencesRequest(obj.getId(), isDumpOptionEnabled(), null, pageIndex, pageSize);
            context.getCommandExecutor().execute(com.zendeno.core.protocol.CommandType.HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES, req, ReferencesResult.class, result -> {
                // Runs on the executor's callback thread and takes incomingLock again, which works
                // only because the waiting thread releases that monitor in wait().
                if (currentObject != null) {
                    synchronized (incomingLock) {
                        if (result.hasError()) {
                            getAnnotator().showError(result, HeapWalkerMessages.getString("incoming.references.error.alert"));
                        }
                        // Displays the result against the object stored when the request was made,
                        // even after an error alert.
                        showReferenceList(result.getReferences(), currentObject);
                        currentObject = null;
                        context.stopBusy();
                        incomingLock.notifyAll();
                    }
                }
            });
            // Block until the callback has delivered the result or release() wakes us up
            try {
                // wait() releases incomingLock so the callback can enter. It returns after the
                // callback's notifyAll or release(), and an interrupt also ends the wait and the
                // method.
                incomingLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Checked before every fetch and path search, so no request is sent without a loaded dump.
     */
    protected final boolean isDumpAvailable() {
        FrontendSession s = (FrontendSession) getAnnotator().getSession();
        return s.getHeapDumpState().isAvailable();
    }

    /**
     * Looked up through the context's view on each call, not cached.
     */
    public ObjectAnnotator getAnnotator() {
        return context.getView().getAnnotator();
    }

    /**
     * Passes a null field set, so the request is not narrowed to particular fields.
     */
    public void showOutgoing(HeapObject object, int pageIndex, int pageSize) {
        showOutgoing(object, null, pageIndex, pageSize);
    }

    /**
     * Uses the same lock, wait and notify protocol as showIncoming but keeps no current object.
     * After any error alert the result is still displayed through showResult.
     */
    public void showOutgoing(HeapObject obj, Set<Long> fields, int pageIndex, int pageSize) {
        if (!isDumpAvailable()) {
            return;
        }

        context.startBusy();
        synchronized (outgoingLock) {
            ReferencesRequest req = new ReferencesRequest(obj.getId(), isDumpOptionEnabled(), fields, pageIndex, pageSize);
            context.getCommandExecutor().execute(com.zendeno.core.protocol.CommandType.HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES, req, ReferencesResult.class, result -> {
                synchronized (outgoingLock) {
                    if (result.hasError()) {
                        getAnnotator().showError(result, HeapWalkerMessages.getString("outgoing.references.error.alert"));
                    }
                    showResult(result);
                    context.stopBusy();
                    outgoingLock.notifyAll();
                }
            });
            // Block until the callback has delivered the result or release() wakes us up
            try {
                outgoingLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runnable handed to the progress dialog; found stays false until run finishes, and
     * showNotFoundMessage reads it after the dialog closes.
     */
    private class PathToRootTask implements Runnable {
        private HeapObject object;
        private boolean found;
        private ProgressDialog dialog;

        public PathToRootTask(HeapObject object) {
            this.object = object;
        }

        @Override
        public void run() {
            // Blocks in findPathToRoot; the dialog passed to processPathDialog is the one set by
            // setDialog.
            found = findPathToRoot(object);
            if (found) {
                processPathDialog(dialog);
            }
        }

        public void showNotFoundMessage() {
            if (!found) {
                // Shown whenever found is false; a search with an error or out-of-memory result
                // sets found true and so shows no message here.
                DialogUtil.showMessage(getAnnotator().getFrame(), HeapWalkerMessages.getString("no.path.to.root.found.alert"), HeapWalkerMessages.getText("no.path.to.root.found.message", "No path to a GC root was found. The selected object is not strongly referenced."), 2);
            }
        }

        public void setDialog(ProgressDialog dlg) {
            dialog = dlg;
        }
    }

    /**
     * Needs an available dump and a settings dialog that was not canceled. The progress dialog is
     * then built on the event dispatch thread, with setDialog called before setVisible so that
     * run() can pass it to processPathDialog.
     */
    public void showPathToRoot(HeapObject object) {
        if (!isDumpAvailable() || !initPathDialog()) {
            return;
        }

        PathToRootTask task = new PathToRootTask(object);
        SwingLafUtils.invokeLater(() -> {
            ProgressDialog dlg = new ProgressDialog(getAnnotator().getFrame(), HeapWalkerMessages.getString("please.wait.title"), false,
                    HeapWalkerMessages.getString("calculating.path.to.gc.roots.label"), null, true, null, task);
            task.setDialog(dlg);
            dlg.setVisible(true);
            // When setVisible returns, the dialog is disposed, a cancel is forwarded to the
            // annotator, and then the not-found check runs.
            dlg.dispose();

            if (dlg.isCanceled()) {
                getAnnotator().cancelRequest();
            }
            task.showNotFoundMessage();
        });
    }

    /**
     * Creates the settings dialog once and reuses it for later searches, showing it each time. The
     * result is true only when the dialog exists and was not canceled.
     */
    private boolean initPathDialog() {
        Runnable createDialog = () -> {
            if (pathDialog == null) {
                pathDialog = new PathToRootDialog(getAnnotator());
            }
            pathDialog.setDialogVisible(true);
        };
        // invokeAndWait throws when it is called on the event dispatch thread, so on that thread
        // the dialog code runs directly.
        try {
            // Only use invokeAndWait when not already on the event dispatch thread
            if (EventQueue.isDispatchThread())
                createDialog.run();
            else SwingUtilities.invokeAndWait(createDialog);

        } catch (InterruptedException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return pathDialog != null && !pathDialog.isCanceled();
    }

    /**
     * Reads the search limit and filters from pathDialog, so initPathDialog must have created it
     * first; the calling thread blocks until the callback or release().
     */
    private boolean findPathToRoot(HeapObject object) {
        synchronized (pathLock) {
            PathToRootRequest req = new PathToRootRequest(object.getId(), pathDialog.getSearchLimit(),
                    pathDialog.getRootFilter(), pathDialog.getReferenceFilter(), isDumpOptionEnabled());
            context.getCommandExecutor().execute(com.zendeno.core.protocol.CommandType.HEAP_DUMP_PATH_TO_ROOT, req, PathToRootResult.class, result -> {
                // Out-of-memory is handled synchronously on the event dispatch thread; other
                // errors show an alert, and both cases then finish in the block below.
                if (result.isOutOfMemory()) {
                    try {
                        EventQueue.invokeAndWait(() -> OutOfMemoryHandler.handle(false));
                    } catch (InterruptedException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } else if (result.hasError()) {
                    getAnnotator().showError(result, HeapWalkerMessages.getString("path.to.gc.root.error.alert"));
                }
                synchronized (pathLock) {
                    // An empty path sets pathFound false, which leads to the not-found message. An
                    // error or out-of-memory result sets it true so that no extra message appears.
                    if (!result.isOutOfMemory() && !result.hasError()) {
                        pathFound = result.getPath().size() > 0;
                        // Hands the path to the subclass's HeapDump overload with the searched
                        // object as subject.
                        showReferences(result.getPath(), object);
                    } else {
                        pathFound = true;
                    }
                    pathLock.notifyAll();
                }
            });
            // Block until the callback has delivered the result or release() wakes us up
            try {
                pathLock.wait();
            } catch (InterruptedException e) {
            }
        }
        // Read after the wait; when release() or an interrupt ended it before the callback, the
        // value is the one left by the previous search.
        return pathFound;
    }

    /**
     * Filter that accepts any count, never stops at an index, and reports itself as unrestricted.
     */
    private static class UnlimitedReferenceFilter implements ReferenceFilter {
        @Override
        public boolean allowsCount(int count) {
            return true;
        }

        @Override
        public boolean stopsAt(int index) {
            return false;
        }

        @Override
        public boolean isRestricted() {
            return false;
        }
    }

    /**
     * Returns a new unlimited filter on each call; subclasses may override it to restrict
     * references.
     */
    public ReferenceFilter createFilter() {
        return new UnlimitedReferenceFilter();
    }
}
