/*
 * Presents a heap walker view of the references around a selected heap object. One combo switches
 * between a reference graph, shown as one GraphPanel card per node, and two alternative
 * ReferenceView modes. When a graph is not cached, showNode starts a worker thread. That thread
 * sends requests and blocks on one of three lock objects until responseReceived delivers the
 * matching ContextCommand, SnapshotCommand or StatusCommand replies, then shows the finished panel
 * on the event thread. Built panels are cached per Node and evicted oldest first, and the toolbar
 * actions are rebound to whichever panel is current.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ButtonUtils;
import com.app.ui.ContextMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.app.ui.MenuButton;
import com.app.ui.ShortcutMenu;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.AllocationTree;
import com.zendeno.core.comm.messages.ContextCommand;
import com.zendeno.core.comm.messages.PingCommand;
import com.zendeno.core.comm.messages.SnapshotCommand;
import com.zendeno.core.comm.messages.StatusCommand;
import com.zendeno.core.comm.messages.StatusMessage;
import com.zendeno.core.comm.requests.DataSetRequest;
import com.zendeno.core.model.ClassNode;
import com.zendeno.core.model.CounterRecord;
import com.zendeno.core.model.DepthRecord;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.GcReference;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.Node;
import com.zendeno.core.model.InterfaceReference;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.view.HeapWalkerView;
import com.zendeno.frontend.actions.CursorWaitAction;
import com.zendeno.frontend.actions.FitContentAction;
import com.zendeno.frontend.actions.LayoutAction;
import com.zendeno.frontend.actions.ZoomActualSizeAction;
import com.zendeno.frontend.actions.ZoomInOutAction;
import com.zendeno.frontend.ui.common.toolbar.ToolbarPanel;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.panel.CollectionMemberRow;
import com.zendeno.frontend.ui.views.heapwalker.HeapViewBase;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.ui.views.heapwalker.classes.toolbar.CountsAction;
import com.zendeno.frontend.ui.views.heapwalker.classes.toolbar.FilterAction;
import com.zendeno.frontend.ui.views.heapwalker.classes.toolbar.HighlightAction;
import com.zendeno.frontend.ui.views.heapwalker.classes.toolbar.SizesAction;
import com.zendeno.frontend.ui.views.heapwalker.classes.toolbar.ValueAction;
import com.zendeno.frontend.ui.views.heapwalker.classes.views.GraphView;
import com.zendeno.frontend.ui.views.heapwalker.classes.views.ListView;
import com.zendeno.frontend.ui.views.heapwalker.classes.views.ReferenceView;
import com.zendeno.frontend.ui.views.heapwalker.pages.HeapView;
import com.zendeno.frontend.state.RangeState;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.sf.retrotranslator.runtime.java.lang._Integer;

/**
 * Panel for the references view, which also acts as the response handler for the three reply types
 * it registers in bindDefaultAction and as the target of the layout actions.
 */
public class ReferencesView extends SortableViewPanel implements ResponseListener, ActionListener, LayoutAction.LayoutListener {

    public static final String VIEW_NAME = "references";
    private static final String HELP_KEY_GRAPH = "zendeno.views.heapwalker.references.graph";

    /**
     * Icon returned by getIcon for this view.
     */
    private static final Icon HEAP_ICON = FrontendUtil.loadImage("heap_references_48.png");
    /**
     * Shared icon for the layout menu and the layout toolbar button; public so other classes can
     * reuse it.
     */
    public static final Icon LAYOUT_ICON = FrontendUtil.loadImage("layouter_16.png");

    /**
     * Card name under which the content panel is registered in cardPanel, used when a non-graph
     * mode is shown.
     */
    private static final String MONITOR_CARD = "monitorViewPanel";
    /**
     * Card shown after initCards, before any graph panel has been added.
     */
    private static final String EMPTY_CARD = "empty";
    
    /**
     * The ReferenceView that non-graph modes delegate to; starts as graphView and is switched in
     * onModeChanged.
     */
    private ReferenceView currentView;
    private GraphView graphView;
    private ListView listView;
    /**
     * Set while combo indices are changed programmatically, so the resulting action events do not
     * trigger onShown.
     */
    private boolean updatingModes;
    private JComboBox viewModeCombo;
    private JComboBox countModeCombo;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    /**
     * Panel for the currently selected node; the zoom, layout and display actions are bound to it
     * by refreshGraphState.
     */
    private GraphPanel graphPanel;

    /**
     * Node whose panel is current; it is put into graphCache before the next node replaces it.
     */
    private Node selectedNode;
    /**
     * Maps the request id of each outstanding object request to the reference it belongs to;
     * filled in collectPendingItems and drained in responseReceived, both under itemsLock.
     */
    private Map<Integer, GcReference> pendingItems = new HashMap<Integer, GcReference>();
    /**
     * Root node for the outstanding collection request; non-null only between
     * requestCollectionSync and the matching SnapshotCommand.
     */
    private Node pendingCollectionRoot;
    /**
     * Root node for the outstanding filtered object request; non-null only between
     * requestCollectionAsync and the matching StatusCommand.
     */
    private Node pendingSelectionRoot;

    /**
     * Each lock pairs a blocking request with its reply: a waiter holds the lock while sending, so
     * the reply handler cannot notify before the waiter is already waiting.
     */
    private final Object collectionLock = new Object();
    private final Object itemsLock = new Object();
    private final Object selectionLock = new Object();
    private HighlightAction highlightAction;
    private CountsAction countsAction;
    private SizesAction sizesAction;
    private ValueAction percentAction;
    private UseSelectedObjectsAction useSelectedObjectsAction;
    private UseSelectedCollectionAction useSelectedCollectionAction;
    private FilterAction filterAction;
    private LayoutAction layoutAction1;
    private LayoutAction layoutAction4;
    private LayoutAction layoutAction3;
    private LayoutAction layoutAction2;
    private HighlightPathAction highlightPathAction;
    private HeapViewBase.SelectionAction graphAction;
    private ReferenceFilterAction referenceFilterAction;
    private DataSetAction dataSetAction;
    private SourceAction sourceAction;
    private BytecodeAction bytecodeAction;
    private ZoomInOutAction zoomInAction;
    private ZoomInOutAction zoomOutAction;
    private FitContentAction fitContentAction;
    private ZoomActualSizeAction zoomActualAction;
    private MenuButton layoutButton;
    
    /**
     * Distinct nodes in the order their panels were cached, oldest first; kept in step with
     * graphCache for eviction.
     */
    private List<Node> nodeHistory = new ArrayList<Node>();
    /**
     * Built graph panels keyed by node, so returning to a node shows its panel without new
     * requests.
     */
    private Map<Node, GraphPanel> graphCache = new HashMap<Node, GraphPanel>();
    /**
     * Path-to-root options dialog, created lazily by prepareTimeout and read by the timeout
     * getters.
     */
    private PathToRootOptionsPanel timeoutHandler;

    /**
     * Largest number of cached panels; adding the 101st distinct node evicts the oldest one.
     */
    private static final int MAX_HISTORY = 100;
    /**
     * When set, showNode rebuilds the panel even if one is cached; it is reset by that rebuild.
     */
    private boolean skipUpdate = false;
    private ButtonGroup layoutGroup;
    private JPanel emptyPanel;
    /**
     * Components hidden together by setToolbarVisible in the non-graph modes.
     */
    private List<Component> toolbarComponents;
    private JMenuItem selectedObjectsItem;
    private JMenuItem collectionItemsItem;
    private JMenuItem referencedObjectsItem;
    private JMenuItem referenceHoldersItem;
    /**
     * Current path highlighting flag, seeded from the view settings and changed through
     * setHighlighted.
     */
    private boolean highlightPath = false;
    private ContextMenu popupMenu;
    private ToolbarPanel toolbarPanel;

    public ReferencesView(ViewContainerPanel viewContainer) {
        super(viewContainer);
        // Takes the page state straight away so the view starts in step with the page.
        setState(getPage().getState());
    }

    /**
     * The view mode combo always rebuilds the mode; the count mode combo reloads data only when
     * the user changed it, not during a programmatic update.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();

        if (source == viewModeCombo) {
            onModeChanged();

        } else if (source == countModeCombo && !updatingModes) {
            onShown();
        }
    }

    /**
     * Drops all outstanding request ids, so later ContextCommand replies with those ids no longer
     * add items to a panel.
     */
    public void clearPending() {
        pendingItems.clear();
    }

    /**
     * Creates both alternative views and starts in the graph view; createView delegates here.
     */
    protected ReferenceView createCurrentView() {
        HeapWalkerView view = (HeapWalkerView) getPage().getController().getView();
        graphView = new GraphView(this, view);
        listView = new ListView(this, view);
        currentView = graphView;
        return currentView;
    }

    protected boolean acceptsSelection(Object[] data) {
        // The data are taken as DepthRecord entries, and the page's heap view is applied as the
        // new state after the selection.
        boolean sel = currentView.selectObjects((DepthRecord[]) data);
        setState(getPage().getHeapView());
        return sel;
    }

    /**
     * Called with replies from the session; each branch completes one kind of pending request and
     * wakes the thread waiting on its lock.
     */
    public void responseReceived(ResponseEvent event) {
        if (event.getResponse().getClass() == ContextCommand.class) {
            synchronized (itemsLock) {
                // The reply is matched by its response id; a reply whose id is no longer pending
                // is not added but still counts toward the empty check below.
                GcReference item = pendingItems.remove(_Integer.valueOf(event.getResponseId()));
                Node node = ((ContextCommand) event.getResponse()).getNode();
                if (item != null) {
                    graphPanel.addItem(item, node);
                }
                
                // Waiters are woken only once the last outstanding request is answered, so
                // collectPendingItems returns with the panel holding every resolved reference.
                if (pendingItems.size() == 0) {
                    itemsLock.notifyAll();
                }
            }
        } else if (event.getResponse().getClass() == SnapshotCommand.class && pendingCollectionRoot != null) {
            synchronized (collectionLock) {
                for (GcReference item : ((SnapshotCommand) event.getResponse()).getReferences()) {
                    graphPanel.addItem(item, pendingCollectionRoot);
                }
                
                // Clearing the root before notifying makes later snapshots that arrive with no
                // pending request get ignored.
                pendingCollectionRoot = null;
                collectionLock.notifyAll();
            }
        } else if (event.getResponse().getClass() == StatusCommand.class && pendingSelectionRoot != null) {
            final StatusCommand statusCommand = (StatusCommand) event.getResponse();
            // On a timeout the message is shown on the event thread and this thread blocks until
            // that call returns; the partial roots are still added afterward.
            if (statusCommand.isTimedOut()) {
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            FrontendUtil.showMessage(getPage().getController().getMainFrame(),
                                    "A timeout has occurred.\n\nOnly " + statusCommand.getPercentDone()
                                            + "% of all garbage collector roots were processed.\n\n"
                                            + "You can increase the timeout in the view settings dialog of the heap walker.", 2);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            
            synchronized (selectionLock) {
                // The GC roots tree is added below the pending root before the waiter is released,
                // so the waiter sees the complete tree.
                showTreeNodes(statusCommand.getGcRoots(), pendingSelectionRoot);
                pendingSelectionRoot = null;
                selectionLock.notifyAll();
            }
        }
    }

    /**
     * Adds each child's reference under the given parent, and descends into a child only when its
     * reference has no object id; that child then becomes the parent of its own children via
     * item.getReference().
     */
    private void showTreeNodes(TreeNode2 node, Node parent) {
        Iterator children = node.getChildren();

        while (children.hasNext()) {
            TreeNode2 child = (TreeNode2) children.next();
            GcReference item = (GcReference) child.getContent();
            graphPanel.addItem(item, parent);
            if (!item.hasObjectId()) {
                showTreeNodes(child, item.getReference());
            }
        }
    }

    public HighlightAction getHighlightToggle() {
        return highlightAction;
    }

    public CountsAction getCountsAction() {
        return countsAction;
    }

    public SizesAction getSizesAction() {
        return sizesAction;
    }

    public ValueAction getPercentAction() {
        return percentAction;
    }

    public ZoomInOutAction getZoomInAction() {
        return zoomInAction;
    }

    public ZoomInOutAction getZoomOutAction() {
        return zoomOutAction;
    }

    public FitContentAction getFitContentAction() {
        return fitContentAction;
    }

    public ZoomActualSizeAction getZoomActualAction() {
        return zoomActualAction;
    }

    public FilterAction getFilterAction() {
        return filterAction;
    }

    public LayoutAction getLayoutAction1() {
        return layoutAction1;
    }

    public LayoutAction getLayoutAction4() {
        return layoutAction4;
    }

    public LayoutAction getLayoutAction3() {
        return layoutAction3;
    }

    public LayoutAction getLayoutAction2() {
        return layoutAction2;
    }

    /**
     * Creates every action before createComponents runs, since the toolbar, menus and popup are
     * built from these instances.
     */
    protected void preInit() {
        super.preInit();
        countsAction = new CountsAction();
        sizesAction = new SizesAction();
        percentAction = new ValueAction();
        highlightPathAction = new HighlightPathAction();

        useSelectedObjectsAction = new UseSelectedObjectsAction();
        // Both use-selected actions start disabled; setEnabledState later turns on the objects
        // action.
        useSelectedObjectsAction.setEnabled(false);

        useSelectedCollectionAction = new UseSelectedCollectionAction();
        useSelectedCollectionAction.setEnabled(false);

        graphAction = new GraphAction();
        referenceFilterAction = new ReferenceFilterAction();
        dataSetAction = new DataSetAction();

        sourceAction = new SourceAction();
        bytecodeAction = new BytecodeAction();
        highlightAction = new HighlightAction(this);
        filterAction = new FilterAction(this);

        // Layout actions are numbered 1 to 4, and the menu below lists them in the order 1, 4, 2,
        // 3.
        layoutAction1 = new LayoutAction(this, 1);
        layoutAction4 = new LayoutAction(this, 4);

        layoutAction2 = new LayoutAction(this, 2);
        layoutAction3 = new LayoutAction(this, 3);

        // The two factors are reciprocals, 4/3 times 3/4 is 1, so one zoom in followed by one zoom
        // out returns to the same scale.
        zoomInAction = new ZoomInOutAction(1.3333333333333333);
        zoomOutAction = new ZoomInOutAction(0.75);

        fitContentAction = new FitContentAction();
        zoomActualAction = new ZoomActualSizeAction();

        // The radio group makes the four layout items mutually exclusive, and selectLayoutItem
        // marks the active layout through it.
        layoutGroup = new ButtonGroup();

        JMenu subMenu = new JMenu();
        layoutGroup.add(subMenu.add(new JRadioButtonMenuItem(layoutAction1)));
        layoutGroup.add(subMenu.add(new JRadioButtonMenuItem(layoutAction4)));
        layoutGroup.add(subMenu.add(new JRadioButtonMenuItem(layoutAction2)));
        layoutGroup.add(subMenu.add(new JRadioButtonMenuItem(layoutAction3)));

        // The layout menu button wraps the same radio items, so it and the Layout menu below show
        // the same selection.
        layoutButton = new MenuButton(subMenu, 0);
        layoutButton.setEnabled(true);
        // Layout 1 is selected by default until a panel with another layout becomes current.
        selectLayoutItem(layoutAction1);
    }

    protected void createComponents() {
        super.createComponents();
        toolbarComponents = new ArrayList<Component>();

        // Index 0 is the graph mode, and indices 1 and 2 switch to the alternative views in
        // onModeChanged; code elsewhere relies on these positions.
        viewModeCombo = new JComboBox(new String[]{"Reference graph ", "Cumulated incoming references ",
            "Cumulated outgoing references "});

        // Index 0 makes isGraphMode return true.
        countModeCombo = new JComboBox(new String[]{"Show counts and sizes of reference holders ",
            "Show counts and sizes of referenced objects "});

        // This toolbar panel is returned by createTableFilter in graph mode.
        toolbarPanel = new ToolbarPanel();

        toolbarPanel.addAction(countsAction, ToolbarPanel.GROUP);
        toolbarPanel.addAction(sizesAction, ToolbarPanel.GROUP);
        toolbarPanel.addAction(percentAction, ToolbarPanel.GROUP);
        toolbarPanel.addSeparator(ToolbarPanel.GROUP);

        toolbarPanel.addAction(highlightPathAction, ToolbarPanel.GROUP);
        toolbarPanel.addSeparator(ToolbarPanel.GROUP);
        toolbarPanel.addAction(sourceAction, ToolbarPanel.GROUP);
        toolbarPanel.addAction(bytecodeAction, ToolbarPanel.GROUP);
        toolbarPanel.addSeparator(ToolbarPanel.GROUP);

        final JMenu zoomMenu = new ShortcutMenu("Zoom");
        zoomMenu.setIcon(FrontendUtil.spacerIcon);
        zoomMenu.add(zoomInAction);
        zoomMenu.add(zoomOutAction);
        zoomMenu.add(zoomActualAction);
        zoomMenu.add(fitContentAction);
        toolbarPanel.addComponent(zoomMenu, ToolbarPanel.GROUP);

        final JMenu layoutMenu = new ShortcutMenu("Layout");
        layoutMenu.setIcon(LAYOUT_ICON);

        // Each menu item gets the model of the matching radio item in layoutGroup, so a selection
        // in either place shows in both.
        for (Enumeration i = layoutGroup.getElements(); i.hasMoreElements();) {
            final JRadioButtonMenuItem source = (JRadioButtonMenuItem) i.nextElement();
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(source.getAction());

            menuItem.setModel(source.getModel());
            layoutMenu.add(menuItem);
        }

        toolbarPanel.addComponent(layoutMenu, ToolbarPanel.GROUP);
        toolbarPanel.addSeparator(ToolbarPanel.GROUP);

        // The check item shares the highlight action's model, so its check state follows the
        // setting changed elsewhere.
        final JCheckBoxMenuItem highlightItem = new JCheckBoxMenuItem(highlightAction);
        highlightItem.setModel(highlightAction.getModel());
        toolbarPanel.addComponent(highlightItem, ToolbarPanel.GROUP);

        toolbarPanel.addSeparator(ToolbarPanel.GROUP);
        toolbarPanel.addAction(filterAction, ToolbarPanel.GROUP);
        toolbarPanel.addSeparator(ToolbarPanel.GROUP);
    }

    protected void buildLayout() {
        super.buildLayout();
        // The count mode combo is shown only in mode 1, and the view starts in graph mode, so its
        // container starts hidden.
        countModeCombo.getParent().setVisible(false);
    }

    /**
     * Activating the view resets it to graph mode with an empty cache and history, and reloads the
     * highlight setting and both alternative views.
     */
    public void setViewActive(boolean active) {
        super.setViewActive(active);

        if (active) {
            // The mode change is made while updatingModes is set, so onModeChanged does not also
            // call onShown.
            updatingModes = true;
            viewModeCombo.setSelectedIndex(0);
            updatingModes = false;

            nodeHistory = new ArrayList<Node>();
            graphCache = new HashMap<Node, GraphPanel>();
            // Removing all cards drops every cached graph panel from the card panel; initCards
            // then restores the content and empty cards.
            cardPanel.removeAll();
            initCards();
            highlightPath = isHighlightEnabled();
            highlightAction.getModel().setSelected(highlightPath);
            graphView.reset();
            listView.reset();
        }
    }

    /**
     * Reapplies the view settings: the highlight flag, which rebuilds panels if it changed, and
     * the settings of both alternative views.
     */
    public void onObjectSetEvent(NamedEvent event) {
        setHighlighted(isHighlightEnabled());
        highlightAction.getModel().setSelected(highlightPath);
        graphView.applySettings();
        listView.applySettings();
    }

    private boolean isHighlightEnabled() {
        return getPage().getController().getWindow().getSettings().getViewSettings().getHighlightSetting().isEnabled();
    }

    /**
     * The empty card is shown until a node panel is added; graph panels are added under the hash
     * code of their node as card name.
     */
    private void initCards() {
        cardPanel.add(getContentPanel(), MONITOR_CARD);

        cardPanel.add(emptyPanel, EMPTY_CARD);
        cardLayout.show(cardPanel, EMPTY_CARD);
    }

    public ViewState createViewState() {
        return new RangeState();
    }

    /**
     * Saves the view mode index as the start index and the count mode index as the end index of
     * the range state, for onSelectionChanged to restore.
     */
    public void onSelectionBound(ViewState state) {
        super.onSelectionBound(state);
        RangeState rangeState = (RangeState) state;

        rangeState.setStartIndex(viewModeCombo.getSelectedIndex());
        rangeState.setEndIndex(countModeCombo.getSelectedIndex());
    }

    /**
     * Restores a saved state and then shows the selection; a null state skips the restore but
     * still reloads.
     */
    public void onSelectionChanged(ViewState state) {
        if (state != null) {
            RangeState rangeState = (RangeState) state;
            int selection = rangeState.getSelectedIndex();

            // A saved sort index past the node table's count falls back to 0, for example index 5
            // with 3 entries becomes 0.
            if (selection >= getPage().getController().getNodeTable().getCount()) {
                selection = 0;
            }

            setSortOrder(selection);

            // Both combos are restored with updatingModes set, so only the single onShown call
            // below reloads the data.
            updatingModes = true;
            viewModeCombo.setSelectedIndex(rangeState.getStartIndex());
            countModeCombo.setSelectedIndex(rangeState.getEndIndex());
            updatingModes = false;
        }
        onShown();
        super.onSelectionChanged(state);
    }

    /**
     * Builds the context menu items once; updatePopupItems picks which of them appear for the
     * current mode.
     */
    protected JPopupMenu createPopupMenu() {
        selectedObjectsItem = new JMenuItem(useSelectedObjectsAction);
        selectedObjectsItem.setText("Selected Objects");
        selectedObjectsItem.setIcon(null);

        collectionItemsItem = new JMenuItem(useSelectedCollectionAction);
        collectionItemsItem.setText("Items in Selected Collection");
        collectionItemsItem.setIcon(null);

        referencedObjectsItem = new JMenuItem(new ReferenceModeAction(false));
        referencedObjectsItem.setText("Referenced Objects");
        referencedObjectsItem.setIcon(null);

        referenceHoldersItem = new JMenuItem(new ReferenceModeAction(true));
        referenceHoldersItem.setText("Reference Holders");
        referenceHoldersItem.setIcon(null);

        popupMenu = new ContextMenu();

        // Item states are computed each time the menu opens, from the current view's selection.
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
                boolean enabled = currentView.getSelectedObject() != null;
                referencedObjectsItem.setEnabled(enabled);
                // Reference holders need a selected object that is not primitive, and if it is a
                // collection it must have at least one element.
                referenceHoldersItem.setEnabled(enabled && !currentView.isPrimitive()
                        && (!currentView.isCollection() || currentView.getCollectionSize() > 0L));
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
            }

            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
            }

        });

        updatePopupItems();
        return popupMenu;
    }

    /**
     * Graph mode offers the selection based items, and the other modes offer the reference
     * direction items; a missing combo counts as graph mode.
     */
    private void updatePopupItems() {
        popupMenu.removeAll();

        if (viewModeCombo == null || viewModeCombo.getSelectedIndex() == 0) {
            popupMenu.add(selectedObjectsItem);
            popupMenu.add(collectionItemsItem);

        } else {
            popupMenu.add(referenceHoldersItem);
            popupMenu.add(referencedObjectsItem);
        }
    }

    /**
     * Registers this view for the three reply types that complete its pending requests, then
     * listens to both combos.
     */
    protected void bindDefaultAction() {
        super.bindDefaultAction();
        com.zendeno.frontend.SessionController sessionState = getSessionState();
        sessionState.registerHandler(ContextCommand.class, this);
        sessionState.registerHandler(SnapshotCommand.class, this);
        sessionState.registerHandler(StatusCommand.class, this);
        viewModeCombo.addActionListener(this);
        countModeCombo.addActionListener(this);
    }

    /**
     * Lays out the vertical toolbar on the left of a card panel that switches between node graphs,
     * the content panel and the empty card.
     */
    protected JPanel createContentPanel() {
        super.createContentPanel();

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setBackground(Color.white);

        emptyPanel = new JPanel();
        emptyPanel.setBackground(Color.white);
        initCards();

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(getBackground());
        panel.add(createToolbar(), BorderLayout.WEST);
        panel.add(cardPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * The box itself is registered as a toolbar item, so setToolbarVisible hides the whole
     * vertical toolbar in the non-graph modes.
     */
    private JComponent createToolbar() {
        Box box = Box.createVerticalBox();
        addToolbarItem(box);
        box.add(ButtonUtils.whiteBackground(zoomInAction.createButton(false)));
        box.add(ButtonUtils.whiteBackground(zoomOutAction.createButton(false)));
        box.add(ButtonUtils.whiteBackground(zoomActualAction.createButton(false)));
        box.add(ButtonUtils.whiteBackground(fitContentAction.createButton(false)));

        box.add(createVerticalSpacer());

        box.add(ButtonUtils.whiteBackground(countsAction.createButton(false)));
        box.add(ButtonUtils.whiteBackground(sizesAction.createButton(false)));

        box.add(createVerticalSpacer());

        box.add(ButtonUtils.whiteBackground(percentAction.createButton(false)));

        box.add(createVerticalSpacer());

        box.add(ButtonUtils.whiteBackground(highlightPathAction.createButton(false)));

        box.add(createVerticalSpacer());

        JButton layoutButtonUI = layoutButton.createButton(false);
        layoutButtonUI.setIcon(LAYOUT_ICON);
        layoutButtonUI.setToolTipText("Select a layout for the reference graph");
        box.add(ButtonUtils.whiteBackground(layoutButtonUI));

        box.add(Box.createVerticalGlue());
        
        return box;
    }

    /**
     * Graph mode uses the selection action, and the other modes use the reference filter action.
     */
    public Action getMainAction() {
        return viewModeCombo.getSelectedIndex() == 0 ? graphAction : referenceFilterAction;
    }

    public DataSetAction getDataSetAction() {
        return dataSetAction;
    }

    public UseSelectedObjectsAction getUseObjectsAction() {
        return useSelectedObjectsAction;
    }

    public UseSelectedCollectionAction getUseCollectionAction() {
        return useSelectedCollectionAction;
    }

    public Action getGraphAction() {
        return sourceAction;
    }

    public Action getBytecodeAction() {
        return bytecodeAction;
    }

    /**
     * In graph mode the filter area is this view's toolbar panel; otherwise the current view
     * supplies its own.
     */
    protected ToolbarPanel createTableFilter() {
        return viewModeCombo.getSelectedIndex() == 0 ? toolbarPanel : currentView.getTableFilter();
    }

    /**
     * In graph mode the secondary action comes from the current graph panel, and is null before
     * any panel has been built.
     */
    protected Action getSecondaryAction() {
        if (viewModeCombo.getSelectedIndex() == 0) {
            if (graphPanel == null) {
                return null;
            } else {
                return graphPanel.getAction();
            }
        } else {
            return currentView.getSecondaryAction();
        }
    }

    public String getTitle() {
        return viewModeCombo.getSelectedIndex() == 0 ? HELP_KEY_GRAPH : currentView.getTitle();
    }

    /**
     * Disabling also hides the options dialog, clears path highlighting and wakes every thread
     * waiting for a reply, so a blocked worker thread can return.
     */
    public void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        viewModeCombo.setEnabled(enabled);

        if (!enabled) {
            if (timeoutHandler != null) {
                timeoutHandler.showDialog(false);
            }

            if (graphPanel != null) {
                graphPanel.setPathHighlighted(false);
            }

            // release threads still waiting for responses
            synchronized (itemsLock) {
                itemsLock.notifyAll();
            }

            synchronized (collectionLock) {
                collectionLock.notifyAll();
            }

            synchronized (selectionLock) {
                selectionLock.notifyAll();
            }
        }
    }

    public void onGraphResult(PingCommand classGraphCommand) {
        graphView.applyResult(classGraphCommand);
    }

    public void onListResult(AllocationTree classListCommand) {
        listView.applyResult(classListCommand);
    }

    /**
     * Shows the panel for the message's node, either from the cache or by building a new one on a
     * worker thread.
     */
    public void showNode(StatusMessage message) {
        dismissSortDialog();

        // Save current state to cache

        if (selectedNode != null) {
            // History grows only when the node was not cached yet; re-caching the same node
            // replaces its panel without a second history entry.
            if (graphCache.put(selectedNode, graphPanel) == null) {
                nodeHistory.add(selectedNode);

                // Past MAX_HISTORY the oldest node is evicted, and its panel is also taken out of
                // the card panel so it no longer stays attached.
                if (nodeHistory.size() > MAX_HISTORY) {
                    Node removeEntry = nodeHistory.remove(0);
                    GraphPanel gp = graphCache.remove(removeEntry);

                    if (gp != null) {
                        cardPanel.remove(gp);
                    }
                }
            }
        }

        final Node node = message.getNode();
        selectedNode = node;
        graphPanel = graphCache.get(node);

        // A cached panel is reused unless refreshSelection forced a rebuild through skipUpdate.
        if (graphPanel != null && !skipUpdate) {
            graphPanel.setPathHighlighted(true);
            refreshGraphState();

            // Switches to the cached card and re-enables the actions that onShown disabled; it
            // runs directly on the event thread or is queued there.
            Runnable runnable = new Runnable() {
                public void run() {
                    String name = String.valueOf(node.hashCode());

                    cardLayout.show(cardPanel, name);

                    graphPanel.setGraphVisible(false);
                    setActionsEnabled(selectedNode != null);
                }
            };

            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        } else {
            // The forced rebuild is consumed here, so the next visit can reuse the cache again.
            skipUpdate = false;

            // Runs on the event thread after the worker is done: it adds the new panel as a card,
            // shows it and enables the actions.
            final Runnable updateRunnable = new Runnable() {
                public void run() {
                    String name = String.valueOf(node.hashCode());

                    cardPanel.add(graphPanel, name);
                    cardLayout.show(cardPanel, name);

                    // A width of 0 means the new card has not been laid out yet, so the card panel
                    // is validated before the graph is made visible.
                    if (graphPanel.getWidth() == 0) {
                        cardPanel.invalidate();
                        cardPanel.validate();
                    }

                    graphPanel.setGraphVisible(true);

                    setActionsEnabled(selectedNode != null);
                }
            };

            // The new panel starts with only the node itself as its root item.
            graphPanel = new GraphPanel(this);
            graphPanel.addItem(null, node);
            refreshGraphState();

            // The worker first waits for the node's outgoing references, then for the collection
            // reply, and only then lays out the graph, so the panel is complete before it is
            // shown.
            Thread updateThread = new Thread() {
                public void run() {
                    collectPendingItems(node);
                    requestCollectionSync(node);
                    graphPanel.rebuild();
                    SwingUtilities.invokeLater(updateRunnable);
                }
            };

            updateThread.start();
        }
    }

    /**
     * Points every graph related action at the current panel and marks its layout in the radio
     * group; needed each time graphPanel changes.
     */
    private void refreshGraphState() {
        selectLayoutItem(graphPanel.getGraph().getLayout());

        countsAction.setFrontend(graphPanel);
        sizesAction.setFrontend(graphPanel);
        percentAction.setFrontend(graphPanel);
        highlightPathAction.setFrontend(graphPanel);
        zoomInAction.setFrontend(graphPanel);
        zoomOutAction.setFrontend(graphPanel);
        fitContentAction.setFrontend(graphPanel);
        zoomActualAction.setFrontend(graphPanel);
    }

    /**
     * Sends the filtered object request with the options from the timeout dialog and blocks the
     * caller until the StatusCommand reply, or until setActionsEnabled(false) wakes it.
     */
    public void requestCollectionAsync(Node node) {
        synchronized (selectionLock) {
            pendingSelectionRoot = node;
            getPage().getController().requestFilteredObjects(node.getObjectId(), getTimeoutCount(), isTimeoutDone(),
                    isTimeoutPending());

            try {
                selectionLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sends the collection request for the node and blocks the caller until the SnapshotCommand
     * adds its references, or until setActionsEnabled(false) wakes it.
     */
    public void requestCollectionSync(Node node) {
        synchronized (collectionLock) {
            pendingCollectionRoot = node;
            getPage().getController().requestCollection(node.getObjectId());

            try {
                collectionLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sends one object request for each non-zero reference held by the node and waits until every
     * one has been answered; holding itemsLock while sending keeps responseReceived from draining
     * the map early.
     */
    public void collectPendingItems(Node node) {
        synchronized (itemsLock) {
            com.zendeno.frontend.SessionController ss = getSessionState();

            // For an instance, only values whose instance field is a reference are requested; the
            // value index doubles as the field index.
            if (node.getKind() == HeapItemType.INSTANCE_OF_CLASS) {
                List fields = node.getClassInfo().getInstanceFields();

                for (int i = 0; i < node.getValues().size(); i++) {
                    if (((FieldInfo) fields.get(i)).isReference()) {
                        Long value = (Long) node.getValues().get(i);

                        // A value of 0 marks an unset reference and is not requested.
                        if (value.longValue() != 0) {
                            int requestId = ss.sendLongRequestX(value);
                            pendingItems.put(_Integer.valueOf(requestId), new GcReference(node, i, getReferenceType(node)));
                        }
                    }
                }
            } else if (node.getKind() == HeapItemType.OBJECT_ARRAY) {
                for (int i = 0; i < node.getValues().size(); i++) {
                    Long value = (Long) node.getValues().get(i);

                    if (value.longValue() != 0) {
                        int requestId = ss.sendLongRequestX(value);
                        pendingItems.put(_Integer.valueOf(requestId), new GcReference(node, i, getReferenceType(node)));
                    }
                }
            } else if (node instanceof ClassNode) {
                List fields = node.getClassInfo().getStaticFields();

                for (int i = 0; i < node.getValues().size(); i++) {
                    if (((FieldInfo) fields.get(i)).isReference()) {
                        Long value = (Long) node.getValues().get(i);

                        if (value.longValue() != 0) {
                            int requestId = ss.sendLongRequestX(value);
                            pendingItems.put(_Integer.valueOf(requestId), new GcReference(node, i, HeapObjectType.CLASS_FIELD));
                        }
                    }
                }

                ClassNode cn = (ClassNode) node;

                for (int i = 0; i < cn.getMethods().size(); i++) {
                    Long value = ((CounterRecord) cn.getMethods().get(i)).getId();

                    if (value.longValue() != 0) {
                        int requestId = ss.sendLongRequestX(value);
                        pendingItems.put(_Integer.valueOf(requestId), new GcReference(node, i, HeapObjectType.CONSTANT));
                    }
                }

                for (int i = 0; i < cn.getFields().size(); i++) {
                    Long value = cn.getFields().get(i).getId();

                    if (value.longValue() != 0) {
                        int requestId = ss.sendLongRequestX(value);
                        // Field records and the class loader are added with index 0 instead of
                        // their position.
                        pendingItems.put(_Integer.valueOf(requestId), new GcReference(node, 0, HeapObjectType.STATIC_FIELD));
                    }
                }

                Long value = cn.getStats().getId();

                if (value.longValue() != 0) {
                    int requestId = ss.sendLongRequestX(value);
                    pendingItems.put(_Integer.valueOf(requestId), new GcReference(node, 0, HeapObjectType.CLASS_LOADER));
                }
            }

            // wait until all requested objects have been answered
            if (pendingItems.size() > 0) {
                try {
                    itemsLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Instances yield instance field references, and any other node kind passed in yields array
     * content references.
     */
    private HeapObjectType getReferenceType(Node node) {
        return node.getKind() == HeapItemType.INSTANCE_OF_CLASS ? HeapObjectType.INSTANCE_FIELD
                : HeapObjectType.CLASS_ARRAY_CONTENT;
    }

    /**
     * Forces the current node's panel to be rebuilt from new requests instead of being taken from
     * the cache.
     */
    public void refreshSelection() {
        if (selectedNode != null) {
            skipUpdate = true;
            onShown();
        }
    }

    public void resetSelection() {
        getPage().getController().getCommands().execute(4);
    }

    /**
     * In graph mode it disables actions, which also releases any blocked worker, then loads the
     * node for the selected id; other modes delegate the reload to the current view.
     */
    public synchronized void onShown() {
        if (viewModeCombo.getSelectedIndex() == 0) {
            setActionsEnabled(false);
            if (graphPanel != null) {
                graphPanel.setInteractive(false);
            }
            // A null message means there is nothing to show, and the current panel stays as it is.
            StatusMessage message = getPage().getController().getNodeTable().requestStatus(getSelectedId());
            if (message != null) {
                showNode(message);
            }

            updateButtonEnabled(false);
        } else {
            currentView.refresh();
        }
    }

    public Icon getIcon() {
        return HEAP_ICON;
    }

    protected HeapView createAction() {
        return getPage().getHeapView();
    }

    protected String getTitle2() {
        return "Heap walker - References";
    }

    /**
     * Wraps both combos as toolbar buttons ahead of the inherited buttons; the count combo's
     * wrapper is the container that buildLayout and onModeChanged hide.
     */
    protected void addButtons(Box buttons) {
        buttons.add(new ToolbarButton(viewModeCombo, false));
        buttons.add(new ToolbarButton(countModeCombo, true));
        super.addButtons(buttons);
        collectSortComponents(toolbarComponents);
    }

    private Component addToolbarItem(Component result) {
        toolbarComponents.add(result);
        return result;
    }

    /**
     * Matches on the action instance, so only one of the four shared layout actions can be
     * selected.
     */
    private void selectLayoutItem(LayoutAction layoutAction) {
        for (Enumeration i = layoutGroup.getElements(); i.hasMoreElements();) {
            JRadioButtonMenuItem layoutItem = (JRadioButtonMenuItem) i.nextElement();

            if (layoutAction == layoutItem.getAction()) {
                layoutGroup.setSelected(layoutItem.getModel(), true);
                break;
            }
        }
    }

    /**
     * Does nothing until a node has been shown, since graph mode needs selectedNode to pick its
     * card.
     */
    private void onModeChanged() {
        if (selectedNode == null) {
            return;
        }

        int index = viewModeCombo.getSelectedIndex();

        // Graph mode shows the node's card with the graph toolbar, and the count combo stays
        // hidden.
        if (index == 0) {
            cardLayout.show(cardPanel, String.valueOf(selectedNode.hashCode()));
            setToolbarVisible(true);
            setSelectionButtonsVisible(true);
            graphPanel.setInteractive(true);
            updateButtonEnabled(false);
            countModeCombo.getParent().setVisible(false);
        } else if (index == 1 || index == 2) {
            countModeCombo.getParent().setVisible(index == 1);
            setSelectionButtonsVisible(index == 1);
            setToolbarVisible(false);
            ReferenceView view = index == 1 ? (ReferenceView) graphView : (ReferenceView) listView;
            setView(view);
            currentView = view;
            cardLayout.show(cardPanel, MONITOR_CARD);
        }

        // The table model and popup items depend on the mode, so both are refreshed before any
        // reload.
        updateTableModel();
        updatePopupItems();

        if (!updatingModes) {
            onShown();
        }
    }

    private void setToolbarVisible(boolean visible) {
        for (final Component component : toolbarComponents) {
            component.setVisible(visible);
        }
    }

    /**
     * The action button and the use button are never visible together.
     */
    private void setSelectionButtonsVisible(boolean visible) {
        getActionButton().setVisible(!visible);
        getUseButton().setVisible(visible);
    }

    /**
     * Creates the options dialog on first use and shows it; returns false if the user cancelled
     * it.
     */
    public boolean prepareTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new PathToRootOptionsPanel(getPage().getController().getWindow());
        }

        timeoutHandler.showDialog(true);
        return !timeoutHandler.wasCancelled();
    }

    /**
     * The timeout getters read the dialog created by prepareTimeout, so that must have run first.
     */
    public int getTimeoutCount() {
        return timeoutHandler.getMaxDepth();
    }

    public boolean isTimeoutDone() {
        return timeoutHandler.isUsingClassRoots();
    }

    private boolean isTimeoutPending() {
        return timeoutHandler.isIncludingWeakReferences();
    }

    /**
     * Takes the page state again and enables the use-selected-objects action and the buttons
     * together.
     */
    public void setEnabledState(boolean flag) {
        setState(getPage().getState());
        useSelectedObjectsAction.setEnabled(flag);
        updateButtonEnabled(flag);
    }

    public int getSelectedCount() {
        return graphPanel.getSelectedCount();
    }

    /**
     * Stores the layout on the graph and marks its radio item, and repaints the window at once
     * before applyLayout runs on this thread.
     */
    public void layoutSelected(LayoutAction layoutAction) {
        graphPanel.getGraph().setLayout(layoutAction);
        selectLayoutItem(layoutAction);

        JComponent component = (JComponent) getPage().getController().getWindow().getComponent();
        component.paintImmediately(0, 0, component.getWidth(), component.getHeight());

        graphPanel.applyLayout(layoutAction.getLayoutType());
    }

    public boolean isHighlighted() {
        return highlightPath;
    }

    /**
     * Acts only when the flag changes: the current panel is rebuilt and repainted, and every
     * cached panel is marked for a new layout.
     */
    public void setHighlighted(boolean highlighted) {
        if (highlighted != highlightPath) {
            highlightPath = highlighted;
            if (graphPanel != null) {
                graphPanel.rebuild();
                graphPanel.repaint();
            }

            for (GraphPanel gp : graphCache.values()) {
                gp.invalidateLayout(true);
            }
        }
    }

    /**
     * True when the count combo is at index 0.
     */
    public boolean isGraphMode() {
        return countModeCombo.getSelectedIndex() == 0;
    }

    public Action getHighlightAction() {
        return highlightPathAction;
    }

    protected Model createView() {
        return createCurrentView();
    }

    /**
     * Popup action that picks a reference direction: true for reference holders, false for
     * referenced objects.
     */
    public class ReferenceModeAction extends ToolbarAction {

        private boolean holders;

        public ReferenceModeAction(boolean holders) {
            this.holders = holders;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The direction is handed over through the filter action's field, which
            // ReferenceFilterAction reads and clears when run.
            referenceFilterAction.value = (holders ? Boolean.TRUE : Boolean.FALSE);
            runAction();
        }
    }

    public class UseSelectedObjectsAction extends ToolbarAction {

        public UseSelectedObjectsAction() {
            putValue(NAME, "Use Selected Objects");
            putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            runAction();
        }
    }

    public class UseSelectedCollectionAction extends ToolbarAction {

        public UseSelectedCollectionAction() {
            putValue(NAME, "Use Items in Selected Collection");
            putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        }

        /**
         * Runs the data set action and then reapplies the page state while holding the
         * controller's lock, so both happen as one step.
         */
        public void actionPerformed(ActionEvent event) {
            synchronized (getPage().getController()) {
                ActionEvent actionEvent = new ActionEvent(this, 0, null);
                getDataSetAction().actionPerformed(actionEvent);
                getPage().getController().applyState(getPage().getState());
            }
        }
    }

    /**
     * Builds a request and callback from the current view's selection; does nothing when no object
     * is selected.
     */
    private class ReferenceFilterAction extends AbstractAction {

        private Boolean value = null;

        public void actionPerformed(ActionEvent actionEvent) {
            if (currentView.getSelectedObject() == null) {
                return;
            }

            runRequest(currentView.createRequest(value), currentView.createCallback(value));
            // The direction is cleared after each run, so a later run that did not come from the
            // popup passes null.
            value = null;
        }
    }

    /**
     * The object id, columns and key option must be set through the setters before the action
     * runs.
     */
    public class DataSetAction extends AbstractAction {

        private Long objectId;
        private String[] columns;
        private boolean includeKeys;

        public void setIncludeKeys(boolean b) {
            includeKeys = b;
        }

        public void setObjectId(Long id) {
            objectId = id;
        }

        public void setColumns(String[] columns2) {
            columns = columns2;
        }

        public void actionPerformed(ActionEvent event) {
            graphPanel.setInteractive(false);

            boolean mapKeys = false;

            // The key question is asked only when the key option is set; answer 0, the first
            // option Yes, includes the keys.
            if (includeKeys) {
                int answer = FrontendApplication
                        .showOptions(ReferencesView.this, "Also include keys in the data set?",
                                new String[]{"Yes", "No"}, 3);
                mapKeys = answer == 0;
            }

            CollectionMemberRow callback = new CollectionMemberRow(columns);
            DataSetRequest request = new DataSetRequest(getSelectionCount(), objectId, mapKeys, true);
            runRequest(request, callback);
        }
    }

    private class SourceAction extends ToolbarAction {

        public SourceAction() {
            putValue(NAME, "Show Source");
            putValue(SMALL_ICON, FrontendUtil.loadImage("source_16.png"));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            graphPanel.showSource();
        }
    }

    private class BytecodeAction extends ToolbarAction {

        public BytecodeAction() {
            putValue(NAME, "Show Bytecode");
            putValue(SMALL_ICON, FrontendUtil.loadImage("bytecode_16.png"));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            graphPanel.showBytecode();
        }
    }

    /**
     * Selection action that also keeps the button state in step with its enabled state, and
     * freezes the graph before running.
     */
    private class GraphAction extends HeapViewBase.SelectionAction {

        public void setEnabled(boolean newValue) {
            super.setEnabled(newValue);
            updateButtonEnabled(newValue);
        }

        public void actionPerformed(ActionEvent e) {
            graphPanel.setInteractive(false);
            super.actionPerformed(e);
        }
    }

    /**
     * Action shown on the vertical toolbar and in the toolbar panel, with a small and a large
     * icon; refreshGraphState binds it to the current panel.
     */
    public static class HighlightPathAction extends CursorWaitAction {

        private static final Icon largeIcon = FrontendUtil.loadImage("highlight_24.png");
        private static final Icon smallIcon = FrontendUtil.loadImage("highlight_16.png");

        public HighlightPathAction() {
            putValue(NAME, "Highlight shortest path to main node");
            putValue(SHORT_DESCRIPTION, "Highlight shortest path to main node");
            putValue(SMALL_ICON, smallIcon);
            putValue("largeIcon", largeIcon);
        }
    }
}
