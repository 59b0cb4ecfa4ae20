// Stand-in for the jclasslib library's BrowserPath (not served): only the members this project calls.
package org.gjt.jclasslib.browser.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A place in the class-file browser's tree, as the labels of the nodes from the top down, for
 * example ["Methods", "main"]. Handed to {@code BrowserServices.openClassFile}.
 */
public class BrowserPath {

    private final List<String> pathComponents = new ArrayList<>();

    public BrowserPath() {
    }

    public BrowserPath(List<String> pathComponents) {
        this.pathComponents.addAll(pathComponents);
    }

    public List<String> getPathComponents() {
        return pathComponents;
    }
}
