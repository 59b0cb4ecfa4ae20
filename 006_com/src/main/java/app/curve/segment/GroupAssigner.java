package app.curve.segment;

import app.linked.ChainList;
import app.linked.ListCell;
import app.linked.Node3;
import graph.centrality.DepthFirstSearch;

class GroupAssigner extends DepthFirstSearch {

    private final CrossingReducer router;

    private final ListCell[] lists;

    private final int[] indices;

    private final ChainList[] groups;

    // Creates a GroupAssigner over the given cells, group numbers and group lists.
    GroupAssigner(CrossingReducer router, ListCell[] lists, int[] indices, ChainList[] groups) {
        super();
        this.router = router;
        this.lists = lists;
        this.indices = indices;
        this.groups = groups;
    }

    // Moves the visited node's cell to the end of its group's list, if it belongs to a group.
    protected void visitNode(Node3 node, int index) {
        ListCell cell = lists[node.index()];
        int gNum = indices[node.index()] - 1;
        if ((gNum >= 0)) {
            ChainList list = groups[gNum];
            list.unlinkNode(cell);
            list.linkLast(cell);
        }

    }
}
