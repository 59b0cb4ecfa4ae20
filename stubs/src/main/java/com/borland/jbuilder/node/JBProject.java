// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.jbuilder.node;

import com.borland.jbuilder.jot.JotPackages;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

/**
 * A Java project, with the classes of its source and class path.
 */
public class JBProject extends Project {
    private final JotPackages jotPackages;

    public JBProject(Url url, String displayName, JotPackages jotPackages) {
        super(url, displayName);
        this.jotPackages = jotPackages;
    }

    public JotPackages getJotPackages() {
        return jotPackages;
    }
}
