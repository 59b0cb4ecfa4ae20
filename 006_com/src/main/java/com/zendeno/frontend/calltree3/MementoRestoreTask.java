/*
 * Writes its saved path into the memento's root path field when run, replacing any value set after
 * the task was created.
 */
package com.zendeno.frontend.calltree3;

import javax.swing.tree.TreePath;

class MementoRestoreTask implements Runnable {
    final TreePath path;
    final InvocationTreeMemento memento;

    MementoRestoreTask(InvocationTreeMemento aMemento, TreePath aPath) {
        memento = aMemento;
        path = aPath;
    }

    @Override
    public void run() {
        memento.pathToUserRoot = path;
    }
}
