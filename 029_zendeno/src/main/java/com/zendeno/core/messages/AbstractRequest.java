/*
 * Holds the selection state of a tree view request and writes it to an AgentDataOutput; it cannot
 * be read back. That state is a grouping context, thread records, a primary and secondary call
 * tree nodes, metric options, frame probes and optional filters. The fluent setters return the
 * concrete subtype so subclass calls can be chained. The CollectRequest apply methods go through
 * those setters, so a subclass that overrides a setter also changes its apply method. writeTo
 * emits the fields in one fixed order.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.structures.MetricInfo;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.heap2.ThreadRecord;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Base class for serializable view requests.
 * Type parameter T is the concrete request type returned by the fluent setters.
 */
public abstract class AbstractRequest<T extends AbstractRequest> implements CollectRequest {
   /**
    * Unlike the other constructor arguments this can be replaced later through setContext, and its
    * id is the first value writeTo sends.
    */
   private GroupingMode context;
   private final Set<ThreadRecord> classes;
   private final CallTreeNode2 primaryClass;
   private final MetricInfo options;
   private final List<CallTreeNode2> secondaryClasses;
   /**
    * Written as a plain int; there is no setter here, so subclasses assign it directly.
    */
   protected int flags;
   /**
    * Optional; writeTo sends its id as a var-long, or 0 when it is null.
    */
   protected FrameRef bits;
   private List<FrameLocation> probes;
   private TrackingFilter filter;
   private ViewMode filterProbes;
   private boolean callFilter;


   protected AbstractRequest(GroupingMode context, Set<ThreadRecord> classes, CallTreeNode2 primaryClass, List<CallTreeNode2> secondaryClasses, MetricInfo options, List<FrameLocation> probes) {
      this.context = context;
      this.classes = classes;
      this.primaryClass = primaryClass;
      this.secondaryClasses = secondaryClasses;
      this.options = options;
      this.probes = probes;
   }

   /**
    * Set the filter.
    *
    * @param filter the new filter
    * @return this request, for chained calls
    */
   public T setFilter(TrackingFilter filter) {
      this.filter = filter;
      // Unchecked cast that is correct only when T is the subclass actually being built.
      return (T) this;
   }

   public T setCallFilter(ViewMode filterProbes) {
      this.filterProbes = filterProbes;
      return (T) this;
   }


   public T setTracking(boolean tracking) {
      this.callFilter = tracking;
      return (T) this;
   }

   @Override
   public boolean isCallFilter() {
      return callFilter;
   }

   @Override
   public TrackingFilter getFilter() {
      return filter;
   }


   @Override
   public void readFrom(DataReader in, int index) throws IOException {
      // Requests are write-only, so any attempt to deserialize one fails.
      throw new UnsupportedOperationException();
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      // Order on the wire: context id, thread record versions, primary node or a zero byte,
      // secondary nodes, tracking flag, flags, frame ref id, metric index, tracking filter, view
      // mode, probes.
      out.writeInt(context.getId());
      writeThreadRecords(out, this.classes);

      if (primaryClass == null) {
         // A single zero byte marks the absent primary node.
         out.writeByte(0);
      } else {
         primaryClass.writeTo(out, false);
      }
      writeNodes(out, secondaryClasses, index);

      out.writeBoolean(callFilter);
      out.writeInt(flags);
      out.writeVarLong(bits == null ? 0L : bits.getId());
      out.writeInt(options.getIndex());
      // TrackingFilter.writeTo writes a null filter as an empty one, which is two zero counts.
      TrackingFilter.writeTo(this.filter, out);
      ViewMode.writeViewMode(filterProbes, out, index);
      ProbeSequence.writeFrameList(this.probes, out, index);
   }


   /**
    * Writes an int count and then each record's data version as a var-long, in the set's iteration
    * order. A null collection produces the same bytes as an empty one: count 0.
    */
   static void writeThreadRecords(AgentDataOutput out, Collection<ThreadRecord> classes) throws IOException {
      if (classes == null) {
         out.writeInt(0);
      } else {
         out.writeInt(classes.size());
         for (ThreadRecord threadRecord : classes) {
            out.writeVarLong(threadRecord.getDataVersion());
         }
      }
   }


   /**
    * Like writeThreadRecords, but the count is a short and each entry is written by
    * CallTreeNode2.writeEntry; a null list writes count 0.
    */
   public static void writeNodes(final AgentDataOutput out, final List<CallTreeNode2> classs, int version) throws IOException {
      if (classs == null) {
         out.writeShort(0);
      } else {
         out.writeShort(classs.size());
         for (CallTreeNode2 record : classs) {
            record.writeEntry(out, false);
         }
      }
   }


   @Override
   public GroupingMode getContext() {
      return context;
   }


   @Override
   public void setContext(GroupingMode context) {
      this.context = context;
   }


   @Override
   public MetricInfo getOptions() {
      return options;
   }


   @Override
   public List<FrameLocation> getFilterProbes() {
      return probes;
   }

   @Override
   public void setFilterProbes(List probes) {
      this.probes = probes;
   }

   @Override
   public ViewMode getCallFilter() {
      return filterProbes;
   }

   @Override
   public Set<ThreadRecord> getClasses() {
      return classes;
   }

   /**
    * Each apply method returns this request through the matching setter, so an overriding setter
    * in a subclass decides the result.
    */
   @Override
   public TreeRequest applyCallFilter(ViewMode callFilter) {
      return setCallFilter(callFilter);
   }

   @Override
   public TreeRequest applyTracking(boolean tracking) {
      return setTracking(tracking);
   }

   @Override
   public TreeRequest applyFilter(TrackingFilter filter) {
      return setFilter(filter);
   }
}
