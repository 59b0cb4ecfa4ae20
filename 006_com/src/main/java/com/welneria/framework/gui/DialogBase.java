package com.welneria.framework.gui;

import java.awt.Window;

import javax.swing.KeyStroke;

/**
 * A modal dialog with a content and OK and Cancel buttons, built by {@link #initDialog()} in the
 * subclass constructor. OK calls {@link #doOk()}, Cancel and Escape {@link #doCancel()}.
 */
public abstract class DialogBase extends AbstractDialog {

    /**
     * Where the tool bar of the dialog is placed, and how the content is laid out with it.
     */
    public enum ToolbarPosition {
        /** No tool bar; the content has the dialog insets. */
        NONE,
        /** The content fills the dialog. */
        FULL,
        /** The buttons are set off like a tool bar. */
        TOOL_BAR
    }

    protected DialogBase(Window owner) {
        super(owner);
    }

    // ---- hooks

    protected String getHelpTopic() {
        return null;
    }

    @Override
    protected String getHelpKey() {
        return getHelpTopic();
    }

    protected ToolbarPosition getToolbarPosition() {
        return ToolbarPosition.NONE;
    }

    @Override
    protected LayoutMode getLayoutMode() {
        switch (getToolbarPosition()) {
        case FULL:
            return LayoutMode.NONE;
        case TOOL_BAR:
            return LayoutMode.TOOL_BAR;
        default:
            return LayoutMode.FULL;
        }
    }

    protected int getPreferredDialogWidth() {
        return super.getDialogWidth();
    }

    @Override
    protected int getDialogWidth() {
        return getPreferredDialogWidth();
    }

    protected int getPreferredDialogHeight() {
        return super.getDialogHeight();
    }

    @Override
    protected int getDialogHeight() {
        return getPreferredDialogHeight();
    }

    protected KeyStroke getCancelKeyStroke() {
        return super.getEscapeKeyStroke();
    }

    @Override
    protected KeyStroke getEscapeKeyStroke() {
        return getCancelKeyStroke();
    }

    /**
     * Whether the dialog may be cancelled.
     */
    protected boolean isCancelable() {
        return true;
    }

    // ---- OK and cancel

    @Override
    protected void okPressed() {
        doOk();
    }

    /**
     * OK was pressed; subclasses take over the input and call this method, which closes the
     * dialog.
     */
    protected void doOk() {
        onOk();
    }

    protected void onOk() {
        super.okPressed();
    }

    @Override
    protected void cancel() {
        if (isCancelable()) {
            doCancel();
        }
    }

    protected void doCancel() {
        super.cancel();
    }
}
