// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.editor;

import java.net.URL;

/**
 * An editor open on a document.
 */
public class Editor {
    private final URL url;

    public Editor(URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }
}
