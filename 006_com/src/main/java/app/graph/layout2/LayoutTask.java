package app.graph.layout2;

import app.layout.LayoutGraph;

/* Executes the layout method on the thread that runs this task. */

class LayoutTask implements Runnable
  {
    /**
     * Stores the layout and graph so run can call execute on whichever thread runs this task.
     */
    private final ForceLayout layout;
    private final LayoutGraph graph;

    LayoutTask(ForceLayout layout, LayoutGraph graph)
    {
      this.layout = layout;
      this.graph = graph;
    }

    public void run()
    {
      layout.execute(graph);
    }
  }
