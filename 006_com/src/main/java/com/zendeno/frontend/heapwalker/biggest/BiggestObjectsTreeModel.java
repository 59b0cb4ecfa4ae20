package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.DominatedResponse;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferencePath;
import com.zendeno.frontend.heapwalker.references.ReferenceView;
import com.zendeno.frontend.tree.objects.AbstractObjectTree;
import com.zendeno.frontend.tree.objects.ObjectTreePanel;

import java.util.Collection;

/**
 * Model for incoming object tree.
 */
public class BiggestObjectsTreeModel extends AbstractObjectTree {
  
  /**
   * Constructor.
   * @param view the view to use
   */
  public BiggestObjectsTreeModel(BiggestObjectsView view) {
    // Registers for the dominated-objects responses, which onResponse handles before the superclass.
    super(view);
    getContext().getSessionController().addMessageHandler(DominatedResponse.class, this);
  }
  
  /**
   * Despite its name this only returns the view cast to BiggestObjectsView; no thread switch
   * happens.
   */
  protected BiggestObjectsView runOnEventThread() {
    return (BiggestObjectsView) super.getPanel();
  }

  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#isIncomingEnabled()
   */
  @Override
  protected boolean isIncomingEnabled() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#isOutgoingEnabled()
   */
  @Override
  protected boolean isOutgoingEnabled() {
    // Only incoming references are enabled for this tree.
    return false;    
  }
  
  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#getResultTable()
   */
  @Override
  public ReferenceView getResultTable() {
    return ReferenceView.BIGGEST_OBJECTS;
  }

  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#reload()
   */
  @Override
  protected void reload() {
    // Do nothing.
  }

  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#loadInstance(com.zendeno.core.model.ReferencePath, com.zendeno.core.model.HeapItemDump)
   */
  @Override
  protected void loadInstance(ReferencePath path, HeapItemDump parent) {
    // Do nothing. 
  }

  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#loadReferences(java.util.Collection, com.zendeno.core.model.HeapItemDump)
   */
  @Override
  protected void loadReferences(Collection needed, HeapItemDump parent) {
    // Do nothing. 
  }

  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#getLimit()
   */
  @Override
  protected int getLimit() {
    // Returns 0 and ignores setLimit, so no limit is kept.
    return 0;
  }

  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#setLimit(int)
   */
  @Override
  protected void setLimit(int value) {
    // Do nothing.
  }
 
  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#loadReference(com.zendeno.core.model.ReferenceEntry, com.zendeno.core.model.HeapItemDump)
   */
  @Override
  protected void loadReference(ReferenceEntry ref, HeapItemDump parent) {
    // Only records the parent on the view; nothing is requested.
    runOnEventThread().rememberParent(ref, parent);
  }
  
  /**
   * Requests the data for the given instance and blocks until the response has arrived.
   */
  public void computePath(HeapItemDump instance) {
    // The request is sent while holding the lock, so the notify in onResponse cannot arrive before
    // wait starts.
    synchronized (batchLock) {
      // The objects the instance dominates (HEAP_DUMP_DATA_DOMINATED_SUCCESSORS), with the small ones
      // only counted.
      getContext().getSessionController().requestDominatedSuccessors(instance.getId());
      try {
        // Blocks the caller until a response arrives; an interrupt ends the wait silently with no
        // data set.
        batchLock.wait();
      }
      catch (InterruptedException ex) { }
    }
  }
  
  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#onResponse(com.zendeno.core.comm.event.ResponseEvent)
   */
  @Override
  public void onResponse(ResponseEvent re) {
    // Exact class match, so subclasses of the response go to the superclass.
    if (re.getResponse().getClass() == DominatedResponse.class) {
      DominatedResponse response = (DominatedResponse) re.getResponse();
      // The summary is stored before waiters are woken, so computePath returns with the data in
      // place.
      runOnEventThread().setSummary(response);
      synchronized (batchLock) {
        batchLock.notifyAll();
      }
    }
    else
      super.onResponse(re);
  }

  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.objects.AbstractObjectTree#getPanel()
   */
  @Override
  protected ObjectTreePanel getPanel() {
    return runOnEventThread();
  }
}
