package com.zendeno.frontend.tags;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * The class path editor of the session settings page: directories and archives.
 */
public class ClasspathModel extends PathListPanel {

    public ClasspathModel(Window owner) {
        super(owner);
        setName("classPath");
    }

    @Override
    protected int getSelectionMode() {
        return JFileChooser.FILES_AND_DIRECTORIES;
    }

    @Override
    protected String getChooserTitle() {
        return "Add to class path";
    }

    public int getEntryCount() {
        return getPaths().size();
    }

    public List<File> getFiles() {
        List<File> files = new ArrayList<>();
        for (String path : getPaths()) {
            files.add(new File(path));
        }
        return files;
    }

    public void setFiles(List<File> files) {
        List<String> paths = new ArrayList<>(files.size());
        for (File file : files) {
            paths.add(file.getPath());
        }
        setPaths(paths);
    }
}
