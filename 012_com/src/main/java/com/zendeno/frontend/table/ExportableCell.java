package com.zendeno.frontend.table;

import java.util.List;

/**
 * This interface must be implemented by cell renderers whose cells cannot be exported by standard
 * means.
 */
public interface ExportableCell {
    /**
     * Appends exportable text for the header of a column to <code>buffer</code>.
     *
     * @param buffer a buffer collecting header text in a row
     * @param columnName the name of the column
     */
    public void appendHeaderText(List<String> buffer, String columnName);

    /**
     * Appends exportable text for the cell rendered with the cell renderer to <code>buffer</code>.
     *
     * @param buffer a buffer collecting cell values for a row
     * @param value the value that is fed into a table cell using this renderer
     */
    public void appendValueText(List<String> buffer, Object value);
}
