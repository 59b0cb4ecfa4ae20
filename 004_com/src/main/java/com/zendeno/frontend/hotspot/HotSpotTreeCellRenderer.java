/*
 * Column renderer for hot spot trees that overrides three inherited cells. The average column
 * shows a not-available marker, and the count column shows an unknown placeholder for nodes it
 * counts as profiled. An icon from the owning view wins over the default icon, and filtering
 * follows whether the owning view is filterable.
 */
package com.zendeno.frontend.hotspot;

import com.welneria.framework.gui.treetable.TabbedViewComponent;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.comm.request.InstrumentationMode;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotspotTreeColumns;
import com.zendeno.frontend.calltree2.MicrosecondCellFormatter;
import com.zendeno.frontend.views.cpu.cells.Placeholders;
import com.zendeno.frontend.tree.legend.PlaceholderNode;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public class HotSpotTreeCellRenderer extends HotspotTreeColumns {

  public HotSpotTreeCellRenderer(CallTreeView owner, TabbedViewComponent view, TreeCellRenderer delegate) {
    super(owner, view, delegate);
  }

  @Override
  protected Object getAverageValue(CallTreeNode node) {
    // A node counts here when the session's mode is not INSTRUMENTATION and its method is not a
    // PlaceholderNode; such nodes get NA_MARKER instead of an average.
    if (isProfiledNode(node)) {
      return MicrosecondCellFormatter.NA_MARKER;
    }
    return super.getAverageValue(node);
  }

  @Override
  protected Object getCount(CallTreeNode node) {
    // The count is replaced only while the owner reports incomplete data; once the data is
    // complete the inherited count shows.
    if (isProfiledNode(node) && !getOwner().isDataComplete()) {
      return Placeholders.UNKNOWN_VALUE;
    }

    return super.getCount(node);
  }

  private boolean isProfiledNode(CallTreeNode node) {
    return isInstrumentationEnabled() && !(node.getMethod() instanceof PlaceholderNode);
  }

  private boolean isInstrumentationEnabled() {
    SessionConfig config = ((MainWindow) getOwner().getMainWindow()).getSessionConfig();
    // A missing session config yields false, so no node takes the replaced cells.
    return config != null && config.getInstrumentationMode() != InstrumentationMode.INSTRUMENTATION;
  }

  @Override
  protected Icon getIcon(Object node) {
    // The icon supplied by the owning view takes precedence
    Icon icon = getOwner().getNodeIconFor(node);
    if (icon != null) return icon;

    return super.getIcon(node);
  }

  @Override
  protected boolean isFilterEnabled() {
    return getOwner().isFilterable();
  }
}
