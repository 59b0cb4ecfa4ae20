// Stand-in for the IDE's enumerator of a project's class and source roots, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathsList;

public class OrderEnumerator {
    private OrderEnumerator() {
    }

    public static OrderEnumerator orderEntries(Project project) {
        return new OrderEnumerator();
    }

    public PathsList getPathsList() {
        return new PathsList();
    }

    public PathsList getSourcePathsList() {
        return new PathsList();
    }
}
