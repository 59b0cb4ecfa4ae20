/*
 * Shared base for the heap walker's references views. It builds the context actions and popup menu
 * entries, and updateSelection enables or disables them and hands them the selected items whenever
 * the tree selection changes. It also loads incoming references, outgoing references and paths to
 * GC roots through the session's request executor. Each load blocks the calling thread on its own
 * monitor until the asynchronous reply callback has passed the data to a subclass hook
 * (addReferences, addReference, addPath) and called notifyAll; onHide wakes all of these waits.
 * Subclasses supply the tree handling, the reference limits and the path dialog.
 */
package com.zendeno.frontend.references.view;

import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.IconCheckBoxMenuItem;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TextInputPane;
import com.welneria.framework.gui.WaitDialog;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.requests.params.PathToRootRequest;
import com.zendeno.core.base.requests.params.ReferencesRequest;
import com.zendeno.core.snapshot.CollectionData;
import com.zendeno.core.snapshot.PagedBooleanResult;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.ReferenceWithOwner;
import com.zendeno.core.model.Sourced;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.OutOfMemoryAlert;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.panels.BaseViewPanel;
import com.zendeno.frontend.heap.walker.views.common.SelectionTracker;
import com.zendeno.frontend.graphactions.ShowBytecodeAction;
import com.zendeno.frontend.graphactions.ShowClassAction;
import com.zendeno.frontend.graphactions.ShowClassLoaderAction;
import com.zendeno.frontend.graphactions.ShowInstancesAction;
import com.zendeno.frontend.graphactions.ShowObjectAction;
import com.zendeno.frontend.graphactions.ShowObjectIdsAction;
import com.zendeno.frontend.graphactions.ShowSelectionAction;
import com.zendeno.frontend.graphactions.ShowSourceAction;
import com.zendeno.frontend.graphactions.ShowWithKeysAction;
import com.zendeno.frontend.graphactions.UseClassLoaderAction;
import com.zendeno.frontend.graphactions.UseCollectionItemsAction;
import com.zendeno.frontend.graphactions.UseJavaClassObjectsAction;
import com.zendeno.frontend.graphactions.UseLoadedInstancesAction;
import com.zendeno.frontend.graphactions.UseRetainedObjectsAction;
import com.zendeno.frontend.graph.tree.Selectable;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.HeapWalkerReferencesViewSettings;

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

public abstract class AbstractReferencesView implements Selectable {

    private BaseViewPanel session;

    /**
     * Object whose incoming references are awaited. It is set under incomingLock before the
     * request goes out and cleared by the reply callback, which ignores any reply that arrives
     * while it is null.
     */
    private HeapItem currentObject;

    /**
     * Null until the first path search. findGcRoots then creates it on the event thread and reuses
     * it for later searches.
     */
    private GcRootFinder gcRootFinder;

    /**
     * The thread that loads incoming references waits on this monitor; the reply callback or
     * onHide notifies it.
     */
    private final Object incomingLock = new Object();

    /**
     * Protected so that subclasses can synchronize on the same monitor as
     * loadOutgoingReferencesForSet and its reply callback.
     */
    protected final Object outgoingLock = new Object();

    /**
     * Also guards pathFound: the path callback writes it under this lock, and findPathToRoot reads
     * it after the wait.
     */
    private final Object pathLock = new Object();

    private boolean pathFound;

    private ShowObjectIdsAction toggleAction;

    /**
     * Set by setActive, refreshSelection and resetSelection. isSelectable reports it and the
     * toggle action's model mirrors it.
     */
    private boolean active;

    private SelectionTracker selectionTracker;

    private ShowClassAction instanceView;

    private ShowInstancesAction arrayView;

    private ShowWithKeysAction attributesView;

    private ShowClassLoaderAction fieldsView;

    private ShowObjectAction statisticsView;

    private ShowSelectionAction rootsView;

    private UseCollectionItemsAction collectionAction;

    private UseLoadedInstancesAction loadedInstancesAction;

    private UseClassLoaderAction classLoaderAction;

    private UseRetainedObjectsAction retainedAction;

    private UseJavaClassObjectsAction instancesAction;

    private JMenuItem selectedObjectsMenuItem;

    private JMenuItem referencesMenuItem;

    private JMenuItem collectionMenuItem;

    private JMenuItem loadedInstancesMenuItem;

    private JMenuItem classLoaderMenuItem;

    private JMenuItem retainedMenuItem;

    private ShowSourceAction selectedObjectsAction;

    private ShowBytecodeAction referencesAction;

    protected AbstractReferencesView(BaseViewPanel session, HeapObjectProvider objectProvider) {
        this.session = session;

        // Every action below receives this view so that it can read the current selection state
        // from it.
        this.toggleAction = new ShowObjectIdsAction(this);

        // The five Use actions start disabled; updateSelection enables each one only when the
        // current selection qualifies.
        this.instancesAction = new UseJavaClassObjectsAction(this);
        this.instancesAction.setEnabled(false);

        this.collectionAction = new UseCollectionItemsAction(this);
        this.collectionAction.setEnabled(false);

        this.loadedInstancesAction = new UseLoadedInstancesAction(this);
        this.loadedInstancesAction.setEnabled(false);

        this.classLoaderAction = new UseClassLoaderAction(this);
        this.classLoaderAction.setEnabled(false);

        this.retainedAction = new UseRetainedObjectsAction(this);
        this.retainedAction.setEnabled(false);

        this.selectionTracker = new SelectionTracker(this);

        this.instanceView = new ShowClassAction(this);
        this.arrayView = new ShowInstancesAction(this);
        this.attributesView = new ShowWithKeysAction(this);
        this.fieldsView = new ShowClassLoaderAction(this);
        this.statisticsView = new ShowObjectAction(this);
        this.rootsView = new ShowSelectionAction(this);

        // Menu entries are built from the actions so that they share enabled state, then given
        // menu-specific text and no icon.
        this.selectedObjectsMenuItem = session.getUseAction().createMenuEntry();
        this.selectedObjectsMenuItem.setText(HeapWalkerMessages.getString("selected.objects.menu"));
        this.selectedObjectsMenuItem.setIcon(null);

        this.referencesMenuItem = this.instancesAction.createMenuEntry();
        // Must come after referencesMenuItem is assigned, because setClassInstanceMode writes that
        // item's text.
        this.setClassInstanceMode(false);

        this.collectionMenuItem = this.collectionAction.createMenuEntry();
        this.collectionMenuItem.setText(HeapWalkerMessages.getString("items.in.collection.menu"));
        this.collectionMenuItem.setIcon(null);

        this.loadedInstancesMenuItem = this.loadedInstancesAction.createMenuEntry();
        this.loadedInstancesMenuItem.setText(HeapWalkerMessages.getString("loaded.instances.menu"));
        this.loadedInstancesMenuItem.setIcon(null);

        this.classLoaderMenuItem = this.classLoaderAction.createMenuEntry();
        this.classLoaderMenuItem.setText(HeapWalkerMessages.getString("selected.class.loader.menu"));
        this.classLoaderMenuItem.setIcon(null);

        this.retainedMenuItem = this.retainedAction.createMenuEntry();
        this.retainedMenuItem.setText(HeapWalkerMessages.getString("retained.objects.menu"));
        this.retainedMenuItem.setIcon(null);

        // These two actions get the session and the object provider instead of this view, so their
        // target comes from getHeapObject.
        this.selectedObjectsAction = new ShowSourceAction(session, objectProvider);
        this.referencesAction = new ShowBytecodeAction(session, objectProvider);
    }

    public abstract List<SelectedNode> getReferenceTabs();

    public abstract ViewModel getViewModel();

    public abstract void onActiveChanged(boolean active);

    protected abstract boolean supportsOutgoing();

    protected abstract boolean supportsIncoming();

    protected abstract boolean isDefaultSelected();

    /**
     * Called from PathToRootTask.run after a path was found, with the wait dialog that runs the
     * task.
     */
    protected abstract void showPathDialog(WaitDialog progressDialog);

    protected abstract void updateView();

    /**
     * Called from the path reply callback while pathLock is held, with the returned path tree and
     * the object the search started from.
     */
    protected abstract void addPath(TreeNode2<HeapEntry> nodes, HeapItem currentObject);

    /**
     * Called once per outgoing entry, with the entry's owner as the object it belongs to.
     */
    protected abstract void addReference(HeapEntry entry, HeapItem currentObject);

    /**
     * Called with the whole incoming batch while incomingLock is held, even when the reply reports
     * a failure.
     */
    protected abstract void addReferences(Collection<HeapEntry> refs, HeapItem currentObject);

    /**
     * Threshold that checkOutgoingLimit and checkIncomingLimit compare counts against; it is also
     * the spinner's start value.
     */
    protected abstract int getMaxReferences();

    /**
     * Receives the limit the user picked in the confirmation dialog before that value is returned
     * to the caller.
     */
    protected abstract void applyReferenceLimit(int limit);

    /**
     * Returns 0 when no confirmation is needed, -1 if the user cancels, or else the chosen limit.
     * Only object arrays are checked; for example, with a maximum of 1000, an array of 5000
     * elements opens the dialog, and picking 2000 applies and returns 2000. An array of 800
     * elements or any non-array returns 0 right away.
     */
    public int checkOutgoingLimit(HeapItem item) {
        if (item.getType() == HeapObjectType.OBJECT_ARRAY && ((ArrayElement) item).getElementCount() > this.getMaxReferences()) {
            return this.confirmReferenceLimit("outgoing");
        }
        return 0;
    }

    /**
     * Same contract as checkOutgoingLimit, but it applies to every item type and compares the
     * incoming reference count.
     */
    public int checkIncomingLimit(HeapItem item) {
        if (item.getIncomingReferenceCount() > this.getMaxReferences()) {
            return this.confirmReferenceLimit("incoming");
        }
        return 0;
    }

    /**
     * The spinner starts at the current maximum and moves in steps of 100, from 0 up to the
     * settings threshold. The chosen value is applied only on PROCEED.
     */
    private int confirmReferenceLimit(String direction) {
        JSpinner spinner = new JSpinner(
            new SpinnerNumberModel(Integer.valueOf(this.getMaxReferences()), Integer.valueOf(0),
                HeapWalkerReferencesViewSettings.MAX_REFERENCE_THRESHOLD, Integer.valueOf(100))
        );
        JPanel panel = new JPanel(new MigLayout("insets 10 0 5 0", "[]", "[]para[]"));
        panel.add(SwingLafUtils.createLabel("Only the first "), "split");
        panel.add(spinner);
        panel.add(SwingLafUtils.createLabel(direction + " references will be shown."));
        panel.add(SwingLafUtils.createLabel("Do you want to proceed?"), "newline, spanx");

        // The message array becomes the dialog body: an HTML warning that states the current
        // maximum, followed by the spinner panel.
        ConfirmChoice choice = (ConfirmChoice) TextInputPane.selectOption(
            this.session,
            new Object[] {
                "<html>There are more than <b>" +
                this.getMaxReferences() +
                "</b> " +
                direction +
                " references. Showing large numbers of references<br>can take a while and make the displayed data hard to navigate.",
                panel,
            },
            "ZendeNo",
            0,
            3,
            null,
            ConfirmChoice.PROCEED,
            ConfirmChoice.CANCEL,
            false
        );
        if (choice.isProceed()) {
            // The spinner value is read only after the user confirms, so any edits made before a
            // cancel are discarded.
            int maxReferences = (Integer) SwingLafUtils.getSpinnerValue(spinner);
            this.applyReferenceLimit(maxReferences);
            return maxReferences;
        } else {
            return -1;
        }
    }

    public void onDispose() {}

    public SelectionTracker getSelectionTracker() {
        return this.selectionTracker;
    }

    public ShowClassAction getInstanceView() {
        return this.instanceView;
    }

    public ShowInstancesAction getArrayView() {
        return this.arrayView;
    }

    public ShowWithKeysAction getAttributesView() {
        return this.attributesView;
    }

    public ShowClassLoaderAction getFieldsView() {
        return this.fieldsView;
    }

    public ShowObjectAction getStatisticsView() {
        return this.statisticsView;
    }

    public ShowSelectionAction getRootsView() {
        return this.rootsView;
    }

    public UseCollectionItemsAction getCollectionAction() {
        return this.collectionAction;
    }

    public UseLoadedInstancesAction getLoadedInstancesAction() {
        return this.loadedInstancesAction;
    }

    public UseClassLoaderAction getClassLoaderAction() {
        return this.classLoaderAction;
    }

    public UseRetainedObjectsAction getRetainedAction() {
        return this.retainedAction;
    }

    public UseJavaClassObjectsAction getInstancesAction() {
        return this.instancesAction;
    }

    public Action getSelectedObjectsAction() {
        return this.selectedObjectsAction;
    }

    public Action getReferencesAction() {
        return this.referencesAction;
    }

    public ShowObjectIdsAction getToggleAction() {
        return this.toggleAction;
    }

    /**
     * Puts the two selection-based entries above a separator and the four collection, class loader
     * and retained entries below it.
     */
    public void addMenuItems(JPopupMenu menu) {
        menu.add(selectedObjectsMenuItem);
        menu.add(referencesMenuItem);

        menu.addSeparator();

        menu.add(collectionMenuItem);
        menu.add(loadedInstancesMenuItem);
        menu.add(classLoaderMenuItem);
        menu.add(retainedMenuItem);
    }

    /**
     * The item shares the toggle action's model, so its check state follows refreshSelection and
     * resetSelection without extra listeners.
     */
    public JCheckBoxMenuItem createToggleMenuItem() {
        IconCheckBoxMenuItem menuItem = new IconCheckBoxMenuItem(this.toggleAction);
        menuItem.setModel(this.toggleAction.getToggleModel());
        return menuItem;
    }

    /**
     * Only stores the flag. Unlike refreshSelection, it does not update the toggle model or the
     * view.
     */
    public void setActive(boolean active) {
        if (active != this.active) {
            this.active = active;
        }
    }

    @Override
    public boolean isSelectable() {
        return this.active;
    }

    /**
     * Resets the active flag to the subclass default, syncs the toggle check state, then rebuilds
     * the view through updateView.
     */
    public void refreshSelection() {
        this.setActive(this.isDefaultSelected());
        this.toggleAction.getToggleModel().setSelected(this.active);
        this.updateView();
    }

    public BaseViewPanel getSession() {
        return this.session;
    }

    public GcRootFinder getGcRootFinder() {
        return this.gcRootFinder;
    }

    public void onShow() {}

    /**
     * Wakes every thread blocked in a load or path search, so a hidden view does not keep callers
     * waiting for replies. A woken loader returns even if its reply has not yet arrived.
     */
    public void onHide() {
        if (this.gcRootFinder != null) {
            this.gcRootFinder.setShowing(false);
        }
        synchronized (this.outgoingLock) {
            this.outgoingLock.notifyAll();
        }
        synchronized (this.incomingLock) {
            this.incomingLock.notifyAll();
        }
        synchronized (this.pathLock) {
            this.pathLock.notifyAll();
        }
    }

    /**
     * Derives the enabled state of each action from the selection and hands the selected items to
     * the show actions and the selection tracker. Stale entries are removed from the caller's list
     * first, so all later size checks see only live entries.
     */
    public void updateSelection(List<SelectionEntry> selection) {
        boolean selected_at_least_one = false;
        boolean selected_selectable = false;
        boolean selected_java_class_objects = false;
        boolean selected_valid = false;
        boolean tree_view_enabled2 = false;
        boolean allow_outgoing_references = false;
        boolean allow_loaded_instances = false;
        boolean allow_using_class_loader = false;
        Set<HeapItem> selectedItems = new HashSet<>();
        Set<HeapItem> rootReferences = new HashSet<>();
        SessionPanel profileView = this.getProfileView().getSessionPanel();
        Iterator<SelectionEntry> it = selection.iterator();
        while (it.hasNext()) {
            SelectionEntry entry = it.next();
            if (entry.isStale()) {
                // Removes the entry through the iterator, which mutates the list the caller passed
                // in.
                it.remove();
            } else {
                HeapItem item = entry.getItem();
                HeapEntry connection = entry.getReference();
                // Root entries go only into rootReferences and never count toward class checks.
                // Entries that sit under a group node are left out of selectedItems.
                if (entry.isRootEntry()) {
                    rootReferences.add(item);
                } else if (entry.getGroupNode() == null) {
                    if (item != null) {
                        selectedItems.add(item);
                    }
                    selected_selectable |= item != null && item.isClassObject(profileView);
                    selected_java_class_objects |= item != null && item.getType() == HeapObjectType.CLASS;
                }

                selected_at_least_one |= item != null;
                // Becomes true once any entry has an item, or when an entry has no item but its
                // connection is of UNKNOWN type.
                selected_valid |=
                    selected_at_least_one || (connection != null && connection.getRenderer() == ReferenceType.UNKNOWN);
            }
        }

        boolean profile_native_frame = false;
        // The single-selection features below apply only when exactly one live entry remains.
        boolean tree_view_enabled = selection.size() == 1;
        if (tree_view_enabled) {
            SelectionEntry selected = selection.get(0);
            HeapItem item = selected.getItem();
            HeapEntry connection = selected.getReference();
            if (selected.getGroupNode() == null) {
                // Tree actions need an instance, or a connection that is a direct reference when
                // there is no instance item.
                if (item != null && item.getType() == HeapObjectType.INSTANCE) {
                    tree_view_enabled2 = true;
                } else if (connection != null && connection.getRenderer().isDirectReference()) {
                    tree_view_enabled2 = true;
                }
                // The collection action is offered for collection instances and for object arrays;
                // the loaded-instances action is offered for class loader instances.
                allow_outgoing_references =
                    item != null &&
                    ((item.getType() == HeapObjectType.INSTANCE && item.getClassInfo().isCollection()) ||
                        item.getType() == HeapObjectType.OBJECT_ARRAY);
                allow_loaded_instances = item != null && item.getType() == HeapObjectType.INSTANCE && item.getClassInfo().isClassLoader();
                if (allow_loaded_instances) {
                    // The class loader action additionally needs a Sourced item with a real id, so
                    // an id of -1 keeps it disabled.
                    allow_using_class_loader = item instanceof Sourced && item.getId() != -1L;
                }
            }
            // When nothing valid is selected but a JNI local or Java frame reference with a
            // nonzero estimated size is, the use action is still enabled and the tracker receives
            // that size as the selected id.
            if (
                !selected_valid &&
                this.getProfileView().supportsFrameReferences() &&
                connection != null &&
                connection.getEstimatedSize() != 0L &&
                (connection.getRenderer() == ReferenceType.JNI_LOCAL || connection.getRenderer() == ReferenceType.JAVA_FRAME)
            ) {
                profile_native_frame = true;
                this.selectionTracker.setSelectedId(connection.getEstimatedSize());
            }
        }

        this.session.setTarget(this.session.getHeapWalker().getCurrentTarget());

        this.session.getUseAction().setEnabled(selected_valid || profile_native_frame);
        // Class objects take priority: they keep the normal menu text. Plain CLASS items switch to
        // instance mode only when the subclass supports merging.
        if (selected_selectable) {
            this.instancesAction.setEnabled(true);
            this.setClassInstanceMode(false);
        } else if (selected_java_class_objects && this.supportsMerge()) {
            this.instancesAction.setEnabled(true);
            this.setClassInstanceMode(true);
        } else {
            this.instancesAction.setEnabled(false);
        }
        this.retainedAction.setEnabled(selected_valid && this.getProfileView().supportsRetainedObjects());
        this.session.setUseEnabled(selected_valid || profile_native_frame);

        // The source and bytecode actions need exactly one suitable selection; more than one entry
        // disables them.
        boolean selectionSizeGreaterThanOne = selection.size() > 1;
        this.selectedObjectsAction.setEnabled(tree_view_enabled2 && !selectionSizeGreaterThanOne);
        this.referencesAction.setEnabled(tree_view_enabled2 && !selectionSizeGreaterThanOne);

        this.collectionAction.setEnabled(allow_outgoing_references);
        this.loadedInstancesAction.setEnabled(allow_loaded_instances);
        this.classLoaderAction.setEnabled(allow_using_class_loader);

        // Item-based views are updated only when some item exists. With exactly one entry this
        // guarantees that entry's item is non-null, so selection.get(0).getItem() can be
        // dereferenced.
        if (selected_at_least_one) {
            if (tree_view_enabled) {
                HeapItem selectedItem = selection.get(0).getItem();
                ClassInfo cls = selectedItem.getClassInfo();

                this.attributesView.setItem(selectedItem);
                this.attributesView.setIncludeKeys(cls != null && cls.isMap());

                this.fieldsView.setItem(selectedItem);
                this.statisticsView.setItem(selectedItem);
            }

            this.instanceView.setItems(selectedItems);
            this.arrayView.setItems(selectedItems);
            this.rootsView.setItems(selectedItems, rootReferences);
            this.selectionTracker.setItems(selectedItems, rootReferences);
        }
    }

    /**
     * Switches the instances action and its menu text together, so the label always matches the
     * mode the action will use.
     */
    private void setClassInstanceMode(boolean classConnection) {
        this.instancesAction.setInstanceMode(classConnection);
        this.referencesMenuItem.setText(
                classConnection ?
                        HeapWalkerMessages.getString("instances.of.java.lang.class.objects.menu") :
                        HeapWalkerMessages.getString("selected.java.lang.class.objects.menu"));
    }

    /**
     * Returning false stops updateSelection from enabling the instances action for CLASS items.
     */
    protected boolean supportsMerge() {
        return true;
    }

    /**
     * Like refreshSelection but without updateView, and it writes the field directly instead of
     * going through setActive.
     */
    public void resetSelection() {
        this.active = this.isDefaultSelected();
        this.toggleAction.getToggleModel().setSelected(this.active);
    }

    /**
     * Each item must be a ReferenceWithOwner, otherwise the cast throws ClassCastException. Its
     * owner, not a single current object, is passed as the object that holds the entry.
     */
    protected void addCollectionEntries(CollectionData data) {
        for (HeapEntry entry : data.getItems()) {
            AbstractReferencesView.this.addReference(entry, ((ReferenceWithOwner) entry).getOwner());
        }
    }

    /**
     * Runs the outgoing load first and the incoming load second. Each call blocks until its reply
     * arrives or it is woken.
     */
    public void loadReferences(HeapItem currentObject, int offset, int limit) {
        if (this.supportsOutgoing()) {
            this.loadOutgoingReferences(currentObject, offset, limit);
        }
        if (this.supportsIncoming()) {
            this.loadIncomingReferences(currentObject, offset, limit);
        }
    }

    protected boolean isHeapDumpRequired() {
        return false;
    }

    /**
     * True only when the subclass requires a heap dump and the reference setting is enabled, so
     * with the default isHeapDumpRequired it is always false.
     */
    protected boolean isSnapshotEnabled() {
        boolean settingEnabled = ConfigManager.getInstance().getProbeConfig().getReferenceSettings().isEnabled();
        return this.isHeapDumpRequired() && settingEnabled;
    }

    /**
     * Returns immediately without starting progress when the connection is closed. Otherwise it
     * blocks until the reply callback or onHide notifies incomingLock, or until the thread is
     * interrupted.
     */
    public void loadIncomingReferences(HeapItem currentObject, int offset, int limit) {
        if (!this.isConnected()) {
            return;
        }
        // Progress is stopped only by the reply callback, so a call that is woken early leaves
        // progress running until the reply arrives.
        this.session.startProgress();
        synchronized (this.incomingLock) {
            // Stored under the lock so the callback can check and clear it; wait() releases the
            // lock, which lets the callback enter.
            this.currentObject = currentObject;

            ReferencesRequest request = new ReferencesRequest(currentObject.getId(), this.isSnapshotEnabled(), null, offset, limit);
            this.session.getRequestExecutor()
                .execute(
                    CommandType.HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES,
                    request,
                    CollectionData.class,
                    (data -> {
                        // A reply that arrives after currentObject was cleared is dropped without
                        // touching the view or progress.
                        if (this.currentObject != null) {
                            synchronized (this.incomingLock) {
                                if (data.isFailed()) {
                                    this.getProfileView().showError(data, HeapWalkerMessages.getString("incoming.references.error.alert"));
                                }
                                this.addReferences(data.getItems(), this.currentObject);
                                // Cleared after use so a second reply for the same request is
                                // ignored by the null check.
                                this.currentObject = null;
                                this.session.stopProgress();
                                this.incomingLock.notifyAll();
                            }
                        }
                    })
                );
            // Wakes once, without a loop: a notify from onHide or an interrupt also ends the wait,
            // and the interrupt is discarded.
            try {
                this.incomingLock.wait();
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Reads the open state of the frontend context's connection; every load and path search checks
     * it first.
     */
    protected final boolean isConnected() {
        return ((FrontendContext) this.getProfileView().getFrontendContext()).getConnection().isOpen();
    }

    public DescriptionContext getProfileView() {
        return this.session.getHeapWalker().getDescriptionContext();
    }

    /**
     * Passes a null id set to loadOutgoingReferencesForSet, so the request carries no selection
     * restriction.
     */
    public void loadOutgoingReferences(HeapItem currentObject, int offset, int limit) {
        this.loadOutgoingReferencesForSet(currentObject, null, offset, limit);
    }

    /**
     * Same blocking pattern as loadIncomingReferences, but selection can limit the request to a
     * set of object ids, and entries are added with their own owners.
     */
    public void loadOutgoingReferencesForSet(HeapItem currentObject, Set<Long> selection, int offset, int limit) {
        if (!this.isConnected()) {
            return;
        }
        this.session.startProgress();
        synchronized (this.outgoingLock) {
            ReferencesRequest request = new ReferencesRequest(
                currentObject.getId(),
                this.isSnapshotEnabled(),
                selection,
                offset,
                limit
            );
            this.session.getRequestExecutor()
                .execute(
                    CommandType.HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES,
                    request,
                    CollectionData.class,
                    (data -> {
                        // The callback always adds the entries and stops progress, even on
                        // failure, after showing the error alert.
                        synchronized (this.outgoingLock) {
                            if (data.isFailed()) {
                                this.getProfileView().showError(data, HeapWalkerMessages.getString("outgoing.references.error.alert"));
                            }
                            this.addCollectionEntries(data);
                            this.session.stopProgress();
                            this.outgoingLock.notifyAll();
                        }
                    })
                );
            // Returns after the first notify, interrupt or onHide wake-up, with any interrupt
            // discarded.
            try {
                this.outgoingLock.wait();
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Runs only when connected and findGcRoots reports a usable, uncancelled finder. The wait
     * dialog is built and shown on the event thread, and the caller blocks until that finishes.
     */
    public void showPathToGcRoots(final HeapItem currentObject) {
        if (!this.isConnected() || !findGcRoots()) {
            return;
        }
        final PathToRootTask task = this.new PathToRootTask(currentObject);
        SwingLafUtils.runAndWait(() -> {
            WaitDialog progressDialog = new WaitDialog(
                getProfileView().getParentWindow(),
                Messages2.getString("please.wait.title"),
                false,
                HeapWalkerMessages.getString("calculating.path.to.gc.roots.label"),
                null,
                true,
                null,
                task
            );
            // Set before the dialog is shown so that run() can pass the dialog on to
            // showPathDialog.
            task.setProgressDialog(progressDialog);
            progressDialog.setVisible(true);
            // Once setVisible returns, the dialog is disposed, any cancellation is reported, and
            // the no-path message is shown if the task did not find a path.
            progressDialog.dispose();
            if (progressDialog.isCancelled()) {
                AbstractReferencesView.this.getProfileView().onCalculationCancelled();
            }
            task.showNoPathMessage();
        });
    }

    /**
     * The finder is created and shown on the event thread. The code runs the work directly when
     * already on that thread, because invokeAndWait cannot be called from it.
     */
    private boolean findGcRoots() {
        Runnable runnable = () -> {
            if (this.gcRootFinder == null) {
                this.gcRootFinder = new GcRootFinder(this.getProfileView());
            }
            this.gcRootFinder.setShowing(true);
        };
        try {
            if (EventQueue.isDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeAndWait(runnable);
            }
        } catch (InterruptedException | InvocationTargetException e) {
            // A failed hand-off is only printed, and the result is still computed from whatever
            // state the finder is in.
            e.printStackTrace();
        }
        // False when the finder could not be created or the user cancelled it, which stops
        // showPathToGcRoots.
        return this.gcRootFinder != null && !this.gcRootFinder.isCancelled();
    }

    /**
     * Builds the request from the finder's search mode, path limit and root filter, blocks on
     * pathLock until the callback sets pathFound, and returns that flag.
     */
    private boolean findPathToRoot(final HeapItem currentObject) {
        synchronized (this.pathLock) {
            PathToRootRequest pathRequest = new PathToRootRequest(
                currentObject.getId(),
                this.gcRootFinder.getSearchMode(),
                this.gcRootFinder.getPathLimit(),
                this.gcRootFinder.getRootFilter(),
                this.isSnapshotEnabled()
            );
            this.session.getRequestExecutor()
                .execute(
                    CommandType.HEAP_DUMP_PATH_TO_ROOT,
                    pathRequest,
                    PagedBooleanResult.class,
                    (result -> {
                        // The flag signals an out-of-memory condition; the alert is shown on the
                        // event thread before the result is recorded.
                        if (result.isFlag()) {
                            try {
                                EventQueue.invokeAndWait(() -> OutOfMemoryAlert.show(false));
                            } catch (InterruptedException | InvocationTargetException e1) {
                                e1.printStackTrace();
                            }
                        } else if (result.isFailed()) {
                            this.getProfileView().showError(result, HeapWalkerMessages.getString("path.to.gc.root.error.alert"));
                        }

                        synchronized (this.pathLock) {
                            // Out-of-memory and failure count as found, so showNoPathMessage does
                            // not add a second message after the alert or error; showPathDialog
                            // still runs.
                            if (result.isFlag() || result.isFailed()) {
                                this.pathFound = true;
                            } else {
                                // For example, a returned tree with 3 children yields true and a
                                // tree with 0 children yields false. The tree is added either way.
                                this.pathFound = result.getItems().childCount() > 0;
                                this.addPath(result.getItems(), currentObject);
                            }
                            this.pathLock.notifyAll();
                        }
                    })
                );
            try {
                this.pathLock.wait();
            } catch (InterruptedException e) {}
        }
        // Read outside the lock; an early wake can return the value left over from a previous
        // search.
        return this.pathFound;
    }

    /**
     * Returns a filter that includes every node id, excludes none and reports itself as
     * unfiltered.
     */
    public ReferenceFilter createPathFilter() {
        return new UnlimitedReferenceFilter();
    }

    /**
     * Work unit run by the wait dialog. It records whether a path was found so that
     * showPathToGcRoots can decide on the no-path message afterwards.
     */
    private class PathToRootTask implements Runnable {

        private HeapItem currentObject;

        private boolean pathFound;

        private WaitDialog progressDialog;

        public PathToRootTask(HeapItem currentObject) {
            this.currentObject = currentObject;
        }

        @Override
        public void run() {
            // Blocks until the path reply or a wake-up, then opens the path dialog only for a
            // found path.
            this.pathFound = AbstractReferencesView.this.findPathToRoot(this.currentObject);
            if (this.pathFound) {
                AbstractReferencesView.this.showPathDialog(this.progressDialog);
            }
        }

        /**
         * Shows the message only when run() left pathFound false, which includes the case where
         * run() never executed.
         */
        public void showNoPathMessage() {
            if (!this.pathFound) {
                DialogUtil.showMessage(
                    AbstractReferencesView.this.getProfileView().getParentWindow(),
                    HeapWalkerMessages.getString("no.path.to.root.found.alert"),
                    HeapWalkerMessages.getText(
                        "no.path.to.root.found.message",
                        "No path to a GC root was found. The selected object is not strongly referenced."
                    ),
                    2
                );
            }
        }

        public void setProgressDialog(WaitDialog progressDialog) {
            this.progressDialog = progressDialog;
        }
    }

    private static class UnlimitedReferenceFilter implements ReferenceFilter {

        @Override
        public boolean includes(int nodeId) {
            return true;
        }

        @Override
        public boolean excludes(int nodeId) {
            return false;
        }

        @Override
        public boolean isFiltered() {
            return false;
        }
    }
}
