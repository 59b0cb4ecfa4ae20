package com.zendeno.frontend.d.display;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataListener;

/**
 * Delegates all content and listener handling to the wrapped String model. The inherited storage
 * of this model stays empty.
 */
public class ComboBoxModelWrapper extends DefaultComboBoxModel
{
    private DefaultComboBoxModel<String> source;

    public ComboBoxModelWrapper( DefaultComboBoxModel<String> source )
    {
        this.source = source;
    }

    public int getSize()
    {
        return source.getSize();
    }

    public String getStringAt( int i )
    {
        return source.getElementAt( i );
    }

    public void addListDataListener(ListDataListener l)
    {
        // Listeners are registered here and on the source, so changes made directly on the source
        // also reach the combo box.
        super.addListDataListener( l );
        source.addListDataListener( l );
    }

    public void removeListDataListener(ListDataListener l)
    {
        super.removeListDataListener( l );
        source.removeListDataListener( l );
    }

    public int getIndexOf( Object anObject )
    {
        return source.getIndexOf( anObject );
    }

    /**
     * Adds an item at the end of the model.
     *
     * @param anObject the <code>String</code> to add to the list
     */
    public void addString(String anObject)
    {
        source.addElement( anObject );
    }

    /**
     * Adds an item at the <code>index</code> position. All items in model from
     * <code>index</code> to <code>getSize() - 1</code>
     * are moved to their <code>index + 1</code> position.
     *
     * @param anObject the <code>String</code> to add to the list
     * @param index  the position in the list to be inserted
     */
    public void insertString(String anObject, int index)
    {
        source.insertElementAt( anObject, index );
    }

    /**
     * Removes the item at <code>index</code>.
     *
     * @param index the index of the item in the list
     */
    public void removeElementAt(int index)
    {
        source.removeElementAt( index );
    }

    /**
     * Removes the first occurrence of <code>anObject</code> from the model.
     *
     * @param anObject the <code>String</code> object to remove from the model
     */
    public void removeElement(Object anObject)
    {
        source.removeElement( anObject );
    }

    /**
     * Empties the model of all items.
     */
    public void removeAllElements() {
        source.removeAllElements();
    }

    /**
     * Non-String objects fail with a ClassCastException, which keeps the source limited to
     * Strings.
     */
    public void insertElementAt( Object obj, int index )
    {
        insertString( (String) obj, index );
    }

    public void addElement(Object obj)
    {
        addString( (String) obj );
    }

    @Override
    public Object getElementAt(int index)
    {
        return getStringAt( index );
    }
}
