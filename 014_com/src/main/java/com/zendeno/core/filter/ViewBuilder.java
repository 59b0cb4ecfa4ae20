/*
 * Turns hotspot and allocation requests into TreeRequest objects. Each create method calls a
 * TreeRequest factory with the request's source and scope, then copies the request's view
 * settings. Hotspot requests also get their class filter copied. Three methods first build a root
 * tree through ViewTreeBuilder with the ViewFilter and, depending on a flag, the filter config.
 * setFilterConfig returns this for chaining and must be called before those methods for the config
 * to take effect.
 */
package com.zendeno.core.filter;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.recording.ProfileFilters;
import com.zendeno.core.recording.tree.AllocationTreeRequest;
import com.zendeno.core.recording.tree.HotspotRequest;
import com.zendeno.core.recording.tree.TreeRequest;
import com.zendeno.core.recording.tree.TreeRequestBase;

import java.util.Collections;
import java.util.List;

public class ViewBuilder {
  private final ViewFilter viewFilter;
  private ProfileFilters filterConfig;

  public ViewBuilder(ViewFilter viewFilter) {
    this.viewFilter = viewFilter;
  }

  public ViewBuilder setFilterConfig(ProfileFilters filters) {
    this.filterConfig = filters;
    return this;
  }

  public TreeRequest createView(HotspotRequest request, List<ObjectLocation> filters, boolean flag) {
    // The filter path is wrapped as a single-element list, and the flag is passed inverted.
    return applyCommonSettings(
        TreeRequest.forTree(
            request.getSource(),
            request.getScope(),
            Collections.singletonList(filters),
            !flag),
        request);
  }

  public TreeRequest createViewFromSpec(AllocationTreeRequest request, List<ObjectLocation> filters) {
    return applyViewSettings(
        TreeRequest.forHotspots(
            request.getSource(),
            request.getScope(),
            Collections.singletonList(filters),
            request.getSelection(),
            request.getGrouping()),
        request);
  }

  public TreeRequest createViewWithCount(HotspotRequest request, long limit, boolean flag) {
    return applyCommonSettings(
        TreeRequest.forMethodDesc(
            request.getSource(),
            request.getScope(),
            limit,
            flag),
        request);
  }

  public TreeRequest createFilteredView(HotspotRequest request, List<ObjectLocation> filters, CallTreeNode node, long limit, short lineNumber, boolean flag) {
    CallTreeNode result =
        new ViewTreeBuilder(viewFilter, flag ? null : filterConfig)
            .buildForNode(filters, node, limit, lineNumber, flag);
    return applyCommonSettings(
        TreeRequest.forRoot(
            request.getSource(),
            request.getScope(),
            result,
            false),
        request);
  }

  public TreeRequest createMergedView(HotspotRequest request, List<ObjectLocation> filters, CallTreeNode node, long limit, boolean flag, boolean flag1) {
    CallTreeNode result =
        new ViewTreeBuilder(viewFilter, flag ? null : filterConfig)
            .buildMerged(filters, node, limit, flag, flag1);
    // The result is marked unfiltered only when both flags are false and no filter config is set.
    boolean noFilter = !flag && !flag1 && filterConfig == null;
    return applyCommonSettings(
        TreeRequest.forRoot(
            request.getSource(),
            request.getScope(),
            result,
            noFilter),
        request);
  }

  public TreeRequest createReducedView(HotspotRequest request, List<ObjectLocation> filters, CallTreeNode node, long limit, boolean flag, boolean flag1) {
    // A reduced view never uses the filter config.
    CallTreeNode result =
        new ViewTreeBuilder(viewFilter, null)
            .buildReduced(filters, node, limit, flag, flag1);
    return applyCommonSettings(
        TreeRequest.forRoot(
            request.getSource(),
            request.getScope(),
            result,
            false),
        request);
  }

  /**
   * Copies allocation options, nesting, probes, filters and view kind; applyCommonSettings adds
   * the class filter on top.
   */
  private static TreeRequest applyViewSettings(TreeRequest request, TreeRequestBase<?> settings) {
    return request
        .setAllocationOptions(settings.getAllocationOptions())
        .setNested(settings.getNested())
        .setProbes(settings.getProbes())
        .setFilters(settings.getFilters())
        .setViewKind(settings.getViewKind());
  }

  private static TreeRequest applyCommonSettings(TreeRequest request, HotspotRequest settings) {
    return applyViewSettings(request, settings)
        .setClassFilter(settings.getClassFilter());
  }
}
