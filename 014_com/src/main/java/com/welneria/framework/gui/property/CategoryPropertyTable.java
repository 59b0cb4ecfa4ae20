/*
 * Provides a property table that remembers which category rows and ValueProperty nodes were
 * expanded or collapsed, and applies that state again when restoreExpansion is called. A
 * tree-expansion listener sends each change through recordExpansion into expandedStates.
 * restoreExpansion walks the table rows and sets node expansion recursively, including the extra
 * lists registered through getDependentProperties. It then expands the chosen category rows. The
 * class also offers lookups of rows by property name.
 */
package com.welneria.framework.gui.property;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.treetable.RowPath;
import com.install4j.api.Util;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellRenderer;

public class CategoryPropertyTable extends PropertyTable {

    private boolean categorized;
    /**
     * The key is the plain name for category rows and a slash-joined path for ValueProperty nodes;
     * the value is true when the row was expanded.
     */
    private Map<String, Boolean> expandedStates = new HashMap<String, Boolean>();
    /**
     * Maps a parent property name to extra properties whose expansion is restored together with
     * that parent's children. Callers fill it through getDependentProperties.
     */
    private Map<String, List<Property>> dependentProperties = new HashMap<String, List<Property>>();

    public CategoryPropertyTable(boolean categorized) {
        super();
        this.categorized = categorized;
        SwingLafUtils.makeTableWhite(this);
        setMarginBackground(UIManager.getColor("Panel.background"));
        // On macOS or under GTK, rows get 5 extra pixels of height.
        if (Util.isMacOS() || SwingLafUtils.isGtkLaf()) {
            setRowHeight(getRowHeight() + 5);
        }
        addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                recordExpansion(event, Boolean.TRUE);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                recordExpansion(event, Boolean.FALSE);
            }
        });
    }

    public boolean isCategorized() {
        return categorized;
    }

    protected TableCellRenderer createPropertyCellRenderer() {
        return new CategoryCellRenderer();

    }

    /**
     * Passing null means no names are collapsed by default, so every category row without recorded
     * state is expanded.
     */
    public void expandCategories() {
        restoreExpansion(null);
    }

    /**
     * A category row with recorded state follows that state. A category row without it is expanded
     * unless its name is in collapsePropertyNames. For example, with "General" recorded as false
     * and collapsePropertyNames {"Advanced"}, both of those stay collapsed and an unrecorded
     * "Other" expands. Rows are collected first and expanded after the loop, because expanding
     * changes the row indices the loop walks. Each row's index is therefore looked up again with
     * getRowIndex.
     */
    public void restoreExpansion(String[] collapsePropertyNames) {
        int rows = getRowCount();
        List<Row> expandRows = new ArrayList<>();
        Property property;
        for (int i = 0; i < rows; i++) {
            property = (Property)getRowAt(i);
            if (property.isCategoryRow()) {
                String name = property.getName();
                Boolean expanded = expandedStates.get(name);
                if (expanded != null) {
                    if (expanded) {
                        expandRows.add(property);
                    }
                } else if (collapsePropertyNames == null || !containsName(collapsePropertyNames, name)) {
                    expandRows.add(property);
                }
                restoreChildrenExpansion(property);
            } else {
                restoreNodeExpansion(property);
            }
        }
        for (Row nextExpandRow : expandRows) {
            expandRow(getRowIndex(nextExpandRow), true);
        }
        clearSelection();
    }

    /**
     * Restores both the real children and any dependent properties registered under this
     * property's name, recursing through restoreNodeExpansion.
     */
    private void restoreChildrenExpansion(Property property) {
        if (property.hasChildren()) {
            for (Property nextChild : (List<Property>)(List)property.getChildren()) {
                restoreNodeExpansion(nextChild);
            }
        }
        List<Property> childProperties = dependentProperties.get(property.getName());
        if (childProperties != null) {
            for (Property nextChild : childProperties) {
                restoreNodeExpansion(nextChild);
            }
        }
    }

    /**
     * A ValueProperty uses its recorded state and defaults to expanded. Any other property is
     * always expanded. Its children are then handled the same way.
     */
    private void restoreNodeExpansion(Property property) {
        if (property instanceof ValueProperty) {
            Boolean expanded = expandedStates.get(expansionKey(property));
            if (expanded != null) {
                property.setExpanded(expanded);
            } else {
                property.setExpanded(true);
            }
        } else {
            property.setExpanded(true);
        }
        restoreChildrenExpansion(property);
    }

    private boolean containsName(String[] collapsePropertyNames, String name) {
        for (String next : collapsePropertyNames) {
            if (name.equals(next)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The event's row is resolved back to a Property through its row index. Only category rows and
     * ValueProperty rows are recorded, and an empty key is skipped.
     */
    private void recordExpansion(TreeExpansionEvent e, Boolean expanded) {
        Row lastPathComponent = (Row)e.getPath().getLastPathComponent();
        int rowIndex = getRowIndex(lastPathComponent);
        Property property = (Property)getRowAt(rowIndex);
        if (property.isCategoryRow() || property instanceof ValueProperty) {
            String key = expansionKey(property);
            if (key.length() > 0) {
                expandedStates.put(key, expanded);
            }
        }
    }

    /**
     * Each Property on the row's path contributes its name followed by '/', so a path General then
     * Size gives "General/Size/". A path with no Property rows gives an empty key.
     */
    private String expansionKey(Property property) {
        if (property instanceof ValueProperty) {
            StringBuilder builder = new StringBuilder();
            RowPath rowPath = RowPath.fromRow(property);
            ExpandableRow[] rowPathList = rowPath.getRows();
            for (ExpandableRow nextRow : rowPathList) {
                if (nextRow instanceof Property) {
                    builder.append(((Property)nextRow).getName());
                    builder.append('/');
                }
            }
            return builder.toString();
        }
        return property.getName();
    }

    public Map<String, List<Property>> getDependentProperties() {
        return dependentProperties;
    }

    /**
     * Returns the first row whose name matches. It throws IllegalArgumentException when no row in
     * the table has that name.
     */
    public int indexOfProperty(String propertyName) {
        int rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            Property property = (Property)getRowAt(i);
            if (property.getName().equals(propertyName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Property " + propertyName + " not found");
    }

    public String getLastLeafName(String propertyName) {
        Property property = getProperty(propertyName);
        return findLastLeafName(property);
    }

    /**
     * Follows the last child repeatedly and stops at a property with no children, or at one whose
     * last child is not a Property.
     */
    private String findLastLeafName(Property property) {
        if (property.hasChildren()) {
            Object childAt = property.getChildAt(property.getChildrenCount() - 1);
            if (childAt instanceof Property) {
                return findLastLeafName((Property)childAt);
            }
        }
        return property.getName();
    }

    /**
     * Uses the same first-match search as indexOfProperty and throws the same exception when
     * nothing matches.
     */
    public Property getProperty(String propertyName) {
        int rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            Property property = (Property)getRowAt(i);
            if (property.getName().equals(propertyName)) {
                return property;
            }
        }
        throw new IllegalArgumentException("Property " + propertyName + " not found");
    }
}
