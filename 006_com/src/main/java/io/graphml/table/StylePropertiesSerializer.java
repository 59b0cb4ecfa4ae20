/*
 * Writes a set of style properties as a StyleProperties element with Property children, and reads
 * such an element back into a map. Values that have a string converter are written as class and
 * value attributes; other values are serialized as nested content. Reading mirrors this: it
 * converts from the attributes when both are present and otherwise deserializes the first child
 * element. Class names may be rewritten by an object found through a lookup keyed on a class
 * loaded by name. The IGNORE_STYLE_ERRORS option turns read errors into warnings.
 */
package io.graphml.table;

import b.e.b.bs;
import b.e.b.input.DomUtil;
import b.e.b.input.ReadException;
import b.e.b.input.ReadHelper;
import b.e.b.output.WriteContext;
import b.e.b.output.WriteException;
import b.e.b.output.XmlWriter;
import graph.transform.Console2;
import graph.transform.Converter;
import graph.transform.DefaultConverters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class StylePropertiesSerializer {
    /**
     * Read option key: when set, a failure for a single property is logged as a warning instead of
     * raising a ReadException.
     */
    public static final String IGNORE_STYLE_ERRORS = "y.io.graphml.graph2d.StylePropertiesSupport.IGNORE_STYLE_PROPERTY_ERRORS";

    /**
     * Lookup key class, loaded by name on first use in either direction and reused afterwards.
     */
    static Class cachedSerializerClass;

    private StylePropertiesSerializer() {
    }

    /**
     * Every entry key must be a String, since each key is cast when it is written as the name
     * attribute.
     */
    static void writeStyleProperties(Set set, XmlWriter writer, WriteContext context) throws WriteException {
        int flag = NodeRealizerSerializer.flag;
        ArrayList arrayList = new ArrayList();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // The group state entry is never written, so a set holding only that entry produces no
            // output.
            if ("y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE".equals(entry.getKey())) {
                continue;
            }
            arrayList.add(entry);
            // A nonzero shared flag makes the method return right after collecting the first
            // entry, writing nothing.
            if (flag != 0) {
                return;
            }
            if (flag != 0) {
                break;
            }
        }
        // The outer element is opened only when at least one entry remains, so empty input writes
        // no empty StyleProperties element.
        if (arrayList.size() > 0) {
            writer.startElement("StyleProperties", "http://www.yworks.com/xml/graphml");
            Iterator propertyIterator = arrayList.iterator();
            while (true) {
                if (!propertyIterator.hasNext()) {
                    break;
                }
                writer.startElement("Property", "http://www.yworks.com/xml/graphml");
                Map.Entry entry2 = (Map.Entry) propertyIterator.next();
                writer.writeAttribute("name", (String) entry2.getKey());
                if (flag != 0) {
                    return;
                }
                // A null value leaves a Property element with only its name attribute.
                if (entry2.getValue() != null) {
                    Class<?> cls = entry2.getValue().getClass();
                    // The converter is chosen by the value's runtime class.
                    Converter converter = getConverter(cls);
                    if (converter != null) {
                        if (cachedSerializerClass == null) {
                            cachedSerializerClass = loadClass("b.e.b.bs");
                        }
                        bs mapper = (bs) context.lookup(cachedSerializerClass);
                        String name = cls.getName();
                        if (mapper != null) {
                            // When the lookup yields an object, its mapClassName result is written
                            // in place of the raw class name; the reader passes stored names
                            // through resolveClassName of the same lookup.
                            name = mapper.mapClassName(cls.getName(), context);
                        }
                        writer.writeAttribute("class", name);
                        writer.writeAttribute("value", converter.convertToString(entry2.getValue(), cls));
                        if (flag != 0) {
                            context.serialize(entry2.getValue());
                        }
                    } else {
                        // Without a converter, no class or value attribute is written, which sends
                        // the reader down its nested deserialization path.
                        context.serialize(entry2.getValue());
                    }
                }
                writer.endElement();
                if (flag != 0) {
                    break;
                }
            }
            writer.endElement();
        }
    }

    /**
     * A null result means the default registry has no string conversion for the class.
     */
    static Converter getConverter(Class cls) {
        return DefaultConverters.getInstance().findConverter(cls);
    }

    /**
     * Returns an empty map when the node has no children. When names repeat, the last Property
     * wins, because later puts overwrite earlier ones.
     */
    static Map readStyleProperties(Node node, ReadHelper helper) throws ReadException {
        Class cls;
        int flag = NodeRealizerSerializer.flag;
        HashMap hashMap = new HashMap();
        NodeList childNodes = node.getChildNodes();
        if (childNodes != null) {
            int i = 0;
            while (true) {
                if (i >= childNodes.getLength()) {
                    break;
                }
                Node item = childNodes.item(i);
                property: {
                    // Only element children with local name Property count; their namespace is not
                    // checked.
                    if (item.getNodeType() == 1 && "Property".equals(item.getLocalName())) {
                        NamedNodeMap attributes = item.getAttributes();
                        Node namedItem = attributes.getNamedItem("class");
                        String className = null;
                        if (namedItem != null) {
                            if (cachedSerializerClass == null) {
                                cachedSerializerClass = loadClass("b.e.b.bs");
                            }
                            bs mapper = (bs) helper.lookup(cachedSerializerClass);
                            className = namedItem.getNodeValue();
                            if (mapper != null) {
                                className = mapper.resolveClassName(className, helper);
                            }
                        }
                        Node namedItem2 = attributes.getNamedItem("name");
                        // A Property without a name attribute is skipped silently, even if it has
                        // class and value attributes.
                        if (namedItem2 != null) {
                            String propertyName = namedItem2.getNodeValue();
                            Node namedItem3 = attributes.getNamedItem("value");
                            String value = null;
                            if (namedItem3 != null) {
                                value = namedItem3.getNodeValue();
                            }
                            Object obj = null;
                            converted: {
                                // If either attribute is missing, the first child element is
                                // deserialized, and the attribute that is present goes unused.
                                if (className == null || value == null) {
                                    try {
                                        obj = helper.deserializeNested(helper, DomUtil.firstChildElement(item), null);
                                    } catch (ReadException e) {
                                        String message = new StringBuffer().append("Unable to deserialize ").append(propertyName).toString();
                                        // Under the ignore option, a failed deserialization or an
                                        // unknown class drops the property entirely, whereas a
                                        // missing converter below still stores the name with a
                                        // null value.
                                        if (ElementUtil.isReadOptionSet(helper, IGNORE_STYLE_ERRORS)) {
                                            Console2.warn((Object) new StringBuffer().append(message).append(", ignoring property").toString());
                                            if (flag == 0) {
                                                break property;
                                            }
                                        }
                                        throw new ReadException(message, e);
                                    }
                                } else {
                                    try {
                                        cls = Class.forName(className);
                                    } catch (ClassNotFoundException e2) {
                                        String message2 = new StringBuffer().append("Unable to create instance of class ").append(className).append(" for style property ").append(propertyName).toString();
                                        if (ElementUtil.isReadOptionSet(helper, IGNORE_STYLE_ERRORS)) {
                                            Console2.warn((Object) new StringBuffer().append(message2).append(", ignoring property").toString());
                                            if (flag == 0) {
                                                break property;
                                            }
                                        }
                                        throw new ReadException(message2, e2);
                                    }
                                    Converter converter = getConverter(cls);
                                    if (converter == null) {
                                        String message3 = new StringBuffer().append("No converter for string value of style property").append(propertyName).toString();
                                        if (ElementUtil.isReadOptionSet(helper, IGNORE_STYLE_ERRORS)) {
                                            Console2.warn((Object) new StringBuffer().append(message3).append(", ignoring property").toString());
                                            if (flag == 0) {
                                                break converted;
                                            }
                                        }
                                        throw new ReadException(message3);
                                    }
                                    obj = converter.convertFromString(value, cls);
                                }
                            }
                            // obj is still null here when a missing converter was ignored.
                            hashMap.put(propertyName, obj);
                        }
                    }
                }
                i++;
                // With a nonzero shared flag, only the first child node is examined.
                if (flag != 0) {
                    break;
                }
            }
        }
        return hashMap;
    }

    /**
     * A missing lookup key class surfaces as NoClassDefFoundError rather than as a ReadException.
     */
    static Class loadClass(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
