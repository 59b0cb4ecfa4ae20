/*
 * Layout step that also takes a graph to configure itself.
 */
package app.graph.bcc;

import layout.hierarchic.Step;

public interface BccStep extends Step {

    public void configure(Graph2 graph);
}
