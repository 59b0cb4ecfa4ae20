/*
 * Swing panel that creates its accessible context on the first request, caches it, and reports the
 * panel role to assistive technologies.
 */
package com.welneria.framework.gui;

import java.awt.Component;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JPanel;

public class AccessiblePanel extends JPanel
{
    @Override
	public AccessibleContext getAccessibleContext()
	{
        // The context is stored in the inherited field, so later calls return the same instance.
        if (accessibleContext == null)
		{
            accessibleContext = new PanelAccessibleContext();
        }
        return accessibleContext;
    }

    protected class PanelAccessibleContext extends Component.AccessibleAWTComponent
	{
        protected PanelAccessibleContext()
		{
        	super();
        }

        @Override
		public AccessibleRole getAccessibleRole()
		{
            return AccessibleRole.PANEL;
        }
    }
}
