/*
 * Wraps the core layouter with a setup and a teardown step. It notes the nodes held by a
 * GraphRemover helper and flushes the helper. When a coordinate provider was given, it attaches
 * node x, y, width and height stores to the graph under the GroupingKeys node keys. It then lays
 * out, removes the noted nodes through the helper and detaches the four keys.
 */
package app.layout.family;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.layout.align.GroupingKeys;
import app.linked.DataProvider;
import app.linked.ElementList;
import app.linked.TypedStore;
import graph.transform.GraphRemover;

class FamilyGroupStage extends AbstractLayouter {
    private final FamilyTreeLayouter settings;
    private final GraphRemover graph;
    /**
     * Only tested against null: when null, the four node stores are not attached for the core
     * layout.
     */
    private final DataProvider layerKeys;
    private final TypedStore nodeXData;
    private final TypedStore nodeYData;
    private final TypedStore nodeWidthData;
    private final TypedStore nodeHeightData;

    FamilyGroupStage(FamilyTreeLayouter tango, Layouter coreSlot, GraphRemover graphHelper, DataProvider coord, TypedStore nodeX, TypedStore nodeY, TypedStore nodeWidth, TypedStore nodeHeight) {
        super(coreSlot);
        this.settings = tango;
        this.graph = graphHelper;
        this.layerKeys = coord;
        this.nodeXData = nodeX;
        this.nodeYData = nodeY;
        this.nodeWidthData = nodeWidth;
        this.nodeHeightData = nodeHeight;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        // The node list is taken before flushPending and the core layout run, and is handed to
        // removeNodes once the layout is done.
        ElementList helperNodes = new ElementList(this.graph.getNodes());
        this.graph.flushPending();
        if (this.layerKeys != null) {
            graph.addDataProvider(GroupingKeys.NODE_X_KEY, this.nodeXData);
            graph.addDataProvider(GroupingKeys.NODE_Y_KEY, this.nodeYData);
            graph.addDataProvider(GroupingKeys.NODE_WIDTH_KEY, this.nodeWidthData);
            graph.addDataProvider(GroupingKeys.NODE_HEIGHT_KEY, this.nodeHeightData);
        }
        layoutCore(graph);
        this.graph.removeNodes(helperNodes);
        // Detaching runs whether or not the stores were attached above.
        graph.removeDataProvider(GroupingKeys.NODE_X_KEY);
        graph.removeDataProvider(GroupingKeys.NODE_Y_KEY);
        graph.removeDataProvider(GroupingKeys.NODE_WIDTH_KEY);
        graph.removeDataProvider(GroupingKeys.NODE_HEIGHT_KEY);
    }
}
