/*
 * Base wizard for editing one configuration item, opened either from a SettingsPanel or from a
 * MainWindow; each constructor sets only one of project and session. Class path, session config
 * and the two data sources come from whichever owner is set. Without a settings panel, one
 * WizardSources built on this wizard serves as both sources. Subclasses supply getItem and
 * applyItem. The saved and modified flags tell the caller what happened after the wizard closes,
 * and any property change event raises modified.
 */
package com.zendeno.frontend.wizard.pages;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.wizard.Wizard;
import com.welneria.framework.wizard.WizardFrame;
import com.welneria.framework.wizard.WizardListener;
import com.welneria.shared.jdk.config.JdkManager;
import com.welneria.shared.jdk.config.JdkSelection;
import com.zendeno.backend.ClassPathProvider;
import com.zendeno.backend.ConfigItem;
import com.zendeno.backend.ConfigSelectable;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.WizardSources;
import com.zendeno.backend.jdk.JdkType;
import com.zendeno.backend.jre.JreConfigItem;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.SettingsPanel;
import com.zendeno.frontend.methodselection.SessionConfigHolder;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public abstract class ConfigWizard<Item extends ConfigItem> extends Wizard implements WizardListener, ClassPathProvider, ConfigSelectable, SessionConfigHolder, PropertyChangeListener {
    private static final int WIDTH = 700;
    private static final int HEIGHT = 500;
    private SettingsPanel project;
    private MainWindow session;
    private BaseFrame ownerWindow;
    /**
     * Read by ListEditPanel after showWizard returns to decide whether to take the item and mark
     * the list modified.
     */
    private boolean saved = false;
    private boolean modified = false;
    private JdkManager<JreConfigItem> sessionSource;
    private JdkSelection<JdkType> configSource;

    protected ConfigWizard(SettingsPanel settingsPanel) {
        super(null, "");
        this.project = settingsPanel;
        this.initSources();
    }

    protected ConfigWizard(MainWindow mainWindow) {
        super(null, "");
        this.session = mainWindow;
        this.initSources();
    }

    public abstract void applyItem(Item var1);

    public abstract Item getItem();

    @Override
    protected boolean hasHelp() {
        return false;
    }

    /**
     * Runs in both constructors after the owner field is set, so the null check on project picks
     * the right sources.
     */
    private void initSources() {
        if (this.project != null) {
            this.sessionSource = this.project.getHost().getEventFilter();
            this.configSource = this.project.getHost().getRecordSource();
        } else {
            WizardSources provider = new WizardSources(this);
            this.sessionSource = provider;
            this.configSource = provider;
        }
    }

    public JdkManager<JreConfigItem> getSessionSource() {
        return this.sessionSource;
    }

    public JdkSelection<JdkType> getConfigSource() {
        return this.configSource;
    }

    public SettingsPanel getProject() {
        return this.project;
    }

    @Override
    public List<String> getClassPath() {
        if (this.session != null) {
            return this.session.getSessionConf().getClassPath();
        }
        return this.project.getClassPath();
    }

    @Override
    public void setMethodNames(List<String> result) {
        // Method names go to the settings panel only when there is no MainWindow; with one they
        // are dropped.
        if (this.hasSession()) {
            return;
        }
        this.getProject().setMethodNames(result);
    }

    @Override
    public MainWindow getSession() {
        // With no MainWindow of its own, the wizard falls back to the settings panel host's
        // frontend context, returning it only when it is a MainWindow and null otherwise.
        if (this.session == null) {
            FrameSession frameSession = this.project.getHost().getFrontendContext();
            if (frameSession instanceof MainWindow) {
                return (MainWindow)frameSession;
            }
            return null;
        }
        return this.session;
    }

    @Override
    public String getLabel() {
        return "The selected method is already intercepted by this trigger";
    }

    @Override
    public SessionConfig getSessionConf() {
        if (this.session != null) {
            return this.session.getSessionConf();
        }
        return this.project.getHost().getSessionConf();
    }

    public void setOwnerWindow(BaseFrame window) {
        this.ownerWindow = window;
    }

    @Override
    protected void onShow() {
        super.onShow();
        WizardFrame wizardFrame = this.getWizardFrame();
        // The owner from setOwnerWindow is attached on every show, and the frame is reset to its
        // default bounds each time.
        wizardFrame.setOwnerWindow((Window)this.ownerWindow);
        wizardFrame.setBounds(wizardFrame.getDefaultBounds());
    }

    @Override
    protected void onHide() {
        super.onHide();
        WizardFrame wizardFrame = this.getWizardFrame();
        Window owner = wizardFrame.getOwnerWindow();
        // On hide the owner is detached from the frame and then brought to the front.
        wizardFrame.setOwnerWindow((Window)null);
        if (owner != null) {
            owner.toFront();
        }
    }

    public boolean hasSession() {
        return this.session != null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Any property change marks the wizard modified; only setSelected(false) clears the flag
        // again.
        this.modified = true;
    }

    public boolean isSaved() {
        return this.saved;
    }

    protected void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isModified() {
        return this.modified;
    }

    @Override
    public void setSelected(boolean isSubprocessClasspath) {
        // The argument becomes the modified flag: true marks the wizard modified, false clears it.
        this.modified = isSubprocessClasspath;
    }

    @Override
    protected int getPreferredWidth() {
        return 700;
    }

    @Override
    protected int getPreferredHeight() {
        return 500;
    }

    @Override
    protected void setupDialog() {
        super.setupDialog();
        // The 600x400 minimum is smaller than the 700x500 preferred size, so the dialog can shrink
        // below its default.
        this.setMinimumSize(new Dimension(600, 400));
    }
}
