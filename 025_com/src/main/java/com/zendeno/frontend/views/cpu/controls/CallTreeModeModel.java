package com.zendeno.frontend.views.cpu.controls;

import com.zendeno.core.request.ThreadStateFilter;

import javax.swing.JComboBox;

/**
 * Combo box of the thread states whose times count for a call tree, such as the time type of
 * exceptional methods; Runnable is selected at first.
 */
public class CallTreeModeModel extends JComboBox<ThreadStateFilter> {
    public static final String NAME = "threadStatus";

    public CallTreeModeModel() {
        super(ThreadStateFilter.values());
        setSelectedItem(ThreadStateFilter.RUNNING);
        setName(NAME);
    }

    public ThreadStateFilter getSelectedMode() {
        return (ThreadStateFilter)getSelectedItem();
    }
}
