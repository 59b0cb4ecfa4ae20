/*
 * Keeps the first entry for each class name and hands the list to the dialog; for example, a.X
 * from two jars plus b.Y gives [a.X, b.Y].
 */
package com.welneria.framework.classbrowser;

import java.util.ArrayList;
import java.util.List;

class ResultRunnable implements Runnable {
    final ClassEntry[] classes;
    final ClassSearchDialog dialog;

    ResultRunnable(ClassSearchDialog dialog, ClassEntry[] classes) {
        this.dialog = dialog;
        this.classes = classes;
    }

    @Override
    public void run() {
        List accum = new ArrayList();
        for (ClassEntry ce : classes) {
            if (!dialog.containsClass(ce.toString(), accum))
                accum.add(ce);
        }
        dialog.setItems(accum);
    }
}
