/*
 * Disables the input controls below a root component and later re-enables exactly those it
 * switched off. disable walks the child tree and records what it disables; restore re-enables the
 * recorded components and forgets them, so the two calls are meant to pair up. Components flagged
 * with EXCLUDE_FROM_DISABLED_KEY, and every JTable, are skipped together with their whole subtree.
 * The static disabling flag is true only while one of these setEnabled calls runs, so code
 * reacting to enablement changes can tell them apart.
 */
package com.welneria.framework.gui;

import com.welneria.framework.wizard.Marker;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

public class PropagationHelper
{
    public static final String EXCLUDE_FROM_DISABLED_KEY = "excludeFromDisabled";
    public static final String STOP_PROPAGATION_KEY = "stopPropagationOnDisable";
    /**
     * Static, so it is shared by every helper instance.
     */
    private static boolean disabling = false;
    
    public static boolean isDisabling()
    {
        return disabling;
    }
    
    public static <T extends JComponent> T excludeFromDisabled(T component)
    {
    	component.putClientProperty(EXCLUDE_FROM_DISABLED_KEY, true);
    	return component;
    }
    
    public static <T extends JComponent> T stopPropagation(T component)
    {
    	component.putClientProperty(STOP_PROPAGATION_KEY, true);
    	return component;
    }
    
    private JComponent root = null;
    private List<JComponent> disabledComponents = new ArrayList<>();

    public PropagationHelper(JComponent root)
    {
        super();
        this.root = root;
    }
    
    public void disable()
    {
        disableRecursive(root);
    }
    
    private void disableRecursive(JComponent component)
    {
        // An excluded root means nothing below it is touched; the root itself is never disabled,
        // only its descendants.
        if (isExcluded(component))
        {
            return;
        }
        
        for (Component child : component.getComponents())
        {
            if (child instanceof JComponent)
            {
                JComponent c = (JComponent)child;
                // An enabled input control is disabled and recorded, and its children are not
                // visited; anything else, including an already disabled control, is searched
                // further, so a second disable call records nothing new for controls already off.
                if (isDisableable(c) && c.isEnabled())
                {
                    disabling = true;
                    try
                    {
                        c.setEnabled(false);
                    }
                    finally
                    {
                        disabling = false;
                    }
                    disabledComponents.add(c);
                }
                else
                {
                    disableRecursive(c);
                }
            }
        }
    }
    
    private boolean isDisableable(JComponent c)
    {
        // Only editable text fields count, so a read-only field is searched for children instead
        // of being disabled.
        return !isExcluded(c) && ((c instanceof JTextField && ((JTextField)c).isEditable()) || c instanceof AbstractButton || c instanceof JComboBox || c instanceof JTree || c instanceof Marker || c instanceof JSpinner);
    }

	private boolean isExcluded(JComponent c) {
		return Objects.equals(Boolean.TRUE, c.getClientProperty(EXCLUDE_FROM_DISABLED_KEY)) || c instanceof JTable;
	}
    
    public void restore()
    {
        // Only components this helper disabled are re-enabled, not ones that were off beforehand;
        // clearing the list makes a second restore do nothing.
        for (JComponent c : disabledComponents)
        {
            c.setEnabled(true);
        }
        disabledComponents.clear();
    }
}
