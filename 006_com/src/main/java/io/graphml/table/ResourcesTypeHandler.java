/*
 * Recognizes the data key that marks the Resources section. During reading, it registers each
 * Resource element of that section by id with the cg value parser, which parses the content later,
 * on demand.
 */
package io.graphml.table;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@link b.e.b.input.InputHandler} that handles
 * the Resources sections of graphml files.
 *
 */
class ResourcesTypeHandler implements b.e.b.input.InputHandler {

  public static final String USE_EMBEDDED_RESOURCES = "useEmbeddedResources";

  /**
   * @see b.e.b.input.InputHandler#isResourcesElement(org.w3c.dom.Element)
   */
  public boolean isResourcesElement( final Element elementNode ) {
    final NamedNodeMap attributes = elementNode.getAttributes();
    String type = null;

    // check whether we have an yfiles.type attribute set; the last one found wins
    for ( int i = 0; i < attributes.getLength(); i++ ) {
      final Node attr = attributes.item( i );
      // Only the attribute name is lowercased, so YFILES.TYPE matches, while the value must be
      // exactly resources.
      if ( "yfiles.type".equals( attr.getNodeName().toLowerCase() ) ) {
        type = attr.getNodeValue();
      }
    }
    if ( type != null && "resources".equals( type ) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @see b.e.b.input.InputHandler#getPrecedence()
   */
  public b.e.b.input.InputPrecedence getPrecedence() {
    return b.e.b.input.InputPrecedence.RESOURCES;
  }

  /*
   *  Reads all resources of graphML file and put them to resource map
   * @see b.e.b.input.InputHandler#readResources(b.e.b.input.ReadHelper, org.w3c.dom.Node)
   */
  public void readResources( final b.e.b.input.ReadHelper readHelper, final Node elementNode ) {
    // The cg class is loaded once through ChangeListener2.loadClass and cached in a static field.
    // Without a registered cg, nothing is read.
    final cg valueParser = (cg)readHelper.lookup(
        ( ChangeListener2.valueParserClass == null ? ( ChangeListener2.valueParserClass = ChangeListener2.loadClass( "b.e.b.a.cg" ) ) : ChangeListener2.valueParserClass ) );
    if ( valueParser != null ) {
      Node resourcesNode = null;
      // Only direct children of elementNode are searched, and the first Resources element in the
      // graphml namespace is used. getLocalName is null for nodes created without namespace
      // support, so such nodes never match.
      for ( int i = 0; i < elementNode.getChildNodes().getLength(); i++ ) {
        final Node curNode = elementNode.getChildNodes().item( i );
        if ( curNode.getNodeType() == Node.ELEMENT_NODE ) {
          if ( "Resources".equals( curNode.getLocalName() ) &&
              "http://www.yworks.com/xml/graphml".equals( curNode.getNamespaceURI() ) ) {
            resourcesNode = curNode;
            break;
          }
        }
      }
      if ( resourcesNode != null ) {
        final NodeList resources = resourcesNode.getChildNodes();
        for ( int i = 0; i < resources.getLength(); i++ ) {
          final Node curResource = resources.item( i );
          if ( curResource.getNodeType() == Node.ELEMENT_NODE ) {
            if ( "Resource".equals( curResource.getLocalName() ) &&
                "http://www.yworks.com/xml/graphml".equals( curResource.getNamespaceURI() ) ) {
              // Each Resource element needs an id attribute. Only the node is stored here, and a
              // repeated id replaces the earlier one.
              valueParser.writeValue( curResource.getAttributes().getNamedItem( "id" ).getNodeValue(), curResource );
            }
          }
        }
      }
    }
  }

  /**
   * @see b.e.b.input.InputHandler#afterRead(b.e.b.input.ReadHelper)
   */
  public void afterRead( final b.e.b.input.ReadHelper readHelper ) {
  }

}
