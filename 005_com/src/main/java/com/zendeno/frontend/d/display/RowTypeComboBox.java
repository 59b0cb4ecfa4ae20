/*
 * Multi-select combo box of row types that starts with every type checked and runs a callback each
 * time its popup closes, except while getAllIndices reselects everything. While the popup is open,
 * clearSelectionCache reports the popup's remembered selection instead of the live one. The closed
 * combo shows a summary label for arrays, and the longest candidate label sets its width.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.property2.CheckBoxListCombo;
import com.jidesoft.combobox.PopupPanel;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class RowTypeComboBox<S extends RowType>
    extends CheckBoxListCombo<S>
{
    /**
     * True only inside getAllIndices, so that a popup closing during that reselection does not run
     * the callback.
     */
    private boolean refreshing = false;

    private PopupPanel popup;
    /**
     * Set and cleared by the popup listener; with popup it decides which selection
     * clearSelectionCache returns.
     */
    private boolean popupVisible = false;

    public RowTypeComboBox( S[] modelObjects, Runnable onPopupClosed )
    {
        // The second argument is the array class of the first element's runtime type, such as
        // T[].class for elements of type T. An empty modelObjects array fails here with
        // ArrayIndexOutOfBoundsException.
        super( new DefaultComboBoxModel( modelObjects ), (Class) Array.newInstance( modelObjects[0].getClass(), 0 ).getClass() );

        selectAllIndices();
        addPopupMenuListener( new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event)
            {
                popupVisible = true;
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
            {
                popupVisible = false;
                if ( !refreshing )
                    onPopupClosed.run();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent event)
            {}
        } );

        GenericComboBox.applyPrototypeValue( this, buildPrototypeValue() );

        setName( "rowTypesDropDown" );
    }

    public List<S> clearSelectionCache()
    {
        // popup stays null until createPopupComponent runs, and the live selection is returned
        // then.
        return popupVisible && popup != null
            ? getPreviousSelection()
            : getSelectedObjectList();
    }

    private List<S> getPreviousSelection()
    {
        // Each element is cast to S without a runtime check, so a wrong type only fails where the
        // list is later used.
        Object[] existing = (Object[]) popup.getPreviousSelectedObject();

        List<S> converted = new ArrayList<>( existing.length );
        for ( Object rowType : existing )
            converted.add( (S) rowType );
        return converted;
    }

    @Override
    public PopupPanel createPopupComponent()
    {
        // The created popup is kept so getPreviousSelection can read its earlier selection.
        return popup = super.createPopupComponent();
    }

    public void selectItem( S obj )
    {
        setSelectedItem( obj );
    }

    public void customizeRendererComponent(Component comp, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        JLabel label = (JLabel) comp;
        // Swing passes index -1 when rendering the closed combo's own display, which gets the
        // summary label; list rows get plain element text.
        label.setText( labelFor( value, index == -1 ) );
    }

    public String labelFor( Object obj, boolean forMainComp )
    {
        if ( forMainComp )
        {
            String multi = multipleOrEmptyLabel( obj );
            if ( multi != null )
                return multi;
        }
        return convertElementToString( obj );
    }

    public void getAllIndices()
    {
        // Resetting in finally keeps an exception from leaving the callback suppressed.
        refreshing = true;
        try
        {
            selectAllIndices();
        }
        finally
        {
            refreshing = false;
        }
    }

    public String allTypesLabel()
    {
        return FrontendMessages.getMessage( "filter.state.all" );
    }

    private Object buildPrototypeValue()
    {
        // Arrays used as keys compare by identity, so each array candidate gets its own entry.
        Map<Object, String> candidates = new HashMap<>();

        int n = getItemCount();

        if ( n == 0 )
            return "";

        // Hard to guess what would be the widest label
        if ( n > 1 )
            candidates.computeIfAbsent( new Object[]{ getItemAt( 0 ), getItemAt( 1 ) }, this::labelOf );

        // The candidates cover the multiple, all, select-one and single-item labels.
        candidates.computeIfAbsent( getAllObjects(), this::labelOf );

        candidates.computeIfAbsent( new Object[]{}, this::labelOf );

        for ( int i = 0; i < n; ++i )
            candidates.computeIfAbsent( getItemAt( i ), this::labelOf );

        // The entry with the longest label wins: if the all label has 14 characters and the
        // longest item label 20, that item becomes the prototype.
        return candidates
            .entrySet()
            .stream()
            .max( Comparator.comparingInt( e -> e.getValue().length() ) )
            .map( Map.Entry::getKey )
            .orElse( getAllObjects() );
    }

    private String labelOf( Object o )
    {
       String multi = multipleOrEmptyLabel( o );
       if ( multi != null )
           return multi;

       return labelFor( o, true );
    }

    /**
     * Returns null for non-arrays and for single-element arrays that are not the full item set, so
     * callers fall back to element text. An array equal element by element to all items gets the
     * all label, even with one element.
     */
    private String multipleOrEmptyLabel( Object o )
    {
        if ( o != null && o.getClass().isArray() )
        {
            Object[] array = (Object[]) o;

            if ( Arrays.equals( array, getAllObjects() ) )
                return allTypesLabel();

            if ( array.length > 1 )
                return FrontendMessages.getMessage( "multiple.types.label" );

            if ( array.length == 0 )
                return "["+ Messages.getString( "select.one.label" ) +"]";
        }
        return null;
    }
}
