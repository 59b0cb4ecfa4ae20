/*
 * Supplies each entry of a chunked response as a new CallRow, so decoded traces can be placed
 * directly as tree-table rows.
 */
package com.zendeno.frontend.tracer;

import com.zendeno.core.comm.response.ChunkFactory;
import com.zendeno.core.model.HeapLink;
import com.zendeno.frontend.calltree.node.CallRow;

final class CallTraceFactory implements ChunkFactory {

  @Override
  public HeapLink create() {
    return new CallRow();
  }

}
