/*
 * Hosts the settings pages of one session as a tree of groups, or of the default session settings
 * when no FrontendContext is attached. Each leaf creates its SettingsPanel only when it is first
 * needed. Pages reach the dialog through SettingsContext, and many getters here prefer a page's
 * live edits when that page exists, falling back to the SessionConfig otherwise. A page can be
 * requested before showing through openPage or openPageFor; showPending, run from
 * setVisible(true), selects it and resets per-showing state. On OK, every created page is asked
 * whether it can close, then the configuration is validated and pushed to each open context that
 * uses it.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.common.data.source.ItemSource;
import com.welneria.common.data.source.SelectionSource;
import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.LazyValue;
import com.welneria.framework.gui.PropertySheet;
import com.welneria.framework.gui.WindowHost;
import com.welneria.framework.gui.tree.GroupItem;
import com.welneria.framework.gui.tree.ItemNode;
import com.welneria.framework.gui.tree.LazyItem;
import com.welneria.framework.gui.tree.TreeItem;
import com.welneria.framework.gui.tree.TreePanel;
import com.welneria.framework.util.StringUtils;
import com.welneria.framework.util.ToggleAction;
import com.install4j.api.Util;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.ConfigSourceAdapter;
import com.zendeno.config.ProbeCategory;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.jdk.JdkSource;
import com.zendeno.config.script.BuiltinScript;
import com.zendeno.config.session.JdkSelection;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.data.RetransformSource;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.dialogs.advanced.CpuProfilingPanel;
import com.zendeno.frontend.dialogs.advanced.MemoryProfilingPanel;
import com.zendeno.frontend.dialogs.advanced.MiscellaneousPanel;
import com.zendeno.frontend.dialogs.advanced.ProbesJeePanel;
import com.zendeno.frontend.dialogs.advanced.ThreadProfilingPanel;
import com.zendeno.frontend.advancedcpu.ExceptionalMethods;
import com.zendeno.frontend.advancedcpu.MethodCallRecordingPanel;
import com.zendeno.frontend.advancedcpu.SplitMethods;
import com.zendeno.frontend.dialogs.application.CodeEditorPanel;
import com.zendeno.frontend.dialogs.application.ProfiledJvmPanel;
import com.zendeno.frontend.dialogs.filters.DefineFiltersPanel;
import com.zendeno.frontend.dialogs.filters.IgnoredMethodsPanel;
import com.zendeno.frontend.dialogs.filters.model.PackageSource;
import com.zendeno.frontend.dialogs.probes.BuiltInProbesPanel;
import com.zendeno.frontend.dialogs.probes.CustomProbesPanel;
import com.zendeno.frontend.dialogs.probes.ScriptProbesPanel;
import com.zendeno.frontend.dialogs.triggers.TriggerOutputPanel;
import com.zendeno.frontend.dialogs.triggers.TriggersPanel;
import com.zendeno.frontend.dialogs.validation.session.SessionValidator;
import com.zendeno.frontend.views.probes.ProbeIcons;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Tree-structured session settings dialog whose pages are SettingsPanel instances created on first
 * use; with no FrontendContext it edits the default session settings.
 */
public class SessionSettingsDialog extends DialogBase implements SettingsContext
{
    /**
     * Titles of the fixed tree groups; the probe groups between them take their titles from
     * ProbeCategory.
     */
    public static final String APPLICATION_SETTINGS = "Application Settings";
    public static final String CALL_TREE_RECORDING = "Call Tree Recording";
    public static final String CALL_TREE_FILTERS = "Call Tree Filters";
    public static final String TRIGGER_SETTINGS = "Trigger Settings";
    public static final String ADVANCED_SETTINGS = "Advanced Settings";

    /**
     * The small icons are public; the 32-pixel ones below are private and used only as tree group
     * icons.
     */
    public static final Icon openIcon = DialogUtil.loadIcon("open_16.png");
    public static final Icon saveIcon = DialogUtil.loadIcon("save_16.png");
    public static final Icon filtersIcon = DialogUtil.loadIcon("settings_filters_16.png");
    public static final Icon triggersIcon = DialogUtil.loadIcon("settings_triggers_16.png");
    public static final Icon profilingIcon = DialogUtil.loadIcon("settings_profiling_16.png");

    private static final Icon applicationLargeIcon = DialogUtil.loadIcon("settings_application_32.png");
    private static final Icon callTreeLargeIcon = DialogUtil.loadIcon("settings_call_tree_32.png");
    private static final Icon filtersLargeIcon = DialogUtil.loadIcon("settings_filters_32.png");
    private static final Icon triggersLargeIcon = DialogUtil.loadIcon("settings_triggers_32.png");
    private static final Icon profilingLargeIcon = DialogUtil.loadIcon("settings_profiling_32.png");

    /**
     * Holds one dialog per owner window; clearInstances empties it.
     */
    private static WeakHashMap<Window, SessionSettingsDialog> instancesByWindow = new WeakHashMap<>();

    public static SessionSettingsDialog getInstance(Window owner, FrontendContext session)
    {
        // The session argument is used only when no dialog exists yet for this window. Later calls
        // with another session get the existing dialog unchanged.
        return instancesByWindow.computeIfAbsent(owner, window -> new SessionSettingsDialog(window, session));
    }

    public static void clearInstances()
    {
        instancesByWindow.clear();
    }

    private FrontendContext session;
    private SessionConfig sessionConf;
    /**
     * Name captured by setSessionConf. applySettings and a failed validation write it back to
     * sessionConf.
     */
    private String sessionName;
    private SessionValidator validator;
    /**
     * Set by callers before showing, and cleared whenever the dialog is hidden.
     */
    private PackageSource activeFilter;
    /**
     * Page request stored by openPageFor, then used and cleared by the next showPending.
     */
    private Class<? extends SettingsPanel> pendingViewClass;
    private Object pendingParameter;
    private TreePanel tree;
    /**
     * Set to true by pages through SettingsPanel.markChanged and reset at each showing. It decides
     * whether open contexts re-apply settings and whether ConfigSync runs after a save.
     */
    private boolean settingsChanged;
    private SettingsPanel.PanelActivationListener pendingActivation;
    private JButton copyButton;
    private CopySessionSettingsDialog copyDialog;
    /**
     * When set and not allowing changes, canCopySettings returns false, which also makes every
     * page report itself as unmodifiable.
     */
    private RetransformSource sessionStatus;

    private SessionSettingsDialog(Window owner, FrontendContext session2)
    {
        super(owner);
        session = session2;
        // initDialog runs only after session is assigned, because building the tree and the
        // buttons depends on isDefaultSettings.
        initDialog();
    }

    public SessionSettingsDialog(Window owner)
    {
        this(owner, null);
    }

    protected String getDialogTitle()
    {
        // Default settings are the mode where no FrontendContext is attached, see isDefaultSettings.
        return isDefaultSettings() ? "Default Session Settings" : "Session Settings";
    }

    protected JComponent createContent()
    {
        return tree.getComponent();
    }

    protected ToolbarPosition getButtonOptions()
    {
        return ToolbarPosition.NONE;
    }

    protected int getDefaultWidth()
    {
        return 850;
    }

    protected int getDefaultHeight()
    {
        return 750 + (Util.isMacOS() ? 15 : 0);
    }

    public void setActiveFilter(PackageSource activeFilter2)
    {
        activeFilter = activeFilter2;
    }

    public PackageSource getActiveFilter()
    {
        return activeFilter;
    }

    public void selectPage(Class<? extends SettingsPanel> clazz)
    {
        tree.selectByClass(clazz);
    }

    public void selectSettingsSection(ProbeCategory category)
    {
        // Throws a RuntimeException when no built-in probes page in the tree has the given
        // category.
        BuiltInProbesPanel node = tree.getItems(BuiltInProbesPanel.class).stream().filter(c -> c.getCategory() == category)
            .findFirst().orElseThrow(RuntimeException::new);
        tree.selectItem(node);
    }

    public SessionConfig getSessionConf()
    {
        return sessionConf;
    }

    public void setSessionConf(SessionConfig sessionConf2)
    {
        sessionConf = sessionConf2;
        sessionName = sessionConf2.getName();
    }

    protected void createControls()
    {
        super.createControls();

        // The tree must exist before buildSettingsTree adds groups to it and before createContent
        // returns its component.
        tree = new TreePanel(TreePanel.createOptions(190), null);

        buildSettingsTree();
        validator = new SessionValidator(this);

        copyButton = new JButton("Copy Settings From");
        copyButton.addActionListener(event -> copySettingsFrom());
    }

    private void buildSettingsTree()
    {
        // Application pages exist only for a real session, so in default-settings mode the tree
        // has no Profiled JVM or Code Editor node. The getters below check isDefaultSettings
        // before looking those pages up.
        if (!isDefaultSettings())
        {
            addGroup(APPLICATION_SETTINGS, applicationLargeIcon,
                    createNode("Profiled JVM", ProfiledJvmPanel.class),
                    createNode("Code Editor", CodeEditorPanel.class));
        }
        addGroup(CALL_TREE_RECORDING, callTreeLargeIcon,
                createNode("Method Call Recording", MethodCallRecordingPanel.class),
                createNode("Exceptional Methods", ExceptionalMethods.class),
                createNode("Split Methods", SplitMethods.class));
        addGroup(CALL_TREE_FILTERS, filtersLargeIcon,
                createNode("Define Filters", DefineFiltersPanel.class),
                createNode("Ignored methods", IgnoredMethodsPanel.class));
        addGroup(TRIGGER_SETTINGS, triggersLargeIcon,
                createNode("Triggers", TriggersPanel.class),
                createNode("Output", TriggerOutputPanel.class));
        // Adds one group per ProbeCategory in enum order, each holding a built-in probes page
        // bound to that category.
        for (ProbeCategory category : ProbeCategory.values())
        {
            addGroup(StringUtils.capitalizeWords(category.getSettingsTitle()), ProbeIcons.getIcon(category), createProbeNodes(category));
        }
        addGroup(ADVANCED_SETTINGS, profilingLargeIcon,
                createNode("CPU Profiling", CpuProfilingPanel.class),
                createNode("Probes & JEE", ProbesJeePanel.class),
                createNode("Memory Profiling", MemoryProfilingPanel.class),
                createNode("Thread Profiling", ThreadProfilingPanel.class),
                createNode("Miscellaneous", MiscellaneousPanel.class));
    }

    private SettingsNode[] createProbeNodes(ProbeCategory category)
    {
        List<SettingsNode> childNodes = new ArrayList<>();
        childNodes.add(createNode("Built-In Probes", BuiltInProbesPanel.class, category));
        // Only categories whose isProbes is true also get script and custom probe pages; the
        // others get just the built-in page.
        if (category.isProbes())
        {
            childNodes.add(createNode("Script Probes", ScriptProbesPanel.class));
            childNodes.add(createNode("Custom Probes", CustomProbesPanel.class));
        }
        return childNodes.toArray(new SettingsNode[0]);
    }

    private void addGroup(String name, Icon icon, TreeItem... children)
    {
        tree.addGroup(new GroupItem(name, icon, children));
    }

    // The page is created lazily through the constructor taking the context followed by the extra arguments
    private SettingsNode createNode(String name, Class<? extends SettingsPanel> clazz, Object... constructorArgs)
    {
        // getConstructor matches declared parameter types exactly. Each page class therefore needs
        // a public constructor whose first parameter is SettingsContext and whose remaining
        // parameters are the runtime classes of the given arguments, for example the class of the
        // category object for the built-in probes page.
        Class<?>[] paramClasses = Stream.concat(Stream.of(SettingsContext.class), Arrays.stream(constructorArgs).map(Object::getClass))
                .toArray(Class<?>[]::new);
        // This dialog is passed as the SettingsContext, ahead of the extra arguments.
        Object[] params = Stream.concat(Stream.of(this), Arrays.stream(constructorArgs)).toArray();
        return new SettingsNode(name, clazz, new LazyValue<>(() ->
        {
            try
            {
                Constructor<? extends SettingsPanel> ctor = clazz.getConstructor(paramClasses);
                return ctor.newInstance(params);
            }
            catch (Exception e)
            {
                // A missing or failing constructor surfaces as an unchecked exception when the
                // page is first needed, not while the tree is built.
                throw new RuntimeException(e);
            }
        }));
    }

    protected void addButtons(JPanel buttonsPanel)
    {
        super.addButtons(buttonsPanel);

        if (!isDefaultSettings())
        {
            // The toggle button is added only for a real session, whose settings mode it is bound
            // to. Its two actions call onShow or onHide on every page created so far.
            JButton playPauseButton = new JButton(new ToggleAction(session.getSettingsMode(), new AbstractAction()
            {
                public void actionPerformed(ActionEvent event)
                {
                    visitItems(SettingsPanel::onShow);
                }
            }, new AbstractAction()
            {
                public void actionPerformed(ActionEvent event)
                {
                    visitItems(SettingsPanel::onHide);
                }
            }, null));
            playPauseButton.setMnemonic('G');
            EditorUiUtils.styleButton(playPauseButton);
            buttonsPanel.add(playPauseButton, "tag left, sgy buttons");
        }
        // The copy button is added in both modes; showPending sets its enabled state on each
        // showing.
        buttonsPanel.add(copyButton, "tag left, sgy buttons");
    }

    protected void applySettings()
    {
        // Writes back the name captured in setSessionConf before the base class applies the
        // remaining settings.
        sessionConf.setName(sessionName);
        super.applySettings();
    }

    protected void onOkPressed()
    {
        // Every created page must accept closing first. The first page that refuses is selected by
        // visitItemsUntil, and the dialog stays open.
        if (!visitItemsUntil(SettingsPanel::canClose))
        {
            return;
        }
        if (validateAndApply())
        {
            super.onOkPressed();
        }
    }

    protected boolean validateAndApply()
    {
        // Default settings are accepted without validation and without updating any context.
        if (isDefaultSettings())
        {
            return true;
        }
        // The dialog stays open when the validator reports errors
        if (validator.validate(sessionConf).hasErrors())
        {
            // Restores the captured name, then copies the built-in scripts of the probes page, if
            // that page was created, into the configuration's map by script key, replacing entries
            // with the same key.
            sessionConf.setName(sessionName);
            BuiltInProbesPanel probesEditor = findItem(BuiltInProbesPanel.class);
            if (probesEditor != null)
            {
                for (BuiltinScript script : probesEditor.getProbeSettings().getScripts())
                {
                    sessionConf.getBuiltinScriptMap().put(script.getKey(), script);
                }
            }
            return false;
        }
        // Every open context using this configuration has its settings invalidated. The settings
        // are re-applied to it only when some page marked a change.
        List<FrontendContext> affectedContexts = FrontendApplication.getInstance().getContextsFor(sessionConf);
        if (affectedContexts.size() > 0)
        {
            for (FrontendContext context : affectedContexts)
            {
                context.getSessionState().invalidateSettings();
                if (isSettingsChanged())
                {
                    context.applySessionSettings(this, false);
                }
            }
        }
        return true;
    }

    public void setVisible(boolean b)
    {
        if (b)
        {
            showPending();
        }
        else
        {
            // Because the filter is cleared on hide, it must be set again before each showing.
            activeFilter = null;
        }
        super.setVisible(b);
    }

    public void refreshAfterSave()
    {
        // Refreshes the session list and starts an asynchronous save. ConfigSync runs only when
        // some page marked a change during this showing.
        FrontendApplication.getInstance().updateSessions();
        ConfigManager.getInstance().saveAsync();
        if (isSettingsChanged())
        {
            ConfigSync.synchronize(sessionConf);
        }
    }

    public List<String> getIgnoredClassNames()
    {
        if (!isDefaultSettings())
        {
            // The live list of the Profiled JVM page wins when that page has been created.
            // Otherwise the stored class path entries are returned, which is always the case for
            // default settings.
            ProfiledJvmPanel jdbcViewNode = findItem(ProfiledJvmPanel.class);
            if (jdbcViewNode != null)
            {
                return jdbcViewNode.getClassPathList();
            }
        }
        return sessionConf.getClassPathEntries();
    }

    public void setIgnoredClassNames(List<String> classNames)
    {
        // Without a created Profiled JVM page this does nothing, so the stored configuration is
        // left unchanged.
        if (!isDefaultSettings())
        {
            ProfiledJvmPanel jdbcViewNode = findItem(ProfiledJvmPanel.class);
            if (jdbcViewNode != null)
            {
                jdbcViewNode.setClassPathList(classNames);
            }
        }
    }

    public ItemSource<JdkSource> getDataSource()
    {
        // Uses the Code Editor page as the source when it has been created; otherwise a new
        // ConfigSourceAdapter over this dialog is returned. getCallTreeSource follows the same
        // rule.
        if (!isDefaultSettings())
        {
            CodeEditorPanel codeEditor = findItem(CodeEditorPanel.class);
            if (codeEditor != null)
            {
                return codeEditor;
            }
        }
        return new ConfigSourceAdapter(this);
    }

    public SelectionSource<JdkSelection> getCallTreeSource()
    {
        if (!isDefaultSettings())
        {
            CodeEditorPanel codeEditor = findItem(CodeEditorPanel.class);
            if (codeEditor != null)
            {
                return codeEditor.getSelectionSource();
            }
        }
        return new ConfigSourceAdapter(this);
    }

    public MethodCallRecordingType getRecordingConfig()
    {
        // Reads the recording type from the page when it has been created, else from the
        // configuration. This page is in the tree in both modes, so no mode check is needed.
        MethodCallRecordingPanel methodCallRecordingPanel = findItem(MethodCallRecordingPanel.class);
        if (methodCallRecordingPanel != null)
        {
            return methodCallRecordingPanel.getProbeMode();
        }
        return sessionConf.getProbeMode();
    }

    public void openPage(Class<? extends SettingsPanel> clazz)
    {
        openPageFor(clazz, null, null);
    }

    public void openPageWithCallback(Class<? extends SettingsPanel> clazz, SettingsPanel.PanelActivationListener onActivated2)
    {
        openPageFor(clazz, null, onActivated2);
    }

    public void openPageFor(Class<? extends SettingsPanel> clazz, Object parameter, SettingsPanel.PanelActivationListener onActivated2)
    {
        // Only records the request; nothing is selected until the dialog is next shown through
        // setVisible(true).
        pendingViewClass = clazz;
        pendingParameter = parameter;
        pendingActivation = onActivated2;
        if (clazz != null)
        {
            tree.getTree().clearSelection();
        }
    }

    private void showPending()
    {
        // Resets per-showing state: change tracking starts afresh, saved bounds are restored, and
        // the copy button follows canCopySettings.
        settingsChanged = false;
        setBounds(getSavedBounds());
        copyButton.setEnabled(canCopySettings());

        if (pendingViewClass != null)
        {
            try
            {
                // findNode may throw; the finally block still clears the pending request, so a
                // failing request is not repeated on the next showing.
                ItemNode node = findNode();
                tree.selectNode(node);

                if (pendingActivation != null)
                {
                    // getInstance creates the page if needed. The callback is deferred with
                    // invokeLater so it runs after the current event has been handled.
                    SettingsPanel panel = ((SettingsNode) node.getItem()).getInstance();
                    activateLater(panel, pendingActivation);
                }
            }
            finally
            {
                pendingViewClass = null;
                pendingParameter = null;
                pendingActivation = null;
            }
        }
        else if (tree.getSelectedNode() == null)
        {
            // With no request, the earlier selection is kept across showings; the first page is
            // selected only when nothing is selected.
            tree.selectFirst();
        }
        // Every created page is activated and then deactivated, the same pair SettingsNode
        // registers for new pages. Unmodifiable pages are therefore locked again by
        // SettingsPanel.onDeactivate.
        visitItems(SettingsPanel::onActivate);
        visitItems(SettingsPanel::onDeactivate);
    }

    private void activateLater(SettingsPanel component, SettingsPanel.PanelActivationListener callback)
    {
        EventQueue.invokeLater(() -> callback.activated(component));
    }

    // A parameter is only supported for the built-in probe pages, where it selects the probe category
    private ItemNode findNode()
    {
        // Without a parameter, exactly one node of the class must exist; otherwise a
        // RuntimeException names the class. With a parameter, each candidate's page is created to
        // compare its category. A parameter that is not a ProbeCategory, or any page class other
        // than BuiltInProbesPanel, throws on the first candidate.
        Collection<ItemNode> nodes = tree.findNodes(pendingViewClass);
        if (pendingParameter == null)
        {
            int count = nodes.size();
            if (count > 1)
            {
                throw new RuntimeException("Multiple nodes of class " + pendingViewClass.getName() + " were found");
            }
            if (count == 0)
            {
                throw new RuntimeException("No nodes of class " + pendingViewClass.getName() + " were found");
            }
            return nodes.iterator().next();
        }
        for (ItemNode testNode : nodes)
        {
            if (pendingViewClass == BuiltInProbesPanel.class)
            {
                if (pendingParameter instanceof ProbeCategory)
                {
                    BuiltInProbesPanel probesNode = (BuiltInProbesPanel) ((SettingsNode) testNode.getItem()).getInstance();
                    if (probesNode.getCategory() == pendingParameter)
                    {
                        return testNode;
                    }
                }
                else
                {
                    throw new RuntimeException("View class parameter is not of type " + ProbeCategory.class.getName());
                }
            }
            else
            {
                throw new RuntimeException("Cannot handle view class parameter for property sheet class " + pendingViewClass.getName());
            }
        }
        throw new RuntimeException("No nodes of class " + pendingViewClass.getName() + " with parameter " + pendingParameter + " were found");
    }

    public WindowHost asWindowHost()
    {
        return this;
    }

    public FrontendContext getSession()
    {
        return session;
    }

    public void setSettingsChanged(boolean settingsChanged2)
    {
        settingsChanged = settingsChanged2;
    }

    public <T extends SettingsPanel> T findView(Class<T> clazz)
    {
        // Unchecked cast of whatever the tree returns for the class.
        return (T) tree.getItem(clazz);
    }

    public void selectItem(PropertySheet item)
    {
        tree.selectItem((TreeItem) (SettingsPanel) item);
    }

    public boolean isSettingsChanged()
    {
        return settingsChanged;
    }

    private <T extends SettingsPanel> T findItem(Class<T> clazz)
    {
        // Returns null while the page has not been created, and callers then read the
        // configuration instead. The node's item must be a SettingsNode, or a RuntimeException is
        // thrown.
        TreeItem item = tree.findNode(clazz).getItem();
        if (item instanceof SettingsNode)
        {
            SettingsNode settingsNode = (SettingsNode) item;
            if (settingsNode.isCreated())
            {
                SettingsPanel panel = settingsNode.getInstance();
                return clazz.cast(panel);
            }
            return null;
        }
        throw new RuntimeException("item is of unexpected class " + item.getClass());
    }

    private void visitItems(SettingsVisitor visitor)
    {
        // Group items and pages never opened are skipped, so visiting never forces a page to be
        // created.
        tree.forEachItem(item ->
        {
            if (item instanceof SettingsNode)
            {
                SettingsNode settingsNode = (SettingsNode) item;
                if (settingsNode.isCreated())
                {
                    SettingsPanel panel = settingsNode.getInstance();
                    visitor.visit(panel);
                }
            }
        });
    }

    private boolean visitItemsUntil(SettingsFilter filter)
    {
        // Pages not yet created count as passing. A page returning false is selected in the tree
        // so the user sees which page refused.
        return tree.allItemsMatch(item ->
        {
            if (item instanceof SettingsNode)
            {
                SettingsNode settingsNode = (SettingsNode) item;
                if (settingsNode.isCreated())
                {
                    SettingsPanel panel = settingsNode.getInstance();
                    boolean result = filter.visit(panel);
                    if (!result)
                    {
                        tree.selectItem(settingsNode);
                    }
                    return result;
                }
            }
            return true;
        });
    }

    public boolean isDefaultSettings()
    {
        return session == null;
    }

    private void copySettingsFrom()
    {
        // Created once and reused for later copies, so its checkbox choices are kept between
        // openings.
        if (copyDialog == null)
        {
            copyDialog = new CopySessionSettingsDialog(this);
        }
        copyDialog.setVisible(true);
        // The result is read only after setVisible returns and the user did not cancel. The copy
        // dialog's own OK check already requires a source and at least one category.
        if (!copyDialog.isCanceled())
        {
            SessionConfig source = copyDialog.getSourceConf();
            if (source != null)
            {
                // Overwrites the selected categories in this dialog's configuration, then
                // onActivate runs on each created page.
                source.copyTo(getSessionConf(), copyDialog.getSelectedCategories());
                visitItems(SettingsPanel::onActivate);
                DialogUtil.showMessage(this, "The selected session settings have been copied to this session.",
                        null, 1);
            }
        }
    }

    public void setSessionStatus(RetransformSource sessionStatus2)
    {
        sessionStatus = sessionStatus2;
    }

    public boolean canCopySettings()
    {
        // Returns false when the session status forbids changes, or when the attached session is
        // clustered and this dialog edits that session's own configuration. In default mode
        // getSession is null, so the instanceof test fails and copying is allowed.
        if ((sessionStatus != null) && !sessionStatus.allowsChanges())
        {
            return false;
        }
        FrontendContext session1 = getSession();
        boolean forClusteredSession = (session1 instanceof FrontendContext) && ((FrontendContext) session1).getSessionState().isClustered()
                && ((FrontendContext) session1).getSessionConf() == sessionConf;
        return !forClusteredSession;
    }

    private interface SettingsVisitor
    {
        void visit(SettingsPanel item);
    }

    private interface SettingsFilter
    {
        boolean visit(SettingsPanel item);
    }

    private static class SettingsNode extends LazyItem<SettingsPanel>
    {
        public SettingsNode(String name, Class<? extends SettingsPanel> clazz, LazyValue<? extends SettingsPanel> provider)
        {
            super(name, clazz, provider);
            // onActivate is registered before onDeactivate, matching the pair that showPending
            // calls on pages that already exist.
            provider.addCreationListener(SettingsPanel::onActivate);
            provider.addCreationListener(SettingsPanel::onDeactivate);
        }
    }
}
