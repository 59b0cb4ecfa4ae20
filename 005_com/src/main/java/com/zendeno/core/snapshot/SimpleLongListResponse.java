/*
 * Second message type for a list of long values, built empty or from a list.
 */
package com.zendeno.core.snapshot;

import java.util.List;

public class SimpleLongListResponse extends LongListMessage {
  public SimpleLongListResponse() {
  }

  public SimpleLongListResponse(List<Long> objectSet) {
    super(objectSet);
  }
}
