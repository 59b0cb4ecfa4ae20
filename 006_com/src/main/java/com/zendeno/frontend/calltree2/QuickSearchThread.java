/*
 * Performs quick searches over the call tree on a daemon thread, off the Swing thread. setRequest
 * stores a mode and wakes the loop; each search walks the current controller's tree forwards or
 * backwards from the last match. On meeting a placeholder it requests that node's children and
 * waits until selectResult delivers them. A match is stored in restorePath and shown through
 * NodeUpdateTask, and the loop, the expansion wait and selectResult coordinate through this
 * object's monitor.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.SearchMatcher;
import com.zendeno.core.comm.response.TreeResponse;
import com.zendeno.core.model.CallNode2;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class QuickSearchThread extends Thread
{
  private QuickSearchMode request;
  /**
   * Set once the run loop first holds the monitor, so awaitReady blocks only before that point.
   */
  private boolean ready = false;

  final AbstractCallTreeView view;

/**
 * Constructor
 */

public QuickSearchThread(AbstractCallTreeView callTreeView)
  {
  view = callTreeView;
  
  // A daemon thread does not keep the JVM running.
  setDaemon( true);

  setName("Quicksearch daemon thread for " + callTreeView.getName());
  }

public synchronized void setRequest(QuickSearchMode mode)
  {
  request = mode;
  notify();
  }

public synchronized void selectResult(TreeResponse response)
  {
  // Clears the pending request id, applies the response to the current controller, then wakes the
  // search waiting in expandForSearch.
  view.lastRequestId = -1;

  ((AbstractCallTreeView) view).container.getCurrentView().onStackReceived(response);

  notify();
  }

public synchronized void awaitReady()
  {
  // Waits at most once; an interrupt ends the wait early without further checks.
  if (!ready)
    {
    try
      {
      wait();
      }
    catch (InterruptedException e)
      {
      }
    }
  }

@Override
public void run()
  {
  while (true)
    {
    synchronized (this)
      {
      // The first pass marks the thread ready and wakes any awaitReady caller before waiting for
      // the first request.
      if (!ready) { ready = true; notify(); }

      try
        {
        wait();
        }
      catch (InterruptedException e)
        {
        // An interrupt while idle ends the thread.
        return;
        }
      }

    // updatePending stays set for the whole search and is cleared in finally, even when the search
    // throws.
    view.updatePending = true;

    try
      {
      boolean flag = runSearch(request);

      view.treeSelection.stopBlink(flag);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    finally
      {
      view.updatePending = false;
      }
    }
  }

private boolean runSearch(QuickSearchMode mode)
  {
  CallTreeController treeView = ((AbstractCallTreeView) view).container.getCurrentView();

  DefaultMutableTreeNode dmt1 = (DefaultMutableTreeNode) treeView.getModel().getRoot();
  TreePath tp = treeView.getTree().getSelectionPath();

  // The current selection becomes the start point only when no earlier match is stored, so
  // repeated searches continue from the last hit.
  if (view.restorePath == null && tp != null)
    view.restorePath = tp;

  DefaultMutableTreeNode startNode;
  if (view.restorePath == null)
    startNode = dmt1;
  else
    startNode = (DefaultMutableTreeNode) view.restorePath.getLastPathComponent();

  // NEXT and PREVIOUS step one node away so the current match is not found again; NORMAL tests the
  // start node itself, so typing more characters can keep the same hit.
  if (mode == QuickSearchMode.QUICKSEARCH_NEXT)
    startNode = startNode.getNextNode();
  else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS)
    startNode = startNode.getPreviousNode();

  // A NORMAL search that fails from the start node retries once from the root when a start path
  // exists, covering nodes before it; NEXT and PREVIOUS return true whether or not a match was
  // found.
  return searchFrom(startNode, view.searchText, treeView, mode)
      || mode == QuickSearchMode.QUICKSEARCH_NORMAL && view.restorePath != null && searchFrom(dmt1, view.searchText, treeView, mode)
      || mode != QuickSearchMode.QUICKSEARCH_NORMAL;
  }

private boolean searchFrom(DefaultMutableTreeNode dmt1, String s, CallTreeController treeView, QuickSearchMode mode)
  {
  TreePath tp = view.restorePath;
  // The walk stops at the end of the tree or once the view's stopped flag is set.
  while (dmt1 != null && !view.stopped)
    {
    if (dmt1 instanceof CallTreeNode)
      {
      CallTreeNode callTreeNode = (CallTreeNode) dmt1;

      // A placeholder stands for unloaded children: the parent's children are requested, and the
      // walk then resumes from the neighbour on the side it came from, so the next step lands on
      // the freshly loaded nodes.
      if (callTreeNode.getCallNode() == CallNode2.emptyData)
        {
        DefaultMutableTreeNode dmt2;
        if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS)
          dmt2 = (DefaultMutableTreeNode) dmt1.getNextNode();
        else
          dmt2 = (DefaultMutableTreeNode) dmt1.getPreviousNode();

        if (expandForSearch(treeView, (CallTreeNode) callTreeNode.getParent()))
          {
          if (dmt2 == null)
            {
            // With no neighbour to resume from, the search gives up.
            System.err.println("null node");
            return false;
            }

          dmt1 = dmt2;
          }
        }
      else if (callTreeNode.getMethodInfo() != null)
        {
        // Nodes without method info are never tested; on a match the path becomes the new start
        // point and the old path goes to the UI update so its highlight can be redrawn.
        if (SearchMatcher.matchesBeforeDelimiters(callTreeNode.getShortText(), AbstractCallTreeView.OPEN_PARENTHESIS, s, false))
          {
          view.restorePath = new TreePath(callTreeNode.getPath());
          scheduleUpdate(treeView, tp);

          return true;
          }
        }
      }

    if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS)
      dmt1 = (DefaultMutableTreeNode) dmt1.getPreviousNode();
    else
      dmt1 = (DefaultMutableTreeNode) dmt1.getNextNode();
    }

  return false;
  }

private synchronized boolean expandForSearch(CallTreeController treeView, CallTreeNode node)
  {
  synchronized( view)
    {
    // The request is made while holding the view's lock; only a positive request id leads to a
    // wait.
    view.lastRequestId = treeView.requestStack(node, 10, 0, false);
    }

  if (view.lastRequestId > 0)
    {
    // woken up by selectResult once the requested children have arrived
    try
      {
      // An interrupt also ends the wait, and true is still returned.
      wait();
      }
    catch (InterruptedException _e)
      {
      }

    return true;
    }

  return false;
  }

private void scheduleUpdate(CallTreeController treeView, TreePath tp)
  {
  // Tree updates are queued with invokeLater because this code runs off the Swing thread.
  SwingUtilities.invokeLater(new NodeUpdateTask(this, treeView, tp));
  }
}
