/*
 * Adds nothing beyond passing the given list to its superclass constructor.
 */
package com.zendeno.core.comm.D;

import java.util.List;

public class SimpleNodeListResponse extends K {
  public SimpleNodeListResponse(List<com.zendeno.core.C.n> list) {
    super(list);
  }
}
