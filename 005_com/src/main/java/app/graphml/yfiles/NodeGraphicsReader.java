/*
 * Recognises GraphML data elements marked yfiles.type="nodegraphics" and turns their first element
 * child into an object through the creation context. The target class is loaded once by name and
 * cached. applyData and initialize are empty, and the reader is marked as not required.
 */
package app.graphml.yfiles;

import c.e.b.b.CreationContext;
import c.e.b.b.ElementReader;
import c.e.b.b.GraphMLParseException;
import c.e.b.b.ReaderKind;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NodeGraphicsReader extends ElementReader
{
  static Class nodeRealizerClass;

  public NodeGraphicsReader()
  {
    super(ReaderKind.GRAPHICS);
    setRequired(false);
  }

  /**
   * The attribute name is lowercased before comparing, so "YFILES.TYPE" matches. The value is
   * compared exactly, however, so "NodeGraphics" is rejected, as is a missing attribute.
   */
  public boolean isNodeGraphicsElement(Element element) {
    NamedNodeMap attributes = element.getAttributes();
    String type = null;

    for (int i = 0; i < attributes.getLength(); i++) {
      Node attribute = attributes.item(i);
      if ("yfiles.type".equals(attribute.getNodeName().toLowerCase())) {
        type = attribute.getNodeValue();
        break;
      }
    }

    if ((type == null) || (!"nodegraphics".equals(type)))
    {
      return false;
    }

    return true;
  }

  // deserializes the first element child of the data node
  protected Object readData(CreationContext context, Node node)
    throws GraphMLParseException
  {
    boolean flag = YGraphMLSupport.stopFlag;
    Node child = node.getFirstChild();

    while (child != null) {
      if (child.getNodeType() == 1) {
        // On first use the class is resolved by name and stored in the static field, so later
        // calls skip the lookup. Null is returned when the node has no element child.
        return context.deserialize(context, child, nodeRealizerClass == null ? (nodeRealizerClass = loadClass("c.f.by")) : nodeRealizerClass);
      }
      child = child.getNextSibling();
      if (flag) break;
    }
    return null;
  }

  protected void applyData(CreationContext context, Object data, Object element)
  {
  }

  public void initialize(CreationContext context)
  {
  }

  /**
   * A missing class is rethrown as NoClassDefFoundError, an unchecked error, so callers need no
   * throws clause.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
