// Stand-in for the jclasslib library's BrowserHistory (not served): only the members this project calls.
package org.gjt.jclasslib.browser;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.tree.TreePath;

/**
 * The tree selections made in a browser, to step back and forth through. Keeps the host's
 * backward and forward actions enabled exactly when there is a step to take.
 */
public class BrowserHistory {

    private static final int MAX_SIZE = 50;

    private final BrowserComponent browser;
    private final List<TreePath> paths = new ArrayList<>();
    private int index = -1;
    private boolean navigating;

    BrowserHistory(BrowserComponent browser) {
        this.browser = browser;
    }

    /** Goes back to the previous selection, if there is one. */
    public void historyBackward() {
        if (index > 0) {
            index--;
            show(paths.get(index));
        }
    }

    /** Goes forward to the selection left by {@link #historyBackward()}, if there is one. */
    public void historyForward() {
        if (index < paths.size() - 1) {
            index++;
            show(paths.get(index));
        }
    }

    /** Records a new selection; selections ahead of the current one are dropped. */
    void add(TreePath path) {
        if (navigating || path == null) {
            return;
        }
        if (index >= 0 && path.equals(paths.get(index))) {
            return;
        }
        while (paths.size() > index + 1) {
            paths.remove(paths.size() - 1);
        }
        paths.add(path);
        if (paths.size() > MAX_SIZE) {
            paths.remove(0);
        }
        index = paths.size() - 1;
        updateActions();
    }

    void clear() {
        paths.clear();
        index = -1;
        updateActions();
    }

    private void show(TreePath path) {
        navigating = true;
        try {
            browser.getTreePane().select(path);
        } finally {
            navigating = false;
        }
        updateActions();
    }

    private void updateActions() {
        Action backward = browser.getServices().getBackwardAction();
        if (backward != null) {
            backward.setEnabled(index > 0);
        }
        Action forward = browser.getServices().getForwardAction();
        if (forward != null) {
            forward.setEnabled(index < paths.size() - 1);
        }
    }
}
