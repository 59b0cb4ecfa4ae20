/*
 * A ParseException2 subtype whose three constructors pass nothing, a message, or a message and
 * cause straight to the superclass.
 */
package com.welneria.obf.graphml.input;

public class HandlerException extends ParseException2 {
  public HandlerException() {
    super( );
  }

  public HandlerException( String message ) {
    super( message );
  }

  public HandlerException( String message, Exception t ) {
    super( message, t );
  }
}
