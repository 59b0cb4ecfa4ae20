/*
 * Shows JFR event types as a tree of folders, fetched asynchronously from the backend and rebuilt
 * through the current text filter and the hide-empty setting. loadData stores the fetched data on
 * the GUI thread and calls showBrowserData, which rebuilds the tree with buildTree and addNodes
 * and then signals treeUpdated. reload and relevant settings changes rebuild from the stored data
 * without fetching again. Selection changes clear a cached list of selected event types, and
 * editors and showNodes are notified only when the recomputed list differs from the previous one.
 */
package com.zendeno.frontend.views.jfr;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.text.FilterMatchers;
import com.welneria.framework.text.TextFilter;
import com.zendeno.agent.util.common.lang.base.ObjectUtil;
import com.zendeno.model.SettingsEvent;
import com.zendeno.model.settings.EventViewSettings;
import com.zendeno.core.jfr.browser.JfrBrowserData;
import com.zendeno.core.jfr.browser.JfrEventFolder;
import com.zendeno.core.jfr.browser.JfrEventType;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.editors.jfr.BrowserEditor;
import com.zendeno.frontend.editors.jfr.JfrEventEditor;
import com.zendeno.frontend.ui.browser.TreeBrowser;
import com.zendeno.frontend.export.ViewBase;
import com.zendeno.frontend.views.common.tree.SectionTreeView;
import com.zendeno.frontend.views.common.tree.TreeSelectionHandler;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.jfr.browser.JfrEventTreeBrowser;
import com.zendeno.frontend.views.jfr.nodes.JfrEventNode;
import com.zendeno.frontend.views.jfr.nodes.JfrFolderNode;
import com.zendeno.frontend.views.jfr.nodes.JfrNode;
import com.zendeno.frontend.views.jfr.nodes.JfrRootNode;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Iterator;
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

public class JfrEventBrowser extends SectionTreeView {
    /**
     * Holds the last data received from the backend. It stays null until the loadData callback
     * runs, and until then reload does nothing.
     */
    private JfrBrowserData browserData;
    /**
     * Lazy cache for getSelectedEvents; null marks it stale. The selection handler clears it on
     * every selection change.
     */
    private List<JfrEventType> selectedEvents;

    public JfrEventBrowser(JfrSection section, boolean s) {
        super(section, section.getSettings());
        initView(ViewType.JFR_EVENTS, s);
    }

    @Override
    public JfrSection getSection() {
        return (JfrSection) super.getSection();
    }

    public JfrBrowserData getBrowserData() {
        return browserData;
    }

    @Override
    public ViewBase.EditorFactory<? extends BrowserEditor<Frontend>> getEditorFactory() {
        return () -> new JfrEventEditor(this);
    }

    @Override
    public void settingsChanged(SettingsEvent result) {
        // After the base handling, the tree is rebuilt only when the changed settings key equals
        // the event view settings key; changes under any other key cause no rebuild.
        super.settingsChanged(result);
        EventViewSettings calcMethodsFilter = getSelectedEventsFilter();
        if (calcMethodsFilter != null) {
            Object filter = result.getSettingsKey();
            if (filter.equals(calcMethodsFilter.getSettingsKey()))
                reload();
        }
    }

    private EventViewSettings getSelectedEventsFilter() {
        return getSettingsHolder().getEventViewSettings();
    }

    public JfrEventTreeBrowser getTreeView() {
        return getPanel().getEventTreeBrowser();
    }

    @Override
    protected JfrEventsPanel createPanel() {
        return new JfrEventsPanel(this);
    }

    @Override
    protected JfrEventsPanel getPanel() {
        return (JfrEventsPanel) super.getPanel();
    }

    @Override
    protected TreeSelectionHandler createSelectionHandler() {
        return new TreeSelectionHandler(this) {
            protected void selectionChanged() {
                // The old list is kept so the cache can be cleared and recomputed from the current
                // tree selection, and then compared. When the two lists are equal, the base
                // notification and showNodes are both skipped.
                List<JfrEventType> previouslySelectedEvents = JfrEventBrowser.this.selectedEvents;
                // reset cache
                JfrEventBrowser.this.selectedEvents = null;
                if (!ObjectUtil.equal(getSelectedEvents(), previouslySelectedEvents)) {
                    super.selectionChanged();

                    // When nothing is selected, showNodes receives null instead of an empty
                    // selection.
                    TreeBrowser<Frontend> treeBrowser =
                            hasSelectedNodes() ? JfrEventBrowser.this.getPanel().getTreeBrowser() : null;
                    JfrEventBrowser.this.showNodes(treeBrowser != null ? treeBrowser.getSelectedNodes() : null);
                }
            }

            @Override
            protected String getNodeText(DefaultMutableTreeNode node) {
                JfrNode jfrNode = (JfrNode) node;
                return jfrNode.getName();
            }

            @Override
            public boolean isMultiSelection() {
                // Multi-selection is enabled, so getSelectedEvents may merge events from several
                // selected paths.
                return true;
            }
        };
    }

    protected void populateMenu(MenuBuilder builder) {
        super.populateMenu(builder);
        // The context menu gets the frontend's editor actions in the default group, followed by a
        // separator in that same group.
        builder.add(((Frontend) getFrontend()).getEditorActions(), MenuBuilder.DEFAULT_GROUP);
        builder.addSeparator(MenuBuilder.DEFAULT_GROUP);
    }

    public String getTreeKey() {
        return "jfrEventNames";
    }

    @Override
    protected void setupTree() {
        super.setupTree();

        getTree().addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Whenever the tree gains focus, every editor is switched back to GENERAL
                // aggregation.
                setAggregationType(JfrEventEditor.AggregationType.GENERAL);
            }
        });
    }

    @Override
    protected void resetLayout() {
        getPanel().resetSplitPositions();
    }

    @Override
    public void reload() {
        // Rebuilds from the cached data only; no new backend request is made.
        showBrowserData(browserData);
    }

    protected boolean hasSelection() {
        // A null rows array means no selection, just like an empty one.
        int[] rows = getTree().getSelectionRows();
        return rows != null && rows.length > 0;
    }

    protected String getEmptySelectionText() {
        return JfrMessages.getString("choose.event.type.label");
    }

    /**
     * Sends JFR_BROWSER_DATA with no argument. The callback moves to the GUI thread with
     * GuiUtils.invokeLater before writing the field and rebuilding the tree, so both happen there.
     */
    @Override
    protected void loadData() {
        ((Frontend) getFrontend())
                .getConnection()
                .getAsyncCommands()
                .execute(
                        com.zendeno.core.commands.Command.JFR_BROWSER_DATA,
                        null,
                        JfrBrowserData.class,
                        (JfrBrowserData browserData) ->
                                GuiUtils.invokeLater(
                                        () -> {
                                            this.browserData = browserData;
                                            showBrowserData(browserData);
                                        }));
    }

    public TreeNode createEmptyRoot() {
        return new JfrRootNode();
    }

    private void showBrowserData(JfrBrowserData browserData) {
        // Null data leaves the current tree untouched and skips treeUpdated.
        if (browserData != null) {
            updateTree(() -> buildTree(browserData.getRootFolder()));
            treeUpdated();
        }
    }

    private DefaultMutableTreeNode buildTree(JfrEventFolder snapshot) {
        TextFilter rootFilter = getFilter();
        // The filter is inverted only when a filter exists and reports itself as inverted; with no
        // filter, reverse is false.
        boolean reverse = rootFilter != null && rootFilter.isInverted();
        Matcher[] matchers = FilterMatchers.create(getFilterText(), rootFilter);
        JfrRootNode root =
                new JfrRootNode();
        // The recursion starts from a fresh root on every rebuild, so no nodes carry over from the
        // previous tree.
        addNodes(root, snapshot, matchers, reverse, new LinkedHashMap<>());
        // remove empty children
        root.removeEmptyChildren();
        return root;
    }

    /**
     * Works depth-first: subfolders are handled first and appended only if at least one child
     * survived, so a folder whose events were all filtered out is dropped. Then each event type is
     * grouped by its attributes' content types before the visibility check, so hidden events are
     * grouped too.
     */
    private void addNodes(JfrNode parent, JfrEventFolder snapshot, Matcher[] matchers, boolean reverse, Map<ContentType<?>, List<JfrEventType>> collectedEvents) {

        JfrEventFolder childSnapshot;
        for (Iterator it = snapshot.getSubFolders().iterator(); it.hasNext(); ) {
            childSnapshot = (JfrEventFolder) it.next();
            JfrFolderNode childNode = new JfrFolderNode(childSnapshot);
            addNodes(childNode, childSnapshot, matchers, reverse, collectedEvents);
            if (childNode.getChildCount() > 0) {
                parent.add(childNode);
            }
        }

        for (Iterator it = snapshot.getEventTypes().iterator(); it.hasNext(); ) {
            JfrEventType event = (JfrEventType) it.next();
            IType type = event.getType();
            JfrEventNode eventNode = new JfrEventNode(event);
            // group the event types by the content types of their attributes
            type.getAccessorKeys()
                    .keySet()
                    .stream()
                    .map(IAccessorKey::getContentType)
                    .forEach(
                            contentType ->
                                    collectedEvents
                                            .computeIfAbsent(contentType, (unused) -> new ArrayList<>())
                                            .add(event));
            // With hide-empty enabled, an event type with a count of zero is skipped before the
            // filter is applied.
            if (!isShown(event)) continue;
            if (matchesFilter(eventNode, matchers, reverse)) {
                parent.add(eventNode);
            }
        }
    }

    private boolean isShown(JfrEventType event) {
        if (getSelectedEventsFilter().isHideEmptyEventTypes() && event.getCount() == 0) {
            return false;
        }
        return true;
    }

    /**
     * With no matchers, every node passes. A name match returns !reverse and a non-match returns
     * reverse; for example, under an inverted filter a matching name gives false and the node is
     * left out.
     */
    private boolean matchesFilter(JfrNode eventNode, Matcher[] matchers, boolean reverse) {
        if (matchers == null) {
            return true;
        }
        if (FilterMatchers.matches(eventNode.getName(), matchers)) {
            return !reverse;
        }
        return reverse;
    }

    /**
     * Each selected node appends its events to one shared list through collectEvents. A missing
     * tree or an empty selection still caches an empty, non-null list, so the lookup is not
     * repeated until the handler clears the cache. Every selected path must end in a JfrNode,
     * since it is cast to one.
     */
    public List<JfrEventType> getSelectedEvents() {
        if (selectedEvents == null) {
            ArrayList<JfrEventType> newSelection = new ArrayList<>();
            JTree tree = getTree();
            if (tree != null) {
                TreePath[] treeSelection = tree.getSelectionPaths();
                if (treeSelection != null) {
                    for (TreePath treePath : treeSelection) {
                        JfrNode eventNode = (JfrNode) treePath.getLastPathComponent();
                        eventNode.collectEvents(newSelection);
                    }
                }
            }
            selectedEvents = newSelection;
        }
        return selectedEvents;
    }

    public void setAggregationType(JfrEventEditor.AggregationType aggregationType) {
        // Every editor of this view is cast to JfrEventEditor and receives the same aggregation
        // type.
        forEachEditor((browserEditor) -> ((JfrEventEditor) browserEditor).setAggregationType(aggregationType));
    }
}
