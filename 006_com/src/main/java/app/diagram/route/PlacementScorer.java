/*
 * Scores candidate label placements as a weighted average of six features, each meant to lie in
 * 0..1, optionally blended with a second Measure. The constructor gives every candidate of every
 * group a dense index. It sizes the feature arrays by the candidate count and precomputes coverage
 * and proximity from the layout's feature edge paths. Occlusion and spacing start at zero and grow
 * through addOccupancy and addSpacing, so those calls must come before measure or describe for
 * them to count. measure and describe read the same arrays and weights; describe also returns each
 * term as text.
 */
package app.diagram.route;

import app.geom.AreaIterator;
import app.geom.Box2;
import app.geom.LineSegment;
import app.geom.Outline;
import app.geom.Point2;
import app.geom.PointCursor;
import app.geom.Polyline;
import app.layout.LabelLayoutInfo;
import app.layout.Anchor;
import app.layout.LayoutGraph;
import app.layout.Measure;
import app.layout.Node2;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.Node3;

import java.util.HashMap;
import java.util.Map;

/*
 * Weighted-sum quality function for candidate label placements.
 */

/**
 * Scores candidate label placements using a weighted combination of
 * occlusion, coverage, edge spacing, group balance, area density,
 * segment proximity (Offset), and feature coverage.
 */
class PlacementScorer implements Measure {
    private static final double SCORE_CAP = 100.0;

    /**
     * The weights sum to 9.5 by default, and measure divides by that sum to normalise the score.
     */
    private double weightOcclusion = 3.0;
    private double weightSpacing = 1.5;
    private double weightDensity = 1.0;
    private double weightGroupSize = 2.0;
    private double weightOffset = 1.0;
    private double weightCoverage = 1.0;

    // share of the blend model's score in the result
    private double blend = 0.1;

    public double getBlend() {
        return blend;
    }

    // clamps the blend factor to [0, 1]
    public void setBlend(double blend) {
        // Out-of-range values are clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        if (blend < 0)
            blend = 0;
        if (blend > 1)
            blend = 1;
        this.blend = blend;
    }

    /**
     * Map each candidate Node2 to its array index and to the FilteredTree it came from. Both are
     * filled once by indexAll.
     */
    private Map indexOf = new HashMap();
    private Map groupOf = new HashMap();

    /**
     * Per-candidate features, indexed through indexOf. occlusion and spacing are running sums, and
     * coverage and proximity are written once by computeFeatures.
     */
    private double[] occlusion;
    private double[] spacing;
    private double maxArea;
    private double[] coverage;
    private double[] proximity;

    private Measure blendModel;

    /**
     * maxArea and the indices must exist before the arrays are sized and before computeFeatures
     * looks up indices, so this order is required.
     */
    public PlacementScorer(FilteredTree[] groups, LayoutGraph layout) {
        maxArea = maxAreaOf(groups);
        int poss = indexAll(groups);

        this.occlusion = new double[poss];
        this.spacing = new double[poss];
        this.coverage = new double[poss];
        this.proximity = new double[poss];

        computeFeatures(groups, layout);
    }

    public double getWeightOcclusion() {
        return weightOcclusion;
    }

    public void setWeightOcclusion(double weightOcclusion) {
        this.weightOcclusion = weightOcclusion;
    }

    public double getWeightCoverage() {
        return weightCoverage;
    }

    public void setWeightCoverage(double weightCoverage) {
        this.weightCoverage = weightCoverage;
    }

    public double getWeightSpacing() {
        return weightSpacing;
    }

    public void setWeightSpacing(double weightSpacing) {
        this.weightSpacing = weightSpacing;
    }

    public double getWeightDensity() {
        return weightDensity;
    }

    public void setWeightDensity(double weightDensity) {
        this.weightDensity = weightDensity;
    }

    public double getWeightGroupSize() {
        return weightGroupSize;
    }

    public void setWeightGroupSize(double weightGroupSize) {
        this.weightGroupSize = weightGroupSize;
    }

    public double getWeightOffset() {
        return weightOffset;
    }

    public void setWeightOffset(double weightOffset) {
        this.weightOffset = weightOffset;
    }

    /**
     * Weighted score of a candidate, optionally blended with the score of
     * the blend model.
     */
    public double measure(Node2 loc) {
        // A zero weight sum would make the division below undefined, so the score is 0 in that
        // case.
        double maxScore = weightOcclusion + weightSpacing + weightOffset
                + weightGroupSize + weightDensity + weightCoverage;
        if (maxScore == 0) {
            return 0;
        }

        double score = 0;

        // loc must be a candidate passed to the constructor. For any other node the map lookup
        // yields null and unboxing it throws.
        int idx = ((Integer) indexOf.get(loc)).intValue();
        score += proximity[idx] * weightOffset;
        score += coverage[idx] * weightCoverage;

        // penalty is not applied to the score
        if (loc.getEdgeOverlapPenalty() > 0.0) {
        }
        // Accumulated spacing above 1 scores 0. Otherwise less spacing scores higher, so a sum of
        // 0.25 contributes 0.75·1.5 = 1.125.
        score += (spacing[idx] > 1.0 ? 0.0 : (1.0 - spacing[idx]))
                * weightSpacing;

        // penalty is not applied to the score
        if (loc.getNodeOverlapPenalty() > 0.0) {
        }
        score += (occlusion[idx] > 1.0 ? 0.0 : (1.0 - occlusion[idx]))
                * weightOcclusion;

        // A candidate in a group of 4 gets 0.25; a sole candidate gets the full group weight.
        score += (1.0 / ((FilteredTree) groupOf.get(loc)).candidates()
                .size())
                * weightGroupSize;
        
        // Area relative to maxArea, so larger candidates score higher.
        score += (loc.getBox().getHeight() * loc.getBox().getWidth())
                / maxArea * weightDensity;

        // Averages by total weight: with the default weights and every feature at 1 the score is
        // 9.5/9.5 = 1.
        score /= maxScore;

        // With blend 0.1, a score of 0.8 and a model score of 0.4 the result is 0.9·0.8 + 0.1·0.4
        // = 0.76.
        if ((blendModel != null) && (blend > 0))
            score = (1 - blend) * score + blend * blendModel.measure(loc);

        return score;
    }

    // lists the single measures of a candidate and its resulting score
    String describe(Node2 loc) {
        // Repeats measure's arithmetic and records each term in turn.
        double maxScore = weightOcclusion + weightSpacing + weightOffset
                + weightGroupSize + weightDensity + weightCoverage;
        if (maxScore == 0) {
            return "-";
        }
        StringBuffer trace = new StringBuffer();

        double score = 0;

        int idx = ((Integer) indexOf.get(loc)).intValue();
        score += proximity[idx] * weightOffset;
        // The trace lists proximity, coverage, spacing, occlusion, group and density, then the
        // model score in parentheses, then the final score after the arrow.
        trace.append(proximity[idx] + "; ");
        score += coverage[idx] * weightCoverage;
        trace.append(coverage[idx] + "; ");

        // penalty is not applied to the score
        if (loc.getEdgeOverlapPenalty() > 0.0) {
        }
        double spacingMeasure = (spacing[idx] > 1.0 ? 0.0
                : (1.0 - spacing[idx]));
        trace.append(spacingMeasure + "; ");
        score += spacingMeasure * weightSpacing;

        // penalty is not applied to the score
        if (loc.getNodeOverlapPenalty() > 0.0) {
        }
        double distMeasure = (occlusion[idx] > 1.0 ? 0.0
                : (1.0 - occlusion[idx]));
        trace.append(distMeasure + "; ");
        score += distMeasure * weightOcclusion;

        double groupMeasure = (1.0 / ((FilteredTree) groupOf.get(loc)).candidates()
                .size());
        trace.append(groupMeasure + "; ");
        score += groupMeasure * weightGroupSize;

        double densityMeasure = (loc.getBox().getHeight() * loc.getBox().getWidth())
                / maxArea;
        trace.append(densityMeasure + "; ");
        score += densityMeasure * weightDensity;

        score /= maxScore;

        if ((blendModel != null) && (blend > 0))
        {
            score = (1 - blend) * score + blend * blendModel.measure(loc);
            trace.append(" (" + blendModel.measure(loc) + "); ");
        }

        trace.append(" -> " + score);

        return trace.toString();
    }

    /**
     * Closeness of the candidate's corners to the path of its feature edge.
     */
    private double coverageOf(final LayoutGraph layout, final Node2 loc) {
        // Takes the smallest distance from any of the candidate's corners to any segment of its
        // feature edge's path. Candidates whose owner is not a LabelLayoutInfo score 0.
        double coverage = 0.0;
        final double DISTANCE_CAP = 100;

        final Anchor anc = loc.getOwner();
        if (anc instanceof LabelLayoutInfo)
        {
            Point2[] corners = Outline.cornersOf(loc.getBox());

            double dmin = Double.MAX_VALUE;

            // The first point only seeds last, so a path with one point runs no iterations, dmin
            // stays at Double.MAX_VALUE, and the score is 0.
            final PointCursor it = layout.getPath(featureOf(anc
                    ,layout)).points();
            Point2 last = it.point();
            it.next();
            while (it.ok())
            {
                final Point2 point = it.point();
                final LineSegment segment = new LineSegment(last, point);

                for (int i = 0; i < corners.length; i++)
                {
                    final double distance = RouteGeometry.segmentPointDistance(
                            segment, corners[i]);
                    if (distance < dmin)
                        dmin = distance;
                }

                last = it.point();
                it.next();
            }

            // Distances are capped at 100: 25 gives 0.75, and anything beyond 100 gives 0.
            if (dmin > DISTANCE_CAP)
            {
                coverage = 0.0;
            }
            else
            {
                coverage = 1.0 - dmin / DISTANCE_CAP;
            }
        }

        return coverage;
    }

    /**
     * Total length of the segments of the edge's path.
     */
    private double totalArea(final LayoutGraph layout, final Edge layoutEdge)
    {
        // Sums segment lengths, so this is the path length used to scale the proximity radius.
        double total = 0;

        final Polyline poly = layout.getPath(layoutEdge);
        for (final AreaIterator it = poly.segments(); it.ok(); it.next())
            total += it.segment().length();

        return total;
    }

    // the feature edge associated to this label
    private static Edge featureOf(final Anchor anc, LayoutGraph layout)
    {
        return layout.getFeature((LabelLayoutInfo) anc);
    }

    // source/target/middle segment proximity scoring
    private double proximityOf(final LayoutGraph layout, final Node2 loc)
    {
        // Scores how near the candidate lies to the source end, target end or middle of its
        // feature edge, chosen by the placement bits.
        double score = 0;

        final Anchor anc = loc.getOwner();
        if (anc instanceof LabelLayoutInfo)
        {
            // source edge feature
            final Edge layoutEdge = featureOf(anc, layout);

            // set reference distance to 20% of the total SourceEdge length,
            // but at least 100
            double proximityRadius = Math.max(100.0, 0.2 * totalArea(layout, layoutEdge));
            // For a path of length 1000 the radius is max(100, 200) = 200 and the divisor is
            // 40000. A placement whose low three bits are not 1, 2 or 4 keeps score 0.
            final double proximityXArea = proximityRadius * proximityRadius;

            // convenient aliases
            final Outline outline = loc.getBox();

            // get the anchor type
            final int ntp = (((LabelLayoutInfo) anc).getPlacement() & 0x07);

            // source end stats
            if (ntp == 1)
            {
                final Point2 src = layout.getCenter(layoutEdge.source());
                // Distances beyond the radius score 0. Otherwise the distance is divided by the
                // squared radius, so with a radius of 200 a distance of 100 gives 1 - 100/40000 =
                // 0.9975.
                final double distance = RouteGeometry.distanceToShape(src, outline);

                // clip score
                if (distance > proximityRadius)
                    score = 0.0;
                else
                    score = (1 - distance / proximityXArea);
            }

            // target end stats
            else if (ntp == 2)
            {
                final Point2 tgt = layout.getCenter(layoutEdge.target());
                final double distance = RouteGeometry.distanceToShape(tgt, outline);

                // clip score
                if (distance > proximityRadius)
                    score = 0.0;
                else
                    score = (1 - distance / proximityXArea);
            }

            // middle stats
            else if (ntp == 4)
            {
                // Picks the middle segment: 5 points give index floor(2) = 2, and 4 points give
                // floor(1.5) = 1. The score then uses the distance from the outline to that
                // segment's midpoint.
                final Polyline poly = layout.getPath(layoutEdge);
                final int iMidpoint = (int) Math
                        .floor(0.5 * (poly.pointCount() - 1));
                final LineSegment midSegment = poly.getSegment(iMidpoint);
                final Point2 midPoint = Point2.midpoint(midSegment.getStart(),
                        midSegment.getEnd());
                final double distance = RouteGeometry.shapePointDistance(outline,
                        midPoint);
                // clip score
                if (distance > proximityRadius)
                    score = 0.0;
                else
                    score = (1 - distance / proximityXArea);
            }
        }

        return score;
    }

    // generate feature coverage and segment proximity scoring
    // for every candidate
    private void computeFeatures(FilteredTree[] groups, LayoutGraph layout)
    {
        // Runs once in the constructor after indexAll, filling the two features that depend only
        // on the layout and not on other labels.
        for (int i = 0; i < groups.length; i++)
        {
            for (Cursor2 it = groups[i].candidates().newCursor(); it.ok(); it.next())
            {
                final Node2 l = (Node2) it.current();
                int idx = ((Integer) indexOf.get(l)).intValue();

                coverage[idx] = coverageOf(layout, l);
                proximity[idx] = proximityOf(layout, l);
            }
        }
    }

    /**
     * Numbers candidates 0..n-1 in group order and returns n as the array size.
     */
    private int indexAll(FilteredTree[] groups) {
        int poss = 0;

        for (int i = 0; i < groups.length; i++) {
            FilteredTree g = groups[i];
            for (Cursor2 it = g.candidates().newCursor(); it.ok(); it
                    .next())
                {
                Node2 l = (Node2) it.current();
                // A candidate listed twice gets a fresh index and the later group, leaving its
                // earlier slot unread.
                indexOf.put(l, new Integer(poss++));
                groupOf.put(l, g);
            }
        }

        return poss;
    }

    /**
     * Adds the ratio that overlapRatio computes for the candidate's box and the bound. Repeated
     * calls sum, so measure's occlusion term drops to 0 once the sum passes 1.
     */
    void addOccupancy(Node2 loc, Node3 label, Box2 bound)
    {
        int idx = ((Integer) indexOf.get(loc)).intValue();

        // only consider the area covered by the rectangle on the loc
        double ratio = OverlapMeasure.overlapRatioRect(loc.getBox(), bound);
        occlusion[idx] += ratio;
    }

    void addSpacing(Node2 loc, Edge coveredPath,
            LineSegment coveredSegment) {
        // Adds the segment's coverage of the candidate box, a 0..1 value from segmentCoverage, to
        // the candidate's spacing sum.
        int idx = ((Integer) indexOf.get(loc)).intValue();

        // only consider the distance between the closest parts of
        // the segment and the loc
        double relativeDist = OverlapMeasure.segmentCoverage(loc.getBox(),
                coveredSegment);

        // halved if the path is the label's own feature edge
        if (loc.getOwner() != null && (loc.getOwner() instanceof LabelLayoutInfo))
        {
            LabelLayoutInfo asrc = (LabelLayoutInfo) loc.getOwner();
            // Halves the contribution when the covered path is the candidate's own feature edge in
            // a LayoutGraph, so crossing its own edge costs half as much.
            if (coveredPath.getGraph() != null && coveredPath.getGraph() instanceof LayoutGraph)
                if (coveredPath.equals(((LayoutGraph)coveredPath.getGraph()).getFeature(asrc)))
                    relativeDist /= 2;
        }

        spacing[idx] += relativeDist;
    }

    /**
     * Reads only the first candidate of each group and skips empty groups. With no candidates at
     * all it returns 0.
     */
    private double maxAreaOf(FilteredTree[] groups) {
        double max = 0;

        for (int i = 0; i < groups.length; i++) {
            if (!groups[i].candidates().isEmpty()) {
                Node2 obj = (Node2) groups[i].candidates()
                        .peekFirst();
                double area = obj.getBox().getHeight() * obj.getBox().getWidth();
                if (area > max) {
                    max = area;
                }
            }
        }
        return max;
    }

    /**
     * A null model, or a blend of 0, leaves measure with the weighted score alone.
     */
    public void setBlendModel(Measure model)
    {
        this.blendModel = model;
    }
}
