/*
 * Choices in the range operator combo, each displayed through its label; only BETWEEN uses the
 * second editor.
 */
package com.zendeno.frontend.filters2;

enum RangeOperator
{
  EQUALS( "equals" ),
  GREATER_THAN_OR_EQUAL( "\u2265" ),
  LESS_THAN_OR_EQUAL( "\u2264" ),
  BETWEEN( "between" );

  private String label;

  RangeOperator( String label )
  {
    this.label = label;
  }

  @Override
  public String toString()
  {
    return this.label;
  }
}
