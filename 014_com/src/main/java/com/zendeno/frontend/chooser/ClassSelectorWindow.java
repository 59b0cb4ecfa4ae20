/*
 * Hosts ClassSelectorPanel in a DialogHolder instead of a dialog. Arrays are always allowed here,
 * so the array tab always exists, and a double-click on a class node calls confirm on the holder.
 * setVisible2 reloads the panel's trees before the window is shown.
 */
package com.zendeno.frontend.chooser;

import com.zendeno.core.recording.ClassFilter;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.DialogHolder;
import com.zendeno.frontend.widgets.SelectionSupport;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ClassSelectorWindow extends DialogHolder implements ClassSelectorPanel.SelectorHost {

    private ClassSelectorPanel selector;

    public ClassSelectorWindow(ProfilerWindow frontend, SelectionSupport.SelectionKind options) {
        this(frontend, options, true, true);
    }

    public ClassSelectorWindow(ProfilerWindow frontend, SelectionSupport.SelectionKind options, boolean allowClasses, boolean hideEmpty) {
        super(frontend);

        // allowArrays is fixed to true, and the panel's tab layout and padding follow from that.
        selector = new ClassSelectorPanel(this, options, allowClasses, true, hideEmpty);

        // selector is assigned before createDialog, so createContent, getTitle and the size
        // getters have a panel to read.
        createDialog();
    }

    @Override
    public JButton getOkButton() {
        return super.getOkButton();
    }

    @Override
    public void onSelectionChanged() {
        // Reached when a class node is double-clicked; the holder is confirmed directly.
        confirm();
    }

    @Override
    protected JComponent createContent() {
        return selector;
    }

    @Override
    protected String getTitle() {
        return selector.getSelectionHint();
    }

    public ClassFilter getSelection() {
        return selector.getSelection();
    }

    @Override
    public void setVisible2(boolean b) {
        if (b) {
            // Reloads only on show, so closing the window keeps the trees as they were.
            selector.reload();
        }

        super.setVisible2(b);
    }

    @Override
    protected int getPreferredWidth() {
        return selector.getDialogWidth();
    }

    @Override
    protected int getPreferredHeight() {
        return selector.getDialogHeight();
    }

}
