/*
 * Computes hot spot trees from an asynchronous call tree result and caches the last one. The
 * constructor fixes two totals up front: one over the fully built base result, and one over the
 * given tree that leaves out a thread found in the tracking-suspended state. getHotSpots rebuilds
 * the base root for the requested options, reuses the cached hot spot tree when all options match,
 * and otherwise builds it under a progress dialog, through the probe path for a CallTreeView and
 * the general path for other views. build itself is not supported, so callers must go through
 * getHotSpots.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ProgressDialog2;
import com.zendeno.core.calltree.FilterProvider;
import com.zendeno.core.calltree.async.AsyncTreeBuilder;
import com.zendeno.core.calltree.async.HotspotTreeBuilder;
import com.zendeno.core.comm.data.MethodMappingProvider;
import com.zendeno.core.calltree.request.UnprofiledHandling;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.events.CallTreeRoot;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.core.events.Payload2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.SummationMode;
import com.zendeno.frontend.views.calltree.model.columns.ColumnEntry;

import java.util.List;
import java.util.Objects;

public class HotSpotCalculator extends AsyncTreeBuilder.AsyncTreeResult {
   private final AsyncTreeBuilder.AsyncTreeResult baseResult;
   private final MethodMappingProvider methodMappingProvider;
   private final FilterProvider filterProvider;
   private final AnalysisView analysis;
   /**
    * Single-entry cache: the tree from the last build together with the options that produced it.
    */
   private CallTreeNode2 cachedTree;
   private boolean cachedIncludeChildren;
   private boolean cachedWithTotals;
   private HotSpotConfig cachedOptions;
   private int cachedCount;
   private ModeResolver cachedMode = ModeResolver.DEFAULT;
   private final long unfilteredTotal;
   private final long filteredTotal;

   public HotSpotCalculator(CallTreeNode2 tree, AsyncTreeBuilder.AsyncTreeResult result, MethodMappingProvider mappingProvider, FilterProvider filterProvider, AnalysisView analysis) {
      super(result.getSource(), result.getDepth(), result.isSplit(), result.isCollapsed());
      this.baseResult = result;
      this.methodMappingProvider = mappingProvider;
      this.filterProvider = filterProvider;
      this.analysis = analysis;
      // Built once with children and totals, only to compute filteredTotal.
      CallTreeNode2 fullTree = result.build(true, true);
      this.filteredTotal = computeTotalTime(fullTree, null, analysis);
      // Picks any thread whose state kind is TRACKING_SUSPENDED; if several match, which one is
      // not fixed, and with none found nothing is excluded.
      FrameRef suspendedThread = (FrameRef)mappingProvider.getThreadRegistry().getThreads().stream().filter((desc) -> {
         return desc.getState() != null && desc.getState().getKind() == FrameType.TRACKING_SUSPENDED;
      }).findAny().orElse(null);
      this.unfilteredTotal = computeTotalTime(tree, suspendedThread, analysis);
   }

   /**
    * Sums the values of the top-level children, skipping those on the excluded thread, and for a
    * CallTreeView adds each root payload's time at the current status index. Example: children of
    * 30 and 20 with the 20 on the excluded thread, plus payload times of 5, give 35.
    */
   private static long computeTotalTime(CallTreeNode2 tree, FrameRef excludedThread, AnalysisView analysis) {
      long total = 0L;

      // entries of the excluded thread are not counted
      for (CallTreeNode2 child : CallTreeNode2.asList(tree.getChildren())) {
         if (excludedThread != null && child.getThreadId() == excludedThread.getId()) {
            continue;
         }
         total += child.getValue();
      }

      if (analysis instanceof CallTreeView) {
         int statusIndex = ((CallTreeView)analysis).getThreadStatusInfo().getStatusIndex();
         List payloads = tree.getPayloads();
         if (payloads != null) {
            for (Payload2 payload : (List<Payload2>)payloads) {
               total += payload.getTime(statusIndex);
            }
         }
      }

      return total;
   }

   @Override
   public CallTreeRoot build(boolean includeChildren, boolean withTotals) {
      throw new UnsupportedOperationException();
   }

   public HotSpotResult getHotSpots(HotSpotConfig setting, boolean includeChildren, boolean withTotals, List<ColumnEntry> columns, ModeResolver mode) {
      if (setting == null) {
         setting = new HotSpotConfig(SummationMode.SELF, UnprofiledHandling.SEPARATE, HotSpotType.TIMES);
      }

      boolean total = setting.getMode() == SummationMode.TOTAL;
      // Totals are requested from the base result only in TOTAL mode.
      CallTreeRoot root = this.baseResult.build(includeChildren, withTotals && total);
      // Three columns give a count of 103; the count is part of the cache key, so a change in
      // columns forces a rebuild.
      int count = 100 + columns.size();
      // The first call always misses: the cached count starts at 0 while count is at least 100.
      CallTreeNode2 hotSpots = this.findCached(setting, includeChildren, withTotals, count, mode);
      if (hotSpots == null) {
         UnprofiledHandling handling = setting.getFilter();
         hotSpots = ProgressDialog2.runWithProgress(() -> {
            HotspotTreeBuilder builder = new HotspotTreeBuilder(this.methodMappingProvider, this.filterProvider, includeChildren);
            if (this.analysis instanceof CallTreeView) {
               CallTreeView callTreeView = (CallTreeView)this.analysis;
               return builder.buildProbeHotSpots(root, callTreeView.getThreadStatusInfo(), callTreeView.getProvider().getDefinition());
            } else {
               return builder.buildHotSpots(root, handling, total, !this.analysis.isAllocation(), mode, count);
            }
         }, FrontendMessages.getMessage("calculating.hot.spots.label"), BaseFrame.getActiveWindow());
         this.storeCached(setting, includeChildren, withTotals, count, mode, hotSpots);
      }

      // The full-tree total is reported only when children, TOTAL mode and totals are all
      // requested; any other combination reports the total that leaves out the suspended thread.
      return new HotSpotResult(hotSpots, includeChildren && total && withTotals ? this.filteredTotal : this.unfilteredTotal);
   }

   /**
    * Lookup and store are each synchronized; the one slot holds only the latest options, so
    * alternating between two settings rebuilds each time.
    */
   private synchronized CallTreeNode2 findCached(HotSpotConfig setting, boolean includeChildren, boolean withTotals, int count, ModeResolver mode) {
      if (this.cachedIncludeChildren == includeChildren && this.cachedWithTotals == withTotals && Objects.equals(setting, this.cachedOptions) && this.cachedCount == count && Objects.equals(this.cachedMode, mode)) {
         return this.cachedTree;
      } else {
         return null;
      }
   }

   private synchronized void storeCached(HotSpotConfig setting, boolean includeChildren, boolean withTotals, int count, ModeResolver mode, CallTreeNode2 tree) {
      this.cachedIncludeChildren = includeChildren;
      this.cachedWithTotals = withTotals;
      this.cachedOptions = setting;
      this.cachedCount = count;
      this.cachedMode = mode;
      this.cachedTree = tree;
   }

   /**
    * Pairs a hot spot tree with the total time getHotSpots chose for it.
    */
   public static class HotSpotResult {
      private final CallTreeNode2 tree;
      private final long time;

      public HotSpotResult(CallTreeNode2 tree, long time) {
         this.tree = tree;
         this.time = time;
      }

      public CallTreeNode2 getTree() {
         return this.tree;
      }

      public long getTime() {
         return this.time;
      }
   }
}
