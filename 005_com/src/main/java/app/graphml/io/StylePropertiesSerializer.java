package app.graphml.io;

import graphml.io.NameResolver;
import app.io.graphml.input.CreationContext;
import app.io.graphml.input.GraphMLParseException;
import app.io.graphml.input.ReaderContexts;
import app.io.graphml.output.GraphMLWriteException;
import app.io.graphml.output.GraphMLWriter;
import app.io.graphml.output.WriteContext;
import app.util.Converter;
import app.util.Logger2;
import app.util.SerializerRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes style properties as <code>Property</code> elements.
 */
class StylePropertiesSerializer {

  private StylePropertiesSerializer() {
    // not meant to be instantiated
  }

  /**
   * Key for a context property that indicates whether errors during style property import should be handled leniently or not.
   */
  public static final String IGNORE_ERRORS_KEY =
          "y.io.graphml.graph2d.StylePropertiesSupport.IGNORE_STYLE_PROPERTY_ERRORS";

  /**
   * Write out the given style properties as <code>Property</code> elements.
   *
   * @param properties the style properties to write out
   * @param writer     the GraphML writer
   * @param context    Context that is used for the serialization
   * @throws GraphMLWriteException if a problem occurred while writing the style properties
   */
  static void writeProperties(final Set properties, final GraphMLWriter writer, final WriteContext context)
          throws GraphMLWriteException {
    // Entries are copied into a list first so the wrapper element can be left out entirely when
    // nothing but the group state entry remains.
    List list = new ArrayList();
    for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
      Map.Entry property = (Map.Entry) iterator.next();
      // skip the group state style property
      if (!"y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE".equals(property.getKey())) {
        list.add(property);
      }
    }

    // An empty set, or one holding only the group state entry, writes nothing at all, not even an
    // empty StyleProperties element.
    boolean hasProperties = list.size() > 0;
    //write out the <StyleProperties> element only if necessary
    if (hasProperties) {
      writer.writeStartElement("StyleProperties", "http://www.yworks.com/xml/graphml");
      for (Iterator it = list.iterator(); it.hasNext();) {
        Map.Entry property = (Map.Entry) it.next();
        writer.writeStartElement("Property", "http://www.yworks.com/xml/graphml");
        writer.writeAttribute("name", (String) property.getKey());
        // A null value still yields a Property element, but one carrying only the name attribute,
        // with no class or value.
        if (property.getValue() != null) {
          Class type = property.getValue().getClass();
          Converter cv = converterFor(type);
          // Values with a registered converter go inline as class and value attributes, and
          // readProperties takes the same branch when both are present. Values without a converter
          // are written as nested content through the context.
          if (cv != null) {
            // write out a class name hint to the property
            NameResolver aliaser =
                    (NameResolver) context.lookup(stylePropertiesClass == null
                            ? (stylePropertiesClass = StylePropertiesSerializer.loadClass("c.e.b.aw"))
                            : stylePropertiesClass);
            // Without a resolver in the context, the fully qualified class name is written
            // unchanged.
            String className = aliaser != null ? aliaser.resolveName(type.getName(), context) : type.getName();

            writer.writeAttribute("class", className);
            writer.writeAttribute("value", cv.convertToString(property.getValue(), type));
          } else {
            // no converter, hand the value over to the context
            context.serialize(property.getValue());
          }
        }
        writer.writeEndElement(); //Property
      }
      writer.writeEndElement(); //StyleProperties
    }
  }

  /**
   * Resolver lookup key, loaded on first use and cached. Both read and write fill it without
   * synchronization, so concurrent first calls may each load it, which yields the same class.
   */
  static Class stylePropertiesClass;

  /**
   * Returns the {@link Converter} capable of serializing/deserializing instances of type <code>type</code>.
   *
   * @param type the type for which to find a Converter
   * @return the Converter for the given type or <code>null</code> if none can be found.
   */
  static Converter converterFor(Class type) {
    return SerializerRegistry.getInstance().getConverter(type);
  }


  /**
   * Reads a set of style properties from a DOM node.
   *
   * @param node     a DOM node that contains <code>Property</code> elements
   * @param creationContext the current context
   * @return a map containing name/value pairs for styles properties
   * @throws GraphMLParseException
   *             if some parsing error occurs.
   */
  static Map readProperties(final Node node, final CreationContext creationContext) throws GraphMLParseException {
    // Properties are keyed by name, so a later Property with a repeated name replaces an earlier
    // one.
    Map result = new HashMap();
    NodeList list = node.getChildNodes();
    // Text, comment and non-Property child elements are skipped without error.
    if (list != null) {
      for (int i = 0; i < list.getLength(); ++i) {
        Node n = list.item(i);

        if (n.getNodeType() == Node.ELEMENT_NODE) {
          if ("Property".equals(n.getLocalName())) {
            //read class hint
            NamedNodeMap attrs = n.getAttributes();
            Node clsNode = attrs.getNamedItem("class");
            String clsName = null;
            if (clsNode != null) {
              // find class name and load class
              NameResolver aliaser =
                      (NameResolver) creationContext.lookup(stylePropertiesClass == null
                              ? (stylePropertiesClass = StylePropertiesSerializer.loadClass("c.e.b.aw"))
                              : stylePropertiesClass);
              clsName = aliaser != null ? aliaser.resolveName(clsNode.getNodeValue(), creationContext) : clsNode.getNodeValue();
            }

            Node nameNode = attrs.getNamedItem("name");
            String name, value;
            // A Property without a name attribute is dropped silently, even if it has a class or
            // value.
            if (nameNode != null) {
              name = nameNode.getNodeValue();
              Node valueNode = attrs.getNamedItem("value");
              value = valueNode != null ? valueNode.getNodeValue() : null;
              Object property = null;
              // A class hint without a value, or a value without a class hint, falls through to
              // context deserialization below.
              if (clsName != null && value != null) {
                // we have a class and a string value - just make sure we find a
                // matching converter
                Class propClass = null;
                try {
                  propClass = Class.forName(clsName);
                } catch (ClassNotFoundException e) {
                  String message = "Unable to create instance of class " + clsName +
                          " for style property " + name;
                  if (ContextProperties.isEnabled(creationContext, IGNORE_ERRORS_KEY)) {
                    Logger2.log((Object) (message + ", ignoring property"));
                    // With lenient handling on, only this property is skipped, and reading
                    // continues with the next child.
                    continue;
                  } else {
                    throw new GraphMLParseException(message, e);
                  }
                }
                Converter cv = converterFor(propClass);
                if (cv != null) {
                  property = cv.convertFromString(value, propClass);
                } else {
                  String message = "No converter for string value of style property" + name;
                  // Unlike the other two lenient branches, this one does not continue, so the name
                  // is still stored, with a null value.
                  if (ContextProperties.isEnabled(creationContext, IGNORE_ERRORS_KEY)) {
                    // the property is still stored, with a null value
                    Logger2.log((Object) (message + ", ignoring property"));
                  } else {
                    throw new GraphMLParseException(message);
                  }
                }
              } else {
                // no class hint or no value, deserialize the element through the context
                try {
                  property = creationContext.deserialize(creationContext, ReaderContexts.forNode(n), null);
                } catch (GraphMLParseException e) {
                  String message = "Unable to deserialize " + name;
                  if (ContextProperties.isEnabled(creationContext, IGNORE_ERRORS_KEY)) {
                    Logger2.log((Object) (message + ", ignoring property"));
                    continue;
                  } else {
                    throw new GraphMLParseException(message, e);
                  }
                }
              }
              // A null value may be stored here, for example when context deserialization returns
              // null.
              result.put(name, property);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Turns a missing class into an Error, so callers need no checked exception handling.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
