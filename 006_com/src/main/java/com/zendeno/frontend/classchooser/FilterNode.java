/*
 * Adapts one FilterConfig to a row of the filter tree table. The column enum decides which
 * property a cell reads or writes. Rows directly under the root get the default style, and deeper
 * rows (members of a group) get a grey background. Only the name of a top-level row can be edited.
 * Edits are written straight into the FilterConfig, and the row reports each change it sees to its
 * FilterPanel, which marks the settings page modified.
 */
package com.zendeno.frontend.classchooser;

import com.welneria.framework.gui.grid.editing.EnumExpandableRow;
import com.welneria.framework.gui.grid.editing.ExpandableTablePanel;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterType;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class FilterNode extends EnumExpandableRow implements PropertyChangeListener {
  /**
   * The getLevel() value of rows directly under the root; isTopLevel compares against it.
   */
  public static final int PACKAGE_LEVEL = 0;
  public static final int CLASS_LEVEL = 1;
  private static final CellStyle defaultStyle = new CellStyle();
  private static final CellStyle groupStyle = new CellStyle();

  static {
    groupStyle.setBackground( new Color( 235, 235, 235 ) );
  }

  private FilterConfig entry;
  private FilterPanel panel;

  public FilterNode( FilterConfig entry, FilterPanel panel ) {
    this.entry = entry;
    this.panel = panel;
  }

  public FilterConfig getEntry() {
    return entry;
  }

  protected Object getValue( FilterColumn col ) {
    switch (col) {
      case TYPE:
        return entry.getType();
      case NAME:
        return entry.getName();
      default:
        // Only TYPE and NAME exist, so this branch runs only if a column is added to FilterColumn
        // without updating this switch.
        throw new RuntimeException( col.toString() );
    }
  }

  @Override
  protected void setValue( Object value, Enum col ) {
    // Listens only while the setter runs, so propertyChange calls commitChanges only for events
    // this edit causes; if the setter fires no event, nothing is committed.
    entry.addPropertyChangeListener( this );

    switch ((FilterColumn) col) {
      case TYPE:
        entry.setType( (FilterType) value );
        break;
      case NAME:
        entry.setName( (String) value );
        break;
      default:
        throw new RuntimeException( col.toString() );
    }

    entry.removePropertyChangeListener( this );
  }

  @Override
  protected Class getEnumClass() {
    return FilterColumn.class;
  }

  protected boolean isEditable( FilterColumn col ) {
    // The type is never edited in place, and group members are read-only, so members change only
    // through grouping, ungrouping or deletion.
    return col == FilterColumn.NAME && isTopLevel();
  }

  private boolean isTopLevel() {
    return getLevel() == PACKAGE_LEVEL;
  }

  @Override
  protected ValidationResult validate( Object oldValue, Object newValue, Enum col, ExpandableTablePanel tablePanel ) {
    // Casts the new value to String for every column. A name that is blank after trimming, such as
    // "   ", is rejected with a message built from getKindName, which gives "group name" for
    // groups.
    if (((String) newValue).trim().length() == 0) {
      return new ValidationResult( 0, false, 1, "Please enter a non-empty " + getKindName() + "." );
    }

    return ValidationResult.OK;
  }

  protected String getKindName() {
    return "package or class name";
  }

  protected CellStyle getCellStyle( FilterColumn col ) {
    return isTopLevel() ? defaultStyle : groupStyle;
  }

  @Override
  public void propertyChange( PropertyChangeEvent evt ) {
    // Ignores events from any source other than this row's own entry.
    if (evt.getSource() == entry) {
      panel.commitChanges();
    }
  }

  @Override
  protected CellStyle getCellStyle( Enum column ) {
    return getCellStyle( ((FilterColumn) column) );
  }

  @Override
  protected boolean isEditable( Enum column ) {
    return isEditable( ((FilterColumn) column) );
  }

  @Override
  protected Object getValue( Enum column ) {
    return getValue( ((FilterColumn) column) );
  }
}
