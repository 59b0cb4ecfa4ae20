/*
 * Base class for tree-shaped profile requests. It holds the aggregation level, scope, expanded
 * root path, root list, detail flag, nested class filter, location filters, probes, allocation
 * options and view kind, and writes them in a fixed order. Subclasses call super.write first, then
 * append their own fields, and supply the summarized flag through isSummarized. The self-type T
 * lets setters return the subclass type for chaining.
 */
package com.zendeno.core.recording.tree;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.BaseProfileRequest;
import com.zendeno.core.recording.CallFilterRequest;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.recording.ProfileFilters;
import com.zendeno.core.recording.ProfileRequest;

import java.io.IOException;
import java.util.List;

public abstract class TreeRequestBase<T extends TreeRequestBase> implements ProfileRequest {

  private boolean enabled;
  private CallTreeNode rootFilter;
  private AggregationLevel settings;
  private ObjectScope scope;
  private boolean detailed;
  private ClassFilter nested;
  private List<CallTreeNode> groups;
  private List<ObjectLocation> filters;
    private ProbeSelection probes;
  private ProfileFilters allocationOptions;
  private ViewKind viewKind = ViewKind.NONE;

  public TreeRequestBase(boolean anEnabled, AggregationLevel aContext, ObjectScope aScope,
          CallTreeNode anExpandedPath, List<CallTreeNode> aRoots, boolean aDetailed,
          ClassFilter aClassFilter, List<ObjectLocation> filters) {
    this.enabled = anEnabled;
    this.settings = aContext;
    this.scope = aScope;
    this.rootFilter = anExpandedPath;
    this.groups = aRoots;
    this.detailed = aDetailed;
    this.nested = aClassFilter;
    this.filters = filters;
  }

  public T setViewKind(ViewKind aViewKind) {
    viewKind = aViewKind;
    // This unchecked cast holds as long as each subclass names itself as T, as
    // AllocationTreeRequest and HotspotRequest do.
    return (T) this;
  }

  public ViewKind getViewKind() {
    return viewKind;
  }

  public T setProbes(ProbeSelection aSelection) {
    probes = aSelection;
    return (T) this;
  }

  public T setAllocationOptions(ProfileFilters aFilters) {
    allocationOptions = aFilters;
    return (T) this;
  }

  @Override
  public void write(AgentDataOutput aDataOutput, int aVersion) throws IOException {
    // The order of these writes is the wire layout, and subclass fields follow it.
    aDataOutput.writeInt(viewKind.getId());
    aDataOutput.writeBoolean(enabled);
    aDataOutput.writeBoolean(isSummarized());
    aDataOutput.writeInt(settings.getCode());
    aDataOutput.writeInt(scope.getCode());
    // A missing root path is written as a single zero byte; otherwise the node writes its children
    // with the flag false, where TreeRequest passes true.
    if (rootFilter == null)
      aDataOutput.writeByte(0);
    else
      rootFilter.writeChildren(aDataOutput, false);
    BaseProfileRequest.writeRoots(aDataOutput, groups, aVersion);
    aDataOutput.writeBoolean(detailed);

    ClassFilter.writeTo(nested, aDataOutput, aVersion);
    // A null probe selection is written as an empty one.
    ProbeSelection.writeSelection(probes, aDataOutput);

    ProfileFilters.writeTo(allocationOptions, aDataOutput, aVersion);

    CallFilterRequest.writeEntries(filters, aDataOutput, aVersion);
  }

  @Override
  public void read(AgentDataInput aDataInput, int aVersion) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public AggregationLevel getContext() {
    return settings;
  }

  public ObjectScope getScope() {
    return scope;
  }

  public ClassFilter getNested() {
    return nested;
  }

  public List<ObjectLocation> getFilters() {
    return filters;
  }

    public ProbeSelection getProbes() {
        return probes;
    }

    public ProfileFilters getAllocationOptions() {
    return allocationOptions;
  }

  /**
   * Supplies the second boolean of the header: AllocationTreeRequest always returns false, and
   * HotspotRequest returns its own enabled field.
   */
  protected abstract boolean isSummarized();
}
