// Stand-in for the jclasslib library's BrowserPath (not served): only the members this project calls.
package org.gjt.jclasslib.browser.config.window;

import java.util.List;

/** The browser path under the package name older callers import; the same as its superclass. */
public class BrowserPath extends org.gjt.jclasslib.browser.config.BrowserPath {

    public BrowserPath() {
    }

    public BrowserPath(List<String> pathComponents) {
        super(pathComponents);
    }
}
