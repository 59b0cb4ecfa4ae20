// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.model;

import java.net.URL;

/**
 * A set of projects opened together.
 */
public class Workspace extends Node {

    public Workspace(URL url) {
        super(url);
    }
}
