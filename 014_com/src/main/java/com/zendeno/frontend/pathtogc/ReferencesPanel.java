/*
 * Base class for a references panel that asks the profiling backend for outgoing references,
 * incoming references and paths to GC roots, blocking the calling thread until the answer is
 * handled. Each fetch records its request id or pending node and then waits on a lock for its
 * kind. profilingDataAvailable, registered for the three response types, matches the reply, passes
 * the results to the abstract addReference, addReferences or setRootObject hooks, and wakes the
 * waiter. The class also sets the enabled state and targets of the context-menu actions from the
 * tree selection, and asks the user to confirm before showing more references than the configured
 * limit.
 */
package com.zendeno.frontend.pathtogc;

import com.welneria.framework.gui.InputDialog;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.view.HeapWalkerReferencesSettings;
import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.InstanceTreeModel;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceTreeNode;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.calltree.TaggedReference;
import com.zendeno.core.comm.events.ProfilingEvent;
import com.zendeno.core.comm.events.ProfilingListener;
import com.zendeno.core.snapshot.CollectionResponse;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SingleClassResponse;
import com.zendeno.core.snapshot.SingleObjectResponse;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.modules.heapwalker.views.actions.DefaultObjectsAction;
import com.zendeno.frontend.referencegraph.actions.ClassInstancesAction;
import com.zendeno.frontend.referencegraph.actions.ClassLoaderInstanceAction;
import com.zendeno.frontend.referencegraph.actions.CollectionMembersAction;
import com.zendeno.frontend.referencegraph.actions.LoadedInstancesAction;
import com.zendeno.frontend.referencegraph.actions.RetainedItemsAction;
import com.zendeno.frontend.referencegraph.actions.SelectedClassesAction;
import com.zendeno.frontend.referencegraph.actions.ShowBytecodeAction;
import com.zendeno.frontend.referencegraph.actions.ShowObjectIdsAction;
import com.zendeno.frontend.referencegraph.actions.ShowSourceAction;
import com.zendeno.frontend.referencegraph.actions.UseItemsInSelectedCollectionAction;
import com.zendeno.frontend.referencegraph.actions.UseLoadedInstancesByClassLoaderAction;
import com.zendeno.frontend.referencegraph.actions.UseRetainedObjectsAction;
import com.zendeno.frontend.referencegraph.actions.UseSelectedClassLoaderAction;
import com.zendeno.frontend.referencegraph.actions.UseSelectedClassObjectsAction;
import com.zendeno.frontend.modules.heapwalker.views.references.tree.ActiveStateProvider;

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

public abstract class ReferencesPanel implements ProfilingListener, ActiveStateProvider {
  /**
   * Ids of outgoing and incoming requests that have not been answered yet; a CollectionResponse
   * whose id is missing here is dropped.
   */
  private Set<Integer> pendingRequests = new HashSet<Integer>();

  private ObjectSetPanel window;

  /**
   * Node of the outstanding incoming request, set before sending and cleared once its references
   * are added; incoming CollectionResponses are ignored while it is null.
   */
  private BaseTreeModel pendingIncomingObject;
  /**
   * Node that is waiting for a path-to-root reply; SingleObjectResponses are ignored while it is
   * null.
   */
  private BaseTreeModel pendingRootObject;

  /**
   * Created lazily on the event thread by ensureRootFinder; supplies the root limit and traversal
   * flags for sendPathToRoot.
   */
  private PathToRootOptions rootFinder;

  /**
   * Fetch threads wait on these monitors; profilingDataAvailable and disposeResources call
   * notifyAll on them.
   */
  private final Object incomingLock = new Object();
  protected final Object outgoingLock = new Object();
  private final Object rootLock = new Object();
  /**
   * Result of the last path-to-root request, written under rootLock before waitForRootPath is
   * woken.
   */
  private boolean rootFound;

  private ShowObjectIdsAction selectAction;
  /**
   * Active flag reported by isActive; resetState and resetSelected copy it into selectAction's
   * toggle model.
   */
  private boolean selected;
  private DefaultObjectsAction defaultAction;
  private SelectedClassesAction filterAction;

  private ClassInstancesAction mergeAction;
  private CollectionMembersAction detailAction;
  private LoadedInstancesAction pathAction;
  private ClassLoaderInstanceAction infoAction;
  private RetainedItemsAction clipboardAction;
  private UseItemsInSelectedCollectionAction outgoingAction;
  private UseLoadedInstancesByClassLoaderAction loaderInstancesAction;
  private UseSelectedClassLoaderAction classLoaderAction;
  private UseRetainedObjectsAction retainedAction;
  private UseSelectedClassObjectsAction selectedObjectsAction;
  private JMenuItem selectedObjectsItem;
  private JMenuItem selectedObjectsMenuItem;
  private JMenuItem collectionMenuItem;
  private JMenuItem loaderInstancesMenuItem;
  private JMenuItem classLoaderMenuItem;
  private JMenuItem retainedMenuItem;
  private ShowSourceAction collectionAction;
  private ShowBytecodeAction loaderAction;

  /**
   * Listeners for the three response types are added before any action exists, so every reply to a
   * fetch reaches this panel. The five Use... actions start disabled until updateActions sees a
   * suitable selection, and their menu items get fixed texts and no icons. The first item reuses
   * the owner's shared use action.
   */
  protected ReferencesPanel(ObjectSetPanel owner, ObjectInfoProvider infoProvider) {
    this.window = owner;
    ProfilingController viewModel = owner.getViewModel();
    viewModel.addCommandListener(SingleClassResponse.class, this);
    viewModel.addCommandListener(CollectionResponse.class, this);
    viewModel.addCommandListener(SingleObjectResponse.class, this);

    selectAction = new ShowObjectIdsAction(this);
    selectedObjectsAction = new UseSelectedClassObjectsAction(this);
    selectedObjectsAction.setEnabled(false);
    outgoingAction = new UseItemsInSelectedCollectionAction(this);
    outgoingAction.setEnabled(false);
    loaderInstancesAction = new UseLoadedInstancesByClassLoaderAction(this);
    loaderInstancesAction.setEnabled(false);
    classLoaderAction = new UseSelectedClassLoaderAction(this);
    classLoaderAction.setEnabled(false);
    retainedAction = new UseRetainedObjectsAction(this);
    retainedAction.setEnabled(false);

    defaultAction = new DefaultObjectsAction(this);
    filterAction = new SelectedClassesAction(this);
    mergeAction = new ClassInstancesAction(this);
    detailAction = new CollectionMembersAction(this);
    pathAction = new LoadedInstancesAction(this);
    infoAction = new ClassLoaderInstanceAction(this);
    clipboardAction = new RetainedItemsAction(this);

    selectedObjectsItem = owner.getUseAction().createMenuItem();
    selectedObjectsItem.setText("Selected Objects");
    selectedObjectsItem.setIcon(null);
    this.selectedObjectsMenuItem = selectedObjectsAction.createMenuItem();
    collectionMenuItem = outgoingAction.createMenuItem();
    collectionMenuItem.setText("Items in Selected Collection");
    collectionMenuItem.setIcon(null);
    loaderInstancesMenuItem = loaderInstancesAction.createMenuItem();
    loaderInstancesMenuItem.setText("Loaded Instances By Selected Class Loader");
    loaderInstancesMenuItem.setIcon(null);
    classLoaderMenuItem = classLoaderAction.createMenuItem();
    classLoaderMenuItem.setText("Selected Class Loader");
    classLoaderMenuItem.setIcon(null);
    retainedMenuItem = retainedAction.createMenuItem();
    retainedMenuItem.setText("Retained Objects");
    retainedMenuItem.setIcon(null);

    // Both actions take the class from infoProvider, not from the tree selection.
    collectionAction = new ShowSourceAction(owner, infoProvider);
    loaderAction = new ShowBytecodeAction(owner, infoProvider);
  }

  public abstract List<PathSelection> getReferenceItems();

  public abstract PathViewType getTree();

  public abstract void setActive(boolean active);

  protected abstract boolean isOutgoingEnabled();

  protected abstract boolean isIncomingEnabled();

  protected abstract boolean isSelectedByDefault();

  protected abstract void handleProgressDialog(ProgressDialog dialog);

  protected abstract void refreshContent();

  /**
   * Called under rootLock on the thread that delivers the response, with the root-path tree for
   * the node passed to showRootPath.
   */
  protected abstract void setRootObject(ReferenceTreeNode object, BaseTreeModel model);

  /**
   * Called once for each item of an outgoing response, with that item's TaggedReference owner as
   * the parent.
   */
  protected abstract void addReference(ObjectReference ref, BaseTreeModel model);

  /**
   * Receives every item of an incoming response together with pendingIncomingObject.
   */
  protected abstract void addReferences(Collection<ObjectReference> incoming,
      BaseTreeModel parent);

  /**
   * Threshold used by checkOutgoingLimit and checkIncomingLimit; setReferenceLimit stores the
   * value the user picks in the prompt.
   */
  protected abstract int getReferenceLimit();

  protected abstract void setReferenceLimit(int limit);

  /**
   * Checks only object arrays, by element count. It returns 0 when no prompt is needed and
   * otherwise the prompt's result. Example: with a limit of 1000, an array of 1500 elements
   * prompts, while a plain instance never does.
   */
  public int checkOutgoingLimit(BaseTreeModel obj) {
    if (obj.getType() == HeapObjectType.OBJECT_ARRAY
        && ((ArrayElement) obj).getSize() > getReferenceLimit()) {
      return promptReferenceLimit("outgoing");
    } else {
      return 0;
    }
  }

  /**
   * Compares the incoming count of any object type with the limit. It returns 0 when the count is
   * within the limit, -1 on cancel, or the limit the user chose.
   */
  public int checkIncomingLimit(BaseTreeModel obj) {
    if (obj.getIncomingCount() > getReferenceLimit()) {
      return promptReferenceLimit("incoming");
    } else {
      return 0;
    }
  }

  // Returns the chosen limit, or -1 if the user cancelled
  private int promptReferenceLimit(String direction) {
    // Starts at the current limit and allows 0 up to
    // HeapWalkerReferencesSettings.DEFAULT_INSTANCE_LIMIT in steps of 100. The current limit must
    // lie in that range, or the SpinnerNumberModel constructor throws IllegalArgumentException.
    JSpinner spinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(getReferenceLimit()),
        Integer.valueOf(0), HeapWalkerReferencesSettings.DEFAULT_INSTANCE_LIMIT, Integer.valueOf(100)));
    // "split" keeps the sentence and the spinner on one row, and "newline, spanx" puts the
    // question on its own full-width row.
    JPanel panel = new JPanel(new MigLayout("insets 10 0 5 0", "[]", "[]para[]"));
    panel.add(SwingLafUtils.createLabel("Only the first "), "split");
    panel.add(spinner);
    panel.add(SwingLafUtils.createLabel(direction + " references will be shown."));
    panel.add(SwingLafUtils.createLabel("Do you want to proceed?"), "newline, spanx");
    // Shows the old limit, read before the user edits the spinner.
    String message = "<html>There are more than <b>" + getReferenceLimit() + "</b> " + direction
        + " references. Showing large numbers of references<br>"
        + "can take a while and make the displayed data hard to navigate.";
    ProceedOption option = (ProceedOption) InputDialog.selectOption(this.window,
        new Object[] {message, panel}, "ZendeNo", 0, 3, null, ProceedOption.PROCEED,
        ProceedOption.CANCEL, false);
    if (!option.isProceed()) {
      return -1;
    } else {
      // The chosen value is stored through setReferenceLimit before it is returned, so later
      // checks compare against it.
      int instanceLimit = (Integer) spinner.getValue();
      setReferenceLimit(instanceLimit);
      return instanceLimit;
    }
  }

  public void onShown() {
  }

  /**
   * Accessors for the actions built in the constructor; several getter names differ from the field
   * they return, e.g. getExpandAction returns detailAction.
   */
  public Action getDefaultAction() {
    return defaultAction;
  }

  public SelectedClassesAction getFilterAction() {
    return filterAction;
  }

  public ClassInstancesAction getMergeAction() {
    return mergeAction;
  }

  public CollectionMembersAction getExpandAction() {
    return detailAction;
  }

  public LoadedInstancesAction getCollapseAction() {
    return pathAction;
  }

  public ClassLoaderInstanceAction getDetailAction() {
    return infoAction;
  }

  public RetainedItemsAction getClipboardAction() {
    return clipboardAction;
  }

  public UseItemsInSelectedCollectionAction getInfoAction() {
    return outgoingAction;
  }

  public UseLoadedInstancesByClassLoaderAction getOutgoingAction() {
    return loaderInstancesAction;
  }

  public UseSelectedClassLoaderAction getIncomingAction() {
    return classLoaderAction;
  }

  public UseRetainedObjectsAction getRetainedAction() {
    return retainedAction;
  }

  public UseSelectedClassObjectsAction getLoaderMenuAction() {
    return selectedObjectsAction;
  }

  public Action getCollectionAction() {
    return collectionAction;
  }

  public Action getSelectedObjectsAction() {
    return loaderAction;
  }

  public ShowObjectIdsAction getSelectAction() {
    return selectAction;
  }

  /**
   * The owner's shared item and the selected-objects item come first, then a separator, then the
   * four remaining Use... items in a fixed order.
   */
  public void populateMenu(JPopupMenu menu) {
    menu.add(selectedObjectsItem);
    menu.add(selectedObjectsMenuItem);
    menu.addSeparator();
    menu.add(collectionMenuItem);
    menu.add(loaderInstancesMenuItem);
    menu.add(classLoaderMenuItem);
    menu.add(retainedMenuItem);
  }

  /**
   * Gives the check box selectAction's toggle model, so the menu item and the action share one
   * selected state.
   */
  public JCheckBoxMenuItem createSelectMenuItem() {
    JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(selectAction);
    checkBoxMenuItem.setModel(selectAction.getToggleModel());
    return checkBoxMenuItem;
  }

  public void setSelectedState(boolean active) {
    if (active != selected) {
      this.selected = active;
    }
  }

  @Override
  public boolean isActive() {
    return selected;
  }

  /**
   * Restores the default active state, pushes it into the shared toggle model, then lets the
   * subclass redraw.
   */
  public void resetState() {
    setSelectedState(isSelectedByDefault());
    selectAction.getToggleModel().setSelected(selected);
    refreshContent();
  }

  public ObjectSetPanel getWindow() {
    return window;
  }

  public PathToRootOptions getRootFinder() {
    return rootFinder;
  }

  public void onHidden() {
  }

  /**
   * Turns off the root finder and wakes every thread blocked in fetchOutgoing, fetchIncoming or
   * waitForRootPath, which then return without a reply. Pending ids and pending nodes are left in
   * place.
   */
  public void disposeResources() {
    if (rootFinder != null) {
      rootFinder.setActive(false);
    }
    synchronized (outgoingLock) {
      outgoingLock.notifyAll();
    }
    synchronized (incomingLock) {
      incomingLock.notifyAll();
    }
    synchronized (rootLock) {
      rootLock.notifyAll();
    }
  }

  /**
   * Computes enabled state and targets for every context action from the selected nodes. Obsolete
   * nodes are removed from the caller's list in place, so the size checks below count only live
   * nodes.
   */
  public void updateActions(List<PathSearchRequest> selectedNodes) {
    boolean enableRetained = false;
    boolean enableSelected = false;
    boolean enableClasses = false;
    boolean enableUse = false;
    boolean enableSrc = false;
    boolean enableInfos = false;
    boolean enableInstances = false;
    boolean enableLoader = false;
    // Plain objects and class nodes are collected separately; grouped nodes add to neither set.
    Set<BaseTreeModel> selectedObjects = new HashSet<BaseTreeModel>();
    Set<BaseTreeModel> selectedClasses = new HashSet<BaseTreeModel>();

    ClassLookup classLookup = getSessionController().getFrameRegistry().getClassLookup();

    Iterator<PathSearchRequest> iterator = selectedNodes.iterator();
    while (iterator.hasNext()) {
      PathSearchRequest node = iterator.next();
      if (node.isObsolete()) {
        iterator.remove();
        continue;
      }
      BaseTreeModel obj = node.getObject();
      ObjectReference ref = node.getReference();
      if (node.isClassNode()) {
        selectedClasses.add(obj);
      } else if (node.getGroup() == null) {
        if (obj != null) {
          selectedObjects.add(obj);
        }
        enableRetained |= obj != null && obj.isClassObject(classLookup);
        enableSelected |= obj != null && (obj.getType() == HeapObjectType.CLASS);
      }
      // enableSrc turns on once any node, including class and group nodes, has an object.
      // enableUse also turns on for a node with no object whose reference type is UNKNOWN.
      enableSrc |= (obj != null);
      enableUse |= enableSrc || (ref != null && ref.getReferenceType() == ReferenceType.UNKNOWN);
    }
    // The single-selection options look only at the one remaining node, and only if it is not
    // grouped.
    boolean singleObject = selectedNodes.size() == 1;
    if (singleObject) {
      PathSearchRequest selectedNode = selectedNodes.get(0);
      BaseTreeModel obj = selectedNode.getObject();
      ObjectReference ref = selectedNode.getReference();
      if (selectedNode.getGroup() == null) {
        enableInfos = (obj != null && obj.getType() == HeapObjectType.INSTANCE)
            || (ref != null && ref.getReferenceType().isInstanceLinked());
        enableClasses = obj != null && ((obj.getType() == HeapObjectType.INSTANCE && obj.getClassData().isCollection())
            || obj.getType() == HeapObjectType.OBJECT_ARRAY);
        enableInstances = obj != null && obj.getType() == HeapObjectType.INSTANCE
            && obj.getClassData().isClassLoader();
        if (enableInstances) {
          // Only an InstanceTreeModel with an id other than -1 enables the class-loader action.
          enableLoader = obj instanceof InstanceTreeModel && obj.getId() != -1L;
        }
      }
    }
    getWindow().updateSnapshot(getWindow().getOwner().getCurrentSnapshot());
    getWindow().getUseAction().setEnabled(enableUse);
    // A class object anywhere in the selection wins, putting selectedObjectsAction in non-instance
    // mode. Instance mode needs a CLASS-typed object, no class object and canShowGroups returning
    // true.
    if (enableRetained) {
      selectedObjectsAction.setEnabled(true);
      selectedObjectsAction.setUseInstances(false);
    } else if (enableSelected && canShowGroups()) {
      selectedObjectsAction.setEnabled(true);
      selectedObjectsAction.setUseInstances(true);
    } else {
      selectedObjectsAction.setEnabled(false);
    }
    // Retained objects need both a usable selection and a refreshable session.
    retainedAction.setEnabled(enableUse && getSessionController().isRefreshable());
    getWindow().setEnabledState(enableUse);
    boolean multipleSelection = selectedNodes.size() > 1;
    // enableInfos can only be true for a single selection, so source and bytecode actions are on
    // just for one instance or one instance-linked reference.
    collectionAction.setEnabled(enableInfos && !multipleSelection);
    loaderAction.setEnabled(enableInfos && !multipleSelection);
    outgoingAction.setEnabled(enableClasses);
    loaderInstancesAction.setEnabled(enableInstances);
    classLoaderAction.setEnabled(enableLoader);
    // Targets change only when some node has an object; otherwise these actions keep their
    // previous objects.
    if (enableSrc) {
      if (singleObject) {
        // Never null here: with one node, enableSrc could only come from that node's object.
        BaseTreeModel obj = selectedNodes.get(0).getObject();
        ClassData classData = obj.getClassData();
        detailAction.setObject(obj);
        // includeKeys is set only for map classes; a null ClassData counts as not a map.
        detailAction.setIncludeKeys(classData != null && classData.isMap());
        pathAction.setObject(obj);
        infoAction.setObject(obj);
      }
      filterAction.setObjects(selectedObjects);
      mergeAction.setObjects(selectedObjects);
      clipboardAction.setObjects(selectedObjects, selectedClasses);
      defaultAction.setObjects(selectedObjects, selectedClasses);
    }
  }

  /**
   * Subclasses may return false to keep selectedObjectsAction out of instance mode for CLASS-typed
   * objects.
   */
  protected boolean canShowGroups() {
    return true;
  }

  /**
   * Same as resetState except that it assigns the field directly and does not refresh the
   * subclass.
   */
  public void resetSelected() {
    selected = isSelectedByDefault();

    selectAction.getToggleModel().setSelected(selected);
  }

  /**
   * Runs on the thread that delivers profiling events; exact class checks pick the branch, so
   * subclasses of the response types match none of them.
   */
  @Override
  public void profilingDataAvailable(ProfilingEvent event) {
    ProfilingData data = event.getData();
    if (data.getClass() == CollectionResponse.class) {
      boolean failed = data.isFailed();
      CollectionResponse response = (CollectionResponse) data;
      if (response.isOutgoing()) {
        synchronized (outgoingLock) {
          // Removing the id both checks and consumes it, so a reply this panel did not request, or
          // a duplicate, changes nothing.
          if (!pendingRequests.remove(event.getRequestId())) {
            return;
          }
          // A failed reply is reported, yet its items are still added and the waiter is still
          // woken.
          if (failed) {
            getSessionController().reportError(data, "Error finding outgoing references");
          }
          for (ObjectReference item : response.getItems()) {
            addReference(item, ((TaggedReference) item).getOwner());
          }
          window.reset();
          outgoingLock.notifyAll();
        }
      } else if (pendingIncomingObject != null) {
        synchronized (incomingLock) {
          if (!pendingRequests.remove(event.getRequestId())) {
            return;
          }
          if (failed) {
            getSessionController().reportError(data, "Error finding incoming references");
          }
          addReferences(response.getItems(), pendingIncomingObject);
          // Cleared before the notify, so the next fetchIncoming starts from a fresh pending node.
          pendingIncomingObject = null;
          window.reset();
          incomingLock.notifyAll();
        }
      }
    } else if (data.getClass() == SingleObjectResponse.class && pendingRootObject != null) {
      SingleObjectResponse objectResponse = (SingleObjectResponse) data;
      if (objectResponse.isOutOfMemory()) {
        try {
          // Shows the warning on the event thread and blocks this thread until that call returns.
          EventQueue.invokeAndWait(() -> IconLoader.showOutOfMemoryWarning());
        } catch (InterruptedException | InvocationTargetException e) {
          e.printStackTrace();
        }
      } else if (objectResponse.isFailed()) {
        getSessionController().reportError(objectResponse, "Error calculating path to GC root");
      }
      synchronized (rootLock) {
        // Failure and out-of-memory set rootFound true, so PathToRootTask calls
        // handleProgressDialog and shows no "no path" message. Otherwise rootFound is true only if
        // the returned tree has children; a tree with 0 children gives false.
        if (objectResponse.isOutOfMemory() || objectResponse.isFailed()) {
          rootFound = true;
        } else {
          rootFound = objectResponse.getObject().childCount() > 0;
          setRootObject(objectResponse.getObject(), pendingRootObject);
        }
        pendingRootObject = null;
        rootLock.notifyAll();
      }
    }
  }

  /**
   * Runs the outgoing fetch before the incoming one, each blocking in turn, so with both enabled
   * the caller waits for two round trips.
   */
  public void fetchReferences(BaseTreeModel obj, int first, int itemCount) {
    if (isOutgoingEnabled()) {
      fetchOutgoing(obj, first, itemCount);
    }
    if (isIncomingEnabled()) {
      fetchIncoming(obj, first, itemCount);
    }
  }

  /**
   * False by default, which keeps isFullDepthEnabled false unless a subclass overrides this.
   */
  protected boolean supportsRootPaths() {
    return false;
  }

  /**
   * Reads the session setting on every call, so a change applies to the next request.
   */
  protected boolean isFullDepthEnabled() {
    boolean calculateFullDepthPath = ((SessionFrame) getSessionController().getFrame())
        .getSessionConf().getReferenceSettings().isCalculateFullDepthPath();
    return supportsRootPaths() && calculateFullDepthPath;
  }

  /**
   * Blocks the caller until the reply is handled or disposeResources wakes it, so calling it on
   * the event thread freezes the UI meanwhile. When not connected it returns at once. The lock is
   * held while sending, so the listener cannot notify before wait has released it.
   */
  public void fetchIncoming(BaseTreeModel node, int offset, int maxCount) {
    if (!isProfilingActive()) {
      return;
    }
    window.beginWaiting();
    synchronized (incomingLock) {
      pendingIncomingObject = node;
      int requestId = window.getViewModel().sendSingleIncomingReferences(node.getId(),
          isFullDepthEnabled(), offset, maxCount);
      pendingRequests.add(requestId);
      // Woken up by profilingDataAvailable once the response has been processed
      try {
        // An interrupt ends the wait quietly; the request id and pending node stay set, and a
        // later reply is still added.
        incomingLock.wait();
      } catch (InterruptedException e) {
      }
    }
  }

  protected final boolean isProfilingActive() {
    // The frame must be a SessionFrame, or the cast throws ClassCastException.
    SessionFrame frame = (SessionFrame) getSessionController().getFrame();
    return frame.getController().isConnected();
  }

  /**
   * Heap walker view reached through the owning panel; used for error reports, settings, class
   * lookup and the parent window.
   */
  public HeapWalkerView getSessionController() {
    return window.getOwner().getHeapWalker();
  }

  /**
   * Outgoing fetch with no exclusion set.
   */
  public void fetchOutgoing(BaseTreeModel node, int offset, int maxCount) {
    requestReferences(node, null, offset, maxCount);
  }

  /**
   * Uses the same blocking protocol as fetchIncoming but under outgoingLock and with no
   * pending-node field, because each returned item names its owner. exclude is sent to the backend
   * unchanged and may be null.
   */
  public void requestReferences(BaseTreeModel node, Set<Long> exclude, int offset, int maxCount) {
    if (!isProfilingActive()) {
      return;
    }
    window.beginWaiting();
    synchronized (outgoingLock) {
      ProfilingController viewModel = window.getViewModel();
      int requestId = viewModel.sendSingleOutgoingReferences(node.getId(), exclude,
          isFullDepthEnabled(), offset, maxCount);
      pendingRequests.add(requestId);
      // Woken up by profilingDataAvailable once the response has been processed
      try {
        outgoingLock.wait();
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Does nothing when not connected or when the root finder is cancelled. The task and a
   * ProgressDialog are set up on the event thread. After the dialog closes, a finished dialog
   * triggers a refresh, and reportNoPath runs in every case, showing its message whenever found is
   * still false.
   */
  public void showRootPath(BaseTreeModel object) {
    if (!isProfilingActive() || !ensureRootFinder()) {
      return;
    }
    PathToRootTask task = new PathToRootTask(object);
    SwingLafUtils.runOnEdt(() -> {
      ProgressDialog dialog = new ProgressDialog(getSessionController().getParentWindow(), "Please wait", false,
          "Calculating path to GC roots ...", null, true, null, task);
      task.setDialog(dialog);
      dialog.setVisible(true);
      dialog.dispose();
      if (dialog.isFinished()) {
        getSessionController().handleRefresh();
      }
      task.reportNoPath();
    });
  }

  /**
   * Creates and activates the root finder on the event thread, running it directly when already
   * there, because invokeAndWait throws when called from that thread. It returns false if the
   * finder is missing or was cancelled.
   */
  private boolean ensureRootFinder() {
    Runnable activateRootFinder = () -> {
      if (rootFinder == null) {
        rootFinder = new PathToRootOptions(getSessionController());
      }
      rootFinder.setActive(true);
    };
    try {
      if (EventQueue.isDispatchThread()) {
        activateRootFinder.run();
      } else {
        SwingUtilities.invokeAndWait(activateRootFinder);
      }
    } catch (InterruptedException | InvocationTargetException e) {
      e.printStackTrace();
    }
    return rootFinder != null && !rootFinder.isCancelled();
  }

  /**
   * Holds rootLock while sending, so the reply handler cannot notify before the wait begins.
   * Returns the rootFound value set by that handler, or the previous value when woken by
   * disposeResources or an interrupt.
   */
  private boolean waitForRootPath(BaseTreeModel object) {
    synchronized (rootLock) {
      pendingRootObject = object;
      window.getViewModel().sendPathToRoot(object.getId(), rootFinder.getRootLimit(),
          rootFinder.isStopAtClasses(), rootFinder.isFollowWeakReferences(),
          isFullDepthEnabled());
      try {
        rootLock.wait();
      } catch (InterruptedException e) {
      }
    }
    return rootFound;
  }

  /**
   * Couples the blocking wait with its progress dialog; found is written by run and read by
   * reportNoPath after the dialog closes.
   */
  private class PathToRootTask implements Runnable {
    private BaseTreeModel model;
    private boolean found;
    private ProgressDialog dialog;

    public PathToRootTask(BaseTreeModel object) {
      this.model = object;
    }

    @Override
    public void run() {
      found = waitForRootPath(model);
      if (found) {
        // Uses the dialog given to setDialog, which is set before the dialog is shown.
        handleProgressDialog(dialog);
      }
    }

    public void reportNoPath() {
      if (!found) {
        IconLoader.showMessageLater(getSessionController().getParentWindow(), "No path to root found",
            "No path to a GC root was found. The selected object is not strongly referenced.",
            2);
      }
    }

    public void setDialog(ProgressDialog dialog) {
      this.dialog = dialog;
    }
  }

  /**
   * Filter that shows every path position, allows no selection and reports itself inactive;
   * createFilter returns a new one unless a subclass overrides it.
   */
  private static class NoLimitFilter implements PathNodeFilter {
    @Override
    public boolean isVisibleAt(int path) {
      return true;
    }

    @Override
    public boolean isSelectableAt(int path) {
      return false;
    }

    @Override
    public boolean isActive() {
      return false;
    }
  }

  public PathNodeFilter createFilter() {
    return new NoLimitFilter();
  }
}
