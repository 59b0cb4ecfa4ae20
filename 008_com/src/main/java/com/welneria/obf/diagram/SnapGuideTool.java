/*
 * While a label is dragged, finds guide lines near the label's position and turns the close ones
 * into weighted snap candidates for the SnapSupport base class. start or startFromView clears the
 * previous drag's state, sets the offset and snap spacing, records the label's layout bounds and
 * turns guides on. computeGuides then collects candidates from the owning node's edges and center,
 * from sibling labels, and from a line toward the label's own box center. Each guide within
 * tolerance yields an Anchor whose weight grows as the distance shrinks. applyGuides passes the
 * list to layoutItems, or returns the location unchanged while guides are off.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.geom.Box2;
import com.welneria.obf.graph.geom.OrientedBox;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.labeling.placement.FreePosition;
import com.welneria.labeling.placement.Style;
import com.welneria.obf.graph.util.CandidateList;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class SnapGuideTool
        extends SnapSupport {
    /**
     * The label's model; its type picks which distance computeGuides uses, and any other type
     * yields no candidates.
     */
    private Style attachedTarget;
    /**
     * Node owning the dragged label; it supplies node guides and the sibling labels.
     */
    private NodeRealizer targetRealizer;
    private Label sourceShape;
    /**
     * False until a start method runs; while false, applyGuides returns the location unchanged.
     */
    private boolean hasGuides;
    /**
     * Layout bounds captured at start; their size gives the half extents used to align label
     * edges.
     */
    private OrientedBox bounds;
    /**
     * Snap spacing for startFromView (default 5); guideMargin (default 30) is used by start
     * instead.
     */
    private double guideSpacing;
    private double guideMargin;

    public SnapGuideTool() {
        this(null);
    }

    public SnapGuideTool(GraphComponent view) {
        super(view);
        setGuideMargin(30.0D);
        setGuideSpacing(5.0D);
        this.hasGuides = false;
    }

    public void reset() {
        super.reset();
        clearState();
    }

    private void clearState() {
        this.sourceShape = null;
        this.targetRealizer = null;
        this.attachedTarget = null;
        this.hasGuides = false;
        this.bounds = null;
    }

    /**
     * Records only offset, margin and bounds, leaving the label, owner and model null.
     * computeGuides then finds no model type and hands layoutItems an empty list.
     */
    public void start(Point2 offset, EdgeLabel label) {
        clearState();
        setOffset(offset);
        setSpacing(getGuideMargin());

        detachPainter();
        this.bounds = label.getLayoutBounds();
        this.hasGuides = true;
    }

    /**
     * Needs a label with an owner. computeGuides later dereferences sourceShape and
     * targetRealizer, so this call must come first.
     */
    public void startFromView(Point2 offset, Label label) {
        clearState();
        setOffset(offset);
        setSpacing(getGuideSpacing());

        detachPainter();
        this.sourceShape = label;
        this.targetRealizer =
                label.getOwner();
        this.bounds = label.getLayoutBounds();
        this.attachedTarget =
                label.getModel();

        this.hasGuides = true;
    }

    /**
     * An OffsetStyle contributes its offset as the gap distance, and a FreePosition contributes
     * the label's own distance. Unless NodeRealizer.FLAG is set, the OffsetStyle branch returns
     * before the FreePosition test.
     */
    public Point2 computeGuides(Point2 location) {
        CandidateList candidates =
                new CandidateList();
        Style model = this.attachedTarget;
        if (model instanceof OffsetStyle) {
            addGuideLines(((OffsetStyle) model).getOffset(), location, candidates);
            if (!NodeRealizer.FLAG) {
                return applyGuides(candidates, location);
            }
        }
        if (model instanceof FreePosition) {
            addGuideLines(this.sourceShape.getDistance(), location, candidates);
        }
        return applyGuides(candidates, location);
    }

    /**
     * Clears the previous result on every call, so candidates never pile up across drag steps.
     */
    public Point2 applyGuides(List candidates, Point2 location) {
        resetItems();
        return !this.hasGuides ? location : layoutItems(candidates, location);
    }

    /**
     * Node guides use the bounds grown by distance on each side. With a 40x20 label and distance
     * 10, the half size is (30,20). A node right edge at x=200 with side 8 snaps the center to
     * 230, leaving the label's real left edge at 210, a gap of 10. Sibling and center guides use
     * the ungrown half size.
     */
    private void addGuideLines(double distance, Point2 location, List result) {
        OrientedBox enlarged =
                new OrientedBox(this.bounds.getBox());
        enlarged.setSize(enlarged.getWidth() + 2.0D * distance, enlarged.getHeight() + 2.0D * distance);
        enlarged.setPosition(location);
        List guides = buildSourceGuides();
        if ((guides != null) && (!guides.isEmpty())) {
            collectHits(location, new Point2(enlarged.getWidth() * 0.5D, enlarged.getHeight() * 0.5D), guides, result);
        }
        guides =
                buildTargetGuides();
        if ((guides != null) && (!guides.isEmpty())) {
            collectHits(location, new Point2(this.bounds.getWidth() * 0.5D, this.bounds.getHeight() * 0.5D), guides, result);
        }
        guides =
                new CandidateList();
        Box2 ownBox =
                this.sourceShape.getBox();
        double centerX = ownBox.getX() + ownBox.getWidth() * 0.5D;
        double centerY =
                ownBox.getY() + ownBox.getHeight() * 0.5D;
        Point2 position =
                this.bounds.getPosition();
        double coordinate = position.getY();
        double min = Math.min(coordinate, centerY);
        double max = Math.max(coordinate, centerY);

        // Two GuideLines run through the bounds position toward the label box's center, one
        // vertical (kind 1) spanning y and one horizontal (kind 0) spanning x.
        guides.add(new GuideLine((byte) 1, position, min, max));

        coordinate = position.getX();
        min = Math.min(coordinate, centerX);
        max = Math.max(coordinate, centerX);

        guides.add(new GuideLine((byte) 0, position, min, max));

        collectHits(location, new Point2(this.bounds.getWidth() * 0.5D, this.bounds.getHeight() * 0.5D), guides, result);
    }

    /**
     * location is treated as the label's center. Kind 1 guides are tested on x and the rest on y.
     * Side 16 aligns the center; 4 and 1 align the right or bottom edge; 8 and 2 align the left or
     * top edge. With tolerance 5, guideX 100 and locationX 97, side 16 gives delta 3, weight 2 and
     * target 100. With side 4 and half width 10, the delta is -7, which is skipped.
     */
    private void collectHits(Point2 location, Point2 halfSize, List guides, List result) {
        boolean flag = NodeRealizer.FLAG;
        // snap tolerance in model units for the current zoom
        double tolerance =
                getSpacing() / getHostView().getZoom();
        int i = 0;
        for (int count = guides.size(); i < count; i++) {
            Overlay guide =
                    (Overlay) guides.get(i);
            // Unless NodeRealizer.FLAG is set, every path in this block ends in continue, so a
            // kind 1 guide never reaches the y tests.
            if (guide.getKind() == 1) {
                double guideX = guide.getPoint().getX();
                double locationX = location.getX();
                if (guide.getSideFlag() == 16) {
                    double delta = guideX - locationX;
                    if (!(Math.abs(delta) < tolerance)) {
                        continue;
                    }
                    result.add(Anchor.createFixed(tolerance - Math.abs(delta), guide, true, locationX + delta));
                    if (!flag) {
                        continue;
                    }
                }

                double halfWidth = halfSize.getX();

                if (guide.getSideFlag() == 4) {
                    double delta =
                            guideX - (locationX + halfWidth);
                    if (!(Math.abs(delta) < tolerance)) {
                        continue;
                    }
                    result.add(Anchor.createFixed(tolerance - Math.abs(delta), guide, true, locationX + delta));
                    if (!flag) {
                        continue;
                    }
                }
                if (guide.getSideFlag() != 8) {
                    continue;
                }
                double delta =
                        guideX - (locationX - halfWidth);
                if (!(Math.abs(delta) < tolerance)) {
                    continue;
                }
                result.add(Anchor.createFixed(tolerance - Math.abs(delta), guide, true, locationX + delta));
                if (!flag) {
                    continue;
                }
            }

            double guideY = guide.getPoint().getY();

            double locationY = location.getY();

            if (guide.getSideFlag() == 16) {
                double delta = guideY - locationY;
                if (!(Math.abs(delta) < tolerance)) {
                    continue;
                }
                result.add(Anchor.createFixed(tolerance - Math.abs(delta), guide, false, locationY + delta));
                if (!flag) {
                    continue;
                }
            }
            double halfHeight = halfSize.getY();
            if (guide.getSideFlag() == 1) {
                double delta = guideY - (locationY + halfHeight);
                if (!(Math.abs(delta) < tolerance)) {
                    continue;
                }
                result.add(Anchor.createFixed(tolerance - Math.abs(delta), guide, false, locationY + delta));
                if (!flag) {
                    continue;
                }
            }
            if (guide.getSideFlag() != 2) {
                continue;
            }
            double delta = guideY - (locationY - halfHeight);
            if (!(Math.abs(delta) < tolerance)) {
                continue;
            }
            result.add(Anchor.createFixed(tolerance - Math.abs(delta), guide, false, locationY + delta));
            if (flag) {
                break;
            }
        }
    }

    /**
     * Empty when the owner node does not intersect the view. Otherwise, vertical guides are placed
     * at the node's center x and at both side edges, and horizontal guides at its center y and top
     * and bottom. Each edge carries flags for outside, centered and inside alignment. Every guide
     * spans from the node center to the label position, so a drawn guide links the two.
     */
    private List buildSourceGuides() {
        List guides =
                new CandidateList();
        NodeRealizer owner =
                this.targetRealizer;
        if (intersectsView(owner)) {
            double x = owner.getX();
            double y = owner.getY();
            double width = owner.getWidth();
            double height = owner.getHeight();
            double centerX = x + width * 0.5D;
            double centerY = y + height * 0.5D;
            Point2 position =
                    this.sourceShape.getLayoutBounds().getPosition();
            double labelCoordinate = position.getY();
            double minY = Math.min(centerY, labelCoordinate);
            double maxY = Math.max(centerY, labelCoordinate);


            guides.add(verticalGuide((byte) 16, centerX, centerY, minY, maxY));


            // Side 4 on the left edge puts the label's right side on it, placing the label
            // outside; side 8 on the same edge aligns both left sides.
            guides.add(verticalGuide((byte) 4, x, centerY, minY, maxY));


            guides.add(verticalGuide((byte) 16, x, centerY, minY, maxY));


            guides.add(verticalGuide((byte) 8, x, centerY, minY, maxY));


            guides.add(verticalGuide((byte) 4, x + width, centerY, minY, maxY));


            guides.add(verticalGuide((byte) 16, x + width, centerY, minY, maxY));


            guides.add(verticalGuide((byte) 8, x + width, centerY, minY, maxY));


            labelCoordinate = position.getX();
            double minX = Math.min(centerX, labelCoordinate);
            double maxX = Math.max(centerX, labelCoordinate);


            guides.add(horizontalGuide((byte) 16, centerX, centerY, minX, maxX));


            guides.add(horizontalGuide((byte) 1, centerX, y, minX, maxX));


            guides.add(horizontalGuide((byte) 16, centerX, y, minX, maxX));


            guides.add(horizontalGuide((byte) 2, centerX, y, minX, maxX));


            guides.add(horizontalGuide((byte) 1, centerX, y + height, minX, maxX));


            guides.add(horizontalGuide((byte) 16, centerX, y + height, minX, maxX));


            guides.add(horizontalGuide((byte) 2, centerX, y + height, minX, maxX));
        }
        return guides;
    }

    /**
     * Adds guides for each other label of the owner that overlaps the visible area. Each one gets
     * left, center and right vertical guides, and top, center and bottom horizontal guides, all
     * spanning toward the dragged label's center. Labels are told apart by equal layout bounds, so
     * a sibling with identical bounds is skipped as well.
     */
    private List buildTargetGuides() {
        boolean flag = NodeRealizer.FLAG;

        List guides = new CandidateList();
        NodeRealizer owner = this.targetRealizer;

        OrientedBox ownBounds = this.sourceShape.getLayoutBounds();
        Box2 ownBox = this.sourceShape.getBox();

        double ownCenterX = ownBox.getX() + ownBox.getWidth() * 0.5D;
        double ownCenterY = ownBox.getY() + ownBox.getHeight() * 0.5D;

        for (int i = 0; i < owner.getLabelCount(); i++) {
            Label label = owner.getLabel(i);

            OrientedBox labelBounds = label.getLayoutBounds();

            if ((!ownBounds.equals(labelBounds)) &&
                    (overlapsView(labelBounds))) {
                Box2 box = label.getBox();
                double x = box.getX();
                double y = box.getY();
                double width = box.getWidth();
                double height = box.getHeight();

                double centerX = x + width * 0.5D;
                double centerY = y + height * 0.5D;
                double min = Math.min(centerY, ownCenterY);
                double max = Math.max(centerY, ownCenterY);

                guides.add(verticalGuide((byte) 8, x, centerY, min, max));


                guides.add(verticalGuide((byte) 16, centerX, centerY, min, max));


                guides.add(verticalGuide((byte) 4, x + width, centerY, min, max));


                min = Math.min(centerX, ownCenterX);
                max = Math.max(centerX, ownCenterX);


                guides.add(horizontalGuide((byte) 2, centerX, y, min, max));


                guides.add(horizontalGuide((byte) 16, centerX, centerY, min, max));


                guides.add(horizontalGuide((byte) 1, centerX, y + height, min, max));
            }
            if (flag) {
                break;
            }
        }
        return guides;
    }

    /**
     * Kind 0 guides are tested on y in collectHits, and kind 1 guides from verticalGuide on x.
     */
    private static Overlay horizontalGuide(byte desired, double point_x, double point_y, double desiredLength, double end) {
        return newGuide((byte) 0, desired, point_x, point_y, desiredLength, end);
    }

    private static Overlay verticalGuide(byte side, double x, double y, double desiredLength, double end) {
        return newGuide((byte) 1, side, x, y, desiredLength, end);
    }

    /**
     * Passes 1.0 as the last Overlay argument, where GuideLine passes 0.5.
     */
    private static Overlay newGuide(byte kind, byte desired, double point_x, double point_y, double desiredLength, double end) {
        return new Overlay(kind, desired, new Point2(point_x, point_y), desiredLength, end, null, 1.0D);
    }



    /**
     * Converts the visible Rectangle2D into a Box2 so OrientedBox.intersects can test the possibly
     * rotated label bounds against it.
     */
    private boolean overlapsView(OrientedBox box) {
        Rectangle2D viewRect = getHostView().getVisibleBounds();

        return OrientedBox.intersects(box, new Box2(viewRect.getX(), viewRect.getY(), viewRect.getWidth(), viewRect.getHeight()), 0.0D);
    }

    public double getGuideSpacing() {
        return this.guideSpacing;
    }

    /**
     * Neither this setter nor setGuideMargin validates its value; the new value takes effect at
     * the next start call.
     */
    public void setGuideSpacing(double spacing) {
        this.guideSpacing = spacing;
    }

    public double getGuideMargin() {
        return this.guideMargin;
    }

    public void setGuideMargin(double margin) {
        this.guideMargin = margin;
    }

    /**
     * Always uses side flag 16, so collectHits compares the label center itself with the line's
     * point.
     */
    private static class GuideLine
            extends Overlay {
        private static final double TIP_LENGTH = 10.0D;

        GuideLine(byte kind, Point2 point, double start, double end) {
            super(kind, (byte) 16, point, start, end, null, 0.5D);
        }

        /**
         * The line extends 10 units, the value of TIP_LENGTH, past both ends of its span. A span
         * of 50 to 80 is drawn from 40 to 90, vertically at x for kind 1 and horizontally at y
         * otherwise, and then a tip is drawn at the point.
         */
        public void draw(Graphics2D g) {
            Point2 point = getPoint();
            double x = point.x;
            double y = point.y;

            double start = getStart();
            double end = getEnd();

            Line2D.Double line;

            if (getKind() == 1) {
                line = new Line2D.Double(x, start - 10.0D, x, end + 10.0D);

                if (!NodeRealizer.FLAG) {
                    g.draw(line);

                    drawTip(g, x, y);
                    return;
                }
            }

            line = new Line2D.Double(start - 10.0D, y, end + 10.0D, y);

            g.draw(line);

            drawTip(g, x, y);
        }

    }


}
