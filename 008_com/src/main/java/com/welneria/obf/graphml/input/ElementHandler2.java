package com.welneria.obf.graphml.input;

import com.welneria.obf.graph.io.graphml.DataType;

import org.w3c.dom.Node;

public interface ElementHandler2 {

  /**
   * Parse the given <code>element</code> with the given
   * <code>parseContext</code>
   */
  public void parse( ParseContext parseContext, Node element ) throws ParseException2;

  /**
   * Write the current object.
   */
  public void write( ParseContext parseContext ) throws ParseException2;

  /**
   * The DataType this handler deals with when it parses and writes.
   */
  public DataType getDataType();

}
