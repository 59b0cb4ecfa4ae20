/*
 * Places a label along an edge's path and turns it to follow the path direction at that spot.
 * computeAnchorPoint builds the path through createLinePath and finds a point and a unit direction
 * from a RatioSegmentParameter. setPlacement stores that point, shifted by distance along the
 * normal, together with the direction angle in a Placement. toLabelPlacement then turns the
 * Placement into a rotated Label using the anchor ratios and the extra angle. createCandidates
 * samples each segment at a rate set by density to offer many such labels, and XmlSerializer reads
 * and writes the model settings and its parameters as XML elements.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.base.CandidateList;
import com.welneria.obf.diagram.geom.EdgePath;
import com.welneria.obf.diagram.geom.Label;
import com.welneria.obf.diagram.geom.Point2;
import com.welneria.obf.diagram.geom.PointCursor;
import com.welneria.obf.diagram.geom.Segment;
import com.welneria.obf.diagram.geom.SegmentIterator;
import com.welneria.obf.diagram.geom.Size;
import com.welneria.obf.graphml.input.DeserializationContext;
import com.welneria.obf.graphml.input.ElementHandler;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graphlib.io.graphml.output.ElementWriter;
import com.welneria.obf.graphlib.io.graphml.output.SerializationContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;
import com.welneria.labeling.placement.Bounds;
import com.welneria.obf.diagram.labeling.Candidate;
import com.welneria.labeling.placement.Diagram;
import com.welneria.labeling.placement.LabelModel;
import com.welneria.labeling.placement.PathFinder;
import com.welneria.labeling.placement.PlacementContext;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A <code>LabelModel</code> implementation that automatically computes a
 * suitable rotation angle for a given label position.
 * Labels are placed along the underlying edge path and the rotation angle
 * is derived from the direction of the path at every label position.
 */
public class AutoRotationSliderModel implements LabelModel
{
    /**
     * Offset of the label anchor from the path, applied by setPlacement along the normal (-ty, tx)
     * of the path direction; 0 keeps the anchor on the path.
     */
    private double distance = 0;
    /**
     * Anchor ratios of 0.5 for both axes center the label on the computed point; toLabelPlacement
     * uses them to shift the label corner away from that point.
     */
    private double anchorRatioX = 0.5d;
    private double anchorRatioY = 0.5d;
    /**
     * Extra rotation in radians added to the path angle; it stays 0 until it is set.
     */
    private double angle;
    /**
     * Passed to PathFinder.findPath whenever createLinePath builds a path.
     */
    private double startOffset = 0;
    /**
     * Multiplier on the number of interior candidates per segment in createCandidates; a value of
     * 0 or less yields only the two end candidates per segment.
     */
    private double density = 1;

    /**
     * Gets the density of the candidate positions along each path segment.
     * Higher values create more candidates per segment.
     * The default is 1.0.
     * @return The density of the candidate positions.
     */
    public double getDensity()
    {
        return density;
    }

    /**
     * Sets the density of the candidate positions along each path segment.
     * Higher values create more candidates per segment.
     * @param ratio The density of the candidate positions to set.
     */
    public void setDensity(double ratio)
    {
        this.density = ratio;
    }

    /**
     * Gets the rotational angle for labels with this model.
     * This angle will be added to the rotational angle that is automatically
     * computed for every label position.
     * @return The rotational angle for this slider model as measured in radian.
     */
    public double getAngle()
    {
        return angle;
    }

    /**
     * Sets the rotational angle for labels with this model.
     * This angle will be added to the rotational angle that is automatically
     * computed for every label position.
     * @param angle The rotational angle for this slider model as measured in radian.
     */
    public void setAngle(double angle)
    {
        this.angle = angle;
    }

    /**
     * Gets the horizontal position of the anchor point ratio
     * relative to the label's width.
     * @return The horizontal position of the anchor point.
     */
    public double getAnchorRatioX()
    {
        return anchorRatioX;
    }

    /**
     * Sets the horizontal position of the anchor point ratio
     * relative to the label's width.
     * @param ratioX The horizontal position of the anchor point.
     */
    public void setAnchorRatioX(double ratioX)
    {
        this.anchorRatioX = ratioX;
    }

    /**
     * Gets the vertical position of the anchor point ratio
     * relative to the label's height.
     * @return The vertical position of the anchor point.
     */
    public double getAnchorRatioY()
    {
        return anchorRatioY;
    }

    /**
     * Sets the vertical position of the anchor point ratio
     * relative to the label's height.
     * @param ratioY The vertical position of the anchor point.
     */
    public void setAnchorRatioY(double ratioY)
    {
        this.anchorRatioY = ratioY;
    }

    /**
     * Gets the distance of the labels placed with this model
     * relative to the Edge's path.
     * @return The distance of the labels from their Edge's path.
     */
    public double getDistance()
    {
        return distance;
    }

    /**
     * Sets the distance of the labels placed with this model
     * relative to the Edge's path.
     * @param distance The distance of the labels from their Edge's path.
     * @see #getDistance()
     */
    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    /**
     * Ratio 0.5 with segment -1 means the midpoint of the whole path length;
     * computeLabelPlacement, computeRotationAngle and createCandidates fall back to it.
     */
    public Object createDefaultParameter()
    {
        return new RatioSegmentParameter(0.5, -1);
    }

    public Label computeLabelPlacement(Size labelSize, Diagram lineData, Bounds boundsA, Bounds boundsB, Object parameter)
    {
        RatioSegmentParameter sliderParam;
        // A parameter of any other type, including null, is replaced by the default midpoint
        // parameter instead of failing.
        if (parameter instanceof RatioSegmentParameter)
            sliderParam = (RatioSegmentParameter) parameter;
        else
            sliderParam = (RatioSegmentParameter) createDefaultParameter();
        
        Placement placement = new Placement();
        double labelWidth = labelSize.width;
        double labelHeight = labelSize.height;
        
        // Fills placement with the anchor point and path angle first; the label size is only
        // needed afterwards, to place the rotated rectangle around that point.
        computeAnchorPoint(lineData, boundsA, boundsB, sliderParam, placement);
        return toLabelPlacement(labelWidth, labelHeight, placement);
    }

    /**
     * Turns a Placement into a Label by rotating an offset, built from the anchor ratios and the
     * label size, with the vector (sin a, -cos a) for the total angle a; the same vector is passed
     * to the Label constructor.
     */
    private Label toLabelPlacement(double labelWidth, double labelHeight, Placement placement)
    {
        double a = placement.rotation + getAngle();
        double cosa = Math.sin(a);
        double sina = -Math.cos(a);
        // Example with angle 0, width 40, height 20 and both ratios 0.5: dx = 20 * -0.5 = -10 and
        // dy = -40 * 0.5 = -20. Then cosa = 0 and sina = -1 give x = posX - 20 and y = posY + 10.
        double dx = labelHeight * (getAnchorRatioY() - 1);
        double dy = -labelWidth * (getAnchorRatioX());
        double x = placement.posX + cosa * dx - sina * dy;
        double y = placement.posY + sina * dx + cosa * dy;
        return new Label(x, y, labelWidth, labelHeight, cosa, sina);
    }

    /**
     * Creates the internal <code>EdgePath</code> used to represent the path of
     * the specified edge.
     * @param lineData the edge for which to create the path.
     * @param boundsA the bounds at the source of the edge.
     * @param boundsB the bounds at the target of the edge.
     * @return an <code>EdgePath</code> representing the given edge.
     */
    protected EdgePath createLinePath(Diagram lineData, Bounds boundsA, Bounds boundsB)
    {
        // Every placement and candidate method gets its path from here, so an override changes all
        // of them together.
        return PathFinder.findPath(lineData, boundsA, boundsB, startOffset);
    }

    /**
     * Writes its result into placement instead of returning it, choosing one of three cases. An
     * empty path interpolates straight between the diagram's source and target points. Segment -1
     * measures the ratio along the whole path length. Any other segment interpolates within that
     * one segment.
     */
    private void computeAnchorPoint(Diagram lineData, Bounds boundsA, Bounds boundsB, RatioSegmentParameter sliderParam, Placement placement)
    {
        double ratioOnLine;
        int segment = sliderParam.getSegment();
        
        EdgePath path = createLinePath(lineData, boundsA, boundsB);
        // With no path points the straight line from source point to target point is used; if both
        // points coincide, the direction falls back to (1, 0), so the angle is 0.
        if (path.size() <= 0)
        {
            Point2 p0 = lineData.getSourcePoint();
            Point2 p1 = lineData.getTargetPoint();
            double xx = p0.x * (1 - sliderParam.getRatio()) + p1.x * sliderParam.getRatio();
            double yy = p0.y * (1 - sliderParam.getRatio()) + p1.y * sliderParam.getRatio();
            double dx = p1.x - p0.x;
            double dy = p1.y - p0.y;
            double l = Math.sqrt(dx * dx + dy * dy);
            
            double tx;
            double ty;
            if (l > 0)
            {
                tx = dx / l;
                ty = dy / l;
                if (NodeRealizer.controlFlag)
                {
                    tx = 1;
                    ty = 0;
                }
            }
            else
            {
                tx = 1;
                ty = 0;
            }
            
            setPlacement(placement, xx, yy, tx, ty);
            if (!NodeRealizer.controlFlag)
                return;
        }
        if (segment < 0)
        {
            double runningDistance = 0;
            double ld = path.length();
            // Target distance from the path start; for example, a path 200 long with ratio 0.5
            // gives 100.
            ratioOnLine = ld * sliderParam.getRatio();
            
            Point2 p0;
            Point2 p1;
            PointCursor pc = path.cursor();
            
            p0 = pc.point();
            pc.next();
            // Walks consecutive point pairs, adding each segment length until the target distance
            // falls inside the current segment.
            while (pc.hasNext())
            {
                p1 = pc.point();
                double dx = p1.x - p0.x;
                double dy = p1.y - p0.y;
                
                double l = Math.sqrt(dx * dx + dy * dy);
                
                if (NodeRealizer.controlFlag)
                    break;
                if (runningDistance + l >= ratioOnLine)
                {
                    // Fraction of the way into the segment: with segments of 60 and 80 and a
                    // target of 100, the first adds 60, then 60 + 80 >= 100 gives u = (100 - 60) /
                    // 80 = 0.5.
                    double u = (ratioOnLine - runningDistance) / l;
                    double xx = p0.x * (1 - u) + p1.x * u;
                    double yy = p0.y * (1 - u) + p1.y * u;
                    double tx;
                    double ty;
                    if (l > 0)
                    {
                        tx = dx / l;
                        ty = dy / l;
                    }
                    else
                    {
                        tx = 1;
                        ty = 0;
                    }
                    setPlacement(placement, xx, yy, tx, ty);
                    return;
                }
                p0 = p1;
                runningDistance += l;
                pc.next();
            }
            // Reached only when the target lies beyond the summed segment lengths, such as with a
            // ratio above 1; the label then sits on the last point visited, with angle 0.
            setPlacement(placement, p0.x, p0.y, 1, 0);
            if (!NodeRealizer.controlFlag)
                return;
        }
        
        // Indices above path.size() - 2 are clamped to it, so a parameter kept from a longer path
        // still resolves to a segment.
        Segment seg = path.segment(Math.min(segment, path.size() - 2));
        
        Point2 p0 = seg.getStart();
        Point2 p1 = seg.getEnd();
        
        // Here the ratio is a fraction of this one segment, not of the whole path: 0 is the
        // segment's start and 1 its end.
        double xx = p0.x * (1 - sliderParam.getRatio()) + p1.x * sliderParam.getRatio();
        double yy = p0.y * (1 - sliderParam.getRatio()) + p1.y * sliderParam.getRatio();
        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;
        double l = Math.sqrt(dx * dx + dy * dy);
        
        double tx;
        double ty;
        if (l > 0)
        {
            tx = dx / l;
            ty = dy / l;
            if (NodeRealizer.controlFlag)
            {
                tx = 1;
                ty = 0;
            }
        }
        else
        {
            tx = 1;
            ty = 0;
        }
        
        setPlacement(placement, xx, yy, tx, ty);
    }

    /**
     * Shifts the point sideways by the distance along the normal (-ty, tx) of the unit direction
     * and records the direction's angle; for tx = 1, ty = 0 and distance 5, the anchor ends at yy
     * + 5.
     */
    void setPlacement(Placement placement, double xx, double yy, double tx, double ty)
    {
        double dist = getDistance();
        placement.posX = xx - ty * dist;
        placement.posY = yy + tx * dist;
        placement.rotation = computeAngle(tx, ty);
    }

    /**
     * Computes the rotation angle for the given direction vector of the path.
     * @param labelDirX the x-coordinate of the direction vector.
     * @param labelDirY the y-coordinate of the direction vector.
     * @return the rotation angle used for computing the final label placement.
     */
    protected double computeAngle(double labelDirX, double labelDirY)
    {
        // Direction (0, 1) gives pi / 2 and (1, 0) gives 0; a subclass can override this to change
        // the rotation of every placement.
        return Math.atan2(labelDirY, labelDirX);
    }

    /**
     * Builds candidates segment by segment, each rotated to its segment's direction. Every segment
     * longer than 0.1 gets one at ratio 0, evenly spaced interior ones, and one at ratio 1. Each
     * Candidate keeps the RatioSegmentParameter that recreates it. Since one segment's end is the
     * next segment's start, a bend yields two candidates at the same point with different angles.
     */
    public CandidateList createCandidates(PlacementContext context, Diagram lineData, Bounds boundsA, Bounds boundsB)
    {
        CandidateList candidates = new CandidateList();
        final Label label = context.getLabel();
        
        RatioSegmentParameter sliderParam;
        Placement placement = new Placement();
        
        EdgePath path = createLinePath(lineData, boundsA, boundsB);
        SegmentIterator sci = path.segmentIterator();
        int segmentIndex = 0;
        double ratio = getDensity();
        double lw = label.getWidth();
        double lh = label.getHeight();
        // A label-sized rectangle at the origin, turned by the negative extra angle; the length of
        // its center vector serves as the spacing unit for interior candidates.
        final Label rotatedLabel = new Label(0, 0, lw, lh);
        rotatedLabel.rotate(-getAngle());
        double dist = rotatedLabel.getCenter().length();
        for (; sci.hasNext(); sci.next(), ++segmentIndex)
        {
            Point2 p0 = sci.current().getStart();
            Point2 p1 = sci.current().getEnd();
            
            double d = sci.current().getLength();
            
            if (NodeRealizer.controlFlag)
                break;
            // Segments of length 0.1 or less get no candidates, which also avoids dividing by a
            // near-zero length below.
            if (d > 0.1)
            {
                double dx = p1.x - p0.x;
                double dy = p1.y - p0.y;
                 
                setPlacement(placement, p0.x, p0.y, dx / d, dy / d);
                sliderParam = new RatioSegmentParameter(0, segmentIndex);
                candidates.add(new Candidate(toLabelPlacement(lw, lh, placement), sliderParam, context, false));
                
                // Number of equal steps along the segment, capped at 100. Example: length 100,
                // density 1 and spacing unit 25 give 4 steps, so u takes 0.25, 0.5 and 0.75
                // between the two end candidates.
                int stepsWithoutStartAndEndPoint = Math.min(100, (int) Math.floor(ratio * d / dist));
                // With 0 steps, s becomes 1 so there is no division by zero; with 0 or 1 step the
                // loop below adds nothing and only the end candidates remain.
                double s = stepsWithoutStartAndEndPoint == 0 ? 1.0 : 1.0 / stepsWithoutStartAndEndPoint;
                
                double u = s;
                for (int i = 0; i < stepsWithoutStartAndEndPoint - 1; i++)
                {
                    double xx = p0.x * (1 - u) + p1.x * u;
                    double yy = p0.y * (1 - u) + p1.y * u;
                    setPlacement(placement, xx, yy, dx / d, dy / d);
                    sliderParam = new RatioSegmentParameter(u, segmentIndex);
                    candidates.add(new Candidate(toLabelPlacement(lw, lh, placement), sliderParam, context, false));
                    u += s;
                }
                
                setPlacement(placement, p1.x, p1.y, dx / d, dy / d);
                sliderParam = new RatioSegmentParameter(1, segmentIndex);
                candidates.add(new Candidate(toLabelPlacement(lw, lh, placement), sliderParam, context, false));
            }
        }
        
        // If the path had no segments, or every segment was too short, one candidate at the
        // default midpoint is added, so the returned list is never empty.
        if (candidates.isEmpty())
        {
            sliderParam = (RatioSegmentParameter) createDefaultParameter();
            computeAnchorPoint(lineData, boundsA, boundsB, sliderParam, placement);
            candidates.add(new Candidate(toLabelPlacement(lw, lh, placement), sliderParam, context, false));
        }
        
        return candidates;
    }

    public Object getDefaultParameter(Label label, Diagram lineData, Bounds boundsA, Bounds boundsB)
    {
        return createDefaultParameter();
    }

    /**
     * Looks up the label's owning edge and that edge's two node realizers, then returns the
     * computed angle. A missing owner or realizer gives 0; a null label throws
     * NullPointerException.
     */
    public double getRotationAngle(EdgeLabel ew)
    {
        if (ew == null)
            throw new NullPointerException();

        AbstractEdge re = ew.getOwner();
        
        if (re != null)
        {
            NodeRealizer sourceRealizer = re.getSourceRealizer();
            
            if (sourceRealizer != null)
            {
                NodeRealizer targetRealizer = re.getTargetRealizer();
                
                if (targetRealizer != null)
                {
                    // The edge serves as the Diagram, and its realizers as the source and target
                    // Bounds.
                    return computeRotationAngle(re, sourceRealizer, targetRealizer, ew.getParameter());
                }
            }
        }
        return 0;
    }

    /**
     * Uses the same anchor computation as computeLabelPlacement but returns only the path angle
     * plus the extra angle; label size, anchor ratios and distance play no part in it.
     */
    public double computeRotationAngle(Diagram lineData, Bounds boundsA, Bounds boundsB, Object layoutParameter)
    {
        RatioSegmentParameter parameter;
        if (layoutParameter instanceof RatioSegmentParameter)
        {
            parameter = (RatioSegmentParameter) layoutParameter;
        }
        else
        {
            parameter = (RatioSegmentParameter) createDefaultParameter();
        }
        
        Placement placement = new Placement();
        computeAnchorPoint(lineData, boundsA, boundsB, parameter, placement);
        
        return placement.rotation + getAngle();
    }

    /**
     * Immutable label position: segment -1 means ratio is a fraction of the whole path length,
     * while any other segment means ratio is a fraction of that segment.
     */
    static final class RatioSegmentParameter
    {
        private final double ratio;
        private final int segment;

        RatioSegmentParameter(double ratio, int segment)
        {
            this.segment = segment;
            this.ratio = ratio;
        }

        public double getRatio()
        {
            return ratio;
        }

        public int getSegment()
        {
            return segment;
        }
    }

    /**
     * Mutable holder filled by setPlacement and read by toLabelPlacement; each call makes a fresh
     * one, except that createCandidates reuses one for all its candidates.
     */
    private static final class Placement
    {
        double posX;
        double posY;
        double rotation;
    }

    /**
     * Reads and writes both the model and its parameters as elements of one fixed namespace;
     * readFromXml and writeToXml use the same attribute names, so written values read back.
     */
    public static final class XmlSerializer implements ElementWriter, ElementHandler
    {
        private static final String PARAMETER_ELEMENT = "AutoRotationSliderEdgeLabelModelParameter";

        private static final String MODEL_ELEMENT = "AutoRotationSliderEdgeLabelModel";

        public XmlSerializer()
        {
        }

        public void readFromXml(final DeserializationContext ic) throws ParseException2
        {
            Node node = ic.getNode();
            // Non-element nodes and elements from another namespace are ignored, and no value is
            // set.
            if (node.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI()))
            {
                String ln = node.getLocalName();
                if (MODEL_ELEMENT.equals(ln))
                {
                    NamedNodeMap attrs = node.getAttributes();
                    Node anchorRatioX = attrs.getNamedItem("anchorRatioX");
                    // Each attribute that is missing or not a number gets the same default its
                    // model field starts with.
                    double anchorRatioX_v = 0.5d;
                    if (anchorRatioX != null)
                    {
                        try
                        {
                            anchorRatioX_v = Double.parseDouble(anchorRatioX.getNodeValue());
                        }
                        catch (NumberFormatException nfe)
                        {
                            anchorRatioX_v = 0.5d;
                        }
                    }
                    Node anchorRatioY = attrs.getNamedItem("anchorRatioY");
                    double anchorRatioY_v = 0.5d;
                    if (anchorRatioY != null)
                    {
                        try
                        {
                            anchorRatioY_v = Double.parseDouble(anchorRatioY.getNodeValue());
                        }
                        catch (NumberFormatException nfe)
                        {
                            anchorRatioY_v = 0.5d;
                        }
                    }
                    Node angle = attrs.getNamedItem("angle");
                    double angle_v = 0.0d;
                    if (angle != null)
                    {
                        try
                        {
                            angle_v = Double.parseDouble(angle.getNodeValue());
                        }
                        catch (NumberFormatException nfe)
                        {
                            angle_v = 0.0d;
                        }
                    }
                    Node density = attrs.getNamedItem("density");
                    double density_v = 1d;
                    if (density != null)
                    {
                        try
                        {
                            density_v = Double.parseDouble(density.getNodeValue());
                        }
                        catch (NumberFormatException nfe)
                        {
                            density_v = 1d;
                        }
                    }
                    Node distance = attrs.getNamedItem("distance");
                    double distance_v = 0.0d;
                    if (distance != null)
                    {
                        try
                        {
                            distance_v = Double.parseDouble(distance.getNodeValue());
                        }
                        catch (NumberFormatException nfe)
                        {
                            distance_v = 0.0d;
                        }
                    }
                    // The values read go into a newly created model, never into an existing one.
                    AutoRotationSliderModel rsm = new AutoRotationSliderModel();
                    rsm.setAnchorRatioX(anchorRatioX_v);
                    rsm.setAnchorRatioY(anchorRatioY_v);
                    rsm.setAngle(angle_v);
                    rsm.setDensity(density_v);
                    rsm.setDistance(distance_v);
                    ic.setValue(rsm);
                    if (!NodeRealizer.controlFlag)
                        return;
                }
                if (PARAMETER_ELEMENT.equals(ln))
                {
                    NamedNodeMap attrs = node.getAttributes();
                    Node ratio = attrs.getNamedItem("ratio");
                    double ratio_v = 0.5d;
                    if (ratio != null)
                    {
                        try
                        {
                            ratio_v = Double.parseDouble(ratio.getNodeValue());
                        }
                        catch (NumberFormatException nfe)
                        {
                            ratio_v = 0.5d;
                        }
                    }
                    Node segment = attrs.getNamedItem("segment");
                    // A missing or unparsable segment gives -1, the whole-path mode.
                    int segment_v = -1;
                    if (segment != null)
                    {
                        try
                        {
                            segment_v = Integer.parseInt(segment.getNodeValue());
                        }
                        catch (NumberFormatException nfe)
                        {
                            segment_v = -1;
                        }
                    }
                    ic.setValue(new RatioSegmentParameter(ratio_v, segment_v));
                }
            }
        }

        /**
         * Marks the context handled only when the value is a model or a parameter; any other value
         * is left for other writers.
         */
        public void writeToXml(SerializationContext ic) throws WriteException
        {
            Object value = ic.getValue();
            if (value instanceof AutoRotationSliderModel)
            {
                AutoRotationSliderModel rsm = (AutoRotationSliderModel) value;
                XmlWriter xw = ic.getWriter();
                xw.writeStartElement(MODEL_ELEMENT, "http://www.yworks.com/xml/graphml");
                xw.writeAttribute("anchorRatioX", rsm.getAnchorRatioX());
                xw.writeAttribute("anchorRatioY", rsm.getAnchorRatioY());
                xw.writeAttribute("angle", rsm.getAngle());
                xw.writeAttribute("density", rsm.getDensity());
                xw.writeAttribute("distance", rsm.getDistance());
                xw.writeEndElement();
                ic.setHandled(true);
                if (!NodeRealizer.controlFlag)
                    return;
            }
            if (value instanceof RatioSegmentParameter)
            {
                RatioSegmentParameter rsp = (RatioSegmentParameter) value;
                XmlWriter xw = ic.getWriter();
                xw.writeStartElement(PARAMETER_ELEMENT, "http://www.yworks.com/xml/graphml");
                xw.writeAttribute("ratio", rsp.getRatio());
                xw.writeAttribute("segment", rsp.getSegment());
                xw.writeEndElement();
                ic.setHandled(true);
            }
        }
    }
}
