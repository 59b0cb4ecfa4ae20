/*
 * Defines the six per-item style queries used to paint a node's border and interior, together with
 * a GraphML reader, a writer and a fixed-value implementation. SimpleStyleReader turns a
 * SimpleStyle element's attributes into a SimpleStyle and hands it to the parse context.
 * SimpleStyleWriter emits the same attribute names from a SimpleStyle, so the two must stay in
 * step for documents to round-trip. SimpleStyle also serializes itself with a leading format byte,
 * and readExternal expects the field order used by writeExternal.
 */
package graphml.style;

import app.canvas.Item2;
import app.canvas.LineStyle;
import app.canvas.Overlay;
import app.graph.Node2;
import app.io.UnsupportedFormatException;
import app.io.graphml.input.ElementHandler;
import app.io.graphml.input.ParseContext;
import app.io.graphml.output.AttributeWriter;
import app.io.graphml.output.ObjectWriter;
import app.io.graphml.output.WriteContext;
import app.io.graphml.output.WriteException;
import app.io.graphml.util.ColorCodec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface StyleProvider {

  /**
   * Each getter receives the item being styled so an implementation can vary per item; SimpleStyle
   * ignores it and returns its stored values.
   */
  Stroke getBorderLine(Item2 item2);
  Color getBorderLineColor(Item2 item2);
  Color getBorderFillColor(Item2 item2);
  Stroke getLineStroke(Item2 item2);
  Color getLineColor(Item2 item2);
  Color getFillColor(Item2 item2);

  class SimpleStyleReader implements ElementHandler {

    @Override
    public void handle(ParseContext parseContext) {
      Node node = parseContext.getNode();

      // Elements with a different local name or namespace are left alone, so other handlers in the
      // same parse can process them.
      if (!(("SimpleStyle".equals(node.getLocalName())) && ("http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI())))) {
        return;
      }

      if (!(Node.ELEMENT_NODE == node.getNodeType())) {
        return;
      }

      Element element = (Element) node;

      // Border style properties:
      LineStyle borderLine = parseLine(element, "borderLine");

      // An absent attribute reads as the empty string, so a missing color stays null rather than
      // failing in ColorCodec.parse.
      Color borderLineColor = null;
      String colorRepr = element.getAttribute("borderLineColor");
      if (!("".equals(colorRepr))) {
          borderLineColor = ColorCodec.parse(colorRepr);
      }

      Color borderFillColor = null;
      colorRepr = element.getAttribute("borderFillColor");
      if (!("".equals(colorRepr))) {
          borderFillColor = ColorCodec.parse(colorRepr);
      }

      // Interior style properties:
      LineStyle line = parseLine(element, "line");

      Color lineColor = null;
      colorRepr = element.getAttribute("lineColor");
      if (!("".equals(colorRepr))) {
          lineColor = ColorCodec.parse(colorRepr);
      }

      Color fillColor = null;
      colorRepr = element.getAttribute("fillColor");
      if (!("".equals(colorRepr))) {
          fillColor = ColorCodec.parse(colorRepr);
      }

      // Unset properties reach the SimpleStyle as null, and the writer later omits them.
      parseContext.setValue(new SimpleStyle(borderLine, borderLineColor, borderFillColor,
                                            line, lineColor, fillColor));
    }

    /**
     * Builds a line style from the attributes named prefix plus Type, Width and, for custom lines,
     * Cap, Join, MiterLimit, DashPhase and Dash. Both Type and Width must be present, or the
     * result is null. A malformed number throws NumberFormatException out of handle.
     */
    private static LineStyle parseLine(Element element, String prefix) {
      LineStyle line = null;

      String typeRepr = element.getAttribute(prefix + "Type");
      String widthRepr = element.getAttribute(prefix + "Width");
      if (!("".equals(typeRepr)) && !("".equals(widthRepr))) {
          float lineWidth = Float.parseFloat(widthRepr);
          byte type = parseLineType(typeRepr);
          // Only the custom type reads the extended stroke settings. Missing ones fall back to
          // square caps, round joins, a miter limit of 1.0, phase 0 and no dash array.
          if (127 == type) {
              // extended properties:
              int endCap = BasicStroke.CAP_SQUARE;
              String endCapRepr = element.getAttribute(prefix + "Cap");
              if (!("".equals(endCapRepr))) {
                  endCap = Integer.parseInt(endCapRepr);
              }

              int lineJoin = BasicStroke.JOIN_ROUND;
              String lineJoinRepr = element.getAttribute(prefix + "Join");
              if (!("".equals(lineJoinRepr))) {
                  lineJoin = Integer.parseInt(lineJoinRepr);
              }

              float miterLimit = 1.0f;
              String miterLimitRepr = element.getAttribute(prefix + "MiterLimit");
              if (!("".equals(miterLimitRepr))) {
                  miterLimit = Float.parseFloat(miterLimitRepr);
              }

              float dashPhase = 0.0f;
              String dashPhaseRepr = element.getAttribute(prefix + "DashPhase");
              if (!("".equals(dashPhaseRepr))) {
                  dashPhase = Float.parseFloat(dashPhaseRepr);
              }

              float[] dashArray = null;
              String dashArrayRepr = element.getAttribute(prefix + "Dash");
              if (!("".equals(dashArrayRepr))) {
                  // Splitting on commas accepts the writer's comma-and-space output, because
                  // Float.parseFloat ignores the surrounding whitespace: "4.0, 2.0" becomes {4.0,
                  // 2.0}.
                  String[] dashArrayReprParts = dashArrayRepr.split(",");
                  float[] tmpDashArray = new float[dashArrayReprParts.length];
                  for (int i = 0; i < dashArrayReprParts.length; ++i) {
                      tmpDashArray[i] = Float.parseFloat(dashArrayReprParts[i]);
                  }
                  dashArray = tmpDashArray;
              }
              line = LineStyle.create(lineWidth, endCap, lineJoin, miterLimit, dashArray, dashPhase);
          } else {
              // Predefined types take a whole-number width, so a Width of "2.6" becomes 3.
              line = LineStyle.create(Math.round(lineWidth), type);
          }
      }

      return line;
    }

    /**
     * Any unrecognised name, including a misspelled one, falls through to 0, the same code as a
     * solid line.
     */
    private static byte parseLineType(String lineTypeRepr) {
        byte result = 0;

      if ("line".equals(lineTypeRepr)) {
        result = 0;
      } else if ("dashed".equals(lineTypeRepr)) {
        result = 1;
      } else if ("dotted".equals(lineTypeRepr)) {
        result = 2;
      } else if ("dashed_dotted".equals(lineTypeRepr)) {
        result = 3;
      } else if ("custom".equals(lineTypeRepr)) {
        result = 127;
      }

      return result;
    }
  }

  class SimpleStyleWriter implements ObjectWriter {
    private static final String SIMPLE_STYLE = "SimpleStyle";

    @Override
    public void write(WriteContext writeContext) throws WriteException {
      Object value = writeContext.getValue();

      // Values of other types are skipped without marking the context handled, which leaves them
      // for another writer.
      if (value instanceof SimpleStyle) {
        SimpleStyle styleProvider = (SimpleStyle) value;

        AttributeWriter writer = writeContext.getWriter();

        Node2 currentNode = (Node2) writeContext.getItemContext().getNode();

        Overlay overlay = (Overlay) writeContext.getItemContext().getOverlay();

        // The overlay maps the node being written to its item, which is passed to each style
        // getter so per-item providers would answer for the right item.
        Item2 item2 = overlay.getItem(currentNode);

        // node style:
        writer.startElement(SIMPLE_STYLE, "http://www.yworks.com/xml/graphml");
        
        // Border style properties:
        final LineStyle borderLine = (LineStyle) styleProvider.getBorderLine(item2);
        // The casts hold for SimpleStyle, whose stroke getters return its LineStyle fields. A null
        // line writes no Type or Width, so the reader reads it back as null.
        if (null != borderLine) {
            writeLine(writer, borderLine, "borderLine");
        }
        
        String colorRepr = ColorCodec.format(styleProvider.getBorderLineColor(item2));
        if (null != colorRepr) {
            writer.writeAttribute("borderLineColor", colorRepr);
        }
        colorRepr = ColorCodec.format(styleProvider.getBorderFillColor(item2));
        if (null != colorRepr) {
            writer.writeAttribute("borderFillColor", colorRepr);
        }

        // Interior style properties:
        final LineStyle line = (LineStyle) styleProvider.getLineStroke(item2);
        if (null != line) {
            writeLine(writer, line, "line");
        }
        
        colorRepr = ColorCodec.format(styleProvider.getLineColor(item2));
        if (null != colorRepr) {
            writer.writeAttribute("lineColor", colorRepr);
        }
        colorRepr = ColorCodec.format(styleProvider.getFillColor(item2));
        if (null != colorRepr) {
            writer.writeAttribute("fillColor", colorRepr);
        }

        writer.endElement();

        // Set only after the element is closed, so a WriteException thrown part way leaves the
        // value unhandled.
        writeContext.setHandled(true);
      }
    }
    
    /**
     * Writes Type and Width for every line; the reader needs both before it builds anything.
     */
    private static void writeLine(AttributeWriter writer, final LineStyle line, final String prefix) {
        final byte lineType = line.getType();
        
        writer.writeAttribute(prefix + "Type", lineTypeName(lineType));
        writer.writeAttribute(prefix + "Width", Float.toString(line.getLineWidth()));
        // The custom type carries the full stroke description; the other types are restored from
        // just their type and width.
        if (127 == lineType) {
            // extended properties:
            writer.writeAttribute(prefix + "Cap", line.getEndCap());
            writer.writeAttribute(prefix + "Join", line.getLineJoin());
            writer.writeAttribute(prefix + "MiterLimit", line.getMiterLimit());
            writer.writeAttribute(prefix + "DashPhase", line.getDashPhase());
            final float[] dashArray = line.getDashArray();
            // A null or empty dash array writes no Dash attribute, which the reader turns back
            // into a null array. Otherwise values are joined with ", ", e.g. {4.0, 2.0} becomes
            // "4.0, 2.0".
            if (   null != dashArray
                && 0 < dashArray.length) {
                final StringBuffer buf = new StringBuffer();
                String sep = "";
                for (int i = 0; i < dashArray.length; i++) {
                    buf.append(sep).append(dashArray[i]);
                    sep = ", ";
                }
                writer.writeAttribute(prefix + "Dash", buf.toString());
            }
        }
    }

    /**
     * The inverse of parseLineType; any code outside 0 to 3 and 127 is written as "line".
     */
    private static String lineTypeName(byte lineType) {
        String result = "line";
      switch (lineType) {
      case 0:
          result = "line";
          break;
      case 1:
          result = "dashed";
          break;
      case 2:
          result = "dotted";
          break;
      case 3:
          result = "dashed_dotted";
          break;
      case 127:
          result = "custom";
      }
      return result;
    }
  }


  class SimpleStyle implements StyleProvider, Externalizable {
    private LineStyle borderLine;
    private Color borderLineColor;
    private Color borderFillColor;
    private LineStyle line;
    private Color lineColor;
    private Color fillColor;

    /**
     * Externalizable needs this public no-argument constructor to create the instance before
     * readExternal fills it.
     */
    public SimpleStyle() {
      this(null, null, null, null, null, null);
    }

    /**
     * Leaves all border properties null, so only the interior line, line color and fill are set.
     */
    public SimpleStyle(LineStyle line, Color lineColor, Color fillColor) {
        this(null, null, null, line, lineColor, fillColor);
    }
    
    public SimpleStyle(LineStyle borderLine, Color borderLineColor, Color borderFillColor,
                       LineStyle line, Color lineColor, Color fillColor) {
        this.borderLine = borderLine;
        this.borderLineColor = borderLineColor;
        this.borderFillColor = borderFillColor;
        this.line = line;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
    }

    @Override
    public Stroke getBorderLine(Item2 item2) {
      return borderLine;
    }

    @Override
    public Color getBorderLineColor(Item2 item2) {
      return borderLineColor;
    }

    @Override
    public Color getBorderFillColor(Item2 item2) {
      return borderFillColor;
    }

    @Override
    public Stroke getLineStroke(Item2 item2) {
      return line;
    }

    @Override
    public Color getLineColor(Item2 item2) {
      return lineColor;
    }

    @Override
    public Color getFillColor(Item2 item2) {
      return fillColor;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      try {
        // The first byte is a format tag. Only 0 is understood, and any other value raises
        // UnsupportedFormatException before any field is read.
        switch (input.readByte()) {
          case 0:
            borderLine       = LineStyle.read(input);
            borderLineColor  = (Color) input.readObject();
            borderFillColor  = (Color) input.readObject();
                 line        = LineStyle.read(input);
            lineColor        = (Color) input.readObject();
            fillColor        = (Color) input.readObject();
            break;

          default:
            throw new UnsupportedFormatException();
        }
      } catch (IOException ex) {
        throw ex;
      }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
      // The tag and field order here must match readExternal, which reads the border line, the two
      // border colors, the line and then the two interior colors.
      output.writeByte(0);
      LineStyle.write(output, borderLine);
      output.writeObject(borderLineColor);
      output.writeObject(borderFillColor);
           LineStyle.write(output, line);
      output.writeObject(lineColor);
      output.writeObject(fillColor);
    }
  }
}
