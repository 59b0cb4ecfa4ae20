/*
 * Base for actions that bring up one named view on a probe card: subclasses set the name and icon
 * and build the view for a card, while a click asks the owning probe item's card to show the view
 * by that name.
 */
package com.zendeno.frontend.probes.entries;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

public abstract class ViewAction extends BaseAction
{
    private String viewName;
    private ProbeItem owner;

    protected ViewAction(ProbeItem owner, String viewName)
    {
        this.owner = owner;
        this.viewName = viewName;

        // The view name is also stored as the action's buttonText value.
        putValue( "buttonText", viewName );
    }

    public abstract BaseView<MainWindow> createView(ProbeCard card);


    public String getViewName()
    {
        return viewName;
    }


    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // The card is looked up through the owner at each click rather than held here.
        getHost().showView( viewName );
    }


    protected ProbeCard getHost()
    {
        return owner.getCard();
    }
}
