/*
 * Supplies the dominated-successor tree for the biggest-objects view. loadDominatedSuccessors
 * sends a request for one heap object, and the reply callback hands the resulting object tree to
 * the owning BiggestObjectsView. The caller waits on the shared lock until that callback wakes it.
 * The inherited tree-building hooks are empty or return fixed values: custom root, not lazy, not
 * sortable, depth 0. Node registration is forwarded to the view, and createFilter turns the view's
 * dominator settings into level rules.
 */
package com.zendeno.frontend.heapwalker.biggestobjects.flamegraph;

import com.welneria.framework.gui.TreeRoot;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.replies.ObjectTreeSnapshot;
import com.zendeno.core.comm.requests.heap.DominatedSuccessorsRequest;
import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ObjectReference;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.objects.references.DisplayMode;
import com.zendeno.frontend.views.heapwalker.objects.references.NodeFilter;
import com.zendeno.frontend.heapwalker.menus.AbstractReferenceView;
import com.zendeno.frontend.views.heapwalker.objects.references.menus.ReferenceViewBase;

import java.util.Collection;

public class DominatedSuccessorsModel extends ReferenceViewBase {

  public DominatedSuccessorsModel(BiggestObjectsView parent) {
    super(parent);
  }

  protected BiggestObjectsView getObjectView() {
    return (BiggestObjectsView) super.getDataView();
  }

  @Override
  protected boolean isCustomRoot() {
    return true;
  }

  @Override
  protected boolean isLazy() {
    return false;
  }

  @Override
  public DisplayMode getDisplayMode() {
    return DisplayMode.BIGGEST_OBJECTS;
  }

  @Override
  protected void initRoot(TreeRoot root) {
  }

  @Override
  protected void addGraph(HeapDump<ObjectReference> osg, HeapObject root) {
  }

  @Override
  protected void addRootObjects(Collection<ObjectReference> rootObjects, HeapObject root) {
  }

  @Override
  protected int getInitialDepth() {
    return 0;
  }

  @Override
  protected void setInitialDepth(int depth) {
  }

  @Override
  protected boolean isSortable() {
    return false;
  }

  @Override
  protected void registerNode(ObjectReference node, HeapObject firstChild) {
    getObjectView().registerNode(node, firstChild);
  }

  /**
   * Blocks the calling thread until the reply callback has run. This thread holds lock while the
   * request is issued, so a callback arriving on another thread cannot enter its synchronized
   * block until wait below releases lock. Its notifyAll therefore reaches this waiter.
   */
  public void loadDominatedSuccessors(HeapObject object) {
    synchronized (lock) {
      getProfilerSession().getRequestExecutor().execute(CommandType.HEAP_DUMP_DATA_DOMINATED_SUCCESSORS, new DominatedSuccessorsRequest(object),
              ObjectTreeSnapshot.class, osg -> {
        // The tree is stored before the caller is woken, so it is in place when
        // loadDominatedSuccessors returns; an error reply is stored as well and then reported.
        getObjectView().setObjectTree(osg);
        synchronized (lock) {
          lock.notifyAll();
        }
        if (osg.hasError()) {
          getErrorReporter().report(osg, HeapWalkerMessages.getString("dominated.successors.error.alert"));
        }
      });

      // blocks until the reply callback has stored the result
      try {
        lock.wait();
      } catch (InterruptedException e) {
      }
    }
  }

  @Override
  public NodeFilter createFilter() {
    // The settings object is fetched once, but its flags are read on every call, so later changes
    // to it affect the filter. In tree mode, level 1 is a group level and is not accepted, while
    // levels 2 and deeper are. Flat mode accepts no level, and any other mode accepts all levels.
    final DominatorSettings settings = getObjectView().getConfig().getDominatorSettings();
    return new NodeFilter() {
      @Override
      public boolean acceptsLevel(int level) {
        if (settings.isFlat()) return false;
        if (settings.isTree()) {
          return level > 1;
        }
        return true;
      }

      @Override
      public boolean isGroupLevel(int level) {
        return settings.isTree() && level == 1;
      }

      @Override
      public boolean isFlatView() {
        return settings.isFlat();
      }
    };
  }

  @Override
  protected AbstractReferenceView getDataView() {
    return getObjectView();
  }
}
