/*
 * Defines the two columns of the filter table; each constant carries its ColumnSpec, from which
 * the grid framework takes the header text, renderer or editor context, width and depth, and
 * toString returns that header text.
 */
package com.zendeno.frontend.classchooser;

import com.welneria.framework.gui.grid.editing.ColumnSpec;
import com.welneria.framework.gui.grid.editing.ColumnSpecSource;

public enum FilterColumn implements ColumnSpecSource {
  TYPE( new ColumnSpec().setName( "Type" ).setEditorClass( TypeCellRenderer.class ).setWidth( 100 ).setDepth( 100 ) ),
  /**
   * NAME cells use the editor that FilterPanel's static block registers under
   * ClassPathChooser.EDITOR_CONTEXT; group rows replace this context in FilterGroupNode.
   */
  NAME( new ColumnSpec().setName( "Class or Package" ).setValueClass( String.class ).setEditorContext( ClassPathChooser.EDITOR_CONTEXT ).setWidth( 400 ).setDepth( 100 ) );

  private ColumnSpec definition;

  private FilterColumn( ColumnSpec definition ) {
    this.definition = definition;
  }

  @Override
  public ColumnSpec getColumnSpec() {
    return definition;
  }

  @Override
  public String toString() {
    return definition.getName();
  }
}
