// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

/**
 * An item of a project: a file or the project itself.
 */
public class Node {
    private final Url url;

    public Node(Url url) {
        this.url = url;
    }

    public Url getUrl() {
        return url;
    }
}
