/*
 * Takes a snapshot of an AbstractRequest's selection state plus its own probe list, and writes it
 * in an order different from AbstractRequest's. The view mode and tracking filter are copied at
 * construction. The context, options, thread records and filter probes are shared with the source
 * request. The tracking flag is not taken from the source and starts false. The setters return
 * this view, and the CollectRequest apply methods go through them.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.structures.MetricInfo;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class RequestView implements CollectRequest {
   private final List<FrameLocation> probes;
   private GroupingMode session;
   private final MetricInfo classes;
   private final Set<ThreadRecord> classSet;
   private ViewMode callFilter;
   private List<FrameLocation> filterProbes;
   private TrackingFilter filter;
   private boolean enabled;

   /**
    * Casts to AbstractRequest so it can reach the protected constructor, which accepts any
    * AbstractRequest.
    */
   public RequestView(List<FrameLocation> probes, ClassRequest request) {
      this(probes, (AbstractRequest) request);
   }

   protected RequestView(List<FrameLocation> probes, AbstractRequest<?> request) {
      this.probes = probes;
      this.session = request.getContext();
      this.classes = request.getOptions();
      this.classSet = request.getClasses();
      ViewMode viewMode = request.getCallFilter();
      // copy() detaches this view's mode from the source request; null stays null.
      this.callFilter = viewMode == null ? null : viewMode.copy();
      // The filter probe list is shared, not copied, so changing its contents through either
      // object affects both.
      this.filterProbes = request.getFilterProbes();
      TrackingFilter trackingFilter = request.getFilter();
      // The copy holds the same keys in new sets, so adding or removing keys on either side
      // afterwards affects only that side.
      this.filter = trackingFilter == null ? null : trackingFilter.copy();
   }

   @Override
   public GroupingMode getContext() {
      return session;
   }


   @Override
   public void setContext(GroupingMode context) {
      this.session = context;
   }

   public RequestView setFilter(TrackingFilter filter) {
      this.filter = filter;
      return this;
   }

   @Override
   public MetricInfo getOptions() {
      return classes;
   }

   @Override
   public Set<ThreadRecord> getClasses() {
      return classSet;
   }

   @Override
   public List<FrameLocation> getFilterProbes() {
      return filterProbes;
   }

   @Override
   public void setFilterProbes(List filterProbes) {
      this.filterProbes = filterProbes;
   }

   @Override
   public ViewMode getCallFilter() {
      return this.callFilter;
   }

   public RequestView setCallFilter(ViewMode callFilter) {
      this.callFilter = callFilter;
      return this;
   }

   @Override
   public TrackingFilter getFilter() {
      return filter;
   }

   public RequestView setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
   }

   @Override
   public boolean isCallFilter() {
      return enabled;
   }

   public List<FrameLocation> getProbes() {
      return probes;
   }

   @Override
   public void readFrom(DataReader in, int index) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      // Order on the wire: context id, metric index, thread record versions, view mode, filter
      // probes, tracking filter, tracking flag, own probes. Session and classes are dereferenced
      // here, so both must be non-null when writing.
      out.writeInt(this.session.getId());
      out.writeInt(this.classes.getIndex());
      AbstractRequest.writeThreadRecords(out, this.classSet);

      ViewMode.writeViewMode(this.callFilter, out, index);

      // Two frame lists are written, the filter probes here and the view's own probes last, each
      // with writeFrameList's short count.
      ProbeSequence.writeFrameList(filterProbes, out, index);
      TrackingFilter.writeTo(filter, out);
      out.writeBoolean(this.enabled);
      ProbeSequence.writeFrameList(this.probes, out, index);
   }

   @Override
   public TreeRequest applyCallFilter(ViewMode callFilter) {
      return setCallFilter(callFilter);
   }

   @Override
   public TreeRequest applyTracking(boolean tracking) {
      // Tracking maps onto the enabled flag, which isCallFilter reports.
      return setEnabled(tracking);
   }

   @Override
   public TreeRequest applyFilter(TrackingFilter filter) {
      return setFilter(filter);
   }

}
