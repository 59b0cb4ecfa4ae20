/*
 * Base dialog for picking packages from a FilterSource, shown as a package tree. The static create
 * method picks the single-selection or multiple-selection subclass from the FilterSelectionMode.
 * createButtons builds the PackageTreeModel from the source's names, has the subclass create the
 * tree, wraps the tree in a scroll pane and disables OK. createMainComponent then lays out the
 * source name, that scroll pane and a search hint, so createButtons must run first. Subclasses
 * supply the tree and the selected names.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.welneria.framework.listener.ModifiedListener;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.filter.FilterRuleType;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class FilterSelector extends AbstractDialog implements ModifiedListener {

    public static FilterSelector create(FilterSelectionMode type, BaseDialog parent, FilterSource source, SessionConfig2 profile) {
        // SINGLE yields a SingleFilterSelector and ignores the profile; every other mode yields a
        // MultipleFilterSelector, which uses the profile.
        switch (type) {
            case SINGLE:
                return new SingleFilterSelector(parent, source);

            default:
                return new MultipleFilterSelector(type, parent, source, profile);
        }

    }

    private ScrollPane treePane;
    private QuickSearchJTree tree;

    private FilterSource source;
    private PackageTreeModel model;

    protected FilterSelector(BaseDialog parent, FilterSource source) {
        super(parent);
        this.source = source;
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("select.package.title");
    }

    protected abstract QuickSearchJTree createTree(PackageTreeModel model);

    @Override
    protected void createButtons() {
        super.createButtons();

        // This dialog is passed to the model as its ModifiedListener; MultipleFilterSelector
        // overrides modified() to refresh its count label.
        model = new PackageTreeModel(this, source.getNames(), source.isExtended());
        tree = createTree(model);
        // The root is hidden, so the top-level packages appear as roots with handles.
        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);

        model.setTree(tree);

        treePane = new ScrollPane(tree);
        // OK stays disabled until a subclass enables it: SingleFilterSelector does so on a
        // selection, MultipleFilterSelector on a class count above zero.
        getOkButton().setEnabled(false);
    }

    protected QuickSearchJTree getTree() {
        return tree;
    }

    public FilterRuleType getProfileType() {
        // Returns null here; only MultipleFilterSelector overrides it to report a rule type.
        return null;
    }

    @Override
    public void modified() {
    }

    @Override
    protected JComponent createMainComponent() {
        // The three rows hold the source label, the tree and the search hint, and only the tree
        // row grows; subclasses add row specs through getExtraRowSpec.
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow][]" + getExtraRowSpec()));
        mainPanel.add(new JLabel(source.getName() + ":"), "grow");
        mainPanel.add(treePane, "grow");

        JLabel searchLabel = new JLabel(Messages2.getString("tree.start.search.label"));
        searchLabel.setEnabled(false);
        mainPanel.add(searchLabel);

        return mainPanel;
    }

    protected String getExtraRowSpec() {
        return "";
    }

    @Override
    protected int getBaseWidth() {
        return 500;
    }

    @Override
    protected int getBaseHeight() {
        return 500;
    }

    protected FilterSource getSource() {
        return source;
    }

    protected PackageTreeModel getModel() {
        return model;
    }

    public abstract List<String> getSelectedNames();
}
