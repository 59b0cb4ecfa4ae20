/*
 * Edits the ordered list of profiler filters as a table, where each row wraps a FilterConfig and
 * top-level group rows hold filters of one type. Rows arrive through setFilterConfig, opening a
 * template, resetting to the default excludes, the package browser or the add popup. Every such
 * change ends in modified(), which marks the owner busy and refreshes the session. updateState
 * decides when grouping and ungrouping are offered, and onRefresh drops groups left with no
 * children. Templates are read from and written to the ProfilerConfig settings store through one
 * chooser dialog that is created on first use.
 */
package com.zendeno.frontend.filterselector;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.selection.DialogAction;
import com.welneria.framework.selection.SelectionResult;
import com.welneria.framework.gui.ButtonUtil;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.list.table.Column;
import com.welneria.framework.gui.list.table.RowListPanel;
import com.welneria.framework.gui.list.table.RowTable;
import com.welneria.framework.gui.list.table.RowTableModel;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.IconCache;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.frontend.session.filters.FilterSession;
import com.zendeno.frontend.selection.PackageSelectionPanel;
import com.zendeno.frontend.selection.SelectionMode;
import com.zendeno.frontend.selection.SelectionSource;
import com.zendeno.settings.ProfileSettings;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterListConfig;
import com.zendeno.filter.FilterType;
import com.zendeno.filter.GroupFilterConfig;
import com.zendeno.filter.NamedFilterList;
import com.zendeno.export.AppSettings;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class FilterSelectorPanel extends RowListPanel<FilterRow>
{
	/**
	 * These action names are given with setName to the reset, open and save buttons and to the
	 * browse popup item.
	 */
	public static final String ACTION_RESET ="reset";

	public static final String ACTION_OPEN ="open";

	public static final String ACTION_SAVE ="save";

	public static final String ACTION_BROWSE ="browse";

	private static final Icon GROUP_CREATE_ICON=IconLoader.load("group_create_16.png");

	private static final Icon GROUP_DISSOLVE_ICON=IconLoader.load("group_dissolve_16.png");

	private static final Icon RESET_FILTERS_ICON=IconLoader.load("reset_filters_16.png");
	
	private static final Icon FIND_ICON=IconLoader.load("find_16.png");
	
	/**
	 * Runs once when the class loads, before any panel exists. String cells tagged with the
	 * package context get a PackageOrClassEditor, and cells tagged with the group-name context get
	 * a GroupNameEditor and a GroupIconRenderer. The editors are registered as constructor
	 * references so the manager can build new editor instances.
	 */
	static
	{
		CellEditorManager.registerEditor(String.class,PackageOrClassEditor::new,PackageOrClassEditor.PACKAGE_CONTEXT);
		CellEditorManager.registerEditor(String.class,GroupNameEditor::new,GroupNameEditor.GROUP_NAME_CONTEXT);

		CellRendererManager.registerRenderer(String.class,new GroupIconRenderer(),GroupNameEditor.GROUP_NAME_CONTEXT);
	}

	/**
	 * Also handed to super; kept here as a FilterSession to reach the class source, the owner
	 * window, the read-only flag and refresh.
	 */
	private FilterSession session;

	private JButton _resetButton;

	private JMenuItem _groupMenuItem;

	private JMenuItem _ungroupMenuItem;

	private JButton _openButton;

	private JButton _saveButton;

	private FilterTemplateChooser _templateChooser;

	/**
	 * Set by addProfiledPackages and cleared the next time onShown runs, so the hint appears at
	 * most once per request.
	 */
	private boolean _showAddHint;

	public FilterSelectorPanel(FilterSession session)
	{
		super(session);
		this.session=session;
		initialize();
	}

	public FilterSession getSession()
	{
		return session;
	}

	@Override
	protected boolean supportsCopy()
	{
		return false;
	}

	/**
	 * A null result means no class source or a cancelled browser, and nothing changes. A chosen
	 * filter is added only if no current row holds an equal FilterConfig. modified() runs once,
	 * and only if at least one row was added.
	 */
	private void addFiltersFromBrowser()
	{
		List<FilterRow> rows=chooseFilters(SelectionMode.MULTIPLE_ANY);

		if (rows!=null)
		{
			List<FilterRow> currentRows=getRows();
			boolean modified=false;
			for (FilterRow row : rows)
			{
				if (!containsFilter(currentRows,row))
				{
					modified=true;
					addRow(row);
				}
			}

			if (modified)
			{
				modified();
			}
		}
	}

	/**
	 * Linear scan that compares configs with equals, so two rows count as duplicates by content,
	 * not by identity.
	 */
	private boolean containsFilter(List<FilterRow> rows,FilterRow newRow)
	{
		for (FilterRow row : rows)
		{
			if (row.getElement().equals(newRow.getElement()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null after a warning when no class source exists yet, and null when the browser is
	 * cancelled. Otherwise it returns one new FilterRow per selected name, all with the type
	 * chosen in the browser. The session config comes from the SessionSettingsDialog when that is
	 * the parent window, else from the owner's SessionFrame.
	 */
	public List<FilterRow> chooseFilters(SelectionMode selectionMode)
	{
		SelectionSource source=session.getSource();

		if (source==null)
		{
			IconLoader.showMessage(this,"Loaded classes not available",
				"No information about classes is available at this point.\n\n"+
				"Please use the \""+FilterType.PROFILED.getAddText()+"\" option instead for manual entry.\n\n"+
				"Once the session is running, you can come back to this dialog\n"+
				"and select profiled packages in the package browser.",
				JOptionPane.WARNING_MESSAGE
			);

			return null;
		}
		else
		{
			Window window=session.getOwner().getParentWindow();
			SessionConfig sessionConf;

			if (window instanceof SessionSettingsDialog)
			{
				sessionConf=((SessionSettingsDialog)window).getSessionConf();
			}
			else
			{
				sessionConf=((SessionFrame)session.getOwner().getFrame()).getSessionConf();
			}

			PackageSelectionPanel packageSelectionPanel=PackageSelectionPanel.create(
				selectionMode,getSettings(),source,sessionConf
			);
			// The selection is read only after setVisible returns and the panel has been disposed.
			packageSelectionPanel.setVisible(true);
			packageSelectionPanel.dispose();

			if (packageSelectionPanel.isCancelled())
			{
				return null;
			}
			else
			{
				FilterType type=packageSelectionPanel.getSelectedType();
				List<String> classes=packageSelectionPanel.getSelectedNames();
				List<FilterRow> rows=new ArrayList<>(classes.size());

				for (String clazzOrPackage : classes)
				{
					// Each selected name gets a trailing dot, e.g. "com.example" becomes
					// "com.example.".
					clazzOrPackage=clazzOrPackage+".";

					FilterRow row=new FilterRow(new FilterConfig(type,clazzOrPackage),this);

					rows.add(row);
				}

				return rows;
			}
		}
	}

	private StackedDialog getSettings()
	{
		return session.getOwner().getDialog();
	}

	/**
	 * Replaces all rows. GroupFilterConfig entries become GroupRow instances and every other
	 * config becomes a plain FilterRow, keeping list order.
	 */
	public void setFilterConfig(FilterListConfig filterListConfig)
	{
		List<FilterConfig> filters=filterListConfig.getFilters();
		List<FilterRow> rows=new ArrayList<>(filters.size());

		for (FilterConfig filter : filters)
		{
			FilterRow row;

			if (filter instanceof GroupFilterConfig)
			{
				row=new GroupRow((GroupFilterConfig)filter,this);
			}
			else
			{
				row=new FilterRow(filter,this);
			}

			rows.add(row);
		}

		setRows(rows);
	}

	/**
	 * Builds a new list holding each row's FilterConfig in the order getRows returns them, so
	 * groups come back as GroupFilterConfig entries.
	 */
	public List<FilterConfig> getFilters()
	{
		List<FilterRow> rows=getRows();
		List<FilterConfig> filters=new ArrayList<>();

		for (FilterRow filterRow : rows)
		{
			filters.add(filterRow.getElement());
		}

		return filters;
	}

	@Override
	public Column[] getColumns()
	{
		return FilterColumn.values();
	}

	@Override
	public boolean isEditable()
	{
		return !isReadOnly();
	}

	@Override
	public boolean isSelectable()
	{
		return true;
	}

	@Override
	protected boolean supportsAdd()
	{
		return true;
	}

	/**
	 * After the base items come a browse entry, a separator, and one add entry per FilterType in
	 * enum order. Each entry is named after its enum constant.
	 */
	@Override
	protected void populatePopup(JPopupMenu popup)
	{
		super.populatePopup(popup);

		JMenuItem menuItem=new JMenuItem("Add filters from package browser",FIND_ICON);
		menuItem.setName(ACTION_BROWSE);
		menuItem.addActionListener(e-> addFiltersFromBrowser());
		popup.add(menuItem);

		popup.addSeparator();

		for (FilterType filterType : FilterType.values())
		{
			FilterType _filterType=filterType;

			menuItem=new JMenuItem(_filterType.getAddText(),IconCache.getSmallIcon(_filterType));
			menuItem.setName(_filterType.name());
			menuItem.addActionListener(e->addFilter(_filterType));
			popup.add(menuItem);
		}
	}

	/**
	 * addListeners, populateButtons and populateMenus dereference these fields, so this must have
	 * created them before those run.
	 */
	@Override
	protected void createComponents()
	{
		super.createComponents();

		_resetButton=new JButton(RESET_FILTERS_ICON);
		_resetButton.setName(ACTION_RESET);
		_resetButton.setToolTipText("Reset filters to the default excludes");
		ButtonUtil.styleButton(_resetButton);

		_openButton=new JButton(SessionSettingsDialog.OPEN_ICON);
		_openButton.setName(ACTION_OPEN);
		_openButton.setToolTipText("Replace the current filters with a saved filter template");
		ButtonUtil.styleButton(_openButton);

		_saveButton=new JButton(SessionSettingsDialog.SAVE_ICON);
		_saveButton.setName(ACTION_SAVE);
		_saveButton.setToolTipText("Save a filter template from the current filters");
		ButtonUtil.styleButton(_saveButton);

		_groupMenuItem=new JMenuItem("Group selected filters",GROUP_CREATE_ICON);

		_ungroupMenuItem=new JMenuItem("Ungroup selected groups",GROUP_DISSOLVE_ICON);
	}

	@Override
	protected void addListeners()
	{
		super.addListeners();

		_resetButton.addActionListener((e)->resetFilters());
		_openButton.addActionListener((e)->openTemplate());
		_saveButton.addActionListener((e)->saveTemplate());
		// Grouping and ungrouping also check canModify before acting, while reset, open and save
		// do not.
		_groupMenuItem.addActionListener((e)->
		{
			if (canModify())
			{
				groupSelected();
			}
		});
		_ungroupMenuItem.addActionListener((e) ->
		{
			if (canModify())
			{
				ungroupSelected();
			}
		});
	}

	@Override
	protected void populateButtons(ToolBarBuilder buttonList)
	{
		super.populateButtons(buttonList);

		buttonList.add(_resetButton,ToolBarBuilder.PRIORITY_HIGH);
		buttonList.add(_openButton,ToolBarBuilder.PRIORITY_LOW);
		buttonList.add(_saveButton,ToolBarBuilder.PRIORITY_LOW);
		buttonList.addSpacer(ToolBarBuilder.PRIORITY_LOW);
	}

	@Override
	protected void populateMenus(MenuBuilder menuBuilder)
	{
		super.populateMenus(menuBuilder);

		menuBuilder.add(_groupMenuItem,MenuBuilder.PRIORITY_NORMAL);
		menuBuilder.add(_ungroupMenuItem,MenuBuilder.PRIORITY_NORMAL);
		menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
	}

	/**
	 * Save needs at least one top-level row. Group needs more than one selected row, a contiguous
	 * run, a first row directly under the root, and one shared FilterType. For example, top-level
	 * rows 2, 3 and 4, all PROFILED, enable it, while rows 2 and 4 do not. Ungroup needs any
	 * selected group. Both are off when the session is read-only.
	 */
	@Override
	protected void updateState()
	{
		super.updateState();

		_saveButton.setEnabled(getRootRow().getChildrenCount()>0);

		RowTable table=getTable();
		int[] selectedRows=table.getSelectedRows();

		boolean groupEnabled=false;

		if (selectedRows.length>1)
		{
			if (isContiguous(selectedRows))
			{
				if (table.getRowAt(selectedRows[0]).getParent()==getRootRow())
				{
					FilterType commonType=null;
					groupEnabled=true;

					for (int selectedRow : selectedRows)
					{
						FilterType rowType=((FilterRow)table.getRowAt(selectedRow)).getElement().getType();
						if (commonType==null)
						{
							commonType=rowType;
						}
						else if (commonType!=rowType)
						{
							groupEnabled=false;
							break;
						}
					}
				}
			}
		}

		boolean readOnly=isReadOnly();

		_groupMenuItem.setEnabled(groupEnabled && !readOnly);

		boolean hasGroup=false;

		for (int selectedRow : selectedRows)
		{
			FilterRow row=(FilterRow)table.getRowAt(selectedRow);
			FilterConfig filterConfig=row.getElement();
			if (filterConfig instanceof GroupFilterConfig)
			{
				hasGroup=true;
				break;
			}
		}

		_ungroupMenuItem.setEnabled(hasGroup && !readOnly);
	}

	private boolean isReadOnly()
	{
		return session.isReadOnly();
	}

	/**
	 * A selection whose first row sits inside a group is rejected before the base checks run, so
	 * group members cannot be acted on from here.
	 */
	@Override
	protected boolean isSelectionValid(int[] selectedRows)
	{
		if (selectedRows.length>0 && getTable().getRowAt(selectedRows[0]).getParent()!=getRootRow())
		{
			return false;
		}
		else
		{
			return super.isSelectionValid(selectedRows);
		}
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		removeEmptyGroups();
	}

	/**
	 * Walks the root's children from last to first so that removing a child does not shift the
	 * indices still to be visited.
	 */
	private void removeEmptyGroups()
	{
		ExpandableRow root=getRootRow();

		for (int i=root.getChildrenCount()-1 ; i>=0 ; i--)
		{
			FilterRow row=(FilterRow)root.getChildAt(i);

			if (row instanceof GroupRow)
			{
				if (row.getChildrenCount()==0)
				{
					getModel().removeRow(row);
				}
			}
		}
	}

	/**
	 * Adds a PROFILED placeholder row and arms the one-time hint shown by onShown.
	 */
	public void addProfiledPackages()
	{
		_showAddHint=true;
		addFilter(FilterType.PROFILED);
	}

	/**
	 * Adds a row with the placeholder name "package.or.class" and opens its name cell for editing
	 * right away. It then refreshes the session.
	 */
	private void addFilter(FilterType filterType)
	{
		FilterConfig filterConfig=new FilterConfig();
		filterConfig.setType(filterType);
		filterConfig.setName("package.or.class");
		FilterRow row=new FilterRow(filterConfig,this);

		addRow(row);
		editNewFilter(row);

		modified();
	}

	private void editNewFilter(FilterRow row)
	{
		editCell(row,FilterColumn.NAME.ordinal());
	}

	/**
	 * Relies on the selection rules that updateState enforces. The group type is copied from every
	 * row in turn, so it ends as the last row's type, which equals the others' when those rules
	 * held. The group takes the first row's index among the root's children. Rows are removed from
	 * the highest index down so lower indices stay valid. For example, with rows 3, 4 and 5
	 * selected, it removes 5, then 4, then 3, and inserts the group at 3. Finally it selects the
	 * group and edits its name.
	 */
	private void groupSelected()
	{
		RowTable table=getTable();
		int[] selectedRows=table.getSelectedRows();
		GroupFilterConfig groupConfig=new GroupFilterConfig();
		groupConfig.setName("Filter group");
		Row row=table.getRowAt(selectedRows[0]);
		int pos=getRootRow().getChildIndex(row);

		List<FilterConfig> filters=new ArrayList<>();
		for (int selectedRow : selectedRows)
		{
			FilterRow filterRow=(FilterRow)table.getRowAt(selectedRow);
			FilterConfig filterConfig=filterRow.getElement();
			groupConfig.setType(filterConfig.getType());
			filters.add(filterConfig);
		}
		groupConfig.setFilters(filters);

		RowTableModel model=getTableModel();
		for (int i=selectedRows.length-1 ; i>=0 ; i--)
		{
			model.removeRow(selectedRows[i]);
		}

		GroupRow groupRow=new GroupRow(groupConfig,this);
		model.addRow(getRootRow(),pos,groupRow);
		table.select(groupRow,true);
		editNewFilter(groupRow);

		modified();
	}

	/**
	 * Clears the selection, then walks the old selection from last to first so that changes below
	 * do not move rows not yet visited. Each group is replaced in place by its children in their
	 * original order, and each child is selected as it is inserted.
	 */
	@SuppressWarnings("unchecked")
	private void ungroupSelected()
	{
		RowTable table=getTable();
		RowTableModel model=getTableModel();
		ExpandableRow root=getRootRow();

		int[] selectedRows=table.getSelectedRows();
		table.clearSelection();

		for (int i=selectedRows.length-1 ; i>=0 ; i--)
		{
			Row row=table.getRowAt(selectedRows[i]);

			if (row instanceof GroupRow)
			{
				GroupRow groupRow=(GroupRow)row;
				int pos=root.getChildIndex(groupRow);
				model.removeRow(groupRow);

				for (FilterRow filterRow : (List<FilterRow>)(List)groupRow.getChildren())
				{
					model.addRow(root,pos,filterRow);
					table.getSelectionModel().addSelectionInterval(pos,pos);
					pos++;
				}
			}
		}

		modified();
	}

	/**
	 * Nothing changes when the dialog returns an empty result. Otherwise the chosen template
	 * replaces every current row.
	 */
	private void openTemplate()
	{
		SelectionResult<NamedFilterList> selectionResult=showTemplateDialog(DialogAction.OPEN);

		if (!selectionResult.isEmpty())
		{
			setFilterConfig((FilterListConfig)selectionResult.getItem());
			modified();
		}
	}

	/**
	 * If the dialog returns an existing template whose name equals the entered name, that
	 * template's filters are cleared and overwritten in place. Otherwise a new template with the
	 * entered name is appended to the store. For example, selecting "web" but typing "web2"
	 * creates "web2" and leaves "web" untouched. The store is then saved asynchronously.
	 */
	private void saveTemplate()
	{
		SelectionResult<NamedFilterList> selectionResult=showTemplateDialog(DialogAction.SAVE);

		if (!selectionResult.isEmpty())
		{
			ProfilerConfig settings=ProfilerConfig.getInstance();
			NamedFilterList filterTemplate=null;
			NamedFilterList template=selectionResult.getItem();
			String result=selectionResult.getName();

			if (template!=null)
			{
				if (selectionResult.getItem().getName().equals(result))
				{
					filterTemplate=template;
					filterTemplate.getFilters().clear();
				}
			}

			if (filterTemplate==null)
			{
				filterTemplate=new NamedFilterList();
				filterTemplate.setName(selectionResult.getName());
				settings.getSettingsStore().getFilterTemplates().add(filterTemplate);
			}

			filterTemplate.setFilters(getFilters());
			settings.saveAsync();
		}
	}

	/**
	 * The chooser is built once and reused. If the list was edited inside the dialog, the store's
	 * templates are replaced with the result's items and saved, even when the result itself is
	 * empty.
	 */
	private SelectionResult<NamedFilterList> showTemplateDialog(DialogAction action)
	{
		if (_templateChooser==null)
		{
			_templateChooser=new FilterTemplateChooser(getSettings());
		}

		ProfilerConfig settings=ProfilerConfig.getInstance();
		AppSettings profileDefaults=settings.getSettingsStore();
		List<NamedFilterList> filterTemplates=profileDefaults.getFilterTemplates();
		SelectionResult<NamedFilterList> selectionResult=_templateChooser.showDialog(action,filterTemplates);

		if (_templateChooser.isModified())
		{
			profileDefaults.setFilterTemplates(selectionResult.getItems());
			settings.saveAsync();
		}

		return selectionResult;
	}

	/**
	 * After a yes, every row is replaced by a single group row built from the default excludes.
	 */
	private void resetFilters()
	{
		if (IconLoader.showYesNo(this,"Confirm reset","The current filters will be lost when you reset the "+
			"filters to the default excludes.\n\nContinue?",YesNo.YES,YesNo.NO,JOptionPane.QUESTION_MESSAGE).isYes())
		{
			GroupFilterConfig defaults=ProfileSettings.loadDefaultExcludes();
			GroupRow groupRow=new GroupRow(defaults,this);
			ArrayList<FilterRow> rows=new ArrayList<>();

			rows.add(groupRow);
			setRows(rows);

			modified();
		}
	}

	/**
	 * Every edit path in this panel funnels here: the owner is marked busy and the session
	 * recomputes.
	 */
	@Override
	public void modified()
	{
		session.getOwner().setBusy(true);
		session.refresh();
	}

	/**
	 * The hint flag is consumed even when the message is skipped, and the message appears only if
	 * the panel has at least one row when shown.
	 */
	@Override
	protected void onShown()
	{
		super.onShown();

		if (_showAddHint)
		{
			_showAddHint=false;

			if (getRootRow().getChildrenCount()>0)
			{
				IconLoader.showInfo(this,"Adding more filters",
					"To add more profiled packages, click on the \"Add\" button on the right side\n"+
					"of the filter selector and choose \""+FilterType.PROFILED.getAddText()+"\" in the popup menu.",
					JOptionPane.INFORMATION_MESSAGE
				);
			}
		}
	}
}
