package com.zendeno.frontend.tags;

import java.awt.Window;

import javax.swing.JFileChooser;

/**
 * The native library path editor of the session settings page: directories only.
 */
public class LibraryPathPanel extends PathListPanel {

    public LibraryPathPanel(Window owner) {
        super(owner);
        setName("libraryPath");
    }

    @Override
    protected int getSelectionMode() {
        return JFileChooser.DIRECTORIES_ONLY;
    }

    @Override
    protected String getChooserTitle() {
        return "Add to native library path";
    }
}
