package com.zendeno.frontend.config.intercept.methods;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Swing action listener that forwards every action event to searchProfiledClasses on the
 * MethodInterceptPanel given at construction.
 */
class SearchProfiledClassesListener implements ActionListener {
    final MethodInterceptPanel target;

    SearchProfiledClassesListener(MethodInterceptPanel list) {
        target = list;
    }

    public void actionPerformed(ActionEvent e) {
        target.searchProfiledClasses();
    }
}
