/*
 * Places automatically positioned edge labels after an optional core layout. layoutGraph first
 * runs the wrapped layouter, then placeLabels makes two passes over a LabelGraph built from the
 * graph. The first pass reads each edge's LabelData array from the data provider under
 * LabelKeys.LAYOUT_DATA_KEY. For labels flagged for placement it installs a LabelCandidates placer
 * on the matching placement context and collects that context. The segment layouter then optimizes
 * the collected contexts, scored by LabelCostCalculator. The second pass asks each flagged
 * context's placer to place the label for the context's key, so it depends on the placer set in
 * the first pass.
 */
package com.welneria.labeling.placement;

import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.ListCell;
import com.welneria.obf.graph.geom.Label;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.Size;
import com.welneria.obf.graph.layout.labeling.DefaultSegmentLayouter;
import com.welneria.obf.graph.layout.labeling.SegmentLayouter;

/**
 * Runs the core layouter and then places the edge labels whose layout data
 * asks for automatic placement.
 */
public class EdgeLabelLayouter extends AbstractLayouter {

    /**
     * The constructor turns on candidates and interior placement only for this default instance; a
     * layouter passed to setSegmentLayouter gets neither call.
     */
    private SegmentLayouter segmentLayouter = new DefaultSegmentLayouter();

    public EdgeLabelLayouter() {
        segmentLayouter.setCandidatesEnabled(true);
        segmentLayouter.setInteriorEnabled(true);
    }

    /**
     * Specifies a segment layout algorithm that is used to lay out the edge
     * labels.
     */
    public void setSegmentLayouter(SegmentLayouter segmentLayouter) {
        // Whatever layouter is set here has its comparator replaced by a new LabelCostCalculator
        // on every run that has labels to place.
        this.segmentLayouter = segmentLayouter;
    }

    /**
     * Returns the placements algorithm that was set via
     * {@link #setSegmentLayouter(SegmentLayouter)}.
     */
    public SegmentLayouter getSegmentLayouter() {
        return segmentLayouter;
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    /**
     * Runs the core layouter, if any, and then places the labels.
     */
    @Override
    public void layoutGraph(LayoutGraph graph) {
        // The core layout runs first, so label placement works on the final edge routes and node
        // positions.
        Layouter layouter = getLayouter();
        if (layouter != null) {
            layouter.layoutGraph(graph);
        }
        //layout labels
        placeLabels(graph);
    }

    private void placeLabels(LayoutGraph graph) {
        LabelGraph labelGraph = new LabelGraph(graph);
        //create a temporary cache to hold edges that have labels.
        CandidateList buffer = new CandidateList();

        //Get data provider
        DataProvider layoutData = graph.getDataProvider(LabelKeys.LAYOUT_DATA_KEY);
        // The provider is required even when no edge has labels; without it the method throws
        // before any label is examined.
        if (layoutData == null) {
            throw new IllegalStateException("No LabelLayoutData registered with graph!");
        }

        EdgeCursor ec = labelGraph.getEdgeCursor();
        while (ec.ok()) {
            Edge edge = ec.edge();
            Edge original = (Edge) labelGraph.getOriginalEdge(edge);
            PlacementContext[] contexts = labelGraph.getPlacementContexts(edge);
            // Labels are matched to contexts by position: labels[i] belongs to contexts[i], so the
            // array must have at least as many entries as there are contexts.
            LabelData[] labels = (LabelData[]) layoutData.get(original);
            for (int i = 0; i < contexts.length; i++) {
                LabelData labelData = labels[i];
                byte flags = labelData.getFlags();
                // Only labels with flag bit 0x1 or 0x2 are placed; all other labels are skipped
                // here and in the second pass.
                if ((flags & 1) != 0 || (flags & 2) != 0) {
                    PlacementContext2 context = (PlacementContext2) contexts[i];
                    // The placer must be set before getPlacement is read from it; setMode receives
                    // the whole flag byte, not only the low bits.
                    context.setPlacer(new LabelCandidates(labelData, edge));
                    context.setPlacement(context.getPlacer().getPlacement());
                    context.setMode(labelData.getFlags());
                    buffer.add(context);
                }
            }
            ec.next();
        }

        // With nothing collected, the segment layouter is never configured or called.
        if (buffer.isEmpty()) {
            //We are already done here!
            return;
        }

        // main procedure for label optimizing
        segmentLayouter.setComparator(new LabelCostCalculator());
        segmentLayouter.layoutSegments(labelGraph, new CandidateList(), buffer);

        // get the selected labels and transfer placements
        EdgeCursor ec2 = labelGraph.getEdgeCursor();
        while (ec2.ok()) {
            Edge edge = ec2.edge();
            Edge original = (Edge) labelGraph.getOriginalEdge(edge);
            PlacementContext[] contexts = graph.getPlacementContexts(edge);
            LabelData[] labels = (LabelData[]) layoutData.get(original);
            for (int i = 0; i < contexts.length; i++) {
                LabelData labelData = labels[i];
                byte flags = labelData.getFlags();
                if ((flags & 1) != 0 || (flags & 2) != 0) {
                    PlacementContext h = contexts[i];
                    Placer placer = h.getPlacer();
                    // Each selected label is placed at the context's chosen key, using its size,
                    // the edge route and both end nodes' layouts, and the result is written back
                    // into its LabelData.
                    Label label = placer.placeCandidate(
                            labelData.getLabel().getSize(),
                            labelGraph.getEdgeLayout(edge),
                            labelGraph.getNodeLayout(edge.getSource()),
                            labelGraph.getNodeLayout(edge.getTarget()),
                            h.getKey());
                    labelData.setPlacement(label);
                }
            }
            ec2.next();
        }
    }

    /**
     * Adapts a LabelData to the label model: a PlacementStrategy in mode 1 when the label has a
     * fixed position, otherwise mode 0, supplies costs and candidates.
     */
    private static class LabelCandidates implements LabelModel {

        PlacementStrategy placement;
        LabelData labelData;
        Edge edge;

        LabelCandidates(LabelData labelData, Edge edge) {
            this.edge = edge;
            this.labelData = labelData;

            if (this.hasFixedPosition()) {
                placement = new PlacementStrategy((byte) 1);

            } else {
                placement = new PlacementStrategy((byte) 0);
            }
        }

        /**
         * A label counts as fixed when flag bit 0x10 or 0x20 is set; for example flags 0x12 give
         * true.
         */
        boolean hasFixedPosition() {
            byte flags = labelData.getFlags();
            return ((flags & 0x10) != 0 || (flags & 0x20) != 0);
        }

        @Override
        public Object computeCost(Label l, Diagram dgrm, Bounds bounds, Bounds bounds1) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getPlacement() {
            // Reports the cost of the label's current position, computed from the edge's own
            // graph, which must be a LayoutGraph.
            Object o = null;
            LayoutGraph graph = (LayoutGraph) edge.getGraph();
            Diagram edgeDiagram = graph.getDiagram(edge);
            Bounds sourceNodeBounds = graph.getNodeBounds(edge.getSource());
            Bounds targetNodeBounds = graph.getNodeBounds(edge.getTarget());
            o = placement.computeCost(labelData.getLabel(), edgeDiagram, sourceNodeBounds, targetNodeBounds);

            return o;
        }

        @Override
        public CandidateList createCandidates(PlacementContext placerCtx,
                Diagram edgeDiagram, Bounds sourceNodeBounds,
                Bounds targetNodeBounds) {
            // The cost of the current position is the reference that the side filter below
            // compares each candidate against.
            PlacementStrategy.Cost originalCost = (PlacementStrategy.Cost) placement.computeCost(labelData.getLabel(), edgeDiagram, sourceNodeBounds, targetNodeBounds);
            // The low three flag bits give the side and bits 0x38 give the location; for example
            // flags 0x11 give side 1 and loc 0x10.
            int side = labelData.getFlags() & 7;
            int loc = labelData.getFlags() & 0x38;
            Candidate t;
            CandidateList list = placement.createCandidates(placerCtx, edgeDiagram, sourceNodeBounds, targetNodeBounds);
            ListCell cell = list.headCell();

            while (cell != null) {
                Candidate i = (Candidate) cell.getValue();
                PlacementStrategy.Cost c = (PlacementStrategy.Cost) i.getPayload();
                //Check the leading/trailing
                if ((side == 1) && (c.getValue() >= originalCost.getValue())) {
                    list.removeCell(cell);
                } else if (side == 2 && (c.getValue() <= originalCost.getValue())) {
                    list.removeCell(cell);
                } else {
                    if ((loc & 0x10) == 0 && (c.getKind() == 3)) {
                        list.removeCell(cell);
                    } else if (((loc & 0x20) == 0) && (c.getKind() == 4)) {
                        list.removeCell(cell);
                    }
                }
                cell = cell.getNext();
            }

            // The current position is always appended as a candidate, so the list is never empty
            // even if every generated candidate was filtered out.
            t = new Candidate(new Point2(labelData.getX(), labelData.getY()), new Size(labelData.getWidth(), labelData.getHeight()), originalCost, placerCtx, !hasFixedPosition());
            list.add(t);
            return list;
        }

        @Override
        public Label placeCandidate(Size labelSize, Diagram edgeDiagram, Bounds sourceNodeBounds, Bounds targetNodeBounds, Object o) {
            return placement.placeCandidate(labelSize, edgeDiagram, sourceNodeBounds, targetNodeBounds, o);
        }
    }

    /**
     * Scores a candidate from its context's side code and its Cost payload.
     */
    static class LabelCostCalculator implements Measurer {

        @Override
        public double measure(MeasureInput input) {
            // Contexts that are not placement contexts get the fixed score 1.0.
            if (!(input.getContext() instanceof PlacementContext)) {
                return 1.0d;
            }
            Object context = input.getContext();
            byte side = ((PlacementContext) context).getSideCode();
            Object cost = input.getPayload();

            if (cost instanceof PlacementStrategy.Cost) {
                PlacementStrategy.Cost c = (PlacementStrategy.Cost) cost;
                // Bit 1 is tested first, so side code 3 uses 1 - value. Without either bit the
                // score is lowest at value 0.5: 0.2 gives 0.8 and 0.5 gives 0.5.
                if ((side & 1) != 0) {
                    return 1.0d - c.getValue();
                } else if ((side & 2) != 0) {
                    return c.getValue();
                } else {
                    return Math.abs(0.5d - c.getValue()) + 0.5d;
                }
            } else {
                // Candidates without a Cost payload get the fixed score 0.9.
                return 0.9d;
            }
        }
    }
}
