/*
 * Extends the filter panel with a combo box that limits text filtering to one of the table's
 * filter columns or, at its first entry, to all of them. Building the combo reads the columns
 * through the table field, so initialization waits until that field is set. Choosing a combo entry
 * reapplies the filter only when some filter text is present.
 */
package com.zendeno.frontend.table;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.filter.FilterItem;
import com.zendeno.frontend.filter.FilterPanel;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public abstract class ColumnFilterPanel<S extends FilterItem,C> extends FilterPanel<S>
{
	private JComboBox filterCombo;
	private AbstractTableView<MainWindow,C,?,?> table;

	protected ColumnFilterPanel( AbstractTableView<MainWindow,C,?,?> table )
	{
		super( table );
		this.table = table;
		// Called here, after table is assigned, because createComboModel reads the columns through
		// it.
		init();
	}

	@Override
	protected boolean shouldInit()
	{
		return false;
	}

	@Override
	public void actionPerformed( ActionEvent event )
	{
		if ( isUpdating() ) return;

		if ( event.getSource() == filterCombo )
		{
			String filterText = getInputText();
			if ( ( filterText != null ) && !filterText.isEmpty() )
			{
				applyFilter();
				refresh();
			}
		}
		else
			super.actionPerformed( event );
	}

	public DataColumn<C> getSelectedColumn()
	{
		Object selectedItem = filterCombo.getSelectedItem();
		// The leading "All text fields" entry is a String, so it yields null, meaning no single
		// column.
		if ( selectedItem instanceof DataColumn )
		{
			DataColumn<C> column = ( DataColumn<C> ) selectedItem;

			List<DataColumn<C>> columns = getColumns();

			// Fetch the corresponding column from the current list of columns.
			return columns.get( columns.indexOf( column ) );
		}
		else
			return null;
	}

	@Override
	protected void clearFilters()
	{
		super.clearFilters();
		// Index 0 is the "All text fields" entry.
		filterCombo.setSelectedIndex( 0 );
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();

		DefaultComboBoxModel model = createComboModel();
		filterCombo = SwingLafUtils.configure( new JComboBox<>( model ) );
	}

	@Override
	protected void addListeners()
	{
		super.addListeners();
		filterCombo.addActionListener( this );
	}

	@Override
	protected void addNameLabel()
	{
		// Without filter columns the combo would hold only "All text fields", so the plain name
		// label is shown instead.
		if ( getColumns().size() == 0 )
			super.addNameLabel();
		else
		{
			add( new JLabel( "Filter by" ), "gapleft unrel" );
			add( filterCombo );
		}
	}

	private DefaultComboBoxModel createComboModel()
	{
		DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
		comboBoxModel.addElement( "All text fields" );
		for ( DataColumn<C> column: getColumns() )
			comboBoxModel.addElement( column );
		return comboBoxModel;
	}

	protected List<DataColumn<C>> getColumns()
	{
		return table.getModel().getFilterColumns();
	}

	public void refreshModel()
	{
		// DefaultComboBoxModel selects the first element added, so the selection returns to "All
		// text fields".
		filterCombo.setModel( createComboModel() );
	}

	public void selectColumn( DataColumn<C> column, String filterText )
	{
		filterCombo.setSelectedItem( column );
		setFilterText( filterText );
	}

	@Override
	protected boolean allowsExactMatch()
	{
		DataColumn<C> selectedColumn = getSelectedColumn();
		// Exact matching follows the chosen column's aggregate flag, or the superclass rule when
		// all fields are searched.
		if ( selectedColumn == null ) return super.allowsExactMatch();
		else return selectedColumn.isAggregate();
	}
}
