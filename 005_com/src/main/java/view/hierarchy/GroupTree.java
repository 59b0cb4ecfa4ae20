/*
 * Shows a Link's graph hierarchy in a JTree. By default it uses a HierarchyTreeModel, always adds
 * a SyncSelectionModel so tree and graph selections follow each other, and renders Graph values
 * through RootAwareRenderer. Cells can be edited, with a standard cell editor, only when the
 * hierarchy root is a Document2. dispose swaps in plain models first and only then disposes the
 * old ones, which detaches their listeners from the hierarchy.
 */
package view.hierarchy;

import app.canvas.Document2;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;

/**
 *  A JTree implementation that displays graph hierarchies.
 *  <br>
 *  A GroupTree instance is bound to one graph hierarchy managed
 *  by a Link object.
 */
public class GroupTree extends JTree
{
    public GroupTree( Link link )
    {
        this( link, new HierarchyTreeModel( link ) );
    }

    public GroupTree( Link link, TreeModel model )
    {
        super( model );
        this.setLargeModel( true );
        this.setSelectionModel( new SyncSelectionModel( link ) );
        this.setCellRenderer( new RootAwareRenderer() );

        if (link.getRoot() instanceof Document2)
        {
            this.setEditable( true );

            DefaultTreeCellEditor editor
            = new DefaultTreeCellEditor( this, new DefaultTreeCellRenderer() );

            this.setCellEditor( editor );
        }

        this.setLargeModel( true );
    }

    public void dispose()
    {
        if (this.getModel() instanceof HierarchyTreeModel)
        {
            HierarchyTreeModel model
            = (HierarchyTreeModel)this.getModel();

            // The empty model is installed before the old one is disposed, so the tree never holds
            // a model that has already been disposed.
            this.setModel( new DefaultTreeModel( null ) );

            model.dispose();
        }

        if (this.getSelectionModel() instanceof SyncSelectionModel )
        {
            SyncSelectionModel selection
            = (SyncSelectionModel)this.getSelectionModel();

            this.setSelectionModel( new DefaultTreeSelectionModel() );

            selection.dispose();
        }
    }
}
