/*
 * Writes a request's settings in a fixed order: enabled flag, scope code, sampling id, optional
 * filter node, entry list and summary flag, then the class list and pattern taken from the
 * optional ClassFilter. Subclasses call writeTo first and append their own fields, so this order
 * forms the shared prefix of every subclass message. Reading is not supported.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.HeapItem;

import java.io.IOException;
import java.util.List;

public abstract class BaseRequest implements Streamable {

   private boolean enabled;
   private CallTreeNode filter;
   private AggregationSettings scope;
   private LivenessType sampling;
   private boolean summary;
   private ClassFilter extra;
   /**
    * Package-private, unlike the other fields, so classes in this package can reach it directly.
    */
   List<CallTreeNode.NodeData> entries;

   public BaseRequest(boolean enabled, AggregationSettings scope,
         LivenessType sampling, CallTreeNode filter, List<CallTreeNode.NodeData> entries, boolean summary,
         ClassFilter extra) {
      this.enabled = enabled;
      this.scope = scope;
      this.sampling = sampling;
      this.filter = filter;
      this.entries = entries;
      this.summary = summary;
      this.extra = extra;
   }

   public void readFrom(DataReader r) throws IOException {
      throw new UnsupportedOperationException();
   }

	public void writeTo(DataWriter out) throws IOException {
      out.writeBoolean(enabled);
      // scope and sampling must be non-null; only their numeric codes are written.
      out.writeInt(scope.getCode());
      out.writeInt(sampling.getId());
      // A missing filter is written as a single 0 byte in place of the node.
      if (filter == null) {
         out.writeByte(0);
      }
      else {
         filter.writeTo(out);
      }

      // Null and empty entry lists both give a short count of 0.
      if (entries == null) {
         out.writeShort(0);
      }
      else {
         out.writeShort(entries.size());
         for (CallTreeNode.NodeData entry : entries) {
            entry.writeTo(out);
         }
      }

      out.writeBoolean(summary);

      // Classes are sent only if a ClassFilter exists and reports having them. In every other
      // case, including a null array, the count is 0.
      HeapItem[] classes = extra != null && extra.hasClasses() ? extra.getClasses() : null;
      if (classes == null) {
         out.writeInt(0);
      }
      else {
         out.writeInt(classes.length);
         for (HeapItem item : classes) {
            item.writeTo(out);
         }
      }

      // The pattern falls back to the empty string when there is no filter, no pattern, or a null
      // pattern, so writeUTF always receives a non-null value.
      String pattern = extra != null && extra.hasPattern() ? extra.getPattern() : "";
      out.writeUTF(pattern != null ? pattern : "");
   }

}
