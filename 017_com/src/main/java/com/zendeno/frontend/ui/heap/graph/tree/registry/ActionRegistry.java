package com.zendeno.frontend.ui.heap.graph.tree.registry;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Registry of the actions of the reference tree views; each action registers itself when created.
 */
public class ActionRegistry
{
  private static final List<Action> actions = new ArrayList<>();

  private ActionRegistry()
  {
  }

  public static synchronized void register(Action action)
  {
    actions.add(action);
  }
}
