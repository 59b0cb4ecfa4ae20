/*
 * The tab that hosts the reference graph. It creates the ObjectGraphPanel and the
 * ReferenceGraphView, builds every graph action and binds it to the view, places a vertical
 * toolbar to the left of the graph, and adds its entries to the menu. The four LayoutAction
 * instances receive this tab as their listener, so choosing one calls back into onLayoutSelected.
 * There the layout is applied, the shared radio group is updated, and the window is repainted at
 * once. showObjects sets the layoutRunning flag and stopLayout clears it. The depth limit is read
 * from and written to the session's graph instance-limit setting.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.ActionPopupMenu;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.MenuAction;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.ToolbarButtons;
import com.welneria.framework.gui.quicksearch.QuickSearchHandler;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.snapshot.BnListResponse;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.view.detail.action.ExportViewAction;
import com.zendeno.frontend.graph.actions.FindAction;
import com.zendeno.frontend.graph.actions.FitContentAction;
import com.zendeno.frontend.graph.actions.GraphComponent;
import com.zendeno.frontend.graph.actions.LayoutAction;
import com.zendeno.frontend.ui.widgets.graph.ResetZoomAction;
import com.zendeno.frontend.ui.widgets.graph.ZoomAction;
import com.zendeno.frontend.views.ViewContainer;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views4.GraphView;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.PathToGcView;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.graph.actions.HighlightAction;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.graph.actions.InfoAction;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.graph.actions.PathAction;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.graph.actions.PathSearchAction;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.graph.actions.PrimaryLayoutAction;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.graph.actions.RemoveAction;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.graph.actions.SecondaryLayoutAction;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.graph.actions.TertiaryLayoutAction;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.ProfilerConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class ReferenceGraphTab extends ExportableView<SessionFrame> implements QuickSearchHandler,
    LayoutAction.LayoutListener, PathToGcView
{
    private GraphView context;
    private ObjectGraphPanel graphPanel;
    private PrimaryLayoutAction layoutAction;
    private SecondaryLayoutAction layoutAction2;
    private TertiaryLayoutAction layoutAction3;
    /**
     * Four layout choices built with this tab as listener and with the arguments 1, 4, 2 and 3 for
     * P, Q, S and R.
     */
    private LayoutAction layoutActionP;
    private LayoutAction layoutActionQ;
    private LayoutAction layoutActionR;
    private LayoutAction layoutActionS;
    private RemoveAction removeAction;
    private ZoomAction zoomInAction;
    private ZoomAction zoomOutAction;
    private FitContentAction fitContentAction;
    private ResetZoomAction resetZoomAction;
    private FindAction findAction;
    private PathAction pathAction;
    private HighlightAction highlightAction;
    private InfoAction infoAction;
    /**
     * Wraps the radio submenu so the toolbar's layout toggle button can open it.
     */
    private MenuAction layoutMenuAction;
    /**
     * Radio group over the P, Q, S and R items; selectLayoutItem keeps it in step with the applied
     * layout.
     */
    private ButtonGroup layoutGroup;
    private ReferenceGraphView graphView;
    /**
     * Set by showObjects and cleared by stopLayout; read through isLayoutRunning.
     */
    private boolean layoutRunning;
    private PathSearchAction pathSearchAction;

    public ReferenceGraphTab( GraphView context, ViewContainer parentView )
    {
        super( parentView );
        this.context = context;
        init();
    }

    public ReferenceGraphView getGraphView()
    {
        return this.graphView;
    }

    public ObjectGraphPanel getGraphPanel()
    {
        return this.graphPanel;
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        // The base view is deactivated first, then the graph panel.
        graphPanel.deactivate();
    }

    @Override
    protected boolean writeBody( PrintWriter to, File bodyFile )
    {
        // Returns false without writing anything.
        return false;
    }

    public void initialize( boolean isSelected )
    {
        // Has an effect only when selected: it clears the panel's content, then stopLayout clears
        // the graph view and resets layoutRunning. With false, nothing happens.
        if ( isSelected )
        {
            graphPanel.clear();
            stopLayout();
        }
    }

    public PathAction getPathAction()
    {
        return pathAction;
    }

    public HighlightAction getHighlightAction()
    {
        return highlightAction;
    }

    public InfoAction getInfoAction()
    {
        return infoAction;
    }

    public PrimaryLayoutAction getPrimaryLayoutAction()
    {
        return layoutAction;
    }

    public SecondaryLayoutAction getSecondaryLayoutAction()
    {
        return layoutAction2;
    }

    public TertiaryLayoutAction getTertiaryLayoutAction()
    {
        return layoutAction3;
    }

    public ZoomAction getZoomInAction()
    {
        return zoomInAction;
    }

    public FindAction getFindAction()
    {
        return findAction;
    }

    public ZoomAction getZoomOutAction()
    {
        return zoomOutAction;
    }
    public FitContentAction getFitContentAction()
    {
        return fitContentAction;
    }

    public ResetZoomAction getResetZoomAction()
    {
        return resetZoomAction;
    }

    public PathSearchAction getPathSearchAction()
    {
        return pathSearchAction;
    }

    public LayoutAction getLayoutActionP()
    {
        return layoutActionP;
    }

    public LayoutAction getLayoutActionQ()
    {
        return layoutActionQ;
    }

    public LayoutAction getLayoutActionR()
    {
        return layoutActionR;
    }

    public LayoutAction getLayoutActionS()
    {
        return layoutActionS;
    }

    @Override
    public ExportViewAction getExportAction()
    {
        // Installs the current export callback on every call, so the returned action always uses
        // the latest callback.
        graphView.setExportCallback( getExportCallback() );
        return graphView.getExportAction();
    }

    @Override
    protected void createActions()
    {
        super.createActions();

        layoutAction = new PrimaryLayoutAction();
        layoutAction2 = new SecondaryLayoutAction();
        layoutAction3 = new TertiaryLayoutAction();
        removeAction = new RemoveAction();
        pathAction = new PathAction();
        highlightAction = new HighlightAction();
        infoAction = new InfoAction();
        // The path search action receives the tab itself, not the graph view, and initActions does
        // not bind it.
        pathSearchAction = new PathSearchAction( this );

        layoutActionP = new LayoutAction( this, 1 );
        layoutActionQ = new LayoutAction( this, 4 );
        layoutActionS = new LayoutAction( this, 2 );
        layoutActionR = new LayoutAction( this, 3 );
        // The zoom factors are reciprocals: 4/3 × 3/4 = 1.
        zoomInAction  = new ZoomAction( graphView, 4.0 / 3.0 );
        zoomOutAction  = new ZoomAction( 3.0 / 4.0 );
        fitContentAction = new FitContentAction();
        resetZoomAction = new ResetZoomAction();
        findAction = new FindAction();

        layoutGroup = new ButtonGroup();
        // The menu is never placed in a menu bar; it is reached only through layoutMenuAction.
        JMenu layoutMenu = new JMenu();
        // JMenu.add returns the item itself, so each radio item sits both in the menu and in
        // layoutGroup.
        layoutGroup.add( layoutMenu.add( new JRadioButtonMenuItem( layoutActionP ) ) );
        layoutGroup.add( layoutMenu.add( new JRadioButtonMenuItem( layoutActionQ ) ) );
        layoutGroup.add( layoutMenu.add( new JRadioButtonMenuItem( layoutActionS ) ) );
        layoutGroup.add( layoutMenu.add( new JRadioButtonMenuItem( layoutActionR ) ) );

        layoutMenuAction = new MenuAction( layoutMenu, 0 );
        layoutMenuAction.setEnabled( true );
        // P is the initial selection, the same default GraphMenu uses.
        selectLayoutItem( layoutActionP );
        // Binds the actions to whatever graphView holds at this point; createComponents calls
        // initActions again after it creates the view.
        initActions();
    }

    /**
     * Points twelve actions at graphView and can be called repeatedly, each call overwriting the
     * previous binding.
     */
    private void initActions()
    {
        layoutAction.setGraph( graphView );
        layoutAction2.setGraph( graphView );
        layoutAction3.setGraph( graphView );
        removeAction.setGraph( graphView );
        zoomInAction.setGraph( graphView );
        zoomOutAction.setGraph( graphView );
        fitContentAction.setGraph( graphView );
        resetZoomAction.setGraph( graphView );
        findAction.setGraph( graphView );
        pathAction.setGraph( graphView );
        highlightAction.setGraph( graphView );
        infoAction.setGraph( graphView );
    }

    @Override
    protected void populateMenu( MenuBuilder builder )
    {
        // Base entries come first. The tab then adds layout, inspection, remove, expand/collapse,
        // undo/redo/find, zoom and layout choices, and ends with the trace action.
        super.populateMenu( builder );
        builder.add( layoutAction, MenuBuilder.PRIORITY_NORMAL );
        builder.add( layoutAction2, MenuBuilder.PRIORITY_NORMAL );
        builder.add( layoutAction3, MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );

        builder.add( infoAction, MenuBuilder.PRIORITY_NORMAL );
        builder.add( pathAction, MenuBuilder.PRIORITY_NORMAL );
        builder.add( highlightAction, MenuBuilder.PRIORITY_NORMAL );
        builder.add( pathSearchAction, MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );

        builder.add( removeAction, MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );

        builder.add( graphPanel.getExpandAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( graphPanel.getCollapseAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );

        builder.add( graphView.getTabType().getUndoAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( graphView.getTabType().getRedoAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( findAction, MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );

        JMenu zoomMenu = new KeyBindings( "Zoom" );
        zoomMenu.setIcon( IconLoader.ZOOM_ICON );
        zoomMenu.add( zoomInAction );
        zoomMenu.add( zoomOutAction );
        // In this menu reset zoom comes before fit content.
        zoomMenu.add( resetZoomAction );
        zoomMenu.add( fitContentAction );
        builder.add( zoomMenu, MenuBuilder.PRIORITY_NORMAL );

        // Passes the same layoutGroup that the toolbar's layout menu uses.
        GraphComponent.addLayoutItems( builder, layoutGroup );
        builder.add( graphPanel.getTraceAction(), MenuBuilder.PRIORITY_NORMAL );

        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );
        // A bottom-priority separator, then the frame's toolbar action.
        builder.addSeparator( MenuBuilder.PRIORITY_BOTTOM );
        builder.add( getFrame().getToolbarAction(), MenuBuilder.PRIORITY_BOTTOM );
    }

    @Override
    protected void createComponents()
    {
        // The panel is created before the view. This works because ObjectGraphPanel looks the view
        // up from the tab on each call.
        graphPanel = new ObjectGraphPanel( context, this );
        graphView = new ReferenceGraphView( this );
        // Rebinds the actions now that graphView exists, before the base class builds its own
        // components.
        initActions();
        super.createComponents();
    }

    @Override
    protected void layoutPanels()
    {
        super.layoutPanels();
        JPanel panel = getBodyPanel();
        // White background to match the toolbar; the toolbar goes on the west side and the graph
        // fills the center.
        panel.setBackground( Color.WHITE );
        panel.add( createToolbar(), BorderLayout.WEST );
        panel.add( graphView, BorderLayout.CENTER );
        // The content is refreshed only after the graph view has been added.
        refreshContent();
    }

    private JComponent createToolbar()
    {
        // One column with wrap, zero row gap, and 3 pixels of right inset between the toolbar and
        // the graph.
        JPanel panel = new JPanel( new MigLayout( "insets 0 0 0 3, wrap", "[]", "[]0" ) );
        panel.setBackground( Color.WHITE );
        // createButton(false) is cast to AbstractButton so ToolbarButtons can wrap it.
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) layoutAction.createButton( false ) ) );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) layoutAction2.createButton( false ) ) );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) infoAction.createButton( false ) ) );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) pathAction.createButton( false ) ) );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) pathSearchAction.createButton( false ) ) );
        panel.add( createSeparator() );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) zoomInAction.createButton( false ) ) );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) zoomOutAction.createButton( false ) ) );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) resetZoomAction.createButton( false ) ) );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) fitContentAction.createButton( false ) ) );
        panel.add( createSeparator() );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) graphView.getTabType().getUndoAction().createButton( false ) ) );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) graphView.getTabType().getRedoAction().createButton( false ) ) );
        panel.add( ToolbarButtons.wrapButton( (AbstractButton) findAction.createButton( false ) ) );
        panel.add( createSeparator() );

        // The layout entry is a toggle button that opens layoutMenuAction's radio menu, with its
        // own icon and tooltip.
        JToggleButton layoutButton = layoutMenuAction.createToggleButton( false );
        layoutButton.setIcon( GraphComponent.LAYOUT_ICON );
        layoutButton.setToolTipText( "Select a layout for the reference graph" );
        panel.add( ToolbarButtons.wrapButton( layoutButton ) );
        return panel;
    }

    private Component createSeparator()
    {
        // A fixed 6-pixel vertical gap between groups of toolbar buttons.
        return Box.createVerticalStrut( 6 );
    }

    @Override
    public void onLayoutSelected( LayoutAction action )
    {
        // Applies the layout, then syncs the radio group so the menu shows the applied choice.
        graphView.getGraphComponent().applyLayout( action );
        selectLayoutItem( action );

        // Repaints the whole main component synchronously with paintImmediately, not later through
        // the event queue. The layout type is recorded on the view only after this repaint.
        // Assumes the frame is a SessionFrame.
        JComponent graphComponent = (JComponent) ( (SessionFrame) getHeapWalkerView().getFrame() ).getMainComponent();
        graphComponent.paintImmediately( 0, 0, graphComponent.getWidth(), graphComponent.getHeight() );
        graphView.setLayoutType( action.getLayoutType() );
    }

    public ToolbarAction getScrollPane()
    {
        // Returns the remove action; GraphMenu adds it through this getter.
        return removeAction;
    }

    @Override
    public void onFilterEvent( FilterEvent event )
    {
        super.onFilterEvent( event );
        // The base class handles the filter event before the panel refreshes its filter.
        graphPanel.refreshFilter();
    }

    public void onLayoutRunningChanged( boolean isRunning )
    {
        if ( !isRunning )
        {
            // When layout stops, the panel's work is cancelled first; refreshLayout then runs in
            // both cases with the new state.
            graphPanel.cancel();
        }
        graphView.refreshLayout( isRunning );
    }

    public int getMaxDepth()
    {
        // The depth limit is stored as the session's graph instance-limit setting.
        return graphPanel.getSessionOptions().getInstanceLimitGraph();
    }

    public void setMaxDepth( int depth )
    {
        graphPanel.getSessionOptions().setInstanceLimitGraph( depth );
        // Each change is saved at once through an asynchronous save of the config.
        ProfilerConfig.getInstance().saveAsync();
    }

    /**
     * Selects the radio item whose action is the same instance as action; if none matches, the
     * selection is left unchanged.
     */
    private void selectLayoutItem( LayoutAction action )
    {
        Enumeration<AbstractButton> buttons = layoutGroup.getElements();
        while ( buttons.hasMoreElements() )
        {
            JRadioButtonMenuItem buitton = (JRadioButtonMenuItem) buttons.nextElement();
            if ( action == buitton.getAction() )
            {
                layoutGroup.setSelected( buitton.getModel(), true );
                break;
            }
        }
    }

    public HeapWalkerView getHeapWalkerView()
    {
        return context.getOwnerView().getHeapWalker();
    }

    public GraphView getContext()
    {
        return context;
    }

    public void clearGraph()
    {
        // Only marks the view inactive; the graph content itself is cleared by stopLayout.
        graphView.setActive( false );
    }

    @Override
    public ClassData getSelectedClassData()
    {
        return graphView.getSelectedHeapObject();
    }

    public JPopupMenu createPopupMenu()
    {
        ActionPopupMenu popupMenu = new ActionPopupMenu();
        graphPanel.populatePopup( popupMenu );
        return popupMenu;
    }

    public void showObjects( List<BaseTreeModel> objects )
    {
        // Starts an update on the view, marks layout as running, selects the objects in the view,
        // then asks the context to refresh the graph.
        graphView.beginUpdate();
        layoutRunning = true;
        graphView.selectObjects( objects );
        context.refreshGraph();
    }

    public void stopLayout()
    {
        // The same sequence as showObjects, except that it clears the flag and empties the graph
        // view.
        graphView.beginUpdate();
        layoutRunning = false;
        graphView.clearGraph();
        context.refreshGraph();
    }

    public boolean isLayoutRunning()
    {
        return layoutRunning;
    }

    public void applyResponse( BnListResponse response )
    {
        graphView.applyResponse( response );
    }

    public Action getFitAction()
    {
        // Delegates to the graph panel's fit action.
        return graphPanel.getFitAction();
    }

    @Override
    public void startSearch()
    {
        graphView.startSearch();
    }


}
