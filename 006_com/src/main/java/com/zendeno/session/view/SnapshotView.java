package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the heap walker: the helper dialog and the selection steps.
 */
public class SnapshotView extends ViewBase {
    private static final String SHOW_HELPER_DIALOG_KEY = "showHelperDialog";
    private static final String SHOW_SELECTION_STEPS_KEY = "showSelectionSteps";

    private boolean showHelperDialog = true;
    private boolean showSelectionSteps = true;

    public SnapshotView() {
        super("snapshotOptionsView");
    }

    public boolean isShowHelperDialog() {
        return showHelperDialog;
    }

    public void setShowHelperDialog(boolean showHelperDialog) {
        this.showHelperDialog = showHelperDialog;
    }

    public boolean isShowSelectionSteps() {
        return showSelectionSteps;
    }

    public void setShowSelectionSteps(boolean showSelectionSteps) {
        this.showSelectionSteps = showSelectionSteps;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        putAttribute(element, SHOW_HELPER_DIALOG_KEY, showHelperDialog);
        putAttribute(element, SHOW_SELECTION_STEPS_KEY, showSelectionSteps);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        showHelperDialog = readAttribute(element, SHOW_HELPER_DIALOG_KEY, showHelperDialog);
        showSelectionSteps = readAttribute(element, SHOW_SELECTION_STEPS_KEY, showSelectionSteps);
    }
}
