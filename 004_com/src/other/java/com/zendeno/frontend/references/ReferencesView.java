package com.zendeno.frontend.references;

import static com.zendeno.frontend.FrontendMessages.getMessage;
import static com.zendeno.frontend.FrontendMessages.getText;

import com.welneria.framework.gui.DialogChoice;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.IconMenuItem;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.OptionDialogs;
import com.welneria.framework.gui.ProgressDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ReferenceLimits;
import com.zendeno.core.config.listeners.ResponseEvent;
import com.zendeno.core.config.listeners.ResponseListener;
import com.zendeno.core.config.responses.GcRootPathResponse;
import com.zendeno.core.config.responses.HeapReferenceResponse;
import com.zendeno.core.config.responses.ReferencesResponse;
import com.zendeno.core.config.responses.Response;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.ClassDescriptor2;
import com.zendeno.core.events.HeapDataSource;
import com.zendeno.core.events.HeapInstance;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.HeapObjectSource;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.events.ReferencePath;
import com.zendeno.core.events.ReferenceWithHolder;
import com.zendeno.core.util.collections.maps.LongKeyMap;
import com.zendeno.frontend.BusyIndicator;
import com.zendeno.frontend.FrontendDialogs;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.context.ViewContext;
import com.zendeno.frontend.views.heapwalker.objects.actions.RefreshAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.ClassLoaderAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.ClassObjectsAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.CollectionItemsAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.FindPathAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.IncomingAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.LoadedInstancesAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.ModeAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.ModelAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.NavigateAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.OutgoingAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.PathAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.ReferenceAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.RemoveAction;
import com.zendeno.frontend.views.heapwalker.objects.references.actions.RetainedObjectsAction;
import com.zendeno.frontend.heapwalker.outgoing.ChildDataModel;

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

/**
 * The heap reference view has multiple modes, which are implemented through subclasses.
 */
public abstract class ReferencesView implements ResponseListener, ChildDataModel {
    private ViewContext guiController;

    /**
     * Request ids of outgoing and incoming reference requests still awaiting a response. A
     * response whose id is not in this set is ignored, so stray responses after releaseLocks or
     * from another view do not add nodes or wake a waiter.
     */
    private Set<Integer> pendingRequests = new HashSet<>();

    /**
     * This lock is used until references from an outgoing request are distributed among all instances.
     */
    protected final Object outgoingLock = new Object();

    /**
     * Guards pendingIncomingObject and wakes the thread blocked in requestIncomingReferences once
     * the incoming response has been added.
     */
    private final Object incomingLock = new Object();
    /**
     * Guards pendingPathObject and pathFound between fetchGcRootPath and the GC root path
     * response.
     */
    private final Object pathLock = new Object();

    /**
     * Set under pathLock before notifyAll. Canceled or failed searches count as found so that no
     * "no path" warning follows them.
     */
    private boolean pathFound;
    /**
     * Instance whose incoming references are awaited. It is non-null only between the request and
     * its response, and profilingDataAvailable drops incoming responses while it is null.
     */
    private HeapItem pendingIncomingObject;

    private boolean active;
    private GcRootSearchDialog gcRootFinder;

    private ModeAction modeAction;

    private RefreshAction refreshAction;

    private OutgoingAction outgoingAction;
    private IncomingAction incomingAction;
    private ModelAction modelAction;
    private ReferenceAction referenceAction;
    private PathAction pathAction;
    private RemoveAction removeAction;
    private CollectionItemsAction outgoingRefAction;
    private LoadedInstancesAction incomingRefAction;
    private ClassLoaderAction selectionAction;
    private RetainedObjectsAction dominatingAction;
    private ClassObjectsAction groupAction;

    private JMenuItem selectedObjectsItem;
    private JMenuItem classObjectsItem;
    private JMenuItem itemsInCollectionItem;
    private JMenuItem loadedInstancesItem;
    private JMenuItem classLoaderItem;
    private JMenuItem retainedObjectsItem;
    /**
     * Instance whose GC root path is awaited. Path responses are ignored while this is null.
     */
    private HeapItem pendingPathObject;

    private NavigateAction navigateAction;
    private FindPathAction findPathAction;

    /**
     * Registers this view for reference responses and creates its actions and menu items.
     */
    protected ReferencesView(ViewContext guiController, ReferenceInfoProvider referenceProvider) {
        this.guiController = guiController;
        ProfilingSession session = guiController.getSession();
        // The view listens for all three response types, and profilingDataAvailable dispatches on
        // the exact response class.
        session.addResponseListener(HeapReferenceResponse.class, this);
        session.addResponseListener(ReferencesResponse.class, this);
        session.addResponseListener(GcRootPathResponse.class, this);

        modeAction = new ModeAction(this);

        groupAction = new ClassObjectsAction(this);
        // Selection-dependent actions start disabled until updateSelection enables them.
        groupAction.setEnabled(false);

        outgoingRefAction = new CollectionItemsAction(this);
        outgoingRefAction.setEnabled(false);

        incomingRefAction = new LoadedInstancesAction(this);
        incomingRefAction.setEnabled(false);

        selectionAction = new ClassLoaderAction(this);
        selectionAction.setEnabled(false);

        dominatingAction = new RetainedObjectsAction(this);
        dominatingAction.setEnabled(false);

        refreshAction = new RefreshAction(this);

        outgoingAction = new OutgoingAction(this);
        incomingAction = new IncomingAction(this);
        modelAction = new ModelAction(this);
        referenceAction = new ReferenceAction(this);
        pathAction = new PathAction(this);
        removeAction = new RemoveAction(this);

        selectedObjectsItem = guiController.getSelectedObjectsAction().createMenuItem();
        selectedObjectsItem.setText(getMessage("selected.objects.menu"));
        // Icons are cleared so these popup entries show text only.
        selectedObjectsItem.setIcon(null);
        classObjectsItem = groupAction.createMenuItem();
        // This sets the initial label of classObjectsItem, so it must come after that item is
        // created.
        setGroupedClasses(false);
        itemsInCollectionItem = outgoingRefAction.createMenuItem();
        itemsInCollectionItem.setText(getMessage("items.in.collection.menu"));
        itemsInCollectionItem.setIcon(null);
        loadedInstancesItem = incomingRefAction.createMenuItem();
        loadedInstancesItem.setText(getMessage("loaded.instances.menu"));
        loadedInstancesItem.setIcon(null);
        classLoaderItem = selectionAction.createMenuItem();
        classLoaderItem.setText(getMessage("selected.class.loader.menu"));
        classLoaderItem.setIcon(null);
        retainedObjectsItem = dominatingAction.createMenuItem();
        retainedObjectsItem.setText(getMessage("retained.objects.menu"));
        retainedObjectsItem.setIcon(null);

        navigateAction = new NavigateAction(guiController, referenceProvider);
        findPathAction = new FindPathAction(guiController, referenceProvider);
    }

    /**
     * Returns a list of subviews
     *
     * @return list of subviews
     */
    public abstract List<ReferencesSubView> getSubViews();

    /**
     * Returns the view type
     *
     * @return view type
     */
    public abstract ViewType getViewType();

    /**
     * Sets the expansion state of the reference nodes.
     *
     * @param value new expansion state
     */
    public abstract void setExpanded(boolean value);

    /**
     * Returns whether outgoing references should be calculated for the instances of the current set.
     *
     * @return <code>true</code> if outgoing references should be calculated
     */
    protected abstract boolean isOutgoingEnabled();

    /**
     * Returns whether incoming references should be calculated for the instances of the current set.
     *
     * @return <code>true</code> if incoming references should be calculated
     */
    protected abstract boolean isIncomingEnabled();

    /**
     * Returns whether this view should be active by default
     *
     * @return <code>true</code> if the view should be active by default
     */
    protected abstract boolean isDefaultActive();

    /**
     * Called with the progress dialog after a path to the GC roots was found.
     *
     * @param dialog dialog that displays the path calculation
     */
    protected abstract void setProgressDialog(ProgressDialog dialog);

    /**
     * Update contents of references view
     */
    protected abstract void refreshView();

    /**
     * Adds the reference tree of a path to the GC roots below the given instance.
     *
     * @param referenceRoot topmost node in a reference tree
     * @param item instance on which this request was performed
     */
    protected abstract void addReferences(ClassDescriptor2<ReferencePath> referenceRoot, HeapItem item);

    /**
     * Adds a single reference below the given instance.
     *
     * @param referencePath reference path
     * @param item instance on which this request was performed
     */
    protected abstract void addReference(ReferencePath referencePath, HeapItem item);

    /**
     * Add all reference paths that should be displayed below the tree node denoted by the item instance.
     *
     * @param referencePaths reference paths to add
     * @param item instance for which the references were obtained
     */
    protected abstract void addReferences(Collection<ReferencePath> referencePaths, HeapItem item);

    /**
     * Returns the current limit on references to display
     *
     * @return limit on references to display
     */
    protected abstract int getReferenceLimit();

    /**
     * Callback if the user has changed the limit of references to be shown
     *
     * @param referenceLimit new limit
     */
    protected abstract void applyReferenceLimit(int referenceLimit);

    /**
     * Check limit on outgoing references when the user asks for outgoing references
     *
     * @param item instance that should be expanded
     * @return 0 if no confirmation was needed, the new limit if the user proceeded, -1 if the request was canceled
     */
    public int checkOutgoingLimit(HeapItem item) {
        // Only object arrays are checked, and their array length serves as the reference count.
        // For example, with a limit of 100, an array of length 250 asks for confirmation.
        if (item.getType() == ItemType.OBJECT_ARRAY && ((HeapInstance)item).getArrayLength() > getReferenceLimit()) {
            return confirmLimit("outgoing");
        }
        return 0;
    }

    /**
     * Check limit on incoming references when the user asks for incoming references
     *
     * @param item instance that should be expanded
     * @return 0 if no confirmation was needed, the new limit if the user proceeded, -1 if the request was canceled
     */
    public int checkIncomingLimit(HeapItem item) {
        if (item.getReferrerCount() > getReferenceLimit()) {
            return confirmLimit("incoming");
        }
        return 0;
    }

    /**
     * Shows a proceed/cancel dialog with a spinner that starts at the current limit. The spinner
     * ranges from 0 to ReferenceLimits.MAXIMUM in steps of 100. On proceed, the committed spinner
     * value is applied and returned; on cancel, -1 is returned. A chosen limit of 0 is returned as
     * 0, which callers cannot tell apart from "no confirmation needed".
     */
    private int confirmLimit(String offendingDirection) {
        SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel(Integer.valueOf(getReferenceLimit()), Integer.valueOf(0), ReferenceLimits.MAXIMUM, Integer.valueOf(100));
        final JSpinner spinner = new JSpinner(spinnerNumberModel);
        JPanel panel = new JPanel(new MigLayout("insets 10 0 5 0", "[]", "[]para[]"));
        panel.add(GuiUtils.createLabel("Only the first "), "split");
        panel.add(spinner);
        panel.add(GuiUtils.createLabel(offendingDirection + " references will be shown."));
        panel.add(GuiUtils.createLabel("Do you want to proceed?"), "newline, spanx");
        DialogChoice code = (DialogChoice)OptionDialogs.selectOption(guiController,
            new Object[] {"<html>There are more than <b>" + getReferenceLimit() + "</b> " + offendingDirection + " references. Showing large numbers of references<br>can take a while and make the displayed data hard to navigate.", panel},
            "ZendeNo",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            DialogChoice.PROCEED,
            DialogChoice.CANCEL,
            false);
        boolean okPressed = code.isPositive();
        if (okPressed) {
            // The spinner is committed first so that a value typed but not yet committed is used.
            int limit = (Integer)GuiUtils.commitSpinner(spinner);
            applyReferenceLimit(limit);
            return limit;
        }
        return -1;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onRemoved() {}

    /**
     * @return refresh action
     */
    public Action getRefreshAction() {
        return refreshAction;
    }

    /**
     * @return action for outgoing references of the selected instances
     */
    public OutgoingAction getOutgoingAction() {
        return outgoingAction;
    }

    /**
     * @return action for incoming references of the selected instances
     */
    public IncomingAction getIncomingAction() {
        return incomingAction;
    }

    /**
     * @return action for the single selected node
     */
    public ModelAction getModelAction() {
        return modelAction;
    }

    /**
     * @return reference action for the single selected node
     */
    public ReferenceAction getReferenceAction() {
        return referenceAction;
    }

    /**
     * @return path action for the single selected node
     */
    public PathAction getPathAction() {
        return pathAction;
    }

    /**
     * @return action to remove the selected nodes
     */
    public RemoveAction getRemoveAction() {
        return removeAction;
    }

    /**
     * @return action for the items in a selected collection
     */
    public CollectionItemsAction getOutgoingRefAction() {
        return outgoingRefAction;
    }

    /**
     * @return action for the instances loaded by a selected class loader
     */
    public LoadedInstancesAction getIncomingRefAction() {
        return incomingRefAction;
    }

    /**
     * @return action for a selected class loader
     */
    public ClassLoaderAction getSelectionAction() {
        return selectionAction;
    }

    /**
     * @return action for the objects retained by the selected instances
     */
    public RetainedObjectsAction getDominatingAction() {
        return dominatingAction;
    }

    /**
     * @return action for java.lang.Class objects
     */
    public ClassObjectsAction getGroupAction() {
        return groupAction;
    }

    /**
     * Returns the navigation action
     */
    public Action getNavigateAction() {
        return navigateAction;
    }

    /**
     * Returns the find path action
     */
    public Action getFindPathAction() {
        return findPathAction;
    }

    /**
     * @return action that toggles the view mode
     */
    public ModeAction getModeMenuItem() {
        return modeAction;
    }

    /**
     * @param popupMenu popup menu to append common items to
     */
    public void addPopupItems(JPopupMenu popupMenu) {
        popupMenu.add(selectedObjectsItem);
        popupMenu.add(classObjectsItem);
        popupMenu.addSeparator();
        popupMenu.add(itemsInCollectionItem);
        popupMenu.add(loadedInstancesItem);
        popupMenu.add(classLoaderItem);
        popupMenu.add(retainedObjectsItem);
    }

    /**
     * Creates a check box menu item for the mode action.
     *
     * @return view toggle menu
     */
    public JCheckBoxMenuItem createModeMenuItem() {
        JCheckBoxMenuItem menuItem = new IconMenuItem(modeAction);
        menuItem.setModel(modeAction.getButtonModel());
        return menuItem;
    }

    /**
     * Sets the activity state.
     *
     * @param active new activity state
     */
    public void setActive(boolean active) {
        // The guard only skips redundant assignments, and no listener is notified.
        if (active != this.active) {
            this.active = active;
        }
    }

    /**
     * Returns whether the view is active.
     *
     * @return <code>true</code> if the view is active
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Resets the activity state to the default, updates the mode toggle and refreshes the view.
     */
    public void refreshModeState() {
        setActive(isDefaultActive());
        modeAction.getButtonModel().setSelected(active);
        refreshView();
    }

    /**
     * Returns the view context of this view.
     */
    public ViewContext getHost() {
        return guiController;
    }

    /**
     * Returns the dialog for searching paths to GC roots, or <code>null</code> if it has not been created yet.
     */
    public GcRootSearchDialog getGcRootFinder() {
        return gcRootFinder;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onShow() {}

    /**
     * Release all thread locks
     */
    public void releaseLocks() {
        // Hides the search dialog and wakes every thread blocked in a request method, so those
        // threads return without data. Their pending ids stay in pendingRequests.
        if (gcRootFinder != null) {
            gcRootFinder.setShowing(false);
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
     * Update all tree selection dependent actions in this view according to a new heap selection.
     *
     * @param selectedItems current heap selection
     */
    public void updateSelection(List<HeapSelection> selectedItems) {
        // Flags derived from the selection. Only top-level selections, those without a parent
        // selection, feed the class and collection flags, and the single-item flags need exactly
        // one remaining selection.
        boolean nonNull = false;
        boolean enableEntry = false;
        boolean containsClasses = false;
        boolean selectionAvailable = false;
        boolean unambiguous = false;
        boolean collection = false;
        boolean classLoader = false;
        boolean nonreleased = false;
        boolean loaderAvailable = false;

        final Set<HeapItem> collectedInstances = new HashSet<HeapItem>();
        Set<HeapItem> nullInstances = new HashSet<HeapItem>();

        LongKeyMap idMap = this.getMainModel().getSnapshot().getClassIdMap();

        Iterator<HeapSelection> i = selectedItems.iterator();
        while (i.hasNext()) {
            HeapSelection selection = i.next();

            // Excluded selections are removed from the caller's list in place, so the size checks
            // below count only the remaining ones. The list must therefore be modifiable.
            if (selection.isExcluded()) {
                i.remove();
                continue;
            }

            HeapItem item = selection.getItem();
            ReferencePath referencePath = selection.getReferencePath();

            if (selection.isNullReference()) {
                nullInstances.add(item);
            }
            else if (selection.getParentSelection() == null) {
                if (item != null) {
                    collectedInstances.add(item);
                }
                collection |= item != null && item.isClassObject(idMap);
                containsClasses |= item != null && item.getType() == ItemType.CLASS;
            }

            nonNull |= item != null;
            // Once nonNull is true, enableEntry stays true. Otherwise it is set only by a null
            // item whose reference source is UNKNOWN.
            enableEntry |= nonNull || referencePath != null && referencePath.getSource() == HeapObjectSource.UNKNOWN;
        }

        nonreleased = selectedItems.size() == 1;
        if (nonreleased) {
            HeapSelection selection = selectedItems.get(0);

            HeapItem item = selection.getItem();
            ReferencePath referencePath = selection.getReferencePath();

            if (selection.getParentSelection() == null) {
                classLoader = item != null && item.getType() == ItemType.INSTANCE ||
                    referencePath != null && referencePath.getSource().isNavigable();
                unambiguous = item != null && (item.getType() == ItemType.INSTANCE
                    && item.getClassDesc().isCollection() || item.getType() == ItemType.OBJECT_ARRAY);
                selectionAvailable = item != null && item.getType() == ItemType.INSTANCE && item.getClassDesc().isClassLoader();
                if (selectionAvailable) {
                    // A class loader with id -1 gets no loader action.
                    loaderAvailable = item instanceof HeapDataSource && item.getId() != -1L;
                }
            }
        }

        guiController.updateSelectionInfo(guiController.getHost().getSelectionInfo());
        guiController.getSelectedObjectsAction().setEnabled(enableEntry);
        // Collection entries take precedence over class entries. Grouping into instances mode is
        // offered only when path search is allowed.
        if (collection) {
            groupAction.setEnabled(true);
            setGroupedClasses(false);
        } else if (containsClasses && allowsPathSearch()) {
            groupAction.setEnabled(true);
            setGroupedClasses(true);
        } else {
            groupAction.setEnabled(false);
        }
        dominatingAction.setEnabled(enableEntry && getMainModel().isRetainedSizesAvailable());
        guiController.setObjectActionsEnabled(enableEntry);
        boolean nonmodal = selectedItems.size() > 1;
        navigateAction.setEnabled(classLoader && !nonmodal);
        findPathAction.setEnabled(classLoader && !nonmodal);
        outgoingRefAction.setEnabled(unambiguous);
        incomingRefAction.setEnabled(selectionAvailable);
        selectionAction.setEnabled(loaderAvailable);
        // The per-item actions are updated only when some item is non-null. Otherwise they keep
        // their previous items.
        if (nonNull) {
            if (nonreleased) {
                // Single selection with a non-null item somewhere in the loop. Because the list
                // has size 1, that item is this one.
                HeapItem item = selectedItems.get(0).getItem();
                ClassRecord classDesc = item.getClassDesc();
                modelAction.setItem(item);
                modelAction.setInspectable(classDesc != null && classDesc.isInspectable());
                referenceAction.setItem(item);
                pathAction.setItem(item);
            }
            outgoingAction.setItems(collectedInstances);
            incomingAction.setItems(collectedInstances);
            removeAction.setItems(collectedInstances, nullInstances);
            refreshAction.setItems(collectedInstances, nullInstances);
        }
    }

    private void setGroupedClasses(boolean value) {
        groupAction.setInstancesMode(value);
        classObjectsItem.setText(value ? getMessage("instances.of.java.lang.class.objects.menu") : getMessage("selected.java.lang.class.objects.menu"));
    }

    protected boolean allowsPathSearch() {
        return true;
    }

    /**
     * Sets the activity state to the default and updates the mode toggle.
     */
    public void resetModeState() {
        // Unlike refreshModeState, this does not refresh the view.
        active = isDefaultActive();
        modeAction.getButtonModel().setSelected(active);
    }

    @Override
    public void profilingDataAvailable(ResponseEvent responseEvent) {
        Response response = responseEvent.getResponse();
        // An exact class match is used, so subclasses of these responses are not handled.
        if (response.getClass() == ReferencesResponse.class) {
            boolean alert = response.hasError();
            ReferencesResponse referencesResponse = (ReferencesResponse)response;
            if (referencesResponse.isOutgoing()) {
                synchronized (outgoingLock) {
                    // Only responses to this view's own outstanding requests are processed. An
                    // error still adds whatever references arrived and wakes the waiter.
                    if (pendingRequests.remove(responseEvent.getRequestId())) {
                        if (alert) {
                            getMainModel().showResponseError(response, getMessage("outgoing.references.error.alert"));
                        }
                        addResults(referencesResponse);
                        guiController.stopWaiting();
                        outgoingLock.notifyAll();
                    }
                }
            } else if (pendingIncomingObject != null) {
                synchronized (incomingLock) {
                    if (pendingRequests.remove(responseEvent.getRequestId())) {
                        if (alert) {
                            getMainModel().showResponseError(response, getMessage("incoming.references.error.alert"));
                        }
                        addReferences(referencesResponse.getReferences(), pendingIncomingObject);
                        pendingIncomingObject = null;
                        guiController.stopWaiting();
                        incomingLock.notifyAll();
                    }
                }
            }
        } else if (response.getClass() == GcRootPathResponse.class) {
            if (pendingPathObject != null) {
                GcRootPathResponse gcRootPathResponse = (GcRootPathResponse)response;
                if (gcRootPathResponse.isCanceled()) {
                    try {
                        // Clears the busy indicator on the event thread and blocks until it is
                        // done.
                        EventQueue.invokeAndWait(() -> BusyIndicator.setBusy(false));
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } else if (gcRootPathResponse.hasError()) {
                    getMainModel().showResponseError(gcRootPathResponse, getMessage("path.to.gc.root.error.alert"));
                }
                synchronized (pathLock) {
                    if (gcRootPathResponse.isCanceled() || gcRootPathResponse.hasError()) {
                        pathFound = true;
                    } else {
                        // An empty path tree means no path exists, which later triggers the "no
                        // path" warning.
                        pathFound = gcRootPathResponse.getPathTree().getChildCount() > 0;
                        addReferences(gcRootPathResponse.getPathTree(), pendingPathObject);
                    }
                    pendingPathObject = null;
                    pathLock.notifyAll();
                }
            }
        }
    }

    protected void addResults(ReferencesResponse referencesResponse) {
        for (ReferencePath referencePath : referencesResponse.getReferences()) {
            // For outgoing responses, each path is assumed to be a ReferenceWithHolder, and its
            // holder decides where it is attached.
            addReference(referencePath, ((ReferenceWithHolder)referencePath).getHolder());
        }
    }

    /**
     * Request necessary data to populate this view. Outgoing and/or incoming references are requested depending on the subclass.
     *
     * @param item heap instance
     * @param offset offset from which the first reference should be returned
     * @param limit maximum number of references that should be returned
     */
    public void requestReferences(HeapItem item, int offset, int limit) {
        if (isOutgoingEnabled()) {
            requestOutgoingReferences(item, offset, limit);
        }
        if (isIncomingEnabled()) {
            requestIncomingReferences(item, offset, limit);
        }
    }

    /**
     * Override this method to enable or disable path details.
     *
     * @return <code>true</code> if custom paths should be generated
     */
    protected boolean isCustomPathEnabled() {
        return false;
    }

    /**
     * Returns whether path details should be requested
     * */
    protected boolean isPathDetailEnabled() {
        // Path details are requested only when the subclass enables custom paths and the global
        // heap walker setting is on.
        boolean switchedOn = ConfigManager.getInstance().getConfig().getHeapWalkerConfig().isShowPathDetails();
        return isCustomPathEnabled() && switchedOn;
    }

    /**
     * Requests incoming references for the given instance and waits for the response.
     */
    public void requestIncomingReferences(HeapItem item, int offset, int limit) {
        // Without a live connection, nothing is requested and nothing is awaited.
        if (!isGcRootEnabled()) {
            return;
        }
        guiController.startWaiting();
        // Blocks the calling thread until the response arrives or releaseLocks is called. The lock
        // is taken before the request is sent, so the response handler cannot notify before wait
        // starts.
        synchronized (incomingLock) {
            pendingIncomingObject = item;
            int referenceRequestId = guiController.getSession().requestIncomingReferences(item.getId(), isPathDetailEnabled(), offset, limit);
            pendingRequests.add(referenceRequestId);
            try {
                // An interrupt ends the wait silently, leaving the request id pending.
                incomingLock.wait();
            }
            catch (InterruptedException e) {}
        }
    }

    protected final boolean isGcRootEnabled() {
        return ((MainWindow)getMainModel().getOwnerFrame()).getConnectionState().isConnected();
    }

    public HeapWalkerView getMainModel() {
        return guiController.getHost().getHeapWalkerView();
    }

    /**
     * Requests outgoing references for the given instance and waits for the response.
     */
    public void requestOutgoingReferences(HeapItem item, int offset, int limit) {
        requestReferencesWithSet(item, null, offset, limit);
    }

    /**
     * A null idSet requests outgoing references without restriction to a set of ids. This method
     * blocks like requestIncomingReferences.
     */
    public void requestReferencesWithSet(HeapItem item, Set<Long> idSet, int offset, int limit) {
        if (!isGcRootEnabled()) {
            return;
        }
        guiController.startWaiting();
        synchronized (outgoingLock) {
            ProfilingSession p = guiController.getSession();
            int referenceRequestId = p.requestOutgoingReferences(item.getId(), idSet, isPathDetailEnabled(), offset, limit);
            pendingRequests.add(referenceRequestId);
            try {
                outgoingLock.wait();
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Request the path to a garbage collector root while a progress dialog is shown.
     *
     * @param item instance for which a path to the GC roots should be returned
     */
    public void showPathToGcRoot(final HeapItem item) {
        if (!isGcRootEnabled()) {
            return;
        }
        if (!findGcRoot()) {
            return;
        }
        final GcRootPathTask task = new GcRootPathTask(item);
        SwingUtils.runOnEdt(new Runnable() {
            public void run() {
                final ProgressDialog progressDialog = new ProgressDialog(getMainModel().getParentComponent(), Messages.getString("please.wait.title"), false, getMessage("calculating.path.to.gc.roots.label"), null, true, null, task);
                task.setDialog(progressDialog);
                progressDialog.setVisible(true);
                // The dialog is assumed to be modal, so the task has finished by the time dispose
                // runs.
                progressDialog.dispose();
                if (progressDialog.isCancelled()) {
                    getMainModel().reloadCurrentSet();
                }
                task.showNoPathMessage();
            }
        });
    }

    /**
     * Creates the search dialog once and reuses it, then shows it on the event thread,
     * synchronously whether or not the caller is on that thread. Returns false if the user
     * canceled.
     */
    private boolean findGcRoot() {
        Runnable runnable = new Runnable() {
            public void run() {
                if (gcRootFinder == null) {
                    gcRootFinder = new GcRootSearchDialog(getMainModel());
                }
                gcRootFinder.setShowing(true);
            }
        };
        try {
            if (EventQueue.isDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeAndWait(runnable);
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return gcRootFinder != null && !gcRootFinder.isCanceled();
    }

    /**
     * The request is sent while pathLock is held so that the response cannot be handled before
     * wait begins. The method returns pathFound, which is true for canceled or failed searches.
     */
    private boolean fetchGcRootPath(HeapItem item) {
        synchronized (pathLock) {
            pendingPathObject = item;
            guiController.getSession().requestPathToGcRoot(item.getId(), gcRootFinder.getPathCount(), gcRootFinder.getSearchMode(), gcRootFinder.getReferenceFilter(), isPathDetailEnabled());
            try {
                pathLock.wait();
            } catch (InterruptedException e) {}
        }
        return pathFound;
    }

    /**
     * Create a filter
     *
     * @return new filter
     */
    public ReferenceFilter createFilter() {
        return new AcceptAllFilter();
    }

    /**
     * Runs the blocking path search for the progress dialog. It hands the dialog to the subclass
     * only if a path was found.
     */
    private class GcRootPathTask implements Runnable {
        private HeapItem item;
        private boolean success;
        private ProgressDialog progressDialog;

        public GcRootPathTask(HeapItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            success = fetchGcRootPath(item);
            if (success) {
                setProgressDialog(progressDialog);
            }
        }

        public void showNoPathMessage() {
            if (!success) {
                FrontendDialogs.showMessage(getMainModel().getParentComponent(),
                    getMessage("no.path.to.root.found.alert"),
                    getText("no.path.to.root.found.message", "No path to a GC root was found. The selected object is not strongly referenced."),
                    JOptionPane.WARNING_MESSAGE);
            }
        }

        public void setDialog(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }
    }

    /**
     * Default filter that accepts every reference type and excludes no node.
     */
    private static class AcceptAllFilter implements ReferenceFilter {
        @Override
        public boolean accepts(int type) {
            return true;
        }

        @Override
        public boolean excludes(int nodeType) {
            return false;
        }

        @Override
        public boolean isFiltering() { return false; }
    }
}
