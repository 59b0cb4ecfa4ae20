// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.model;

import java.net.URL;

/**
 * A project of a workspace.
 */
public class Project extends Node {

    public Project(URL url) {
        super(url);
    }

    @Override
    public String getShortLabel() {
        String label = super.getShortLabel();
        int dot = label.lastIndexOf('.');
        return dot > 0 ? label.substring(0, dot) : label;
    }
}
