/*
 * Panel base for session-setting editors tied to a SettingsDialog. Filter names come from the
 * dialog's current view when that is a SessionSettingsDialog, otherwise from the dialog's
 * selection, and are written back only to such a view.
 */
package com.zendeno.frontend.classpath;

import com.app.ui.BaseDialog;
import com.app.ui.OkCancelDialog;
import com.app.ui.ValidatingPanel;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public abstract class SettingsEditorBase extends ValidatingPanel
{
    /**
     * Measured once at class load from fresh components, giving the width a bare radio button or
     * check box takes.
     */
    protected static final int radioWidth = new JRadioButton("").getPreferredSize().width;
    protected static final int checkWidth = new JCheckBox().getPreferredSize().width;

    private SettingsDialog settings;

    public SettingsEditorBase(SettingsDialog settings)
    {
        super(settings);
        this.settings = settings;
    }

    /**
     * Leaves settings null, so getSettings returns null and the filter and component methods
     * cannot be used on such an instance.
     */
    public SettingsEditorBase(OkCancelDialog parent)
    {
        super(parent);
    }

    public SettingsDialog getSettings()
    {
        return settings;
    }

    public List<String> getFilters()
    {
        BaseDialog view = settings.getView();
        if (view instanceof SessionSettingsDialog)
        {
            return ((SessionSettingsDialog) view).getNames();
        }
        return settings.getSelection().getNames();
    }

    /**
     * Writes nothing when the view is not a SessionSettingsDialog.
     */
    public void setFilters(List<String> newFilters)
    {
        BaseDialog view = settings.getView();
        if (view instanceof SessionSettingsDialog)
        {
            ((SessionSettingsDialog) view).setNames(newFilters);
        }
    }

    public BaseDialog getComponent()
    {
        return getSettings().getView();
    }
}
