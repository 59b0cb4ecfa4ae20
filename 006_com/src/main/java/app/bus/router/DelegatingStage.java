/*
 * Temporarily takes the place of a stage's core layouter to probe it: construction saves the
 * stage's current core and installs itself, doLayout records whether its own core's canLayout
 * check fails, and canLayout puts the saved core back into the stage and reports that result.
 */
package app.bus.router;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutStage;
import app.layout.Layouter;

class DelegatingStage extends AbstractLayouter {
    boolean active = true;
    Layouter inner;
    LayoutStage outer;

    DelegatingStage(LayoutStage layoutStage) {
        // The former core must be read before this object replaces it, or it would be lost.
        this.inner = layoutStage.getCoreLayouter();
        layoutStage.setCoreLayouter(this);
        this.outer = layoutStage;
    }

    public void doLayout(LayoutGraph layoutGraph) {
        if(!getCoreLayouter().canLayout(layoutGraph)) {
            active = false;
        }
    }

    public boolean canLayout(LayoutGraph layoutGraph) {
        outer.setCoreLayouter(inner);
        return active;
    }
}
