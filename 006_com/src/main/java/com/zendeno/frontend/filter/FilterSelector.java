/*
 * Base dialog for choosing classes or packages from a FilterSource shown as a package tree. The
 * create factory chooses a subclass from the FilterMode. The tree, its PackageTreeModel and the
 * scroll pane are built in createButtons. createContent then places them with a source label and a
 * quick-search hint. Subclasses supply the tree, the list of chosen names and any extra layout
 * rows, and re-enable the primary button once a usable selection exists.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.welneria.framework.platform.HelpPanel;
import com.zendeno.a.filter.FilterType;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public abstract class FilterSelector extends OkCancelDialog implements HelpPanel {
    private static final String DEFINE_KEY = "zendeno.sessions.filters.define";

    private JScrollPane scrollPane;
    private SearchableTree tree;
    private FilterSource source;
    private PackageTreeModel model;

    /**
     * Only SINGLE gets the single-package selector; every other mode, MULTIPLE_ANY included, goes
     * to MultipleFilterSelector, which reads the mode itself.
     */
    public static FilterSelector create(FilterMode filterMode, AppDialog appDialog, FilterSource source) {
        switch(filterMode) {
            case SINGLE:
                return new SinglePackageSelector(appDialog, source);

            default:
                return new MultipleFilterSelector(filterMode, appDialog, source);
        }
    }

    /**
     * The dialog is not built here: each subclass calls buildDialog from its own constructor after
     * setting its fields.
     */
    protected FilterSelector(AppDialog appDialog, FilterSource source) {
        super(appDialog);
        this.source = source;
    }

    protected abstract SearchableTree createTree(PackageTreeModel model);

    /**
     * Returns the chosen names. Despite the method name, the list holds the qualified names of the
     * selected packages, not a title.
     */
    public abstract List getDialogTitle();

    @Override
    protected String getHelpKey() {
        return DEFINE_KEY;
    }

    @Override
    protected String getDialogTitle2() {
        return "Select A Package";
    }

    @Override
    public void onSelectionChanged() {
    }

    protected SearchableTree getTree() {
        return tree;
    }

    protected FilterSource getSource() {
        return source;
    }

    protected PackageTreeModel getModel() {
        return model;
    }

    /**
     * createContent adds scrollPane and subclasses read the model through getModel, so both depend
     * on this method having run first.
     */
    @Override
    protected void createButtons() {
        super.createButtons();
        // Builds the package tree from every name the source provides. The exclude flag is passed
        // along so the model can skip classes it treats as system classes.
        model = new PackageTreeModel(this, source.getNames(), source.isExcludeEnabled());
        tree = createTree(model);
        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);
        model.setPanel(tree);
        scrollPane = new JScrollPane(tree);
        // Starts disabled so nothing can be confirmed before a selection; subclasses switch it on
        // from their selection or summary handling.
        getPrimaryButton().setEnabled(false);
    }

    @Override
    protected JComponent createContent() {
        // Rows are the source label, the growing tree and the hint. Subclasses append more rows
        // through getExtraRowLayout; an empty string adds none.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow][]" + getExtraRowLayout()));
        panel.add(new JLabel(source.getLabel() + ":"), "grow");
        panel.add(scrollPane, "grow");
        JLabel label = new JLabel("Type into the the tree to start quick search");
        label.setEnabled(false);
        panel.add(label);
        return panel;
    }

    protected String getExtraRowLayout() {
        return "";
    }

    @Override
    protected int getContentWidth() {
        return 500;
    }

    @Override
    protected int getContentHeight() {
        return 500;
    }

    /**
     * Returns null here; only the multiple-filter selector, which has filter-type buttons, gives a
     * real value.
     */
    public FilterType getFilterType() {
        return null;
    }
}
