package com.zendeno.frontend.comparison.memory2;

import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.tree.BaseNode;
import com.zendeno.core.comm.response.tree.ClassNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison2.SnapshotChooserPage;
import com.zendeno.frontend.export.ComponentSource;
import com.zendeno.frontend.export.MethodSelector;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Snapshot chooser page that picks either all classes or one class or package for each snapshot.
 */
public class AllocationClassSelection extends SnapshotChooserPage {

  /**
   * Chooses to compare the complete trees.
   */
  private JRadioButton allClassesButton;

  /**
   * Choose a selected class first.
   */
  private JRadioButton classButton;

  /**
   * Group the two selection options.
   */
  private ButtonGroup buttonGroup;

  /**
   * Constructs a page with the given parent.
   * 
   * @param parent
   *          the parent <code>Comparison</code>
   * @param fixed
   *          whether a class selection is required
   */
  public AllocationClassSelection( ClassSelectionComparison parent, boolean fixed ) {
    super( parent, fixed );
  }

  /**
   * Applies the given class or package name to the choosers.
   * 
   * @param value
   *          the class or package name
   * @return true if the name could be applied
   */
  public boolean createOption( String value ) {
    // The second chooser is only checked when the page is not single source.
    return isItemValid( value, getFirstChooser() )
        && ( isSingleSource() || isItemValid( value, getSecondChooser() ) );
  }

  @Override
  public void actionPerformed( ActionEvent event ) {
    Object source = event.getSource();

    // The two scope buttons only toggle the enabled state, and every other event goes to the
    // superclass.
    if ( source == allClassesButton || source == classButton ) {
      updateSecondEnabled();
    }
    else
      super.actionPerformed( event );
  }

  /**
   * Get the currently active tree class filter.
   * 
   * @return the currently active tree class filter
   */
  public ClassFilter getFirstClassSelection() {
    // When all classes is selected, ClassFilter.ALL is returned whatever the chooser holds.
    return allClassesButton.isSelected() ? ClassFilter.ALL : (ClassFilter) super
        .getFirstSelection();
  }

  /**
   * Get the currently active tree class filter for the second snapshot.
   * 
   * @return the currently active tree class filter for the second snapshot
   */
  public ClassFilter getSecondClassSelection() {
    return allClassesButton.isSelected() ? ClassFilter.ALL : (ClassFilter) super
        .getSecondSelection();
  }

  @Override
  protected String getItemName( boolean multiple ) {
    return multiple ? "classes" : "class";
  }

  @Override
  protected String getTargetName( boolean multiple ) {
    return multiple ? "classes or packages" : "class or package";
  }

  /**
   * Get the selected class selection, resolved against the indexes of both choosers.
   * 
   * @return the selected filter
   */
  protected ClassFilter getCurrentSelection() {
    return mergeSelections( getFirstClassSelection(), getFirstSelector(), getSecondSelector() );
  }

  /**
   * By default, no class is selected.
   * 
   * @return the default selection, null in this case.
   */
  protected ClassFilter getDefaultSelection() {
    return null;
  }

  /**
   * Creates a tree filter chooser.
   * 
   * @return A selector of a tree filter.
   */
  @Override
  protected ComponentSource createChooser() {
    return new MethodSelector( null );
  }

  @Override
  protected void initialize() {
    super.initialize();

    // All classes starts selected, so by default the whole tree is compared.
    allClassesButton = new JRadioButton( "Allocations cumulated for all classes", true );
    allClassesButton.setName( "all" );

    classButton = new JRadioButton( "Allocations for a selected class or package:", false );
    classButton.setName( "class" );

    buttonGroup = new ButtonGroup();
    buttonGroup.add( allClassesButton );
    buttonGroup.add( classButton );
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    allClassesButton.addActionListener( this );
    classButton.addActionListener( this );
  }

  @Override
  protected String getExtraLayout() {
    return "[][]";
  }

  @Override
  protected void addExtraComponents( JPanel panel ) {
    super.addExtraComponents( panel );

    panel.add( allClassesButton, "spanx" );
    panel.add( classButton, "spanx" );
  }

  @Override
  protected int getIndent() {
    return radioWidth;
  }

  /**
   * Adjust the tree filter selection and set the target lists.
   */
  @Override
  protected void updateSecondEnabled() {
    boolean enabled = classButton.isSelected();
    setEnabledState( enabled );

    // The superclass update only runs while class selection is active.
    if ( enabled )
      super.updateSecondEnabled();
  }

  /**
   * Set the controls to their default state.
   */
  @Override
  protected void resetDefault() {
    // Resetting selects the class button, not the all classes button that the constructor selects
    // first.
    classButton.setSelected( true );
    updateSecondEnabled();
  }

  /**
   * Determine whether the same class selection is used for both snapshots.
   * 
   * @return boolean
   */
  @Override
  public boolean isUsingCustom() {
    // All classes counts as one shared selection, so analyze writes only the first entry.
    return allClassesButton.isSelected() || super.isUsingCustom();
  }

  /**
   * Build the selection and determine the new filter state.
   * 
   * @param reader
   *          the <code>CallTreeReader</code> to use
   * @param selector
   *          the <code>FilteredTree</code> to build the selection for
   * @return the class filter or null if the selector is disabled
   */
  protected ClassFilter buildSelection( CallTreeReader reader, ComponentSource selector ) {
    MethodSelector tree = (MethodSelector) selector;
    ClassFilter filter = tree.getSelection();

    // The old index has to be taken before setSource replaces it, because the previous selection
    // is resolved against it.
    ClassLookup index = null;
    if ( tree.getSource() != null )
      index = tree.getSource().getCurrentTypeInfo();

    tree.setSource( new SnapshotPair( reader.getRoot(), reader.getArrayRoot(), reader.getIndex() ) );

    ClassFilter mergedFilter = resolveSelection( filter, index, tree );

    // A disabled chooser yields null, but its tree and selection are still updated.
    return selector.getEditorComponent().isEnabled() ? mergedFilter : null;
  }

  /**
   * Applies the given class or package name to the chooser.
   */
  @Override
  protected boolean isItemValid( String item, ComponentSource selector ) {
    MethodSelector tree = (MethodSelector) selector;

    // Only the first chooser drives the radio buttons, and a null item means all classes.
    if ( tree == getFirstChooser() ) {
      if ( item == null )
        allClassesButton.setSelected( true );
      else
        classButton.setSelected( true );

      // The enabled state is not updated in console mode.
      if ( !FrontendApplication.getInstance().isConsoleMode() )
        updateSecondEnabled();
    }

    if ( item == null )
      tree.clearSelection();
    else {
      ClassFilter filter;

      // A trailing ".*" gives a package pattern; for example "java.awt.*" gives the pattern
      // "java.awt".
      if ( item.endsWith( ".*" ) ) {
        String text = item;
        text = text.substring( 0, text.length() - 2 );

        filter = new ClassFilter( text );
      }
      else {
        // Class id -1 marks a class that is known only by name and not yet resolved.
        HeapItemClass cls = new HeapItemClass( HeapItemType.INSTANCE_OF_CLASS, -1L );
        cls.setCachedName( item );

        filter = new ClassFilter( new HeapItemClass[] { cls }, null );
      }

      tree.setSelection( filter );
    }

    return true;
  }

  /**
   * Add a suffix to the description indicating the wildcard usage.
   * 
   * @param description
   *          the <code>StringBuffer</code> to add the description suffix to
   */
  @Override
  protected void appendDescription( StringBuffer description ) {
    description.append( " Specify a package with a wildcard, like 'java.awt.*'." );
  }

  @Override
  protected boolean validateSelection( SimpleAction action, WizardPanel2 nextPanel ) {
    if ( !validateSelector( getFirstSelector(), action )
        || !validateSelector( getSecondSelector(), action ) )
      return false;

    return super.validateSelection( action, nextPanel );
  }

  /**
   * Validate the selector.
   * 
   * @param tree
   *          the <code>FilteredTree</code> to validate
   * @param action
   *          the <code>SimpleAction</code> to set the error message on
   * @return <code>boolean</code> if the selector is valid
   */
  private boolean validateSelector( MethodSelector tree, SimpleAction action ) {
    if ( classButton.isSelected() && tree.isEnabled() && tree.isEmpty() ) {
      action.setHelpKey( "Please select a class or package." );
      action.setFocusTarget( tree );

      return false;
    }

    return true;
  }

  /**
   * Resolve the given selection against the index of the parent tree and set it on the
   * selector.
   * 
   * @param filter
   *          the <code>ClassFilter</code>
   * @param parent
   *          the <code>FilteredTree</code> whose index is used to resolve class names
   * @param selector
   *          the <code>FilteredTree</code> on which to set the validated selection
   * @return the resolved selection or null if it is invalid
   */
  private ClassFilter mergeSelections( ClassFilter filter, MethodSelector parent,
      MethodSelector selector ) {
    ClassLookup index = null;
    if ( parent.getSource() != null )
      index = parent.getSource().getCurrentTypeInfo();

    return resolveSelection( filter, index, selector );
  }

  /**
   * Get the valid selection of the given <code>ClassFilter</code>, where the IDs are set
   * to a valid index of the source tree.
   * 
   * @param filter
   *          the <code>ClassFilter</code>
   * @param index
   *          the tree filter index
   * @param selector
   *          the <code>FilteredTree</code>
   * @return the valid selection
   */
  private ClassFilter resolveSelection( ClassFilter filter, ClassLookup index,
      MethodSelector selector ) {
    if ( filter == null )
      return null;

    if ( filter.hasClasses() ) {
      HeapItemClass[] classes;
      // A class id other than 0 means the classes are already resolved and are used as they are.
      if ( filter.getClasses()[0].getClassId() != 0 )
        classes = filter.getClasses();
      else {
        // Only the first class name is looked up, and all entries of the matching class node take
        // its place.
        BaseNode node = selector.findNode( filter.getClasses()[0].getName( index ) );
        // A name that does not find a class node clears the chooser and gives no selection.
        if ( !( node instanceof ClassNode ) ) {
          selector.clearSelection();

          // no replacement for invalid selections
          return null;
        }

        HeapClassData[] entries = ( (ClassNode) node ).getEntries();

        classes = new HeapItemClass[entries.length];
        for ( int i = 0; i < entries.length; i++ )
          classes[i] = new HeapItemClass( node.getInfo(), entries[i].getClassId() );
      }

      // The new filter is tied to the index of the selector's current source.
      filter = new ClassFilter( classes, selector.getSource().getCurrentTypeInfo() );
      selector.applySelection( filter, false );

      return filter;
    }
    else if ( filter.hasPattern() ) {
      // A pattern that cannot be applied clears the chooser and returns null.
      if ( selector.applySelection( new ClassFilter( filter.getPattern() ), false ) )
        return filter;

      selector.clearSelection();
    }

    return null;
  }

  /**
   * Determine whether both selections are for the same class.
   * 
   * @return <code>boolean</code>
   */
  @Override
  protected boolean isCustomAllowed() {
    Object firstSel = getFirstChooser().getValue();
    Object secondSel = getSecondChooser().getValue();

    // Two empty choosers count as the same selection.
    if ( firstSel == null && secondSel == null )
      return true;

    if ( firstSel == null || secondSel == null )
      return false;

    if ( firstSel.getClass() != secondSel.getClass() )
      return false;

    // Class arrays are compared only by the name of their first class, each name resolved with its
    // own tree's index.
    if ( firstSel instanceof HeapItemClass[] ) {
      return ( (HeapItemClass[]) firstSel )[0].getName( getFirstSelector().getSource().getCurrentTypeInfo() )
          .equals(
              ( (HeapItemClass[]) secondSel )[0].getName( getSecondSelector().getSource()
                  .getCurrentTypeInfo() ) );
    }
    else if ( firstSel instanceof String )
      return firstSel.equals( secondSel );

    // Values of any other type are never treated as the same.
    return false;
  }

  private MethodSelector getSecondSelector() {
    return (MethodSelector) getSecondChooser();
  }

  private MethodSelector getFirstSelector() {
    return (MethodSelector) getFirstChooser();
  }

  @Override
  public Object getSecondSelection() {
    return getSecondClassSelection();
  }

  @Override
  public Object getFirstSelection() {
    return getFirstClassSelection();
  }

  @Override
  protected Object resolveItem( Object value, ComponentSource chooser ) {
    return buildSelection( (CallTreeReader) value, chooser );
  }

  @Override
  protected Object getDefaultItem() {
    return getDefaultSelection();
  }

  @Override
  protected Object getFirstItem() {
    return getCurrentSelection();
  }
}
