/*
 * Request that adds a depth value, a name and either ProbeSettings or a ModeResolver filter to the
 * ColumnValue base. write sends them after the base fields in the order depth, name, settings,
 * filter. Settings and filter are optional and are attached through fluent methods after
 * construction, with withProbe choosing between them by runtime type. Read is unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.calltree.request.AggregationLevel;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;
import com.zendeno.agent.probe.settings.ProbeDescriptor;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.events.ModeResolver;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ProbeConfigRequest extends ColumnValue<ProbeConfigRequest>
{
  private final String name;
  private final int depth;
  private ProbeSettings probeSettings;
  private ModeResolver filter;

  public ProbeConfigRequest(AggregationLevel aggregationLevel, Set<Long> threadIds,
                            ThreadStatusInfo threadStatusInfo, String name, List<FrameLocation> lineQuery,
                            boolean caller)
  {
    // The boolean sets the depth with no call tree limit: true passes 10000 and false passes 0.
    // For example, caller=true makes write send 10000 as the first int after the base fields.
    this(aggregationLevel, threadIds, threadStatusInfo, name, lineQuery, null, caller ? 10000 : 0);
  }

  public ProbeConfigRequest(AggregationLevel aggregationLevel, Set<Long> threadIds, ThreadStatusInfo threadStatus, String name,
                            List<FrameLocation> lineQuery, CallTreeNode2 limitCallTree, int limitCount)
  {
    super(aggregationLevel, threadIds, limitCallTree, null, threadStatus, lineQuery);

    this.name = name;
    this.depth = limitCount;
  }

  public ProbeConfigRequest withProbe(ProbeDescriptor probe)
  {
    // A descriptor that is both ProbeSettings and a ModeResolver is treated only as settings,
    // because that check comes first. Any other type throws IllegalArgumentException naming its
    // class, and a null probe fails at the getClass call.
    if ((probe instanceof ProbeSettings)) {
      withProbeSettings((ProbeSettings)probe);
    } else if ((probe instanceof ModeResolver)) {
      withFilter((ModeResolver)probe);
    } else {
      throw new IllegalArgumentException(probe.getClass().getName());
    }

    return this;
  }

  public ProbeConfigRequest withProbeSettings(ProbeSettings probeSettings) {
    this.probeSettings = probeSettings;
    return this;
  }

  public ProbeConfigRequest withFilter(ModeResolver filter) {
    this.filter = filter;
    return this;
  }

  @Override
  public void write(HeapVisitor heapVisitor, int protocolVersion) throws IOException
  {
    super.write(heapVisitor, protocolVersion);

    heapVisitor.writeInt(depth);
    heapVisitor.writeUTF(name);
    ProbeSettings.write(heapVisitor, probeSettings);
    ModeResolver.write(filter, heapVisitor);
  }

  @Override
  public void read(DataReader dataReader, int version) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  public String getName() {
    return name;
  }

  public ProbeSettings getProbeSettings() {
    return probeSettings;
  }

  public ModeResolver getFilter() {
    return filter;
  }
}
