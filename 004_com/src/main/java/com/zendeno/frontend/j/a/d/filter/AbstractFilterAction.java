/*
 * Toolbar action that appends one filter entry, of a kind chosen by the subclass, to the session
 * filter settings of the window that owns a call tree view. The constructor asks the subclass for
 * the label and the filter kind. Overrides of getLabel and getFilterType therefore run before any
 * subclass field is assigned, and must not depend on such fields. When run, the action adds the
 * entry, reapplies the session config to the view and shows an information message on how to
 * revert.
 */
package com.zendeno.frontend.j.a.d.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.settings3.Feature;
import com.zendeno.backend.filter.FilterEntry;
import com.zendeno.backend.filter.FilterSettings;
import com.zendeno.backend.filter.PackageKind;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.IconCache;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

public abstract class AbstractFilterAction extends ToolbarAction {
    private CallTreeView view;
    /**
     * Class or package name the filter applies to, passed unchanged into the FilterEntry.
     */
    private String name;

    protected AbstractFilterAction(final String name, final CallTreeView view) {
        this.name = name;
        this.view = view;

        this.putValue(Action.NAME, getLabel(name));
        this.putValue(Action.SMALL_ICON, IconCache.getIcon(getFilterType()));
    }

    protected abstract PackageKind getFilterType();

    protected abstract String getLabel(String name);

    @Override
    public void actionPerformed(final ActionEvent event) {
        final FilterEntry filter = new FilterEntry(getFilterType(), name);

        // The owner window is cast to MainWindow, so a view owned by any other window type throws
        // ClassCastException here.
        final MainWindow mainWindow = (MainWindow) view.getOwnerWindow();
        final FilterSettings filterSettings = mainWindow.getSessionConf().getFilterSettings();
        final List<FilterEntry> filters = filterSettings.getFilters();
        // No duplicate check is made here, so running the same action twice adds two equal
        // entries.
        filters.add(filter);

        // Comes after the add so that the applied config already contains the new filter.
        mainWindow.applySessionConfig(view.getViewComponent(), true);

        FrontendUi.showMessage(view, FrontendMessages.getMessage("configuration.change.applied.alert"), false, FrontendMessages.getText(
                "filter.change.applied.message",
                "To revert this change, edit the session settings, activate the \"Filter Settings\" section\n" +
                "and delete the filter there."), JOptionPane.INFORMATION_MESSAGE, Feature.ADD_FILTER_MESSAGE);
    }
}
