/*
 * Detail provider for a selected call-tree node that loads the node's statistics snapshot and
 * formats values in the node's unit and scale. The snapshot comes from a synchronous agent command
 * when a filter is set and the agent is not JFR. Otherwise it is built locally from the node's
 * tree and the context's settings. The view is supplied by subclasses through getView.
 */
package com.zendeno.frontend.ui.stats;

import com.zendeno.display.units.ScaleOption;
import com.zendeno.core.base.snapshot.StatsSnapshot;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.request.PathRequest;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.d.display.DetailProvider;
import com.zendeno.frontend.d.display.DetailView;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public abstract class AbstractStatsNode implements DetailProvider
{
  private final NodeSource source;
  private PanelContext context;
  private StatisticsUnit stats;
  private ScaleOption formatter;

  public AbstractStatsNode(NodeSource source, PanelContext context, StatisticsUnit unit, ScaleOption formatter)
  {
    this.source = source;
    this.context = context;
    this.stats = unit;
    this.formatter = formatter;
  }

  public abstract StatsPanel getView();

  protected PanelContext getContext()
  {
    return this.context;
  }

  /**
   * The key is the unit followed by the detailed flag, for example the unit's text then "true", so
   * nodes with the same unit and mode share a key.
   */
  @Override
  public Object getKey()
  {
    StringBuilder builder = new StringBuilder();
    appendDescription(builder);
    return builder.toString();
  }

  protected void appendDescription(StringBuilder builder)
  {
    builder.append(this.stats);
    builder.append(isDetailed());
  }

  protected boolean isDetailed()
  {
    return this.context.isDetailedMode();
  }

  protected boolean isJfrMode()
  {
    return this.context.getProfiler().getAgent().getType() == AgentType.JFR;
  }

  public StatsSnapshot getInvocations()
  {
    FrontendContext profiler = this.context.getProfiler();
    CommandType filter = this.context.getFilter();
    StatsSnapshot snapshot;
    // With a filter on a non-JFR agent the snapshot is fetched from the agent for the node's path,
    // and this call blocks until the result arrives.
    if ((filter != null) && (!isJfrMode()))
    {
      snapshot = profiler.getCommandExecutor().executeSync(filter, new PathRequest(this.source.getPath()), StatsSnapshot.class);
    }
    else
    {
      // The predicate answers false when no method is found for the frame or the method has no
      // class info. It answers true only when line numbers are on and CallTreeNode reports the
      // frame's line as synthetic.
      snapshot = new StatsSnapshot(this.context.getSettings(), this.source.getTree(), showsSelf(), showsTotals(), asString ->
      {
        MethodDescriptor2 method = profiler.getMethodRegistry().findMethod(asString.getTime());
        if (method == null)
        {
          return false;
        }

        ClassInfo classInfo = method.getClassInfo();
        if (classInfo == null)
        {
          return false;
        }

        return (this.context.isLineNumbered()) && (CallTreeNode.isSyntheticFrame(classInfo, asString.getLineNumber()));
      });
    }
    return snapshot;
  }

  /**
   * Both flags default to false and are passed into the locally built snapshot.
   */
  protected boolean showsTotals()
  {
    return false;
  }

  protected boolean showsSelf()
  {
    return false;
  }

  /**
   * Formats with the node's unit and scale; StatsPanel uses this for the total and self rows only.
   */
  public String formatValue(long value)
  {
    StringBuilder builder = new StringBuilder();
    ValueFormatter.appendValue(builder, value, this.stats, this.formatter);
    return builder.toString();
  }

  @Override
  public DetailView createView()
  {
    return getView();
  }
}
