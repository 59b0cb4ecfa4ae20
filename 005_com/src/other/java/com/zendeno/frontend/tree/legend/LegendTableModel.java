/*
 * Table model for legend rows that highlights every row whose entry's represented object is in the
 * set given to setHighlightedObjects. getCellStyleAt gives such rows the theme highlight
 * background, bold outside column 0, and returns null for category rows and all other rows.
 * Categories are created as CategoryRow, which has no entry and shows its name in every column and
 * as its value.
 */
package com.zendeno.frontend.tree.legend;

import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.property2.CustomPropertyTableModel;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.StyleModel;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Set;

public class LegendTableModel extends CustomPropertyTableModel<LegendProperty> implements StyleModel {

    private static final CellStyle BOLD_HIGHLIGHT_STYLE;
    private static final CellStyle HIGHLIGHT_STYLE;
    private static final Color HIGHLIGHT_COLOR = ThemeColors.highlightBackground;

    /**
     * The objects whose rows are highlighted; null means no row is highlighted.
     */
    private Set<Object> highlightedObjects;

    static {
        // Both styles share the highlight background; only the style used outside column 0 adds
        // bold.
        BOLD_HIGHLIGHT_STYLE = new CellStyle();
        BOLD_HIGHLIGHT_STYLE.setBackground(HIGHLIGHT_COLOR);
        BOLD_HIGHLIGHT_STYLE.setFontStyle(Font.BOLD);
        HIGHLIGHT_STYLE = new CellStyle();
        HIGHLIGHT_STYLE.setBackground(HIGHLIGHT_COLOR);
    }

    public static class CategoryRow extends LegendProperty {

        public CategoryRow(String displayName) {
            super(displayName);
            this.setCategoryRow(true);
        }

        @Override
        public Object getValueAt(int column) {
            return getDisplayName();
        }

        @Override
        public Object getValue() {
            return getDisplayName();
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }

    public LegendTableModel(List<LegendProperty> properties) {
        super(properties);
    }

    public void setHighlightedObjects(Set<Object> highlightObjects) {
        this.highlightedObjects = highlightObjects;
    }

    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        LegendProperty legendProperty = getPropertyAt(rowIndex);
        // This check must come first: a CategoryRow has no entry, so getEntry would return null
        // for it.
        if (legendProperty.isCategoryRow()) {
            return null;
        }
        Object representedObject = legendProperty.getEntry().getRepresentedObject();
        // Matching uses the set's contains, so the represented objects must be equal to, and hash
        // like, the objects the caller adds to the set.
        if (highlightedObjects != null && highlightedObjects.contains(representedObject)) {
            if (columnIndex == 0) {
                return HIGHLIGHT_STYLE;
            } else {
                return BOLD_HIGHLIGHT_STYLE;
            }
        }
        return null;
    }

    /**
     * Returning true makes the table consult getCellStyleAt for every cell.
     */
    public boolean isCellStyleOn() {
        return true;
    }

    protected Property createCategory(String name) {
        return new CategoryRow(name);
    }

}
