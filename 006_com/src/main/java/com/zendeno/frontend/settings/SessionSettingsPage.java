/*
 * Dialog that edits a profiling session through application, filter, profiling and trigger tabs
 * plus one tab per configuration category, kept as one dialog per parent window. setSession stores
 * the session with an XML snapshot and pushes it to the pages already loaded; pages loaded later
 * get it from their tab. Apply, reset and validation walk the loaded pages, each of which must be
 * a ProfilingSettingsDialog. Class path and code settings come from the application page when it
 * is loaded, otherwise from the session.
 */
package com.zendeno.frontend.settings;

import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.PageHostDialog;
import com.welneria.framework.platform.ChainedAction;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.sessionsettings.ApplicationSettingsPage;
import com.zendeno.frontend.filter.FilterSource;
import com.zendeno.frontend.scripts.editor.SessionValidator;
import com.zendeno.frontend.probes.ProbesPage;
import com.zendeno.frontend.probe.CategoryIcons;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.session.SessionProvider;
import com.zendeno.session.SessionWrapper;
import com.zendeno.probe.config.ProbeConfig;

import java.awt.Window;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class SessionSettingsPage extends PageHostDialog implements SessionProvider {
    private static final String sessionsKey = "zendeno.sessions";
    public static final String applicationKey = "application";
    public static final String filtersKey = "filters";
    public static final String profilingKey = "profiling";
    public static final String triggersKey = "triggers";
    public static final String filtersLabel = "<html><center>Filter<br>Settings";
    public static final String applicationLabel = "<html><center>Application<br>Settings";
    public static final String profilingLabel = "<html><center>Profiling<br>Settings";
    public static final String triggersLabel = "<html><center>Triggers<br>Settings";
    public static final Icon openIcon = FrontendUtil.loadImage("open_16.png");
    public static final Icon saveIcon = FrontendUtil.loadImage("save_16.png");
    public static final Icon applicationIcon = FrontendUtil.loadImage("settings_application_16.png");
    public static final Icon filtersIcon = FrontendUtil.loadImage("settings_filters_16.png");
    public static final Icon profilingIcon = FrontendUtil.loadImage("settings_profiling_16.png");
    public static final Icon triggersIcon = FrontendUtil.loadImage("settings_triggers_16.png");
    private static final Icon applicationIcon32 = FrontendUtil.loadImage("settings_application_32.png");
    private static final Icon filtersIcon32 = FrontendUtil.loadImage("settings_filters_32.png");
    private static final Icon profilingIcon32 = FrontendUtil.loadImage("settings_profiling_32.png");
    private static final Icon triggersIcon32 = FrontendUtil.loadImage("settings_triggers_32.png");
    private static final int defaultWidth = 750;
    private static final int defaultHeight = 750;
    /**
     * Cache of dialogs keyed by their parent window, filled by getInstance and emptied by
     * clearInstances.
     */
    private static WeakHashMap instances = new WeakHashMap<>();

    private FilterSource appPage;
    /**
     * Frame the dialog works for; the tabs read it when creating pages, and createButtons casts it
     * to FrontendFrame.
     */
    BaseFrame owner;
    Session session;
    /**
     * XML form of the session taken in setSession; confirm and a failed validation reload the
     * session from it.
     */
    private String sessionSnapshot;
    private SessionValidator sessionValidator;
    private JButton applyButton;
    private Action applyAction;

    /**
     * Returns the cached dialog for parent, creating it on first use. owner only matters at
     * creation, so a later call with another owner gets the first dialog back. parent must be an
     * AppFrame or an AppDialog, since any other window is cast to AppDialog.
     */
    public static SessionSettingsPage getInstance(Window parent, BaseFrame owner) {
        SessionSettingsPage dialog = (SessionSettingsPage) instances.get(parent);
        if (dialog == null) {
            if (parent instanceof AppFrame)
                dialog = new SessionSettingsPage((AppFrame) parent, owner);
            else
                dialog = new SessionSettingsPage((AppDialog) parent, owner);

            instances.put(parent, dialog);
        }

        return dialog;
    }

    public static void clearInstances() {
        instances.clear();
    }

    private SessionSettingsPage(AppFrame parent, BaseFrame owner) {
        super(parent);
        this.owner = owner;
        buildDialog();
    }

    private SessionSettingsPage(AppDialog parent, BaseFrame owner) {
        super(parent);
        this.owner = owner;
        buildDialog();
    }

    public void setAppPage(FilterSource source) {
        appPage = source;
    }

    public FilterSource getAppPage() {
        return appPage;
    }

    @Override
    public Session getSession2() {
        return session;
    }

    @Override
    protected String getDialogTitle2() {
        return "Session Settings";
    }

    @Override
    protected void getDialogTitle() {
        // The four fixed tabs come first, then one CategoryPageTab per ConfigCategory in enum
        // order, each keyed by the category id.
        addEntry(new ApplicationPageTab(this, "application", applicationIcon32, "<html><center>Application<br>Settings"));
        addEntry(new FilterPageTab(this, "filters", filtersIcon32, "<html><center>Filter<br>Settings"));
        addEntry(new ProfilingPageTab(this, "profiling", profilingIcon32, "<html><center>Profiling<br>Settings"));
        addEntry(new TriggersPageTab(this, "triggers", triggersIcon32, "<html><center>Triggers<br>Settings"));

        for (ConfigCategory category : ConfigCategory.values()) {
            addEntry(new CategoryPageTab(this, category.getId(), CategoryIcons.largeIcon(category), category.getTitle(), category));
        }
    }

    /**
     * The snapshot is taken before the pages are updated, so it holds the session as passed in;
     * pages not yet loaded get the session later through AbstractSettingsTab.addPage.
     */
    public void setSession(Session session2) {
        session = session2;
        sessionSnapshot = session2.toXmlString();

        for (Object p : getLoadedPages()) {
            ProfilingSettingsDialog dialog = (ProfilingSettingsDialog) p;
            dialog.setSession(session2);
        }
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.sessions";
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // Apply applies all pages, then runs the session window's start action, then resets all
        // pages (the same chain as the run button of the profiling settings).
        applyAction = new ChainedAction(((FrontendFrame) owner).getNewSessionAction2(), new ApplyAction(this), new ResetAllAction(this), null);
        applyButton = new JButton(applyAction);
        // The button takes its text from the chained action and shows no icon.
        applyButton.setMnemonic('G');
        applyButton.setIcon(null);
        sessionValidator = new SessionValidator(this);
    }

    @Override
    protected void confirm() {
        // Reverts the session to the snapshot from setSession before the base dialog's confirm
        // runs, dropping edits made to the session object since then.
        session.loadFromXml(sessionSnapshot);
        super.confirm();
    }

    @Override
    protected boolean canProceed() {
        if (!sessionValidator.checkCompilation(session)) {
            // restore the saved state but keep the probe configurations edited on the probes page
            session.loadFromXml(sessionSnapshot);

            // Only the first ProbesPage among the loaded pages is consulted; when none is loaded,
            // nothing is carried over.
            ProbesPage probesPage = findProfilingPage();
            if (probesPage != null) {
                for (Object o : probesPage.getBuiltInPanel().getConfig().getProbes()) {
                    ProbeConfig probeConfig = (ProbeConfig) o;
                    // Entries are keyed by probe name, so an edited config replaces the restored
                    // one with the same name.
                    session.getProbes2().put(probeConfig.getName(), probeConfig);
                }
            }
            return false;
        }

        // Each frame running this session refreshes its session control and, when any page is
        // dirty, receives the new settings; the dirty check is repeated for each frame.
        List sessions = FrontendApplication.getInstance().getSessionsFor(session);
        if (sessions.size() > 0) {
            Iterator<FrontendFrame> it = sessions.iterator();

            while (it.hasNext()) {
                FrontendFrame frame = it.next();
                frame.getSessionControl().refresh();
                if (hasDirtyPages())
                    frame.applyProfilingSettings(this, false);
            }
        }

        return true;
    }

    @Override
    protected void addCustomButtons(JPanel panel) {
        super.addCustomButtons(panel);
        panel.add(applyButton, "tag left, sgy buttons");
    }

    @Override
    protected int getContentWidth() {
        return 750;
    }

    @Override
    protected int getContentHeight() {
        // Content is 15 pixels taller on macOS: 765 instead of 750.
        return Util.isMacOS() ? 765 : 750;
    }

    /**
     * Called by ApplyAction; it runs onRunAction on every loaded page, and pages never opened are
     * skipped.
     */
    final void onApplyAll() {
        for (Object o : getLoadedPages()) {
            ProfilingSettingsDialog dialog = (ProfilingSettingsDialog) o;
            dialog.onRunAction();
        }
    }

    /**
     * Called by ResetAllAction; it runs onAltAction on every loaded page.
     */
    final void onResetAll() {
        for (Object o : getLoadedPages()) {
            ProfilingSettingsDialog dialog = (ProfilingSettingsDialog) o;
            dialog.onAltAction();
        }
    }

    @Override
    public void setVisible(boolean b) {
        // Hiding the dialog drops the filter source set through setAppPage, so it has to be set
        // again before the next showing.
        if (!b)
            appPage = null;
        super.setVisible(b);
    }

    /**
     * Saves the default config store. Then, when a loaded page reports true from onShown and the
     * owner frame runs this same session object, that frame synchronizes its config.
     */
    public void refreshSession() {
        ConfigStore.getInstance().saveDefault();
        if (hasRunningSession() && owner instanceof FrontendFrame) {
            FrontendFrame run = (FrontendFrame) owner;
            if (run.getSession2() == session)
                run.synchronizeConfig();
        }
    }

    /**
     * True as soon as one loaded page's onShown returns true; false when no pages are loaded.
     */
    private boolean hasRunningSession() {
        for (Object o : getLoadedPages()) {
            ProfilingSettingsDialog dialog = (ProfilingSettingsDialog) o;
            if (dialog.onShown())
                return true;
        }

        return false;
    }

    /**
     * Class path entries come from the loaded application page's JVM settings, or from the
     * session's own class path when that page has not been loaded.
     */
    public List getSelectedItems() {
        ApplicationSettingsPage appPage = findAppPage();
        if (appPage != null)
            return appPage.getJvmSettings().getClassPathList();
        else
            return session.getClassPath();
    }

    /**
     * Does nothing until the application page is loaded; the session's class path is not changed
     * here.
     */
    public void setSelectedItems(List pos) {
        ApplicationSettingsPage appPage = findAppPage();
        if (appPage != null)
            appPage.getJvmSettings().setClassPathList(pos);
    }

    /**
     * Without a loaded application page, returns a new SessionWrapper around this dialog instead
     * of the page's code settings.
     */
    public SettingsHolder getSelectedEditor() {
        ApplicationSettingsPage appPage = findAppPage();
        if (appPage != null)
            return appPage.getCodeSettings();
        else
            return new SessionWrapper(this);
    }

    /**
     * Same fallback as getSelectedEditor: the code settings editor of the application page, or a
     * new SessionWrapper.
     */
    public EnumSetting getSelectedEnumSetting() {
        ApplicationSettingsPage appPage = findAppPage();
        if (appPage != null)
            return appPage.getCodeSettings().getEditor();
        else
            return new SessionWrapper(this);
    }

    /**
     * First loaded page that is an ApplicationSettingsPage, or null if that tab's page has not
     * been created.
     */
    private ApplicationSettingsPage findAppPage() {
        for (Object o : getLoadedPages()) {
            ProfilingSettingsDialog dialog = (ProfilingSettingsDialog) o;
            if (dialog instanceof ApplicationSettingsPage)
                return (ApplicationSettingsPage) dialog;
        }

        return null;
    }

    private ProbesPage findProfilingPage() {
        for (Object o : getLoadedPages()) {
            ProfilingSettingsDialog dialog = (ProfilingSettingsDialog) o;
            if (dialog instanceof ProbesPage)
                return (ProbesPage) dialog;
        }

        return null;
    }
}
