package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graphml.input.ElementHandler;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;

import org.w3c.dom.Node;

/**
 * Interface definition for objects that assist in parsing a graphml document.
 */
public interface AttributeAccessor {

  /**
   * Called to transform a String into a typed value.
   * @param data the string value to be parsed
   * @param handler a helper object that may be used to parse string values of
   * other data types
   * @param targetType the value of data must be converted to this type
   * @param context the parse context
   * @return the object that was parsed from the string.
   * @throws ParseException2 if the data cannot be parsed for any reason
   */
  Object readValue(String data, ElementHandler handler, Class targetType, ParseContext context) throws ParseException2;

  /**
   * Called to write a data type as string value.
   * @param value the value to be stored
   * @param defNode the node that will be augmented with the actual data
   */
  void writeValue(String value, Node defNode);

}
