package app.graphml.io;

import app.io.graphml.input.CreationContext;
import app.io.graphml.input.ElementContext;
import app.io.graphml.input.ElementHandler;
import app.io.graphml.input.GraphMLParseException;
import app.io.graphml.output.GraphMLWriteException;
import app.io.graphml.output.GraphMLWriter;
import app.io.graphml.output.ValueSerializer;
import app.io.graphml.output.WriteContext;

import org.w3c.dom.Node;

/**
 * Provides serializers for strings and primitive wrappers.
 */
class PrimitiveSerializers {
  private PrimitiveSerializers() {
    // not meant to be instantiated
  }


  /*
   * Base serializer for primitive values, written as elements named after the primitive type.
   */
  private static abstract class PrimitiveSerializer extends ValueSerializer
          implements ElementHandler {

    /**
     * Reading matches both this namespace and the local name, so an element with the right name in
     * another namespace is ignored.
     */
    private static final String PRIMITIVES_NAMESPACE = "http://www.yworks.com/xml/yfiles-common/markup/primitives/2.0";

    /**
     * The primitive type name.
     */
    private final String elementName;

    PrimitiveSerializer(String elementName) {
      this.elementName = elementName;
    }

    /**
     * Serializes a primitive type.
     *
     * @param value   the object
     * @param out     the writer
     * @param context the serialization context
     * @throws GraphMLWriteException if a problem occurred while writing the serialized value.
     */
    public void write(final Object value, final GraphMLWriter out, final WriteContext context)
            throws GraphMLWriteException {
      out.writeStartElement(elementName, PRIMITIVES_NAMESPACE);
      out.writeText(formatValue(value));
      out.writeEndElement();
    }

    /**
     * Returns a string representation for the given primitive value, suitable
     * for serialization.
     *
     * @param value the value to format
     * @return a string representation of the value
     */
    abstract String formatValue(Object value);

    /**
     * Deserializes a primitive type.
     *
     * @param context the context of the type element to deserialize
     * @throws GraphMLParseException
     *                               if a parse error occurred
     */
    public void readFrom(final ElementContext context) throws GraphMLParseException {
      if (isMatchingElement(context)) {
        context.setResult(parseElement(context.getCurrentNode(), context.getCreationContext()));
      }
    }

    /**
     * Creates the deserialized value for a type element.
     *
     * @param elementName  the name of the element
     * @param elementValue the value found inside the element
     * @return the deserialized value
     * @throws GraphMLParseException
     *                               if a parse error occurred
     */
    abstract Object parseValue(String elementName, String elementValue)
            throws GraphMLParseException;

    /**
     * Parses an element representing a primitive type.
     *
     * @param node   the DOM node to parse
     * @param creationContext the context of the reading process
     * @return the deserialized node
     * @throws GraphMLParseException
     *          if the element does not contain only a text node
     */
    Object parseElement(Node node, CreationContext creationContext) throws GraphMLParseException {
      // Accepts exactly one text node, with comments allowed around it. Empty content, a second
      // text node, or any child element is rejected. A DOM split into several adjacent text nodes,
      // for example by CDATA sections, is also rejected.
      Node text = null;
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
        final short type = n.getNodeType();
        if (type == Node.TEXT_NODE) {
          if (text != null) {
            throw new GraphMLParseException("Invalid content for " + node.getNodeName() + ".");
          }
          text = n;
        } else if (type != Node.COMMENT_NODE) {
          throw new GraphMLParseException("Invalid content for " + node.getNodeName() + ".");
        }
      }
      if (text == null) {
        throw new GraphMLParseException("Invalid content for " + node.getNodeName() + ".");
      }
      // Passes the qualified node name, so error messages from parseValue include any prefix.
      return parseValue(node.getNodeName(), text.getNodeValue());
    }

    /**
     * Checks whether the current element of the context is named {@link #elementName}
     * and lies in the primitives namespace.
     *
     * @param context the context describing the element to be read
     * @return <code>true</code> if the current element is named as
     *         expected, <code>false</code> otherwise
     */
    boolean isMatchingElement(ElementContext context) {
      Node node = context.getCurrentNode();
      return node != null &&
              node.getNodeType() == Node.ELEMENT_NODE &&
              elementName.equals(node.getLocalName()) &&
              PRIMITIVES_NAMESPACE.equals(node.getNamespaceURI());
    }
  }

  /**
   * Generic handler for the numeric wrapper types.
   *
   * @param <N> the wrapped type
   */
  private abstract static class NumberSerializer<N extends Number> extends PrimitiveSerializer {
    private final Class valueClass;
    private final String zeroText;

    /**
     * @param valueClass the serialized value type
     * @param elementName tag representing this value
     * @param integer true for integer serializers
     */
    NumberSerializer(Class valueClass, String elementName, boolean integer) {
      super(elementName);
      this.valueClass = valueClass;
      // A null number is written as zero so that it can be read back. For example, a null Integer
      // writes "0" and a null Double writes "0.0".
      zeroText = integer ? "0" : "0.0";
    }

    /**
     * @return class serialized by this serializer
     */
    protected Class getValueClass(WriteContext context) {
      return valueClass;
    }

    String formatValue(Object value) {
      return value == null ? zeroText : value.toString();
    }

    Object parseValue(String elementName, String elementValue) throws GraphMLParseException {
      try {
        // Parsing uses the wrapper's String constructor, which does not trim. Whitespace around
        // the number, such as from pretty-printed XML, raises NumberFormatException, which is
        // rethrown as a parse error.
        return parseNumber(elementValue);
      } catch (NumberFormatException e) {
        throw new GraphMLParseException(
                "Invalid content for " + elementName + ": " + elementValue);
      }
    }

    /**
     * Converts a string representing a number to a numeric wrapper object
     *
     * @param str the string representing a valid value for N
     * @return a wrapper for N containing the value represented by str
     * @throws NumberFormatException if str cannot be parsed by N
     */
    abstract N parseNumber(String str) throws NumberFormatException;
  }

  /**
   * Handler for byte wrapper objects.
   */
  final static class ByteSerializer extends NumberSerializer<Byte> {
    ByteSerializer() {
      // The class is looked up on first construction and cached in a shared static field. This is
      // not synchronized, but a repeated lookup yields the same class.
      super(byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass, "SByte", true);
    }

    Byte parseNumber(String str) throws NumberFormatException {
      return new Byte(str);
    }
  }

  /**
   * Handler for short wrapper objects.
   */
  final static class ShortSerializer extends NumberSerializer<Short> {
    ShortSerializer() {
      super(shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass, "Int16", true);
    }

    Short parseNumber(String str) throws NumberFormatException {
      return new Short(str);
    }
  }

  /**
   * Handler for integer wrapper objects.
   */
  final static class IntegerSerializer extends NumberSerializer<Integer> {
    IntegerSerializer() {
      super(integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass, "Int32", true);
    }

    Integer parseNumber(String str) throws NumberFormatException {
      return new Integer(str);
    }
  }

  /**
   * Handler for long wrapper objects.
   */
  final static class LongSerializer extends NumberSerializer<Long> {
    LongSerializer() {
      super(longClass == null ? (longClass = classForName("java.lang.Long")) : longClass, "Int64", true);
    }

    Long parseNumber(String str) throws NumberFormatException {
      return new Long(str);
    }
  }

  /**
   * Handler for float wrapper objects.
   */
  final static class FloatSerializer extends NumberSerializer<Float> {
    FloatSerializer() {
      super(floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass, "Single", false);
    }

    Float parseNumber(String str) throws NumberFormatException {
      return new Float(str);
    }
  }

  /**
   * Handler for double wrapper objects.
   */
  final static class DoubleSerializer extends NumberSerializer<Double> {
    DoubleSerializer() {
      super(doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass, "Double", false);
    }

    Double parseNumber(String str) throws NumberFormatException {
      return new Double(str);
    }
  }

  /**
   * Handler for boolean wrapper objects.
   */
  final static class BooleanSerializer extends PrimitiveSerializer {
    BooleanSerializer() {
      super("Boolean");
    }

    /**
     * @return class of the object which is serialized by this serializer
     */
    protected Class getValueClass(WriteContext context) {
      return booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass;
    }

    String formatValue(Object value) {
      // Anything other than Boolean.TRUE, including null, is written as "false".
      return Boolean.TRUE.equals(value) ? "true" : "false";
    }

    Object parseValue(String s, String s1) throws GraphMLParseException {
      // Only the exact text "true" reads as true. "TRUE", " true" and any other text read as false
      // and never raise an error.
      return "true".equals(s1) ? Boolean.TRUE : Boolean.FALSE;
    }
  }

  /**
   * Handler for string objects.
   */
  final static class StringSerializer extends PrimitiveSerializer {
    StringSerializer() {
      super("String");
    }

    String formatValue(Object value) {
      // A null string is written as an empty element. parseElement then finds no text node and
      // rejects it, so null strings do not round-trip.
      return value == null ? "" : (String) value;
    }

    /**
     * @return class of the object which is serialized by this serializer
     */
    protected Class getValueClass(WriteContext context) {
      return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
    }

    Object parseValue(String s, String s1) throws GraphMLParseException {
      // Returned verbatim, with surrounding whitespace kept.
      return s1;
    }
  }

  static Class booleanClass;
  static Class byteClass;
  static Class shortClass;
  static Class integerClass;
  static Class longClass;
  static Class floatClass;
  static Class doubleClass;
  static Class stringClass;

  /**
   * Turns a missing class into an Error, so the serializer constructors declare no checked
   * exceptions.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
