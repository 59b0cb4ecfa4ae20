package app.swing.table;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds weak references to elements of type
 * {@link app.swing.table.CellEditorSpec CellEditorSpec} and notifies
 * change listeners when elements are added or removed.
 * References cleared by garbage collection are dropped when found.
 * 
 */
class WeakListenerList 
{
    /**
     * Elements are held weakly and may vanish once collected. Change listeners are held strongly.
     */
    private List listeners;
    private List changeListeners;
    private Object source;

    /**
     * Constructs an empty list of element specification listeners.
     */
    public WeakListenerList( Object source )
    {
        // Starts with zero capacity; the list grows on the first add.
        this( source, 0 );

    }

    /**
     * Constructs an empty list of element specification listeners
     * with a fixed initial capacity.
     */
    public WeakListenerList( Object source, int initialCapacity )
    {
        super();

        this.listeners = new ArrayList( initialCapacity );
        this.changeListeners = new ArrayList();
        this.source = source;

    }

    /**
     * Adds a reference to the given element specification listener
     * to this list. If <code>element</code> is already in the list, this
     * method does nothing.
     * 
     * @param element the listener to add.
     * @return <code>element</code>.
     */
    public CellEditorSpec addElement( CellEditorSpec element )
    {
        // A null element is returned unchanged and fires no event.
        if( element == null ) return element;

        // Duplicates are detected by identity. Cleared references are not pruned here.
        for( Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            Object o = ( (WeakReference)it.next() ).get();
            if( element == o ) return element;
        }

        // The added event fires only for elements that were not yet present.
        this.listeners.add( new WeakReference( element ) );
        fireAdded( element );

        return element;
    }

    /**
     * Removes a reference to the given element specification listener
     * from this list.
     * 
     * @param element the listener to remove.
     */
    public void removeElement( CellEditorSpec element )
    {
        if( element == null ) return;

        // Removes the first identical entry. The removed event fires only if a match was found.
        for( Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            final Object o = ( (WeakReference)it.next() ).get();
            if( element == o ) {
                it.remove();
                fireRemoved( element );
                return;
            }
        }
    }

    /**
     * Returns a new list of all the element specification listeners that
     * are still referenced by this list.
     */
    public List getElements()
    {
        final List value = new ArrayList( this.listeners.size() );

        // Cleared references are pruned while copying. The returned list is a separate copy, so
        // changing it does not affect this list.
        for( Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            final Object o = ( (WeakReference)it.next() ).get();
            if( o == null ) {
                it.remove();
                continue;
            }

            value.add( o );
        }

        return value;
    }

    /**
     * Adds a listener for change events on the elements of this
     * owner.
     * 
     * @param elementChangeListener the listener to add.
     */
    public void addChangeListener( final ElementChangeListener elementChangeListener )
    {
        this.changeListeners.add( elementChangeListener );
    }

    /**
     * Removes a change listener from this owner.
     * 
     * @param l the listener to remove.
     */
    public void removeChangeListener( final ElementChangeListener l )
    {
        this.changeListeners.remove( l );
    }

    /**
     * Applies the visitor to every element still referenced by this list.
     *     
     * @param visitor the visitor to apply.
     */
    void forEachElement( ElementVisitor visitor )
    {
        // The visitor runs over a copy, so it may add or remove elements without breaking
        // iteration over the backing list.
        List localList = new ArrayList( this.listeners.size() );

        for( Iterator it = this.listeners.iterator(); it.hasNext(); ) {
            CellEditorSpec m = (CellEditorSpec)((WeakReference)it.next()).get();
            if( m != null ) {
                localList.add( m );
            } else {
                it.remove();
            }
        }

        for( int row = 0; row < localList.size(); row++ ) {
            visitor.visit( (CellEditorSpec)localList.get( row ) );
        }
    }

    /*
     * Notifies all registered change listeners of the addition of
     * an element.
     */
    private void fireAdded( CellEditorSpec element )
    {
        if( !this.changeListeners.isEmpty() ) {
            // A snapshot of the listeners is notified, so a listener may unregister while being
            // notified. All listeners receive one shared event.
            final ElementChangeListener[] array = 
                new ElementChangeListener[ this.changeListeners.size() ];
            this.changeListeners.toArray( array );

            final ElementChangeEvent listEvent = 
                new ElementChangeEvent( source, element );

            for( int row = 0; row < array.length; row++ ) {
                array[ row ].elementAdded( listEvent );
            }

        }
    }

    /*
     * Notifies all registered change listeners of the removal of
     * an element.
     */
    private void fireRemoved( CellEditorSpec element )
    {
        if( !this.changeListeners.isEmpty() ) {
            // Snapshot taken for the same reason as in fireAdded.
            final ElementChangeListener[] array = 
                new ElementChangeListener[ this.changeListeners.size() ];
            this.changeListeners.toArray( array );

            final ElementChangeEvent event =
                new ElementChangeEvent( source, element );

            for( int row = 0; row < array.length; row++ ) {
                array[ row ].elementRemoved( event );
            }

        }
    }
}
