/*
 * A ToolbarAction bound to one CardContainerView. The constructor sets the icons and a two-part
 * toolbar text taken from the owner's item name, then updateText derives the name and tooltip.
 */
package com.zendeno.frontend.d.b.panels.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.b.panels.CardContainerView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Action that asks its {@link CardContainerView} to calculate new data.
 */
public class CalculateAction extends ToolbarAction
{
    private static final Icon smallIcon = FrontendUtil.loadImage("calculate_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("calculate_24.png");
    private CardContainerView owner;

    public CalculateAction(CardContainerView owner)
    {
        this.owner = owner;
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[] { "Calculate", StringUtils.capitalizeWords(owner.getItemName()) });
        // Runs after owner is assigned, because updateText reads it.
        updateText();
    }

    /**
     * With item name "statistics" and no calculated data, the tooltip reads "Calculate a new
     * statistics". The text only changes when this method is called again.
     */
    public void updateText()
    {
        String itemName = owner.getItemName();
        String description;
        if (owner.hasCalculatedData())
        {
            description = "Calculate new " + itemName;
        } else
        {
            description = "Calculate a new " + itemName;
        }
        putValue(Action.SHORT_DESCRIPTION, description);
        putValue(Action.NAME, "Calculate " + StringUtils.capitalizeWords(itemName));

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.isCalculable();
    }

}
