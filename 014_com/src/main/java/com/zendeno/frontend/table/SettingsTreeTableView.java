/*
 * Tree table view that owns a search settings component. The subclass creates it after the table
 * is initialized, and it is placed above the content when isSettingsVisible allows. The settings
 * drive filtering in the FilterableTreeModel2 row model. refreshModel reloads the tree rows under
 * the model's lock, refreshColumns rebuilds the model's columns and clears the settings, and
 * createElement turns tree rows into XML elements using each column's rendered text.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

import org.jdom2.Element;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class SettingsTreeTableView<F extends ProfilerWindow, T, M extends FilterableTreeModel2<T>, S extends SearchSettings> extends AbstractTreeTableView {

    // Created in initTable, so it is null before that call; onTableOpen, refreshColumns and
    // initCliOptions all use it.
    private S settings;

    protected SettingsTreeTableView(SectionPanel parent) {
        super(parent);
    }

    protected SettingsTreeTableView(SectionPanel parent, ViewColumn column) {
        super(parent, column);
    }

    protected abstract S createSettings();

    /**
     * Returns the search settings of this view.
     *
     * @return the search settings
     */
    public final S showExportDialog() {
        return settings;
    }

    public void refreshModel() {
        // Without a tree table, the row model's rows are set to null. Otherwise the tree is
        // rebuilt while holding the model's lock, passing no rows, so reloadRows keeps the data
        // and only calls updateColumn with -1.
        if (getTable2() == null) {
            getRowModel().setRows((ArrayList<?>)null);
        } else {
            synchronized (((FilterableTreeModel2) getModel3().getDataModel()).getLock()) {
                reloadRows(null, -1);
            }
        }
    }

    @Override
    protected void initTable() {
        super.initTable();

        // Created after the superclass has set up the table; initCliOptions adds this component to
        // the content panel, so it must exist by then.
        settings = createSettings();
    }

    public M getRowModel() {
        return (M)super.getDataModel();
    }

    @Override
    protected void initCliOptions() {
        super.initCliOptions();

        if (isSettingsVisible()) {
            getContentPanel().add(settings, BorderLayout.NORTH);
        }
    }

    /**
     * This method is called by {@link #initCliOptions} to determine whether {@link #settings} will be added to
     * the content panel.
     *
     * The default implementation returns <code>true</code>
     *
     * @return indicates whether the settings shall be added to the content panel
     */
    protected boolean isSettingsVisible() {
        return true;
    }

    @Override
    public void onTableOpen() {
        super.onTableOpen();
        settings.refresh();
    }

    @Override
    public void refreshColumns() {
        // Columns are rebuilt first, which also gives a fresh filter column list; then the
        // settings are cleared before the superclass refresh runs.
        getRowModel().updateColumns();
        settings.clear();

        super.refreshColumns();
    }

    @Override
    protected Element createElement(Row row) {
        if (row instanceof TreeRow) {
            TreeRow treeRow = (TreeRow)row;

            // The tooltip text serves as the XML element name. Rows without one produce no
            // element, and appendRows then skips them together with their subtrees.
            String elementName = treeRow.getTooltip();
            if (elementName != null) {
                Element element = new Element(elementName);

                List<ColumnDefinition<T>> columns = ((FilterableTreeModel2) getModel3().getDataModel()).getColumns();
                for (ColumnDefinition column : columns) {
                    // Only columns that give a group value for this row become attributes, keyed
                    // by that value. The attribute text is what the column's renderer shows for
                    // row 0 with no selection or focus.
                    String attributeKey = column.getGroupValue(treeRow);
                    if (attributeKey != null) {
                        int columnIndex = column.getIndex();
                        Object value = treeRow.getValueAt(columnIndex);

                        TableCellRenderer cellRenderer = column.getRenderer();
                        JComponent cellComponent = (JComponent)cellRenderer.getTableCellRendererComponent(getTable2(), value, false, false, 0, columnIndex);

                        String text = TableTextExtractor.getCellText(cellComponent);
                        element.setAttribute(attributeKey, text);
                    }
                }

                return element;
            }
        }

        return null;
    }

    @Override
    public SortableTableModel getDataModel() {
        return getRowModel();
    }
}
