package com.welneria.jdk.settings;

import com.welneria.framework.gui.editor.ButtonTextCellEditor;
import com.welneria.framework.gui.grid.editing.ConfigurableTreeTable;

import java.util.List;

import javax.swing.JTable;

/**
 * Cell editor with a button to choose a directory.
 */
public abstract class JdkEditorBase
    extends ButtonTextCellEditor
{
    JdkTableModel table;

    /**
     * Get the title of the directory chooser.
     *
     * @return the chooser title
     */
    protected abstract String getChooserTitle();

    /**
     * Keeps the table panel so the browse button can open its directory chooser.
     */
    protected void prepareTable(JTable table)
    {
        super.prepareTable(table);

        this.table = (JdkTableModel)((ConfigurableTreeTable)table).getConfig();
    }

    /**
     * Add any components that appear west of the text field. 
     * This editor adds none.
     *
     * @param components
     *        the list of components to add to
     */
    protected void addWestComponents(List components)
    {
    }

    /**
     * Add the browse button.
     *
     * @param components
     *        the list of components to add to
     */
    protected void addEastComponents(List components)
    {
        // Both subclasses use this tooltip text, including the Javadoc editor.
        components.add(createBrowseButton(new BrowseActionListener(this), "Choose JDK Home Directory", clearKeyStroke));
    }
}
