package com.welneria.obf.graphml.edgelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.welneria.obf.B.H.B.F;
import com.welneria.obf.B.H.B.input.NodeUtil;
import com.welneria.obf.B.H.B.input.ParseContext;
import com.welneria.obf.B.H.B.input.ParseException;
import com.welneria.obf.B.H.B.output.WriteContext;
import com.welneria.obf.B.H.B.output.WriteException;
import com.welneria.obf.B.H.B.output.XmlWriter;
import com.welneria.obf.B.util.Logger;
import com.welneria.obf.B.util.Serializer;
import com.welneria.obf.B.util.SerializerFactory;

/**
 * Internal helper class that handles serialization of graph element style
 * properties.
 * 
 */
class StylePropertiesSupport {

  // if set to true during parsing, parse errors that arise due to unknown or
  // incompatible style properties are ignored.
  public static final String IGNORE_ERRORS_KEY = "y.io.graphml.graph2d.StylePropertiesSupport.IGNORE_STYLE_PROPERTY_ERRORS";

  static Class styleConverterRegistryClass;

  private StylePropertiesSupport() {
  }

  /**
   * Writes style properties.
   */
  static void writeStyleProperties(Set entries, XmlWriter w, WriteContext context) throws WriteException {
    // The group state style entry is not written.
    final int flag=CodecFlags.FLAG;
    // Entries are collected first so the StyleProperties wrapper is emitted only when at least one
    // entry survives the filter.
    ArrayList iterateEntries = new ArrayList();
    for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      // The group state key is skipped, so an entry set holding only that key writes nothing at
      // all.
      if (!"y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE".equals(entry.getKey())) {
        iterateEntries.add(entry);
        if(flag != 0)
          return;
        if(flag != 0) {
          break;
        }
      }
    }

    // An empty or fully filtered set produces no StyleProperties element.
    if (iterateEntries.size() > 0) {
      w.startElement("StyleProperties", "http://www.yworks.com/xml/graphml");
      for (Iterator iterator = iterateEntries.iterator(); iterator.hasNext();) {

        w.startElement("Property", "http://www.yworks.com/xml/graphml");
        Map.Entry e = (Map.Entry)iterator.next();
        // Keys are cast to String, so a non-String key throws ClassCastException after the
        // Property element is already open.
        w.writeAttribute("name", (String)e.getKey());
        if(flag != 0)
          return;
        // write value
        if (e.getValue() != null) {

          Class valueClass = e.getValue().getClass();
          Serializer converter = findConverter(valueClass);

          if (converter != null) {

            // writing class attribute:
            //
            // if class name encoder is defined, use it to
            // encode the class name
            F classRegistry = (F)context.lookup(styleConverterRegistryClass == null ? styleConverterRegistryClass=classForName("com.welneria.obf.B.H.B.F")
							: styleConverterRegistryClass);
            w.writeAttribute("class", classRegistry != null ? classRegistry.encodeClassName(valueClass.getName(),
                context) : valueClass.getName());

            // writing value attribute
            w.writeAttribute("value", converter.serialize(e.getValue(), valueClass));
            if(flag != 0)
              context.registerValue(e.getValue());

          } else {
            // converter not found -> register the value with the context
            context.registerValue(e.getValue());
          }
        }
        // Closes the Property element in every branch, keeping start and end calls balanced.
        w.endElement();
        if(flag != 0)
          break;
      }
      w.endElement();
    }
  }

  /**
   * Calls {@link SerializerFactory#getSerializer(Class)} for the specified
   * class <code>clazz</code>.
   * 
   * @return The appropriate converter or <code>null</code> if a suitable
   *         converter could not be found.
   */
  static Serializer findConverter(Class clazz) {
    return SerializerFactory.getInstance().getSerializer(clazz);
  }


  /**
   * Reads style properties.
   */
  static Map readStyleProperties(Node n, ParseContext context) throws ParseException {
    // Unknown or incompatible properties either throw ParseException or, when the ignore option is
    // enabled in the context, are logged and skipped.
    final int flag=CodecFlags.FLAG;
    HashMap propertyMap = new HashMap();
    Node child;
    NodeList nl = n.getChildNodes();
    for (int i = 0; nl != null && i < nl.getLength(); ++i) {
      child = nl.item(i);

      // Text and comment children are ignored; only Property elements are read.
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        String childName = child.getLocalName();
        if ("Property".equals(childName)) {
          // get the (converted) value if possible
          String propertyName;
          NamedNodeMap attributes = child.getAttributes();
          // get the class for this property
          Node classAttrNode = attributes.getNamedItem("class");
          String clazz = null;
          if (classAttrNode != null) {
            // check for class name decoder
            F classRegistry = (F)context.lookup(styleConverterRegistryClass == null ? styleConverterRegistryClass=classForName("com.welneria.obf.B.H.B.F")
									: styleConverterRegistryClass);

            clazz = classRegistry != null ? classRegistry.decodeClassName(classAttrNode.getNodeValue(), context)
                : classAttrNode.getNodeValue();
          }
          // get the name for this property, is mandatory
          Node propertyNameNode = attributes.getNamedItem("name");
          // A Property without a name attribute is silently dropped.
          if (propertyNameNode != null) {
            propertyName = propertyNameNode.getNodeValue();

            // get the value node for converter, may be not present
            Node propertyValueNode = attributes.getNamedItem("value");
            String xmlValue = null;
            if (propertyValueNode != null) {
              xmlValue = propertyValueNode.getNodeValue();
            }

            Object value = null;
            // Only when both class and value attributes exist is the string converter path used;
            // otherwise the child is read as a nested value.
            if (clazz != null && xmlValue != null) {

              // has to be converted using a DataConverter
              // -> try to instantiate class by name
              Class type = null;
              try {
                // try to obtain the class without running its static initializers
                type = Class.forName(clazz, false, StylePropertiesSupport.class.getClassLoader());
              } catch (ClassNotFoundException ee) {
                String message = "Unable to create instance of class " + clazz + " for style property " + propertyName;
                // With the ignore option, the missing class skips this property entirely, leaving
                // no map entry.
                if (ContextOptions.isEnabled(context, IGNORE_ERRORS_KEY)) {
                  Logger.warn(message + ", ignoring property");
                  if(flag == 0)
                    continue;
                } 
                throw new ParseException(message, ee);
              }

              // -> use convert to instantiate a property value
              Serializer converter = findConverter(type);
              if (converter != null) {
                value = converter.deserialize(xmlValue, type);
              } else {
                String message = "No converter for string value of style property" + propertyName;
                ignore: {
                  // Unlike a missing class, a missing converter with the ignore option still
                  // stores the name with a null value.
                  if (ContextOptions.isEnabled(context, IGNORE_ERRORS_KEY)) {
                    Logger.warn(message + ", ignoring property");
                    // the property is stored with a null value
                    if(flag == 0)
                      break ignore;
                  } 
                  throw new ParseException(message);
                }
              }

            } else {
              // class information could not be parsed, try alternative
              // encoding
              try {
                // The unwrapped Property element is decoded through the context, mirroring values
                // registered during writing.
                value = context.readValue(context, NodeUtil.unwrap(child), null);
              } catch (ParseException ee) {
                String message = "Unable to deserialize " + propertyName;
                if (ContextOptions.isEnabled(context, IGNORE_ERRORS_KEY)) {
                  Logger.warn(message + ", ignoring property");
                  if(flag == 0)
                    continue;
                }
                throw new ParseException(message, ee);
              }
            }
            // store the converted value into style property map
            propertyMap.put(propertyName, value);
          }
        }
      }
      if(flag != 0)
        return propertyMap;
  }
    // Returns an empty map when there are no children or no valid Property elements.
    return propertyMap;
  }



// Resolves the cached class reference by name.
static Class classForName(String string){
try{
    return Class.forName(string);
}catch(ClassNotFoundException e){
    throw new NoClassDefFoundError(e.getMessage());
}
}



}
