/*
 * Builds the reference menus and actions for a heap walker selection panel, and turns asynchronous
 * session replies into blocking request calls. The constructor registers the menu as a message
 * handler and creates actions that updateForSelection later enables and aims at the selected heap
 * items. Each request method records a request id or pending node under one of three locks, sends
 * the request, and waits on that lock. handleMessage matches the reply, passes the result to an
 * abstract show method, and notifies the waiter. wakeWaiters notifies all three locks so that any
 * blocked caller returns.
 */
package com.zendeno.frontend.references;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.common.util.Limits;
import com.zendeno.core.comm.messaging.Message;
import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.comm.response.ProgressMessage;
import com.zendeno.core.comm.response.ReferenceMessage;
import com.zendeno.core.comm.response.ReferencesResponse;
import com.zendeno.core.model.ArrayDump;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.NodeWithParent;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.views.actions.FindInstancesAction;
import com.zendeno.frontend.heapwalker.references.actions.CollectionMembersAction;
import com.zendeno.frontend.heapwalker.references.actions.RetainedItemsAction;
import com.zendeno.frontend.heapwalker.references.actions.SelectedClassObjectsAction;
import com.zendeno.frontend.heapwalker.references.actions.ShowBytecodeAction;
import com.zendeno.frontend.heapwalker.references.actions.ShowObjectIdsAction;
import com.zendeno.frontend.heapwalker.references.actions.ShowSourceAction;
import com.zendeno.frontend.heapwalker.references.actions.UseCollectionItemsAction;
import com.zendeno.frontend.heapwalker.references.actions.UseRetainedItemsAction;
import com.zendeno.frontend.heapwalker.references.actions.UseSelectedClassesAction;
import com.zendeno.frontend.references.nodes.ReferenceMenuOwner;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.gui.OptionDialogs;
import com.app.ui.ProgressDialog2;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public abstract class ReferenceMenu implements MessageListener,  ReferenceMenuOwner {
   /**
    * Ids of requests still awaiting a ReferencesResponse; handleMessage only acts on a reply whose
    * id it can remove from here, so replies that are unknown or already handled are ignored.
    */
   private Set<Integer> pendingRequests = new HashSet<Integer>();
   private AbstractSelectionPanel heapWalker;
   /**
    * Node whose reply from requestReferences is still outstanding; it is set before the request
    * goes out so the reply can be paired with it, and it is cleared once that reply is shown.
    */
   private HeapItemDump pendingNode;
   /**
    * Start node of the running GC-root path search; while it is null, ProgressMessage payloads are
    * ignored.
    */
   private HeapItemDump pendingPathRoot;
   private PathCalculator pathCalculator;
   /**
    * asyncLock guards requestReferences, syncLock guards requestReferencesFiltered and pathLock
    * guards calculatePath; each caller waits on its own lock until handleMessage or wakeWaiters
    * notifies it.
    */
   private final Object asyncLock = new Object();
   protected final Object syncLock = new Object();
   private final Object pathLock = new Object();
   private ShowObjectIdsAction autoRefreshAction;
   private boolean selected;
   private FindInstancesAction objectsAction;
   private SelectedClassObjectsAction objectReferencesAction;
   private CollectionMembersAction classInstancesAction;
   private RetainedItemsAction collectionAction;
   private UseCollectionItemsAction collectionItemsAction;
   private UseRetainedItemsAction retainedAction;
   private UseSelectedClassesAction useSelectedClassesAction;
   private JMenuItem selectedObjectsItem;
   private JMenuItem selectedClassItem;
   private JMenuItem collectionItem;
   private JMenuItem retainedItem;
   private ShowSourceAction singleObjectAction;
   private ShowBytecodeAction retainedPathAction;

   /**
    * Registration comes first so that replies to requests made through this menu reach
    * handleMessage. The three "Use" actions start disabled until updateForSelection finds a
    * matching selection. The menu items share their actions' enabled state but get their own text
    * and no icon.
    */
   protected ReferenceMenu(AbstractSelectionPanel heapWalker, ObjectViewContainer container) {
      this.heapWalker = heapWalker;
      AbstractSelectionPanel widget = heapWalker;
      SessionController controller = widget.getFrontendState();

      controller.registerHandler(ReferenceMessage.class, this);
      controller.registerHandler(ReferencesResponse.class, this);
      controller.registerHandler(ProgressMessage.class, this);

      autoRefreshAction = new ShowObjectIdsAction(this);
      useSelectedClassesAction = new UseSelectedClassesAction(this);
      useSelectedClassesAction.setEnabled(false);
      collectionItemsAction = new UseCollectionItemsAction(this);
      collectionItemsAction.setEnabled(false);
      retainedAction = new UseRetainedItemsAction(this);
      retainedAction.setEnabled(false);

      objectsAction = new FindInstancesAction(this);
      objectReferencesAction = new SelectedClassObjectsAction(this);
      classInstancesAction = new CollectionMembersAction(this);
      collectionAction = new RetainedItemsAction(this);

      selectedObjectsItem = new JMenuItem(widget.getDefaultAction());
      selectedObjectsItem.setText("Selected Objects");
      selectedObjectsItem.setIcon(null);

      selectedClassItem = new JMenuItem(useSelectedClassesAction);
      selectedClassItem.setText("Selected java.lang.Class Objects");
      selectedClassItem.setIcon(null);

      collectionItem = new JMenuItem(collectionItemsAction);
      collectionItem.setText("Items in Selected Collection");
      collectionItem.setIcon(null);

      retainedItem = new JMenuItem(retainedAction);
      retainedItem.setText("Retained Objects");
      retainedItem.setIcon(null);

      singleObjectAction = new ShowSourceAction(widget, container);
      retainedPathAction = new ShowBytecodeAction(widget, container);
   }

   public abstract List<ReferenceEntry> collectReferences();

   public abstract ReferenceView getFilter();

   public abstract void setAutoUpdate(boolean autoRefresh);

   protected abstract boolean isSyncRequested();

   protected abstract boolean isAsyncRequested();

   protected abstract boolean isDefaultSelected();

   protected abstract void refreshView();

   protected abstract void updateState();

   protected abstract void showPathResult(TreeNode2 paths, HeapItemDump rootItem);

   protected abstract void showObjectResult(ContextualPath path, HeapItemDump item);

   protected abstract void showObjectsResult(Collection<ContextualPath> references, HeapItemDump item);

   protected abstract int getLimit();

   protected abstract void setLimit(int limit);

   /**
    * Returns 0 without asking when the item is not an object array or has no more elements than
    * getLimit(). Otherwise it returns the outcome of confirmLimit. For example, with a limit of
    * 100, an array of 250 elements opens the dialog.
    */
   public int checkOutgoingLimit(HeapItemDump item) {
      return item.getType() == TypeTag.OBJECT_ARRAY && ((ArrayDump) item).getElementCount() > getLimit() ?
              confirmLimit("outgoing") : 0;
   }

   /**
    * Same contract as checkOutgoingLimit, but it tests the item's referrer count, so any item type
    * can trigger the prompt.
    */
   public int checkIncomingLimit(HeapItemDump item) {
      return item.getReferrerCount() > getLimit() ? confirmLimit("incoming") : 0;
   }

   /**
    * Opens a proceed/cancel dialog whose spinner starts at the current limit and ranges from 0 to
    * Limits.MAXIMUM in steps of 100. On proceed, the chosen value becomes the new limit and is
    * returned; for example, raising 100 to 500 stores and returns 500. On cancel, it returns -1
    * and leaves the limit unchanged.
    */
   private int confirmLimit(String message) {
      SpinnerNumberModel model = new SpinnerNumberModel(
              Integer.valueOf(getLimit()), Integer.valueOf(0), Limits.MAXIMUM, Integer.valueOf(100));
      JSpinner spinner = new JSpinner(model);

      JPanel panel = new JPanel(new MigLayout("insets 10 0 5 0", "[]", "[]para[]"));
      panel.add(createLabel("Only the first "), "split");
      panel.add(spinner);
      panel.add(createLabel(message + " references will be shown."));
      panel.add(createLabel("Do you want to proceed?"), "newline, spanx");

      ProceedCancelChoice result = (ProceedCancelChoice) OptionDialogs.showEnumChoiceDialog(
              heapWalker, new Object[]{
              "<html>There are more than <b>" + getLimit() + "</b> " + message + " references. Showing large numbers of references<br>" +
                      "can take a while and make the displayed data hard to navigate.",
              panel
      }, "ZendeNo", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
              null, ProceedCancelChoice.PROCEED, ProceedCancelChoice.CANCEL, false);
      if (result.isProceed()) {
         int r = (Integer) spinner.getValue();
         setLimit(r);
         return r;
      }

      return -1;
   }

   private JLabel createLabel(String s) {
      JLabel label = new JLabel(s);
      label.setFont(UIManager.getFont("OptionPane.font"));
      return label;
   }

   /**
    * Unlike checkOutgoingLimit, this tests for an ArrayDump instance rather than the OBJECT_ARRAY
    * tag, and it never prompts.
    */
   protected boolean hasTooManyOutgoing(HeapItemDump node) {
      return node instanceof ArrayDump && ((ArrayDump) node).getElementCount() > getLimit();
   }

   protected boolean hasTooManyIncoming(HeapItemDump node) {
      return node.getReferrerCount() > getLimit();
   }

   public void onDispose() {

   }

   public Action getObjectsAction() {
      return objectsAction;
   }

   public SelectedClassObjectsAction getObjectReferencesAction() {
      return objectReferencesAction;
   }

   public CollectionMembersAction getClassInstancesAction() {
      return classInstancesAction;
   }

   public RetainedItemsAction getCollectionAction() {
      return collectionAction;
   }

   public UseCollectionItemsAction getCollectionItemsAction() {
      return collectionItemsAction;
   }

   public UseRetainedItemsAction getRetainedAction() {
      return retainedAction;
   }

   public UseSelectedClassesAction getSelectedClassAction() {
      return useSelectedClassesAction;
   }

   public Action getSingleObjectAction() {
      return singleObjectAction;
   }

   public Action getRetainedPathAction() {
      return retainedPathAction;
   }

   public ShowObjectIdsAction getAutoRefreshAction() {
      return autoRefreshAction;
   }

   public void populatePopupMenu(JPopupMenu popupMenu) {
      popupMenu.add(selectedObjectsItem);
      popupMenu.add(selectedClassItem);
      popupMenu.addSeparator();
      popupMenu.add(collectionItem);
      popupMenu.add(retainedItem);
   }

   /**
    * The item shares the auto-refresh action's model, so its check mark follows the state that
    * resetState and syncSelection write to that model.
    */
   public JCheckBoxMenuItem createToggleItem() {
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(autoRefreshAction);
      item.setModel(autoRefreshAction.getModel());

      return item;
   }

   public void setSelected2(boolean value) {
      if (value != selected) {
         selected = value;
      }
   }

   @Override
   public boolean isSelected() {
      return selected;
   }

   /**
    * Restores the default selection and pushes it into the shared toggle model before updateState
    * runs, so subclasses see the reset value.
    */
   public void resetState() {
      setSelected2(isDefaultSelected());
      autoRefreshAction.getModel().setSelected(selected);

      updateState();
   }

   public AbstractSelectionPanel getHeapWalker() {
      return heapWalker;
   }

   public PathCalculator getPathCalculator() {
      return pathCalculator;
   }

   public void onAttach() {

   }

   /**
    * Stops any active path calculator, then notifies every lock. Threads blocked in
    * requestReferences, requestReferencesFiltered or calculatePath wake and return even when no
    * reply has arrived.
    */
   public void wakeWaiters() {
      if (pathCalculator != null) {
         pathCalculator.setActive(false);
      }

      synchronized (syncLock) {
         syncLock.notifyAll();
      }
      synchronized (asyncLock) {
         asyncLock.notifyAll();
      }
      synchronized (pathLock) {
         pathLock.notifyAll();
      }
   }

   /**
    * Recomputes which actions are enabled for the given selection. Hidden entries are removed from
    * the caller's list first, so a list of two where one is hidden counts as a single selection.
    * Entries with an error add nothing to the flags.
    */
   public void updateForSelection(List<ReferenceViewBase> references) {
      boolean outValue = false;
      boolean pathable = false;
      boolean objValue = false;
      boolean nodesValid = false;
      boolean jlClass = false;

      Set<HeapItemDump> items = new HashSet<HeapItemDump>();
      LongKeyedMap names = getModel().getProgressView().getIdNameMap();
      // An explicit iterator is used here because it.remove() is the only way to drop entries from
      // the list during the loop.
      for (Iterator<ReferenceViewBase> it = references.iterator(); it.hasNext(); ) {
         ReferenceViewBase rvb = it.next();
         if (rvb.isHidden()) {
            it.remove();
            continue;
         }
         HeapItemDump item = rvb.getNode();
         ContextualPath path = rvb.getPath();
         if (rvb.getError() == null) {
            if (item != null)
               items.add(item);

            // nodesValid is true once any entry has a node, and from then on outValue is true for
            // all later entries. Entries without a node can still set outValue through an
            // instances-kind or UNKNOWN path.
            nodesValid |= item != null;

            outValue |= nodesValid || path != null && (path.isInstancesKind() || path.getKind() == ReferenceKind.UNKNOWN);
            jlClass |= item != null && item.isClassType(names);
         }
      }
      boolean single = references.size() == 1;

      // Flags that only make sense for one target are computed from the single remaining entry;
      // with several entries they stay false.
      if (single) {
         ReferenceViewBase rvb = references.get(0);
         HeapItemDump item = rvb.getNode();
         ContextualPath path = rvb.getPath();
         if (rvb.getError() == null) {
            // objValue covers a class instance or a path of a collection-like kind. pathable
            // covers a java.lang.Class object instance or an object array.
            objValue = item != null && item.getType() == TypeTag.INSTANCE_OF_CLASS ||
                    path != null && path.getKind().isCollectionLike();

            pathable = item != null &&
                    (item.getType() == TypeTag.INSTANCE_OF_CLASS && item.getClassDesc().isClassObject() ||
                    item.getType() == TypeTag.OBJECT_ARRAY);
         }
      }

      heapWalker.setPendingStep(heapWalker.getHost().getCurrentStep());
      heapWalker.getDefaultAction().setEnabled(outValue);
      useSelectedClassesAction.setEnabled(jlClass);
      // The retained action also needs a request pending on the heap walker view, not just a
      // usable selection.
      retainedAction.setEnabled(outValue && getModel().isRequestPending());
      heapWalker.setUseEnabled(outValue);

      boolean multiple = references.size() > 1;
      singleObjectAction.setEnabled(objValue && !multiple);
      retainedPathAction.setEnabled(objValue && !multiple);
      collectionItemsAction.setEnabled(pathable);

      // With one node, every target action gets that item, and key inclusion follows its class
      // descriptor, which may be null. With several nodes, only three actions receive the item
      // set. With a single entry that has no node, a ClassInfo context on its path becomes the
      // filter for the objects action.
      if (nodesValid) {
         if (single) {
            HeapItemDump item = references.get(0).getNode();
            objectsAction.selectItem(item);
            objectReferencesAction.selectItem(item);
            collectionAction.selectItem(item);

            CallNodeData desc = item.getClassDesc();
            classInstancesAction.selectItem(item);
            classInstancesAction.setIncludeKeys(desc != null && desc.hasKeys());
         } else {
            objectReferencesAction.setSelectedItems(items);
            objectsAction.setSelectedItems(items);
            collectionAction.setSelectedItems(items);
         }
      } else if (single) {
         ContextualPath path = references.get(0).getPath();
         if (path != null) {
            HeapItemDump ci = path.getContext();
            if (ci != null && ci instanceof ClassInfo) {
               objectsAction.setFilter(ci.getClassDesc());
            }
         }
      }
   }

   /**
    * Like resetState, but it writes the field directly and skips updateState.
    */
   public void syncSelection() {
      selected = isDefaultSelected();
      autoRefreshAction.getModel().setSelected(selected);
   }

   /**
    * Dispatches on the exact payload class, so subclasses of ReferencesResponse or ProgressMessage
    * match neither branch.
    */
   @Override
   public void handleMessage(Message message) {
      if (message.getPayload().getClass() == ReferencesResponse.class) {
         ReferencesResponse response = (ReferencesResponse) message.getPayload();
         // Single-object replies belong to requestReferencesFiltered and are handled under
         // syncLock; all other replies go to requestReferences under asyncLock.
         boolean syncRequest = response.isSingleObject();
         if (syncRequest) {
            synchronized (syncLock) {
               if (pendingRequests.remove(message.getRequestId())) {
                  Collection<ContextualPath> paths = response.getReferences();
                  for (ContextualPath path : paths) {
                     // Each returned path is shown together with its parent node, which the cast
                     // to NodeWithParent supplies.
                     showObjectResult(path, ((NodeWithParent) path).getParent());
                  }

                  heapWalker.resetWait();
                  syncLock.notifyAll();
               }
            }
         } else if (pendingNode != null) {
            synchronized (asyncLock) {
               if (pendingRequests.remove(message.getRequestId())) {
                  Collection<ContextualPath> paths = response.getReferences();
                  showObjectsResult(paths, pendingNode);
                  pendingNode = null;

                  heapWalker.resetWait();
                  asyncLock.notifyAll();
               }
            }
         }
      } else if (message.getPayload().getClass() == ProgressMessage.class) {
         if (pendingPathRoot != null) {
            ProgressMessage progress = (ProgressMessage) message.getPayload();
            if (progress.isTimeout()) {
               // invokeAndWait keeps this thread from going on to show the path until the warning
               // has been dealt with on the event thread. A timeout still shows the partial path
               // tree further down.
               try {
                  EventQueue.invokeAndWait(new Runnable() {
                     @Override
                     public void run() {
                        GuiHelper.showMessage(getModel().getMainFrame(),
                                "A timeout has occurred. Only a part of the heap was processed.\n\nYou can increase the timeout in the view settings dialog of the heap walker.",
                                JOptionPane.WARNING_MESSAGE);
                     }
                  });
               } catch (InterruptedException e) {
                  e.printStackTrace();
               } catch (InvocationTargetException e) {
                  e.printStackTrace();
               }
            } else if (progress.isOutOfMemory()) {
               try {
                  EventQueue.invokeAndWait(new Runnable() {
                     @Override
                     public void run() {
                        GuiHelper.showOutOfMemoryHint();
                     }
                  });
               } catch (InterruptedException e) {
                  e.printStackTrace();
               } catch (InvocationTargetException e) {
                  e.printStackTrace();
               }
            }

            // The result is shown only if the search did not run out of memory. pendingPathRoot is
            // still cleared and the waiter woken in every case, so calculatePath always returns.
            synchronized (pathLock) {
               if (!progress.isOutOfMemory()) {
                  showPathResult(progress.getPathTree(), pendingPathRoot);
               }

               pendingPathRoot = null;
               pathLock.notifyAll();
            }
         }
      }
   }

   /**
    * Requests references with no excluded items, through the sync path.
    */
   public void requestObjectReferences(HeapItemDump node, int outLimit, int inLimit) {
      requestReferencesFiltered(node, null, outLimit, inLimit);
   }

   /**
    * Either request, or both, may run, and each call blocks in turn: the sync request completes
    * before the async one is sent.
    */
   public void requestReferencesIfNeeded(HeapItemDump node, int outLimit, int inLimit) {
      if (isSyncRequested()) {
         requestObjectReferences(node, outLimit, inLimit);
      }
      if (isAsyncRequested()) {
         requestReferences(node, outLimit, inLimit);
      }
   }

   /**
    * Returns at once when no session is connected. pendingNode is set before the request is sent
    * so that handleMessage can pair the reply with it.
    */
   public void requestReferences(HeapItemDump node, int outLimit, int inLimit) {
      if (!isPathEnabled()) return;

      heapWalker.startShowTimer();

      synchronized (asyncLock) {
         pendingNode = node;
         pendingRequests.add(heapWalker.getFrontendState().requestSingleItemReferences(node.getObjectId(),
                 outLimit, inLimit));
         // blocks until handleMessage delivers the response
         try {
            asyncLock.wait();
         } catch (InterruptedException e) {

         }
      }
   }

   /**
    * True only while the session controller reports a connection; every request method checks this
    * first.
    */
   protected final boolean isPathEnabled() {
      return getModel().getFrontendContext().getSessionController().isConnected();
   }

   public HeapWalkerView getModel() {
      return heapWalker.getHost().getHeapWalkerView();
   }

   /**
    * Adds the new request id to pendingRequests while holding syncLock. The lock is released only
    * inside wait, so handleMessage cannot handle the reply before this thread is waiting.
    */
   public void requestReferencesFiltered(HeapItemDump node, Set<Long> excludedItems, int outLimit, int inLimit) {
      if (!isPathEnabled()) return;

      heapWalker.startShowTimer();

      synchronized (syncLock) {
         SessionController controller = heapWalker.getFrontendState();
         pendingRequests.add(controller.requestFilteredItemReferences(node.getObjectId(),
                 excludedItems, outLimit, inLimit));
         // blocks until handleMessage delivers the response
         try {
            syncLock.wait();
         } catch (InterruptedException e) {

         }
      }
   }

   /**
    * The path calculator is prepared first. The search runs inside the runnable handed to the
    * progress dialog, and the view is refreshed only when calculatePath reports a completed wait.
    * If the dialog is cancelled, the view is told the snapshot changed.
    */
   public void showGcRootPath(final HeapItemDump node) {
      if (!isPathEnabled() || !ensurePathCalculator()) return;

      final Runnable calculation = new Runnable() {
         @Override
         public void run() {
            if (calculatePath(node)) {
               refreshView();
            }
         }
      };

      SwingLafUtils.runLater(new Runnable() {
         @Override
         public void run() {
            ProgressDialog2 pd = new ProgressDialog2(getModel().getMainFrame(), "Please wait",
                    false, "Calculating path to GC roots ...", null, true, null, calculation);

            pd.setVisible(true);
            pd.dispose();
            if (pd.isCancelled()) {
               getModel().onSnapshotChanged();
            }
         }
      });
   }

   /**
    * Creates the calculator lazily and activates it on the event dispatch thread. It runs the code
    * directly when already on that thread, because invokeAndWait cannot be called from it. Returns
    * false when no calculator exists or it reports being stopped.
    */
   private boolean ensurePathCalculator() {
      Runnable calcInvoke = new Runnable() {
         @Override
         public void run() {
            if (pathCalculator == null) {
               pathCalculator = new PathCalculator(getModel().getFrontendContext());
            }
            pathCalculator.setActive(true);
         }
      };
      try {
         if (EventQueue.isDispatchThread()) {
            calcInvoke.run();
         } else {
            SwingUtilities.invokeAndWait(calcInvoke);
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         e.printStackTrace();
      }

      return pathCalculator != null && !pathCalculator.isStopped();
   }

   /**
    * The depth limit and the weak and soft skip flags come from the path calculator, so
    * ensurePathCalculator must have succeeded first. Returns true when woken by handleMessage or
    * wakeWaiters, and false when interrupted.
    */
   private boolean calculatePath(HeapItemDump node) {
      synchronized (pathLock) {
         pendingPathRoot = node;
         heapWalker.getFrontendState().requestPathToRoot(node.getObjectId(),
                 pathCalculator.getDepthLimit(), pathCalculator.isSkipWeak(), pathCalculator.isSkipSoft());

         // woken by handleMessage once the path tree has arrived
         try {
            pathLock.wait();
            return true;
         } catch (InterruptedException e) {
            return false;
         }
      }
   }
}
