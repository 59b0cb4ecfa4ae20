/*
 * Event-thread task that warns, in a dialog over the heap walker's host window, that a timeout
 * stopped the path search after only part of the heap. onResponse runs it when a path result has
 * its recursive flag set.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.FrontendUtil;

import javax.swing.JOptionPane;

class TimeoutNotifier implements Runnable {
    final AbstractReferenceView view;
    
    TimeoutNotifier(AbstractReferenceView view) {
        this.view = view;
    }
    
    @Override
    public void run() {          
        FrontendUtil.showMessage(view.getSession().getHostWindow(),
                "A timeout has occurred. Only a part of the heap was processed.\n\nYou can increase the timeout in the view settings dialog of the heap walker.",
                JOptionPane.WARNING_MESSAGE);
    }
}
