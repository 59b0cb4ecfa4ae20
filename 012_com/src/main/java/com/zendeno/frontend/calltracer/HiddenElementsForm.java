/*
 * Builds a context menu for the call tracer from actions owned by a CallTracerView and its trace
 * table. Each action goes into an ImportContext group: edit, navigation, view or settings.
 * Separators split the navigation and view groups into clusters.
 */
package com.zendeno.frontend.calltracer;

import com.zendeno.frontend.detail.InitializableMenu;
import com.zendeno.frontend.detail.menu.ImportContext;

public class HiddenElementsForm extends InitializableMenu {
    private CallTracerView dialog;

    public HiddenElementsForm(CallTracerView dialog) {
        // Assigned before initialize() so that anything run during initialization that reads the
        // view finds it set.
        this.dialog = dialog;
        initialize();
    }

    protected void build(ImportContext context) {
        NavigableTreeTable table = dialog.getTraceTable();

        // Delete and hide go into the edit group. Go-to-source and show-callers form one
        // navigation cluster, and previous/next form a second.
        context.addAction(dialog.getDeleteAction(), ImportContext.EDIT_GROUP);
        context.addAction(dialog.getHideAction(), ImportContext.EDIT_GROUP);
        context.addSeparator(ImportContext.NAVIGATION_GROUP);
        context.addAction(table.getGoToSourceAction(), ImportContext.NAVIGATION_GROUP);
        context.addAction(table.getShowCallersAction(), ImportContext.NAVIGATION_GROUP);
        context.addSeparator(ImportContext.NAVIGATION_GROUP);
        context.addAction(table.getPreviousAction(), ImportContext.NAVIGATION_GROUP);
        context.addAction(table.getNextAction(), ImportContext.NAVIGATION_GROUP);
        // This separator closes the navigation group after previous/next. The search action that
        // follows belongs to the view group.
        context.addSeparator(ImportContext.NAVIGATION_GROUP);
        context.addAction(dialog.getSearchAction(), ImportContext.VIEW_GROUP);
        context.addSeparator(ImportContext.VIEW_GROUP);
        context.addAction(dialog.getShowHiddenAction(), ImportContext.VIEW_GROUP);
        context.addSeparator(ImportContext.VIEW_GROUP);
        // The view-settings action comes from the view context, not from the tracer view itself.
        context.addAction(dialog.getViewContext().getViewSettingsAction(), ImportContext.SETTINGS_GROUP);
    }
}
