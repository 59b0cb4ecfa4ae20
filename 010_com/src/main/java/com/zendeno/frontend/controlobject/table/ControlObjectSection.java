/*
 * Table section for a probe's control objects, with a state filter (open or closed) and a cap
 * warning panel under the inherited components. The enclosing ControlObjectHeapWalker supplies the
 * probe, which sets the title and a per-probe storage key. ControlObjectTableModel calls
 * matchesStateFilter with the selector's chosen states to accept or reject rows.
 */
package com.zendeno.frontend.controlobject.table;

import com.zendeno.core.probes.ControlObject;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.ui.table.FilterSelector;
import com.zendeno.frontend.ui.table.rows.sections.FilteredSection;
import com.zendeno.frontend.ui.table.rows.sections.SectionContainer;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.controlobject.CapWarningPanel;
import com.zendeno.frontend.views.probes.filter.ControlObjectState;

import java.util.List;

public class ControlObjectSection extends FilteredSection<ControlObject, ControlObjectState> {

  private CapWarningPanel warningPanel;

  /**
   * Returns true when any listed state fits the object; an empty list rejects every object.
   */
  public static boolean matchesStateFilter(ControlObject controlObject, List<ControlObjectState> states) {
    for (ControlObjectState state : states) {
      // A close time of zero means the object is still open; any other value counts as closed.
      boolean closed = controlObject.getCloseTime() != 0;
      // && binds tighter than ||, so this reads (closed and CLOSED) or (open and OPEN).
      if (closed && state == ControlObjectState.CLOSED || !closed && state == ControlObjectState.OPEN) {
        return true;
      }
    }
    return false;
  }

  public ControlObjectSection(ControlObjectHeapWalker parent) {
    super(parent);
  }

  protected ProbeDescriptor getProbe() {
    return getHeapWalker().getContext().getProbe();
  }

  /**
   * Calls super.getContainer(), because this class's getContainer override calls getHeapWalker and
   * would otherwise recurse.
   */
  protected ControlObjectHeapWalker getHeapWalker() {
    return (ControlObjectHeapWalker) super.getContainer();
  }

  @Override
  public String getStorageKey() {
    // Includes the probe id, so each probe keeps its own stored section settings.
    return "probe_controlObjects_" + getProbe().getId();
  }

  @Override
  public String getTitle() {
    return getProbe().getControlObjectsTitle();
  }

  @Override
  protected FilterSelector<ControlObjectState> createFilterChooser(Runnable actionListener) {
    // A change in the selection triggers refreshFilter.
    return new FilterSelector<ControlObjectState>(ControlObjectState.values(), () -> refreshFilter()) {
      @Override
      public String getAllText() {
        return ProbeMessages.getString("control.object.filter.state.all");
      }
    };
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // Created after the inherited components, so layoutComponents can add it below them.
    warningPanel = new CapWarningPanel((Frontend) (getHeapWalker().getApplication()), true);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    // Spans the full width and comes after the inherited layout.
    add(warningPanel, "spanx, wrap unrel");
  }

  public void setFilterVisible(boolean visible) {
    warningPanel.setVisible(visible);
  }

  @Override
  protected SectionContainer getContainer() {
    return getHeapWalker();
  }

}
