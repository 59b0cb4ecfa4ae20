package com.zendeno.frontend.d.b.g.selection;

import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.export.SelectorModel;
import com.zendeno.frontend.export.ViewWrapper;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * View-wrapper host for PackageSelectionPanel. The panel is created before initView because
 * createContent and the other overrides read it.
 */
public class PackageSelectionPanelDialog extends ViewWrapper implements SelectionHost {

    private PackageSelectionPanel panel;

    // constructors
    
    /**
     * Creates dialog wrapper for tree panel
     * @param frame the owning frame
     * @param dataSource the source of the packages and classes to choose from
     */
    public PackageSelectionPanelDialog(BaseFrame frame, SelectorModel dataSource) {
        super(frame);
        // This constructor fixes allowArrays to false, so the Arrays tab is shown.
        this.panel = new PackageSelectionPanel(this, dataSource, false);
        initView();
    }

    /**
     * Creates dialog wrapper for tree panel
     * @param frame the owning frame
     * @param dataSource the source of the packages and classes to choose from
     * @param allowArrays passed on to the selection panel
     */
    public PackageSelectionPanelDialog(BaseFrame frame, SelectorModel dataSource, boolean allowArrays) {
        super(frame);
        this.panel = new PackageSelectionPanel(this, dataSource, allowArrays);
        initView();
    }

    @Override
    protected JComponent createContent() {
        return panel;
    }

    @Override
    protected String getTitle() {
        // The selection key is shown as the title, and the dialog title text as the description.
        return panel.getKey();
    }

    @Override
    protected String getDescription() {
        return panel.getTitle();
    }

    /**
     * Returns the defined filter for the current selected element. May return <i>null</i>, if
     * nothing is selected.
     * @return the filter parsed from the current selection
     */
    public ClassFilter getSelection() {
        return panel.getSelection();
    }

    // overridden methods

    /**
     * Override to refresh the trees before the view is shown.
     */
    @Override
    public void setShown(boolean makeVisible) {
        if (makeVisible) {
            // The trees are reloaded before the view is shown, so each showing reflects the
            // current data source.
            panel.refreshSelection();
        }
        super.setShown(makeVisible);
    }

    @Override
    protected int getDefaultWidth() {
        return panel.getDefaultWidth();
    }

    @Override
    protected int getDefaultHeight() {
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
        // A double click closes the view through onWindowClose. Callers read getSelection
        // afterwards.
        onWindowClose();   
    }
    
}
