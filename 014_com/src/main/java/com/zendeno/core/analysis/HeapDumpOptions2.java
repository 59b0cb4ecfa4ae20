/*
 * Holds six heap dump switches, each of which may be left unset (null). It writes them as six
 * booleans, filling unset ones with defaults, and can test whether a stored set of six booleans
 * satisfies a request. The chained setters build a request. write stores a configuration, and
 * matches later reads it back in the same order and compares it against a new request.
 */
package com.zendeno.core.analysis;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapDumpOptions2 {

   public HeapDumpOptions2() {
   }

   /**
    * Boxes one boolean, so that a null field can mean "not specified" while a present flag carries
    * an explicit true or false.
    */
   public static class OptionFlag {
      private boolean enabled;

      public OptionFlag(boolean enabled) {
         this.enabled = enabled;
      }

      public boolean getEnabled() {
         return enabled;
      }

      @Override
      public String toString() {
         return String.valueOf(enabled);
      }
   }

   /**
    * Each option field stays null until its setter runs, and null means "no preference" in both
    * write and matches.
    */
   private OptionFlag gc;

   private OptionFlag calculateRetainedSizes;

   private OptionFlag retainSoftReferences;

   private OptionFlag retainWeakReferences;

   private OptionFlag retainPhantomReferences;

   private OptionFlag retainFinalizerReferences;

   public HeapDumpOptions2 setGc(boolean value) {
      this.gc = new OptionFlag(value);
      return this;
   }

   public HeapDumpOptions2 setCalculateRetainedSizes(boolean value) {
      this.calculateRetainedSizes = new OptionFlag(value);
      return this;
   }

   public HeapDumpOptions2 setRetainSoftReferences(boolean value) {
      this.retainSoftReferences = new OptionFlag(value);
      return this;
   }

   public HeapDumpOptions2 setRetainWeakReferences(boolean value) {
      this.retainWeakReferences = new OptionFlag(value);
      return this;
   }

   public HeapDumpOptions2 setRetainPhantomReferences(boolean value) {
      this.retainPhantomReferences = new OptionFlag(value);
      return this;
   }

   public HeapDumpOptions2 setRetainFinalizerReferences(boolean value) {
      this.retainFinalizerReferences = new OptionFlag(value);
      return this;
   }

   public OptionFlag getGc() {
      return gc;
   }

   public OptionFlag getRetainSoftReferences() {
      return retainSoftReferences;
   }

   public OptionFlag getRetainWeakReferences() {
      return retainWeakReferences;
   }

   public OptionFlag getRetainPhantomReferences() {
      return retainPhantomReferences;
   }

   public OptionFlag getRetainFinalizerReferences() {
      return retainFinalizerReferences;
   }

   public OptionFlag getCalculateRetainedSizes() {
      return calculateRetainedSizes;
   }

   /**
    * The write order is gc, soft, weak, phantom, finalizer and then retained sizes, which is not
    * the order the fields are declared in. matches reads in this exact order, so both methods must
    * change together.
    */
   public void write(DataOutput out) throws IOException {
      // Defaults for unset flags are true for gc, soft references and retained sizes, and false
      // for weak, phantom and finalizer references.
      out.writeBoolean(gc != null?gc.getEnabled():true);
      out.writeBoolean(retainSoftReferences != null?retainSoftReferences.getEnabled():true);
      out.writeBoolean(retainWeakReferences != null?retainWeakReferences.getEnabled():false);
      out.writeBoolean(retainPhantomReferences != null?retainPhantomReferences.getEnabled():false);
      out.writeBoolean(retainFinalizerReferences != null?retainFinalizerReferences.getEnabled():false);
      out.writeBoolean(calculateRetainedSizes != null?calculateRetainedSizes.getEnabled():true);
   }

   /**
    * Consumes all six booleans before comparing, so the stream advances by the same amount
    * whatever the result. An unset option in other matches any stored value.
    */
   public static boolean matches(DataInput in, HeapDumpOptions2 other) throws IOException {
      boolean c_gc = in.readBoolean();
      boolean c_retainSoftReferences = in.readBoolean();
      boolean c_retainWeakReferences = in.readBoolean();
      boolean c_retainPhantomReferences = in.readBoolean();
      boolean c_retainFinalizerReferences = in.readBoolean();
      boolean c_calculateRetainedSizes = in.readBoolean();
      // A set flag must equal the stored value exactly. For example, a request with gc=false
      // against a stored true returns false.
      if (other.gc != null && other.gc.getEnabled() != c_gc) {
         return false;
      }
      if (other.retainSoftReferences != null && other.retainSoftReferences.getEnabled() != c_retainSoftReferences) {
         return false;
      }
      if (other.retainWeakReferences != null && other.retainWeakReferences.getEnabled() != c_retainWeakReferences) {
         return false;
      }
      if (other.retainPhantomReferences != null && other.retainPhantomReferences.getEnabled() != c_retainPhantomReferences) {
         return false;
      }
      if (other.retainFinalizerReferences != null && other.retainFinalizerReferences.getEnabled() != c_retainFinalizerReferences) {
         return false;
      }
      // Retained sizes compare one way only. A request for true needs a stored true, while a
      // request for false is satisfied by either stored value.
      if (other.calculateRetainedSizes != null && other.calculateRetainedSizes.getEnabled() && !c_calculateRetainedSizes) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return "HeapDumpOptions{" +
              "gc=" + gc +
              ", calculateRetainedSizes=" + calculateRetainedSizes +
              ", retainSoftReferences=" + retainSoftReferences +
              ", retainWeakReferences=" + retainWeakReferences +
              ", retainPhantomReferences=" + retainPhantomReferences +
              ", retainFinalizerReferences=" + retainFinalizerReferences +
              '}';
   }

}
