/*
 * Builds the class selection area: a class tree and, when arrays are allowed, a second array tree,
 * shown in tabs or, with just one tab, directly under a label. The host, which is a dialog or a
 * window, owns the OK button that the active tree switches on and off, and it receives
 * confirmations when a class node is double-clicked. reload pushes fresh root nodes from the
 * SelectionKind into the trees, then focuses the current tree and refreshes the button.
 * getSelection asks whichever tree is selected to build a ClassFilter. createTabs must run before
 * buildLayout, which reads the tab count.
 */
package com.zendeno.frontend.chooser;

import com.zendeno.core.recording.ClassFilter;
import com.zendeno.frontend.widgets.SelectionSupport;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class ClassSelectorPanel extends JPanel {

    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 400;

    private SelectorHost host;
    private SelectionSupport.SelectionKind options;

    private boolean allowClasses;
    private boolean allowArrays;
    private boolean hideEmpty;

    private ClassTreePanel classTree;
    private ClassTreePanel arrayTree;

    private JTabbedPane tabs;

    public ClassSelectorPanel(SelectorHost host, SelectionSupport.SelectionKind options, boolean allowClasses, boolean allowArrays, boolean hideEmpty) {
        this.host = host;
        this.options = options;
        this.allowClasses = allowClasses;
        this.allowArrays = allowArrays;
        this.hideEmpty = hideEmpty;

        createTabs();
        buildLayout();
    }

    public SelectionSupport.SelectionKind getOptions() {
        return options;
    }

    public SelectorHost getHost() {
        return host;
    }

    public boolean isAllowClasses() {
        return allowClasses;
    }

    public boolean isAllowArrays() {
        return allowArrays;
    }

    /**
     * Only the visible tab's tree counts, so a selection left in the other tab is ignored.
     */
    public ClassFilter getSelection() {
        return getCurrentTree().buildSelection();
    }

    public void reload() {
        classTree.setRootNode(options.getClassRootNode());
        // arrayTree exists only when allowArrays was true at construction, so this guard also
        // avoids a null tree.
        if (allowArrays) {
            arrayTree.setRootNode(options.getArrayRootNode());
            // With hideEmpty set, the array header is shown unless the options report it hidden.
            // Otherwise its visibility is left as it is.
            if (hideEmpty) {
                arrayTree.setHeaderVisible(!options.isHeaderHidden());
            }
        }
        getCurrentTree().focusTree();
        // Refreshes the OK button for the current tree even when no tab change event has fired.
        onTabChanged();
    }

    int getDialogWidth() {
        return DEFAULT_WIDTH;
    }

    int getDialogHeight() {
        return DEFAULT_HEIGHT;
    }

    /**
     * The wording follows the two flags. With only allowArrays set it still mentions classes,
     * because the class tab is always created.
     */
    String getSelectionHint() {
        if (allowClasses && allowArrays) {
            return "Select a Class, Package or Array";
        } else if (allowClasses) {
            return "Select a Class or Package";
        } else if (allowArrays) {
            return "Select a Class or Array";
        } else {
            return "Select a Class";
        }
    }

    protected void createTabs() {
        // Padding is used only when arrays add a second tab, so a lone class tree sits flush under
        // its label.
        boolean padded = allowArrays;

        classTree = new ClassTreePanel(this, false, padded);
        // remove does nothing here. Swing removes a component from its old parent when it is added
        // elsewhere, so without this override buildLayout would drop the lone tree's tab, and
        // getCurrentTree would then lose it.
        tabs = new JTabbedPane() {
            @Override
            public void remove(Component component) {
                //do nothing
            }
        };
        tabs.addTab("Classes" + (allowClasses ? " and packages" : ""), classTree);
        if (allowArrays) {
            arrayTree = new ClassTreePanel(this, true, padded);
            tabs.addTab("Arrays", arrayTree);
        }
        tabs.addChangeListener(event -> onTabChanged());
    }

    private void onTabChanged() {
        getCurrentTree().updateButtons();
    }

    protected void buildLayout() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        // With one tab the tab strip is left out and a label names the content instead.
        boolean singleTab = hasSingleTab();
        if (singleTab) {
            add(new JLabel("Available classes" + (allowClasses ? " and packages" : "") + ":"));
        }
        add(singleTab ? getCurrentTree() : tabs, "grow, push");
    }

    private ClassTreePanel getCurrentTree() {
        // With a single tab this is that tab's tree, because JTabbedPane selects its first tab
        // when it is added.
        return (ClassTreePanel) tabs.getSelectedComponent();
    }

    private boolean hasSingleTab() {
        return tabs.getTabCount() == 1;
    }

    /**
     * Callback for whatever hosts the panel: trees toggle getOkButton's enabled state and call
     * onSelectionChanged when a class node is double-clicked.
     */
    public interface SelectorHost {

        JButton getOkButton();

        void onSelectionChanged();
    }
}
