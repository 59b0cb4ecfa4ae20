package com.zendeno.frontend.views.memory.classtracker;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.list.selection.JListView;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.frontend.export.SelectorModel;
import com.zendeno.frontend.d.b.g.selection.PackageSelectionDialog;
import com.zendeno.session.config.ClassItem;
import com.zendeno.session.config.PackageItem;
import com.zendeno.session.config.TrackedItem;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * List of classes or packages to track, shown in the class tracker options
 * dialog.
 */
public class AddTrackedItemDialog extends JListView
{
    /**
     * Created on the first add and reused after that.
     */
    private PackageSelectionDialog dialog;
    private SelectorModel dataProvider;


    /**
     * @param filter The user selection in the package selection dialog.
     * @param resolver Used to resolve the selected class name.
     */
    public static TrackedItem createTrackedItem(ClassFilter filter,
                                                SelectorModel resolver)
    {
        // If any classes are selected, a ClassItem is named after the first one, resolved through
        // the current type info, and the other classes are ignored. Otherwise a PackageItem takes
        // the filter pattern as its name.
        TrackedItem result;
        if (filter.hasClasses()) {
            result = new ClassItem();
            result.setName(
                    filter.getClasses()[0].getName(resolver.getCurrentTypeInfo()));
        } else {
            result = new PackageItem();
            result.setName(filter.getPattern());
        }
        return result;
    }

    public AddTrackedItemDialog(Component parent, SelectorModel classResolver)
    {
        super(parent);
        dataProvider = classResolver;
    }

    @Override
    protected HighlightRenderer createRenderer()
    {
        return new TrackedItemRenderer();
    }

    @Override
    public String getAddLabel()
    {
        return "Add a class or package";
    }

    @Override
    public void onActivate()
    {
        if (dialog == null) {
            dialog = PackageSelectionDialog.create(getOwnerWindow(), dataProvider);
        }
        // The cancel check below relies on setVisible returning only after the dialog has closed.
        dialog.setVisible(true);

        // Dialog was cancelled? (OkCancelDialog: its Cancel button calls confirm(), so isConfirmed() means cancelled)
        if (dialog.isConfirmed()) {
            return;
        }

        TrackedItem item = createTrackedItem(dialog.getSelection(), dataProvider);

        // Avoid duplicates
        if (!getItemsView().contains(item)) {
            addItem(item);
        }
    }

    /**
     * Returns the nearest enclosing AppDialog, or null when the list is not inside one.
     */
    private AppDialog getOwnerWindow()
    {
        return (AppDialog) SwingUtilities.getAncestorOfClass(AppDialog.class,
                                                             this);
    }
}
