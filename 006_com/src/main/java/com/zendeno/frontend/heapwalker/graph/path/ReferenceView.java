/*
 * Hosts a heap walker session's reference graph with its toolbar, menu and popup actions, and
 * keeps the chosen layout in step across them. onInit creates the ReferenceGraphTab, the actions
 * and the layout button group, then the graph, and finally hands the graph to the graph actions;
 * configureMenu and layoutPanel place these objects, so both rely on onInit having run. The
 * toolbar's layout items and the menu's layout items share button models, and onLayoutSelected
 * updates that group, the mouse handler and the graph's layout algorithm. showNodes and
 * resetFilter switch the graph between a chosen object set and its full content, recorded in the
 * filtered flag.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.MenuToolbarAction;
import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.response.ModelUpdate;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker2.GraphView;
import com.zendeno.frontend.heapwalker.references.ObjectHolder;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.ClearGraphAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.FindPathAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.GraphToolbarAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.RemoveAllButSelectedAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.RemoveItemAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.RemoveUnconnectedAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.ShowIncomingReferencesAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.ShowOutgoingReferencesAction;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.view.actions.ExportViewAction;
import com.zendeno.frontend.view.graph.FitContentAction;
import com.zendeno.frontend.view.graph.LayoutAction;
import com.zendeno.frontend.view.graph.LayoutListener;
import com.zendeno.frontend.view.graph.ZoomAction;
import com.zendeno.frontend.view.graph.ZoomFitAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ItemEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import net.miginfocom.swing.MigLayout;

/**
 * View with the reference graph and its actions.
 */
public class  ReferenceView extends ExportView implements LayoutListener, ObjectHolder
{
    /**
     * Shared layout icon, used by the toolbar's layout button here and by the layout submenus of
     * both menus.
     */
    public static final Icon layoutIcon = FrontendUtil.loadImage("layouter_16.png");

    /**
     * Heap walker graph session; source of the profile, and refreshed after every filter change.
     */
    private GraphView session;

    /**
     * Tab controller, created first in onInit; supplies the selection, instance, toggle and back
     * actions and reacts to activation, reloads and filter resets.
     */
    private ReferenceGraphTab controller;
    /**
     * These hold the incoming-references, outgoing-references, graph toolbar and clear-graph
     * actions; loadSettings and chooseOutputFile return the first two.
     */
    private ShowIncomingReferencesAction orbitLayout;
    private ShowOutgoingReferencesAction treeLayout;
    private GraphToolbarAction gridLayout;
    private ClearGraphAction layoutChanger;

    /**
     * The four layout choices; onLayoutSelected receives one of them and passes its layout type to
     * the graph.
     */
    private LayoutAction radioDefault;
    private LayoutAction radioWide;
    private LayoutAction radioTall;
    private LayoutAction radioNarrow;
    private FindPathAction reorderAction;

    /**
     * Zoom actions, each shown both in the layout bar and in the Zoom submenu.
     */
    private ZoomAction zoomIn;
    private ZoomAction zoomOut;
    private FitContentAction zoomActual;
    private ZoomFitAction zoomFit;

    /**
     * Removal actions; storeSettings returns removeItem.
     */
    private RemoveUnconnectedAction pinAction;
    private RemoveAllButSelectedAction hideAction;
    private RemoveItemAction removeItem;

    /**
     * Toolbar action built around the JMenu that holds the layout radio items.
     */
    private MenuToolbarAction layoutButton;
    /**
     * Group of the four toolbar layout items; configureMenu reuses their models and selectLayout
     * searches it.
     */
    private ButtonGroup layoutGroup;
    private ReferenceGraph graph;
    /**
     * True after showNodes narrowed the graph to chosen objects, false after resetFilter.
     */
    private boolean filtered;

    public ReferenceView(GraphView session, SectionContainer frame)
    {
        super(frame);
        this.session = session;
        resetPanel();
    }

    /**
     * Returns the graph in this view
     */
    public ReferenceGraph getGraph()
    {
        return graph;
    }

    public ReferenceGraphTab getController()
    {
        return controller;
    }


    @Override
    public void onSelected()
    {
        // Base selection handling runs first, then the tab is told it became active.
        super.onSelected();
        controller.onActivate();
    }


    @Override
    protected boolean writeContent(PrintWriter writer, File file)
    {
        // Always returns false and leaves the writer and file untouched.
        return false;
    }

    /**
     * If active, applies the controller's filter and resets the graph filter.
     */
    public void setFilterMode(boolean active)
    {
        // Passing false does nothing; passing true resets the tab first, then resetFilter clears
        // the selection and flag and resets the graph.
        if (active)
        {
            controller.onReset();
            resetFilter();
        }
    }

    public RemoveUnconnectedAction getPinAction()
    {
        return pinAction;
    }

    public ClearGraphAction getLayoutChanger()
    {
        return layoutChanger;
    }

    public RemoveItemAction storeSettings()
    {
        return removeItem;
    }

    public RemoveAllButSelectedAction getHideAction()
    {
        return hideAction;
    }

    public ShowIncomingReferencesAction loadSettings()
    {
        return orbitLayout;
    }

    public ShowOutgoingReferencesAction chooseOutputFile()
    {
        return treeLayout;
    }

    public GraphToolbarAction getGridLayout()
    {
        return gridLayout;
    }

    /**
     * Returns the action used for zooming in
     */
    public ZoomAction getZoomIn()
    {
        return zoomIn;
    }

    /**
     * Returns the action used for zooming out
     */
    public ZoomAction getZoomOut()
    {
        return zoomOut;
    }

    public FitContentAction getZoomActual()
    {
        return zoomActual;
    }

    public ZoomFitAction getZoomFit()
    {
        return zoomFit;
    }

    public LayoutAction getRadioDefault()
    {
        return radioDefault;
    }

    public LayoutAction getRadioWide()
    {
        return radioWide;
    }

    public LayoutAction getRadioTall()
    {
        return radioTall;
    }

    public LayoutAction getRadioNarrow()
    {
        return radioNarrow;
    }

    /**
     * Returns the total number of nodes in the graph
     */
    public int getNodeCount()
    {
        // Needs the graph created in onInit; called earlier, the graph field is null and this
        // throws NullPointerException.
        return graph.canvas.getGraph().nodeCount();
    }

    public Action getReorderAction()
    {
        return reorderAction;
    }

    @Override
    public ExportViewAction getExportPanel()
    {
        // The export format is set from the current listener on every call, before the action is
        // returned.
        graph.setExportFormat(getListener());
        return graph.getExportAction();
    }

    @Override
    protected void onInit()
    {
        super.onInit();

        // The tab comes first; the graph comes after the actions, which its popup menu shows.
        controller = new ReferenceGraphTab(session, this);

        // These actions are created without a graph; attachGraphs supplies it once the graph
        // exists.
        orbitLayout = new ShowIncomingReferencesAction();
        treeLayout = new ShowOutgoingReferencesAction();
        gridLayout = new GraphToolbarAction();
        layoutChanger = new ClearGraphAction(this);

        reorderAction = new FindPathAction();
        pinAction = new RemoveUnconnectedAction();
        hideAction = new RemoveAllButSelectedAction();
        removeItem = new RemoveItemAction();

        // Each LayoutAction gets this view and a fixed layout number; the menu order below
        // (default, wide, narrow, tall) does not follow those numbers.
        radioDefault = new LayoutAction(this, 1);
        radioWide = new LayoutAction(this, 4);
        radioNarrow = new LayoutAction(this, 2);
        radioTall = new LayoutAction(this, 3);

        // The two zoom factors are reciprocals: 4/3 × 3/4 = 1.
        zoomIn = new ZoomAction(graph, 4/3.0);
        zoomOut = new ZoomAction(3/4.0);
        zoomActual = new FitContentAction();
        zoomFit = new ZoomFitAction();

        layoutGroup = new ButtonGroup();

        // This menu collects the four radio items for the group and is handed to layoutButton.
        JMenu layoutMenu = new JMenu();
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(radioDefault)));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(radioWide)));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(radioNarrow)));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(radioTall)));

        layoutButton = new MenuToolbarAction(layoutMenu, 0);
        layoutButton.setEnabled(true);
        // Needs the group filled first, so the default layout is checked from the start.
        selectLayout(radioDefault);
        graph = new ReferenceGraph(this);
        // Must follow graph creation, since this is where the actions receive the graph reference.
        attachGraphs();
    }

    /**
     * Gives the graph to the eleven graph actions; layoutChanger received the view in its
     * constructor, and the layout radios reach the graph through onLayoutSelected.
     */
    private void attachGraphs()
    {
        orbitLayout.setGraph(graph);
        treeLayout.setGraph(graph);
        gridLayout.setGraph(graph);
        reorderAction.setGraph(graph);

        zoomIn.setGraph(graph);
        zoomOut.setGraph(graph);
        zoomActual.setGraph(graph);
        zoomFit.setGraph(graph);

        pinAction.setGraph(graph);
        hideAction.setGraph(graph);
        removeItem.setGraph(graph);
    }

    @Override
    protected void configureMenu(MenuBuilder menuBuilder)
    {
        super.configureMenu(menuBuilder);

        // The view menu lists the graph actions in groups split by separators, ending with help at
        // low priority.
        menuBuilder.addAction(orbitLayout, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(treeLayout, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(gridLayout, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        menuBuilder.addAction(removeItem, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(pinAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(hideAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        menuBuilder.addAction(reorderAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        menuBuilder.addAction(controller.getSelectedObjectsAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(controller.getInstancesAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        JMenu subMenu = new KeyBindings("Zoom");
        subMenu.setIcon(FrontendUtil.spacerIcon);
        subMenu.add(zoomIn);
        subMenu.add(zoomOut);
        subMenu.add(zoomFit);
        subMenu.add(zoomActual);
        menuBuilder.addItem(subMenu, MenuBuilder.PRIORITY_NORMAL);

        subMenu = new KeyBindings("Layout");
        subMenu.setIcon(layoutIcon);
        // the menu items share their models with the toolbar's layout items
        Enumeration elements = layoutGroup.getElements();
        while (elements.hasMoreElements())
        {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem)elements.nextElement();
            // The copy takes text and handler from the action, then swaps in the toolbar item's
            // model, so checking an item in either place updates the same group.
            JRadioButtonMenuItem copy = new JRadioButtonMenuItem(item.getAction());
            copy.setModel(item.getModel());
            subMenu.add(copy);
        }
        menuBuilder.addItem(subMenu, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        // Added as a plain action here, while LayoutMenu wraps the same action in a checkbox bound
        // to its model.
        menuBuilder.addAction(controller.getToggleAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(layoutChanger, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        // The cast assumes the session is a FrontendFrame.
        menuBuilder.addAction(((FrontendFrame)getSession()).getHelpAction(), MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected void layoutPanel()
    {
        super.layoutPanel();

        // Layout bar on the west edge and graph in the center; graph must already exist from
        // onInit.
        JPanel panel = getContentPanel();
        panel.setBackground(Color.WHITE);
        panel.add(createLayoutBar(), BorderLayout.WEST);

        panel.add(graph, BorderLayout.CENTER);
        applyDefaultBorder();
    }

    private JComponent createLayoutBar()
    {
        // One column with each component on its own row, no gap between rows and a 3-pixel right
        // inset; groups are split by the 6-pixel struts from createSpacer.
        JPanel app = new JPanel(new MigLayout("insets 0 0 0 3, wrap", "[]", "[]0"));
        app.setBackground(Color.WHITE);

        app.add(ButtonUtils.applyDefaultStyle(zoomIn.createButton(false)));
        app.add(ButtonUtils.applyDefaultStyle(zoomOut.createButton(false)));
        app.add(ButtonUtils.applyDefaultStyle(zoomFit.createButton(false)));
        app.add(ButtonUtils.applyDefaultStyle(zoomActual.createButton(false)));
        app.add(createSpacer());

        app.add(ButtonUtils.applyDefaultStyle(orbitLayout.createButton(false)));
        app.add(ButtonUtils.applyDefaultStyle(treeLayout.createButton(false)));
        app.add(createSpacer());

        app.add(ButtonUtils.applyDefaultStyle(removeItem.createButton(false)));
        app.add(ButtonUtils.applyDefaultStyle(pinAction.createButton(false)));
        app.add(createSpacer());

        // The layout button gets the shared icon and a fixed tooltip in place of what the action
        // supplies.
        JButton button = layoutButton.createButton(false);
        button.setIcon(layoutIcon);
        button.setToolTipText("Select a layout for the reference graph");
        app.add(ButtonUtils.applyDefaultStyle(button));
        return app;
    }

    private Component createSpacer()
    {
        return Box.createVerticalStrut(6);
    }

    @Override
    public void onLayoutSelected(LayoutAction layoutAction)
    {
        // The order matters: the mouse handler and radio group are updated and the whole frame
        // content is painted synchronously, so the new selection is on screen before
        // setLayoutAlgorithm re-lays out the graph.
        graph.getMouseHandler().setSelectedAction(layoutAction);
        selectLayout(layoutAction);
        JComponent component = (JComponent) ((FrontendFrame) getProfile().getSession()).getContentPane();
        component.paintImmediately(0, 0, component.getWidth(), component.getHeight());
        graph.setLayoutAlgorithm(layoutAction.getLayoutType());
    }

    @Override
    public void onItemAdded(ItemEvent event)
    {
        super.onItemAdded(event);
        // After the base class handles the new item, the tab reloads its data.
        controller.reload();
    }

    public void setCollapsed(boolean collapsed)
    {
        // Passing false disposes the tab controller; labels are enabled only while collapsed is
        // true.
        if (!collapsed) controller.dispose();
        graph.setLabelsEnabled(collapsed);
    }

    public int getLevel()
    {
        return controller.getThroughput().getWarningThreshold();
    }

    public void setLevel(int level)
    {
        controller.getThroughput().setWarningThreshold(level);
        // The configuration defaults are saved right after each change.
        ConfigStore.getInstance().saveDefault();
    }

    public HeapWalkerView getProfile()
    {
        return session.getView().getHeapWalker();
    }

    private void selectLayout(LayoutAction layout)
    {
        // The same identity search as LayoutMenu.setSelectedAction, but over this view's own
        // group; an unknown action leaves the selection unchanged.
        Enumeration elements = layoutGroup.getElements();
        while (elements.hasMoreElements())
        {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem)elements.nextElement();
            if (layout == item.getAction())
            {
                layoutGroup.setSelected(item.getModel(), true);
                break;
            }
        }
    }

    public GraphView getGraphView()
    {
        return session;
    }

    public void resetGraph()
    {
        graph.reset();
    }

    @Override
    public HeapClassData getObject()
    {
        // The ObjectHolder result is whatever class is currently selected in the graph.
        return graph.getSelectedClass();
    }

    public JPopupMenu createContextMenu()
    {
        // A new popup is built on every call and filled by the tab controller.
        ToolTipFreePopupMenu jPopupMenu = new ToolTipFreePopupMenu();
        controller.populatePopupMenu(jPopupMenu);
        return jPopupMenu;
    }

    public void showNodes(List objects)
    {
        // Both filter methods first clear the selection, then set the flag, update the graph and
        // ask the session to refresh.
        graph.resetSelection(false);
        filtered = true;
        graph.selectObjects(objects);
        session.refreshGraph();
    }

    public void resetFilter()
    {
        graph.resetSelection(false);
        filtered = false;
        graph.reset();
        session.refreshGraph();
    }

    public boolean isFiltered()
    {
        return filtered;
    }

    public void setData(ModelUpdate modelUpdate)
    {
        // Path results are passed straight to the graph.
        graph.onPathResult(modelUpdate);
    }

    public Action getBackAction()
    {
        // The back action comes from the tab controller.
        return controller.getSharedAction();
    }
}
