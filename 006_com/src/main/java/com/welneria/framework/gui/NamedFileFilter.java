package com.welneria.framework.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts only files with one exact name (and directories, so the user
 * can browse to it). Pages that locate a file by its name read the required name back.
 */
public class NamedFileFilter extends FileFilter {
    private final String requiredName;

    public NamedFileFilter(String requiredName) {
        this.requiredName = requiredName;
    }

    public String getRequiredName() {
        return requiredName;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().equals(requiredName);
    }

    @Override
    public String getDescription() {
        return requiredName;
    }
}
