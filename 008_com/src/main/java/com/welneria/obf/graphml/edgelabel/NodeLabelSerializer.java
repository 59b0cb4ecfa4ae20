/*
 * Builds Label objects from GraphML NodeLabel elements. handle checks the element's name and
 * namespace, getOrCreateLabel reuses the label of the node realizer stored in the parse context or
 * makes a detached Label, and parseLabel fills in the attributes, the label model and the model
 * parameter. Model names are turned into position bytes through the shared LabelTables table, and
 * modelPosition keys through the static table built here. A "custom" model is resolved from
 * referenced LabelModel and ModelParameter children. The nested SmartLabelParser turns smart-model
 * elements into model objects and uses defaults for numbers that are missing or malformed.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.diagram.GenericNode;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.graph.diagram.Label;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.graph.diagram.SmartNodeLabelModel;
import com.welneria.obf.B.I.layout.GroupNodePainter;
import com.welneria.obf.B.I.layout.SizedBox;
import com.welneria.obf.B.I.layout.StyleNode;
import com.welneria.obf.graph.geom.LabelDP;
import com.welneria.obf.graph.io.gml.LabelTables;
import com.welneria.obf.graphml.input.DeserializationContext;
import com.welneria.obf.graphml.input.ElementHandler;
import com.welneria.obf.graphml.input.NodeUtil;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.labeling.placement.Style;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NodeLabelSerializer implements ElementHandler {
  /**
   * Maps modelPosition attribute strings to the byte codes passed to setLayoutMode. It is filled
   * once in the static block and shared by all instances. parseLabelModel ignores keys that are
   * not in the map.
   */
  static final Map modelPositions = new HashMap();
  /**
   * This is the same map object as LabelTables.modelNames, not a copy, so changes made there also
   * show up here.
   */
  static final Map modelNames = LabelTables.modelNames;

  static {
    modelPositions.put( "n", new Byte( (byte) 108 ) );
    modelPositions.put( "nw", new Byte( (byte) 104 ) );
    modelPositions.put( "ne", new Byte( (byte) 105 ) );
    modelPositions.put( "w", new Byte( (byte) 111 ) );
    modelPositions.put( "e", new Byte( (byte) 110 ) );
    modelPositions.put( "sw", new Byte( (byte) 107 ) );
    modelPositions.put( "s", new Byte( (byte) 109 ) );
    modelPositions.put( "se", new Byte( (byte) 106 ) );
    modelPositions.put( "c", new Byte( (byte) 100 ) );
    modelPositions.put( "t", new Byte( (byte) 102 ) );
    modelPositions.put( "tl", new Byte( (byte) 117 ) );
    modelPositions.put( "tr", new Byte( (byte) 118 ) );
    modelPositions.put( "r", new Byte( (byte) 116 ) );
    modelPositions.put( "l", new Byte( (byte) 115 ) );
    modelPositions.put( "bl", new Byte( (byte) 119 ) );
    modelPositions.put( "b", new Byte( (byte) 101 ) );
    modelPositions.put( "br", new Byte( (byte) 120 ) );
    modelPositions.put( "anywhere", new Byte( (byte) 114 ) );
    modelPositions.put( "dynamic", new Byte( (byte) 112 ) );
  }

  /**
   * The order matters: the generic attributes are read first, then the model, then the parameter.
   * parseLabelParameter depends on the layout mode that parseLabelModel may have just set.
   */
  protected void parseLabel( ParseContext context, Node element, Label l ) throws ParseException2 {
    EdgeLabelCodec.readLabelAttributes( element, l, context );

    parseLabelModel( context, element, l );
    parseLabelParameter( context, element, l );
    final NamedNodeMap attributes = element.getAttributes();
    final Node amount = attributes.getNamedItem( "borderDistance" );
    if ( amount != null ) {
      l.setFontSize( Double.parseDouble( amount.getNodeValue() ) );
    }
  }

  /**
   * Acts only when the label's layout mode is 4 and the label has an owning realizer. It looks up
   * a LabelDP by the owner's name and type and turns it into label data through the label's model.
   * If no LabelDP matches, the label is left unchanged.
   */
  private void parseLabelParameter( final ParseContext context, final Node element,
                                    final Label l ) {
    if ( l.getLayoutMode() == 4 ) {
      final NodeRealizer nr = l.getOwner();
      if ( nr != null ) {
        LabelDP m = EdgeLabelCodec.findLabel( element, nr.getName(), nr.getType() );
        if ( m != null ) {
          l.setUserDataHandler( l.getModel().createLabelData( m, nr ) );
        }
      }
    }
  }

  protected void parseLabelModel( ParseContext context, Node element, Label l ) throws ParseException2 {
    final NamedNodeMap attributes = element.getAttributes();
    Node child = attributes.getNamedItem( "modelName" );
    // Without a modelName attribute nothing about the model is read, and that includes
    // modelPosition.
    if ( child == null ) return;
    String modelName = child.getNodeValue();
    // Both child elements are optional, and each is resolved by reference through the parse
    // context. If the resolved model is not a Style, which includes a null result, the method
    // returns and leaves the model and data unchanged. The parameter may be null and is stored as
    // it is.
    if ( "custom".equals( modelName ) ) {
      final Node labelModelNode = NodeUtil.findChild(element, "LabelModel", "http://www.yworks.com/xml/graphml");
      Object labelModel = null;
      if (labelModelNode != null) {
        labelModel = context.resolveReference(NodeUtil.getReference(labelModelNode));
      }
      final Node paramNode = NodeUtil.findChild(element, "ModelParameter", "http://www.yworks.com/xml/graphml");
      Object param = null;
      if (paramNode != null) {
        param = context.resolveReference(NodeUtil.getReference(paramNode));
      }
      if ( !(labelModel instanceof Style) ) return;
      l.setModel( (Style) labelModel );
      l.setUserDataHandler( param );

      if(BugFixFlags.flag == 0) return;
    }
    // An unknown name gives null from the map, so no position is set. modelPosition is still read
    // afterwards.
    Object name = modelNames.get( modelName );
    if ( name instanceof Byte ) {
      l.setLayoutPosition( ( (Byte) name ).byteValue() );
    }
    child = attributes.getNamedItem( "modelPosition" );
    if ( child != null ) {
      // For example, modelPosition="nw" sets the layout mode to the byte stored under "nw". Keys
      // that are not in the map leave the mode unchanged.
      Object id = modelPositions.get( child.getNodeValue() );
      if ( id instanceof Byte ) {
        l.setLayoutMode( ( (Byte) id ).byteValue() );
      }
    }
  }

  /**
   * The realizer's label is reused only when the current object is a Node2, the graph is a
   * GraphView, and the context holds a NodeRealizer under BugFixFlags.CONTEXT_KEY. In every other
   * case a new Label is returned that is not attached to any realizer.
   */
  protected Label getOrCreateLabel( ParseContext context, Node element ) {
    final Object currentOb = context.getCurrentObject();
    final Graph graph = context.getGraph();
    if ( currentOb instanceof Node2 && graph instanceof GraphView) {
      final Object nr = context.getValue( BugFixFlags.CONTEXT_KEY);
      if ( nr instanceof NodeRealizer ) {
        NodeRealizer fr = ( (NodeRealizer) nr );
        Label l = fr.getLabel();
        // For a realizer that isSizeable accepts and that has no labels yet, the font size is set
        // to zero before parsing. The label is then set back on the realizer before it is
        // returned.
        if ( isSizeable( fr ) && fr.getLabelCount() == 0 ) {
          l.setFontSize( 0 );
        }
        fr.setLabel( l );
        return l;
      }
    }
    return new Label();
  }

  /**
   * A StyleNode always counts as sizeable. A SizedBox counts only if the factory's painter for its
   * configuration name is a GroupNodePainter. Every other realizer type returns false.
   */
  private boolean isSizeable( NodeRealizer fr ) {
    if ( fr instanceof StyleNode) return true;
    if ( fr instanceof SizedBox ) {
      SizedBox box = (SizedBox) fr;
      // sizeable if the configured painter is a group node painter
      return GenericNode.getFactory().getPainter( box.getConfigurationName(), GenericNode.Painter.class ) instanceof GroupNodePainter;
    }
    return false;
  }

  /**
   * A node that is not a NodeLabel element in the yWorks GraphML namespace leaves the context
   * result untouched.
   */
  public void handle( DeserializationContext context ) throws ParseException2 {
    final Node element = context.getNode();
    if ( element.getNodeType() == Node.ELEMENT_NODE &&
        "NodeLabel".equals( element.getLocalName() ) &&
        "http://www.yworks.com/xml/graphml".equals( element.getNamespaceURI() ) ) {
      Label label = getOrCreateLabel( context.getParseContext(), element );
      parseLabel( context.getParseContext(), element, label );
      context.setResult( label );
    }
  }

  /**
   * Handles SmartNodeLabelModel and SmartNodeLabelModelParameter elements in the yWorks GraphML
   * namespace. Any other node returns without setting a result.
   */
  public static class SmartLabelParser implements ElementHandler {

    public void handle( DeserializationContext context ) throws ParseException2 {
      final Node element = context.getNode();
      if ( element.getNodeType() != Node.ELEMENT_NODE || !"http://www.yworks.com/xml/graphml".equals( element.getNamespaceURI() ) )
        return;
      String name = element.getLocalName();
      if ( "SmartNodeLabelModel".equals( name ) ) {
        context.setResult( createSmartLabel( element, context.getParseContext() ) );
        if(BugFixFlags.flag == 0) return;
      }
      if ( "SmartNodeLabelModelParameter".equals( name ) ) {
        context.setResult( createSmartLabelParameter( element, context.getParseContext() ) );
      }
    }

    /**
     * nodeRatio holds nodeRatioX, nodeRatioY, labelRatioX and labelRatioY at indexes 0 to 3.
     * Missing or malformed values fall back to 0, except upY, which falls back to -1. An element
     * with no attributes therefore gives ratios of 0, offsets of 0 and the up vector (0, -1).
     */
    protected Object createSmartLabelParameter( final Node element,
                                                final ParseContext context ) {
      final NamedNodeMap attributes = element.getAttributes();
      Node x = attributes.getNamedItem( "nodeRatioX" );
      // A new double array starts at zero, so an absent ratio attribute already reads as 0 without
      // an else branch.
      double[] nodeRatio = new double[ 4 ];
      if ( x != null ) {
        try {
          nodeRatio[ 0 ] = Double.parseDouble( x.getNodeValue() );
        } catch ( NumberFormatException e ) {
          nodeRatio[ 0 ] = 0;
        }
      }
      x = attributes.getNamedItem( "nodeRatioY" );
      if ( x != null ) {
        try {
          nodeRatio[ 1 ] = Double.parseDouble( x.getNodeValue() );
        } catch ( NumberFormatException e ) {
          nodeRatio[ 1 ] = 0;
        }
      }
      x = attributes.getNamedItem( "labelRatioX" );
      if ( x != null ) {
        try {
          nodeRatio[ 2 ] = Double.parseDouble( x.getNodeValue() );
        } catch ( NumberFormatException e ) {
          nodeRatio[ 2 ] = 0;
        }
      }
      x = attributes.getNamedItem( "labelRatioY" );
      if ( x != null ) {
        try {
          nodeRatio[ 3 ] = Double.parseDouble( x.getNodeValue() );
        } catch ( NumberFormatException e ) {
          nodeRatio[ 3 ] = 0;
        }
      }
      Node nodeOffsetX = attributes.getNamedItem( "offsetX" );
      double offsetX = 0;
      if ( nodeOffsetX != null ) {
        try {
          offsetX = Double.parseDouble( nodeOffsetX.getNodeValue() );
        } catch ( NumberFormatException e ) {
          offsetX = 0;
        }
      }
      Node nodeOffsetY = attributes.getNamedItem( "offsetY" );
      double offsetY = 0;
      if ( nodeOffsetY != null ) {
        try {
          offsetY = Double.parseDouble( nodeOffsetY.getNodeValue() );
        } catch ( NumberFormatException e ) {
          offsetY = 0;
        }
      }
      Node nodeUpX = attributes.getNamedItem( "upX" );
      double upX = 0;
      if ( nodeUpX != null ) {
        try {
          upX = Double.parseDouble( nodeUpX.getNodeValue() );
        } catch ( NumberFormatException e ) {
          upX = 0;
        }
      }
      Node nodeUpY = attributes.getNamedItem( "upY" );
      // Unlike the other values, upY defaults to -1 both when it is absent and when it cannot be
      // parsed.
      double upY = -1;
      if ( nodeUpY != null ) {
        try {
          upY = Double.parseDouble( nodeUpY.getNodeValue() );
        } catch ( NumberFormatException e ) {
          upY = -1;
        }
      }

      return new SmartNodeLabelModel.Parameter( nodeRatio[ 0 ], nodeRatio[ 1 ], nodeRatio[ 2 ], nodeRatio[ 3 ],
                            offsetX, offsetY, upX, upY );
    }

    /**
     * A missing or unparseable distance gives a model with distance 0. For example, distance="abc"
     * gives 0 and distance="5" gives 5.0.
     */
    protected Object createSmartLabel( final Node element, final ParseContext context ) {
      final NamedNodeMap attributes = element.getAttributes();
      Node attribute = attributes.getNamedItem( "distance" );
      double distance = 0;
      if ( attribute != null ) {
        try {
          distance = Double.parseDouble( attribute.getNodeValue() );
        } catch ( NumberFormatException e ) {
          distance = 0;
        }
      }
      return new SmartNodeLabelModel( distance );
    }

  }

}
