/*
 * Wizard page that chooses which objects a memory comparison covers: all objects, recorded
 * objects, or objects in the heap walker. A radio button group over the ObjectSource values holds
 * the choice, and createContent lays out each button with its explanation. createTitleLabel
 * preselects the heap walker scope when either chosen snapshot is an HPROF file. The choice is
 * read back by getScope and written into ComparisonData by putScopeParameter. applyProperties sets
 * it from the "objects" report property, which addOptions describes for the command line.
 */
package com.zendeno.frontend.comparison.memory2;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.chart.options.ObjectSource;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.Comparison;
import com.zendeno.frontend.comparison2.ComparisonWizardPage;
import com.zendeno.frontend.comparison2.TwoSnapshotComparison;
import com.zendeno.frontend.comparison2.TwoSnapshotsPage;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.ReportFormat;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ObjectScopeComparison extends ComparisonWizardPage {

  private static final String CLASS_NAME = ObjectScopeComparison.class.getName();

  /**
   * Key under which putScopeParameter stores the selected scope in ComparisonData.
   */
  public static final String SCOPE_KEY = "objectScope";

  /**
   * Name of the report property that applyProperties reads and addOptions advertises.
   */
  private static final String OBJECTS_KEY = "objects";

  private RadioButtonGroup scopeChooser;

  /**
   * Construct with the given parent.
   * 
   * @param parent
   *          the parent comparison
   */
  public ObjectScopeComparison( Comparison parent ) {
    super( parent, CLASS_NAME );

    setupGui();
  }

  @Override
  public String getDescription() {
    return "Recording type";
  }

  public ObjectSource getScope() {
    // The cast holds because the group is built from ObjectSource.values() in initialize, so every
    // selectable value is an ObjectSource.
    return (ObjectSource) scopeChooser.getSelectedValue();
  }

  /**
   * Put the parameters for this page.
   * 
   * @param data
   *          the <code>ComparisonData</code>
   */
  public void putScopeParameter( ComparisonData data ) {
    // The stored value is the selected ObjectSource itself, shown under the title "Objects".
    data.getEntries().put( SCOPE_KEY,
        new ComparisonEntry( "Objects", scopeChooser.getSelectedValue() ) );
  }

  public boolean applyProperties( Properties props, ReportFormat format ) {
    // Without an "objects" property the preselected scope stays: heapwalker for HPROF files (see
    // createTitleLabel), all objects otherwise.
    String value = props.getProperty( OBJECTS_KEY, null );
    if ( value == null )
      return true;

    // If fromKey returns null, the value names no known scope. The error is printed and false
    // rejects the properties, leaving the current selection unchanged.
    ObjectSource source = ObjectSource.fromKey( value );
    if ( source == null ) {
      System.err.println( "Cound not find object scope with name \"" + value + "\"" );

      return false;
    }

    scopeChooser.setSelectedValue( source );

    return true;
  }

  public void addOptions( List options ) {
    // The allowed values come from all ObjectSource values, so the help text follows the enum
    // without edits here.
    options.add( new CliOption( OBJECTS_KEY, ExportView.joinPipe( ObjectSource.values() ),
        "Compare all objects (JVMTI only) or recorded objects, or "
            + "objects in the heap walker. The default is all objects for "
            + ".jps files and heapwalker for HPROF files." ) );
  }

  @Override
  public boolean validateStep() {
    // The objects comparison reads the scope from this page (getScope), so nothing is copied.

    return super.validateStep();
  }

  @Override
  protected void initialize() {
    super.initialize();

    // The group holds one radio button per ObjectSource value; createContent fetches each one by
    // value with getButton.
    scopeChooser = new RadioButtonGroup( ObjectSource.values() );
  }

  /**
   * Preselect the heap snapshot scope if one of the snapshots is an HPROF file.
   */
  @Override
  public void createTitleLabel() {
    super.createTitleLabel();

    // ensurePages returns the owning comparison's two-snapshot page, from which the chosen
    // snapshots are read. The cast requires the wizard's comparison to be a TwoSnapshotComparison.
    TwoSnapshotsPage page = ( (TwoSnapshotComparison) getWizard3().getComparison() )
        .ensurePages();
    // If either snapshot is HPROF, the heap snapshot scope replaces any earlier choice each time
    // the title label is created. Otherwise the current selection stays.
    if ( isHprofSnapshot( page.getFirstSnapshot() )
        || isHprofSnapshot( page.getSecondSnapshot() ) ) {
      scopeChooser.setSelectedValue( ObjectSource.HEAP_SNAPSHOT );
    }
  }

  /**
   * Determine whether the snapshot is an HPROF snapshot.
   * 
   * @param snapshot
   *          the <code>SnapshotFile</code>
   * @return <code>boolean</code>
   */
  private boolean isHprofSnapshot( SnapshotFile snapshot ) {
    // A side with no snapshot chosen counts as not HPROF, so a single HPROF file is enough to
    // trigger the preselection.
    if ( snapshot == null )
      return false;

    return FileFormat.detect( snapshot.getFile() ) == FileFormat.HPROF;
  }

  @Override
  public JPanel createContent() {
    // One column that wraps after each component. Each scope adds a button row and a description
    // row, giving six row constraints with an unrelated gap between the three pairs.
    JPanel panel = new JPanel( new MigLayout( "insets 0, wrap", "[grow]", "[][]unrel[][]unrel[][]" ) );

    addScopeOption( scopeChooser.getButton( ObjectSource.ALL_OBJECTS ),
        "Compares all allocated objects regardless of what objects were recorded. This option "
            + "only works if both snapshots were recorded with JVMTI (Java >= 1.5).", panel );

    addScopeOption( scopeChooser.getButton( ObjectSource.RECORDED_OBJECTS ),
        "Compares all recorded objects. This option only produces meaningful results if "
            + "allocation call stack recording was switched at some point on in both snapshots.",
        panel );

    addScopeOption( scopeChooser.getButton( ObjectSource.HEAP_SNAPSHOT ),
        "Compares objects that are shown in the heap walker. A heap snapshot must have been taken "
            + "at some point. This is the only option for comparing HPROF heap dumps.", panel );

    return panel;
  }

  private void addScopeOption( JRadioButton button, String description, JPanel panel ) {
    panel.add( button );
    // The description grows across the column and is indented by radioWidth, the same indent
    // AllocationClassSelection uses for controls placed under its radio buttons.
    panel.add( new WrappingTextLabel( description ), "growx, gapleft " + radioWidth );
  }

  @Override
  protected String getHeading() {
    return "Choose the recording type of the objects";
  }
}
