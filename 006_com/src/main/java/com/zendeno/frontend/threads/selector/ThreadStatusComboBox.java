/*
 * Combo box of ThreadState values drawn as swatches with labels. With hasAll it lists
 * ThreadState.defaultStates, and otherwise every enum value. The default constructor lists every
 * value with RUNNING selected.
 */
package com.zendeno.frontend.threads.selector;

import com.zendeno.core.comm.command.ThreadState;

import java.awt.Dimension;

import javax.swing.JComboBox;

public class ThreadStatusComboBox extends JComboBox {

    private static ThreadState[] statusesFor(boolean hasAll) {
        return hasAll ? ThreadState.defaultStates : ThreadState.values();
    }

    public ThreadStatusComboBox() {
        this(ThreadState.RUNNING, false);
    }

    public ThreadState getStatus() {
        return (ThreadState) getSelectedItem();
    }

    public ThreadStatusComboBox(ThreadState selected, boolean hasAll) {
        super(statusesFor(hasAll));
        setRenderer(new ThreadStatusCellRenderer());
        setSelectedItem(selected);
        setName("threadStatus");
    }

    /**
     * The name goes through ThreadState.fromKey. An unknown key prints an error and leaves the
     * current selection unchanged.
     */
    public boolean selectByName(String name) {
        ThreadState status = ThreadState.fromKey(name);
        if (status == null) {
            System.err.println("Could not find thread status with name \"" + name + "\"");
            return false;
        }

        setSelectedItem(status);
        return true;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Widens the preferred size by 3 pixels, so a width of 120 becomes 123.
        d.width += 3;
        return d;
    }
}
