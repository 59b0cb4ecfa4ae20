/*
 * Adds a column filter panel to a table view whose model filters rows, and keeps the panel in step
 * when columns are rebuilt. Subclasses create the selector after the base components; it is laid
 * out above the table and is reset or refreshed along with it. Rows are exported as XML elements
 * whose attributes come from the column renderers.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.view.TableContext;
import com.zendeno.frontend.window.view.TableRowSource;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;

import org.jdom.Element;

public abstract class AbstractTableView<F extends BaseWindow, T, M extends FilteredTableModel<T>, S extends ColumnFilterPanel> extends AbstractTableViewBase<F, M>
{
	private S selector;

	protected AbstractTableView( TableContext<F> context )
	{
		super( context );
	}

	protected AbstractTableView( TableContext<F> context, TableRowSource<F> rowSource )
	{
		super( context, rowSource );
	}

	protected abstract S createSelector( );

	public final S getSelector()
	{
		return selector;
	}

	@Override
	protected void createComponents( )
	{
		super.createComponents();

		// Created after the base components exist; layoutComponents and reset both use it, so it
		// must be set before they run.
		selector = createSelector( );
	}

	@Override
	public M getModel( )
	{
		return ( M ) super.getModel();
	}

	@Override
	protected void layoutComponents( )
	{
		super.layoutComponents();

		if ( hasSelector() )
			getContentPanel().add( selector, BorderLayout.NORTH );
	}

	protected boolean hasSelector()
	{
		return true;
	}

	@Override
	public void reset()
	{
		super.reset();
		selector.reset();
	}

	@Override
	public void refreshColumns()
	{
		// The model rebuilds first so that the selector's combo reads the new filter columns.
		getModel().rebuildColumns();
		selector.refreshModel();
		super.refreshColumns();
	}

	@Override
	protected Element createExportRow( Row row )
	{
		// Only expandable rows with a tooltip are exported. The tooltip names the element, and
		// each column with an export name adds an attribute holding its rendered text. Any other
		// row yields null.
		if ( row instanceof ExpandableValueRow )
		{
			ExpandableValueRow valueRow = ( ExpandableValueRow ) row;
			String toolTipText = valueRow.getToolTip();
			if ( toolTipText != null )
			{
				Element rowElement = new Element( toolTipText );
				List<DataColumn> columns = ( List<DataColumn> ) ( ( FilteredTableModel ) getTableComponent().getTableModel() ).getColumns();
				for ( DataColumn column: columns )
				{
					String attributeName = column.getExportName( valueRow );
					if ( attributeName != null )
					{
						int columnIndex = column.getIndex();
						Object value = valueRow.getValueAt( columnIndex );

						JComponent component = ( JComponent ) column.getRenderer().getTableCellRendererComponent( getTable(), value, false, false, 0, columnIndex );
						rowElement.setAttribute( attributeName, TableExporter.cellText( component ) );
					}
				}

				return rowElement;
			}
		}

		return null;
	}
}
