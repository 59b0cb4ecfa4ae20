package com.zendeno.frontend.comparison.cpu;

import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.Comparison;
import com.zendeno.frontend.comparison.threads.CallTimeComparisonPage;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.tree.FilteredClassesComboBox;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Call time options page that adds a filtered classes combo box to the options of the base
 * CallTimeComparisonPage.
 */
public class CallTreeFilteredClasses extends CallTimeComparisonPage {

  /**
   * The export key for the filter expression.
   */
  public static final String FILTERED_CLASSES_KEY = "filteredClasses";

  /**
   * The filtered classes part of the filter.
   */
  private FilteredClassesComboBox filter;

  public CallTreeFilteredClasses( Comparison parent ) {
    super( parent );
  }

  public FilteredClassesComboBox getFilter() {
    return filter;
  }

  @Override
  public void compare( ComparisonData data ) {
    super.compare( data );

    // The filter field is created in createComponents, so this relies on that having run before
    // entries are added.
    data.getEntries().put( FILTERED_CLASSES_KEY,
        new ComparisonEntry( "Filtered classes", filter.getHandling() ) );
  }

  /**
   * Add the supported options.
   * 
   * @param list
   *          the list to add the options to
   */
  @Override
  public void addExtraPages( List list ) {
    super.addExtraPages( list );

    // Adds the filtered classes option after the base options, so it stays listed with the others.
    list.add( FilteredClassesComboBox.FILTER_OPTION );
  }

  @Override
  public boolean validateParameters( Properties props, ReportFormat format ) {
    if ( !super.validateParameters( props, format ) )
      return false;

    // The lookup key here is lower case, unlike FILTERED_CLASSES_KEY, and a missing property
    // passes null to selectByName.
    String name = props.getProperty( "filteredclasses", null );
    // If the name cannot be selected, the report properties are rejected as a whole.
    if ( !filter.selectByName( name ) )
      return false;

    return true;
  }

  @Override
  protected void initialize() {
    super.initialize();

    // This is called through super.createComponents, so filter is null until it has run.
    filter = new FilteredClassesComboBox();
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    filter.addActionListener( this );
  }

  @Override
  protected void addSelectors( JPanel panel ) {
    super.addSelectors( panel );

    addRow( "Filtered classes", filter, panel );
  }
}
