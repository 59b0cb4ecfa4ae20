// Stand-in for the IDE's list of class or source paths, which only the IntelliJ IDEA host supplies.
package com.intellij.util;

import java.util.ArrayList;
import java.util.List;

public class PathsList {
    private final List<String> paths = new ArrayList<>();

    public void add(String path) {
        paths.add(path);
    }

    public List<String> getPathList() {
        return new ArrayList<>(paths);
    }
}
