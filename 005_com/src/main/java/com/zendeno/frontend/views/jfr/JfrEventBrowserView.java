/*
 * Tree page listing JFR event types grouped by category; the selected types drive an event browser
 * in the detail panel. On activation it requests browser data from the server asynchronously,
 * stores it on the event thread and rebuilds the tree from its model root. The rebuild applies the
 * text filter and the hide-empty setting. Selection changes reload the detail panel's events. The
 * entries under the selection are cached in selectedEvents and the cache is dropped on every tree
 * reload. Settings changes whose name matches the events settings identifier rebuild the tree from
 * the stored data.
 */
package com.zendeno.frontend.views.jfr;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.listener.FilterOptions;
import com.welneria.framework.listener.FilterPatterns;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.field.accessor.ModelNode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.views.jfr.tree.BrowserNode;
import com.zendeno.frontend.views.jfr.tree.EventNode;
import com.zendeno.frontend.views.jfr.tree.GroupNode;
import com.zendeno.frontend.views.jfr.tree.RootNode;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.settings3.JfrEventsSettingsDialog;
import com.zendeno.frontend.settings3.ViewSettingsDialog;
import com.zendeno.frontend.treeview.DetailLifecycle;
import com.zendeno.frontend.treeview.TreePage;
import com.zendeno.frontend.treeview.TreePanel;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.JfrEventsSettings;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IType;
import org.openjdk.jmc.common.unit.ContentType;

public class JfrEventBrowserView extends TreePage {
    /**
     * Last data received from the server; null until the callback in onActivated has run, and
     * reload does nothing while it is null.
     */
    private JfrEventReader browserData;
    /**
     * Lazily filled by getSelectedAccessors and reset to null on each tree reload.
     */
    private List<EventEntry> selectedEvents;

    public JfrEventBrowserView(JfrSection section) {
        super(section, section.getPolicy());
        setPolicy(ViewType.JFR_EVENTS);
    }

    public JfrSection getSection() {
        return (JfrSection)super.getParentGroup();
    }

    public JfrEventReader getBrowserData() {
        return browserData;
    }

    @Override
    public ViewPanel.ViewDataSource<? extends ViewSettingsDialog<FrontendContext>> createDataSource() {
        return () -> new JfrEventsSettingsDialog(this);
    }

    @Override
    public void onChanged(SettingsChangeEvent event) {
        super.onChanged(event);
        JfrEventsSettings settings = getSettings();
        // Only changes to the events settings rebuild the tree; other setting names are handled by
        // the superclass alone.
        if (settings != null && event.getName().equals(settings.getIdentifier()))
        {
            reload();
        }
    }

    private JfrEventsSettings getSettings() {
        return getEventBus().getEventsSettings();
    }

    public EventsView getEventPanel()
    {
        return getPanel().getTreePanel();
    }

    protected JfrBrowserPanel createTreePanel()
    {
        return new JfrBrowserPanel(this);
    }

    protected JfrBrowserPanel getPanel()
    {
        return (JfrBrowserPanel)super.getDetail();
    }

    @Override
    protected TreePanel createTree() {
        return new TreePanel(this) {
            @Override
            protected void onReloaded() {
                // the detail is only refreshed when the selected event types have changed
                List<EventEntry> previous = selectedEvents;
                // Clearing the cache makes getSelectedAccessors recompute from the current
                // selection for the comparison. Example: if the same two event types stay selected
                // after a filter change, the contents are equal, so neither the detail refresh nor
                // applyMode runs.
                selectedEvents = null;
                if (!com.zendeno.agent.util.data.collect.lists.Lists.equalContents(getSelectedAccessors(), previous)) {
                    super.onReloaded();
                    // When no detail is shown, applyMode receives a null menu builder.
                    BasePanel<FrontendContext> browser = showsDetail() ? getPanel().getBrowser() : null;
                    applyMode(browser != null ? browser.getMenuBuilder() : null);
                }
            }

            @Override
            protected String getNodeLabel(DefaultMutableTreeNode node) {
                return ((BrowserNode)node).getLabel();
            }

            @Override
            public boolean allowsMultiSelect() {
                return true;
            }
        };
    }

    @Override
    protected void configureTree(MenuBuilder list) {
        super.configureTree(list);
        list.addAction(getContext().getFilterAction(), MenuBuilder.PRIORITY_HIGH);
        list.addSpacer(MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    public String getRootLabel() {
        return "jfrEventNames";
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        getJTree().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Focusing the tree switches the settings dialog to the general tab.
                showEventTab(JfrEventsSettingsDialog.EventTab.GENERAL);
            }
        });
    }

    @Override
    protected void onSelected() {
        getPanel().reloadEvents();
    }

    @Override
    public void reload()
    {
        // Rebuilds from the stored data instead of requesting it from the server again.
        setBrowserData(browserData);
    }

    @Override
    protected boolean hasDetail()
    {
        // getSelectionRows can return null when nothing is selected, so both null and empty mean
        // no detail.
        int[] selectionRows = getJTree().getSelectionRows();
        return selectionRows != null && selectionRows.length > 0;
    }

    @Override
    protected String getTreeTitle() {
        return JfrMessages.getString("choose.event.type.label");
    }

    @Override
    protected void onActivated()
    {
        // The JFR_BROWSER_DATA command runs asynchronously; its callback is moved to the event
        // thread with runLater before the field and the tree are touched.
        getContext().getServer().getExecutor().
                execute(CommandType.JFR_BROWSER_DATA, null, JfrEventReader.class,
                        browserData -> SwingUtils.runLater(() -> {
                            this.browserData = browserData;
                            setBrowserData(browserData);
                        }));
    }

    @Override
    public TreeNode createRoot()
    {
        return new RootNode();
    }

    private void setBrowserData(JfrEventReader br) {
        if (br != null) {
            // rebuildTree receives a supplier of the new root, and reselect is called only after
            // the rebuild.
            rebuildTree(() -> buildRoot(br.getStackRoot()));
            reselect();
        }
    }

    private DefaultMutableTreeNode buildRoot(ModelNode root) {
        FilterOptions filterOptions = getFilterOptions();
        // Filter options may be null, in which case the filter works in include mode.
        boolean exclude = filterOptions != null && filterOptions.isExclude();
        Matcher[] matchers = FilterPatterns.compileMatchers(getFilterText(),filterOptions);
        RootNode rootNode = new RootNode();
        Map<ContentType<?>, List<EventEntry>> containers = new LinkedHashMap<>();
        populateTree(rootNode, root, matchers, exclude, containers);
        // finish is called once, after every child has been added.
        rootNode.finish();
        return rootNode;
    }

    /**
     * Recurses depth-first: a group node is added only if at least one descendant survived
     * filtering, so categories left empty disappear. Event entries are then filtered one by one.
     * Example: a category whose only event has total 0 produces no node when hide-empty is on.
     */
    private void populateTree(BrowserNode parent, ModelNode browserNode, Matcher[] matchers, boolean exclude, Map<ContentType<?>, List<EventEntry>> containers) {
        for (ModelNode child : browserNode.getChildren()) {
            BrowserNode node = new GroupNode(child);
            populateTree(node, child, matchers, exclude, containers);
            if (node.getChildCount() > 0) {
                parent.add(node);
            }
        }

        for (EventEntry eventInfo : browserNode.getEntries()) {
            IType type = eventInfo.getType();
            BrowserNode node = new EventNode(eventInfo);
            // Each event's accessor content types are recorded in containers whether or not the
            // event ends up visible.
            type.getAccessorKeys().keySet()
                    .stream()
                    .map(IAccessorKey::getContentType)
                    .forEach((contentType) -> containers.computeIfAbsent(contentType, (ct) -> new ArrayList<>()).add(eventInfo));
            // An event is shown only when it passes both the hide-empty check and the text filter.
            if (isVisible(eventInfo) && matchesFilter(node, matchers, exclude)) {
                parent.add(node);
            }
        }
    }

    private boolean isVisible(EventEntry event) {
        // With the hide-empty setting on, an event whose total is 0 is hidden; otherwise every
        // event is visible.
        if (getSettings().isHideEmptyCategories()) {
            if (event.getTotal() == 0) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesFilter(BrowserNode node, Matcher[] matchers, boolean exclude) {
        // Null matchers means every node passes. Otherwise a label match keeps the node in include
        // mode and drops it in exclude mode, and a non-match does the reverse.
        if (matchers == null) {
            return true;
        }
        else if (FilterPatterns.matchesAny(node.getLabel(), matchers)) {
            return !exclude;
        } else {
            return exclude;
        }
    }

    /**
     * Each selected node adds its events through collectEvents. If the tree is null or nothing is
     * selected, an empty list is cached. The cached list is returned until the next reload clears
     * it.
     */
    public java.util.List<EventEntry> getSelectedAccessors() {
        if (selectedEvents == null) {
            List<EventEntry> events = new ArrayList<>();
            JTree tree = getJTree();
            if (tree != null) {
                TreePath[] paths = tree.getSelectionPaths();
                if (paths != null) {
                    for (TreePath path : paths) {
                        ((BrowserNode)path.getLastPathComponent()).collectEvents(events);
                    }
                }
            }
            selectedEvents = events;
        }
        return selectedEvents;
    }

    public void showEventTab(JfrEventsSettingsDialog.EventTab tab) {
        // The cast relies on createDataSource supplying a JfrEventsSettingsDialog.
        withSettingsDialog((dialog) -> ((JfrEventsSettingsDialog)dialog).showTab(tab));
    }

    @Override
    protected DetailLifecycle getDetail()
    {
        // The detail host created by createDetailHost is a JfrBrowserPanel, which getPanel casts
        // back.
        return getPanel();
    }

    @Override
    protected DetailLifecycle createDetailHost()
    {
        return createTreePanel();
    }

    @Override
    public FilterSectionPanel getParentGroup()
    {
        return getSection();
    }
}
