// Stand-in for the jclasslib library's BrowserComponent (not served): only the members this project calls.
package org.gjt.jclasslib.browser;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import org.gjt.jclasslib.util.SplitterFacade;
import org.gjt.jclasslib.util.SplitterFacadeKt;

/**
 * Shows one class file: a tree of its parts on the left (general information, constant pool,
 * interfaces, fields, methods with their attributes, class attributes) and the details of the
 * selected part on the right, with a history of selections. The class file comes from
 * {@link BrowserServices#getClassFile()} on each {@link #reset()}; the constructor does not ask for it.
 */
public class BrowserComponent extends JComponent {

    private final BrowserServices services;
    private final BrowserTreePane treePane;
    private final BrowserDetailPane detailPane;
    private final BrowserHistory history;

    public BrowserComponent(BrowserServices services) {
        this.services = services;
        this.history = new BrowserHistory(this);
        this.detailPane = new BrowserDetailPane(this);
        this.treePane = new BrowserTreePane(this);

        setLayout(new BorderLayout());
        SplitterFacade splitter = SplitterFacadeKt.getSplitterFactory()
                .create(SplitterFacadeKt.SplitDirection.HORIZONTAL, treePane, detailPane);
        add(splitter.getComponent(), BorderLayout.CENTER);
    }

    public BrowserServices getServices() {
        return services;
    }

    public BrowserTreePane getTreePane() {
        return treePane;
    }

    public BrowserDetailPane getDetailPane() {
        return detailPane;
    }

    public BrowserHistory getHistory() {
        return history;
    }

    /** Reads the class file from the services again, rebuilds the tree and clears the history. */
    public void reset() {
        history.clear();
        treePane.rebuild(services.getClassFile());
    }
}
