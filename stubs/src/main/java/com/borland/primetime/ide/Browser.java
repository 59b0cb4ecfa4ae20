// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.viewer.AbstractTextNodeViewer;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * The IDE's main window: it shows one project and opens a viewer for the active node. The last
 * browser created is the active one.
 */
public class Browser extends JFrame {
    private static Browser activeBrowser;

    private final Project activeProject;
    private final Map<Node, AbstractTextNodeViewer> viewers = new HashMap<>();
    private Node activeNode;

    public Browser(Project activeProject) {
        super(activeProject.getDisplayName());
        this.activeProject = activeProject;
        activeBrowser = this;
    }

    public static Browser getActiveBrowser() {
        return activeBrowser;
    }

    public Project getActiveProject() {
        return activeProject;
    }

    public Node getActiveNode() {
        return activeNode;
    }

    public void setActiveNode(Node node, boolean requestFocus) throws Exception {
        activeNode = node;
        viewers.computeIfAbsent(node, AbstractTextNodeViewer::new);
    }

    public Object getViewerOfType(Node node, Class viewerClass) {
        Object viewer = viewers.get(node);
        return viewerClass.isInstance(viewer) ? viewer : null;
    }
}
