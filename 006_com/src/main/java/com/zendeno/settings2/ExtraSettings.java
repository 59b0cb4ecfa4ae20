/*
 * Groups the comparison view settings of a session, eight sub-objects built in the constructor,
 * and persists them under one "comparisonSettings" XML element. writeSettings nests seven of them
 * in a "viewSettings" child and writes the view filters straight into "comparisonSettings";
 * readSettings mirrors that layout, so the two methods must change together. It also keeps a list
 * of ItemListeners that fireBefore and fireAfter notify with an event carrying this object and a
 * string.
 */
package com.zendeno.settings2;

import com.zendeno.session.ItemEvent;
import com.zendeno.session.ItemListener;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.session.ViewFilters;
import com.zendeno.session.settings.TelemetrySettings;
import com.zendeno.session.views.comparison.AllocationHotSpotComparison;
import com.zendeno.session.views.comparison.AllocationTreeComparison;
import com.zendeno.session.views.comparison.CpuCallTreeComparison;
import com.zendeno.session.views.comparison.HotSpotComparison;
import com.zendeno.session.views.comparison.MemoryObjectsComparison;

import java.util.LinkedList;

import org.jdom2.Element;

public class ExtraSettings extends SessionConfigBase {
   private static final String COMPARISON_SETTINGS = "comparisonSettings";

   private static final String VIEW_SETTINGS = "viewSettings";

   private static final String TELEMETRY = "telemetry";

   private static final String CPU_HOT_SPOTS = "cpuHotSpots";

   private static final String PROBE_HOT_SPOTS = "probeHotSpots";

   private TelemetrySettings telemetry;

   private MemoryObjectsComparison comparisons;

   private AllocationHotSpotComparison heapWalker;

   private HotSpotComparison cpuHotSpots;

   private HotSpotComparison probeHotSpots;

   private CpuCallTreeComparison callTracer;

   private AllocationTreeComparison lockingHistory;

   private ViewFilters threadDump;

   /**
    * Holds ItemListener instances; duplicates are kept, so a listener added twice is notified
    * twice.
    */
   private LinkedList listeners = new LinkedList();


   /**
    * Each comparison is built with a fixed string argument, and the fields are never reassigned
    * afterwards, so the getters return the same instances for the object's whole lifetime.
    */
   public ExtraSettings() {
      telemetry = new TelemetrySettings("telemetry");
      comparisons = new MemoryObjectsComparison("objectsComparisonView");
      heapWalker = new AllocationHotSpotComparison("allocationHotspots");
      cpuHotSpots = new HotSpotComparison("cpuHotSpots");
      probeHotSpots = new HotSpotComparison("probeHotSpots");
      callTracer = new CpuCallTreeComparison("calltree");
      lockingHistory = new AllocationTreeComparison("allocationCalltree");
      threadDump = new ViewFilters();
   }


   public void addListener(ItemListener listener) {
      listeners.addLast(listener);
   }


   public void removeListener(ItemListener listener) {
      listeners.remove(listener);
   }


   /**
    * Builds one ItemEvent and hands that same instance to every listener's onItemAdded, in the
    * order the listeners were added. A listener must not call addListener or removeListener from
    * inside the callback, because the LinkedList iterator would then throw
    * ConcurrentModificationException.
    */
   public void fireBefore(String s) {
      ItemEvent event = new ItemEvent(this, s);

      for (ItemListener listener : (LinkedList<ItemListener>)listeners) {
         listener.onItemAdded(event);
      }
   }


   /**
    * Same pattern as fireBefore, but calls onItemRemoved on each listener with one shared event.
    */
   public void fireAfter(String s) {
      ItemEvent event = new ItemEvent(this, s);

      for (ItemListener listener : (LinkedList<ItemListener>)listeners) {
         listener.onItemRemoved(event);
      }
   }


   public TelemetrySettings getTelemetry() {
      return telemetry;
   }


   public MemoryObjectsComparison getComparisons() {
      return comparisons;
   }


   public AllocationHotSpotComparison getHeapWalker() {
      return heapWalker;
   }


   public HotSpotComparison getCpuHotSpots() {
      return cpuHotSpots;
   }


   public HotSpotComparison getProbeHotSpots() {
      return probeHotSpots;
   }


   public AllocationTreeComparison getCallTracer() {
      return lockingHistory;
   }


   public CpuCallTreeComparison getThreadDump() {
      return callTracer;
   }


   public ViewFilters getMemory() {
      return threadDump;
   }


   /**
    * Children are added in a fixed order: the seven view entries go into "viewSettings", which is
    * attached to "comparisonSettings" before the filters are written after it. Nothing is removed
    * from the given element, so calling this twice on one element adds a second
    * "comparisonSettings" child, and readSettings only looks at the first.
    */
   @Override
   public void writeSettings(Element element) {
      Element element1 = new Element("comparisonSettings");
      Element element2 = new Element("viewSettings");
      telemetry.writeTo(element2);
      comparisons.writeTo(element2);
      heapWalker.writeTo(element2);
      cpuHotSpots.writeTo(element2);
      probeHotSpots.writeTo(element2);
      callTracer.writeTo(element2);
      lockingHistory.writeTo(element2);
      element1.addContent(element2);
      threadDump.writeTo(element1);
      element.addContent(element1);
   }


   @Override
   public void readSettings(Element element) {
      // With no "comparisonSettings" child the method returns without touching any setting, so
      // every current value survives.
      Element child = element.getChild("comparisonSettings");
      if (child == null) {
         return;
      }

      // The view settings are read from the nested "viewSettings" element, while the thread dump
      // filters are read from "comparisonSettings" itself, matching how writeSettings nests them.
      Element child1 = child.getChild("viewSettings");
      if (child1 != null) {
         telemetry.readFrom(child1);
         comparisons.readFrom(child1);
         heapWalker.readFrom(child1);
         cpuHotSpots.readFrom(child1);
         probeHotSpots.readFrom(child1);
         callTracer.readFrom(child1);
         lockingHistory.readFrom(child1);
      }

      threadDump.readFrom(child);
   }

}
