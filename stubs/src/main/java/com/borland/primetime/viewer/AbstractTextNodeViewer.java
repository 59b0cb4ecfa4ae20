// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.viewer;

import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.node.Node;

/**
 * Shows a text node in an editor.
 */
public class AbstractTextNodeViewer {
    private final Node node;
    private final EditorPane editor = new EditorPane();

    public AbstractTextNodeViewer(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    public EditorPane getEditor() {
        return editor;
    }
}
