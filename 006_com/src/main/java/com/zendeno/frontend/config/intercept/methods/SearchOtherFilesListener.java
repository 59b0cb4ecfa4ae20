package com.zendeno.frontend.config.intercept.methods;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Swing action listener that forwards every action event to searchOtherFiles on the
 * MethodInterceptPanel given at construction.
 */
class SearchOtherFilesListener implements ActionListener {
    final MethodInterceptPanel target;

    SearchOtherFilesListener(MethodInterceptPanel list) {
        target = list;
    }

    public void actionPerformed(ActionEvent e) {
        target.searchOtherFiles();
    }
}
