/*
 * Base dialog for choosing packages. setupComponents builds a PackageTreeModel from the source's
 * names, asks the subclass for a tree and wraps it in a scroll panel. createMainComponent then
 * lays out a title label, the tree and a search hint, and subclasses can append rows through
 * rowConstraints. Subclasses set their own fields before calling initDialog from their
 * constructors.
 */
package com.zendeno.frontend.b.f.a.tree;

import com.zendeno.frontend.selection.SelectionMode;
import com.welneria.framework.util.ModificationListener;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.WindowContext;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ScrollPanel;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.filter.FilterType;
import com.zendeno.frontend.FrontendMessages;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class TreeSelectionPanel extends AbstractDialog implements ModificationListener
{
    /**
     * SINGLE gives the single-selection panel; every other mode gives the multi panel, which also
     * receives the session config.
     */
    public static TreeSelectionPanel create(SelectionMode selectionMode, WindowContext parent,
            PackageSource filteredPackages, SessionConfig sessionConfig) {
        switch(selectionMode) {
        case SINGLE:
            return new SinglePackageSelectionPanel(parent, filteredPackages);
        default:
            return new MultiPackageSelectionPanel(selectionMode, parent, filteredPackages, sessionConfig);
        }
    }

    private ScrollPanel scrollPane;
    private SearchableTree tree;
    private PackageSource source;
    private PackageTreeModel model;
    
    protected TreeSelectionPanel(WindowContext parent, PackageSource filteredPackages) {
        super(parent.getWindow());
        this.source = filteredPackages;
    }
    
    protected abstract SearchableTree createTree(PackageTreeModel model);
    
    public abstract List<String> getSelectedNames();
    
    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("select.package.title");
    }
    
    /**
     * The model reports check changes to this listener; by default nothing reacts.
     */
    @Override
    public void modified() {
    }

    /**
     * @return the tree
     */
    protected SearchableTree getTree() {
        return tree;
    }

    /**
     * @return the package source
     */
    protected PackageSource getSource() {
        return source;
    }

    /**
     * @return the model
     */
    protected PackageTreeModel getModel() {
        return model;
    }

    /**
     * The order matters: the model must exist before createTree uses it, and the tree before
     * setTree and the scroll panel. Subclass setup that reads the model, such as updateStatus,
     * runs after this super call.
     */
    @Override
    protected void setupComponents() {
        super.setupComponents();
        
        // isMultiple is passed as showJava, so multi sources filter names at the EXTENDED level.
        model = new PackageTreeModel(this, source.getNames(), source.isMultiple());
        tree = createTree(model);
        tree.setShowsRootHandles(true);
        // The root is the unnamed top node, so it is hidden, and root handles keep the top-level
        // packages expandable.
        tree.setRootVisible(false);
        model.setTree(tree);
        
        scrollPane = new ScrollPanel(tree);
        
        getOkButton().setEnabled(false);
    }

    @Override
    protected JComponent createMainComponent() {
        // One growing column with rows for the title, the growing tree and the search hint,
        // followed by any rows a subclass adds.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", 
                "[][grow][]"+rowConstraints()));
        panel.add(new JLabel(source.getTitle() + ":"), "grow");
        panel.add(scrollPane, "grow");
        

        JLabel label = new JLabel(Messages.getString("tree.start.search.label"));
        // Disabled so the search hint shows greyed out as passive text.
        label.setEnabled(false);
        panel.add(label);
        return panel;
    }

    /**
     * Row constraints appended after the default rows, for subclasses that add components.
     */
    protected String rowConstraints() {
        return "";
    }

    @Override
    protected int getInitialWidth() {
        return 500;
    }

    @Override
    protected int getInitialHeight() {
        return 500;
    }
    
    /**
     * Only the multi panel overrides this to return a filter type.
     */
    public FilterType getProfilingMode() {
        return null;
    }
}
