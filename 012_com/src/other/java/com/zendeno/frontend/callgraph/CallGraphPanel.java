/*
 * Shows a profiling snapshot's call data as an interactive graph that grows on demand.
 * loadSnapshot resets the per-snapshot state. Callers then queue method ids through focusSelection
 * or addToSelection. updateGraph drains those queues in applyExpansions, creating an X per method
 * id (subject to the minPercent threshold) and linking the matching calls, then recolours every
 * shown method by its time relative to the largest one. The two inverse maps nodesByMethod and
 * methodsByNode, plus callsByEdge and each ObjectReference's attachment flag, record what is
 * drawn; removeNode undoes all four so a call can be drawn again later. The toolbar, context menu
 * and Delete key share the same action objects.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.app.ui.MenuButton;
import com.app.ui.ShortcutMenu;
import com.welneria.obf.B.A.E;
import com.welneria.obf.B.A.H;
import com.welneria.obf.B.A.X;
import com.welneria.obf.B.A.Y;
import com.welneria.obf.B.I.$B;
import com.welneria.obf.B.I.G;
import com.welneria.obf.B.I.LA;
import com.welneria.obf.B.I.bA;
import com.welneria.obf.B.I.nA;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.comm.settings.AggregationSettings;
import com.zendeno.core.comm.settings.ThreadStatus2;
import com.zendeno.core.comm.messages.ReferenceIndexMessage;
import com.zendeno.core.model.CallStats;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.ObjectReference;
import com.zendeno.frontend.views.detail.menu.ImportContext;
import com.zendeno.frontend.views.cpu.callgraph.actions.ExpandCalleesAction;
import com.zendeno.frontend.views.cpu.callgraph.actions.ExpandCallersAction;
import com.zendeno.frontend.views.cpu.callgraph.actions.GraphLayoutAction;
import com.zendeno.frontend.views.cpu.callgraph.actions.ToggleAction;
import com.zendeno.frontend.views.cpu.SelectionPanel;
import com.zendeno.frontend.views.cpu.StatusLegend;
import com.zendeno.frontend.views.cpu.ThreadSelectionFormat;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.actions.CursorWaitAction;
import com.zendeno.frontend.actions.FitContentAction;
import com.zendeno.frontend.actions.LayoutAction;
import com.zendeno.frontend.actions.ScrollPreviousAction;
import com.zendeno.frontend.actions.ZoomActualSizeAction;
import com.zendeno.frontend.actions.ZoomInOutAction;
import com.zendeno.frontend.actions.ZoomablePanel;
import com.zendeno.frontend.chart.options.TimeUnit;
import com.zendeno.frontend.detail.CallLabelFormatter;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.detail.MetricFormatter;
import com.zendeno.frontend.tables.MeasureUnit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Implements LayoutAction.LayoutListener so that layoutSelected can keep the popup menu, the radio
 * group and the zoom style in line with the chosen layout.
 */
public class CallGraphPanel extends ZoomablePanel<FrontendWindow> implements LayoutAction.LayoutListener {
    /**
     * Holds the aggregation, thread selection and thread status passed to loadSnapshot;
     * onItemsChanged and getAggregation read them back from here.
     */
    private SelectionPanel filterPanel = new SelectionPanel();
    private CallGraphView frame;
    /**
     * Snapshot set by loadSnapshot. Its getIndexById() map supplies the CallStats for every id
     * looked up below, so all code that reads it assumes loadSnapshot has run.
     */
    private ReferenceIndexMessage profileData;
    /**
     * Maps a method id to the X created for it, and methodsByNode is its inverse; getOrCreateNode
     * and removeNode always update both together.
     */
    private HashMap<Long, X> nodesByMethod;
    private HashMap<X, CallStats> methodsByNode;
    /**
     * Maps each H returned by diagram.å to the ObjectReference it was drawn for; getTooltip,
     * colorEdges and removeNode read it.
     */
    private HashMap<H, ObjectReference> callsByEdge;
    /**
     * Calls skipped because their far end fell below the threshold. Equality is by call only, so a
     * call is held at most once; setMinPercent prunes the set.
     */
    private HashSet<PendingEdge> pendingEdges;
    /**
     * When true, colours use getTotal() instead of getInherited(). Only updateNodeWeights reads
     * it.
     */
    private boolean showTotalTime = false;
    /**
     * When true, the colour scale's maximum comes from every method in the snapshot rather than
     * only the shown ones, so shown methods look cooler when hotter ones are hidden.
     */
    private boolean scaleOverAll = false;
    public static final Icon layouterIcon = FrontendUtil.loadImage("layouter_16.png");
    private static final Color hotColor = new Color(219, 51, 36);
    /**
     * Eleven steps from grey to hotColor; heatColor maps a ratio from 0.0 to 1.0 onto index 0 to
     * 10.
     */
    private static final Color[] heatColors = {new Color(229, 229, 229), new Color(224, 201, 192), new Color(224, 182, 167),
            new Color(223, 166, 148), new Color(223, 149, 129), new Color(222, 134, 113), new Color(222, 122, 99),
            new Color(222, 104, 81), new Color(221, 88, 65), new Color(220, 71, 50), hotColor};
    /**
     * Edge colours by weight: index 0 is the default, 1 medium and 2 heavy, chosen in colorEdges.
     */
    private static final Color[] highlightColors = {Color.DARK_GRAY, new Color(162, 75, 81), hotColor};
    /**
     * Ids waiting for applyExpansions. Ids in calleeSelection get their references whose toId
     * equals the id; ids in callerSelection get those whose fromId equals it. Both sets are
     * emptied after each pass and are null until loadSnapshot runs.
     */
    private Set<Long> calleeSelection;
    private Set<Long> callerSelection;
    private ExpandCallersAction expandCallersAction = new ExpandCallersAction(this);
    private ExpandCalleesAction expandCalleesAction = new ExpandCalleesAction(this);
    private GraphLayoutAction layoutAction = new GraphLayoutAction(this);
    private RemoveNodeAction removeNodeAction = new RemoveNodeAction(this);
    private RemoveUnconnectedAction removeUnconnectedAction = new RemoveUnconnectedAction(this);
    private Action showSourceAction = new ShowSourceAction();
    private Action showBytecodeAction = new ShowBytecodeAction();
    /**
     * The zoom-in and zoom-out factors are reciprocals (4/3 × 3/4 = 1).
     */
    private ZoomInOutAction zoomInAction = new ZoomInOutAction(this, 1.3333333333333333d);
    private ZoomInOutAction zoomOutAction = new ZoomInOutAction(this, 0.75d);
    private FitContentAction zoomFitAction = new FitContentAction(this);
    private ZoomActualSizeAction zoomOneAction = new ZoomActualSizeAction(this);
    private ToggleAction toggleAction;
    /**
     * Four layout actions, which buildMenu lists in the order one, four, two, three.
     */
    private LayoutAction layoutStyleOne = new LayoutAction(this, 1);
    private LayoutAction layoutStyleFour = new LayoutAction(this, 4);
    private LayoutAction layoutStyleTwo = new LayoutAction(this, 2);
    private LayoutAction layoutStyleThree = new LayoutAction(this, 3);
    /**
     * layoutGroup keeps one layout item selected at a time, and layoutMenuButton pops up the same
     * items from the toolbar. Both are created in buildMenu.
     */
    private ButtonGroup layoutGroup;
    private MenuButton layoutMenuButton;
    /**
     * Sum of getInherited() over every CallStats in the snapshot, forced to at least 1 by
     * loadSnapshot; the threshold checks compare against it.
     */
    private long totalInherent;
    /**
     * Threshold in percent of totalInherent. At the default of 0, the check total×100 < 0 rejects
     * no method with a non-negative total.
     */
    private float minPercent;
    private GraphPopupMenu popupMenu;

    /**
     * Defines no actionPerformed of its own here. beforeAnimation recognises it by class and calls
     * removeUnconnectedNodes on the selection.
     */
    public static class RemoveUnconnectedAction extends CursorWaitAction {
        private static final Icon largeIcon = FrontendUtil.loadImage("garbage_24.png");
        private static final Icon smallIcon = FrontendUtil.loadImage("garbage_16.png");

        public RemoveUnconnectedAction(ZoomablePanel panel) {
            super(panel);
            // The keys Name, SmallIcon and ShortDescription match the string values of Swing's
            // Action.NAME, SMALL_ICON and SHORT_DESCRIPTION.
            putValue("Name", "Remove Unconnected Methods");
            putValue("SmallIcon", smallIcon);
            putValue("largeIcon", largeIcon);
            putValue("ShortDescription", "Remove unconnected methods.");
        }
    }

    /**
     * Like RemoveUnconnectedAction, it only sets its look. beforeAnimation removes every selected
     * node when it sees this class, and the Delete key is bound to the same instance.
     */
    public static class RemoveNodeAction extends CursorWaitAction {
        private static final Icon largeIcon = FrontendUtil.loadImage("delete_24.png");
        private static final Icon smallIcon = FrontendUtil.loadImage("delete_16.png");

        public RemoveNodeAction(ZoomablePanel panel) {
            super(panel);
            putValue("Name", "Remove Node");
            putValue("SmallIcon", smallIcon);
            putValue("largeIcon", largeIcon);
            putValue("ShortDescription", "Remove node from graph.");
        }
    }

    public CallGraphPanel(CallGraphView frame) {
        super(frame, 1);
        this.frame = frame;
        // ToggleAction needs the frame parameter, which field initialisers cannot reach, so it is
        // built here rather than with the other actions.
        this.toggleAction = new ToggleAction(frame);
        this.popupMenu = new GraphPopupMenu(this);
        // The popup menu is kept in a field because layoutSelected later tells this same menu
        // which layout is active.
        installPopupMenu(this.popupMenu);
        // Multi-select lets beforeAnimation receive several nodes at once for expanding and
        // removing.
        setMultiSelect(true);
        add(this.filterPanel, "North");
        G diagram = this.canvas.B();
        bA view = diagram.Ɲ();
        view.À(view.D() * 1.5d);
        diagram.Ʈ().ć(LA.G);
        // Binds the Delete key, through the action-map key "remove", to the same removeNodeAction
        // used by the menu and toolbar.
        this.canvas.ě().getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "remove");
        this.canvas.ě().getActionMap().put("remove", this.removeNodeAction);
        // buildMenu must run before createToolbar, because it creates layoutMenuButton, which
        // createToolbar reads.
        buildMenu();
        add(createToolbar(), "West");
    }

    /**
     * Fills the selection context menu in groups split by separators. The checkbox takes
     * toggleAction's model, so its tick follows the action's state wherever else that model is
     * shown.
     */
    private void buildMenu() {
        ImportContext context = getSelectionState();
        context.addAction(this.expandCalleesAction, ImportContext.MENU_GROUP);
        context.addAction(this.expandCallersAction, ImportContext.MENU_GROUP);
        context.addAction(this.removeNodeAction, ImportContext.MENU_GROUP);
        context.addAction(this.removeUnconnectedAction, ImportContext.MENU_GROUP);
        context.addSeparator(ImportContext.MENU_GROUP);
        context.addAction(this.showSourceAction, ImportContext.MENU_GROUP);
        context.addAction(this.showBytecodeAction, ImportContext.MENU_GROUP);
        context.addSeparator(ImportContext.MENU_GROUP);
        JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(this.toggleAction);
        checkBoxMenuItem.setModel(this.toggleAction.getModel());
        context.addComponent(checkBoxMenuItem, ImportContext.MENU_GROUP);
        context.addSeparator(ImportContext.MENU_GROUP);
        JMenu zoomMenu = new ShortcutMenu("Zoom");
        zoomMenu.setIcon(FrontendUtil.spacerIcon);
        zoomMenu.add(this.zoomInAction);
        zoomMenu.add(this.zoomOutAction);
        zoomMenu.add(this.zoomOneAction);
        zoomMenu.add(this.zoomFitAction);
        context.addComponent(zoomMenu, ImportContext.MENU_GROUP);
        context.addSeparator(ImportContext.MENU_GROUP);
        context.addAction(getElementInfo(), ImportContext.MENU_GROUP);
        context.addSeparator(ImportContext.MENU_GROUP);
        this.layoutGroup = new ButtonGroup();
        // layoutChoices is the menu behind the toolbar's layout button, and its four radio items
        // form layoutGroup.
        JMenu layoutChoices = new JMenu();
        this.layoutGroup.add(layoutChoices.add(new JRadioButtonMenuItem(this.layoutStyleOne)));
        this.layoutGroup.add(layoutChoices.add(new JRadioButtonMenuItem(this.layoutStyleFour)));
        this.layoutGroup.add(layoutChoices.add(new JRadioButtonMenuItem(this.layoutStyleTwo)));
        this.layoutGroup.add(layoutChoices.add(new JRadioButtonMenuItem(this.layoutStyleThree)));
        JMenu layoutMenu = new ShortcutMenu("Layout");
        layoutMenu.setIcon(layouterIcon);
        // mirror the toolbar's layout choices in the context menu, sharing their selection models
        Enumeration keys = this.layoutGroup.getElements();
        while (keys.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) keys.nextElement();
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(item.getAction());
            // Because the models are shared, layoutGroup's single selection shows in both menus,
            // and selectLayoutButton updates both at once.
            menuItem.setModel(item.getModel());
            layoutMenu.add(menuItem);
        }
        context.addComponent(layoutMenu, ImportContext.MENU_GROUP);
        context.addSeparator(ImportContext.MENU_GROUP);
        this.layoutMenuButton = new MenuButton(layoutChoices, 0);
        this.layoutMenuButton.setEnabled(true);
        // Starts with layoutStyleOne selected.
        selectLayoutButton(this.layoutStyleOne);
    }

    /**
     * Selects the group item whose action is the same object as layout. If none matches, the
     * selection stays as it was.
     */
    private void selectLayoutButton(LayoutAction layout) {
        Enumeration keys = this.layoutGroup.getElements();
        while (true) {
            if (!keys.hasMoreElements()) {
                break;
            }
            JRadioButtonMenuItem button = (JRadioButtonMenuItem) keys.nextElement();
            if (layout == button.getAction()) {
                this.layoutGroup.setSelected(button.getModel(), true);
                break;
            }
        }
    }

    @Override
    public void layoutSelected(LayoutAction action) {
        // Keeps the popup menu, the radio selection and the zoom style in line with the layout
        // just chosen.
        this.popupMenu.setLayout(action);
        selectLayoutButton(action);
        JComponent component = (JComponent) getFrame().getContext().getComponent();
        // paintImmediately paints the whole frame component synchronously instead of queuing a
        // repaint, so the view is drawn before setZoomStyle runs.
        component.paintImmediately(0, 0, component.getWidth(), component.getHeight());
        setZoomStyle(action.getLayoutType());
    }

    public ToggleAction getToggleAction() {
        return this.toggleAction;
    }

    /**
     * Builds the vertical toolbar on the west side from the same action objects as the menu, so
     * enabling an action affects both. The vertical glue at the end pushes the buttons to the top.
     */
    private JComponent createToolbar() {
        Box bar = Box.createVerticalBox();
        bar.add(ButtonUtils.whiteBackground(this.expandCalleesAction.createButton(false)));
        bar.add(ButtonUtils.whiteBackground(this.expandCallersAction.createButton(false)));
        bar.add(ButtonUtils.whiteBackground(this.removeNodeAction.createButton(false)));
        bar.add(ButtonUtils.whiteBackground(this.removeUnconnectedAction.createButton(false)));
        bar.add(createSeparator());
        bar.add(ButtonUtils.whiteBackground(this.zoomInAction.createButton(false)));
        bar.add(ButtonUtils.whiteBackground(this.zoomOutAction.createButton(false)));
        bar.add(ButtonUtils.whiteBackground(this.zoomOneAction.createButton(false)));
        bar.add(ButtonUtils.whiteBackground(this.zoomFitAction.createButton(false)));
        bar.add(createSeparator());
        JButton button = this.layoutMenuButton.createButton(false);
        button.setIcon(layouterIcon);
        button.setToolTipText("Select a layout for the reference graph");
        bar.add(ButtonUtils.whiteBackground(button));
        bar.add(Box.createVerticalGlue());
        return bar;
    }

    private Component createSeparator() {
        // 6-pixel gap between toolbar groups.
        return Box.createVerticalStrut(6);
    }

    public CallGraphView getFrame() {
        return this.frame;
    }

    @Override
    public void onItemsChanged(List<MenuEntry> menuEntries) {
        super.onItemsChanged(menuEntries);
        StatusLegend label = new StatusLegend(null, Color.black);
        ThreadStatus2 status = this.filterPanel.getThreadStatus();
        Object selection = this.filterPanel.getThreadSelection();
        AggregationSettings aggregation = this.filterPanel.getAggregation();
        label.setStatus(status);
        menuEntries.add(new MenuEntry("Thread selection", ThreadSelectionFormat.selectionText(selection), ThreadSelectionFormat.selectionDescription(selection)));
        menuEntries.add(new MenuEntry("Thread status", status.getLabel(), label));
        menuEntries.add(new MenuEntry("Aggregation level", aggregation.getLabel(), null));
    }

    /**
     * Touches only the canvas; the id maps, the pending set and the call attachment flags are left
     * as they are.
     */
    public void resetGraph() {
        this.canvas.B().Å();
        this.canvas.Ĥ(0, 0);
    }

    public boolean isShowTotalTime() {
        return this.showTotalTime;
    }

    /**
     * Only stores the flag; colours change on the next updateGraph.
     */
    public void setShowTotalTime(boolean showTotalTime) {
        this.showTotalTime = showTotalTime;
    }

    public boolean isScaleOverAll() {
        return this.scaleOverAll;
    }

    /**
     * Like setShowTotalTime, only stores the flag; the new scale applies on the next updateGraph.
     */
    public void setScaleOverAll(boolean scaleOverAll) {
        this.scaleOverAll = scaleOverAll;
    }

    /**
     * Must run before any selection or refresh call, since it creates the selection sets and maps
     * those calls use. Every reference's attachment is reset to FALSE, meaning not yet drawn, and
     * totalInherent is recomputed.
     */
    public void loadSnapshot(ReferenceIndexMessage snapshot, AggregationSettings aggregation, Object threadSelection, ThreadStatus2 status) {
        this.profileData = snapshot;
        this.calleeSelection = new HashSet();
        this.callerSelection = new HashSet();
        this.nodesByMethod = new HashMap();
        this.methodsByNode = new HashMap();
        this.callsByEdge = new HashMap();
        this.pendingEdges = new HashSet();
        this.filterPanel.setSelections(aggregation, threadSelection, status);
        this.canvas.B().Å();
        for (ObjectReference ref : snapshot.getEntries()) {
            // applyExpansions only draws references whose attachment is FALSE, so this makes every
            // call eligible again.
            ref.setAttachment(Boolean.FALSE);
        }
        this.totalInherent = 0L;
        for (CallStats stats : snapshot.getIndexById().values()) {
            this.totalInherent += stats.getInherited();
        }
        // avoid dividing by zero in the threshold checks
        if (this.totalInherent == 0) {
            this.totalInherent = 1L;
        }
    }

    /**
     * Expands the ids in both directions, then scrolls to the first id in the collection's
     * iteration order. An empty collection still runs updateGraph but scrolls nowhere. The scroll
     * target always has an X, since applyExpansions creates selected ids without the threshold
     * check.
     */
    public void focusSelection(Collection<Long> use) {
        addToSelection(use, true, true);
        Iterator iterator = use.iterator();
        if (iterator.hasNext()) {
            Long id = (Long) iterator.next();
            scrollToNode(id);
        }
    }

    /**
     * Queues the ids for one or both directions and runs updateGraph at once. With both flags
     * false, updateGraph still runs but adds nothing.
     */
    public void addToSelection(Collection<Long> use, boolean callees, boolean callers) {
        if (callees) {
            this.calleeSelection.addAll(use);
        }
        if (callers) {
            this.callerSelection.addAll(use);
        }
        updateGraph();
    }

    /**
     * updateGraph followed by canvas.D(); beforeAnimation calls it after every action it handles.
     */
    public void refreshGraph() {
        updateGraph();
        this.canvas.D();
    }

    /**
     * Order matters: expansions add items before updateLayout places them, and the canvas bounds
     * are measured only after layout.
     */
    private void updateGraph() {
        applyExpansions();
        updateLayout();
        this.canvas.Ģ(0, 0, 0, 0);
        this.canvas.ń();
        Rectangle bounds = this.canvas.ň();
        // Pads the measured bounds by 50 on each side, so bounds (10, 20, 300, 200) become (-40,
        // -30, 400, 300).
        this.canvas.Ģ(((int) bounds.getX()) - 50, ((int) bounds.getY()) - 50, ((int) bounds.getWidth()) + 100, ((int) bounds.getHeight()) + 100);
    }

    /**
     * For each queued id, creates its X without the threshold, marks its ArrowCell overflow on one
     * side and walks its CallStats entries. A reference is linked only if its fromId is not 0, it
     * is not yet attached and its expected end matches the id. The far end is created with the
     * threshold; on success the reference is set to TRUE and its H is stored in callsByEdge.
     */
    private void applyExpansions() {
        G diagram = this.canvas.B();
        for (Long use : this.calleeSelection) {
            Long id = use;
            X self = getOrCreateNode(diagram, id, false);
            CallStats stats = this.profileData.getIndexById().get(id);
            ArrowCell cell = (ArrowCell) diagram.Ƙ(self);
            cell.setLeftOverflow(true);
            for (ObjectReference ref : stats.getEntries()) {
                // This first loop takes references ending at id (toId equals id) and passes the
                // fromId's X and then self to diagram.å.
                if (ref.getFromId().longValue() != 0 && ref.getAttachment().equals(Boolean.FALSE) && ref.getToId().equals(id)) {
                    X far = getOrCreateNode(diagram, ref.getFromId(), true);
                    if (far != null) {
                        ref.setAttachment(Boolean.TRUE);
                        H edge = diagram.å(far, self);
                        this.callsByEdge.put(edge, ref);
                    } else {
                        // below the threshold; remembered so a lower threshold can release it later
                        this.pendingEdges.add(new PendingEdge(ref, this.profileData.getIndexById().get(ref.getFromId()), self, false));
                    }
                }
            }
        }
        // Cleared after the pass so the same ids are not expanded again on the next update.
        this.calleeSelection.clear();
        for (Long use2 : this.callerSelection) {
            Long id2 = use2;
            X self2 = getOrCreateNode(diagram, id2, false);
            CallStats stats2 = this.profileData.getIndexById().get(id2);
            ArrowCell cell2 = (ArrowCell) diagram.Ƙ(self2);
            cell2.setRightOverflow(true);
            Iterator iterator = stats2.getEntries().iterator();
            while (iterator.hasNext()) {
                ObjectReference ref2 = (ObjectReference) iterator.next();
                // This second loop is the mirror: references starting at id (fromId equals id)
                // pass self and then the toId's X to diagram.å, and the right overflow is set
                // instead of the left.
                if (ref2.getFromId().longValue() != 0 && ref2.getAttachment().equals(Boolean.FALSE) && ref2.getFromId().equals(id2)) {
                    X far2 = getOrCreateNode(diagram, ref2.getToId(), true);
                    if (far2 != null) {
                        ref2.setAttachment(Boolean.TRUE);
                        H edge2 = diagram.å(self2, far2);
                        this.callsByEdge.put(edge2, ref2);
                    } else {
                        this.pendingEdges.add(new PendingEdge(ref2, this.profileData.getIndexById().get(ref2.getToId()), self2, true));
                    }
                }
            }
        }
        this.callerSelection.clear();
        // Recolouring runs after both loops, so the scale's maximum sees every newly added method.
        updateNodeWeights(diagram);
    }

    /**
     * Colours each shown X by size/max, where size is total or inherited time depending on
     * showTotalTime. For example, with max 1000 a method at 460 gives the ratio 0.46, which picks
     * heatColors[5]. max starts at 1, so an all-zero snapshot divides by 1 and paints everything
     * grey.
     */
    private void updateNodeWeights(G diagram) {
        long max = 1;
        // With scaleOverAll the maximum covers every method in the snapshot; otherwise it covers
        // only those in nodesByMethod.
        if (this.scaleOverAll) {
            for (CallStats stats : this.profileData.getIndexById().values()) {
                long size = this.showTotalTime ? stats.getTotal() : stats.getInherited();
                if (size > max) {
                    max = size;
                }
            }
        } else {
            for (Long use : this.nodesByMethod.keySet()) {
                Long id = use;
                CallStats stats2 = this.profileData.getIndexById().get(id);
                long size2 = this.showTotalTime ? stats2.getTotal() : stats2.getInherited();
                if (size2 > max) {
                    max = size2;
                }
            }
        }
        for (Map.Entry<Long, X> entry : this.nodesByMethod.entrySet()) {
            X self = entry.getValue();
            CallStats stats3 = this.profileData.getIndexById().get(entry.getKey());
            long size3 = this.showTotalTime ? stats3.getTotal() : stats3.getInherited();
            diagram.Ƙ(self).I(heatColor(((double) size3) / ((double) max)));
            // Edge colours are recomputed for every shown X, covering each H whose w() is that X.
            colorEdges(diagram, self);
        }
    }

    /**
     * Makes two passes over self.V(). The first counts the H whose w() is self and finds their
     * largest getSize(); the second colours those same H. With three or more, sizes above 66% of
     * the largest get highlightColors[2] and those above 33% get [1]. With exactly two, sizes
     * above 50% get [1]. A single one stays DARK_GRAY. For example, with count 3 and a largest
     * size of 900, sizes 600, 300 and 200 get [2], [1] and DARK_GRAY.
     */
    private void colorEdges(G diagram, X self) {
        long maxSize = 0;
        long count = 0;
        Y cursor = self.V();
        while (cursor.C()) {
            H edge = cursor.K();
            if (edge.w() == self) {
                count++;
                ObjectReference ref = this.callsByEdge.get(edge);
                if (maxSize < ref.getSize()) {
                    maxSize = ref.getSize();
                }
            }
            cursor.B();
        }
        // highlight the heaviest incoming calls relative to the largest one
        Y cursor2 = self.V();
        while (cursor2.C()) {
            H edge2 = cursor2.K();
            if (edge2.w() == self) {
                nA view = diagram.Ɓ(edge2);
                ObjectReference ref2 = this.callsByEdge.get(edge2);
                Color color = highlightColors[0];
                if (count > 2) {
                    // The (long) cast truncates each cut, so a largest size of 100 gives cuts at
                    // 66 and 33.
                    if (ref2.getSize() > ((long) (0.66d * maxSize))) {
                        color = highlightColors[2];
                    } else if (ref2.getSize() > ((long) (0.33d * maxSize))) {
                        color = highlightColors[1];
                    }
                } else if (count > 1 && ref2.getSize() > ((long) (0.5d * maxSize))) {
                    color = highlightColors[1];
                }
                view.ĭ(color);
            }
            cursor2.B();
        }
    }

    /**
     * Rounds value×10 to the nearest index: 0.46 gives 5, and both 0.96 and 1.0 give 10
     * (hotColor). Anything that rounds above 10 or below 0, such as 1.05 (which rounds to 11),
     * falls back to index 0, the grey.
     */
    private Color heatColor(double value) {
        int index = (int) Math.round(10.0d * value);
        if (index >= heatColors.length || index < 0) {
            index = 0;
        }
        return heatColors[index];
    }

    /**
     * Returns the existing X for an id whatever the threshold; only a new X is checked. With
     * checkThreshold, a method is refused (null) when total×100 < minPercent×totalInherent. With
     * totalInherent 2000 and minPercent 5 the cut is 10000, so a total of 80 (8000) is refused
     * while 120 (12000) passes.
     */
    private X getOrCreateNode(G diagram, Long id, boolean checkThreshold) {
        X node = this.nodesByMethod.get(id);
        CallStats stats = this.profileData.getIndexById().get(id);
        if (node == null) {
            // minPercent is a percentage of the summed inherent time
            if (checkThreshold && stats.getTotal() * 100 < this.minPercent * ((float) this.totalInherent)) {
                return null;
            }
            String label = getNodeLabel(stats.getId());
            // Before the text is built, a negative inherited time is raised to 0 and the total is
            // raised to at least the inherited time. Both changes are written back into the
            // snapshot's CallStats.
            if (stats.getInherited() < 0) {
                stats.setInherited(0L);
            }
            if (stats.getTotal() < stats.getInherited()) {
                stats.setTotal(stats.getInherited());
            }
            // The text is the label, a newline, then the formatted total and inherent times; the
            // call count is added only when it is positive.
            String text = new StringBuffer().append(label).append("\nTotal: ").append(formatTime(stats.getTotal())).append(", Inherent: ").append(formatTime(stats.getInherited())).toString();
            if (stats.getCalls() > 0) {
                text = new StringBuffer().append(text).append(", Calls: ").append(stats.getCalls()).toString();
            }
            node = diagram.ƹ(0.0d, 0.0d, text);
            fitItemToLabel(diagram.Ƙ(node));
            // Both maps are filled together so that lookups by id and by X stay inverse.
            this.nodesByMethod.put(id, node);
            this.methodsByNode.put(node, stats);
        }
        return node;
    }

    /**
     * Looks the id up in the main panel's model. An unknown id becomes "Filtered Calls", a method
     * without a declaring class shows its bare name, and any other method gets a label from
     * CallLabelFormatter using the current aggregation.
     */
    private String getNodeLabel(Long methodId) {
        String text;
        MethodRef method = getSnapshotModel().findMethod(methodId);
        if (method == null) {
            text = "Filtered Calls";
        } else {
            ClassInfo clazz = method.getDeclaringClassInfo();
            if (clazz == null) {
                text = method.getMethodName();
            } else {
                StringBuffer buffer = new StringBuffer();
                CallLabelFormatter.appendLabel(buffer, clazz, method, 0, getAggregation(), true, false, getSnapshotModel());
                text = buffer.toString();
            }
        }
        return text;
    }

    private void scrollToNode(Long id) {
        // Passes on whatever nodesByMethod holds, which is null if the id has no X.
        X node = this.nodesByMethod.get(id);
        scrollToElement(node);
    }

    @Override
    protected void beforeAnimation(X itemView, Collection<X> selectedNodes, Action action) {
        if (action instanceof ScrollPreviousAction) {
            ScrollPreviousAction previousAction = (ScrollPreviousAction) action;
            List<Long> methodIds = new ArrayList<>();
            for (X node : selectedNodes) {
                CallStats stats = this.methodsByNode.get(node);
                if (stats != null) {
                    methodIds.add(stats.getId());
                }
            }
            addToSelection(methodIds, previousAction.getPrevious(), previousAction.getNext());
        } else if (action instanceof RemoveNodeAction) {
            for (X node2 : selectedNodes) {
                removeNode(node2);
            }
        } else if (action instanceof RemoveUnconnectedAction) {
            removeUnconnectedNodes(selectedNodes);
        }
        refreshGraph();
    }

    /**
     * Undoes what getOrCreateNode and applyExpansions recorded for one X. For each of its H it
     * clears the overflow mark on the other end, passes the H to diagram.ą, drops it from
     * callsByEdge and resets its reference to FALSE, so a later expansion may draw it again. An X
     * missing from methodsByNode is ignored.
     */
    private void removeNode(X item) {
        CallStats removed = this.methodsByNode.remove(item);
        if (removed != null) {
            G diagram = this.canvas.B();
            Y cursor = item.V();
            while (cursor.C()) {
                H edge = cursor.K();
                // For an H whose w() is item, the other end is u() and its left overflow is
                // cleared; otherwise the right overflow of w() is cleared.
                if (edge.w() == item) {
                    ((ArrowCell) diagram.Ƙ(edge.u())).setLeftOverflow(false);
                } else {
                    ((ArrowCell) diagram.Ƙ(edge.w())).setRightOverflow(false);
                }
                diagram.ą(edge);
                ObjectReference ref = this.callsByEdge.remove(edge);
                ref.setAttachment(Boolean.FALSE);
                cursor.B();
            }
            diagram.Ò(item);
            Long id = removed.getId();
            this.nodesByMethod.remove(id);
        }
    }

    @Override
    protected void onSelectionChanged(boolean hasSelection) {
        this.expandCallersAction.setEnabled(hasSelection);
        this.expandCalleesAction.setEnabled(hasSelection);
        this.layoutAction.setEnabled(hasSelection);
        this.showSourceAction.setEnabled(hasSelection);
        this.showBytecodeAction.setEnabled(hasSelection);
        this.removeNodeAction.setEnabled(hasSelection);
        this.removeUnconnectedAction.setEnabled(hasSelection);
    }

    /**
     * ORs together the hit arrays filled by the static B.B call for each source, indexed by each
     * item's o(), then removes every item left unmarked. Items are gathered first and removed in a
     * second pass, so the scan over diagram.Ý() ends before the diagram changes.
     */
    private void removeUnconnectedNodes(Collection<X> sources) {
        G diagram = this.canvas.B();
        boolean[] allHit = new boolean[diagram.È()];
        for (X node : sources) {
            boolean[] hit = new boolean[diagram.È()];
            com.welneria.obf.B.F.B.B(diagram, node, false, hit);
            for (int i = 0; i < hit.length; i++) {
                allHit[i] = allHit[i] || hit[i];
            }
        }
        ArrayList<X> removed = new ArrayList<>();
        E iterator = diagram.Ý();
        while (iterator.C()) {
            X item = iterator.I();
            if (!allHit[item.o()]) {
                removed.add(item);
            }
            iterator.B();
        }
        Iterator<X> iterator2 = removed.iterator();
        while (iterator2.hasNext()) {
            removeNode(iterator2.next());
        }
    }

    public RemoveUnconnectedAction getRemoveUnconnectedAction() {
        return this.removeUnconnectedAction;
    }

    @Override
    public FitContentAction getZoomFitAction() {
        return this.zoomFitAction;
    }

    @Override
    public ZoomInOutAction getZoomInAction() {
        return this.zoomInAction;
    }

    @Override
    public ZoomInOutAction getZoomOutAction() {
        return this.zoomOutAction;
    }

    @Override
    public ZoomActualSizeAction getZoomOneAction() {
        return this.zoomOneAction;
    }

    public ExpandCallersAction getExpandCallersAction() {
        return this.expandCallersAction;
    }

    public ExpandCalleesAction getExpandCalleesAction() {
        return this.expandCalleesAction;
    }

    public RemoveNodeAction getRemoveNodeAction() {
        return this.removeNodeAction;
    }

    /**
     * Formats a time value with MetricFormatter, letting it choose the unit automatically.
     */
    private static String formatTime(long value) {
        StringBuffer buffer = new StringBuffer();
        MetricFormatter.appendValue(buffer, value, MeasureUnit.TIME, TimeUnit.automatic);
        return buffer.toString();
    }

    @Override
    protected void onDoubleClick() {
        // Runs the graph layout action with a synthetic event of id 0 and no command string.
        this.layoutAction.actionPerformed(new ActionEvent(this, 0, (String) null));
    }

    @Override
    protected String getTitle() {
        return "Call graph";
    }

    @Override
    protected String getTooltip($B itemView) {
        String buffer = null;
        H edge = itemView.D();
        ObjectReference call = this.callsByEdge.get(edge);
        if (call != null) {
            buffer = new StringBuffer().append("Time: ").append(formatTime(call.getSize())).append(", Calls: ").append(call.getCount()).toString();
        }
        if (this.frame.isGraphEnabled() && getAggregation() == AggregationSettings.METHOD) {
            X node = itemView.C();
            CallStats stats = this.methodsByNode.get(node);
            if (stats != null) {
                MethodRef method = getSnapshotModel().findMethod(stats.getId());
                if (method != null) {
                    buffer = buildTooltipHtml(method);
                }
            }
        }
        return buffer;
    }

    public AggregationSettings getAggregation() {
        // The aggregation comes from the filter panel, as set by loadSnapshot.
        return this.filterPanel.getAggregation();
    }

    /**
     * Wraps the name and the verbose signature in <html>. When the signature holds a comma (char
     * 44), each parameter goes on its own line after four non-breaking spaces, with commas kept
     * between parameters. For example, "int, String" becomes the name, "(", a line for "int,", a
     * line for "String", then ")".
     */
    private String buildTooltipHtml(MethodRef method) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        buffer.append(escapeHtml(method.getMethodName()));
        buffer.append("(");
        String signature = SignatureParser.getVerbose(method.getMethodSignature());
        // one parameter per line when there are several
        if (signature.indexOf(44) > -1) {
            StringTokenizer tokenizer = new StringTokenizer(signature, ",");
            while (tokenizer.hasMoreTokens()) {
                buffer.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;");
                buffer.append(tokenizer.nextToken().trim());
                if (tokenizer.hasMoreTokens()) {
                    buffer.append(",");
                }
            }
        } else {
            buffer.append(signature);
        }
        buffer.append(")");
        buffer.append("</html>");
        return buffer.toString();
    }

    private static String escapeHtml(String text) {
        // Replaces only < and >; all other characters are left as they are.
        return text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    public Action getShowSourceAction() {
        return this.showSourceAction;
    }

    public Action getShowBytecodeAction() {
        return this.showBytecodeAction;
    }

    public LayoutAction getLayoutStyleOne() {
        return this.layoutStyleOne;
    }

    public LayoutAction getLayoutStyleFour() {
        return this.layoutStyleFour;
    }

    public LayoutAction getLayoutStyleTwo() {
        return this.layoutStyleTwo;
    }

    public LayoutAction getLayoutStyleThree() {
        return this.layoutStyleThree;
    }

    /**
     * Returns null when methodsByNode has no entry for getSelected(), and otherwise whatever the
     * model finds for that id.
     */
    private MethodRef findSelectedInfo() {
        CallStats stats = this.methodsByNode.get(getSelected());
        if (stats == null) {
            return null;
        }
        Long methodId = stats.getId();
        return getSnapshotModel().findMethod(methodId);
    }

    /**
     * The main panel of the provider's window resolves method ids to MethodRef for labels,
     * tooltips and the show actions.
     */
    private MainViewPanel getSnapshotModel() {
        return getProvider().getContext().getMainPanel();
    }

    @Override
    protected boolean usesWhiteBackground() {
        return false;
    }

    public float getMinPercent() {
        return this.minPercent;
    }

    /**
     * Stores the new threshold, then prunes pendingEdges. An entry is dropped if its call became
     * attached in the meantime or if diagram.ĉ(node) is false. An entry whose far method now meets
     * the threshold is dropped and clears the overflow side its expansion set. No calls are drawn
     * here; their attachment stays FALSE, so a later expansion can draw them.
     */
    public void setMinPercent(float minPercent) {
        this.minPercent = minPercent;
        // drop pending calls that are resolved or gone, and clear the overflow mark of those now above the threshold
        Iterator<PendingEdge> iterator = this.pendingEdges.iterator();
        while (iterator.hasNext()) {
            PendingEdge pending = iterator.next();
            G diagram = this.canvas.B();
            if (pending.call.getAttachment().equals(Boolean.TRUE) || !diagram.ĉ(pending.node)) {
                iterator.remove();
            } else if (pending.method.getTotal() * 100 >= minPercent * ((float) this.totalInherent)) {
                iterator.remove();
                ArrowCell cell = (ArrowCell) diagram.Ƙ(pending.node);
                // Incoming entries came from the callerSelection loop, which set the right
                // overflow; the others came from the calleeSelection loop, which set the left one.
                if (pending.incoming) {
                    cell.setRightOverflow(false);
                } else {
                    cell.setLeftOverflow(false);
                }
            }
        }
    }

    @Override
    public void onShown() {
        super.onShown();
        this.frame.refreshGraph();
    }

    /**
     * Static package-level gateway to findSelectedInfo; the two inner show actions call it with
     * their owner.
     */
    static MethodRef getSelectedInfo(CallGraphPanel panel) {
        return panel.findSelectedInfo();
    }

    /**
     * Opens the selected method's declaring class in the current window, then clears the
     * selection; it does nothing when no method lies behind the selection. It starts disabled
     * until onSelectionChanged enables it.
     */
    private class ShowSourceAction extends ToolbarAction {
        final CallGraphPanel owner = CallGraphPanel.this;

        public ShowSourceAction() {
            super();
            putValue("Name", "Show Source");
            putValue("SmallIcon", FrontendUtil.loadImage("source_16.png"));
            setEnabled(false);
        }

        @Override // java.awt.event.ActionListener
        public void actionPerformed(ActionEvent e) {
            MethodRef method = CallGraphPanel.getSelectedInfo(this.owner);
            if (method == null) {
                return;
            }
            FrontendWindow window = this.owner.getProvider().getContext();
            FrontendApplication.getInstance().openEntryInCurrentWindow(window, method.getDeclaringClassInfo(), method, window.getSession());
            this.owner.clearSelection(true);
        }
    }

    /**
     * Records a call refused by the threshold. node is the expanded X whose overflow mark it
     * holds, method is the far end's CallStats tested against minPercent, and incoming says which
     * side was marked. Equality and hash use only call, so pendingEdges keeps one entry per
     * ObjectReference.
     */
    private static class PendingEdge {
        X node;
        boolean incoming;
        ObjectReference call;
        CallStats method;

        /**
         * The callee parameter is stored as method; applyExpansions passes the fromId's stats in
         * its first loop and the toId's stats in its second.
         */
        public PendingEdge(ObjectReference call, CallStats callee, X node, boolean incoming) {
            this.call = call;
            this.method = callee;
            this.node = node;
            this.incoming = incoming;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            PendingEdge other = (PendingEdge) obj;
            return this.call.equals(other.call);
        }

        public int hashCode() {
            return this.call.hashCode();
        }
    }

    /**
     * Works like ShowSourceAction but calls openEntryInNewWindow, so the method opens in a
     * separate window before the selection is cleared.
     */
    private class ShowBytecodeAction extends ToolbarAction {
        final CallGraphPanel owner = CallGraphPanel.this;

        public ShowBytecodeAction() {
            super();
            putValue("Name", "Show Bytecode");
            putValue("SmallIcon", FrontendUtil.loadImage("bytecode_16.png"));
            setEnabled(false);
        }

        @Override // java.awt.event.ActionListener
        public void actionPerformed(ActionEvent e) {
            MethodRef method = CallGraphPanel.getSelectedInfo(this.owner);
            if (method == null) {
                return;
            }
            FrontendWindow window = this.owner.getProvider().getContext();
            FrontendApplication.getInstance().openEntryInNewWindow(window, method.getDeclaringClassInfo(), method, window.getSession());
            this.owner.clearSelection(true);
        }
    }
}
