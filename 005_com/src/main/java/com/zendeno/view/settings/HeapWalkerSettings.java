/*
 * Holds two heap walker view flags, both true by default, and saves them under the name
 * "heapWalkerView" returned by getName. unwrapRoot passes each flag with its default to
 * writeBooleanIfChanged. readSettings2 reads each flag back, passing the current field value as
 * the fallback.
 */
package com.zendeno.view.settings;

import org.jdom2.Element;

public final class HeapWalkerSettings extends ViewSettings {

    private static final String heapWalkerKey = "heapWalkerView";
    private static final String viewHelperDialogKey = "showViewHelperDialog";
    private static final String selectionStepsVisibleKey = "selectionStepsVisible";

    private static final boolean defaultViewHelperDialog = true;
    private static final boolean defaultSelectionStepsVisible = true;

    private boolean viewHelperDialog = defaultViewHelperDialog;
    private boolean selectionStepsVisible = defaultSelectionStepsVisible;

    public boolean isViewHelperDialog() {
        return viewHelperDialog;
    }

    public void setViewHelperDialog(boolean viewHelperDialog) {
        this.viewHelperDialog = viewHelperDialog;
    }

    public boolean isSelectionStepsVisible() {
        return selectionStepsVisible;
    }

    public void setSelectionStepsVisible(boolean selectionStepsVisible) {
        this.selectionStepsVisible = selectionStepsVisible;
    }

    @Override protected String getName() {
        return heapWalkerKey;
    }

    /**
     * This override calls no super method and writes both flags directly into root, in the same
     * order readSettings2 reads them.
     */
    @Override protected void unwrapRoot(Element root) {
        writeBooleanIfChanged(root, viewHelperDialogKey, viewHelperDialog, defaultViewHelperDialog);
        writeBooleanIfChanged(root, selectionStepsVisibleKey, selectionStepsVisible, defaultSelectionStepsVisible);
    }

    @Override protected void readSettings2(Element root) {
        viewHelperDialog = readBoolean(root, viewHelperDialogKey, viewHelperDialog);
        selectionStepsVisible = readBoolean(root, selectionStepsVisibleKey, selectionStepsVisible);
    }

}
