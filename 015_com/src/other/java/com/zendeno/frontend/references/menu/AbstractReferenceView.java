/*
 * Drives a heap reference view: it holds the menu actions that act on the current selection, asks
 * the agent for outgoing, incoming and GC root path references, and passes each answer to abstract
 * add methods that subclasses implement. Each request is sent while holding one of three lock
 * objects, and the requesting thread then waits on that lock. profilingDataAvailable, registered
 * for the three response types, consumes a matching response, hands it to the subclass and
 * notifies the waiter. updateSelection must run whenever the selection changes, since it enables
 * the selection-dependent actions and gives them their entries.
 */
package com.zendeno.frontend.references.menu;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.OptionDialogs;
import com.welneria.framework.gui.ProgressDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.settings.ProfilingSettings;
import com.zendeno.core.heap.EntryReference;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.HeapReference;
import com.zendeno.core.heap.InstanceEntry;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.heap.ReferenceChain;
import com.zendeno.core.heap.ValueType;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.protocol.data.GcRootPathResponse;
import com.zendeno.core.protocol.data.ReferenceQueryResponse;
import com.zendeno.core.protocol.data.ReferencesResponse;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.AgentStatus;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heapsnapshot.HeapWalkerPanel2;
import com.zendeno.frontend.heap.snapshot.references.menu.items.ClassLoaderAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.ClassObjectsAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.CollectionItemsAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.CombinedAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.IncomingPathAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.InstanceAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.LoadedInstancesAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.LoaderAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.OutgoingPathAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.RetainedAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.RetainedObjectsAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.SelectedClassAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.SelectedObjectsAction;
import com.zendeno.frontend.heap.snapshot.references.menu.items.SelectionToggleAction;
import com.zendeno.frontend.heap.snapshot.references.menu.tree.ReferenceTreeHost;
import com.zendeno.frontend.heap.snapshot.views.ViewContainer;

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

public abstract class AbstractReferenceView implements DataListener, ReferenceTreeHost {

	/**
	 * Ids of outgoing and incoming reference requests still awaiting an answer; a reference
	 * response whose id is not here is ignored by profilingDataAvailable.
	 */
	private Set<Integer> pendingIds = new HashSet<>();

	private ViewContainer context;
	/**
	 * Each lock guards one kind of request and is the monitor the requesting thread waits on until
	 * profilingDataAvailable or cancelCalculations notifies it.
	 */
	private final Object incomingLock = new Object();
	protected final Object outgoingLock = new Object();
	private final Object gcRootLock = new Object();

	/**
	 * Entry whose incoming references are awaited; the incoming branch of the listener is skipped
	 * while this is null.
	 */
	private HeapEntry pendingIncoming;
	/**
	 * Entry whose GC root path is awaited; GC root responses are dropped while this is null.
	 */
	private HeapEntry pendingGcRoot;
	/**
	 * Result of the last GC root request, read by computeGcRootPath once woken; abort and error
	 * both count as found.
	 */
	private boolean gcRootFound;
	/**
	 * Created lazily on the event thread by ensureDialog and reused for every later path request.
	 */
	private PathCalculator pathCalculator;
	private SelectionToggleAction selectedToggle;
	private boolean selected;
	private com.zendeno.frontend.heap.snapshot.references.actions.ReferencesAction refAction;
	private SelectedObjectsAction selectedObjectsAction;
	private SelectedClassAction selectedClassAction;
	private InstanceAction instanceAction;
	private LoaderAction loaderAction;
	private RetainedAction retainedAction;
	private CombinedAction combinedAction;
	private CollectionItemsAction collectionAction;
	private LoadedInstancesAction loadedAction;
	private ClassLoaderAction loaderItemAction;
	private RetainedObjectsAction retainedItemAction;
	private ClassObjectsAction instancesItemAction;
	private OutgoingPathAction outgoingPathAction;
	private IncomingPathAction incomingPathAction;
	private JMenuItem selectedObjectsMenuItem;
	private JMenuItem classObjectsMenuItem;
	private JMenuItem collectionMenuItem;
	private JMenuItem loadedInstancesMenuItem;
	private JMenuItem retainedMenuItem;
	private JMenuItem classLoaderMenuItem;

	/**
	 * Registers for the three response types before any request can be sent, then builds the
	 * actions. The five item actions start disabled and stay so until updateSelection enables
	 * them.
	 */
	protected AbstractReferenceView(ViewContainer context, ClassInfoProvider classInfoProvider) {
		this.context = context;

		ActionHost actionHost = context.getActionHost();
		actionHost.addListener(ReferenceQueryResponse.class, this);
		actionHost.addListener(ReferencesResponse.class, this);
		actionHost.addListener(GcRootPathResponse.class, this);

		selectedToggle = new SelectionToggleAction(this);

		instancesItemAction = new ClassObjectsAction(this);
		instancesItemAction.setEnabled(false);
		collectionAction = new CollectionItemsAction(this);
		collectionAction.setEnabled(false);
		loadedAction = new LoadedInstancesAction(this);
		loadedAction.setEnabled(false);
		loaderItemAction = new ClassLoaderAction(this);
		loaderItemAction.setEnabled(false);
		retainedItemAction = new RetainedObjectsAction(this);
		retainedItemAction.setEnabled(false);

		refAction = new com.zendeno.frontend.heap.snapshot.references.actions.ReferencesAction(this);

		selectedObjectsAction = new SelectedObjectsAction(this);
		selectedClassAction = new SelectedClassAction(this);
		instanceAction = new InstanceAction(this);
		loaderAction = new LoaderAction(this);
		retainedAction = new RetainedAction(this);
		combinedAction = new CombinedAction(this);

		// Each menu item's text is set after creation, overriding whatever the action supplied,
		// and its icon is cleared.
		selectedObjectsMenuItem = context.getUseSelectionAction().createMenuItem();
		selectedObjectsMenuItem.setText("Selected Objects");
		selectedObjectsMenuItem.setIcon(null);
		classObjectsMenuItem = instancesItemAction.createMenuItem();
		// Starts with the single-class wording; updateSelection switches it when needed.
		updateInstancesText(false);
		collectionMenuItem = collectionAction.createMenuItem();
		collectionMenuItem.setText("Items in Selected Collection");
		collectionMenuItem.setIcon(null);
		loadedInstancesMenuItem = loadedAction.createMenuItem();
		loadedInstancesMenuItem.setText("Loaded Instances By Selected Class Loader");
		loadedInstancesMenuItem.setIcon(null);
		classLoaderMenuItem = loaderItemAction.createMenuItem();
		classLoaderMenuItem.setText("Selected Class Loader");
		classLoaderMenuItem.setIcon(null);
		retainedMenuItem = retainedItemAction.createMenuItem();
		retainedMenuItem.setText("Retained Objects");
		retainedMenuItem.setIcon(null);

		// The path actions receive the class info provider rather than this view.
		outgoingPathAction = new OutgoingPathAction(context, classInfoProvider);
		incomingPathAction = new IncomingPathAction(context, classInfoProvider);
	}

	public abstract List<ViewItem> createItems();

	public abstract ReferenceModel createModel();

	public abstract void setActive(boolean active);

	/**
	 * Returning true makes showReferences request outgoing references.
	 */
	protected abstract boolean getAction();

	/**
	 * Returning true makes showReferences request incoming references.
	 */
	protected abstract boolean getTitle();

	/**
	 * Default value that refreshState and refreshSelected restore into selected.
	 */
	protected abstract boolean isSelectedDefault();

	protected abstract void attachDialog(ProgressDialog dialog);

	/**
	 * Hook run at the end of refreshState, after the toggle model has been synced.
	 */
	protected abstract void isAvailable();

	/**
	 * These receive data from profilingDataAvailable while the matching lock is held;
	 * addReferenceChain also gets an empty path when no root was found.
	 */
	protected abstract void addReferenceChain(ReferenceChain<HeapReference> references, HeapEntry entry);

	protected abstract void addReference(HeapReference reference, HeapEntry entry);

	protected abstract void addReferences(Collection<HeapReference> references, HeapEntry entry);

	/**
	 * Threshold above which checkOutgoingLimit and checkIncomingLimit ask the user; setLimit
	 * stores the value the user accepted.
	 */
	protected abstract int getLimit();

	protected abstract void setLimit(int limit);

	/**
	 * Returns 0 when no prompt was needed, the accepted limit when the user proceeds, or -1 when
	 * cancelled. Only object arrays are checked: with a limit of 1000 an array of length 5000
	 * prompts, while any other kind of entry returns 0 at once.
	 */
	public int checkOutgoingLimit(HeapEntry entry) {
		if (entry.getKind() == ObjectKind.OBJECT_ARRAY) {
			com.zendeno.core.heap.ArrayEntry objectArrayEntry = (com.zendeno.core.heap.ArrayEntry) entry;
			if (objectArrayEntry.getLength() > getLimit()) {
				return askLimit("outgoing");
			}
		}
		return 0;
	}

	/**
	 * Same return convention as checkOutgoingLimit, compared against the incoming count; a count
	 * equal to the limit does not prompt.
	 */
	public int checkIncomingLimit(HeapEntry entry) {
		if (entry.getIncomingCount() > getLimit()) {
			return askLimit("incoming");
		}
		return 0;
	}

	/**
	 * Shows a choice with a spinner preset to the current limit; on proceed the spinner value is
	 * saved through setLimit and returned, otherwise -1.
	 */
	private int askLimit(String referenceType) {
		// The spinner ranges from 0 up to ProfilingSettings.MAX_REFERENCES in steps of 100.
		JSpinner limitSpinner = new JSpinner(
			new SpinnerNumberModel(Integer.valueOf(getLimit()), Integer.valueOf(0), ProfilingSettings.MAX_REFERENCES, Integer.valueOf(100)));
		JPanel messagePanel = new JPanel(new MigLayout("insets 10 0 5 0", "[]", "[]para[]"));
		messagePanel.add(EditorUiUtils.createLabel("Only the first "), "split");
		messagePanel.add(limitSpinner);
		messagePanel.add(EditorUiUtils.createLabel(referenceType + " references will be shown."));
		messagePanel.add(EditorUiUtils.createLabel("Do you want to proceed?"), "newline, spanx");
		// The message text shows the old limit, read before the user can change it in the spinner.
		DialogOption option = (DialogOption) OptionDialogs.selectOption(context,
			new Object[] {"<html>There are more than <b>" + getLimit() + "</b> " + referenceType + " references. Showing large numbers of references<br>can take a while and make the displayed data hard to navigate.",
				messagePanel},
			"ZendeNo", 0, 3, null, DialogOption.PROCEED, DialogOption.CANCEL, false);
		if (option.isAccepted()) {
			int newLimit = (Integer) limitSpinner.getValue();
			setLimit(newLimit);
			return newLimit;
		}
		else {
			return -1;
		}
	}

	public void close() {}

	public Action getOutgoingAction() {
		return refAction;
	}

	public SelectedObjectsAction getSelectedObjectsAction() {
		return selectedObjectsAction;
	}

	public SelectedClassAction getSelectedClassAction() {
		return selectedClassAction;
	}

	public InstanceAction getInstanceAction() {
		return instanceAction;
	}

	public LoaderAction getLoaderAction() {
		return loaderAction;
	}

	public RetainedAction getRetainedAction() {
		return retainedAction;
	}

	public CombinedAction getCombinedAction() {
		return combinedAction;
	}

	public CollectionItemsAction getCollectionAction() {
		return collectionAction;
	}

	public LoadedInstancesAction getLoadedAction() {
		return loadedAction;
	}

	public ClassLoaderAction getLoaderItemAction() {
		return loaderItemAction;
	}

	public RetainedObjectsAction getRetainedItemAction() {
		return retainedItemAction;
	}

	public ClassObjectsAction getInstancesItemAction() {
		return instancesItemAction;
	}

	public Action getOutgoingPathAction() {
		return outgoingPathAction;
	}

	public Action getIncomingPathAction() {
		return incomingPathAction;
	}

	public SelectionToggleAction getToggleAction() {
		return selectedToggle;
	}

	/**
	 * Adds the same item instances on every call; since a Swing component has one parent, adding
	 * them to a new popup takes them out of any earlier one. The separator splits the first two
	 * items from the rest.
	 */
	public void addMenuItems(JPopupMenu popupMenu) {
		popupMenu.add(selectedObjectsMenuItem);
		popupMenu.add(classObjectsMenuItem);
		popupMenu.addSeparator();
		popupMenu.add(collectionMenuItem);
		popupMenu.add(loadedInstancesMenuItem);
		popupMenu.add(classLoaderMenuItem);
		popupMenu.add(retainedMenuItem);
	}

	/**
	 * Shares the toggle action's model so every check box created here shows the same state.
	 */
	public JCheckBoxMenuItem createToggleItem() {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(selectedToggle);
		item.setModel(selectedToggle.getToggleModel());
		return item;
	}

	/**
	 * Stores the value in selected, which isSelected reports; an unchanged value returns early.
	 */
	public void setReadOnly(boolean readOnly) {
		if (readOnly == selected) {
			return;
		}
		selected = readOnly;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Resets selected to the subclass default, pushes it into the toggle model so check boxes
	 * follow, then calls the isAvailable hook.
	 */
	public void refreshState() {
		setReadOnly(isSelectedDefault());
		selectedToggle.getToggleModel().setSelected(selected);

		isAvailable();
	}

	public void refreshAll() {
	}

	public ViewContainer getOwner() {
		return context;
	}

	public PathCalculator getPathCalculator() {
		return pathCalculator;
	}

	public void onAttach() {}

	/**
	 * Deactivates the path calculator and wakes any thread blocked in a show or compute method;
	 * pending ids and entries are left in place, so a late response is still processed.
	 */
	public void cancelCalculations() {
		if (pathCalculator != null) {
			pathCalculator.setActive(false);
		}
		synchronized (outgoingLock) {
			outgoingLock.notifyAll();
		}
		synchronized (incomingLock) {
			incomingLock.notifyAll();
		}
		synchronized (gcRootLock) {
			gcRootLock.notifyAll();
		}
	}

	/**
	 * Removes placeholder items from the caller's list, then works out which actions apply.
	 * Multi-item flags are ORed over all items; the single-item flags are computed only when
	 * exactly one real item remains and it has no group.
	 */
	public void updateSelection(List<SelectionItem> selection) {
		boolean referencesAvailable = false;
		boolean outgoingAvailable = false;
		boolean anyClass = false;
		boolean reloadAvailable = false;
		boolean singleInstance = false;
		boolean collectionAvailable = false;
		boolean loaderAvailable = false;
		boolean classLoaderAvailable = false;
		Set<HeapEntry> entries = new HashSet<>();
		Set<HeapEntry> classLoaders = new HashSet<>();
		// hasClassObject needs this map to tell whether an entry has a class object.
		com.zendeno.core.util.collections.maps.HotspotMap hotspotMap = getProfiler().getHeapData().getHotspotMap();
		for (Iterator<SelectionItem> iterator = selection.iterator(); iterator.hasNext();) {
			SelectionItem value = iterator.next();
			if (value.isPlaceholder()) {
				iterator.remove();
				continue;
			}

			HeapEntry entry = value.getEntry();
			HeapReference reference = value.getReference();
			// Class loader nodes go only to classLoaders; grouped items go to neither set but can
			// still enable references and reload.
			if (value.isClassLoaderNode()) {
				classLoaders.add(entry);
			}
			else if (value.getGroup() == null) {
				if (entry != null) {
					entries.add(entry);
				}
				outgoingAvailable |= (entry != null) && entry.hasClassObject(hotspotMap);
				anyClass |= (entry != null) && (entry.getKind() == ObjectKind.CLASS);
			}
			referencesAvailable |= (entry != null);
			// Once any earlier item had an entry, referencesAvailable stays true, so
			// reloadAvailable holds if any item has an entry or any reference has an UNKNOWN value
			// type. Example: one grouped item with a null entry and an UNKNOWN reference gives
			// reloadAvailable true and referencesAvailable false.
			reloadAvailable |= (referencesAvailable ||
				(reference != null) && (reference.getValueType() == ValueType.UNKNOWN));
		}

		// Counts only real items, since placeholders were removed above.
		boolean isSingle = selection.size() == 1;
		if (isSingle) {
			SelectionItem value = selection.get(0);
			HeapEntry entry = value.getEntry();
			HeapReference reference = value.getReference();
			if (value.getGroup() == null) {
				singleInstance = ((entry != null) && (entry.getKind() == ObjectKind.INSTANCE)) || ((reference != null) && reference.getValueType().isObject());
				collectionAvailable = (entry != null) &&
					((entry.getKind() == ObjectKind.INSTANCE && entry.getClassInfo().isCollection()) || (entry.getKind() == ObjectKind.OBJECT_ARRAY));
				loaderAvailable = (entry != null) &&
					(entry.getKind() == ObjectKind.INSTANCE && entry.getClassInfo().isClassLoader());
				if (loaderAvailable) {
					// Needs a concrete InstanceEntry whose id is not -1; otherwise the loader item
					// stays disabled even though the loaded-instances item is enabled.
					classLoaderAvailable = (entry instanceof InstanceEntry) && entry.getId() != -1;
				}
			}
		}
		context.setState(context.getController().getState());
		context.getUseSelectionAction().setEnabled(reloadAvailable);
		// An entry with a class object gets the single-class wording; failing that, a selected
		// class entry switches the item to the instances wording if supportsMultiple allows it.
		if (outgoingAvailable) {
			instancesItemAction.setEnabled(true);
			updateInstancesText(false);
		}
		else if (anyClass && supportsMultiple()) {
			instancesItemAction.setEnabled(true);
			updateInstancesText(true);
		}
		else {
			instancesItemAction.setEnabled(false);
		}
		// Retained objects also need the profiler to report retained sizes as available.
		retainedItemAction.setEnabled(reloadAvailable && getProfiler().isRetainedSizeAvailable());
		context.setReferencesEnabled(reloadAvailable);
		// The path actions require exactly one item that is an instance or an object-valued
		// reference.
		boolean anotherOk = selection.size() > 1;
		outgoingPathAction.setEnabled(singleInstance && !anotherOk);
		incomingPathAction.setEnabled(singleInstance && !anotherOk);
		collectionAction.setEnabled(collectionAvailable);
		loadedAction.setEnabled(loaderAvailable);
		loaderItemAction.setEnabled(classLoaderAvailable);

		// Entries are handed to the actions only when some item had an entry; otherwise the
		// actions keep their previous entries.
		if (referencesAvailable) {
			if (isSingle) {
				// With one item and referencesAvailable true, that item is the one with the entry,
				// so entry is not null here; its class info may be, hence the check below.
				HeapEntry entry = selection.get(0).getEntry();
				com.zendeno.core.heap.MethodInfo classInfo = entry.getClassInfo();
				instanceAction.setEntry(entry);
				instanceAction.setJavaLangClass(classInfo != null && classInfo.isJavaLangClass());
				loaderAction.setEntry(entry);
				retainedAction.setEntry(entry);
			}
			selectedObjectsAction.setEntries(entries);
			selectedClassAction.setEntries(entries);
			combinedAction.setEntries(entries, classLoaders);
			refAction.setEntries(entries, classLoaders);
		}
	}

	private void updateInstancesText(boolean all) {
		instancesItemAction.setForInstances(all);
		classObjectsMenuItem.setText(all ? "Instances of Selected java.lang.Class Objects" : "Selected java.lang.Class Objects");
	}

	/**
	 * Subclasses return false to keep the instances option off when the selection holds classes
	 * but no entry with a class object.
	 */
	protected boolean supportsMultiple() {
		return true;
	}

	/**
	 * Like refreshState, but assigns directly instead of going through setReadOnly and does not
	 * call isAvailable.
	 */
	public void refreshSelected() {
		selected = isSelectedDefault();
		selectedToggle.getToggleModel().setSelected(selected);
	}

	/**
	 * Responses are matched by exact class, so subclasses of the response types fall through. A
	 * reference response is consumed only if its request id is still pending; the waiter is then
	 * notified and the method returns.
	 */
	@Override
	public void profilingDataAvailable(DataEvent event) {
		ProfilingData commandResponse = event.getResponse();
		if (commandResponse.getClass() == ReferencesResponse.class) {
			boolean error = commandResponse.hasError();
			ReferencesResponse referencesResponse = (ReferencesResponse) commandResponse;
			if (referencesResponse.isOutgoing()) {
				synchronized (outgoingLock) {
					// Removing the id both claims the response and keeps a duplicate delivery from
					// being applied twice.
					if (pendingIds.remove(event.getRequestId())) {
						if (error) {
							// An error is reported, but the references received are still added.
							getProfiler().showError(commandResponse, "Error finding outgoing references");
						}
						Collection<HeapReference> references = referencesResponse.getReferences();
						for (HeapReference reference: references) {
							// Outgoing references carry their owner, so each one is attached to
							// its own entry rather than to the requested one.
							EntryReference ownerReference = (EntryReference) reference;
							addReference(reference, ownerReference.getEntry());
						}
						context.onReferencesLoaded();
						outgoingLock.notifyAll();
						return;
					}
				}
			}
			else if (pendingIncoming != null) {
				synchronized (incomingLock) {
					if (pendingIds.remove(event.getRequestId())) {
						if (error) {
							getProfiler().showError(commandResponse, "Error finding incoming references");
						}
						addReferences(referencesResponse.getReferences(), pendingIncoming);
						pendingIncoming = null;
						context.onReferencesLoaded();
						incomingLock.notifyAll();
						return;
					}
				}
			}
		}
		else if (commandResponse.getClass() == GcRootPathResponse.class) {
			// GC root answers carry no tracked id; they are matched only by a pending entry.
			if (pendingGcRoot != null) {
				GcRootPathResponse gcRootResponse = (GcRootPathResponse) commandResponse;
				if (gcRootResponse.isAborted()) {
					try {
						// invokeAndWait blocks this thread until the agent status has been updated
						// on the event thread.
						EventQueue.invokeAndWait(() -> {
							AgentStatus.setAvailable(false);
						});
					}
					catch (InterruptedException | InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				else if (gcRootResponse.hasError()) {
					getProfiler().showError(gcRootResponse, "Error calculating path to GC root");
				}
				synchronized (gcRootLock) {
					// Abort and error set gcRootFound to true so reportNoPath adds no second
					// message; otherwise found means a non-empty path, and the path is passed on
					// even when empty.
					if (gcRootResponse.isAborted() || gcRootResponse.hasError()) {
						gcRootFound = true;
					}
					else {
						gcRootFound = gcRootResponse.getPath().size() > 0;
						addReferenceChain(gcRootResponse.getPath(), pendingGcRoot);
					}
					pendingGcRoot = null;
					// Wakes computeGcRootPath, which then returns gcRootFound.
					gcRootLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Both requests block, so with both flags set the outgoing request finishes before the
	 * incoming one is sent.
	 */
	public void showReferences(HeapEntry entry, int first, int maxResults) {
		if (getAction()) {
			showOutgoingReferences(entry, first, maxResults);
		}
		if (getTitle()) {
			showIncomingReferences(entry, first, maxResults);
		}
	}

	protected boolean isOptionalEnabled() {
		return false;
	}

	/**
	 * Following paths needs both the subclass opt-in, which is off by default, and the heap walker
	 * setting.
	 */
	protected boolean isPathFollowing() {
		boolean followPaths = ConfigManager.getInstance().getConfig().getHeapWalkerSettings().isFollowPaths();
		return isOptionalEnabled() && followPaths;
	}

	/**
	 * Calculates and displays incoming references for a given object.
	 */
	public void showIncomingReferences(HeapEntry entry, int first, int maxResults) {
		// Nothing is requested and nothing awaited while the frontend is disconnected.
		if (!isSettingEnabled()) {
			return;
		}
		context.onReferencesRequested();
		// The id is added while the lock is held, and the listener needs the same lock to check
		// it, so an answer arriving before wait blocks until wait releases the lock and is not
		// lost. The thread stays blocked until that answer, cancelCalculations or an interrupt,
		// which is swallowed.
		synchronized (incomingLock) {
			pendingIncoming = entry;
			int id = context.getActionHost().requestIncomingReferences(entry.getId(), isPathFollowing(), first,
					maxResults);
			pendingIds.add(id);
			try {
				incomingLock.wait();
			}
			catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * True when the frontend connection is up; every request method checks it first.
	 */
	protected final boolean isSettingEnabled() {
		return ((FrontendContext)getProfiler().getFrontendContext()).getConnection().isConnected();
	}

	public HeapWalkerPanel2 getProfiler() {
		return context.getController().getHeapWalkerPanel();
	}

	/**
	 * Calculates and displays outgoing references.
	 */
	public void showOutgoingReferences(HeapEntry entry, int first, int maxResults) {
		// Outgoing references with no id filter.
		showReferencesFor(entry, null, first, maxResults);
	}

	/**
	 * Same handshake as showIncomingReferences but on outgoingLock; a non-null filterReferenceIds
	 * is sent with the request.
	 */
	public void showReferencesFor(HeapEntry entry, Set<Long> filterReferenceIds, int first, int maxResults) {
		if (!isSettingEnabled()) {
			return;
		}
		context.onReferencesRequested();
		synchronized (outgoingLock) {
			ActionHost actionHost = context.getActionHost();
			int id = actionHost.requestOutgoingReferences(entry
					.getId(), filterReferenceIds, isPathFollowing(), first, maxResults);
			pendingIds.add(id);
			try {
				outgoingLock.wait();
			}
			catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Needs an active calculator that is not cancelled. The task is handed to a progress dialog
	 * built on the event thread; after the dialog closes, a cancel is reported to the profiler and
	 * a missing path produces a message.
	 */
	public void showGcRootPath(HeapEntry entry) {
		if (!isSettingEnabled() || !ensureDialog()) {
			return;
		}

		PathToRootTask task = new PathToRootTask(entry);
		EditorUiUtils.runOnEventThread(() -> {
			ProgressDialog dialog = new ProgressDialog(
				getProfiler().getWindow(),
				"Please wait",
				false,
				"Calculating path to GC roots ...",
				null,
				true,
				null,
				task
			);
			// The dialog exists only after construction, so the task learns of it here, before
			// attachDialog can use it.
			task.setDialog(dialog);
			dialog.setVisible(true);
			dialog.dispose();

			if (dialog.isCanceled()) {
				getProfiler().onPathCalculationCanceled();
			}
			// Shows the message only when the task did not set found.
			task.reportNoPath();
		});
	}

	/**
	 * Creates the calculator once and activates it on the event thread, running directly when
	 * already there and otherwise waiting through invokeAndWait, so the field is set before the
	 * check below.
	 */
	private boolean ensureDialog() {
		Runnable runnable = () -> {
			if (pathCalculator == null) {
				pathCalculator = new PathCalculator(getProfiler());
			}
			pathCalculator.setActive(true);
		};

		try {
			if (EventQueue.isDispatchThread()) {
				runnable.run();
			}
			else {
				SwingUtilities.invokeAndWait(runnable);
			}
		}
		catch (InterruptedException | InvocationTargetException e) {
			e.printStackTrace();
		}

		// False if the calculator was never created or has been cancelled.
		return pathCalculator != null && !pathCalculator.isCanceled();
	}

	/**
	 * Uses the calculator's path count, mode and root filter, so ensureDialog must have created it
	 * first. Blocks until the listener or cancelCalculations notifies gcRootLock, then returns the
	 * flag; after a cancel that flag still holds its previous value.
	 */
	private boolean computeGcRootPath(HeapEntry entry) {
		synchronized (gcRootLock) {
			pendingGcRoot = entry;

			ActionHost actionHost = context.getActionHost();
			actionHost.requestPathToGcRoot(entry.getId(),
				pathCalculator.getMaxPaths(), pathCalculator.getPathMode(), pathCalculator.getRootFilter(), isPathFollowing());
			try {
				gcRootLock.wait();
			}
			catch (InterruptedException ex) {
			}
		}
		return gcRootFound;
	}

	/**
	 * Default filter for subclasses that add no filtering.
	 */
	public ReferenceFilter createFilter() {
		return new AcceptAllFilter();
	}

	/**
	 * Includes every row, excludes none and reports itself inactive.
	 */
	private static class AcceptAllFilter implements ReferenceFilter {

		@Override
		public boolean isIncluded(int row) {
			return true;
		}

		@Override
		public boolean isExcluded(int row) {
			return false;
		}

		@Override
		public boolean isActive() {
			return false;
		}
	}

	/**
	 * found stays false until run completes, so reportNoPath treats a run that never finished as
	 * no path found.
	 */
	private class PathToRootTask implements Runnable {

		private boolean found;
		private HeapEntry root;
		private ProgressDialog dialog;

		public PathToRootTask(HeapEntry root) {
			this.root = root;
		}

		@Override
		public void run() {
			// On a found path the subclass receives the dialog, which setDialog must have supplied
			// first.
			found = computeGcRootPath(root);
			if (found) {
				attachDialog(dialog);
			}
		}

		public void reportNoPath() {
			if (!found) {
				DialogUtil.showMessage(getProfiler().getWindow(), "No path to root found", "No path to a GC root was found. The selected object is not strongly referenced.", 2);
			}
		}

		public void setDialog(ProgressDialog dialog) {
			this.dialog = dialog;
		}
	}
}
