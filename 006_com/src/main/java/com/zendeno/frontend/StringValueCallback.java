/*
 * Reads a string's text from a heap dump in up to two blocking requests: the first fetches the
 * string object and records its value array id, offset and count; the second fetches that array
 * and builds text from it. fetch() sends each request and waits on this object, and onResponse
 * fills the shared fields and calls notifyAll after every reply, even when it fails.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.SingleWrapperMessage;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;

import java.util.ArrayList;

class StringValueCallback implements ResponseListener {
  Long longValue;
  int offset;
  int count;
  String text;
  boolean done;

  final ProfilingSessionController owner;

  StringValueCallback(ProfilingSessionController owner) {
    this.owner = owner;
  }

  public void fetch(long objectId) {
    done = false;
    text = null;
    longValue = null;
    synchronized(this) {
      if (!owner.running){
        return;
      }
      owner.requestSingleItemData(objectId, this);
      try {
        wait();
      } catch (InterruptedException e) {}
      if (!owner.running){
        return;
      }
      // The second request is skipped when the first reply set done, gave no array id, or gave -1
      // as the id.
      if(longValue != null && !done && longValue != -1){
        owner.requestSingleItemData(longValue, this);
        try {
          wait();
        } catch (InterruptedException e) {}
      }
    }
  }

  public String getText() {
    return text;
  }


  @Override
  public void onResponse(ResponseEvent response) {
    try {
      SingleWrapperMessage msg = (SingleWrapperMessage)response.getResponse();
      HeapItemDump item = msg.getWrapped();
      if (item==null || !item.isMarked()){
        done = true;
        return;
      }
      // the character array itself: copy the characters up to the first non-character entry
      if(item.getType() != HeapItemType.INSTANCE_OF_CLASS){
        char[] chars;
        if(count == -1){
          // A count of -1 means the string object had no count field, so the whole array is used;
          // any count is then capped at 200 characters.
          count = item.getReferences().size();
        }
        count = Math.min(200, count);
        chars = new char[item.getReferences().size()];

        for(int i=0; i<item.getReferences().size(); i++){
          Object value = item.getReferences().get(i);
          // Copying stops at the first String entry; slots not filled keep the zero char.
          if(!(value instanceof String)){
            chars[i] = ((Character)value).charValue();
          }else{
            break;
          }
        }
        try {
          // For example, a 10-entry array with offset 2 and count 5 gives characters 2 through 6;
          // a range past the array's end leaves text empty.
          text = new String(chars, offset, count);
        }catch (StringIndexOutOfBoundsException ex){
          text = ""; //offset or count out of range
        }
        return;
      }else{
        // the string object: read the array reference and the offset and count fields
        count = -1;
        ArrayList fields = item.getObjectClass().getFields();
        for(int i=0; i<fields.size(); i++){
          HeapFieldDescriptor field = (HeapFieldDescriptor)fields.get(i);
          if(field.getName().equals("value")){
            longValue = (Long) item.getReferences().get(i);
          }else if(field.getName().equals("offset")){
            offset = (Integer) item.getReferences().get(i);
          }else if(field.getName().equals("count")){
            count = (Integer) item.getReferences().get(i);
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      text = "[Error]";
    } finally {
      synchronized (this) {
        notifyAll();
      }
    }
  }
}
