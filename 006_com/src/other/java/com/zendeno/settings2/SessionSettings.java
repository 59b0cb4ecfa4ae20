package com.zendeno.settings2;

import com.zendeno.session.ItemEvent;
import com.zendeno.session.ItemListener2;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.session.ViewFilters;
import com.zendeno.session.views.TelemetrySettings;
import com.zendeno.session.views.options.CallTracerSettings;
import com.zendeno.session.views.options.ComparisonSettings;
import com.zendeno.session.views.options.HeapWalkerSettings;
import com.zendeno.session.views.options.HotSpotSettings;
import com.zendeno.session.views.options.LockingHistorySettings;

import java.util.LinkedList;

import org.jdom2.Element;

public class SessionSettings extends SessionConfigBase {
   private static final String COMPARISON_SETTINGS = "comparisonSettings";

   private static final String VIEW_SETTINGS = "viewSettings";

   private static final String TELEMETRY = "telemetry";

   private static final String CPU_HOT_SPOTS = "cpuHotSpots";

   private static final String PROBE_HOT_SPOTS = "probeHotSpots";

   private TelemetrySettings telemetry;

   private ComparisonSettings comparisons;

   private HeapWalkerSettings heapWalker;

   private HotSpotSettings cpuHotSpots;

   private HotSpotSettings probeHotSpots;

   private CallTracerSettings callTracer;

   private LockingHistorySettings lockingHistory;

   private ViewFilters threadDump;

   /**
    * Holds ItemListener2 instances; duplicates are kept, so a listener added twice is notified
    * twice.
    */
   private LinkedList listeners = new LinkedList();


   public SessionSettings() {
      telemetry = new TelemetrySettings("telemetry");
      comparisons = new ComparisonSettings();
      heapWalker = new HeapWalkerSettings();
      cpuHotSpots = new HotSpotSettings("cpuHotSpots");
      probeHotSpots = new HotSpotSettings("probeHotSpots");
      callTracer = new CallTracerSettings();
      lockingHistory = new LockingHistorySettings();
      threadDump = new ViewFilters();
   }


   public void addListener(ItemListener2 listener) {
      listeners.addLast(listener);
   }


   public void removeListener(ItemListener2 listener) {
      listeners.remove(listener);
   }


   /**
    * Notifies every registered listener through onItemAdded, in registration order.
    */
   public void fireBefore(String s) {
      ItemEvent event = new ItemEvent(this, s);

      for (ItemListener2 listener : (LinkedList<ItemListener2>)listeners) {
         listener.onItemAdded(event);
      }
   }


   /**
    * Notifies every registered listener through onItemRemoved, in registration order.
    */
   public void fireAfter(String s) {
      ItemEvent event = new ItemEvent(this, s);

      for (ItemListener2 listener : (LinkedList<ItemListener2>)listeners) {
         listener.onItemRemoved(event);
      }
   }


   public TelemetrySettings getTelemetry() {
      return telemetry;
   }


   public ComparisonSettings getComparisons() {
      return comparisons;
   }


   public HeapWalkerSettings getHeapWalker() {
      return heapWalker;
   }


   public HotSpotSettings getCpuHotSpots() {
      return cpuHotSpots;
   }


   public HotSpotSettings getProbeHotSpots() {
      return probeHotSpots;
   }


   /**
    * Returns the locking history settings despite the method name; callers get what is returned
    * here, not what the name says.
    */
   public LockingHistorySettings getCallTracer() {
      return lockingHistory;
   }


   /**
    * Returns the call tracer settings despite the method name.
    */
   public CallTracerSettings getThreadDump() {
      return callTracer;
   }


   /**
    * Returns the thread dump filters despite the method name.
    */
   public ViewFilters getMemory() {
      return threadDump;
   }


   @Override
   public void saveXml(Element element) {
      Element element1 = new Element("comparisonSettings");
      Element element2 = new Element("viewSettings");
      telemetry.saveXml(element2);
      comparisons.saveXml(element2);
      heapWalker.saveXml(element2);
      cpuHotSpots.saveXml(element2);
      probeHotSpots.saveXml(element2);
      callTracer.saveXml(element2);
      lockingHistory.saveXml(element2);
      element1.addContent(element2);
      threadDump.writeXml(element1);
      element.addContent(element1);
   }


   /**
    * Returns without touching any field when there is no "comparisonSettings" child, so a session
    * saved without it keeps the constructor defaults.
    */
   @Override
   public void loadXml(Element element) {
      Element child = element.getChild("comparisonSettings");
      if (child == null) {
         return;
      }

      // The view settings are read from the nested "viewSettings" element, while the thread dump
      // filters are read from "comparisonSettings" itself, matching how saveXml nests them.
      Element child1 = child.getChild("viewSettings");
      if (child1 != null) {
         telemetry.loadXml(child1);
         comparisons.loadXml(child1);
         heapWalker.loadXml(child1);
         cpuHotSpots.loadXml(child1);
         probeHotSpots.loadXml(child1);
         callTracer.loadXml(child1);
         lockingHistory.loadXml(child1);
      }

      threadDump.readXml(child);
   }

}
