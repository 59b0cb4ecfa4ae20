/*
 * Event object that carries a profile node together with the Swing component it came from.
 */
package com.zendeno.frontend.view;

import com.zendeno.core.model.ProfileNode;

import java.util.EventObject;

import javax.swing.JComponent;

public class ViewEvent
    extends EventObject
{

    /*
     ******************************************************************************
     * VARIABLES
     ******************************************************************************
     */

    private ProfileNode data;

    /*
     ******************************************************************************
     * ACCESSORS
     ******************************************************************************
     */

    public ProfileNode getData()
    {
        return data;
    }

    /*
     ******************************************************************************
     * INIT
     ******************************************************************************
     */

    public ViewEvent(JComponent source, ProfileNode data)
    {
        // EventObject keeps the source; the node reference is stored as given and returned by
        // getData.
        super(source);
        this.data = data;
    }
}
