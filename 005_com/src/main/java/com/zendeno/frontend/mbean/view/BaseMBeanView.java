/*
 * Base table view for one MBean tab, built on a filterable table, that owns a single optional
 * toolbar action and keeps it in step with the table. The subclass supplies the action through
 * createAction, which runs during model initialization. After that the toolbar, context menu,
 * Enter key and double click all run that same action, but only while it is enabled. Its enabled
 * state is recomputed in setHasSelection from the selection, the context's features flag and
 * canEnableAction. The onResume and onPause calls feed into that same method through
 * setActionEnabled.
 */
package com.zendeno.frontend.mbean.view;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.table.display.grid.TableMenuBuilder;
import com.zendeno.frontend.table.filter.ColumnFilterMenu;
import com.zendeno.frontend.table.filter.FilterTable;
import com.zendeno.frontend.views.mbean.MBeanView;
import com.zendeno.view.settings.ViewSettings;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class BaseMBeanView<T, M extends MBeanTableView<T>, S extends ColumnFilterMenu>
    extends FilterTable<FrontendContext, T, M, S>
    implements ViewCallbacks
{
    /**
     * Null when createAction returns null; each place that uses it checks for null first.
     */
    private ToolbarAction action;

    private MBeanView owner;


    public BaseMBeanView( MBeanView owner, String title )
    {
        super( owner.getContext() );

        this.owner = owner;

        setTitle( title );
    }


    @Override
    public String getTitle()
    {
        return owner.getTitle();
    }


    public MBeanView getOwner()
    {
        return owner;
    }


    public ToolbarAction getAction()
    {
        return action;
    }


    protected abstract ToolbarAction createAction();


    /**
     * Whether the action may be enabled when the view is resumed.
     */
    protected abstract boolean allowsAction();


    /**
     * Additional condition for enabling the action on a selection.
     */
    protected abstract boolean canEnableAction();


    @Override
    protected void initializeModel()
    {
        // Created before super.initializeModel so that anything the superclass calls from there
        // already sees the action.
        action = createAction();

        super.initializeModel();
    }


    @Override
    protected void addToolbar( MenuBuilder menu )
    {
        super.addToolbar( menu );
        if ( action != null )
        {
            menu.addAction( action, MenuBuilder.PRIORITY_LOW );
            menu.addSpacer( MenuBuilder.PRIORITY_MEDIUM );
        }
    }


    @Override
    protected void configureToolBar( ToolBarBuilder toolBar )
    {
        super.configureToolBar( toolBar );
        if ( action != null )
        {
            toolBar.addPlainButton( action, ToolBarBuilder.PRIORITY_MEDIUM );
        }
    }


    @Override
    protected void attachMouseListeners( final JTable table, JScrollPane pane )
    {
        super.attachMouseListeners( table, pane );

        table.getSelectionModel().addListSelectionListener( createRowSelectionListener( table ) );

        table.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                // Enter runs the action only when it is enabled, but the key is consumed in both
                // cases so the table does not also act on it.
                if ( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    if ( isActionEnabled() )
                    {
                        action.actionPerformed( new ActionEvent( this, 0, null ) );
                    }
                    e.consume();
                }
            }
        } );
    }


    @Override
    public boolean isRowActionDisabled()
    {
        return !isActionEnabled();
    }


    @Override
    public boolean handleMouseClick( JTable table, MouseEvent e )
    {
        // A double click that does not land on a row runs the action if it is enabled. The click
        // counts as handled either way but is consumed only when the action ran; every other click
        // goes to the superclass.
        if ( e.getClickCount() == 2 && !isPointOnRow( table, e.getPoint() ) )
        {
            if ( triggerAction() )
            {
                e.consume();
            }
            return true;
        }

        return super.handleMouseClick( table, e );
    }


    protected boolean triggerAction()
    {
        if ( isActionEnabled() )
        {
            action.actionPerformed( new ActionEvent( this, 0, null ) );
            return true;
        }
        return false;
    }


    @Override
    protected void setHasSelection( boolean hasSelection )
    {
        super.setHasSelection( hasSelection );
        if ( this.action != null )
        {
            // Example: a row is selected and features are enabled, but canEnableAction returns
            // false, so the action ends up disabled.
            boolean enabled = hasSelection && getContext().getFeatures().isEnabled();
            enabled = enabled && canEnableAction();

            this.action.setEnabled( enabled );
        }
    }


    @Override
    public void onActivate()
    {
        super.onActivate();

        getTableView().onEnable();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        setActionEnabled( true );
    }


    @Override
    public void onPause()
    {
        super.onPause();

        setActionEnabled( false );
    }


    /**
     * onResume passes true and onPause passes false. With false the selection flag is cleared
     * whatever allowsAction says, which also disables the action; with true the flag becomes the
     * value of allowsAction().
     */
    protected void setActionEnabled( boolean value )
    {
        setHasSelection( value && allowsAction() );
    }


    @Override
    protected TableMenuBuilder createContextMenu()
    {
        return new MBeanViewPanel( this );
    }


    @Override
    public ViewSettings getCurrentItem()
    {
        // No settings item is reported for this view.
        return null;
    }


    @Override
    protected int getRowHeight()
    {
        // Rows are two pixels taller than the superclass rows.
        return super.getRowHeight() + 2;
    }


    @Override
    protected boolean isSelectRowOnPopup()
    {
        return true;
    }


    private boolean isActionEnabled()
    {
        return action != null && action.isEnabled();
    }


    @Override
    public void updateTableLayout()
    {
        // Until the owner has a result, the table is not laid out and the unavailable state is
        // shown instead.
        if ( getOwner().hasResult() )
        {
            super.updateTableLayout();
        }
        else
        {
            showUnavailable();
        }
    }


    @Override
    protected String getViewKey()
    {
        return "mbeanView";
    }
}
