/*
 * Message for a list of long values, built empty or from a list.
 */
package com.zendeno.core.snapshot;

import java.util.List;

public class LongListResponse extends LongListMessage {
  public LongListResponse() {
  }
  
  public LongListResponse(List<Long> objectSet) {
    super(objectSet);
  }
}
