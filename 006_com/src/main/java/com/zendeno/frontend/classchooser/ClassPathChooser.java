package com.zendeno.frontend.classchooser;

import com.welneria.framework.gui.editor.ButtonTextCellEditor;
import com.welneria.framework.gui.grid.editing.ConfigurableTreeTable;
import com.zendeno.frontend.filter.FilterMode;

import com.jidesoft.grid.EditorContext;

import java.util.List;

import javax.swing.JTable;

/**
 * Editor for selecting a package or single class in a class path.
 */
public class ClassPathChooser extends ButtonTextCellEditor {

    /**
     * Key that identifies this editor's context when it is registered for a table cell.
     */
    public static final EditorContext EDITOR_CONTEXT = new EditorContext("packageOrClass");

    private FilterPanel settings;

    @Override
    protected void prepareTable(JTable table) {
        super.prepareTable(table);
        // The tree table's panel must be a FilterPanel; otherwise this cast throws, and
        // selectedClassName asks it for the class path selection.
        settings = (FilterPanel)((ConfigurableTreeTable)table).getConfig();
    }

    @Override
    protected void addWestComponents(List comps) {
    }

    @Override
    protected void addEastComponents(List comps) {
        // Only an east-side browse button is added; its listener copies the tree selection into
        // the text field.
        comps.add(createBrowseButton(new ChooseClassActionListener(this), "Choose class or package from class path", clearKeyStroke));
    }

    /**
     * Returns the dotted name of the node currently selected in the filter tree, or <tt>null</tt> if nothing is selected.
     */
    final String selectedClassName() {
        List nodes = settings.selectFilters(FilterMode.SINGLE);
        if (nodes == null || nodes.size() <= 0)
            return null;
        // Entry names use slashes as separators; replacing them yields dotted names, so
        // "java/util" becomes "java.util".
        return ((FilterNode)nodes.get(0)).getEntry().getName().replace('/', '.');
    }

}
