/*
 * Pass subclass whose prepare and restore hooks only call the inherited versions.
 */
package app.bus.router;

import app.layout.LayoutGraph;
import app.layout.Pass;

class GroupPass extends Pass {
    protected void prepare(LayoutGraph graph) {
        super.prepare(graph);
    }

    protected void restore(LayoutGraph graph) {
        super.restore(graph);
    }
}
