/*
 * Base dialog for view settings, generic over the frontend whose window owns it. Showing the
 * dialog first calls loadSettings so the controls reflect stored values. OK closes it only when
 * applySettings reports success. Subclasses supply both methods plus getSettings, and read and
 * write through the view settings store held by the global Configuration.
 */
package com.zendeno.frontend.ui.settings;

import com.welneria.framework.gui.BaseDialog;
import com.zendeno.model.Configuration;
import com.zendeno.config.ViewSettingsStore;
import com.zendeno.config.settings.ViewSettings;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.ProbeData;

public abstract class AbstractSettingsView<F extends ProbeData> extends BaseDialog
{
    private static final int DEFAULT_WIDTH = -350;
    private static final int DEFAULT_HEIGHT = -400;
    
    private F frontend;

    public AbstractSettingsView(F frontend)
    {
        super(frontend.getWindow());
        this.frontend = frontend;
    }

    @Override
    public void setVisible(boolean b)
    {
        // Loading happens only when the dialog is shown, not when it is hidden, so each opening
        // refreshes the controls from the store.
        if (b)
        {
            loadSettings();
        }
        
        super.setVisible(b);
    }

    public abstract ViewSettings getSettings();

    protected abstract void loadSettings();
    protected abstract boolean applySettings();

    @Override
    protected String getDialogTitle()
    {
        return FrontendMessages.getMessage("view.settings.title");
    }
    
    protected F getFrontend()
    {
        return frontend;
    }
    
    @Override
    protected void handleOk()
    {
        // the dialog is only confirmed if the settings could be applied
        if (applySettings())
        {
            super.handleOk();
        }
    }
    
    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // Runs after the base layout so the root pane and default button it works with already
        // exist.
        Resources.getInstance().installDefaultButton(getRootPane(), getDefaultButton());
    }

    @Override
    protected int getDialogWidth()
    {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDialogHeight()
    {
        return DEFAULT_HEIGHT;
    }
    
    protected ViewSettingsStore getConfig()
    {
        // Looked up on every call rather than cached in a field, so subclasses always reach
        // whatever store the Configuration singleton currently holds.
        return Configuration.getInstance().getViewSettingsStore();
    }
    
    public void close()
    {
        dispose();
    }
}
