/*
 * Fills the tree view's context menu from the actions its TreeViewBase offers. Edit, source, back
 * and forward, and expand and collapse go in the NAVIGATION section; export, find and settings go
 * in VIEW; the frame's help action goes in GLOBAL. The one-argument constructor calls init at
 * once, while a subclass can pass false and call init itself once it is ready.
 */
package com.zendeno.frontend.tree.node;

import com.welneria.framework.gui.popup.PopupBuilder;
import com.zendeno.frontend.view.tree.ContextMenuHandler;
import com.zendeno.frontend.view.tree.ExportAction;

/**
 * Contains common tree menu entries
 */
public class NodeMenuBuilder extends ContextMenuHandler {
    private TreeViewBase<?> view;

    public NodeMenuBuilder(TreeViewBase view) {
        this(view, true);
    }

    protected NodeMenuBuilder(TreeViewBase view, boolean initNow) {
        this.view = view;
        if (initNow) {
            init();
        }
    }

    /**
     * Adds the tree menu items
     */
    @Override
    protected void addMenuItems(PopupBuilder popupBuilder) {
        if (view.hasEditAction()) {
            popupBuilder.add(view.getEditAction(), PopupBuilder.NAVIGATION);
        }

        if (view.hasSourceAction()) {
            popupBuilder.add(view.getSourceAction(), PopupBuilder.NAVIGATION);
        }

        if (view.hasNavigationActions()) {
            popupBuilder.add(view.getNavigateBackAction(), PopupBuilder.NAVIGATION);
            popupBuilder.add(view.getNavigateForwardAction(), PopupBuilder.NAVIGATION);
        }

        // The separator after the source and navigation entries appears only when one of them is
        // present, so an edit action on its own gets no separator.
        if (view.hasSourceAction() || view.hasNavigationActions()) {
            popupBuilder.addSeparator(PopupBuilder.NAVIGATION);
        }

        if (view.hasExpansionActions()) {
            popupBuilder.add(view.getExpandAction(), PopupBuilder.NAVIGATION);
            popupBuilder.add(view.getCollapseAction(), PopupBuilder.NAVIGATION);
            popupBuilder.addSeparator(PopupBuilder.NAVIGATION);
        }

        // Export is offered only when the view has an exporter, and a new ExportAction is created
        // each time the menu is built.
        if (view.getExporter() != null) {
            popupBuilder.add(new ExportAction(view, false), PopupBuilder.VIEW);
        }

        // Find is always added, and the VIEW separator below is added whether or not a settings
        // action follows it.
        popupBuilder.add(view.getFindAction(), PopupBuilder.VIEW);

        popupBuilder.addSeparator(PopupBuilder.VIEW);
        if (view.hasSettingsAction()) {
            popupBuilder.add(view.getSettingsAction(), PopupBuilder.VIEW);
        }

        popupBuilder.addSeparator(PopupBuilder.GLOBAL);
        popupBuilder.add(view.getFrame().getHelpAction(), PopupBuilder.GLOBAL);
    }

    protected TreeViewBase getView() {
        return view;
    }
}
