/*
 * A request with no primary or secondary call tree nodes that appends an enabled flag and an
 * optional view filter binding after the AbstractRequest fields. Both setFilter and applyFilter go
 * to withFilter, which returns this request unchanged. The inherited tracking filter therefore
 * stays null, and writeTo sends it as an empty filter.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.probe.structures.MetricInfo;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.heap2.ViewFilter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Request that additionally carries a view filter binding; tracking filters are ignored.
 */
public class BoundRequest extends AbstractRequest {
   private ViewFilter binding;
   private boolean enabled;

   public BoundRequest(Set<ThreadRecord> classes, GroupingMode threads, MetricInfo options, List<FrameLocation> probes) {
      // Null primary and secondary nodes make the base writer emit a zero byte and a zero short
      // count for them.
      super(threads, classes, null, null, options, probes);
   }

   public BoundRequest withFilter(TrackingFilter filter) {
      return this;
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      super.writeTo(out, index);
      // Written after all base fields; the binding may still be null here, and that case is left
      // to writeNullableFilter.
      out.writeBoolean(enabled);
      ViewFilter.writeNullableFilter(this.binding, out);
   }

   public BoundRequest setBinding(ViewFilter binding) {
      this.binding = binding;
      return this;
   }

   public BoundRequest setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
   }

   public ViewFilter getBinding() {
      return binding;
   }


   @Override
   public AbstractRequest setFilter(TrackingFilter filter) {
      return withFilter(filter);
   }


   @Override
   public TreeRequest applyFilter(TrackingFilter filter) {
      return withFilter(filter);
   }
}
