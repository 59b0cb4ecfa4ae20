/*
 * Writes the graphics attributes of an edge realizer. The realizer's subtype, tested in a fixed
 * order, picks the type-specific attributes. Line width, style, colour, arrows and reversed
 * rendering follow, each written only when it differs from its default, and then the arc
 * parameters. When the edge has bends, a Line element lists the points from the source node's
 * centre through each bend to the target node's centre. Static helpers turn arrow, arc-type and
 * line-style codes into the names written.
 */
package app.graphml;

import app.export.ColorCodec;
import app.layout3.ArcEdgeRealizer;
import app.layout3.AnchorType;
import app.layout3.BendIterator;
import app.layout3.CurvedConnector;
import app.layout3.EdgeRealizer;
import app.layout3.Graph;
import app.layout3.Node2;
import app.layout3.NodeRealizer;
import app.layout3.QuadCurveEdgeRealizer;
import app.layout3.SmoothableEdgeRealizer;
import app.layout3.SplineCurve;
import app.layout3.StyledNode;
import app.linked.Edge;
import graph.transform.Console2;
import graph.transform.Converter;
import graph.transform.DefaultConverters;

import java.io.Externalizable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Writes the graphics settings of an edge realizer.
 */
public class EdgeRealizerWriter implements GraphicsWriter {

  /**
   * Maps each known arrow constant to its written name; arrowName consults it first.
   */
  static Map arrowNames = new HashMap();
  static {
    arrowNames.put(Node2.DELTA, "delta");
    arrowNames.put(Node2.STANDARD, "standard");
    arrowNames.put(Node2.DIAMOND, "diamond");
    arrowNames.put(Node2.SHORT, "short");
    arrowNames.put(Node2.WHITE_DELTA, "white_delta");
    arrowNames.put(Node2.WHITE_DIAMOND, "white_diamond");
    arrowNames.put(Node2.NONE, "none");
    arrowNames.put(Node2.PLAIN, "plain");
    arrowNames.put(Node2.CONCAVE, "concave");
    arrowNames.put(Node2.CONVEX, "convex");
    arrowNames.put(Node2.CIRCLE, "circle");
    arrowNames.put(Node2.TRANSPARENT_CIRCLE, "transparent_circle");
    arrowNames.put(Node2.DASH, "dash");
    arrowNames.put(Node2.SKEWED_DASH, "skewed_dash");
    arrowNames.put(Node2.T_SHAPE, "t_shape");
    arrowNames.put(Node2.CROWS_FOOT_ONE_OPTIONAL, "crows_foot_one_optional");
    arrowNames.put(Node2.CROWS_FOOT_MANY_OPTIONAL, "crows_foot_many_optional");
    arrowNames.put(Node2.CROWS_FOOT_ONE_MANDATORY, "crows_foot_one_mandatory");
    arrowNames.put(Node2.CROWS_FOOT_MANY_MANDATORY, "crows_foot_many_mandatory");
    arrowNames.put(Node2.CROWS_FOOT_ONE, "crows_foot_one");
    arrowNames.put(Node2.CROWS_FOOT_MANY, "crows_foot_many");
    arrowNames.put(Node2.CROWS_FOOT_OPTIONAL, "crows_foot_optional");
  }

  public void write(Object object, GraphmlWriter writer) throws IOException {
    EdgeRealizer r = (EdgeRealizer) object;
    Edge edge = r.getEdge();
    final Graph aGraph = (Graph) edge.getGraph();
    NodeRealizer sr = aGraph.getNodeRealizer(edge.source());
    NodeRealizer tr = aGraph.getNodeRealizer(edge.target());

    // Only the first matching branch runs, so a realizer that is both an arc and smoothable gets
    // only the "arc" attributes.
    if (r instanceof ArcEdgeRealizer) {
      writer.writeEscapedAttribute("type", "arc");
    } else if(r instanceof SplineCurve) {
      writer.writeEscapedAttribute("type", "spline");
    } else if (r instanceof CurvedConnector) {
      writer.writeEscapedAttribute("type", "bezier");
    } else if (r instanceof QuadCurveEdgeRealizer) {
      writer.writeEscapedAttribute("type", "quadCurve");
      writer.writeDoubleAttribute("quadCurveStraightness", ((QuadCurveEdgeRealizer) r).getStraightness());
    } else if (r instanceof StyledNode) {
      StyledNode styled = (StyledNode) r;
      writer.writeEscapedAttribute("customconfiguration", styled.getStyleName());
      if (styled.getUserObject() != null) {
        try {
          // The string conversion runs before either attribute is written, so a failed conversion
          // leaves no userdata attributes at all and is only logged.
          String data = DefaultConverters.getInstance().convertToString(
              styled.getUserObject(), styled.getUserObject().getClass());
          writer.writeEscapedAttribute("userdataclass", styled.getUserObject().getClass().getName());
          writer.writeEscapedAttribute("userdata", data);
        } catch (Exception ex) {
          Console2.log("Could not write userdata " + styled.getUserObject() + " " + ex);
        }
      }

      Set entries = styled.getUserDataEntries();
      if (entries.size() > 0) {
        writer.writeStartElement("styleproperties");
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
          writer.writeStartElement("property");
          Map.Entry entry = (Map.Entry) iter.next();
          writer.writeEscapedAttribute("name", (String) entry.getKey());
          // A null value leaves a property element that holds only its name.
          if (entry.getValue() != null) {
            Object value = entry.getValue();
            // A registered converter is preferred and its class name is stored with the value;
            // Externalizable values fall back to a binaryValue, and anything else is logged and
            // written with its name only.
            Converter converter = DefaultConverters.getInstance().getConverter(value.getClass());
            if (converter != null) {
              writer.writeEscapedAttribute("valueClass", value.getClass().getName());
              writer.writeEscapedAttribute("value", converter.convertToString(value, value.getClass()));
            } else if (value instanceof Externalizable) {
              writer.writeEscapedAttribute("binaryValue", ExternalizableCodec.getInstance()
                  .convertToString(value, value.getClass()));
            } else {
              Console2.log("Could not write style properties " + value);
            }
          }
          writer.writeEndElement();
        }
        writer.writeEndElement();
      }
    } else if (r instanceof  SmoothableEdgeRealizer) {
      boolean sm = ((SmoothableEdgeRealizer) r).isSmoothedBends();
      if (sm) {
        writer.writeBooleanAttribute("smoothBends", true);
      }
    }
    AnchorType p = r.getLineType();
    // The width is truncated to an int, so 2.7 is written as 2; the default 1.0 is omitted.
    if (p.getLineWidth() != 1.0f) {
      writer.writeIntAttribute("width", (int) p.getLineWidth());
    }
    if (p.getKind() != 0) {
      writer.writeEscapedAttribute("style", lineStyleName(p.getKind()));
    }
    if (r.getLineColor() != null) {
      writer.writeEscapedAttribute("fill", ColorCodec.encode(r.getLineColor()));
    }
    Node2 arrow = r.getSourceArrow();
    // NONE arrows are omitted, so a missing arrow attribute stands for no arrow.
    if (arrow != Node2.NONE) {
      writer.writeEscapedAttribute("sourceArrow", arrowName(arrow));
    }
    arrow = r.getTargetArrow();
    if (arrow != Node2.NONE) {
      writer.writeEscapedAttribute("targetArrow", arrowName(arrow));
    }
    
    if(r.isReversedPathRendering()){
      writer.writeBooleanAttribute("reversedPathRendering", true);
    }

    if (r instanceof ArcEdgeRealizer) {
      final ArcEdgeRealizer arc = (ArcEdgeRealizer) r;
      writer.writeEscapedAttribute("arcType", arcTypeName(arc.getArcType()));
      writer.writeDoubleAttribute("arcHeight", arc.getHeight());
      writer.writeDoubleAttribute("arcRatio", arc.getRatio());
    }

    // The point list includes both end centres, so an edge with 2 bends writes 4 points.
    // Coordinates are narrowed to float before being written as doubles.
    if (r.bendCount() > 0) {
      writer.writeStartElement("Line");
      writer.writeStartElement("point");
      writer.writeDoubleAttribute("x", (float) sr.getCenterX());
      writer.writeDoubleAttribute("y", (float) sr.getCenterY());
      writer.writeEndElement();

      BendIterator it = r.bends();
      // The loop ends only after the target centre is written, which makes that point always last.
      for (;;) {
        if (it.hasCurrent()) {
          writer.writeStartElement("point");
          writer.writeDoubleAttribute("x", (float) it.bend().getX());
          writer.writeDoubleAttribute("y", (float) it.bend().getY());
          writer.writeEndElement();
          it.advance();
        } else {
          writer.writeStartElement("point");
          writer.writeDoubleAttribute("x", (float) tr.getCenterX());
          writer.writeDoubleAttribute("y", (float) tr.getCenterY());
          writer.writeEndElement();
          break;
        }
      }
      writer.writeEndElement();
    }
  }

  /**
   * Byte 0 maps to "fixedHeight" and every other value to "fixedRatio".
   */
  public static String arcTypeName(byte arcType) {
    String ret = "fixedRatio";
    if(arcType==0) ret = "fixedHeight";
    return ret;
  }

  /**
   * Unmapped arrows with type 0 use their own name; any other unmapped arrow is written as
   * "standard".
   */
  public static String arrowName(Node2 type) {
    String ret = "standard";
    final Object obj = arrowNames.get(type);
    if (obj != null) {
      ret =obj.toString();
    } else if (type.getType() == 0) {
      ret = type.getName();
    }
    return ret;
  }

  public static String lineStyleName(byte style) {

    switch (style) {
      // The default label falls through into case 0, so unknown style codes are written as "line".
      default:
      case 0: {
        return "line";
      }
      case 1: {
        return "dashed";
      }
      case 2: {
        return "dotted";
      }
      case 3: {
        return "dashed_dotted";
      }
    }
  }
}
