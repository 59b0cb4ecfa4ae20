// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

import java.util.HashMap;
import java.util.Map;

/**
 * A project of the IDE; its nodes are looked up by location and created on first use.
 */
public class Project extends Node {
    private final String displayName;
    private final Map<Url, Node> nodes = new HashMap<>();

    public Project(Url url, String displayName) {
        super(url);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public synchronized Node getNode(Url url) {
        return nodes.computeIfAbsent(url, Node::new);
    }
}
