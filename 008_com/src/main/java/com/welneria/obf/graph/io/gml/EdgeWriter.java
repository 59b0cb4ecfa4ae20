/*
 * Writes one edge's appearance to a GraphML writer as key/value pairs plus nested elements. The
 * edge's runtime class picks a type tag and any class-specific keys. Common line, colour, arrow
 * and arc keys follow, most of them only when they differ from their defaults. A Line element of
 * points comes last. The static helpers turn style codes into the names that get written.
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.diagram.ArrowStyle;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.diagram.QuadCurveEdge;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.LineStyle;
import com.welneria.obf.diagram.CurvedPolyline;
import com.welneria.obf.diagram.SplinePath;
import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.diagram.StyledEdge;
import com.welneria.obf.diagram.CurvableLink;
import com.welneria.obf.diagram.CurveConnector;
import com.welneria.obf.diagram.BendIterator;
import com.welneria.obf.graph.io.ColorCodec;
import com.welneria.obf.graph.model.Edge2;
import com.welneria.obf.graph.util.Logger;
import com.welneria.obf.graph.util.Serializer;
import com.welneria.obf.graph.util.SerializerFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EdgeWriter implements GraphmlHandler
{
	/**
	 * Maps each ArrowStyle constant to the name written for it. The map is filled once when the
	 * class loads, and arrowName reads it.
	 */
	static Map arrowNames = new HashMap();
	static
	{
		arrowNames.put(ArrowStyle.DELTA, "delta");
		arrowNames.put(ArrowStyle.STANDARD, "standard");
		arrowNames.put(ArrowStyle.DIAMOND, "diamond");
		arrowNames.put(ArrowStyle.SHORT, "short");
		arrowNames.put(ArrowStyle.WHITE_DELTA, "white_delta");
		arrowNames.put(ArrowStyle.WHITE_DIAMOND, "white_diamond");
		arrowNames.put(ArrowStyle.NONE, "none");
		arrowNames.put(ArrowStyle.PLAIN, "plain");
		arrowNames.put(ArrowStyle.CONCAVE, "concave");
		arrowNames.put(ArrowStyle.CONVEX, "convex");
		arrowNames.put(ArrowStyle.CIRCLE, "circle");
		arrowNames.put(ArrowStyle.TRANSPARENT_CIRCLE, "transparent_circle");
		arrowNames.put(ArrowStyle.DASH, "dash");
		arrowNames.put(ArrowStyle.SKEWED_DASH, "skewed_dash");
		arrowNames.put(ArrowStyle.T_SHAPE, "t_shape");

		arrowNames.put(ArrowStyle.CROWS_FOOT_ONE_OPTIONAL, "crows_foot_one_optional");
		arrowNames.put(ArrowStyle.CROWS_FOOT_MANY_OPTIONAL, "crows_foot_many_optional");
		arrowNames.put(ArrowStyle.CROWS_FOOT_ONE_MANDATORY, "crows_foot_one_mandatory");
		arrowNames.put(ArrowStyle.CROWS_FOOT_MANY_MANDATORY, "crows_foot_many_mandatory");

		arrowNames.put(ArrowStyle.CROWS_FOOT_ONE, "crows_foot_one");
		arrowNames.put(ArrowStyle.CROWS_FOOT_MANY, "crows_foot_many");
		arrowNames.put(ArrowStyle.CROWS_FOOT_OPTIONAL, "crows_foot_optional");
	}

	/**
	 * The value must be an AbstractEdge, or the cast throws ClassCastException. The realizers of
	 * both end nodes are looked up through the edge's view so that the Line element can start and
	 * end at the node positions.
	 */
	public void write(Object value, GraphmlWriter writer) throws IOException
	{
		AbstractEdge edge = (AbstractEdge) value;
		Edge2 orgEdge = edge.getEdge();
		GraphView view = (GraphView) orgEdge.getView();
		NodeRealizer nf = view.getRealizer(orgEdge.getSource());
		NodeRealizer nt = view.getRealizer(orgEdge.getTarget());

		// Only the first matching branch of this chain runs. Reordering it changes which tag an
		// edge gets when it is an instance of several of these types.
		if (edge instanceof CurveConnector)
		{
			writer.writeString("type", "arc");
		}
		else if (edge instanceof SplinePath)
			writer.writeString("type", "spline");
		else if (edge instanceof CurvedPolyline)
			writer.writeString("type", "bezier");
		else if (edge instanceof QuadCurveEdge)
		{
			// quadcurve additional info
			writer.writeString("type", "quadCurve");
			writer.writeDouble("quadCurveStraightness",
						((QuadCurveEdge) edge).getStraightness());
		}
		else if (edge instanceof StyledEdge)
		{
			StyledEdge styled = (StyledEdge) edge;
			writer.writeString("customconfiguration", styled.getStyleName());
			// The value is serialized before either key is written. A serializer failure is logged
			// and leaves out both userdataclass and userdata.
			if (styled.getUserData() != null)
			{
				try
				{
					String data = SerializerFactory.getDefault().serialize(styled.getUserData(), styled.getUserData().getClass());
					writer.writeString("userdataclass", styled.getUserData().getClass().getName());
					writer.writeString("userdata", data);
				}
				catch (Exception ex)
				{
					Logger.warn("Could not write userdata " + styled.getUserData() + " " + ex);
				}
			}
			Set styleProperties = styled.getAttributeNames();
			// The styleproperties element is written only when there is at least one property.
			// Each property becomes a property element that always has a name.
			if (styleProperties.size() > 0)
			{
				writer.openElement("styleproperties");
				Iterator entries = styleProperties.iterator();
				while(entries.hasNext())
				{
					writer.openElement("property");
					Map.Entry entry = (Map.Entry) entries.next();
					writer.writeString("name", (String) entry.getKey());
					if (entry.getValue() != null)
					{
						Object v = entry.getValue();
						// Values are tried in order: a registered serializer (written as
						// valueClass plus value), then Externalizable (written as binaryValue).
						// Anything else only logs a warning, so its property element holds just
						// the name.
						Serializer serializer = SerializerFactory.getDefault().getSerializer(v.getClass());
						if (serializer != null)
						{
							writer.writeString("valueClass", v.getClass().getName());
							writer.writeString("value", serializer.serialize(v,v.getClass()));
						}
						else if (v instanceof Externalizable)
						{
							writer.writeString("binaryValue", BinaryValueCodec.getInstance().serialize(v, v.getClass()));
						}
						else
							Logger.warn("Could not write style properties " + v);
					}
					writer.closeElement();
				}
				writer.closeElement();
			}
		}
		else if (edge instanceof CurvableLink)
		{
			// smoothBends is written only as true, so a missing key means a straight polyline.
			if (((CurvableLink)edge).isCurved())
				writer.writeBoolean("smoothBends", true);
		}

		LineStyle lineStyle = edge.getLineStyle();
		// Width 1 is the default and is left out. Other widths are truncated by the int cast, so
		// 2.7 is written as 2.
		if (lineStyle.getLineWidth() != 1f)
			writer.writeInt("width", (int) lineStyle.getLineWidth());

		// Line type 0 is the default and is not written.
		if (lineStyle.getType() != 0)
			writer.writeString("style", lineStyleName(lineStyle.getType()));

		if (edge.getFillColor() != null)
			writer.writeString("fill", ColorCodec.formatColor(edge.getFillColor()));
		// Arrows equal to NONE are left out at either end.
		if (edge.getSourceArrow() != ArrowStyle.NONE)
			writer.writeString("sourceArrow", arrowName(edge.getSourceArrow()));
		if (edge.getTargetArrow() != ArrowStyle.NONE)
			writer.writeString("targetArrow", arrowName(edge.getTargetArrow()));

		if (edge.isReversedPathRendering())
			writer.writeBoolean("reversedPathRendering", true);

		// This second CurveConnector check adds the arc parameters after the common keys.
		// arcTypeName turns the mode byte into a name.
		if (edge instanceof CurveConnector){
			CurveConnector arc = (CurveConnector) edge;
			writer.writeString("arcType", arcTypeName(arc.getMode()));
			writer.writeDouble("arcHeight", arc.getHeight());
			writer.writeDouble("arcRatio", arc.getRatio());
		}

		// The Line element is written only when the edge has points. It holds the source node
		// position, each bend in iterator order, then the target node position, so three bends
		// give five point elements. Coordinates pass through float before writeDouble, which
		// narrows them to float precision.
		int nPoints = edge.getPointCount();
		if (nPoints > 0){
			writer.openElement("Line");
			writer.openElement("point");
			writer.writeDouble("x", (float) nf.getX());
			writer.writeDouble("y", (float) nf.getY());
			writer.closeElement();
			// The iterator moves on only in the update clause, so each pass reads the current bend
			// through getPoint.
			for (BendIterator bi = edge.getBends(); bi.hasNext(); bi.next()){
				writer.openElement("point");
				writer.writeDouble("x", (float) bi.getPoint().getX());
				writer.writeDouble("y", (float) bi.getPoint().getY());
				writer.closeElement();
			}
			writer.openElement("point");
			writer.writeDouble("x", (float) nt.getX());
			writer.writeDouble("y", (float) nt.getY());
			writer.closeElement();
			writer.closeElement();
		}
	}

	/**
	 * Mode 0 gives fixedHeight, and every other byte value gives fixedRatio.
	 */
	public static String arcTypeName(byte mode)
	{
		String arctype = "fixedRatio";
		if (mode == 0)
			arctype = "fixedHeight";
		return arctype;
	}
	/**
	 * Looks the style up in arrowNames first. If it is not there, a style whose index is 0 uses
	 * its own name, and any other style falls back to standard.
	 */
	public static String arrowName(ArrowStyle arrow)
	{
		String arrowName = "standard";
		Object arn = arrowNames.get(arrow);
		if (arn != null)
			arrowName = arn.toString();
		else if (arrow.getIndex() == 0)
			arrowName = arrow.getName();
		return arrowName;
	}

	/**
	 * Codes 0 to 3 have their own names. Any other byte is written as line, the same as code 0.
	 */
	public static String lineStyleName(byte type)
	{
		switch (type){
			case 0: return "line";
			case 1: return "dashed";
			case 2: return "dotted";
			case 3: return "dashed_dotted";
			default: return "line";
		}

	}
}
