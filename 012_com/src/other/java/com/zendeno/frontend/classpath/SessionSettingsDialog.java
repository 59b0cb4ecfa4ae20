/*
 * Builds the session settings window as four lazily loaded tabs: application, filters, profiling
 * and triggers. One dialog is kept per owner window. setSession stores the session and hands it to
 * the pages already loaded, and pages loaded later receive it in attachSettings. A combined
 * apply/revert button passes onApply or onRevert to each loaded page. OK, cancel and validation
 * check whether the session is running through the session manager. commit saves the services
 * config and, when a page reports changes, syncs the owning session frame.
 */
package com.zendeno.frontend.classpath;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.common.DualAction;
import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.MessageDialogs;
import com.app.ui.dialog.PageComponent;
import com.app.ui.ToggleTabPanel;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.config.general.SessionStatus;
import com.zendeno.frontend.session.application.ApplicationSettingsPanel;
import com.zendeno.frontend.sessions.filters.FilterSettingsPage;
import com.zendeno.frontend.config.session.profiling.ProfilingSettingsPage;
import com.zendeno.frontend.triggers.ui.TriggerSettingsPage;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The dialog to manage the settings of a session.
 */
public class SessionSettingsDialog extends ToggleTabPanel<SettingsDialog> {

    /**
     * Returned by getHelpKey as the help topic for this dialog.
     */
    private static final String SESSIONS_KEY="zendeno.sessions";

    /**
     * Names used to identify the tabs added in createPages.
     */
    public static final String APPLICATION_TAB="application";
    public static final String FILTERS_TAB="filters";
    public static final String PROFILING_TAB="profiling";
    public static final String TRIGGERS_TAB="triggers";

    /**
     * Icons used by the session settings.
     */
    public static final Icon OPEN_ICON=FrontendUtil.loadImage("open_16.png");
    public static final Icon SAVE_ICON=FrontendUtil.loadImage("save_16.png");

    public static final Icon APPLICATION_ICON=FrontendUtil.loadImage("settings_application_16.png");
    public static final Icon FILTERS_ICON=FrontendUtil.loadImage("settings_filters_16.png");
    public static final Icon PROFILING_ICON=FrontendUtil.loadImage("settings_profiling_16.png");
    public static final Icon TRIGGERS_ICON=FrontendUtil.loadImage("settings_triggers_16.png");

    /**
     * The 32-pixel icons are shown on the tabs, while the public 16-pixel ones are available for
     * use elsewhere.
     */
    private static final Icon APPLICATION_ICON_LARGE=FrontendUtil.loadImage("settings_application_32.png");
    private static final Icon FILTERS_ICON_LARGE=FrontendUtil.loadImage("settings_filters_32.png");
    private static final Icon PROFILING_ICON_LARGE=FrontendUtil.loadImage("settings_profiling_32.png");
    private static final Icon TRIGGERS_ICON_LARGE=FrontendUtil.loadImage("settings_triggers_32.png");

    /**
     * Preferred width and height. 
     */
    private static final int WIDTH=700;
    /**
     * Used unless viewlet mode is on, in which case both sizes become 600.
     */
    private static final int HEIGHT=700;

    /**
     * Keys are held weakly, so an owner's entry can be dropped once that window is no longer
     * strongly referenced.
     */
    private static WeakHashMap<Window,SessionSettingsDialog> instances=new WeakHashMap<Window,SessionSettingsDialog>();

    /**
     * Returns the session settings dialog instance associated with an owning window, creating it if necessary.
     *    
     * @param owner the owning window
     * @param host  the model for the dialog
     * @return the session settings dialog instance
     */
    public static SessionSettingsDialog getInstance(Window owner,GraphModel host) {
        // On a cache hit the host argument is ignored, and the dialog keeps the model it was first
        // built with.
        SessionSettingsDialog sessionSettingsDialog=instances.get(owner);
        if (sessionSettingsDialog==null) {
            if (owner instanceof CascadeFrame) {
                sessionSettingsDialog=new SessionSettingsDialog((CascadeFrame)owner,host);
            }
            else {
                // Any owner that is not a CascadeFrame must be a BaseDialog, or this cast throws
                // ClassCastException.
                sessionSettingsDialog=new SessionSettingsDialog((BaseDialog)owner,host);
            }
            instances.put(owner,sessionSettingsDialog);
        }
        return sessionSettingsDialog;
    }

    /**
     * The backing model. 
     */
    private GraphModel host;

    /**
     * The session being edited.
     */
    private Session session;

    /**
     * Name of the session at the time it was set, restored in {@link #onOk()}.
     */
    private String sessionName;

    /**
     * "Apply"/"Revert" combined button.  
     */
    private JButton button;

    /**
     * The action associated to {@link #button}. 
     */
    private Action action;

    /**
     * @param owner  the owning frame
     * @param host   the model for this dialog
     */
    private SessionSettingsDialog(CascadeFrame owner,GraphModel host) {
        super(owner);
        this.host=host;
        // host is assigned before buildDialog, since the page and button factories read it.
        buildDialog();
    }

    private SessionSettingsDialog(BaseDialog owner,GraphModel host) {
        super(owner);
        this.host=host;
        buildDialog();
    }

    protected String getDialogTitle() {
        return "Session Settings";
    }

    protected void createPages() {
        // Each tab creates its page through createSettings and passes outer.host in. The page then
        // gets the current session in initPage.
        addPage(new SettingsTab(APPLICATION_TAB,APPLICATION_ICON_LARGE,"<html><center>Application<br>Settings") {
            protected SettingsDialog createSettings() {
                return new ApplicationSettingsPanel(outer,outer.host);
            }

            protected PageComponent createPage() {
                return createSettings();
            }
        });
        addPage(new SettingsTab(FILTERS_TAB,FILTERS_ICON_LARGE,"<html><center>Filter<br>Settings") {
            protected SettingsDialog createSettings() {
                return new FilterSettingsPage(outer,outer.host);
            }

            protected PageComponent createPage() {
                return createSettings();
            }
        });
        addPage(new SettingsTab(PROFILING_TAB,PROFILING_ICON_LARGE,"<html><center>Profiling<br>Settings") {
            protected SettingsDialog createSettings() {
                return new ProfilingSettingsPage(outer,outer.host);
            }

            protected PageComponent createPage() {
                return createSettings();
            }
        });
        addPage(new SettingsTab(TRIGGERS_TAB,TRIGGERS_ICON_LARGE,"<html><center>Triggers<br>Settings") {
            protected SettingsDialog createSettings() {
                return new TriggerSettingsPage(outer,outer.host);
            }

            protected PageComponent createPage() {
                return createSettings();
            }
        });
    }

    /**
     * Sets the session edited by the dialog and passes it to all loaded pages.
     *  
     * @param session the session
     */
    public void setSession(Session session) {
        this.session=session;
        // Records the name so that onOk can set it back. setSession must come before onOk, which
        // dereferences session.
        this.sessionName=session.getName();
        // Only pages already loaded are updated here, and pages loaded later pick the session up
        // in attachSettings.
        for (SettingsDialog page : getLoadedPages()) {
            page.setSelection(session);
        }
    }

    protected String getHelpKey() {
        return SESSIONS_KEY;
    }

    protected void createButtons() {
        super.createButtons();
        // The first action applies the settings on all loaded pages, and the second reverts them.
        action=new DualAction(host.getActionOwner(),new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                applySettings();
            }}
        ,new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                revertSettings();
            }}
        ,null);
        button=new JButton(action);
        button.setMnemonic('G');
        // Clears any icon the button took from its action, so only text is shown.
        button.setIcon(null);
    }

    protected void onCancel() {
        // When the session is running and the host frame's connection is active, cancel runs
        // validateBase and returns without the normal cancel.
        if (FrontendApplication.getSessionManager().isRunning(session) && host instanceof SessionFrame) {
            if (((SessionFrame)host).getConnection().isActive()) {
                validateBase();
                return;
            }
        }
        super.onCancel();
    }

    protected void onOk() {
        // Restores the name captured in setSession before the normal OK handling runs.
        session.setName(sessionName); // restore name 
        super.onOk();
    }

    protected void onValidate() {
        // The warning shows only for a running session, when the config still asks for it and
        // hasPending is true. Choosing "don't show again" turns it off and saves the config at
        // once.
        if (FrontendApplication.getSessionManager().isRunning(session)) {
            SessionStatus sessionStatus=AppServices.getInstance().getConfig().getSessionStatus();
            if (sessionStatus.isShowActiveWarning()) {
                if (hasPending()) {
                    FrontendUtil.showMessage(host.getParentComponent(),
                    "This session is currently active. For most session settings,\n" +
                    "changes will be effective the next time this session is started.",
                    2,
                    true);
                    if (MessageDialogs.isDontShowAgainSelected()) {
                        sessionStatus.setShowActiveWarning(false);
                        AppServices.getInstance().save();
                    }
                }
            }
        }
    }

    protected void addExtraButtons(JPanel buttonPanel) {
        super.addExtraButtons(buttonPanel);
        // The combined apply/revert button is added to the panel after the parent's extra buttons.
        buttonPanel.add(button,"tag left, sgy buttons");
    }

    protected int getPreferredWidth() {
        return FrontendApplication.isViewletMode() ? 600 : WIDTH;
    }

    protected int getPreferredHeight() {
        return FrontendApplication.isViewletMode() ? 600 : HEIGHT;
    }

    /**
     * Apply changes from all loaded settings pages.
     */
    private void applySettings() {
        // Each loaded page applies its own changes, and pages never opened are skipped.
        for (SettingsDialog page : getLoadedPages()) {
            page.onApply();
        }
    }

    /**
     * Revert changes in all loaded settings pages.
     */
    private void revertSettings() {
        for (SettingsDialog page : getLoadedPages()) {
           page.onRevert();
        }
    }

    public void commit() {
        // The config is saved each time. The frame is synced only when a page reports changes and
        // the frame still shows this same session instance.
        AppServices.getInstance().save();
        if (isModified()) {
            if (host instanceof SessionFrame) {
                SessionFrame frame=(SessionFrame)host;
                if (frame.getSession()==session) {
                    frame.synchronizeConfig();
                }
            }
        }
    }

    private boolean isModified() {
        for (SettingsDialog page : getLoadedPages()) {
            // Returns true at the first loaded page whose isChangeable is true. With no loaded
            // pages the result is false.
            if (page.isChangeable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the names of the session.
     * <p>
     * If the {@link ApplicationSettingsPanel} is loaded, its current values are returned.
     *
     * @return the names
     * 
     * @see #setNames(List)
     */
    public List<String> getNames() {
        for (SettingsDialog page : getLoadedPages()) {
            // A loaded application panel gives its current, possibly unapplied names, and
            // otherwise the session's stored names are returned.
            if (page instanceof ApplicationSettingsPanel) {
                ApplicationSettingsPanel Aap=(ApplicationSettingsPanel)page;
                return Aap.getGeneralPanel().getNames();
            }
        }
        return session.getNames();
    }

    public void setNames(List<String> names) {
        for (SettingsDialog page : getLoadedPages()) {
            // Does nothing when the application panel has not been loaded yet.
            if (page instanceof ApplicationSettingsPanel) {
                ApplicationSettingsPanel Aap=(ApplicationSettingsPanel)page;
                Aap.getGeneralPanel().setNames(names);
                break;
            }
        }
    }


    // -----------------------------------
    // SettingsTab
    // -----------------------------------

    abstract class SettingsTab extends Page<SettingsDialog> {

        /**
         * Gives the anonymous tab subclasses direct access to the dialog's host and session.
         */
        final SessionSettingsDialog outer=SessionSettingsDialog.this;

        /**
         * @param name          name/id
         * @param icon          icon
         * @param tooltip       text
         */
        protected SettingsTab(String name,Icon icon,String tooltip) {
            super(name,icon,tooltip);
        }

        protected void attachSettings(SettingsDialog settings) {
            // Sets the session selection before the page is initialised. super.initPage is called
            // here because calling this.initPage would loop back into attachSettings.
            settings.setSelection(outer.session);
            super.initPage(settings);
        }

        protected void initPage(PageComponent page) {
            // Every page made by createPage is a SettingsDialog, which is what makes this cast
            // hold.
            attachSettings((SettingsDialog)page);
        }
    }

}
