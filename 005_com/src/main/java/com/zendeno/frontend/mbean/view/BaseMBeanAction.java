/*
 * Toolbar action that stands for one tab of a ContentPanelBase: clicking it shows the card
 * registered under its name and then refreshes that tab's view. The view is built by the subclass
 * through createView on first use and kept from then on. The panel's lifecycle calls and events
 * are passed straight through to that view, one call for one call.
 */
package com.zendeno.frontend.mbean.view;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.mbeandata.MBeanData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.views.mbean.MBeanView;

import java.awt.event.ActionEvent;

public abstract class BaseMBeanAction<V extends ViewPanel<FrontendContext> & ViewCallbacks>
    extends ToolbarAction
{
    private ContentPanelBase panel;
    private String viewName;
    private V view;


    protected BaseMBeanAction( ContentPanelBase panel, String getter )
    {
        this.panel = panel;
        this.viewName = getter;
        // The button text and viewName are the same string, which is also the card key that
        // actionPerformed passes to showCard.
        putValue( "buttonText", getter );
    }


    protected abstract V createView();


    public String newToggleButton()
    {
        return viewName;
    }


    @Override
    public void actionPerformed( ActionEvent e )
    {
        panel.showCard( viewName );

        getView().updateTableLayout();
    }


    public V getView()
    {
        // Created once, on the first call, and reused on every later call.
        if ( view == null )
        {
            view = createView();
        }
        return view;
    }


    protected ContentPanelBase getIconSize()
    {
        return panel;
    }


    protected MBeanView getParentView()
    {
        return panel.getMBeanView();
    }


    public void dispatchEvent( MBeanData event )
    {
        getView().handleEvent( event );
    }


    public void onOpen()
    {
        getView().onActivate();
    }


    public void onEnable()
    {
        getView().onResume();
    }


    public void onDisable()
    {
        getView().onPause();
    }


    @Override
    public void clearListeners()
    {
        super.clearListeners();

        getView().detachView();
    }
}
