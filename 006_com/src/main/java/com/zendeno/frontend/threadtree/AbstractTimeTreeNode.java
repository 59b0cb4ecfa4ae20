/*
 * Call-tree node for time views that builds its label, tooltip and describe map from the metric
 * the owning ThreadTimeView returns from scrollToSelection. Both resetLabel and getTooltipText
 * start with appendDetail, which writes the percentage and then the time if the metric shows time.
 * They add the invocation count only when the metric shows counts and the session is not recorded
 * by sampling. Nodes backed by a ProbeCallNode are labelled and described by the probe's name
 * instead of the inherited form, and subclasses supply markSiblings, a string placed between the
 * count and its unit.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.text.ReportWriter;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.tree.ProbeCallNode;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.session.view.Metric;

import java.util.Map;

import javax.swing.tree.TreePath;

public abstract class AbstractTimeTreeNode extends CallTreeNode
{
  public AbstractTimeTreeNode(CallNodeData2 data, CallTree snapshotPanelModel)
  {
    super(data, snapshotPanelModel);
  }


  @Override
  public void refresh()
  {
    super.refresh();
    // The cached time and percent are cleared after the base refresh, so later reads do not use
    // values from before it.
    cachedTime = null;
    cachedPercent = null;
  }


  @Override
  public String getTooltipText()
  {
    // An unresolved node gets a placeholder tooltip and no call-node data is read.
    if(!ensureResolved())
    {
      return "<error>";
    }

    StringBuilder tip = new StringBuilder("<html><b>");
    tip.append(ReportWriter.escapeHtml(getPlainText()));
    tip.append("</b><br>Time: ");

    appendDetail(tip);

    // getCallSites is true for sampled sessions, so those never show a call count.
    if(computeTotalTime().isShowInvocationCount() && !getCallSites())
    {
      tip.append("<br>Calls: ");
      tip.append(FrontendApplication.formatNumber(getCallNode().getCount()));
    }

    tip.append("<br>Depth: ");
    // a pinned node reports the depth of its parent
    CallTreeNode nodeToReport = this;
    if(isPinned())
    {
      nodeToReport = (CallTreeNode) getParent();
    }
    // If the depth lookup throws, the node's path and stack trace go to standard error and the
    // tooltip still ends with " levels".
    try {
      tip.append(nodeToReport.getLevel());
    } catch (Exception ex) {
      System.err.println(new TreePath(getPath()));
      ex.printStackTrace();
    }
    tip.append(" levels");
    return tip.toString();
  }


  protected boolean getCallSites()
  {
    return ((FrontendFrame) getView().getSession()).getActiveSession().getInstrumentationType() == RecordingType.SAMPLING;
  }


  protected abstract String markSiblings();


  @Override
  protected void resetLabel()
  {
    if(!ensureResolved())
    {
      return;
    }

    StringBuilder sb = new StringBuilder();
    // With a null metric the label holds only the text from appendLabel.
    if(computeTotalTime() != null)
    {
      appendDetail(sb);
      if(computeTotalTime().isShowInvocationCount() && !getCallSites())
      {
        // After the detail this adds "- ", the formatted count, the subclass marker and then "inv.
        // " or "evt. " from the view.
        sb.append("- ");
        sb.append(FrontendApplication.formatNumber(getCallNode().getCount()));
        sb.append(" ");
        sb.append(markSiblings());
        sb.append(((ThreadTimeView) getView()).getCountUnitAbbrev());
        sb.append(" ");
      }
    }
    appendLabel(sb);
    label = sb.toString();
  }


  @Override
  protected void appendLabel(StringBuilder stringBuilder)
  {
    if(getCallNode() instanceof ProbeCallNode)
    {
      ProbeCallNode pcn = (ProbeCallNode) getCallNode();
      stringBuilder.append(pcn.getProbe().getName());
    }
    else
    {
      super.appendLabel(stringBuilder);
    }
  }


  @Override
  protected void appendDetail(StringBuilder stringBuilder)
  {
    stringBuilder.append(formatPercent());
    stringBuilder.append("% ");

    Metric time = computeTotalTime();
    // Without time display the detail is just the percentage followed by "% ".
    if(time.isShowTime())
    {
      stringBuilder.append("- ");
      appendTimeValue(time, getCallNode().getValue(), stringBuilder);
    }
  }


  protected void appendTimeValue(Metric metric, long value, StringBuilder stringBuilder)
  {
    // The formatter gets the call count as well as the value, so the metric decides whether an
    // average over calls is shown.
    ValueFormatter.appendTimeAverage(value, getCallNode().getCount(), stringBuilder, metric);
  }


  protected Metric computeTotalTime()
  {
    return ((ThreadTimeView) getView()).scrollToSelection();
  }


  @Override
  protected void appendExceptionalRuns(StringBuilder stringBuilder)
  {
    ThreadState displayedStatus = ((ThreadTimeView) getView()).getThreadFilter().getThreadStatus();
    int recordedFor = ((ThreadTimeView) getView()).getMemento().copy().getId();
    // copy() returns the status stored in the memento; the suffix appears only when its id differs
    // from the status the filter now shows.
    if(displayedStatus.getId() != recordedFor)
    {
      stringBuilder.append(", recorded for \"");
      stringBuilder.append(ThreadState.fromId(recordedFor).toString().trim());
      stringBuilder.append("\"");
    }
  }


  @Override
  protected String getDisplayName()
  {
    return "time";
  }


  @Override
  public void describe(Map indent)
  {
    if(getCallNode() instanceof ProbeCallNode)
    {
      ProbeCallNode pcn = (ProbeCallNode) getCallNode();
      indent.put("value", pcn.getProbe().getName());
      // Probe nodes put their total under the key returned by getDisplayName, which is "time"
      // here.
      indent.put(getDisplayName(), String.valueOf(getTotalTime()));
      indent.put("count", String.valueOf(getCallNode().getCount()));
    }
    else
    {
      super.describe(indent);
    }
  }


  protected Metric getPoint()
  {
    // Same metric as computeTotalTime, under another name.
    return computeTotalTime();
  }

}
