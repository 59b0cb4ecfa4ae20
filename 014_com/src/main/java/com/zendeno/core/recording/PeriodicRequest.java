/*
 * Builds a named periodic profiling request. BaseProfileRequest handles aggregation, thread ids,
 * thread status, root filter and location filters. This class adds a period, a name and two
 * optional filters. setFilter sends a RecordingFilter to either the probe filter or the class
 * filter. write appends period, name, probe filter and class selection after the base fields, in
 * that order. The request is only sent; read throws.
 */
package com.zendeno.core.recording;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.probe.filter.RecordingFilter;
import com.zendeno.agent.probe.filter.ViewFilterBuilder;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class PeriodicRequest extends BaseProfileRequest<PeriodicRequest> {

  private final String name;
  private final int period;
  private ViewFilterBuilder probeFilter;
  private ClassSelection classFilter;

  public PeriodicRequest(AggregationLevel aContext, Set<Long> aIds, ThreadStatus2 aThreadStatus,
                         String aName, List<ObjectLocation> filters, boolean withDefaultPeriod) {
    // withDefaultPeriod chooses a period of 10000 and false chooses 0; no root filter is passed.
    this(aContext, aIds, aThreadStatus, aName, filters, null, withDefaultPeriod ? 10000 : 0);
  }

  public PeriodicRequest(AggregationLevel aContext, Set<Long> aIds, ThreadStatus2 aThreadStatus, String aName,
                         List<ObjectLocation> filters, CallTreeNode rootFilter, int aPeriod) {
    super(aContext, aIds, rootFilter, null, aThreadStatus, filters);
    this.name = aName;
    this.period = aPeriod;
  }

  public PeriodicRequest setFilter(RecordingFilter aFilter) {
    // Only ViewFilterBuilder and ClassSelection are accepted. Any other type throws
    // IllegalArgumentException naming its class, and null throws NullPointerException from
    // getClass. Setting one filter leaves the other unchanged.
    if (aFilter instanceof ViewFilterBuilder)
      setProfileFilters((ViewFilterBuilder) aFilter);
    else if (aFilter instanceof ClassSelection)
      setClassFilter((ClassSelection) aFilter);
    else
      throw new IllegalArgumentException(aFilter.getClass().getName());

    return this;
  }

  public PeriodicRequest setProfileFilters(ViewFilterBuilder aProbeFilter) {
    this.probeFilter = aProbeFilter;
    return this;
  }

  public PeriodicRequest setClassFilter(ClassSelection classFilter) {
    this.classFilter = classFilter;
    return this;
  }

  @Override
  public void write(AgentDataOutput aDataOutput, int aVersion) throws IOException {
    super.write(aDataOutput, aVersion);
    // These writes follow the base fields in a fixed order, period, name, probe filter, class
    // selection, and the reader depends on that order.
    aDataOutput.writeInt(period);
    aDataOutput.writeUTF(name);
    ViewFilterBuilder.writeTo(aDataOutput, probeFilter);

    ClassSelection.writeTo(classFilter, aDataOutput);
  }

  @Override
  public void read(AgentDataInput aDataInput, int aVersion) throws IOException {
    throw new UnsupportedOperationException();
  }
}
