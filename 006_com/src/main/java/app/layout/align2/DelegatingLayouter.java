/*
 * Wraps another layouter so that node spacing accounts for labels reaching past a node's border.
 * During layout the graph's left and right spacing providers are temporarily replaced by CostView
 * wrappers that call back into computeSpacing, and the original providers are restored afterwards
 * even if the layout throws. The parameter setters pass straight through to the wrapped layouter.
 */
package app.layout.align2;

import app.geom.Box2;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.layout.NodeLabel;
import app.linked.DataProvider;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.TypedStore;

public class DelegatingLayouter implements ChangeListener2 {
    public DelegatingLayouter(ChangeListener2 aFico) {
        delegate = aFico;
    }

    public void layout(LayoutGraph aGraph, ElementList[] aLayout, DataProvider aMinDistance) {
        DataProvider leftProvider = aGraph.getDataProvider(LEFT_SPACING_KEY);
        CostView yLeftView = new CostView(this, leftProvider, true);
        DataProvider rightProvider = aGraph.getDataProvider(RIGHT_SPACING_KEY);
        CostView yRightView = new CostView(this, rightProvider, false);

        // computeSpacing reads currentGraph, so it must be set before the delegate runs; it is
        // null outside layout, so computeSpacing only works during a layout call.
        currentGraph = aGraph;
        aGraph.addDataProvider(LEFT_SPACING_KEY, yLeftView);
        aGraph.addDataProvider(RIGHT_SPACING_KEY, yRightView);
        try {
            delegate.layout(aGraph, aLayout, aMinDistance);
        } finally {
            // Restoring in finally puts the original providers back even when the delegate throws.
            currentGraph = null;

            aGraph.addDataProvider(LEFT_SPACING_KEY, leftProvider);
            aGraph.addDataProvider(RIGHT_SPACING_KEY, rightProvider);
        }
    }

    /**
     * Returns how far the node's labels reach beyond its left or right border.
     */
    protected double computeSpacing
            (Node3 aNode, boolean aFlag) {
        // Takes the largest overhang over all labels, clipped at 0. For a node at x = 10 with
        // width 50 and a label box at x = 4 with width 70, the left overhang is 10 - 4 = 6 and the
        // right is 74 - 60 = 14.
        boolean z = AbstractOverheadPage.halt;
        NodeBounds classRect = currentGraph.boundsOf(aNode);
        NodeLabel[] aLabelArray = currentGraph.labelsOf(aNode);
        if (aLabelArray != null && aLabelArray.length > 0) {
            double d = 0.0;
            for (int i = 0; i < aLabelArray.length; ++i) {
                Box2 boundingRect = aLabelArray[i].box();
                if (aFlag) {
                    d = Math.max(d, classRect.x() - boundingRect.x());
                    if (z) {
                        d = Math.max(d, boundingRect.x() + boundingRect.width() - (classRect.x() +
                                classRect.width()));
                    }
                } else
                    d = Math.max(d, boundingRect.x() + boundingRect.width() - (classRect.x() +
                            classRect.width()));

                if (z) {
                    break;
                }
            }
            return d;
        }
        return 0.0;
    }

    public void setParameters(TypedStore aStore) {
        delegate.setParameters(aStore);
    }

    public void setMinDistance(double aMinDistance) {
        delegate.setMinDistance(aMinDistance);
    }

    public void setNodeDistance(double aNodeDistance) {
        delegate.setNodeDistance(aNodeDistance);
    }

    public void setEdgeDistance(double aBoxed) {
        delegate.setEdgeDistance(aBoxed);
    }

    public void setSpacingFactor(double aFactor) {
        delegate.setSpacingFactor(aFactor);
    }

    private ChangeListener2 delegate;
    private LayoutGraph currentGraph;
}
