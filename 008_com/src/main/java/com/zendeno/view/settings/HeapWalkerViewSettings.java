/*
 * Stores two heap walker flags, the view helper dialog and the selection steps, in a
 * heapWalkerView child element. Both start true, and readXml updates them only when that child is
 * found.
 */
package com.zendeno.view.settings;

import org.jdom.Element;

public final class HeapWalkerViewSettings extends ViewPanel {

    private static final String ELEMENT_NAME = "heapWalkerView";

    private static final String SHOW_VIEW_HELPER_DIALOG_KEY = "showViewHelperDialog";

    private static final String SELECTION_STEPS_VISIBLE_KEY = "selectionStepsVisible";

    private boolean showViewHelperDialog = true;

    private boolean selectionStepsVisible = true;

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
    public void writeXml(Element parent) {
        Element element = new Element(ELEMENT_NAME);
        // Each writeXml call adds a new child, so writing twice to the same parent gives two
        // heapWalkerView elements.
        writeBoolean(element, SHOW_VIEW_HELPER_DIALOG_KEY, showViewHelperDialog);
        writeBoolean(element, SELECTION_STEPS_VISIBLE_KEY, selectionStepsVisible);
        parent.addContent(element);
    }

    @Override
    public void readXml(Element parent) {
        Element element = parent.getChild(ELEMENT_NAME);
        // getChild returns the first matching child, so when there are duplicates only the first
        // is read.
        if (element != null) {
            showViewHelperDialog = readBoolean(element, SHOW_VIEW_HELPER_DIALOG_KEY, showViewHelperDialog);
            selectionStepsVisible = readBoolean(element, SELECTION_STEPS_VISIBLE_KEY, selectionStepsVisible);
        }
    }
}
