/*
 * Base panel for settings pages hosted in a ProfilingSettingsDialog, giving subclasses the dialog,
 * its owner window and the class path returned as the probe list. Class path reads and writes go
 * to the session settings dialog when that dialog owns the page; otherwise reads fall back to the
 * dialog's session. Completion is decided by the subclass's computeEnabled, except while the
 * frame's session control is active.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.Page;
import com.welneria.framework.gui.PagePanel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ProbeProvider;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public abstract class AbstractOptionPanel extends PagePanel implements ProbeProvider {
    /**
     * Preferred widths of an empty radio button and check box, measured once at class load for
     * subclasses to size their layouts.
     */
    protected static final int radioButtonWidth = new JRadioButton("").getPreferredSize().width;
    protected static final int checkBoxWidth = new JCheckBox().getPreferredSize().width;

    /**
     * Set only by the ProfilingSettingsDialog constructor; it stays null when the Page constructor
     * is used.
     */
    private ProfilingSettingsDialog settingsPage;

    public AbstractOptionPanel(ProfilingSettingsDialog dialog) {
        super(dialog);
        settingsPage = dialog;
    }

    public AbstractOptionPanel(Page dialog) {
        super(dialog);
    }

    public ProfilingSettingsDialog getSettingsPage() {
        return settingsPage;
    }

    @Override
    public List getProbes() {
        AppDialog owner = settingsPage.getOwnerWindow();
        if (owner instanceof SessionSettingsPage)
            return ((SessionSettingsPage) owner).getSelectedItems();
        else
            return settingsPage.getSession2().getClassPath();
    }

    public void setClassPath(List positions) {
        AppDialog owner = settingsPage.getOwnerWindow();
        if (owner instanceof SessionSettingsPage)
            ((SessionSettingsPage) owner).setSelectedItems(positions);
    }

    public AppDialog getParentWindow() {
        return getSettingsPage().getOwnerWindow();
    }

    @Override
    public final boolean isComplete() {
        BaseFrame settings = settingsPage.getSettings();
        if ((settings instanceof FrontendFrame) && ((FrontendFrame) settings).getSessionControl().isActive())
            return this.isVisibleByDefault();
        else
            return computeEnabled();
    }

    protected abstract boolean computeEnabled();

    protected boolean isVisibleByDefault() {
        return true;
    }
}
