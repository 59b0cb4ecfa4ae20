/*
 * Request that adds a name, an optional ModeResolver filter and integer ids to the ColumnValue
 * base. write appends the filter, the name and the ids after the base fields, and read is
 * unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.calltree.request.AggregationLevel;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.events.ModeResolver;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CollectionRequest extends ColumnValue<CollectionRequest>
{
  private String name;
  private Collection<Integer> ids;
  private ModeResolver filter;

  public CollectionRequest(AggregationLevel aggregationLevel, Set<Long> threadIds, ThreadStatusInfo threadStatusInfo, String name,
                           Collection<Integer> ids, List<FrameLocation> lineQuery)
  {
    // Two base arguments are passed as null. The filter is not a constructor argument and is
    // attached later.
    super(aggregationLevel, threadIds, null, null, threadStatusInfo, lineQuery);

    this.name = name;
    this.ids = ids;
  }

  public void setIds(Collection<Integer> ids) {
    this.ids = ids;
  }

  /**
   * Returns this so the filter can be chained onto construction; if it is never set, null is
   * handed to ModeResolver.write.
   */
  public CollectionRequest withFilter(ModeResolver filter) {
    this.filter = filter;
    return this;
  }

  @Override
  public void write(HeapVisitor heapVisitor, int protocolVersion) throws IOException
  {
    super.write(heapVisitor, protocolVersion);

    ModeResolver.write(filter, heapVisitor);
    heapVisitor.writeUTF(name);
    // A null collection is sent as count 0, the same as an empty one; each element is unboxed, so
    // none may be null.
    if (ids == null) {
      heapVisitor.writeInt(0);
    } else {
      heapVisitor.writeInt(ids.size());
      for (Integer id : ids) {
        heapVisitor.writeInt(id.intValue());
      }
    }
  }

  @Override
  public void read(DataReader dataReader, int version) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  public String getName() {
    return name;
  }

  public ModeResolver getFilter() {
    return filter;
  }
}
