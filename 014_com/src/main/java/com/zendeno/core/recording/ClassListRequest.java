/*
 * Builds a class-list request for the agent. The constructor hands aggregation, thread ids, thread
 * status and location filters to BaseProfileRequest. write then appends a class selection, the
 * name and an int list of ids after the base fields. The request can only be sent; read always
 * throws.
 */
package com.zendeno.core.recording;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ClassListRequest extends BaseProfileRequest<ClassListRequest> {

  private String name;
  private Collection<Integer> ids;
  private ClassSelection classFilter;

  public ClassListRequest(AggregationLevel aContext, Set<Long> aIds, ThreadStatus2 aThreadStatus,
                          String aName, Collection<Integer> aIds1, List<ObjectLocation> filters) {
    // No root filter is passed here, unlike PeriodicRequest's second constructor, and the fourth
    // base argument is null in both; classFilter stays null until setClassFilter is called.
    super(aContext, aIds, null, null, aThreadStatus, filters);

    this.name = aName;
    this.ids = aIds1;
  }

  public void setIds(Collection<Integer> aIds) {
    this.ids = aIds;
  }

  public ClassListRequest setClassFilter(ClassSelection aClassFilter) {
    this.classFilter = aClassFilter;
    return this;
  }

  @Override
  public void write(AgentDataOutput aDataOutput, int aVersion) throws IOException {
    super.write(aDataOutput, aVersion);

    ClassSelection.writeTo(classFilter, aDataOutput);

    aDataOutput.writeUTF(name);

    // A null collection is written as count 0, so the reader cannot tell it from an empty one;
    // otherwise the count comes first, then one int per id, e.g. [4, 9] becomes 2, 4, 9.
    if (ids == null)
      aDataOutput.writeInt(0);
    else {
      aDataOutput.writeInt(ids.size());
      for (Integer id : ids)
        aDataOutput.writeInt(id.intValue());
    }
  }

  @Override
  public void read(AgentDataInput aDataInput, int aVersion) throws IOException {
    throw new UnsupportedOperationException();
  }
}
