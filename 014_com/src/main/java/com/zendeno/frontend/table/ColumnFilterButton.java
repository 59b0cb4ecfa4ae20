/*
 * A search field bound to a SettingsTreeTableView. Its popup menu offers "All Columns" plus one
 * radio item for each column definition in the host's row model. The selected item decides three
 * things: the hint text, whether the text input is enabled, and whether matching is exact.
 * layoutComponents hands the selected column to callers, and null there means all columns. Any
 * state change makes the host call refreshModel().
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.AbstractFilterField;
import com.google.common.collect.Maps;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.ui.FilterItem;
import com.zendeno.frontend.widgets.StateFilterPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Filter field whose popup menu selects the column the filter text is applied to.
 */
public abstract class ColumnFilterButton<S extends FilterItem, C> extends StateFilterPanel<S>
{

    private SettingsTreeTableView<SessionFrame, C, ?, ?> host;
    private FilterMenu menu;

    protected ColumnFilterButton( SettingsTreeTableView<SessionFrame, C, ?, ?> host )
    {
        // The host is assigned before build() so that anything build() triggers can reach it,
        // including the FilterMenu constructor, which reads it through getFilterColumns().
        super( host );
        this.host = host;
        build();
    }

    @Override
    protected boolean shouldBuild()
    {
        return false;
    }

    @Override
    public void actionPerformed( ActionEvent event )
    {
        // Action events that arrive while isUpdating() is true are dropped here and never reach
        // the superclass handler.
        if ( isUpdating() )
        {
            return;
        }
        super.actionPerformed( event );
    }

    /**
     * Returns the column whose radio item is selected, or null when "All Columns" is selected.
     */
    public ColumnDefinition<C> layoutComponents()
    {
        ColumnDefinition<C> filter = menu.getTrimmedText();
        if ( filter != null )
        {
            return filter;
        }
        return null;
    }

    protected SettingsTreeTableView<SessionFrame, C, ?, ?> getOwnerView()
    {
        return host;
    }

    protected List<ColumnDefinition<C>> getFilterColumns()
    {
        return host.getRowModel().getColumnDefinitions();
    }

    /**
     * Rebuilds the menu items from the host's current columns, which also puts the selection back
     * on "All Columns".
     */
    public void clearFilter()
    {
        menu.updateFilterText();
    }

    /**
     * Selects the item matching the column by identity and then sets the filter text. If no item
     * holds that column, only the text changes.
     */
    public void applyFilter( ColumnDefinition<C> filter, String defaultValue )
    {
        menu.selectFilterItem( filter );
        setText( defaultValue );
    }

    @Override
    protected void onStateChanged()
    {
        host.refreshModel();
    }

    /**
     * With a specific column selected, matching is exact only for multiline columns. With "All
     * Columns", the superclass decides.
     */
    @Override
    protected boolean isExactMatch()
    {
        ColumnDefinition<C> filter = layoutComponents();
        if ( filter == null )
        {
            return super.isExactMatch();
        }
        return filter.isMultiline();
    }

    @Override
    protected AbstractFilterField createStyle()
    {
        // The created field is also kept in menu, which the other methods of this class use.
        return menu = new FilterMenu();
    }

    @Override
    protected AutoUpdatable getParentPanel()
    {
        return getOwnerView();
    }

    protected class FilterMenu extends AbstractFilterField
    {

        /**
         * Replaced on every rebuild, so items from an earlier build no longer exclude the new
         * ones.
         */
        private ButtonGroup group;
        /**
         * Insertion order is kept, so the popup shows "All Columns" first and then the columns in
         * row-model order.
         */
        private Map<JRadioButtonMenuItem, ColumnDefinition<C>> items = Maps.newLinkedHashMap();

        public FilterMenu()
        {
            updateFilterText();
        }

        public void updateFilterText()
        {
            // The "All Columns" entry has a null column and is the only item created already
            // selected.
            items.clear();
            group = new ButtonGroup();
            addItem( "All Columns", null );
            for ( ColumnDefinition filter : getFilterColumns() )
            {
                addItem( filter.toString(), filter );
            }
        }

        /**
         * Returns the column of the first selected item in menu order. The result is null when
         * "All Columns" is selected or when no item is selected.
         */
        public ColumnDefinition<C> getTrimmedText()
        {
            for ( Map.Entry<JRadioButtonMenuItem, ColumnDefinition<C>> entry : items.entrySet() )
            {
                if ( entry.getKey().isSelected() )
                {
                    return entry.getValue();
                }
            }
            return null;
        }

        public void selectFilterItem( ColumnDefinition<C> filter )
        {
            for ( Map.Entry<JRadioButtonMenuItem, ColumnDefinition<C>> entry : items.entrySet() )
            {
                // Items are matched by reference, not by equals.
                if ( entry.getValue() == filter )
                {
                    entry.getKey().setSelected( true );
                    applyFilterHint( filter );
                }
            }
        }

        @Override
        protected void onFilterChanged()
        {
            //no-op
        }

        @Override
        protected void handleArrowKey( KeyEvent event )
        {
            //no-op
        }

        @Override
        protected void populatePopupMenu( final JPopupMenu menu )
        {
            // Column choices appear only when there is more than one column. With a single column,
            // only the superclass entries are added.
            if ( getFilterColumns().size() > 1 )
            {
                for ( final Map.Entry<JRadioButtonMenuItem, ColumnDefinition<C>> entry : items.entrySet() )
                {
                    JRadioButtonMenuItem key = entry.getKey();
                    menu.add( key );
                    key.addActionListener( event -> {
                        ColumnDefinition value = entry.getValue();
                        // "All Columns" restores the generic "Filter" hint and enables input. A
                        // specific column shows its own name as the hint and disables input for
                        // multiline columns. In both cases applyInput() then re-applies the
                        // current filter.
                        if ( value == null )
                        {
                            setHintText( "Filter" );
                            setComponentsEnabled( true );
                        }
                        else
                        {
                            applyFilterHint( value );
                        }
                        applyInput();
                    } );
                }
                menu.addSeparator();
            }
            super.populatePopupMenu( menu );
        }

        private void applyFilterHint( ColumnDefinition<C> filter )
        {
            setHintText( filter.toString() );
            setComponentsEnabled( !filter.isMultiline() );
        }

        private void addItem( String label, ColumnDefinition<C> filter )
        {
            // The item starts selected only for the null ("All Columns") entry. Adding it to the
            // group keeps the selection exclusive.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem( label, filter == null );
            item.setName( label );
            group.add( item );
            items.put( item, filter );
        }
    }

}
