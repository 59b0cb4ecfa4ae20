/*
 * Panel that stacks a tab bar, a separator and a card panel, with one card for each tab action
 * from ViewTabList. Each action's view is added as a card under the action's name, and the action
 * shows that card when clicked. Open, start, stop and close calls, and incoming MBean events, are
 * sent to every tab in list order, while reselect refreshes only the view of the selected tab.
 */
package com.zendeno.frontend.mbean.view;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.mbeandata.MBeanData;
import com.zendeno.frontend.treeview.DetailLifecycle;
import com.zendeno.frontend.views.mbean.MBeanView;
import com.zendeno.frontend.mbean.attributes.ViewFactory2;

import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Tab bar above a card panel that holds one view per tab.
 */
public class ContentPanelBase
    extends JPanel
    implements DetailLifecycle
{
    private ViewTabList tabBar;
    private JPanel cardPanel;
    private CardLayout cardLayout;

    private MBeanView owner;


    public ContentPanelBase( MBeanView owner )
    {
        this.owner = owner;

        // initTabs must run first because layoutTabs places the components it creates.
        initTabs();
        layoutTabs();
    }


    @Override
    public JComponent getDetail()
    {
        return this;
    }


    public MBeanView getMBeanView()
    {
        return owner;
    }


    private void initTabs()
    {
        tabBar = new ViewTabList( this );
        cardPanel = new JPanel( cardLayout = new CardLayout() );

        for ( BaseMBeanAction<?> tab : tabBar.getActions() )
        {
            // getView forces each view to be created here. The card name is the same string the
            // action later passes to showCard.
            cardPanel.add( tab.getView(), tab.newToggleButton() );
        }

        // The first tab, the one built by createActions, starts selected.
        tabBar.selectAction( tabBar.getActions().get( 0 ) );
    }


    private void layoutTabs()
    {
        layoutPanels( tabBar, cardPanel );
    }


    protected void layoutPanels( ViewTabList tabBar, JPanel cardPanel )
    {
        // A single growing column with three rows: the tab bar, a 5-pixel gap, the separator, an
        // unrelated gap, then the card panel, which takes the remaining height.
        setLayout( new MigLayout( "insets 0, wrap", "[grow]", "[]5[]unrel[grow]" ) );
        add( tabBar );
        add( SwingUtils.horizontalSeparator(), "spanx, growx" );
        add( cardPanel, "grow, spanx" );
    }


    public void showCard( String s )
    {
        cardLayout.show( cardPanel, s );
    }


    public void dispatchEvent( MBeanData event )
    {
        for ( BaseMBeanAction action : tabBar.getActions() )
        {
            action.dispatchEvent( event );
        }
    }


    @Override
    public void reselect()
    {
        BaseMBeanAction selectedAction = tabBar.getSelectedAction();
        selectedAction.getView().updateTableLayout();
    }


    @Override
    public void onOpen()
    {
        for ( BaseMBeanAction action : tabBar.getActions() )
        {
            action.onOpen();
        }
    }


    @Override
    public void onStart()
    {
        for ( BaseMBeanAction action : tabBar.getActions() )
        {
            action.onEnable();
        }
    }


    @Override
    public void onStop()
    {
        for ( BaseMBeanAction action : tabBar.getActions() )
        {
            action.onDisable();
        }
    }


    @Override
    public void onClose()
    {
        for ( BaseMBeanAction action : tabBar.getActions() )
        {
            action.clearListeners();
        }
    }


    /**
     * Called from the ViewTabList constructor while this panel's constructor is still running, so
     * an override cannot rely on a subclass's fields being set yet.
     */
    protected ViewFactory2 createActions()
    {
        return new ViewFactory2( this );
    }


    @SuppressWarnings("unchecked")
    public <C extends BaseMBeanAction<?>> C findTab( Class<C> type )
    {
        // Returns the first tab, in tab order, whose class is type or a subclass of it. When no
        // tab matches, it throws a RuntimeException carrying the type's name.
        for ( BaseMBeanAction<?> action : tabBar.getActions() )
        {
            Class<? extends BaseMBeanAction> actionType = action.getClass();
            if ( type.isAssignableFrom( actionType ) )
            {
                return type.cast( action );
            }
        }

        throw new RuntimeException( type.getName() );
    }
}
