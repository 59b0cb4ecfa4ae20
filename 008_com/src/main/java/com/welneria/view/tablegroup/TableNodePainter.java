/*
 * Supplies six stroke and color values for a table node, asked per realizer, and keeps them in a
 * fixed-value implementation that can be saved two ways. SimpleStyleWriter turns an
 * AlternatingStyle payload into one GraphML element whose attributes hold a border group and a
 * line group, and SimpleStyleReader parses those attributes back into a new AlternatingStyle
 * payload, so element and attribute names must match between the two. AlternatingStyle also stores
 * the same six values through Java externalization behind a leading version byte.
 */
package com.welneria.view.tablegroup;

import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.io.CorruptDataException;
import com.welneria.obf.graph.io.gml.EdgeBuilder;
import com.welneria.obf.graph.io.gml.EdgeWriter;
import com.welneria.obf.graphml.edgelabel.EdgeLabelCodec;
import com.welneria.obf.graphml.input.DeserializationContext;
import com.welneria.obf.graphml.input.ElementHandler;
import com.welneria.obf.graphlib.io.graphml.output.ElementWriter;
import com.welneria.obf.graphlib.io.graphml.output.SerializationContext;
import com.welneria.obf.graph.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.graph.view.LineStyle;
import com.welneria.obf.diagram.NodeRealizer;

import java.awt.Color;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Supplies the border and line strokes and colors used for a table node.
 */
public interface TableNodePainter
{

	public Stroke getBorderStroke(final NodeRealizer node);

	public Color getBorderColor(final NodeRealizer node);

	public Color getBorderFillColor(final NodeRealizer node);

	public Stroke getLineStroke(final NodeRealizer node);

	public Color getLineColor(final NodeRealizer node);

	public Color getFillColor(final NodeRealizer node);

	public static class SimpleStyleWriter implements ElementWriter
	{

		/**
		 * Shared with SimpleStyleReader, which matches on it together with the namespace.
		 */
		private static final String ELEMENT_NAME = "SimpleStyle";

		public void write(final SerializationContext context) throws WriteException
		{
			// Payloads of any other type are left alone and the context is not marked handled.
			final Object value = context.getPayload();
			if (value instanceof AlternatingStyle)
			{
				final AlternatingStyle ns = (AlternatingStyle) value;
				final XmlWriter writer = context.getWriter();
				final Node2 node = (Node2) context.getOwner().getNode();
				final GraphView graph = (GraphView) context.getOwner().getGraph();
				// The getters receive the owning node's realizer; AlternatingStyle ignores it and
				// returns its stored values.
				final NodeRealizer nr = graph.getRealizer(node);
				writer.writeStartElement(ELEMENT_NAME, "http://www.yworks.com/xml/graphml");
				{
					// AlternatingStyle keeps its strokes as LineStyle, so the cast holds for it;
					// type and width are written only together, matching the reader, which needs
					// both.
					final LineStyle border = (LineStyle) ns.getBorderStroke(nr);
					if (border != null)
					{
						writer.writeAttribute("borderLineType", EdgeWriter.lineStyleName(border.getType()));
						writer.writeDoubleAttribute("borderLineWidth", border.getLineWidth());
					}
					// An attribute is written only when formatColor returns a string; a missing
					// attribute reads back as a null color.
					final String borderColor = EdgeLabelCodec.formatColor(ns.getBorderColor(nr));
					if (borderColor != null)
					{
						writer.writeAttribute("borderLineColor", borderColor);
					}
					final String borderFill = EdgeLabelCodec.formatColor(ns.getBorderFillColor(nr));
					if (borderFill != null)
					{
						writer.writeAttribute("borderFillColor", borderFill);
					}
				}
				{
					final LineStyle line = (LineStyle) ns.getLineStroke(nr);
					if (line != null)
					{
						writer.writeAttribute("lineType", EdgeWriter.lineStyleName(line.getType()));
						writer.writeDoubleAttribute("lineWidth", line.getLineWidth());
					}
					final String lineColor = EdgeLabelCodec.formatColor(ns.getLineColor(nr));
					if (lineColor != null)
					{
						writer.writeAttribute("lineColor", lineColor);
					}
					final String lineFill = EdgeLabelCodec.formatColor(ns.getFillColor(nr));
					if (lineFill != null)
					{
						writer.writeAttribute("fillColor", lineFill);
					}
				}
				writer.writeEndElement();
				// Marks the payload as written so the context knows it was handled.
				context.setHandled(true);
			}
		}

	}

	public static class SimpleStyleReader
			implements ElementHandler
	{

		public void read(final DeserializationContext context)
		{
			final Node node = context.getNode();
			// Only a matching element in the expected namespace is read; any other node leaves the
			// payload untouched.
			if (SimpleStyleWriter.ELEMENT_NAME.equals(node.getLocalName())
					&& "http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI())
					&& node.getNodeType() == Node.ELEMENT_NODE)
			{
				final Element elem = (Element) node;
				LineStyle border = null;
				{
					// getAttribute gives an empty string for a missing attribute, so the stroke is
					// built only when both type and width are present.
					String attval = elem.getAttribute("borderLineType");
					String lwVal = elem.getAttribute("borderLineWidth");
					if (!"".equals(attval) && !"".equals(lwVal))
					{
						// The width is parsed as a double and truncated to int, so a written width
						// of 2.5 reads back as 2.
						border = LineStyle.create((int) Double.parseDouble(lwVal), EdgeBuilder.parseLineStyle(attval));
					}
				}
				Color borderColor = null;
				{
					final String value = elem.getAttribute("borderLineColor");
					if (!"".equals(value))
					{
						borderColor = EdgeLabelCodec.parseColor(value);
					}
				}
				Color borderFill = null;
				{
					final String value = elem.getAttribute("borderFillColor");
					if (!"".equals(value))
					{
						borderFill = EdgeLabelCodec.parseColor(value);
					}
				}
				LineStyle line = null;
				{
					final String value = elem.getAttribute("lineType");
					String lwVal = elem.getAttribute("lineWidth");
					if (!"".equals(value) && !"".equals(lwVal))
					{
						line = LineStyle.create((int) Double.parseDouble(lwVal), EdgeBuilder.parseLineStyle(value));
					}
				}
				Color lineColor = null;
				{
					final String value = elem.getAttribute("lineColor");
					if (!"".equals(value))
					{
						lineColor = EdgeLabelCodec.parseColor(value);
					}
				}
				Color lineFill = null;
				{
					final String value = elem.getAttribute("fillColor");
					if (!"".equals(value))
					{
						lineFill = EdgeLabelCodec.parseColor(value);
					}
				}

				// Attributes that were missing become null fields of the new style.
				context.setPayload(new AlternatingStyle(
						border,
						borderColor,
						borderFill,
						line,
						lineColor,
						lineFill));
			}

		}

	}

	/**
	 * Externalizable style that returns fixed strokes and colors for every node.
	 */
	public static class AlternatingStyle
			implements Externalizable, TableNodePainter
	{

		private LineStyle borderStroke;
		private Color borderColor;
		private Color borderFillColor;
		private LineStyle lineStroke;
		private Color lineColor;
		private Color fillColor;

		/**
		 * Leaves every value null; externalization needs a public no-argument constructor to
		 * rebuild the object before readExternal.
		 */
		public AlternatingStyle()
		{
			this(null, null, null, null, null, null);
		}

		/**
		 * Sets only the line group; the three border values stay null.
		 */
		public AlternatingStyle(
				final LineStyle stroke,
				final Color color,
				final Color autofillColor)
		{
			this(null,
					null,
					null,
					stroke,
					color,
					autofillColor);
		}

		public AlternatingStyle(
				final LineStyle borderStroke,
				final Color borderColor,
				final Color borderFillColor,
				final LineStyle lineStroke,
				final Color lineColor,
				final Color fillColor)
		{
			this.borderStroke = borderStroke;
			this.borderColor = borderColor;
			this.borderFillColor = borderFillColor;
			this.lineStroke = lineStroke;
			this.lineColor = lineColor;
			this.fillColor = fillColor;
		}

		public Stroke getBorderStroke(final NodeRealizer node)
		{
			return borderStroke;
		}

		public Color getBorderColor(final NodeRealizer node)
		{
			return borderColor;
		}

		public Color getBorderFillColor(final NodeRealizer node)
		{
			return borderFillColor;
		}

		public Stroke getLineStroke(final NodeRealizer node)
		{
			return lineStroke;
		}

		public Color getLineColor(final NodeRealizer node)
		{
			return lineColor;
		}

		public Color getFillColor(final NodeRealizer node)
		{
			return fillColor;
		}

		/**
		 * Reads fields in the same order writeExternal wrote them; only version 0 is known, and
		 * any other leading byte raises CorruptDataException.
		 */
		public void readExternal(final ObjectInput oi) throws IOException, ClassNotFoundException
		{
			switch (oi.readByte())
			{
			case 0:
				this.borderStroke = LineStyle.read(oi);
				this.borderColor = (Color) oi.readObject();
				this.borderFillColor = (Color) oi.readObject();
				this.lineStroke = LineStyle.read(oi);
				this.lineColor = (Color) oi.readObject();
				this.fillColor = (Color) oi.readObject();
				break;
			default:
				throw new CorruptDataException();
			}
		}

		public void writeExternal(final ObjectOutput oo) throws IOException
		{
			// Version byte checked by readExternal; the field order after it must stay in step
			// with that method.
			oo.writeByte(0);
			LineStyle.write(oo, this.borderStroke);
			oo.writeObject(this.borderColor);
			oo.writeObject(this.borderFillColor);
			LineStyle.write(oo, this.lineStroke);
			oo.writeObject(this.lineColor);
			oo.writeObject(this.fillColor);
		}

	}

}
