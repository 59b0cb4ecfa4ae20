package com.zendeno.frontend.history.table;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.JComponent;

import org.jdom2.Element;

/**
 * Base class for table output with a filter bar.
 */
abstract public class TableView extends TableViewBase {
    /**
     * The filter bar shown above the table.
     */
    private FilterBar rowFilter;

    /**
     * Constructor.
     * @param container the container containing this view.
     */
    protected TableView(SectionContainer container) {
        super(container);
    }

    /**
     * Constructor with a content provider.
     * @param container the container containing this view.
     * @param provider  the content provider for the table model.
     */
    protected TableView(SectionContainer container, IconResources provider) {
        super(container, provider);
    }

    /**
     * Create the filter bar for this instance.
     * @return the filter bar for this instance.
     */
    abstract protected FilterBar createRowFilter();

    /**
     * Get the filter of the table.
     * @return the filter of the table.
     */
    final public FilterBar getRowFilter() {
        return rowFilter;
    }

    /**
     * Create the filter bar.
     * @see #createRowFilter()
     */
    @Override
    protected void createCards() {
        super.createCards();
        // The filter bar is only created here, after the superclass UI. Until then getRowFilter()
        // returns null, so refresh(), bindTable() and row filtering need initUi() to have run.
        rowFilter = createRowFilter();
    }

    /**
     * Get the table model.
     * @return the table model.
     */
    public TableModelBase getFilteredTable() {
        return (TableModelBase) super.getDataModel();
    }

    /**
     * Add the normal table and the filter bar to this container.
     */
    @Override
    protected void layoutPanel() {
        super.layoutPanel();

        if (hasFilterBar()) {
            getContentPanel().add(rowFilter, BorderLayout.NORTH);
        }
    }

    protected boolean hasFilterBar() {
        return true;
    }

    /**
     * Refresh the view and the filter bar.
     */
    @Override
    public void refresh() {
        super.refresh();
        rowFilter.repaint();
    }

    /**
     * Build the columns in the table model and in the FilterBar.
     */
    @Override
    public void bindTable() {
        // The order matters. The model rebuilds its columns first, then the filter bar reads them,
        // so its selected column is one of the instances that matchesFilter() iterates. Only after
        // that is the table bound.
        getFilteredTable().buildColumns();
        rowFilter.refreshColumns();
        super.bindTable();
    }

    @Override
    protected Element createXmlElement(Row row) {
        if (row instanceof TableModelAdapter) {
            TableModelAdapter modelRow = (TableModelAdapter) row;
            String elementName = modelRow.getElementName();

            if (elementName != null) {
                Element element = new Element(elementName);

                // The export walks the columns of the model behind the tree table, not the
                // filterable column list.
                for (Iterator i = ((TableModelBase) getModel4().getDataModel()).getColumns().iterator(); i.hasNext();) {
                    Column column = (Column) i.next();
                    String tooltip = column.getTooltip(modelRow);

                    // The tooltip is used as the attribute name. Columns without a tooltip are
                    // left out of the element.
                    if (tooltip != null) {
                        int columnIndex = column.getColumnIndex();
                        Object value = modelRow.getValueAt(columnIndex);

                        // The renderer is called with row 0 and as unselected and unfocused, only
                        // to obtain the text shown for the value.
                        element.setAttribute(tooltip, TableRowHelper.getComponentText((JComponent) column.getRenderer().getTableCellRendererComponent(getTable(), value, false, false, 0, columnIndex)));
                    }
                }

                return element;
            }
        }

        // Rows that are not TableModelAdapter instances, or that have no element name, produce no
        // element.
        return null;
    }

    @Override
    public MonitorTableModel getDataModel() {
        return getFilteredTable();
    }
}
