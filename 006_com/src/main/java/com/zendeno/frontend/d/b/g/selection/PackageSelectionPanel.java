package com.zendeno.frontend.d.b.g.selection;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.frontend.export.SelectorModel;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

/**
 * Panel offering a class and package tree, plus an arrays tree when allowArrays is false. It
 * drives the host's primary button from the current selection.
 */
public class PackageSelectionPanel extends JPanel {

    private static final String SELECTION_KEY = "zendeno.views.memory.packageSelection";

    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 400;

    private SelectionHost owner;
    private SelectorModel dataSource;
    private boolean allowArrays;

    private PackageTreePanel classesTree;
    private PackageTreePanel arraysTree;
    private JTabbedPane tabs;

    public PackageSelectionPanel(SelectionHost owner, SelectorModel dataSource, boolean allowArrays) {
        this.owner = owner;
        this.dataSource = dataSource;
        this.allowArrays = allowArrays;
        // Tabs must exist before buildLayout, which reads the tab count and the selected tab.
        buildTabs();
        buildLayout();
    }

    public SelectorModel getDataSource() {
        return dataSource;
    }

    public SelectionHost getOwner() {
        return owner;
    }

    public boolean isAllowArrays() {
        return allowArrays;
    }

    /**
     * Returns the defined filter for the current selected element. May return <i>null</i>, if
     * nothing is selected.
     *
     * @return the filter parsed from the current selection
     */
    public ClassFilter getSelection() {
        // Delegates to whichever tab is selected, so the result changes when the user switches
        // tabs.
        return getCurrentTree().getSelection();
    }

    /**
     * <p>
     * Reloads the trees from the data source and updates the button state.
     * </p>
     */
    public void refreshSelection() {
        // The arrays tree exists only when allowArrays is false, so it is only touched under that
        // same condition.
        classesTree.updateTree(dataSource.getRoot());
        if (!allowArrays) {
            arraysTree.updateTree(dataSource.getArrayRoot());
            arraysTree.setHeaderVisible(!dataSource.isSingleSelection());
        }
        // Focus and button state follow the selected tab, so they are set after both trees are
        // reloaded.
        getCurrentTree().focusTree();
        updateEnabledState();
    }

    /**
     * <p>
     * Return the preferred default width.
     * </p>
     */
    int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    /**
     * <p>
     * Return the preferred default height.
     * </p>
     */
    int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    /**
     * <p>
     * Returns the dialog window title
     * </p>
     */
    String getTitle() {
        // The array wording is added when allowArrays is false, the same case that adds the Arrays
        // tab.
        return "Select a Class" + (allowArrays ? "" : ", Package or Array");
    }

    /**
     * <p>
     * Returns the key passed to the hosting window
     * </p>
     */
    String getKey() {
        return SELECTION_KEY;
    }

    /**
     * <p>
     * Builds up the tabbed panel, containing tree for classes, packages and (optionally) arrays
     * </p>
     */
    protected void buildTabs() {
        // With no arrays tab, tree insets are 0; with both tabs they are 2.
        boolean compact = ! allowArrays;
        classesTree = new PackageTreePanel(this, false, compact);
        tabs = new NonRemovableTabs(this);
        tabs.addTab("Classes and packages", classesTree);
        if (! allowArrays) {
            arraysTree = new PackageTreePanel(this, true, compact);
            tabs.addTab("Arrays", arraysTree);
        }
        // The listener is added after the tabs, so adding them does not call updateEnabledState
        // before the trees are complete.
        tabs.addChangeListener(new TabChangeListener(this));
    }

    /**
     * <p>
     * Updates the selected tree to make the button selectable only when valid selection is done
     * </p>
     */
    final void updateEnabledState() {
        getCurrentTree().updateButtons();
    }

    /**
     * <p>
     * Build up the layout for the panel
     * </p>
     */
    protected void buildLayout() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        boolean singleTab = isSingleTab();
        // With a single tab the tree is added directly and the tab pane is left out of the layout.
        // Adding the tree elsewhere calls remove on the tab pane, which NonRemovableTabs ignores,
        // so the tab and its selection survive.
        if (singleTab) {
            add(new JLabel("Available classes and packages:"));
        }
        add(singleTab ? getCurrentTree() : tabs, "grow, push");
        add(SwingUtils.disable(new JLabel("Type into the tree to start quick search")));
    }

    private PackageTreePanel getCurrentTree() {
        // Relies on every tab being a PackageTreePanel; any other component would throw
        // ClassCastException here.
        return (PackageTreePanel) tabs.getSelectedComponent();
    }
    
    private boolean isSingleTab() {
        return tabs.getTabCount() == 1;
    }
}
