package app.swing.table;

import java.util.Comparator;

import graph.transform.NumberUtil;

/**
 * Orders cells by their position in the owner's model. It works only while the owner is being
 * built.
 */
class IndexComparator implements Comparator 
{
    private final GroupedEditorPanel owner;

    /**
     * Constructs an object for sorting the components in this panel
     * by the order they exist in the model.
     */
    IndexComparator( GroupedEditorPanel owner )
    {
        this.owner = owner;
    }

    /**
     * Compares the model indices of <code>o1</code> and <code>o2</code>.
     */
    public int compare( Object o1, Object o2 )
    {
        // The model is null once construction ends, so the comparator must not be used afterwards.
        final int i1 = GroupedEditorPanel.getModel( this.owner ).indexOf( o1 );
        final int i2 = GroupedEditorPanel.getModel( this.owner ).indexOf( o2 );
        final int value = NumberUtil.compare( i1, i2 );

        return value;
    }
}
