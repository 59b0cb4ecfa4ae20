package com.zendeno.frontend.d.b.g.selection;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.frontend.export.SelectorModel;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Modal OK/Cancel host for PackageSelectionPanel. The panel is created in init, before
 * buildDialog, because the overridden callbacks read it.
 */
public class PackageSelectionDialog extends OkCancelDialog implements SelectionHost{

    // instance creating methods and constructors

    /**
     * Creates a new instance of the dialog.
     *
     * @param parent the parent window of the dialog
     * @param dataSource the data source as source of the packages and classes to choose from
     * @return the created dialog
     */
    public static PackageSelectionDialog create(Window parent, SelectorModel dataSource) {
        return create(parent, dataSource, false);
    }

    /**
     * Creates a new instance of the dialog.
     *
     * @param parent the parent window of the dialog
     * @param dataSource the data source as source of the packages and classes to choose from
     * @param allowArrays passed on to the selection panel
     * @return the created dialog
     */
    public static PackageSelectionDialog create(Window parent, SelectorModel dataSource, boolean allowArrays) {
        // Any parent that is not an AppDialog is cast to AppFrame. Another Window type, or null
        // reaching the second cast, makes that cast fail with ClassCastException.
        if (parent instanceof AppDialog) {
            return new PackageSelectionDialog((AppDialog) parent, dataSource, allowArrays);
        } else {
            return new PackageSelectionDialog((AppFrame) parent, dataSource, allowArrays);
        }
    }

    private PackageSelectionDialog(AppDialog parent, SelectorModel dataSource, boolean allowArrays) {
        super(parent);
        // The panel must exist before buildDialog calls createContent, getDialogTitle and the size
        // getters.
        init(dataSource, allowArrays);
    }

    private PackageSelectionDialog(AppFrame parent, SelectorModel dataSource, boolean allowArrays) {
        super(parent);
        init(dataSource, allowArrays);
    }

    // fields

    private PackageSelectionPanel panel;

    // init methods

    private void init(SelectorModel dataSource, boolean allowArrays) {
        this.panel = new PackageSelectionPanel(this, dataSource, allowArrays);
        buildDialog();
    }

    @Override
    protected String getHelpKey() {
        // The panel key is used as the help key.
        return panel.getKey();
    }

    @Override
    protected String getDialogTitle2() {
        return panel.getTitle();
    }

    @Override
    protected JComponent createContent() {
        return panel;
    }

    /**
     * Returns the defined filter for the current selected element. May return <i>null</i>, if
     * nothing is selected.
     *
     * @return the filter parsed from the current selection
     */
    public ClassFilter getSelection() {
        return panel.getSelection();
    }

    // overridden methods

    /**
     * Override to refresh the trees before the dialog is shown.
     */
    @Override
    public void setVisible(boolean makeVisible) {
        if (makeVisible) {
            // The trees are reloaded before the dialog becomes visible, so each showing reflects
            // the current data source.
            panel.refreshSelection();
        }
        super.setVisible(makeVisible);
    }

    @Override
    protected int getContentWidth() {
        return panel.getDefaultWidth();
    }

    @Override
    protected int getContentHeight() {
        return panel.getDefaultHeight();
    }

    /**
     * <p>Expose protected getter for primary button</p>
     *
     * @see com.zendeno.frontend.d.b.g.selection.SelectionHost#getPrimaryButton()
     */
    @Override
    public JButton getPrimaryButton() {
        return super.getPrimaryButton();
    }

    /**
     * <p>Called upon double-click on a class in the tree</p>
     *
     * @see com.zendeno.frontend.d.b.g.selection.SelectionHost#accept()
     */
    @Override
    public void accept() {
        // A double click on a class calls cancel() rather than an OK path. Callers read
        // getSelection afterwards.
        cancel();
    }
    
}
