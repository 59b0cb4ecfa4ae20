/*
 * Wraps a ClassSelectorPanel in a dialog: the panel supplies the title hint, the content component
 * and the preferred size, and the dialog exposes the panel's chosen ClassFilter. The panel talks
 * back through SelectorHost, switching the OK button on and off and calling onSelectionChanged,
 * which runs initialize, when a class node is double-clicked. Showing the dialog reloads the
 * panel's trees first, so they reflect the current roots.
 */
package com.zendeno.frontend.chooser;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.frontend.widgets.SelectionSupport;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ClassSelectorDialog extends AbstractDialog implements ClassSelectorPanel.SelectorHost {

    private ClassSelectorPanel selector;

    public ClassSelectorDialog(Window window, SelectionSupport.SelectionKind options) {
        // Defaults allow both classes and arrays and turn hideEmpty on.
        this(window, options, true, true, true);
    }

    public ClassSelectorDialog(Window window, SelectionSupport.SelectionKind options, boolean allowClasses, boolean allowArrays, boolean hideEmpty) {
        super(window);

        // Creates the panel here so that selector is set before the overridden getters below,
        // which all read it, can be used.
        initSelector(options, allowClasses, allowArrays, hideEmpty);
    }

    private void initSelector(SelectionSupport.SelectionKind options, boolean allowClasses, boolean allowArrays, boolean hideEmpty) {
        selector = new ClassSelectorPanel(this, options, allowClasses, allowArrays, hideEmpty);

        initialize2();
    }

    @Override
    public JButton getOkButton() {
        return super.getOkButton();
    }

    @Override
    public void onSelectionChanged() {
        initialize();
    }

    @Override
    protected String getDialogTitle() {
        return selector.getSelectionHint();
    }

    @Override
    protected JComponent computeSize() {
        return selector;
    }

    /**
     * Returns the panel's current selection as a ClassFilter, or null when no usable node is
     * selected.
     */
    public ClassFilter getLayoutConstraints() {
        return selector.getSelection();
    }

    @Override
    public void setVisible(boolean b) {
        // Reloads only when showing, so hiding the dialog leaves the tree state untouched.
        if (b) {
            selector.reload();
        }

        super.setVisible(b);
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
