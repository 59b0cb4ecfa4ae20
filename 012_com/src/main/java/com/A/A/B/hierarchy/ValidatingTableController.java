/*
 * Table controller for XmlSettingsBean items. validateAll commits the open editor, then scans
 * items in list order and stops at the first one whose build info is not unknown. That item is
 * selected, an editor for its class receives the version, a message with the build info's name is
 * shown, and false is returned; true means no item matched.
 */
package com.A.A.B.hierarchy;

import com.welneria.framework.AppFramework;
import com.app.core.BuildInfo;
import com.app.core.XmlSettingsBean;

import java.awt.Component;
import java.util.List;

public abstract class ValidatingTableController<E extends XmlSettingsBean> extends AbstractTableController<E>
{
    public ValidatingTableController(Component parent)
    {
        super(parent);
    }

    public boolean validateAll()
    {
        // Commits first so that edits still held in the expanded editor reach the items before
        // they are checked.
        getTable().commitSelectedRow();

        List<E> entries = getItemList();
        for (E entry : entries)
        {
            BuildInfo buildInfo = entry.getBuildInfo();
            if (!buildInfo.isUnknown())
            {
                prepareFocus();
                getTable().requestFocus();

                int index = getItemList().indexOf(entry);
                // Selecting the row also expands it through the grid's selection listener.
                getTable().getSelectionModel().setSelectionInterval(index, index);

                ChildEditor editor = createChildEditor(entry.getClass());
                editor.setVersion(buildInfo.getVersion());

                AppFramework dialogService = AppFramework.getInstance();
                dialogService.showMessage(this, buildInfo.getName(), 2);
                return false;
            }
        }
        return true;
    }

    /**
     * Hook run before the grid requests focus; by default it does nothing.
     */
    protected void prepareFocus()
    {
        // no action
    }

    protected abstract ChildEditor<E> createChildEditor(Class itemClass);

    /**
     * Editors for the grid always come from createChildEditor, so each one is a ChildEditor.
     */
    protected CellPanel createEditor(Class itemClass)
    {
        return createChildEditor(itemClass);
    }
}
