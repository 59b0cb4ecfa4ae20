/*
 * Wraps a converted async call tree result and computes hot spot trees from it, keeping the last
 * computed tree in a one-entry cache. The constructor precomputes two totals with sumTime: one
 * over the full base result, and one over the raw tree without the suspended-time nodes.
 * getHotSpots builds a site tree from the wrapped result and looks up the cache under a lock. On a
 * miss it computes the hot spots in a background task with progress, then stores them. buildResult
 * itself is refused, so callers go through getHotSpots.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.BackgroundTasks;
import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.core.calltree.FilterProvider;
import com.zendeno.core.a.calltree.AsyncTreeConverter.TreeResult;
import com.zendeno.core.a.calltree.HotspotCallTreeFilter;
import com.zendeno.core.data.classes.ClassLookup;
import com.zendeno.core.request.HotSpotMode;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ExecutionSiteTree;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeTimes;
import com.zendeno.core.model.ProfileFilter;
import com.zendeno.frontend.calltree.tracking.HotSpotSettings;
import com.zendeno.frontend.calltree.tracking.HotSpotType;
import com.zendeno.frontend.calltree.tracking.ValueUnit;
import com.zendeno.frontend.hidden.HiddenNodeFilter;

import java.util.List;
import java.util.Objects;

public class CachedHotSpotTree extends TreeResult
{
  private final TreeResult baseResult;
  private final ClassLookup source;
  private final FilterProvider options;
  private final AnalysisContext view;

  /**
   * The cached* fields form a single cache entry. findCached and storeCached read and write them
   * only while holding the instance lock, so a lookup never sees a half-written entry.
   */
  private CallTree cachedNode;
  private boolean cachedSelf;
  private boolean cachedTotal;
  private HotSpotSettings cachedKey;
  private int cachedLimit;
  private ProfileFilter cachedFilter = ProfileFilter.DEFAULT;

  private final long excludingSuspendedTime;
  private final long totalTime;

  public CachedHotSpotTree(CallTree tree, TreeResult baseResult, ClassLookup source, FilterProvider options,
                           AnalysisContext view)
  {
    super(baseResult.getRoot(), baseResult.getDepth(), baseResult.isSuspended(), baseResult.isAsyncRoot());
    this.baseResult = baseResult;
    this.source = source;
    this.options = options;
    this.view = view;

    // Full total, summed over the base result built with both self and total set and with nothing
    // excluded.
    totalTime = sumTime(baseResult.buildResult(true, true), null, view);
    // Picks any profiled method whose class type is TRACKING_SUSPENDED. If there is none, the
    // descriptor stays null and sumTime excludes nothing.
    MethodDescriptor2 suspendedDesc = source.getProfileMethods().getAll().stream().filter(
        md -> md.getClassDesc() != null && md.getClassDesc().getType() == NodeKind.TRACKING_SUSPENDED).findAny().orElse(null);
    excludingSuspendedTime = sumTime(tree, suspendedDesc, view);
  }

  /**
   * Adds the value of every node in the flattened tree, skipping nodes whose method id matches
   * excludedMethod. For a HotSpotContext view it also adds, from each NodeTimes entry, the time
   * stored at the selected thread status index. A null times list adds nothing.
   */
  private static long sumTime(CallTree tree, MethodDescriptor2 excludedMethod, AnalysisContext view)
  {
    long sum = 0;
    for (CallTree node : CallTree.flatten(tree.getNodes())) {
      if (excludedMethod != null && node.getMethodId() == excludedMethod.getMethodId()) {
        continue;
      }
      sum += node.getValue();
    }
    if (view instanceof HotSpotContext) {
      int statusIdx = ((HotSpotContext)view).getThreadStatus().getIndex();
      List<NodeTimes> times = tree.getTimes();
      if (times != null) {
        for (NodeTimes thisTimes : times) {
          sum += thisTimes.getTime(statusIdx);
        }
      }
    }
    return sum;
  }

  /**
   * Direct result building is refused; hot spots come from getHotSpots, which builds from the
   * wrapped baseResult instead.
   */
  @Override
  public ExecutionSiteTree buildResult(boolean self, boolean total)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * A null key falls back to self summation, separate unprofiled mode and times unit. The base
   * site tree is rebuilt on every call, whether the cache hits or not. Total is passed on only
   * when the summation is TOTAL.
   */
  public HotSpotResult getHotSpots(HotSpotSettings key, boolean self, boolean total,
                                   List<HiddenNodeFilter> hiddenNodes, ProfileFilter filter)
  {
    if (key == null) {
      key = new HotSpotSettings(HotSpotType.SELF, HotSpotMode.SEPARATE, ValueUnit.TIMES);
    }
    boolean totalSummation = key.getSummation() == HotSpotType.TOTAL;

    ExecutionSiteTree result = baseResult.buildResult(self, total && totalSummation);

    // the limit leaves room for the hidden nodes
    int limit = 100 + hiddenNodes.size();
    CallTree sites = findCached(key, self, total, limit, filter);
    // On a miss the tree is computed outside the lock. Two concurrent callers with the same
    // arguments can therefore both compute, and the later storeCached wins.
    if (sites == null) {
      HotSpotMode unprofiledMode = key.getUnprofiledMode();
      sites = BackgroundTasks.runWithProgress(() -> {
        HotspotCallTreeFilter hotspotCallTreeFilter = new HotspotCallTreeFilter(source, options, self);
        // For a HotSpotContext view the tree is built from thread status and its status filter.
        // Limit, filter and unprofiled mode are not used on this path.
        if (view instanceof HotSpotContext) {
          HotSpotContext hcView = (HotSpotContext)view;
          return hotspotCallTreeFilter.buildThreadStatusTree(result, hcView.getThreadStatus(), hcView.getStatusFilter().getStatus());
        }
        return hotspotCallTreeFilter.filterTreeByProfiling(result, unprofiledMode, totalSummation, !view.isExpanded(), filter, limit);
      },
      "Calculating hot spots", ResourceStrings.getDefault());
      storeCached(key, self, total, limit, filter, sites);
    }

    // The full totalTime is returned only when self, total and TOTAL summation are all set. For
    // example, self=true with total=false returns excludingSuspendedTime.
    return new HotSpotResult(sites, self && totalSummation && total ? totalTime : excludingSuspendedTime);
  }

  /**
   * A hit needs all five arguments to match the stored entry. Key and filter are compared with
   * Objects.equals. Before the first store, cachedKey is null and cachedFilter is DEFAULT.
   */
  private synchronized CallTree findCached(HotSpotSettings key, boolean self, boolean total, int limit,
                                           ProfileFilter filter)
  {
    if (cachedSelf == self && cachedTotal == total && Objects.equals(key, cachedKey) && cachedLimit == limit &&
        Objects.equals(cachedFilter, filter)) {
      return cachedNode;
    }
    return null;
  }

  private synchronized void storeCached(HotSpotSettings key, boolean self, boolean total, int limit,
                                        ProfileFilter filter, CallTree result)
  {
    this.cachedSelf = self;
    this.cachedTotal = total;
    this.cachedKey = key;
    this.cachedLimit = limit;
    this.cachedFilter = filter;
    this.cachedNode = result;
  }

  /**
   * Pairs a hot spot tree with the total time it is measured against.
   */
  public static class HotSpotResult
  {
    private final CallTree node;
    private final long time;

    public HotSpotResult(CallTree node, long time)
    {
      this.node = node;
      this.time = time;
    }

    /**
     * @return The hot spot site tree
     */
    public CallTree getNode()
    {
      return node;
    }

    public long getTime()
    {
      return time;
    }
  }
}
