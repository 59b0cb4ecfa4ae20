/*
 * Object tree view that allows one selected object at a time, hands reloads and object activation
 * to its controller, and reads its enabled flag from the profile's heap tree state. It also
 * listens for time range responses: sendRequestAndWait sends a request and blocks on responseLock,
 * and onMessage applies the response through the owner and then wakes the waiting thread.
 */
package com.zendeno.frontend.ui.heap.graph.tree.views;

import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.data.FilterCriterion;
import com.zendeno.core.data.ObjectInfo;
import com.zendeno.core.comm.messaging.Message;
import com.zendeno.core.comm.payload.TimeRangeResponse;
import com.zendeno.frontend.ui.heap.graph.tree.AbstractObjectView;

import java.util.List;

public class ObjectView
  extends AbstractObjectView
{
  private ObjectViewController owner;
  
  public ObjectView(ObjectViewController owner)
  {
    super(owner.getContext(), owner);
    this.owner = owner;
    // Needed so that onMessage receives TimeRangeResponse payloads.
    getConnection().getSession().addListener(TimeRangeResponse.class, this);
  }
  
  @Override
  protected boolean supportsSelection()
  {
    return true;
  }
  
  @Override
  protected boolean allowsMultipleSelection()
  {
    return false;
  }
  
  @Override
  protected boolean isSelectionEnabled()
  {
    return getViewModel().isEnabled();
  }
  
  @Override
  public void setSelectionEnabled(boolean value)
  {
    getViewModel().setEnabled(value);
  }
  
  @Override
  protected void reloadData()
  {
    owner.refresh();
  }
  
  @Override
  protected void onReset() {}
  
  @Override
  protected void onCommandResponse(CommandResponse response, FilterCriterion criterion) {}
  
  @Override
  protected void onObjectsSelected(List<ObjectInfo> objects, FilterCriterion criterion) {}
  
  @Override
  protected void onObjectActivated(ObjectInfo object, FilterCriterion originCriterion)
  {
    owner.openObject(object, originCriterion);
  }
  
  /**
   * The enabled flag is stored in the connection profile's snapshot rather than in the view, so
   * setSelectionEnabled and isSelectionEnabled work on that stored value.
   */
  private com.zendeno.frontend.config.model.ViewState getViewModel()
  {
    return getConnection().getProfile().getSnapshot().getHeap().getTree().getState();
  }
  
  // Blocks until onMessage has handled the time range response.
  public void sendRequestAndWait(FilterCriterion criterion)
  {
    synchronized (responseLock)
    {
      // Sending while holding responseLock means the response handler cannot notify before this
      // thread starts waiting, because notifying needs the same lock.
      getConnection().getSession().sendRequest(criterion.getId());
      try
      {
        responseLock.wait();
      }
      catch (InterruptedException ex) {}
    }
  }
  
  @Override
  public void onMessage(Message msg)
  {
    // Exact class match, so subclasses of TimeRangeResponse fall through to the superclass
    // handler.
    if (msg.getPayload().getClass() == TimeRangeResponse.class)
    {
      TimeRangeResponse timeRangeResponse = (TimeRangeResponse)msg.getPayload();
      owner.applyTimeRange(timeRangeResponse);
      synchronized (responseLock)
      {
        responseLock.notifyAll();
      }
    }
    else
    {
      super.onMessage(msg);
    }
  }
}
