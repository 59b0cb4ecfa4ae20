package com.zendeno.frontend.tags;

import java.awt.Window;

import javax.swing.JFileChooser;

/**
 * The source path editor of the session settings page: source directories and archives.
 */
public class SourcePathPanel extends PathListPanel {

    public SourcePathPanel(Window owner) {
        super(owner);
        setName("sourcePath");
    }

    @Override
    protected int getSelectionMode() {
        return JFileChooser.FILES_AND_DIRECTORIES;
    }

    @Override
    protected String getChooserTitle() {
        return "Add to source path";
    }
}
