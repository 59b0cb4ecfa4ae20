/*
 * Runnable that fetches the layout's current graph, casts it to CopiedGraphLayout and calls
 * restoreGraph on it.
 */
package app.graph.layout2;

import app.layout.CopiedGraphLayout;

class FinishTask implements Runnable
  {
    private final ForceLayout layout;

    FinishTask(ForceLayout layout)
    {
      this.layout = layout;
    }

    public void run()
    {
      CopiedGraphLayout copied = (CopiedGraphLayout) ForceLayout.getGraph(layout);
      copied.restoreGraph();
    }
  }
