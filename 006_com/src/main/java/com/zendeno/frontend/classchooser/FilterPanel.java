/*
 * Hosts the editable tree table of class filters for the session settings page. Rows are
 * FilterNode or FilterGroupNode objects wrapping FilterConfig entries: loadFilters builds them
 * from a FilterList, and getFilters reads the entries back. Toolbar buttons, menu items and popup
 * items are wired to small listener classes that call back into this panel to add, browse, group,
 * ungroup, reset, or open and save templates. Each of these operations ends in commitChanges,
 * which marks the owning settings page modified and refreshes its note. The button and menu fields
 * are created in initScrollPane, and addMouseListeners, populateToolbar and updateState use them
 * after that.
 */
package com.zendeno.frontend.classchooser;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.grid.editing.ColumnSpecSource;
import com.welneria.framework.gui.grid.editing.ConfigurableTreeTable;
import com.welneria.framework.gui.grid.editing.ExpandableTablePanel;
import com.welneria.framework.gui.grid.editing.SpecTableModel;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.templates.TemplateOperation;
import com.welneria.framework.templates.TemplateSaveResult;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ProfileConfig;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterGroup;
import com.zendeno.a.filter.FilterList;
import com.zendeno.a.filter.FilterSet;
import com.zendeno.a.filter.FilterType;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.IconCache;
import com.zendeno.frontend.settings.SessionSettingsPage;
import com.zendeno.frontend.filters.DefineFiltersPanel;
import com.zendeno.frontend.filter.FilterMode;
import com.zendeno.frontend.filter.FilterSelector;
import com.zendeno.frontend.filter.FilterSource;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FilterPanel extends ExpandableTablePanel {
  private static final Icon GROUP_CREATE_ICON = FrontendUtil.loadImage( "group_create_16.png" );
  private static final Icon GROUP_DISSOLVE_ICON = FrontendUtil.loadImage( "group_dissolve_16.png" );
  private static final Icon RESET_FILTERS_ICON = FrontendUtil.loadImage( "reset_filters_16.png" );
  private static final Icon FIND_ICON = FrontendUtil.loadImage( "find_16.png" );

  private JButton resetButton;
  private JMenuItem groupMenuItem;
  private JMenuItem ungroupMenuItem;
  private JButton openButton;
  private JButton saveButton;

  private DefineFiltersPanel owner;
  /**
   * Created by pickTemplate on first use and reused afterwards.
   */
  private FilterTemplateStore templates;
  /**
   * Set by addInclusiveFilter and cleared in onEditFinished, so the hint about adding more filters
   * appears after the edit that follows.
   */
  private boolean pendingHint;

  static {
    // Registers the String editors and renderer once per class load, keyed by editor context:
    // names use ClassPathChooser, and group rows use the group-name editor and the bracketed
    // renderer.
    CellEditorManager.registerEditor( String.class, new TextCellEditorFactory(), ClassPathChooser.EDITOR_CONTEXT );
    CellEditorManager.registerEditor( String.class, new GroupNameEditorFactory(), GroupNameEditor.GROUP_NAME_CONTEXT );
    CellRendererManager.registerRenderer( String.class, new GroupNameRenderer(), GroupNameEditor.GROUP_NAME_CONTEXT );
  }

  public FilterPanel( DefineFiltersPanel owner ) {
    super( owner );
    this.owner = owner;
  }

  /**
   * Appends the rows chosen in the browser, skipping any whose FilterConfig equals an existing
   * entry. It commits only if at least one row was added and does nothing when selectFilters
   * returns null.
   */
  final void addFromBrowser() {
    List selected = selectFilters( FilterMode.MULTIPLE_ANY );
    if (selected != null) {
      List existing = getChildRows();

      boolean modified = false;
      for (Object o : selected) {
        FilterNode entry = (FilterNode) o;
        if (!containsEntry( existing, entry )) {
          modified = true;
          appendRow( entry );
        }
      }

      if (modified) {
        commitChanges();
      }
    }
  }

  /**
   * Compares FilterConfig values with equals rather than comparing rows, since the browser always
   * creates new rows.
   */
  private boolean containsEntry( List list, FilterNode entry ) {
    for (Object o : list) {
      FilterNode filterNode = (FilterNode) o;
      if (filterNode.getEntry().equals( entry.getEntry() )) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null when there is no package source or when selector.isConfirmed() is true. Otherwise
   * it returns one new FilterNode per name from the selector, all with the selector's filter type.
   */
  public List selectFilters( FilterMode multipleAny ) {
    FilterSource source = owner.getPackageSource();
    if (source == null) {
      FrontendUtil.showMessage( this, "<html>No information about classes is available at this point.<br>" +
        "<br>" +
        "Please use the <b>Add inclusive filter</b> option instead for manual entry.<br>" +
        "<br>" +
        "Once the session is running, you can come back to this dialog<br>" +
        "and select inclusive filters in the package browser.", 2 );
      return null;
    }

    FilterSelector selector = FilterSelector.create( multipleAny, getParentDialog(), source );
    selector.setVisible( true );
    selector.dispose();

    if (selector.isConfirmed()) {
      return null;
    }

    FilterType type = selector.getFilterType();
    List<String> names = selector.getDialogTitle();
    List nodes = new ArrayList( names.size() );
    for (String name : names) {
      // Appends a dot to each name, so "com.example" becomes the filter name "com.example.".
      FilterConfig entry = new FilterConfig( type, name + '.' );
      nodes.add( new FilterNode( entry, this ) );
    }

    return nodes;
  }

  private AppDialog getParentDialog() {
    return owner.getSettingsPage();
  }

  /**
   * Replaces all rows: each FilterGroup becomes a FilterGroupNode with its own children, and each
   * other entry becomes a plain FilterNode. It does not commit; callers that change the user's
   * data call commitChanges themselves.
   */
  public void loadFilters( FilterList filters ) {
    List<FilterConfig> configs = filters.getEntries();
    List nodes = new ArrayList( configs.size() );
    for (FilterConfig config : configs) {
      FilterNode node;
      if (config instanceof FilterGroup) {
        node = new FilterGroupNode( ((FilterGroup) config), this );
      } else {
        node = new FilterNode( config, this );
      }

      nodes.add( node );
    }

    setRows( nodes );
  }

  /**
   * Collects the FilterConfig of each child row; a group is returned as its FilterGroup entry,
   * which holds its members.
   */
  public List getFilters() {
    List rows = getChildRows();
    List filters = new ArrayList();
    for (Object o : rows) {
      FilterNode filterNode = (FilterNode) o;
      filters.add( filterNode.getEntry() );
    }

    return filters;
  }

  @Override
  public ColumnSpecSource[] getColumnDefs() {
    return FilterColumn.values();
  }

  @Override
  public boolean canEditCells() {
    return true;
  }

  @Override
  protected boolean usesPopup() {
    return true;
  }

  /**
   * Adds the browse item, a separator, then the inclusive and exclusive add items after the base
   * class's own entries.
   */
  @Override
  protected void addMenuItems( JPopupMenu popupMenu ) {
    super.addMenuItems( popupMenu );

    JMenuItem browseItem = new JMenuItem( "Add filters from package browser", FIND_ICON );
    browseItem.setName( "browse" );
    browseItem.addActionListener( new BrowseListener( this ) );

    JMenuItem inclusiveItem = new JMenuItem( "Add inclusive filter", IconCache.getPrimaryIcon( FilterType.INCLUSIVE ) );
    inclusiveItem.setName( "inclusive" );
    inclusiveItem.addActionListener( new InclusiveListener( this ) );

    JMenuItem exclusiveItem = new JMenuItem( "Add exclusive filter", IconCache.getPrimaryIcon( FilterType.EXCLUSIVE ) );
    exclusiveItem.setName( "exclusive" );
    exclusiveItem.addActionListener( new ExclusiveListener( this ) );

    popupMenu.add( browseItem );
    popupMenu.addSeparator();
    popupMenu.add( inclusiveItem );
    popupMenu.add( exclusiveItem );
  }

  /**
   * Creates the toolbar buttons and group menu items. Their listeners are attached later in
   * addMouseListeners, which needs these fields to be set first.
   */
  @Override
  protected void initScrollPane() {
    super.initScrollPane();

    resetButton = new JButton( RESET_FILTERS_ICON );
    resetButton.setName( "reset" );
    resetButton.setToolTipText( "Reset filters to the default excludes" );
    IconLoader.styleToolbarButton( resetButton );

    openButton = new JButton( SessionSettingsPage.openIcon );
    openButton.setName( "open" );
    openButton.setToolTipText( "Replace the current filters with a saved filter template" );
    IconLoader.styleToolbarButton( openButton );

    saveButton = new JButton( SessionSettingsPage.saveIcon );
    saveButton.setName( "save" );
    saveButton.setToolTipText( "Save a filter template from the current filters" );
    IconLoader.styleToolbarButton( saveButton );

    groupMenuItem = new JMenuItem( "Group selected filters", GROUP_CREATE_ICON );
    ungroupMenuItem = new JMenuItem( "Ungroup selected groups", GROUP_DISSOLVE_ICON );
  }

  @Override
  protected void addMouseListeners() {
    super.addMouseListeners();

    resetButton.addActionListener( new ResetListener( this ) );
    openButton.addActionListener( new OpenTemplateListener( this ) );
    saveButton.addActionListener( new SaveTemplateListener( this ) );
    groupMenuItem.addActionListener( new GroupListener( this ) );
    ungroupMenuItem.addActionListener( new UngroupListener( this ) );
  }

  @Override
  protected void populateToolbar( ButtonBarBuilder builder ) {
    super.populateToolbar( builder );

    builder.addButton( resetButton, ButtonBarBuilder.PRIORITY_HIGH );
    builder.addButton( openButton, ButtonBarBuilder.PRIORITY_LOW );
    builder.addButton( saveButton, ButtonBarBuilder.PRIORITY_LOW );
    builder.addGlue( ButtonBarBuilder.PRIORITY_LOW );
  }

  @Override
  protected void buildMenuItems( MenuBuilder builder ) {
    super.buildMenuItems( builder );

    builder.addItem( groupMenuItem, MenuBuilder.PRIORITY_HIGH );
    builder.addItem( ungroupMenuItem, MenuBuilder.PRIORITY_HIGH );
    builder.addSeparator( MenuBuilder.PRIORITY_HIGH );
  }

  /**
   * Save is enabled only when there is at least one top-level row. Grouping needs two or more
   * selected rows that are contiguous, where the first sits under the root and all share one
   * FilterType. Ungrouping needs at least one selected group.
   */
  @Override
  protected void updateState() {
    super.updateState();

    saveButton.setEnabled( getRootRow().getChildrenCount() > 0 );

    ConfigurableTreeTable table = getTable();
    int selectedRows[] = table.getSelectedRows();

    boolean canGroup = false;
    // Example: rows 2, 3 and 4, all INCLUSIVE and under the root, enable Group; rows 2 and 4 do
    // not, and neither do rows 2 and 3 if one is INCLUSIVE and the other EXCLUSIVE.
    if (selectedRows.length > 1 && isContiguous( selectedRows ) && table.getRowAt( selectedRows[0] ).getParent() == getRootRow()) {
      canGroup = true;

      FilterType type = null;
      for (int selectedRow : selectedRows) {
        FilterNode selectedNode = (FilterNode) table.getRowAt( selectedRow );
        FilterType nodeType = selectedNode.getEntry().getType();
        if (type == null) {
          type = nodeType;
        } else {
          if (type != nodeType) {
            canGroup = false;
            break;
          }
        }
      }
    }

    groupMenuItem.setEnabled( canGroup );

    boolean canUngroup = false;
    for (int selectedRow : selectedRows) {
      FilterNode node = (FilterNode) table.getRowAt( selectedRow );
      if (node.getEntry() instanceof FilterGroup) {
        canUngroup = true;
        break;
      }
    }
    ungroupMenuItem.setEnabled( canUngroup );
  }

  @Override
  protected boolean allMovable( int[] selectedRows ) {
    if (selectedRows.length > 0 && getTable().getRowAt( selectedRows[0] ).getParent() != getRootRow()) {
      return false;
    }
    return super.allMovable( selectedRows );
  }

  /**
   * Deleting all members of a group leaves an empty group row, so such rows are removed
   * afterwards.
   */
  @Override
  protected void onDelete() {
    super.onDelete();
    removeEmptyGroups();
  }

  private void removeEmptyGroups() {
    ExpandableRow root = getRootRow();
    // traverse backwards because we delete rows as we go
    for (int index = root.getChildrenCount() - 1; index >= 0; index--) {
      FilterNode node = (FilterNode) root.getChildAt( index );
      if (node instanceof FilterGroupNode && node.getChildrenCount() == 0) {
        getTreeModel().removeRow( node );
      }
    }
  }

  /**
   * Sets the hint flag before adding, so the hint can appear once this row's name edit finishes.
   */
  public void addInclusiveFilter() {
    pendingHint = true;
    addFilter( FilterType.INCLUSIVE );
  }

  /**
   * Appends a row with a placeholder name and opens its name cell for editing. It commits right
   * away, because the row already exists whether or not the edit is finished.
   */
  void addFilter( FilterType type ) {
    FilterConfig config = new FilterConfig();
    config.setType( type );
    config.setName( "package.or.class" );
    FilterNode node = new FilterNode( config, this );
    appendRow( node );
    editName( node );

    commitChanges();
  }

  private void editName( FilterNode node ) {
    // The column index comes from the enum ordinal, so FilterColumn's declaration order must match
    // the table's column order, which getColumnDefs takes from values().
    startEditing( node, FilterColumn.NAME.ordinal() );
  }

  /**
   * Relies on the conditions updateState checks before enabling Group: a contiguous top-level
   * selection of one type with at least one row, since selectedRows[0] is read.
   */
  final void groupSelected() {
    ConfigurableTreeTable table = getTable();
    int[] selectedRows = table.getSelectedRows();

    FilterGroup group = new FilterGroup();
    group.setName( "Filter group" );
    Row rowAt = table.getRowAt( selectedRows[0] );
    // The first selected row's index among root children, where the group is inserted after its
    // members are removed. For example, selecting root children 2 to 4 puts the group at index 2.
    int ajustedIndex = getRootRow().getChildIndex( rowAt );
    List filters = new ArrayList();

    for (int selectedRow : selectedRows) {
      FilterNode node = (FilterNode) table.getRowAt( selectedRow );
      FilterConfig config = node.getEntry();
      // All members share one type, so the last value set is the group's type.
      group.setType( config.getType() );
      filters.add( config );
    }

    group.setFilters( filters );

    SpecTableModel model = getModel();
    // Removes rows from the highest index down, so earlier removals do not shift the indexes still
    // to be removed.
    for (int i = selectedRows.length - 1; i >= 0; i--) {
      model.removeRow( selectedRows[i] );
    }

    FilterGroupNode node = new FilterGroupNode( group, this );
    model.addRow( getRootRow(), ajustedIndex, node );
    // Selects the new group, then opens its name cell so the placeholder "Filter group" can be
    // renamed at once.
    table.selectRow( node, true );

    editName( node );

    commitChanges();
  }

  /**
   * Walks the selection from the bottom up and puts each group's children back in its former root
   * position, selecting them; rows that are not groups are left alone.
   */
  final void ungroupSelected() {
    ConfigurableTreeTable table = getTable();
    SpecTableModel model = getModel();
    ExpandableRow rootRow = getRootRow();
    int[] selectedRows = table.getSelectedRows();
    // Cleared first because the selected indexes go stale as groups are removed and their children
    // inserted.
    table.clearSelection();

    for (int index = selectedRows.length - 1; index >= 0; index--) {
      Row rowAt = table.getRowAt( selectedRows[index] );
      if (rowAt instanceof FilterGroupNode) {
        FilterGroupNode group = (FilterGroupNode) rowAt;
        int pos = rootRow.getChildIndex( group );
        model.removeRow( group );
        for (Object o : group.getChildren()) {
          FilterNode child = (FilterNode) o;
          model.addRow( rootRow, pos, child );

          table.getSelectionModel().addSelectionInterval( pos, pos );
          pos++;
        }
      }
    }

    commitChanges();
  }

  /**
   * Replaces all rows with the chosen template's entries and marks the page modified; does nothing
   * on cancel.
   */
  final void openTemplate() {
    TemplateSaveResult result = pickTemplate( TemplateOperation.OPEN );
    if (result.isCancelled()) {
      return;
    }

    FilterList template = (FilterList) result.getSelected();
    loadFilters( template );
    commitChanges();
  }

  /**
   * Reuses the selected template only if its name equals the name the user entered; otherwise it
   * adds a new FilterSet with that name to the stored templates. Either way the template's entries
   * become the current filters, and the configuration is saved.
   */
  final void saveTemplate() {
    TemplateSaveResult result = pickTemplate( TemplateOperation.SAVE );
    if (result.isCancelled()) {
      return;
    }

    ConfigStore config = ConfigStore.getInstance();
    FilterSet template = (FilterSet) result.getSelected();
    String name = result.getName();
    if (template == null || !((FilterSet) result.getSelected()).getName().equals( name )) {
      template = new FilterSet();
      template.setName( result.getName() );
      config.getOptionsStore().getFilterTemplates().add( template );
    } else {
      template.getEntries().clear();
    }

    template.setEntries( getFilters() );

    config.saveDefault();
  }

  /**
   * If the list returned by the dialog differs from the stored list, it is written back and saved
   * before the result is used.
   */
  private TemplateSaveResult pickTemplate( TemplateOperation action ) {
    if (templates == null) {
      templates = new FilterTemplateStore( getParentDialog() );
    }

    ConfigStore config = ConfigStore.getInstance();
    GeneralSettings options = config.getOptionsStore();
    List list = options.getFilterTemplates();
    TemplateSaveResult result = templates.showDialog( action, list );

    if (!result.getTemplates().equals( list )) {
      options.setFilterTemplates( result.getTemplates() );
      config.saveDefault();
    }

    return result;
  }

  /**
   * After a Yes answer, replaces all rows with a single group holding the default excludes.
   */
  final void resetFilters() {
    YesNo result =
      ((YesNo) FrontendUtil.askEnumOption( this, "The current filters will be lost when you reset the filters to the default excludes.\n\n" +
        "Continue?", YesNo.YES, YesNo.NO, 3 ));
    if (result.isYes()) {
      FilterGroup filters = ProfileConfig.getDefaultExcludes();
      FilterGroupNode node = new FilterGroupNode( filters, this );
      List nodes = new ArrayList();
      nodes.add( node );
      setRows( nodes );

      commitChanges();
    }
  }

  /**
   * The single change hook: each mutating action ends here, and so does each FilterNode edit,
   * through propertyChange.
   */
  public void commitChanges() {
    owner.getSettingsPage().setModified( true );
    owner.updateNoteVisibility();
  }

  @Override
  public boolean canAdd() {
    return false;
  }

  @Override
  protected void onEditFinished() {
    super.onEditFinished();

    if (pendingHint) {
      pendingHint = false;

      // The flag is cleared either way, so the hint shows at most once per addInclusiveFilter
      // call, and only if any rows remain.
      if (getRootRow().getChildrenCount() > 0) {
        FrontendUtil.showMessageLater( this, "<html>To add more inclusive filters, click on the <b>Add</b> button on the right side <br>"
          + "of the filter selector and choose <b>Add inclusive filter</b> in the popup menu.",
          1 );
      }
    }
  }
}
