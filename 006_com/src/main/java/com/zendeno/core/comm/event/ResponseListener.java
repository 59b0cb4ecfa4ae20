/*
 * Callback that receives each ResponseEvent via onResponse; it also holds the shared constant
 * DEFAULT_LIMIT with the value 10.
 */
package com.zendeno.core.comm.event;

import java.util.EventListener;

public interface ResponseListener extends EventListener {
   public static final int DEFAULT_LIMIT = 10;

   public void onResponse(ResponseEvent event);
}
