/*
 * Table model for reference rows, each of which is a DepthRecord. Column 0 uses a shared
 * multi-label renderer whose text comes from the record's display value under the main panel's
 * display mode and flags. Other columns, counts and sizes go through the AbstractTableColumnView
 * base, with count and size read directly from the record.
 */
package com.zendeno.frontend.heapwalker.references;

import com.app.ui.TableRenderers;
import com.zendeno.core.model.DepthRecord;
import com.zendeno.frontend.heapwalker.classes.AbstractTableColumnView;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.FrontendFrame;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;

public class ReferencesTableModel extends AbstractTableColumnView
{
    protected TableRenderers.MultiLabelRenderer renderer;
    protected ReferencesView view;

    public ReferencesTableModel(ReferencesView view)
    {
        super(view);
        this.view = view;

        // Label fonts are derived from the default JLabel font: entries 0 and 2 are plain and
        // entry 1 is bold. The colour array is left with all null entries.
        Font[] fonts = new Font[3];
        Font defaultFont = new JLabel().getFont();
        fonts[0] = defaultFont.deriveFont(Font.PLAIN);
        fonts[1] = defaultFont.deriveFont(Font.BOLD);
        fonts[2] = fonts[0];
        renderer = new TableRenderers.MultiLabelRenderer(2, false, true, 3, fonts, new Color[3]);
    }

    public TableCellRenderer getCellRenderer(int column)
    {
        if (column == 0) return renderer;
        return super.getCellRenderer(column);
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // Returns null for a row past the end instead of indexing out of range.
        if (row >= getRowCount()) return null;
    
        // The renderer is shared by every row, so its labels are reset on each call. The
        // highlighted row gets the highlight labels and every other row gets null, so one row's
        // highlight is not carried into the next.
        if (row == highlightedRow) renderer.setAllLabels(getHighlightLabels());
        else renderer.setAllLabels(null);
        Object item = getRowObject(row);
    
        if (column == 0)
        {
            MainViewPanel mainPanel = ((FrontendFrame) view.getFrame()).getMainPanel();
            // The casts assume each row object is a DepthRecord and the view's frame is a
            // FrontendFrame.
            return ((DepthRecord) item).getDisplayValue(mainPanel.getDisplayMode(), mainPanel.getDisplayFlags());
        }
        else return super.getValueAt(row, column);
    }

    protected String getNameHeader()
    {
        return "Reference type";
    }

    protected String getCountLabel()
    {
        return "Object count";
    }

    /**
     * Rows never expand, so the table stays flat.
     */
    protected boolean isExpandable(Object item)
    {
        return false;
    }

    protected String getLabel(Object item)
    {
        MainViewPanel mainPanel = ((FrontendFrame) view.getFrame()).getMainPanel();
        return ((DepthRecord) item).getLabel(mainPanel.getDisplayMode(), mainPanel.getDisplayFlags());
    }

    protected long countOf(Object item)
    {
        return ((DepthRecord) item).getCount();
    }

    protected long sizeOf(Object item)
    {
        return ((DepthRecord) item).getSize();
    }
}
