/*
 * Persists two heap walker view flags, both true by default, inside a fixed heapWalkerView
 * element.
 */
package com.zendeno.view;

import org.jdom2.Element;

public final class HeapWalkerViewSettings extends ViewSettingsBase {

    private boolean showViewHelperDialog = true;
    private boolean selectionStepsVisible = true;

    private static final String HEAP_WALKER_VIEW_TAG = "heapWalkerView";
    private static final String SHOW_VIEW_HELPER_DIALOG_TAG = "showViewHelperDialog";
    private static final String SELECTION_STEPS_VISIBLE_TAG = "selectionStepsVisible";

    public boolean isShowViewHelperDialog() {
        return showViewHelperDialog;
    }

    public void setShowViewHelperDialog(boolean showViewHelperDialog) {
        this.showViewHelperDialog = showViewHelperDialog;
    }

    public boolean isSelectionStepsVisible() {
        return selectionStepsVisible;
    }

    public void setSelectionStepsVisible(boolean selectionStepsVisible) {
        this.selectionStepsVisible = selectionStepsVisible;
    }

    @Override
    public void writeSettings(Element element) {
        // Unlike MethodStatisticsSettings, this override does not call the ViewSettingsBase
        // version, so only these two values are written.
        Element child = new Element(HEAP_WALKER_VIEW_TAG);

        writeValue(child, SHOW_VIEW_HELPER_DIALOG_TAG, showViewHelperDialog);
        writeValue(child, SELECTION_STEPS_VISIBLE_TAG, selectionStepsVisible);

        element.addContent(child);
    }

    @Override
    public void readSettings(Element element) {
        Element child = element.getChild(HEAP_WALKER_VIEW_TAG);
        // A missing element leaves both flags unchanged, and the base class read is not invoked
        // either.
        if (child == null) {
            return;
        }

        // These tags must match the ones used in writeSettings, or the stored values cannot be
        // found on the next read.
        showViewHelperDialog = readValue(child, SHOW_VIEW_HELPER_DIALOG_TAG, showViewHelperDialog);
        selectionStepsVisible = readValue(child, SELECTION_STEPS_VISIBLE_TAG, selectionStepsVisible);
    }
}
