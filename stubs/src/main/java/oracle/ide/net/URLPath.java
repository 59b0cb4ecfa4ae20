// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of URLs, such as a class path.
 */
public class URLPath {
    private final List<URL> entries = new ArrayList<>();

    public void add(URL url) {
        entries.add(url);
    }

    public URL[] getEntries() {
        return entries.toArray(new URL[0]);
    }
}
