/*
 * Editable list of class tracker entries whose add action opens a class selection dialog and turns
 * the chosen selection into a class or package entry. The dialog is built on first use and reused
 * for later adds. fromSelection performs the conversion to an entry and is also called by the
 * other class tracker code to build entries the same way.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.ApplicationWindow;
import com.welneria.framework.gui.list.ListRenderer;
import com.welneria.framework.gui.panels.list.EditableListPanel;
import com.zendeno.config.ClassTrackerConfig;
import com.zendeno.core.source.events.EntryResolver;
import com.zendeno.core.source.selection.ClassSelection;
import com.zendeno.frontend.classselect.ClassSelectDialog;
import com.zendeno.frontend.allocation2.Messages2;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Helper class that supports the add button of a standard class selection panel.
 */
public class AddClassDialogHelper
        extends EditableListPanel<ClassTrackerConfig.Entry>
{
    private ClassSelectDialog dialog;

    private final EntryResolver session;
    private final boolean recordingActive;

    /**
     * A single-class selection becomes a ClassEntry named after its first class, resolved through
     * conn. Any other selection becomes a PackageEntry named after the selection's package.
     */
    public static ClassTrackerConfig.Entry fromSelection(ClassSelection selection, EntryResolver conn)
    {
        ClassTrackerConfig.Entry conf;
        if (selection.isSingleClass()) {
            conf = new ClassTrackerConfig.ClassEntry();
            conf.setName(selection.getClasses()[0].resolveName(conn));
        } else {
            conf = new ClassTrackerConfig.PackageEntry();
            conf.setName(selection.getPackageName());
        }
        return conf;
    }

    public AddClassDialogHelper(Component contentComp,
            EntryResolver sessionProbe,
            boolean recording)
    {
        super(contentComp);
        this.session = sessionProbe;
        recordingActive = recording;
    }

    @Override
    protected ListRenderer createRenderer()
    {
        return new TrackedClassRenderer();
    }

    @Override
    public String getDescription()
    {
        return Messages2.getMessage("add.class.or.package.description");
    }

    @Override
    public void showDialog()
    {
        // Built once and kept, so later add actions reuse the same dialog instance.
        if (dialog == null) {
            dialog = new ClassSelectDialog(findParentWindow(),
                    session, recordingActive);
        }
        dialog.setVisible(true);
        // The result is read as soon as setVisible returns, and a canceled dialog adds nothing.
        if (dialog.wasCanceled()) {
            return;
        }
        // The duplicate check below relies on Entry equality, so an entry equal to one already
        // listed is silently skipped.
        ClassTrackerConfig.Entry entry = fromSelection(dialog.getClassSelection(), session);

        // add the entry only if it is not in the list yet
        if (!getItems().contains(entry)) {
            addItem(entry);
        }
    }

    private ApplicationWindow findParentWindow()
    {
        // SwingUtilities returns null when no ApplicationWindow encloses this panel, and that null
        // is then passed to the dialog as its parent.
        return (ApplicationWindow)SwingUtilities.getAncestorOfClass(
            ApplicationWindow.class, this);
    }
}
