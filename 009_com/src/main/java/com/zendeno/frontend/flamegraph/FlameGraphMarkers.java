/*
 * Controller of the flame graph's box graph. It reads the flame graph colorizations from the
 * global configuration and saves them through it. The renderer serves as both canvas and surface.
 * It builds the details window, the node actions and the popup menu entries. A selection change is
 * passed to the view as the selected node's method path, root side first. Marker colors come from
 * a counter that steps back over colors no colorization uses any more.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.boxgraph.BoxDetailsWindow;
import com.welneria.framework.gui.boxgraph.BoxGraphCanvas;
import com.welneria.framework.gui.boxgraph.BoxGraphController;
import com.welneria.framework.gui.boxgraph.BoxGraphSupport;
import com.welneria.framework.gui.boxgraph.BoxGraphSurface;
import com.welneria.framework.gui.boxgraph.Colorization;
import com.welneria.framework.gui.menus.ContextMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.tools.FilterAction;
import com.welneria.framework.text.TextMatcher;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.ui.Labels;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.nodeactions.AddClassColorizationAction;
import com.zendeno.frontend.nodeactions.AddPackageColorizationMenu;
import com.zendeno.frontend.nodeactions.ShowBytecodeAction;
import com.zendeno.frontend.nodeactions.ShowSourceAction;
import com.zendeno.model.Configuration;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

/** Extends {@link BoxGraphController} with the colorizations and actions of the flame graph. */
public class FlameGraphMarkers extends BoxGraphController<FlameNode> {

    /**
     * Shared STARTS_WITH matcher given to every colorization that addMarker creates.
     */
    private static final TextMatcher markerStyle =
                    new TextMatcher().setMode(TextMatcher.Mode.STARTS_WITH);

    private FlameGraphView view;

    /**
     * These five actions are created in initActions, so the fields and their getters return null
     * until that has run.
     */
    private FilterAction filterBar;
    private ShowSourceAction nodeHighlighter;
    private ShowBytecodeAction colorizer;
    private AddPackageColorizationMenu headerView;
    private AddClassColorizationAction statusPanel;

    /**
     * Index of the next color to hand out. It starts at 1, rises with each nextColor call and may
     * be lowered again by nextColor or releaseColor.
     */
    private int colorIndex = 1;

    public FlameGraphMarkers(FlameGraphView view) {
        this.view = view;
    }

    @Override
    public List<Colorization> getColorizations() {
        return Configuration.getInstance().getGuiConfig().getFlameGraphColorizations();
    }

    @Override
    public void saveColorizations() {
        Configuration.getInstance().save();
    }

    @Override
    public BoxGraphCanvas<FlameNode> createCanvas() {
        return new FlameGraphRenderer(this);
    }

    public FlameGraphRenderer getRenderer() {
        // getCanvas is overridden to return this method, so the cast goes through super.getCanvas
        // to reach the canvas the framework built.
        return (FlameGraphRenderer) super.getCanvas();
    }

    public FlameGraphView getView() {
        return view;
    }

    public FilterAction getFilterBar() {
        return filterBar;
    }

    public AddPackageColorizationMenu getHeaderView() {
        return headerView;
    }

    public AddClassColorizationAction getStatusPanel() {
        return statusPanel;
    }

    protected FlameGraphDetails createDetails() {
        return new FlameGraphDetails(this);
    }

    @Override
    protected void selectionChanged(BoxGraphSupport.SelectionEvent<FlameNode> selectedNode, boolean clicked) {
        super.selectionChanged(selectedNode, clicked);

        FlameNode node = selectedNode.node;
        List<ObjectLocation> methodList;
        if (node != null) {
            // getPath returns a fresh list ordered from the node upward, so reversing it here puts
            // the root side first and leaves the node unchanged.
            methodList = node.getPath();
            Collections.reverse(methodList);
        }
        else {
            // With nothing selected, the view receives an empty list and shows only its visible
            // methods, or no path at all.
            methodList = Collections.emptyList();
        }

        getView().setNodeList(methodList);
    }

    @Override
    protected void initActions() {
        super.initActions();

        filterBar = new FilterAction(this);
        nodeHighlighter = new ShowSourceAction(this);
        colorizer = new ShowBytecodeAction(this);
        headerView = new AddPackageColorizationMenu(this);
        statusPanel = new AddClassColorizationAction(this);
    }

    @Override
    protected void fillPopupMenu(MenuBuilder menuBuilder, BoxGraphSupport.PopupEvent<FlameNode> event) {
        super.fillPopupMenu(menuBuilder, event);

        ClassDescriptor2 methodInfo = event.node.getMethodInfo();
        // The source and bytecode entries appear only when the node has method info with source
        // available and the view is not at package level. Then they go near the top, followed by a
        // separator.
        if (methodInfo != null && methodInfo.isSourceAvailable() && view.getViewType() != AggregationLevel.PACKAGE) {
            nodeHighlighter.update(event);
            menuBuilder.add(nodeHighlighter, MenuBuilder.PRIORITY_TOP + 10);
            colorizer.update(event);
            menuBuilder.add(colorizer, MenuBuilder.PRIORITY_TOP + 10);
            menuBuilder.addSeparator(MenuBuilder.PRIORITY_TOP + 10);
        }

        // The package and class colorization entries go near the bottom for every node, whether or
        // not the top entries were added.
        headerView.update(event);
        menuBuilder.add(headerView.getMenu(), MenuBuilder.PRIORITY_BOTTOM - 10);
        statusPanel.update(event);
        menuBuilder.add(statusPanel, MenuBuilder.PRIORITY_BOTTOM - 10);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_BOTTOM - 10);
    }

    public void buildMenu(ContextMenu menu) {
        menu.addAction(getResetViewAction(), ContextMenu.DEFAULT_GROUP);
    }

    /** Adds a colorization for the given text with the next free color. */
    public void addMarker(String rule) {
        Colorization colorization = new Colorization(rule, markerStyle, nextColor());
        // The new colorization is put at the head of the configured list before listeners are told
        // of the change.
        getColorizations().addFirst(colorization);
        colorizationsChanged();
    }

    public void openNodeInNewView(FlameNode e) {
        FrontendFrame mainFrame = (FrontendFrame) view.getParentFrame();
        FrontendApplication.getInstance().openInNewView(mainFrame, e.getMethodInfo(), e.getStackEntry(),
                        mainFrame.getSessionConf(), mainFrame.getSessionData());
    }

    public void openNodeInCurrentView(FlameNode e) {
        FrontendFrame mainFrame = (FrontendFrame) view.getParentFrame();
        FrontendApplication.getInstance().openInCurrentView(mainFrame, e.getMethodInfo(), e.getStackEntry(),
                        mainFrame.getSessionConf(), mainFrame.getSessionData());
    }

    /**
     * Trace with colorIndex 4, where only the color at index 1 is still used: index 3 is unused,
     * so the counter drops to 3; index 2 is unused, so it drops to 2; index 1 is in use, so the
     * loop stops. Color 2 is returned and colorIndex becomes 3. The loop never goes below 1.
     */
    @Override
    protected Color nextColor() {
        // Skip color indices that are no longer in use.
        while (colorIndex > 1 && !isColorInUse(Labels.getColor(colorIndex - 1))) {
            colorIndex--;
        }

        return Labels.getColor(colorIndex++);
    }

    private boolean isColorInUse(Color color) {
        // Colors are compared with equals, so any colorization with an equal color value counts as
        // using it.
        return getColorizations().stream().anyMatch((Colorization x) -> x.getColor().equals(color));
    }

    @Override
    protected void releaseColor() {
        // Steps the counter back by one without checking which color was released.
        colorIndex--;
    }

    @Override
    public BoxGraphCanvas getCanvas() {
        return getRenderer();
    }

    @Override
    protected BoxDetailsWindow createDetailsWindow() {
        return createDetails();
    }

    @Override
    public BoxGraphSurface getSurface() {
        return getRenderer();
    }

    @Override
    public BoxGraphSurface createSurface() {
        // Surface and canvas are the same renderer object, so creating a surface creates a canvas.
        return createCanvas();
    }

}
