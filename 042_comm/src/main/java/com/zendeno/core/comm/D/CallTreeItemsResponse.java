/*
 * Reads a call-tree response and then a counted list of items that follow the tree on the same
 * reader.
 */
package com.zendeno.core.comm.D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallTreeItemsResponse extends CallTreeResponse {
  private List<com.zendeno.core.C.g> items;

  public boolean ˠ() {
    return true;
  }

  public boolean ˑ() {
    return true;
  }

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);
    // An int count comes before the items; a count of zero or less leaves items null, so getItems
    // can return null.
    int n = input.readInt();
    if (n > 0) {
      items = new ArrayList<com.zendeno.core.C.g>(n);
      for (int i = 0; i < n; i++) {
        com.zendeno.core.C.g item = new com.zendeno.core.C.g();
        item.¢(input);
        items.add(item);
      }
    }
  }

  public List<com.zendeno.core.C.g> getItems() {
    return items;
  }

}
