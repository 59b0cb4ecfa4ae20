/*
 * Tabbed dialog that edits one SessionConfig, with one instance cached per parent window.
 * applySessionConf must run before the dialog is used, since cancel, close, commit and filter
 * lookups all read the stored config; it also records the name so that cancel or a failed
 * validation can restore it. Four fixed tabs plus one tab per ConfigCategory receive the config
 * through SettingsTab.applySession. On close, confirmClose validates scripts and, if they are
 * valid, updates each open session frame for the config; the extra button applies and reverts
 * across all pages through a ChainedAction.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.ConfigPage;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TabbedDialog;
import com.welneria.framework.platform.ChainedAction;
import com.welneria.javaeditor.model.providers.EnvironmentProvider;
import com.welneria.javaeditor.model.providers.Provider;
import com.install4j.api.Util;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.export.JdkInstallation;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.application.ApplicationSettingsPage;
import com.zendeno.frontend.session.filter.FilterSettingsPage;
import com.zendeno.frontend.j.icons.ProbeIcons;
import com.zendeno.frontend.probes.ProbeSettingsPage;
import com.zendeno.frontend.profilingsettings.TemplateSettingsPage;
import com.zendeno.frontend.script.dialog.ScriptCompileChecker;
import com.zendeno.frontend.selection.SelectionSource;
import com.zendeno.frontend.trigger.TriggerSettingsPage;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.probe.config.ProbeConfig;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.settings.SessionProvider;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class SessionSettingsDialog extends TabbedDialog<AbstractConfigDialog> implements SessionConfigHolder {

    public static final String APPLICATION_KEY = "application";
    public static final String FILTERS_KEY = "filters";
    public static final String PROFILING_KEY = "profiling";
    public static final String TRIGGERS_KEY = "triggers";

    public static final String FILTERS_LABEL = "<html><center>Filter<br>Settings";
    public static final String APPLICATION_LABEL = "<html><center>Application<br>Settings";
    public static final String PROFILING_LABEL = "<html><center>Profiling<br>Settings";
    public static final String TRIGGERS_LABEL = "<html><center>Triggers<br>Settings";

    public static final Icon OPEN_ICON = IconLoader.load("open_16.png");
    public static final Icon SAVE_ICON = IconLoader.load("save_16.png");

    public static final Icon APPLICATION_ICON = IconLoader.load("settings_application_16.png");
    public static final Icon FILTERS_ICON = IconLoader.load("settings_filters_16.png");
    public static final Icon PROFILING_ICON = IconLoader.load("settings_profiling_16.png");
    public static final Icon TRIGGERS_ICON = IconLoader.load("settings_triggers_16.png");

    private static final Icon APPLICATION_ICON_LARGE = IconLoader.load("settings_application_32.png");
    private static final Icon FILTERS_ICON_LARGE = IconLoader.load("settings_filters_32.png");
    private static final Icon PROFILING_ICON_LARGE = IconLoader.load("settings_profiling_32.png");
    private static final Icon TRIGGERS_ICON_LARGE = IconLoader.load("settings_triggers_32.png");

    private static final int DIALOG_WIDTH = 750;
    private static final int DIALOG_HEIGHT = 750;

    /**
     * Keys are held weakly, so an entry can be dropped once its window is otherwise unreachable;
     * clearInstances empties the cache.
     */
    private static WeakHashMap<Window, SessionSettingsDialog> instances = new WeakHashMap<Window, SessionSettingsDialog>();

    /**
     * Set by callers and cleared whenever the dialog is hidden, so it does not carry over to the
     * next showing.
     */
    private SelectionSource panel;

    ProfilerWindow frontend;
    private SessionConfig sessionConf;

    /**
     * Name captured by applySessionConf and written back on cancel and on failed validation.
     */
    private String sessionName;

    /**
     * Created in createButtons; confirmClose dereferences it, so buttons must exist before the
     * dialog can close.
     */
    private ScriptCompileChecker validator;

    private JButton okButton2;
    private Action okAction;


    public static SessionSettingsDialog getInstance(Window parent, ProfilerWindow frontend) {
        // Only the first call for a window builds the dialog; later calls return that dialog and
        // ignore the frontend argument.
        return instances.computeIfAbsent(parent, p -> new SessionSettingsDialog(p, frontend));
    }

    public static void clearInstances() {
        instances.clear();
    }


    private SessionSettingsDialog(Window parent, ProfilerWindow frontend) {
        super(parent);
        this.frontend = frontend;

        initialize2();
    }



    public void setPanel(SelectionSource panel) {
        this.panel = panel;
    }

    public SelectionSource getPanel() {
        return panel;
    }

    @Override
    public SessionConfig getSessionConf() {
        return sessionConf;
    }

    @Override
    protected String getDialogTitle() {
        return "Session Settings";
    }



    @Override
    protected void createTabs() {
        // Each tab's createView builds a new page bound to this dialog and the frontend.
        addTab(new SettingsTab(APPLICATION_KEY, APPLICATION_ICON_LARGE, APPLICATION_LABEL) {
            @Override
            protected ConfigPage createView() {
                AbstractConfigDialog page = createPage();
                return page;
            }

            protected AbstractConfigDialog createPage() {
                return new ApplicationSettingsPage(SessionSettingsDialog.this, frontend);
            }
        });


        // filters

        addTab(new SettingsTab(FILTERS_KEY, FILTERS_ICON_LARGE, FILTERS_LABEL) {
            @Override
            protected ConfigPage createView() {
                AbstractConfigDialog page = createPage();
                return page;
            }

            protected AbstractConfigDialog createPage() {
                return new FilterSettingsPage(SessionSettingsDialog.this, frontend);
            }
        });

        // profiling

        addTab(new SettingsTab(PROFILING_KEY, PROFILING_ICON_LARGE, PROFILING_LABEL) {
            @Override
            protected ConfigPage createView() {
                AbstractConfigDialog page = createPage();
                return page;
            }

            protected AbstractConfigDialog createPage() {
                return new TemplateSettingsPage(SessionSettingsDialog.this, frontend);
            }
        });


        // triggers

        addTab(new SettingsTab(TRIGGERS_KEY, TRIGGERS_ICON_LARGE, TRIGGERS_LABEL) {
            @Override
            protected ConfigPage createView() {
                AbstractConfigDialog page = createPage();
                return page;
            }

            protected AbstractConfigDialog createPage() {
                return new TriggerSettingsPage(SessionSettingsDialog.this, frontend);
            }
        });


        // per-probe configs

        for (final ConfigCategory category : ConfigCategory.values()) {
            addTab(new SettingsTab(category.getKey(), ProbeIcons.getLargeIcon(category),
                    category.getHtmlLabel()) {
                @Override
                protected ConfigPage createView() {
                    AbstractConfigDialog page = createPage();
                    return page;
                }

                protected AbstractConfigDialog createPage() {
                    return new ProbeSettingsPage(SessionSettingsDialog.this, frontend, category);
                }
            });
        }
    }


    public void applySessionConf(SessionConfig sessionConf) {
        this.sessionConf = sessionConf;
        sessionName = sessionConf.getName();
        // Pushes the config to the pages from getPages; SettingsTab.applySession also sets it tab
        // by tab.
        for (AbstractConfigDialog page : getPages()) {
            page.setSessionConf(sessionConf);
        }
    }



    @Override
    protected void createButtons() {
        super.createButtons();

        // The chain gets the frontend's heap actions, an action applying every page, one reverting
        // every page, and null.
        okAction = new ChainedAction(frontend.getHeapActions(), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyAll();
            }
        }, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                revertAll();
            }
        }, null);

        okButton2 = new JButton(okAction);
        okButton2.setMnemonic('G');
        SwingLafUtils.resetButtonStyle(okButton2);

        validator = new ScriptCompileChecker(this);
    }


    @Override
    protected void cancelAndHide() {
        // Name edits go straight into the shared config, so cancelling must restore the captured
        // name.
        sessionConf.setName(sessionName);
        super.cancelAndHide();
    }

    @Override
    protected boolean confirmClose() {

        // On script errors the dialog stays open: the name is restored, and the first
        // ProbeSettingsPage's built-in probe configs are written into the session's probe map by
        // name, replacing entries with the same name.
        if (validator.check(sessionConf).hasErrors()) {
            sessionConf.setName(sessionName);

            ProbeSettingsPage probePage = findProfilingTab();
            if (probePage != null) {
                for (ProbeConfig config : probePage.getBuiltInPage().getProbeSet().getProbeConfigs()) {
                    sessionConf.getProbeMap().put(config.getName(), config);
                }
            }

            return false;
        }

        // Each open frame for this config saves its session name, but frames are refreshed from
        // the dialog only when sync is enabled.
        List<SessionFrame> frames = FrontendApplication.getInstance().getSessionFrames(sessionConf);
        if (frames.size() > 0) {
            for (SessionFrame frame : frames) {
                frame.getController().saveSessionName();
                if (isSyncEnabled()) {
                    frame.updateFromDialog(this, false);
                }
            }
        }

        return true;
    }

    @Override
    protected void addExtraButtons(JPanel buttonPanel) {
        super.addExtraButtons(buttonPanel);
        // okButton2 comes from createButtons, which must already have run.
        buttonPanel.add(okButton2, "tag left, sgy buttons");
    }

    @Override
    protected int getBaseWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        // macOS gets 15 extra pixels, 765 instead of 750.
        return Util.isMacOS() ? DIALOG_HEIGHT + 15 : DIALOG_HEIGHT;
    }



    private void applyAll() {
        for (AbstractConfigDialog page : getPages()) {
            page.applyAll();
        }
    }

    private void revertAll() {
        for (AbstractConfigDialog page : getPages()) {
            page.revertAll();
        }
    }




    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            panel = null;
        }
        super.setVisible(visible);
    }

    public void commitSession() {
        // Saves the global profiler config asynchronously, then syncs this session's config only
        // when sync is enabled.
        ProfilerConfig.getInstance().saveAsync();

        if (isSyncEnabled()) {
            ConfigSync.syncConfig(sessionConf);
        }

    }


    abstract class SettingsTab extends TabbedDialog<AbstractConfigDialog>.Tab {
        protected SettingsTab(String key, Icon normalIcon, String normalText) {
            super(key, normalIcon, normalText);
        }


        @Override
        protected void applySession(AbstractConfigDialog frame) {
            frame.setSessionConf(sessionConf);
            super.applySession(frame);
        }
    }

    public List<String> getFilterList() {
        // Prefers the first ApplicationSettingsPage's filter panel and falls back to the stored
        // config's class path entries when no such page exists.
        ApplicationSettingsPage tab = findFilterTab();
        if (tab != null) {
            return tab.getFilterPanel().getFilterList();
        } else {
            return sessionConf.getClassPathEntries();
        }
    }

    public void setFilterList(List<String> filterList) {
        ApplicationSettingsPage tab = findFilterTab();
        if (tab != null) {
            tab.getFilterPanel().setFilterList(filterList);
        }
    }


    public EnvironmentProvider<JdkInstallation> getFilterModel() {
        ApplicationSettingsPage tab = findFilterTab();
        if (tab != null) {
            return tab.getJdkProvider();
        }
        // Without an application tab, each call creates a new SessionProvider.
        return new SessionProvider(this);
    }


    public Provider<JdkOverrideMode> getTriggerModel() {
        ApplicationSettingsPage tab = findFilterTab();
        if (tab != null) {
            return tab.getJdkProvider().getOverrideProvider();
        }
        return new SessionProvider(this);
    }



    /**
     * Returns the first ApplicationSettingsPage among the pages, or null.
     */
    private ApplicationSettingsPage findFilterTab() {
        for (AbstractConfigDialog tab: getPages()) {
            if (tab instanceof ApplicationSettingsPage) {
                return (ApplicationSettingsPage) tab;
            }
        }
        return null;
    }


    /**
     * Returns the first ProbeSettingsPage in getPages order, or null, even though there is one
     * such page per ConfigCategory.
     */
    private ProbeSettingsPage findProfilingTab() {
        for (AbstractConfigDialog tab: getPages()) {
            if (tab instanceof ProbeSettingsPage) {
                return (ProbeSettingsPage) tab;
            }
        }
        return null;
    }

    /**
     * Returns the stored config's instrumentation type whether or not a TemplateSettingsPage is
     * present.
     */
    public MethodRecordingType getSessionType() {
        for (AbstractConfigDialog tab : getPages()) {
            if (tab instanceof TemplateSettingsPage) {
                return sessionConf.getInstrumentationType();
            }
        }
        return sessionConf.getInstrumentationType();
    }

}
