/*
 * Forwards clicks on the popup item for searching the configured class path to the owning panel's
 * search method.
 */
package com.zendeno.frontend.config.intercept.methods;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClassPathSearchListener implements ActionListener {
    final MethodInterceptPanel owner;
    ClassPathSearchListener(MethodInterceptPanel owner) {
        this.owner = owner;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        owner.searchClassPath();
    }
}
