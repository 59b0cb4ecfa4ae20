/*
 * Tree cell renderer that wraps another renderer, DefaultTreeCellRenderer by default. Before
 * delegating, it replaces any Graph cell value with a configurable root label, initially the
 * string "Root"; all other values are passed through unchanged.
 */
package view.hierarchy;

import app.graph.Graph;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class RootAwareRenderer implements TreeCellRenderer
{
    private TreeCellRenderer delegate;
    private Object rootLabel;

    public RootAwareRenderer()
    {
        this( new DefaultTreeCellRenderer() );
    }

    public RootAwareRenderer( TreeCellRenderer renderer )
    {
        this.delegate = renderer;
        this.rootLabel = "Root";
    }

    public Object getRootLabel()
    {
        return rootLabel;
    }

    public void setRootLabel( Object rootLabel )
    {
        this.rootLabel = rootLabel;
    }

	@Override
    public Component getTreeCellRendererComponent(
                    JTree tree,
                    Object value,
                    boolean sel,
                    boolean expanded,
                    boolean leaf,
                    int row,
                    boolean hasFocus)
    {
        // Every Graph value is replaced, not only the tree root, so a nested graph cell shows the
        // same label.
        if (value instanceof Graph)
        {
            value = rootLabel;
        }

        return delegate.getTreeCellRendererComponent( tree,
                value, sel, expanded, leaf, row, hasFocus );
    }
}
