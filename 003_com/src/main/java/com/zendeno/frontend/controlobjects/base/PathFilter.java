/*
 * Accepts probe records whose metric value passes an optional threshold and whose call stack
 * matches at least one of the selected tree paths. The constructor turns each TreePath into a node
 * list without its first element, and builds a LongMetricFilter only for a TimedMetric. matches
 * gets the record's stack from the view, reverses it, and tries each path group until one fits.
 * Subclasses choose through isFromRoot how the nodes are checked. In rooted mode the payload and
 * operation-kind levels are checked and frames are read backward from the end of the reversed
 * stack. In the other mode frames are read forward from its start.
 */
package com.zendeno.frontend.controlobjects.base;

import com.zendeno.agent.data.filter.LongMetricFilter;
import com.zendeno.agent.data.filter.MetricFilter;
import com.zendeno.agent.probe.data.ProbeRecord;
import com.zendeno.agent.probe.structures.PayloadMetric;
import com.zendeno.agent.probe.structures.TimedMetric;
import com.zendeno.core.calls.MethodRef;
import com.zendeno.core.calls.NodeObject;
import com.zendeno.core.calls.OperationKind;
import com.zendeno.core.calls.StackFrame;
import com.zendeno.core.nodes.PayloadIdHolder;
import com.zendeno.frontend.framework.views.grid.table.filter.AbstractProbeFilter;
import com.zendeno.frontend.tree.node.PayloadBase;
import com.zendeno.frontend.framework.views.tree.PayloadNode;
import com.zendeno.frontend.probes.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.NamedEntry;
import com.zendeno.frontend.probes.view.context.ProbeViewContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Filter for matching paths through call trees.
 */
public abstract class PathFilter extends AbstractProbeFilter<ProbeRecord>
{
  private final ProbeViewContext view;
  /**
   * One list per selected path, in tree order from below the root; read by matchesPath and by
   * subclasses.
   */
  private final List<List<PayloadBase>> pathGroups;
  /**
   * Null unless the metric was a TimedMetric, in which case no metric test is applied.
   */
  private final MetricFilter metricFilter;

  protected PathFilter(List<TreePath> paths, ProbeViewContext view, PayloadMetric metric, Runnable statusReporter)
  {
    super(statusReporter);
    this.view = view;
    // skip(1) drops the tree root, and every other element must be a PayloadBase or the cast
    // fails; Stream.toList makes each list unmodifiable.
    pathGroups =
        paths.stream().map(p -> Arrays.stream(p.getPath()).skip(1).map(n -> (PayloadBase) n).toList()).toList();

    if (metric instanceof TimedMetric m)
    {
      metricFilter = new LongMetricFilter(m.getFilterValue());
    }
    else
    {
      metricFilter = null;
    }
  }

  /** True if paths start at the root of the tree. */
  protected abstract boolean isFromRoot();

  @Override
  public boolean matches(ProbeRecord r)
  {
    // The metric threshold is tested before any stack work, so rejected records never have their
    // stack resolved.
    if (metricFilter != null)
    {
      if (!metricFilter.accept(r.getMetricValue()))
      {
        return false;
      }
    }

    // With no paths selected, every record that passes the metric test matches.
    if (pathGroups.isEmpty())
    {
      return true;
    }

    List<StackFrame> stack = view.getStackProvider().getStack(r);

    // we need either a stack or a non-rooted path
    if (stack.isEmpty() && isFromRoot())
    {
      // A rooted path needs frames to compare; a path that is not rooted can still match an empty
      // stack, for example through a payload node alone.
      return false;
    }

    // Reverses the provider's list in place, so the list returned by getStack is modified.
    Collections.reverse(stack);

    // The groups are alternatives: one matching path is enough.
    for (List<PayloadBase> group : pathGroups)
    {
      if (matchesPath(r, group, stack))
      {
        return true;
      }
    }

    return false;
  }

  private boolean matchesPath(ProbeRecord record, List<PayloadBase> nodes, List<StackFrame> stack)
  {
    int nodeCount = nodes.size();
    int stackSize = stack.size();

    if (isFromRoot())
    {
      // Rooted mode starts at the last element of the reversed stack and moves toward index 0.
      int si = stackSize - 1;
      for (int i = 0; i < nodeCount; i++)
      {
        PayloadBase n = nodes.get(i);
        // In rooted mode every node must be a call tree node, and a path of more than one node
        // fails once the frames run out.
        if ((si < 0 && nodeCount > 1) || !(n instanceof CallTreeNode ct))
        {
          return false;
        }
        NodeObject nm = ct.getNodeObject();
        // The first level is the payload: the name resolved from its id must equal the record's
        // payload text.
        if (i == 0 && nm instanceof PayloadIdHolder ee)
        {
          String payloadId = ee.getPayloadId();
          if (!view.getContainer().getContainer().resolvePayloadName(payloadId).equals(record.getPayload().toString()))
          {
            return false;
          }
        }
        else if (i == 1 && nm instanceof NamedEntry ne)
        {
          String name = ne.getName();
          String requiredName;
          // The second level must name the operation kind: deferred records need the async or the
          // deferred name, depending on whether the probe handle is async, and all other records
          // need the direct name.
          if (record.isDeferred())
          {
            requiredName = view.getContainer().getContainer().getProbeHandle().isAsync()
                ? OperationKind.ASYNC_OPERATIONS.getName()
                : OperationKind.DEFERRED_OPERATIONS.getName();
          }
          else
          {
            requiredName = OperationKind.DIRECT_OPERATIONS.getName();
          }
          if (!requiredName.equals(name))
          {
            return false;
          }
        }
        else
        {
          // Every other level uses up one frame, stepping the index down after the read.
          StackFrame f = stack.get(si--);
          if (!matchesStep(ct, f))
          {
            return false;
          }
        }
      }
    }
    else
    {
      // Mode that is not rooted: the index starts at the front of the reversed stack and moves
      // forward.
      int si = 0;
      for (int i = 0; i < nodeCount; i++)
      {
        PayloadBase n = nodes.get(i);
        if (n instanceof PayloadNode pn)
        {
          // A payload node is accepted only when at most one frame is left unconsumed. Example:
          // with 3 frames the index must already be 2 or 3.
          if (si < stackSize - 1)
          {
            return false;
          }
          String payloadId = pn.getPayloadId();
          if (!view.getContainer().getContainer().resolvePayloadName(payloadId).equals(record.getPayload().toString()))
          {
            return false;
          }
        }
        else if (n instanceof CallTreeNode ct)
        {
          // A frame node after the last frame fails the path; nodes of other types are skipped.
          if (si >= stackSize)
          {
            return false;
          }
          StackFrame f = stack.get(si++);
          if (!matchesStep(ct, f))
          {
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * A frame matches a node only when both the method id and the bytecode index are equal.
   */
  private static boolean matchesStep(CallTreeNode ct, StackFrame f)
  {
    MethodRef mm = ct.getMethod();
    short bci = ct.getBytecodeIndex();
    if (mm.getId() != f.getMethodId() || bci != f.getBytecodeIndex())
    {
      return false;
    }
    return true;
  }

  @Override
  public String getDescription()
  {
    // Supplies no description text.
    return null;
  }

  protected List<List<PayloadBase>> getPathGroups()
  {
    return pathGroups;
  }
}
