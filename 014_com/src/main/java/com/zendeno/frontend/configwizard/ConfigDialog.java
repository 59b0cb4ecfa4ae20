/*
 * Base wizard for editing one item of type C, built either on a SessionAwarePanel or on a
 * SessionFrame; each constructor sets one of these and leaves the other null. The providers, class
 * path, session view and session config are all taken from whichever source is set. Subclasses
 * supply the item through setSession and getSession and the title text through createSidebar. The
 * finished and changed flags are read by list pages after showWizard returns. Showing the dialog
 * attaches it to the owner given by setOwner, and hiding detaches it and brings that owner to the
 * front.
 */
package com.zendeno.frontend.configwizard;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.Wizard;
import com.welneria.framework.wizard.WizardDialog;
import com.welneria.shared.config.providers.EnvironmentProvider;
import com.welneria.shared.config.providers.ModeProvider;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.frontend.session.config.methods.MethodSource;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.PathListSupport;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.settings.SessionProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Exactly one of config and sessionSource is non-null; isSessionBound tells which one.
 */
public abstract class ConfigDialog<C extends PathListSupport> extends Wizard implements PhaseListener, ClassPathProvider, SessionConfigHolder, MethodSource, PropertyChangeListener {
    private static final int DEFAULT_WIDTH = 700;
    private static final int DEFAULT_HEIGHT = 500;
    private SessionAwarePanel config;
    private SessionFrame sessionSource;
    private CascadingFrame owner;
    /**
     * Set by subclasses through setFinished and read by callers after the wizard closes.
     */
    private boolean finished2 = false;
    /**
     * Set to true by any property change event, and can be reset through setModified.
     */
    private boolean changed = false;
    private EnvironmentProvider<JdkInstallation> profileSettings;
    private ModeProvider<JdkOverrideMode> connectionSettings;

    protected ConfigDialog(SessionAwarePanel frontend) {
        super(null, "");
        this.config = frontend;
        // Must run after the source field is assigned, because initSettings reads config to choose
        // the providers.
        this.initSettings();
    }

    protected ConfigDialog(SessionFrame frame) {
        super(null, "");
        this.sessionSource = frame;
        this.initSettings();
    }

    protected abstract String createSidebar();

    public abstract void setSession(C item);

    public abstract C getSession();

    @Override
    protected boolean isStepListVisible() {
        return false;
    }

    /**
     * A panel-backed dialog takes the panel's filter and probe sources. A frame-backed dialog
     * creates one SessionProvider that serves as both the environment provider and the mode
     * provider.
     */
    private void initSettings() {
        if (this.config != null) {
            this.profileSettings = this.config.getFilterSource();
            this.connectionSettings = this.config.getProbeSource();
        } else {
            SessionProvider provider = new SessionProvider(this);
            this.profileSettings = provider;
            this.connectionSettings = provider;
        }

    }

    public EnvironmentProvider<JdkInstallation> getProfileSettings() {
        return this.profileSettings;
    }

    public ModeProvider<JdkOverrideMode> getConnectionSettings() {
        return this.connectionSettings;
    }

    public SessionAwarePanel getFrontend() {
        return this.config;
    }

    @Override
    public List<String> getClassPathEntries() {
        // Frame-bound dialogs read the entries from the frame's session config; panel-bound ones
        // ask the panel directly.
        return this.sessionSource != null ? this.sessionSource.getSessionConf().getClassPathEntries() : this.config.getClassPathEntries();
    }

    @Override
    public void setClasspath(List<String> classPathEntries) {
        // Session-bound dialogs ignore the call, so the list is only written back to a
        // panel-backed frontend.
        if (!this.isSessionBound()) {
            this.getFrontend().setFilterList(classPathEntries);
        }

    }

    @Override
    public SessionFrame getSessionView() {
        // For a panel-backed dialog the view is the page's window, but only when that window is a
        // SessionFrame; any other window gives null.
        if (this.sessionSource == null) {
            ProfilerWindow window = this.config.getPage().getWindow();
            return window instanceof SessionFrame ? (SessionFrame)window : null;
        } else {
            return this.sessionSource;
        }
    }

    @Override
    public String getDuplicateMessage() {
        return "The selected method is already intercepted by this trigger";
    }

    @Override
    public SessionConfig getSessionConf() {
        return this.sessionSource != null ? this.sessionSource.getSessionConf() : this.config.getPage().getSessionConf();
    }

    public void setOwner(CascadingFrame owner) {
        this.owner = owner;
    }

    @Override
    protected void onShow() {
        super.onShow();
        // The owner comes from setOwner; if setOwner was never called, null is passed on.
        WizardDialog dialog = this.getDialog();
        dialog.setOwnerWindow((Window)this.owner);
        dialog.setBounds(dialog.computeBounds());
        // The title text comes from the subclass through createSidebar.
        IconLoader.getInstance().applyTitle(this.getRootPane(), this.createSidebar());
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        WizardDialog dialog = this.getDialog();
        // The owner is read before it is cleared so it can still be brought to the front
        // afterwards.
        Window ownerWindow = dialog.getOwnerWindow();
        dialog.setOwnerWindow((Window)null);
        if (ownerWindow != null) {
            ownerWindow.toFront();
        }

    }

    public boolean isSessionBound() {
        return this.sessionSource != null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Any property change marks the dialog as changed, whatever its source or property name.
        this.changed = true;
    }

    public boolean isFinished2() {
        return this.finished2;
    }

    protected void setFinished(boolean finished2) {
        this.finished2 = finished2;
    }

    public boolean isChanged() {
        return this.changed;
    }

    @Override
    public void setModified(boolean changed) {
        this.changed = changed;
    }

    @Override
    protected int getDialogWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDialogHeight() {
        // The default size is 700 by 500; layoutComponents sets a minimum of 600 by 400.
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        this.setMinimumSize(new Dimension(600, 400));
    }
}
