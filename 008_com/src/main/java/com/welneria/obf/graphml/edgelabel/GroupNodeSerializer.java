/*
 * Writes and reads the GraphML form of StyleNode realizers. Writing calls the superclass first,
 * then emits a State element, an optional NodeBounds element, Insets and BorderInsets, and the
 * group icons only when they differ from the defaults. Reading does the reverse: it walks the
 * child elements in document order and applies each one it recognizes to the realizer. The default
 * icons come from a fresh StyleNode when the class loads, so both sides agree on which icons count
 * as unchanged.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.B.I.layout.StyleNode;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;

import javax.swing.Icon;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupNodeSerializer extends PointList {
  /**
   * The icons a newly constructed StyleNode reports. writeNodeRealizer compares against them by
   * identity and omits icons that are still the defaults.
   */
  private static final Icon defaultClosedIcon;
  private static final Icon defaultOpenIcon;

  static {
   // This throwaway instance is built once, only to read its default icons.
   final StyleNode r = new StyleNode();
    defaultClosedIcon = r.getClosedIcon();
    defaultOpenIcon = r.getOpenIcon();
  }

  public String getTypeName() {
    return "GroupNode";
  }

  public Class getNodeClass() {
    return StyleNode.class;
  }

  /**
   * The superclass writes the shared realizer content before the group-specific elements. The cast
   * below throws ClassCastException for any realizer that is not a StyleNode.
   */
  public void writeNodeRealizer(NodeRealizer nr, XmlWriter writer, WriteContext context) throws WriteException {
    super.writeNodeRealizer( nr, writer, context );
    final StyleNode gr = (StyleNode) nr;

    // The "closed" attribute comes from the locked flag, and readNodeRealizer passes it back
    // through setLocked.
    final boolean closed = gr.getLocked();
    writer.startElement( "State", "http://www.yworks.com/xml/graphml" )
        .writeBooleanAttribute( "innerGraphDisplayEnabled", gr.isInnerGraphDisplayEnabled() )
        .writeBooleanAttribute( "closed", closed );
    if( closed ) {
      writer.writeDoubleAttribute( "closedHeight", gr.getClosedHeight() )
          .writeDoubleAttribute( "closedWidth" , gr.getClosedWidth() );
      if ( BugFixFlags.flag != 0 ) {
        writer.writeDoubleAttribute( "closedHeight", gr.getOpenHeight() )
            .writeDoubleAttribute( "closedWidth" , gr.getOpenWidth() );
      }
    } else {
      writer.writeDoubleAttribute( "closedHeight", gr.getOpenHeight() )
          .writeDoubleAttribute( "closedWidth" , gr.getOpenWidth() );
    }
    // Only the false value is written. readNodeRealizer sets this flag to true before parsing, so
    // a missing attribute reads back as enabled.
    if ( !gr.isGroupDepthFillColorEnabled() ) {
      writer.writeAttribute( "groupDepthFillColorEnabled", "false" );
    }
    writer.endElement();

    // NodeBounds is written only when the flag is on. When the element is absent, the reader
    // leaves the realizer's flag as it is.
    if ( gr.isConsiderNodeLabelSize() ) {
      writer.startElement( "NodeBounds", "http://www.yworks.com/xml/graphml" )
          .writeAttribute( "considerNodeLabelSize", "true" )
                            .endElement();
    }

    // Margin is stored under "Insets" and padding under "BorderInsets". readNodeRealizer maps the
    // same names back to setMargin and setPadding.
    EdgeLabelCodec.writeInsets( writer, "Insets", gr.getMargin() );
    EdgeLabelCodec.writeInsets( writer, "BorderInsets", gr.getPadding() );

    final Icon ci = gr.getClosedIcon();
    // The test uses != rather than equals, so a distinct icon instance that happens to equal the
    // default is still written. A null icon differs from a non-null default and is written with
    // hasIcon="false".
    if ( ci != defaultClosedIcon ) writeIcon( writer, "ClosedGroupIcon", ci, context );
    final Icon oi = gr.getOpenIcon();
    if ( oi != defaultOpenIcon ) writeIcon( writer, "OpenGroupIcon", oi, context );
  }

  private void writeIcon( XmlWriter writer, String elementName, Icon icon, WriteContext context ) {
    writer.startElement( elementName, "http://www.yworks.com/xml/graphml" );
    if ( icon == null ) {
      writer.writeBooleanAttribute( "hasIcon", false );
      if ( BugFixFlags.flag != 0 ) {
        EdgeLabelCodec.writeIconReference( writer, "href", icon, context );
      }
    } else {
      EdgeLabelCodec.writeIconReference( writer, "href", icon, context );
    }
    writer.endElement();
  }

  /**
   * Child elements are applied in document order, so a later element of the same kind overwrites
   * an earlier one. Non-element children and unknown names are skipped.
   */
  public void readNodeRealizer(NodeRealizer nr, Node node, ParseContext context) throws ParseException2 {
    final int flag = BugFixFlags.flag;
    StyleNode gr = (StyleNode) nr;
    // The realizer is set to locked before the superclass runs. A document whose State element has
    // no "closed" attribute, or has no State element at all, therefore reads back as locked.
    gr.setLocked( true );
    super.readNodeRealizer( gr, node, context );
    gr.setGroupDepthFillColorEnabled(true); //default value for colors 
    NodeList elements = node.getChildNodes();
    if ( elements != null) {
      for (int i = 0; i < elements.getLength(); i++) {
        Node element = elements.item(i);
        if (element.getNodeType() == Node.ELEMENT_NODE) {
          String elementName = element.getLocalName();
          if ("State".equals(elementName)) {
            final NamedNodeMap attrs = element.getAttributes();
            Node item = attrs.getNamedItem( "closed" );
            if ( item != null )
              gr.setLocked( parseBoolean( item ) );

            item = attrs.getNamedItem( "innerGraphDisplayEnabled" );
            if ( item != null ) {
              gr.setInnerGraphDisplayEnabled( parseBoolean( item ) );
            }
            item = attrs.getNamedItem( "groupDepthFillColorEnabled" );
           if ( item != null ) {
             gr.setGroupDepthFillColorEnabled( parseBoolean( item ) );
           }

            item = attrs.getNamedItem( "closedHeight" );
            if ( item != null ) {
              // A malformed number makes Double.parseDouble throw NumberFormatException. Nothing
              // here catches it, so the whole read stops.
              gr.setClosedHeight( Double.parseDouble( item.getNodeValue() ) );
            }
            item = attrs.getNamedItem( "closedWidth" );
            if ( item != null ) {
              gr.setClosedWidth( Double.parseDouble( item.getNodeValue() ) );
            }
          }
          if ("NodeBounds".equals(elementName)) {
            NamedNodeMap attrs = element.getAttributes();
            Node item = attrs.getNamedItem( "considerNodeLabelSize" );
            if (item != null) {
              gr.setConsiderNodeLabelSize(parseBoolean(item));
            }
          }
          if ("Insets".equals(elementName)) {
            gr.setMargin(EdgeLabelCodec.readInsets(element));
          }
          if ("BorderInsets".equals(elementName)) {
            gr.setPadding(EdgeLabelCodec.readInsets(element));
          }
          if ( "ClosedGroupIcon".equals(elementName) ) {
            gr.setClosedIcon(EdgeLabelCodec.readIcon( element, "href", context ));
          }
          if ( "OpenGroupIcon".equals(elementName) ) {
            gr.setOpenIcon(EdgeLabelCodec.readIcon( element, "href", context ));
          }
        }
        if (flag != 0)
          return;
      }
    }
  }

  /**
   * Boolean.valueOf gives true for "true" regardless of case and false for anything else,
   * including an empty value.
   */
  private static boolean parseBoolean( final Node attr ) {
    return Boolean.valueOf( attr.getNodeValue() ).booleanValue();
  }

}
