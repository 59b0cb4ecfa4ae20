// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.model;

import java.net.URL;

/**
 * A document of the IDE, located by its URL.
 */
public class Node {
    private final URL url;

    public Node(URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }

    /**
     * The file name without its directory.
     */
    public String getShortLabel() {
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
