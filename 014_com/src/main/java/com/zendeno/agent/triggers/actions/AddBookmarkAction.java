/*
 * Reads a bookmark's description, colour and dash style from the action element, and adds that
 * bookmark through the controller when executed.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class AddBookmarkAction extends TriggerAction
{
    private String description;
    private int colorRgb;
    private boolean dashed;

    public AddBookmarkAction(XMLElement action)
    {
        description = action.getStringAttribute("description");
        // Without useCustomColor the colour stays 0, the field default.
        if (action.getBooleanAttribute("useCustomColor", false)) {
            colorRgb = action.getIntAttribute("customColor", 0);
        }
        dashed = action.getBooleanAttribute("dashed", false);
    }

    public void execute()
    {
        ControllerImpl.addBookmark(description, colorRgb, dashed);
    }
}
