package com.zendeno.integrations.idea.runconfig;

import com.zendeno.integrations.idea.util.ExecutableChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The profiler button of a {@link ProfilerSettingsEditor}: lets the user choose the profiler executable.
 */
class IconButtonListener implements ActionListener {
    private final ProfilerSettingsEditor editor;

    IconButtonListener(ProfilerSettingsEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        ExecutableChooser.chooseExecutable();
    }
}
