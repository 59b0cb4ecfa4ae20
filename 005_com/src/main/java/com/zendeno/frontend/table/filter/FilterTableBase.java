/*
 * Base table host for filterable views. It creates its filter bar in initTable, places it above
 * the table, passes activation and closing on to it, and casts the table model to the filter model
 * type M. On refreshData, the model rebuilds its columns first, then the bar reloads its column
 * list from them, and only then does the base refresh run. It also describes filter options as
 * text and turns tree rows into XML elements.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.listener.FilterOptions;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.NestedTable;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.d.b.grid.TableTextUtils;
import com.zendeno.frontend.d.b.grid.TreeHost;

import java.awt.BorderLayout;
import java.util.List;
import java.util.StringJoiner;

import javax.swing.JComponent;
import javax.swing.JTable;

import org.jdom2.Element;

public abstract class FilterTableBase<F extends ActiveViewHolder, T, M extends FilterModelBase<T>, S extends FilterBar> extends TreeHost {
    /**
     * Null until initTable runs; initLayout, onActivate, onClose and refreshData all dereference
     * it.
     */
    private S menu;

    protected abstract S createMenu();

    protected FilterTableBase(FilterSectionPanel table) {
        super(table);
    }

    protected FilterTableBase(FilterSectionPanel table, DetailColumn combo) {
        super(table, combo);
    }

    public final S getMenu() {
        return menu;
    }

    @Override
    protected void initTable() {
        super.initTable();
        menu = createMenu();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        // Subclasses return false from hasNorthPanel to keep the bar out of the layout.
        if (hasNorthPanel())
            getContentPanel().add(menu.asComponent(), BorderLayout.NORTH);
    }

    public M getModel() {
        return (M)super.getTableModel();
    }

    protected boolean hasNorthPanel() {
        return true;
    }

    @Override
    public void onActivate() {
        super.onActivate();
        menu.activate();
    }

    @Override
    public void onClose() {
        super.onClose();
        menu.deactivate();
    }

    public void refreshTable() {
        // Without a flat table, the nested rows are collapsed before the model's rows are reset.
        // With one, the flat update runs while holding the flat model's lock.
        if (getFlatTable() == null) {
            JTable table = getTable();
            if (table instanceof NestedTable)
                ((NestedTable)table).collapseAllRows();
            getModel().setRows((List)null);
        }
        else {
            synchronized (((FilterModelBase)getFlatTableHolder().getModel()).getLock()) {
                updateFlatTable((List)null, -1);
            }
        }
    }

    @Override
    public void refreshData() {
        // Order matters: the bar's column list reads the model's filter columns, so those must be
        // rebuilt first.
        getModel().rebuildColumns();
        menu.refreshColumns();
        super.refreshData();
    }

    protected String describeFilter(FilterOptions options) {
        StringJoiner joiner = new StringJoiner(", ");
        // Example: with exclude and case sensitive both on, the result is the match mode text,
        // then the exclude text, then the case text, joined by commas.
        joiner.add(FrontendMessages.getMessage("filter.option.match.mode.0", options.getMatchMode()));
        if (options.isExclude())
            joiner.add(FrontendMessages.getMessage("filter.option.exclude.selection"));
        if (options.isCaseSensitive())
            joiner.add(FrontendMessages.getMessage("filter.option.case.sensitive"));
        return joiner.toString();
    }

    @Override
    protected Element rowToElement(Row row) {
        if (row instanceof ExpandableRow2) {
            ExpandableRow2 treeRow = (ExpandableRow2)row;
            String tooltip = treeRow.getTooltip();
            if (tooltip != null) {
                // The tooltip becomes the element name, so JDOM throws if it is not a valid XML
                // name.
                Element element = new Element(tooltip);
                List<ColumnBase> columns = ((FilterModelBase)getFlatTableHolder().getModel()).getColumns();
                // one attribute for each column that supplies an attribute name, holding the rendered text
                for (ColumnBase column : columns) {
                    String name = column.getAttributeName(treeRow);
                    if (name == null) {
                        continue;
                    }
                    int modelIndex = column.getModelIndex();
                    Object value = treeRow.getValueAt(modelIndex);
                    // Each value is rendered through the column's own renderer as row 0,
                    // unselected and unfocused, and the rendered text becomes the attribute value.
                    JComponent comp = (JComponent)column.getRenderer().getTableCellRendererComponent(getFlatTable(), value, false, false, 0, modelIndex);
                    element.setAttribute(name, TableTextUtils.getComponentText(comp));
                }
                return element;
            }
        }
        // Rows that are not expandable, or that have no tooltip, give no element.
        return null;
    }

    @Override
    public SortableTableModel2 getTableModel() {
        return getModel();
    }
}
