/*
 * Turns an asynchronous heap-dump request into a blocking call: fetchMap sends one message holding
 * a single entry per item id, then waits on this object until onResponse stores the reply's map
 * and calls notifyAll.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.c.request.SingleEntryListMessage;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.MapMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MapResultCallback implements ResponseListener {
  Map result;

  final ProfilingSessionController owner;

  MapResultCallback(ProfilingSessionController owner) {
    this.owner = owner;
  }

  public Map fetchMap(List itemIds) {
    try {
      // The request is sent while holding the monitor, so onResponse cannot notify before wait()
      // starts; when the session is not running nothing is sent and null is returned.
      synchronized (this) {
        if (owner.running){
          SingleEntryListMessage msg = new SingleEntryListMessage();
          for (Iterator iterator = itemIds.iterator(); iterator.hasNext();) {
            Long id = (Long) iterator.next();
            msg.addSingleEntry(id, id, false);
          }
          owner.requestHeapDumpToString(msg, this);
          try {
            wait();
          } catch (InterruptedException e) {}
        }
      }
      return result;
    } finally {
      // Clearing result after each call keeps a reply from leaking into a later call.
      result = null;
    }
  }

  @Override
  public void onResponse(ResponseEvent response) {
    try {
      MapMessage msg = (MapMessage)response.getResponse();
      result = msg.getValues();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      synchronized (this) {
        notifyAll();
      }
    }
  }
}
