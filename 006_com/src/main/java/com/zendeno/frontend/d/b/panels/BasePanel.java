package com.zendeno.frontend.d.b.panels;

import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.zendeno.frontend.export.BaseViewPanel;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A panel to be embedded inside {@link CardContainerView}. <br>
 * Sets a white background and an optional border and refreshes its controller when it is shown.
 */
public abstract class BasePanel extends JPanel
{
    private BaseViewPanel controller;

    /**
     * The controller is refreshed each time the panel is shown, so it must not be null.
     */
    protected BasePanel(BaseViewPanel controller)
    {
        this.controller = controller;
        // Both hooks are called from the constructor, so subclass overrides run before the
        // subclass's own fields are set and must not read them.
        if (usesWhiteBackground())
            setBackground(Color.white);
        if (usesBorder())
            setBorder(BorderFactory.createLineBorder(UIManager.getColor("Separator.foreground")));
        // The listener calls onShown, which by default refreshes the controller each time the
        // panel becomes visible.
        addComponentListener(new PanelShownListener(this));
    }

    /**
     * Called after this panel is shown. The default implementation calls {@link #refresh()}.
     */
    protected void onShown()
    {
        refresh();
    }

    public BaseViewPanel getController()
    {
        return controller;
    }

    public void refresh()
    {
        controller.refreshView();
    }

    protected boolean usesWhiteBackground()
    {
        return true;
    }

    protected boolean usesBorder()
    {
        return false;
    }

    /**
     * Null means the owning CardContainerView falls back to its own menu.
     */
    public MenuItemProvider getMenu()
    {
        return null;
    }

    /**
     * Null means the owning CardContainerView falls back to its own tool bar.
     */
    public ButtonProvider getToolBar()
    {
        return null;
    }
}
