// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.plaf.basic.BasicCellStyleTableHeaderUIDelegate;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/** A table header that paints the {@link TableHeaderCellDecorator}s added to it over each column cell. */
public class CellStyleTableHeader extends JTableHeader {
    public static final String UI_DELEGATE_CLASS_ID = "CellStyleTableHeader.uiDelegate";
    private final List<TableHeaderCellDecorator> decorators = new ArrayList<>();

    public CellStyleTableHeader(JTable table) {
        super(table.getColumnModel());
        setTable(table);
    }

    public CellStyleTableHeader(TableColumnModel columnModel) {
        super(columnModel);
    }

    /** The key under which the UIDefaults may name the header UI delegate class. */
    public String getUIDelegateClassID() {
        return UI_DELEGATE_CLASS_ID;
    }

    public void addCellDecorator(TableHeaderCellDecorator decorator) {
        if (decorator != null && !decorators.contains(decorator)) {
            decorators.add(decorator);
            repaint();
        }
    }

    public void removeCellDecorator(TableHeaderCellDecorator decorator) {
        if (decorators.remove(decorator)) {
            repaint();
        }
    }

    public TableHeaderCellDecorator[] getCellDecorators() {
        return decorators.toArray(new TableHeaderCellDecorator[0]);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!(getUI() instanceof com.jidesoft.plaf.DelegateTableHeaderUI)) {
            BasicCellStyleTableHeaderUIDelegate.paintDecorators(g, this);
        }
    }
}
