/*
 * Extends the base ComparisonSettings page for allocation hot spots with a filtered classes combo
 * box. initialize creates the box, createContent shows it as a row, compare writes its handling
 * into the comparison data, and validateParameters sets it from report properties. compare,
 * createContent and validateParameters all dereference the box, so initialize must have run before
 * any of them.
 */
package com.zendeno.frontend.comparison.memory2;

import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.Comparison;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.tree.FilteredClassesComboBox;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class FilteredAllocationHotSpots extends ComparisonSettings {

  /**
   * The export key for the filter expression.
   */
  public static final String FILTERED_CLASSES_KEY = "filteredClasses";

  /**
   * The filtered classes part of the filter.
   */
  private FilteredClassesComboBox filter;

  public FilteredAllocationHotSpots( Comparison parent ) {
    super( parent );
  }

  @Override
  public void compare( ComparisonData data ) {
    // The base entries go in first, then this page's filtered classes entry is added.
    super.compare( data );

    data.getEntries().put( FILTERED_CLASSES_KEY,
        new ComparisonEntry( "Filtered classes", filter.getHandling() ) );
  }

  @Override
  public void addExtraPages( List options ) {
    super.addExtraPages( options );

    // Reports from this page accept both aggregation methods and filtered classes as options.
    options.add( ExportView.AGGREGATION_METHODS_OPTION );
    options.add( FilteredClassesComboBox.FILTER_OPTION );
  }

  @Override
  public boolean validateParameters( Properties props, ReportFormat format ) {
    if ( !super.validateParameters( props, format ) )
      return false;

    // When the "filteredclasses" property is missing, null is passed to selectByName. A false
    // result from selectByName rejects the whole property set.
    String name = props.getProperty( "filteredclasses", null );
    if ( !filter.selectByName( name ) )
      return false;

    return true;
  }

  @Override
  protected void initialize() {
    super.initialize();

    // The box is created here rather than in a field initializer, so it exists only after the base
    // initialize step.
    filter = new FilteredClassesComboBox();
  }

  @Override
  public JPanel createContent() {
    JPanel panel = super.createContent();

    addRow( "Filtered classes", filter, panel );

    return panel;
  }
}
