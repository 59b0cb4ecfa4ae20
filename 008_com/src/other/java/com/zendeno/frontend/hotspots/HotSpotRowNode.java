/*
 * Row renderer for the hot spot tree table that blanks out averages and counts in sampling mode
 * and lets the view choose node icons. Average and count lookups go through isUnavailable, which
 * reads the recording type from the window's filter settings. Rows whose data is a HiddenNode keep
 * their inherited values. Icons fall back to the base renderer when the view returns null, which
 * HotSpotView does by default.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.E.A.treeview.HiddenNode;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.calltree.ThreadTreeTableRows;
import com.zendeno.frontend.calltree.ValueFormatRenderer;
import com.zendeno.frontend.views.data.table.FilterConstants;
import com.zendeno.model.FilterSettings;
import com.sylanex.ui.widgets.treetable.TreeTable;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public class HotSpotRowNode extends ThreadTreeTableRows
{
  public HotSpotRowNode(HotSpotView context, TreeTable treeTable, TreeCellRenderer cellRenderer)
  {
    super(context, treeTable, cellRenderer);
  }

  @Override
  protected Object computeAverage(ProfileTreeNode row)
  {
    if (isUnavailable(row))
    {
      // Averages and counts use different not-available markers, one from the value renderer and
      // one from the filter constants.
      return ValueFormatRenderer.NOT_AVAILABLE;
    }
    else
    {
      return super.computeAverage(row);
    }
  }

  @Override
  protected Object getCount(ProfileTreeNode row)
  {
    if (isUnavailable(row))
    {
      return FilterConstants.NOT_AVAILABLE;
    }
    else
    {
      return super.getCount(row);
    }
  }

  // in sampling mode, averages and counts are not available for regular rows
  private boolean isUnavailable(ProfileTreeNode row)
  {
    return isSamplingMode() && !(row.getData() instanceof HiddenNode);
  }

  private boolean isSamplingMode()
  {
    FilterSettings filter = getContext().getWindow().getFilter();
    // With no filter settings the mode counts as not sampling, so every row keeps its inherited
    // average and count.
    return filter != null && filter.getInstrumentationType() == RecordingType.SAMPLING;
  }

  @Override
  protected Icon getRendererIcon(Object node)
  {
    Icon icon = getContext().getNodeIcon(node);
    if (icon != null)
    {
      return icon;
    }
    else
    {
      return super.getRendererIcon(node);
    }
  }

  @Override
  public HotSpotView getContext()
  {
    // The constructor only takes a HotSpotView as context, and this cast relies on that.
    return (HotSpotView) super.getContext();
  }
}
