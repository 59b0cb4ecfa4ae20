// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree table model of {@link Property} rows with two columns, name and value. Properties that
 * name a category are put below a category row of that name.
 */
public class PropertyTableModel<T extends Property> extends TreeTableModel<T> implements SpanModel {
    private List<T> properties = new ArrayList<>();

    public PropertyTableModel() {
    }

    public PropertyTableModel(List<T> properties) {
        setOriginalProperties(properties);
    }

    /** Replaces the properties; those with a category go below a category row. */
    @SuppressWarnings("unchecked")
    public void setOriginalProperties(List<T> list) {
        properties = list == null ? new ArrayList<>() : new ArrayList<>(list);
        List<Property> top = new ArrayList<>();
        Map<String, Property> categories = new LinkedHashMap<>();
        for (T p : properties) {
            String cat = p.getCategory();
            if (cat == null || cat.isEmpty() || p.isCategoryRow()) {
                top.add(p);
            } else {
                Property category = categories.get(cat);
                if (category == null) {
                    category = new CategoryProperty(cat);
                    categories.put(cat, category);
                    top.add(category);
                }
                category.addChild(p);
            }
        }
        setOriginalRows((List<T>) (List<?>) top);
    }

    public List<T> getProperties() {
        return properties;
    }

    public T getPropertyAt(int rowIndex) {
        return getRowAt(rowIndex);
    }

    /** The property with the given name anywhere in the tree, or null. */
    public Property getProperty(String name) {
        for (Object o : ((Expandable) getRoot()).getChildren()) {
            Property p = find((Property) o, name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    private Property find(Property p, String name) {
        if (name != null && name.equals(p.getName())) {
            return p;
        }
        for (Object child : p.getChildren()) {
            if (child instanceof Property) {
                Property found = find((Property) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Expands every row that has children. */
    public void expandAll() {
        for (Object o : ((Expandable) getRoot()).getChildren()) {
            expand((Property) o);
        }
    }

    private void expand(Property p) {
        if (p.hasChildren()) {
            p.setExpanded(true);
            for (Object child : p.getChildren()) {
                if (child instanceof Property) {
                    expand((Property) child);
                }
            }
        }
    }

    /** A category row spans all columns. */
    @Override
    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        T p = getPropertyAt(rowIndex);
        if (p != null && p.isCategoryRow()) {
            return new CellSpan(rowIndex, 0, 1, getColumnCount());
        }
        return null;
    }

    @Override
    public boolean isCellSpanOn() {
        return true;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Name" : "Value";
    }

    private static final class CategoryProperty extends Property {
        CategoryProperty(String name) {
            super(name);
            setCategoryRow(true);
            setEditable(false);
            setExpanded(true);
        }

        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public void setValue(Object value) {
        }
    }
}
