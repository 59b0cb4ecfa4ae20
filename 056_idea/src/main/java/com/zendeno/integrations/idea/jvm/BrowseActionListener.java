package com.zendeno.integrations.idea.jvm;

import com.zendeno.integrations.idea.util.ExecutableChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The profiler button of a {@link RunConfigEditor}: lets the user choose the profiler executable.
 */
class BrowseActionListener implements ActionListener {
    private final RunConfigEditor editor;

    BrowseActionListener(RunConfigEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        ExecutableChooser.chooseExecutable();
    }
}
