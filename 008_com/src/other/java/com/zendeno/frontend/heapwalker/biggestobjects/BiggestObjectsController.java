/*
 * Fetches object data for the biggest-objects view and turns the message hub's asynchronous reply
 * into a blocking call. requestAndWait sends a request for one object and waits on syncLock.
 * handleMessage stores each ObjectsResponse on the view and wakes the waiter, while other messages
 * fall through to the inherited handler. Resolved references arrive through showObjectResult and
 * are recorded on the view; the other result and limit hooks do nothing here.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.core.comm.message.Message;
import com.zendeno.core.comm.response.ObjectsResponse;
import com.zendeno.frontend.heapwalker.references.ReferenceView;
import com.zendeno.frontend.objecttree.view.DelegatingObjectNode;

import java.util.Collection;

public class BiggestObjectsController extends DelegatingObjectNode
{
   public BiggestObjectsController(BiggestObjectsView view)
   {
      super(view);
      // Registers for ObjectsResponse messages so that handleMessage receives the replies
      // requestAndWait is waiting for.
      getHeapWalker().getMessageHub().addMessageListener(ObjectsResponse.class, this);
   }

   @Override
   protected BiggestObjectsView getView()
   {
      return (BiggestObjectsView) super.getView();
   }

   @Override
   protected boolean isExpandable() { return true; }
   @Override
   protected boolean isCachingEnabled() { return false; }

   @Override
   public ReferenceView getDataType()
   {
      return ReferenceView.BIGGEST_OBJECTS;
   }

   @Override
   protected void reset() {}
   @Override
   protected void showPathResult(TreeNode2 path, HeapItemDump interestingObject) {}
   @Override
   protected void showObjectsResult(Collection<ContextualPath> toResolve, HeapItemDump node) {}

   @Override
   protected int getLimit()
   {
      // setLimit ignores its argument, so this value never changes.
      return 0;
   }

   @Override
   protected void setLimit(int limit) {}

   @Override
   protected void showObjectResult(ContextualPath result, HeapItemDump node)
   {
      getView().putReference(result, node);
   }

   public void requestAndWait(HeapItemDump node)
   {
      // The request is sent while holding syncLock, and wait releases it, so handleMessage cannot
      // notify before this thread is waiting; the reply must therefore be handled on another
      // thread.
      synchronized (syncLock)
      {
         getHeapWalker().getMessageHub().requestObject(node.getObjectId());
         try
         {
            // An interruption is swallowed, and the method returns as if the reply had arrived.
            syncLock.wait();
         }
         catch (InterruptedException e)
         {
         }
      }
   }
   
   @Override
   public void handleMessage(Message message)
   {
      if (message.getPayload().getClass() == ObjectsResponse.class)
      {
         ObjectsResponse response = (ObjectsResponse) message.getPayload();
         // The response is stored before notifyAll so that the woken thread finds it on the view.
         getView().setResponse(response);
         synchronized (syncLock)
         {
            syncLock.notifyAll();
         }
      }
      else
         super.handleMessage(message);
   }
}
