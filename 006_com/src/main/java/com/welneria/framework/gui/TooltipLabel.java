package com.welneria.framework.gui;

import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;

import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

/**
 * A label showing an icon whose tooltip is registered with its own tooltip manager,
 * which shows the tooltip immediately and does not dismiss it on a timer.
 * 
 * Tooltip is disabled along with the label.
 * 
 */

@SuppressWarnings("serial")
public class TooltipLabel extends JLabel
{
	private static ToolTipManager toolTipManager;

	public static ToolTipManager getToolTipManager()
	{
		ensureManager();
		return toolTipManager;
	}

	public static void refreshToolTip()
	{
		ensureManager();
        
		// toggle ToolTipManager to force new tooltip
		toolTipManager.setEnabled(false);
		// Disabling and re-enabling the manager drops the current tooltip so the next one shows
		// fresh.
		toolTipManager.setEnabled(true);
	}
    
    private static void ensureManager()
    {
        if(toolTipManager == null)
        {
            try
            {
                // Create a separate manager through the non-public constructor so its delays don't affect the shared one
                Constructor c = ToolTipManager.class.getDeclaredConstructor();
                c.setAccessible(true);
                toolTipManager = (ToolTipManager)c.newInstance();

                // Tooltips from this manager appear at once and stay until the mouse leaves.
                toolTipManager.setDismissDelay(Integer.MAX_VALUE);
                toolTipManager.setInitialDelay(0);
            }
            catch(Exception ex)
            {
                // If the private constructor is unavailable the shared manager is used, without
                // the changed delays.
                toolTipManager = ToolTipManager.sharedInstance();
            }            
        }   
    }

	private String tooltip;

	public TooltipLabel(String tooltipText)
	{
		super(IconLoader.helpIcon16);
		setDisabledIcon(IconLoader.helpDisabledIcon16);
		
		tooltip = tooltipText;
        registerTooltip();
	}

	public String getToolTipText()
	{
		// A disabled label reports no tooltip, so none is shown.
		return isEnabled() ? tooltip : null;
	}

	public void setTooltip(String value)
	{
		tooltip = value;
	}
    
    private void registerTooltip()
    {
        boolean addedInput = false;
        InputMap laf_inputMap = getInputMap();
        // Called for its side effect of creating the action map before registration.
        getActionMap();

        // When the look and feel installed no key bindings, add a temporary one
        // while registering with the tooltip manager.
        KeyStroke[] keys = laf_inputMap.keys();
        // A temporary binding is added only when the input map is empty, and removed after
        // registration.
        if(!(keys != null && keys.length > 0))
        {
            addedInput = true;
            laf_inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, 0), "backSlash");
        }

        ensureManager();
        toolTipManager.registerComponent(this);

        // remove the temporary key binding again
        if(addedInput)
        {
            laf_inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, 0));
        }
    }
}
