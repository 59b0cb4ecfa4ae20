/*
 * Requests an allocation tree. TreeRequestBase writes the shared tree fields. This class then
 * appends a grouped flag, the hotspot attribution as a boolean, a result limit, a merged flag and
 * an optional class selection. Setters return this for chaining.
 */
package com.zendeno.core.recording.tree;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.HotSpotMode;
import com.zendeno.core.recording.ObjectScope;

import java.io.IOException;
import java.util.List;

public class AllocationTreeRequest extends TreeRequestBase<AllocationTreeRequest>
{
   public static final int DEFAULT_LIMIT = 100;

   /**
    * Starts at DEFAULT_LIMIT, 100, until setLimit changes it.
    */
   private int limit = DEFAULT_LIMIT;
   private boolean grouped;
   private HotSpotMode attribution;
   private boolean merged;
   private ClassSelection filter;

   public AllocationTreeRequest(boolean anEnabled, AggregationLevel aContext, ObjectScope aScope,
      CallTreeNode anExpandedPath, boolean aDetailed, ClassFilter aClassFilter,
         HotSpotMode aHotspotMode, boolean aMerged, List<ObjectLocation> filters)
   {
      super(anEnabled, aContext, aScope, anExpandedPath, null, aDetailed, aClassFilter, filters);
      this.attribution = aHotspotMode;
      merged = aMerged;
   }

   /**
    * Sets the grouped flag; the enabled value passed to the base constructor keeps its constructed
    * value.
    */
   public AllocationTreeRequest setEnabled(boolean anEnabled)
   {
      this.grouped = anEnabled;
      return this;
   }

   public AllocationTreeRequest setLimit(int aLimit)
   {
      this.limit = aLimit;
      return this;
   }

   public AllocationTreeRequest setFilter(ClassSelection aF)
   {
      filter = aF;
      return this;
   }

    @Override
    protected boolean isSummarized() {
        // Always false, so the base header sends false for the summarized flag here.
        return false;
    }

    @Override
    public void write(AgentDataOutput aDataOutput, int aVerson) throws IOException
   {
      super.write(aDataOutput, aVerson);
      aDataOutput.writeBoolean(grouped);
      // Only ADD_TO_CALLING_CLASS is sent as true; any other mode, or null, is sent as false.
      aDataOutput.writeBoolean(attribution == HotSpotMode.ADD_TO_CALLING_CLASS);
      aDataOutput.writeInt(limit);
      aDataOutput.writeBoolean(merged);
      // The class selection is written with writeForAllocations, not the writeTo used by the other
      // requests.
      ClassSelection.writeForAllocations(filter, aDataOutput);
   }

   public boolean isGrouped()
   {
      return grouped;
   }

   public HotSpotMode getAttribution()
   {
      return attribution;
   }
}
