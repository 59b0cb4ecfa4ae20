package com.zendeno.frontend.comparison.memory2;

import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.TwoSnapshotComparison;
import com.zendeno.frontend.export.ReportFormat;

import java.util.List;
import java.util.Properties;

/**
 * A base class for allocation tree and allocation hot spot comparisons.
 * 
 */
public abstract class ClassSelectionComparison extends TwoSnapshotComparison {

  /**
   * The export key for the tree selection of the first snapshot.
   */
  public static final String FIRST_SELECTION_KEY = "firstClassSelection";

  /**
   * The export key for the tree selection of the second snapshot.
   */
  public static final String SECOND_SELECTION_KEY = "secondClassSelection";

  /**
   * The page for choosing the class selection for both snapshots.
   */
  private AllocationClassSelection firstSelector;

  /**
   * The filter part of the selection.
   */
  private ComparisonSettings secondSelector;

  /**
   * Construct a comparison with the given parent.
   * 
   * @param parent
   *          the parent comparison set
   */
  protected ClassSelectionComparison( MemoryComparisonSet parent ) {
    super( parent );
  }

  /**
   * Create and add the pages.
   * 
   * @param pages
   *          the <code>List</code> to add the pages to
   */
  @Override
  protected void createPages( List pages ) {
    // The class selection page comes before the filter page, which follows the pages of the
    // superclass.
    super.createPages( pages );

    firstSelector = new AllocationClassSelection( this, requiresClassSelection() );
    // createFilter is the subclass hook, and it is called while the object is still being set up.
    secondSelector = createFilter();

    pages.add( firstSelector );
    pages.add( secondSelector );
  }

  public AllocationClassSelection getFirstSelector() {
    return firstSelector;
  }

  public ComparisonSettings getSecondSelector() {
    return secondSelector;
  }

  /**
   * Create the second filter component.
   * 
   * @return the <code>ComparisonSettings</code>
   */
  protected abstract ComparisonSettings createFilter();

  /**
   * Determine whether this comparison requires a class selection.
   * 
   * @return <code>boolean</code>
   */
  protected boolean requiresClassSelection() {
    return true;
  }

  /**
   * Fill the <code>ComparisonData</code> with the parameters of this comparison.
   * 
   * @param data
   *          the <code>ComparisonData</code> to fill
   */
  @Override
  protected void fillData( ComparisonData data ) {
    super.fillData( data );

    // When both snapshots use one selection, it is stored once with no snapshot suffix and no
    // second entry is written.
    boolean usingCustom = firstSelector.isUsingCustom();
    putSelectionParameter( data, FIRST_SELECTION_KEY, firstSelector
        .getFirstClassSelection(), usingCustom ? "" : " for snapshot 1" );
    if ( !usingCustom )
      putSelectionParameter( data, SECOND_SELECTION_KEY, firstSelector
          .getSecondClassSelection(), " for snapshot 2" );
    secondSelector.compare( data );
  }

  /**
   * Get the features of this comparison.
   * 
   * @return the features bitmask
   */
  @Override
  public int count() {
    // Sets bit 1 on top of the superclass flags.
    return 1 | super.count();
  }

  /**
   * Add the supported options.
   * 
   * @param list
   *          the list to add the options to
   */
  @Override
  protected void addFeatures( List list ) {
    super.addFeatures( list );

    firstSelector.addOptions( list );
    secondSelector.addExtraPages( list );
  }

  /**
   * Check the given comparison report properties against the property values.
   * 
   * @param props
   *          the property values list
   * @param format
   *          the report format
   * @return <code>boolean</code> true if the properties match
   */
  @Override
  public boolean checkProperties( Properties props, ReportFormat format ) {
    // The checks stop at the first failure, so later selectors are not loaded once an earlier one
    // fails.
    return super.checkProperties( props, format ) && firstSelector.loadSettings( props )
        && secondSelector.validateParameters( props, format );
  }

  /**
   * Put a tree selection parameter to the given <code>ComparisonData</code>.
   * 
   * @param data
   *          the <code>ComparisonData</code>
   * @param key
   *          the key to use for the export
   * @param selection
   *          the selected tree filter
   * @param suffix
   *          a suffix to use in the parameter display title
   */
  private void putSelectionParameter( ComparisonData data, String key, ClassFilter selection,
      String suffix ) {
    data.getEntries().put( key, new ComparisonEntry( "Class selection" + suffix, selection ) );
  }

  /**
   * Determined whether the snapshots used by this comparison must be two distinct snapshots.
   * 
   * @return boolean
   */
  @Override
  public boolean requiresDistinct() {
    // Allocation comparisons need two different snapshots.
    return true;
  }

  @Override
  public boolean canAnalyze() {
    return true;
  }

  @Override
  protected void onFirstResult( SnapshotLoader result ) {
    super.onFirstResult( result );

    // Each snapshot's tree is loaded before it is handed to its chooser, so the class tree there
    // reflects that snapshot.
    firstSelector.setFirstValue( loadTree( result ) );
  }

  @Override
  protected void onSecondResult( SnapshotLoader result ) {
    super.onSecondResult( result );

    firstSelector.setSecondValue( loadTree( result ) );
  }

  /**
   * Get the <code>CallTreeReader</code> from the data.
   * 
   * @param result
   *          the result
   * @return <code>CallTreeReader</code>
   */
  private CallTreeReader loadTree( SnapshotLoader result ) {
    // The class names must be loaded before the tree is read.
    result.loadClasses();

    return result.getHeapData();
  }
}
