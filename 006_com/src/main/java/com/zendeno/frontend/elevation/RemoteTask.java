/*
 * Unit of work run in the helper process; it is Serializable so it can travel over the object
 * streams.
 */
package com.zendeno.frontend.elevation;

import java.io.Serializable;

public interface RemoteTask extends Serializable {

  Object call() throws Throwable;

}
