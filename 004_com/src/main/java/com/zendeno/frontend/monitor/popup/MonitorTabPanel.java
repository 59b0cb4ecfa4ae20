/*
 * Abstract dockable tab that hosts one monitor graph view and connects it to the profiling
 * session. The constructor registers the tab for the subclass's data type and for profiling
 * events. Incoming ProfilingUpdate data is forwarded into the view, and the toolbar and menu
 * receive the record action and the heap walker action. Subclasses supply the view, the record
 * action, the tab name and how settings are applied. The view field is assigned only in
 * createComponents, so every method that dereferences it needs that call to have happened first.
 */
package com.zendeno.frontend.monitor.popup;

import com.welneria.framework.gui.contrib.MenuContribution;
import com.welneria.framework.gui.contrib.ToolbarContribution;
import com.welneria.framework.gui.undo.UndoControl;
import com.zendeno.core.comm.events.ContentElement;
import com.zendeno.core.comm.events.DataEvent;
import com.zendeno.core.comm.messages.ProfilingUpdate;
import com.zendeno.core.comm.messages.Response;
import com.zendeno.core.events.MonitorEntry;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.BackingPanel;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.views.MonitorHistory;
import com.zendeno.frontend.views.ProfilingListener;
import com.zendeno.frontend.views.ToggleAction;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.selection.HistoryAware;
import com.zendeno.frontend.views.selection.SelectionProvider;
import com.zendeno.frontend.views.selection.SelectionProviderBase;
import com.zendeno.frontend.actions4.ShowInHeapWalkerAction;
import com.zendeno.frontend.views.toolbar.freeze.FreezeAction;

import java.awt.event.MouseEvent;

public abstract class MonitorTabPanel<G extends MonitorViewBase> extends DockableView<MainWindow> implements ContentElement, HistoryAware, ProfilingListener
{
    private G view;
    private ShowInHeapWalkerAction actionButton;

    protected abstract G getRootView();

    protected abstract ViewType createToolbar();

    protected abstract String getTabName();

    protected abstract Class<? extends Response> getDataType();

    protected abstract void updateFromSettings( ProfilingSession session );

    protected abstract FreezeAction getRecordAction();

    /**
     * Reuses the history group's toolbar content as the backing panel and marks it embedded and
     * main or not. The cast fails if that content is not a ToggleAction.
     */
    private static BackingPanel<MainWindow> createBackingPanel( MonitorHistory h, boolean main )
    {
        ToggleAction freeze = (ToggleAction)h.getToolbar().getContent();
        freeze.setEmbedded( true );
        freeze.setMainView( main );
        return freeze;
    }

    public MonitorTabPanel( MonitorHistory parent, boolean main )
    {
        // createBackingPanel is static because it runs inside the super call, before this
        // instance's fields exist.
        super( parent, createBackingPanel( parent, main ) );
        actionButton = new ShowInHeapWalkerAction( this );

        // createToolbar and getDataType run during construction, before subclass field
        // initializers. Their overrides must therefore not read subclass fields.
        setViewType( createToolbar() );

        ProfilingSession session = parent.getFrontend().getSession();
        session.register( getDataType(), this );
        session.addProfilingListener( (ProfilingListener)this );
    }

    public G getView2()
    {
        return view;
    }

    @Override
    public UndoControl getNavigationHistory( MouseEvent e )
    {
        return view.getNavigationHistory();
    }

    @Override
    public void onViewShown()
    {
        super.onViewShown();
        refreshFromSettings( view.getViewActions() );

        ProfilingSession session = getFrontend().getSession();
        // Configuration changes are sent and the subclass settings reapplied only while connected
        // and while recording is not frozen.
        if( session.isConnected() && !getRecordAction().isFrozen() )
        {
            session.sendConfigModifications();
            updateFromSettings( session );
        }
    }

    @Override
    public void onViewHidden()
    {
        super.onViewHidden();
        view.hidePopup();
    }

    @Override
    public void profilingDataAvailable( DataEvent e )
    {
        // The cast assumes a ProfilingUpdate. The stack-trace filter stored here is the one
        // writeHtml later uses for printing traces.
        ProfilingUpdate um = (ProfilingUpdate)e.getData();
        view.setStackTraces( um.getStackTraces() );
        view.updateFromProfilingData( um );
    }

    @Override
    public int getPriority()
    {
        // Priority is delegated to the record action, evaluated against the main frame.
        return getRecordAction().getPriority( getFrontend().getMainFrame() );
    }

    @Override
    protected void registerBindings( ToolbarContribution panel )
    {
        super.registerBindings( panel );
        panel.addAction( getRecordAction(), ToolbarContribution.PRIMARY );
        panel.addAction( actionButton, ToolbarContribution.SECONDARY );
        panel.addSeparator( ToolbarContribution.SECONDARY );
        // The view's own actions follow a separator in the secondary toolbar group, after the heap
        // walker action.
        panel.addAction( view.getViewActions(), ToolbarContribution.SECONDARY );
    }

    @Override
    protected void bindActions( MenuContribution help )
    {
        super.bindActions( help );
        help.addAction( getRecordAction(), MenuContribution.PRIMARY );
        help.addAction( actionButton, MenuContribution.SECONDARY );
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // The view is placed in the card pane's center before listeners are registered.
        getCardPane().add( view, "Center" );
        registerListeners();
    }

    @Override
    public boolean isRelevantTo( String id )
    {
        // Relevant only when recording is not frozen, the id is "threads" or this tab's name, and
        // the panel is showing. For example, id "threads" while frozen gives false.
        return ( !getRecordAction().isFrozen() ) && ( id.equals( "threads" ) || id.equals( getTabName() ) ) && isShowing();
    }

    @Override
    public void attach()
    {
        super.attach();
        view.reset();
    }

    @Override
    public void setDefaultCursor()
    {
        super.setDefaultCursor();
        // updateState in the view re-enables this action only when a monitor node is selected
        // while connected.
        actionButton.setEnabled( false );
    }

    public ShowInHeapWalkerAction getActionButton()
    {
        return actionButton;
    }

    @Override
    public SelectionProvider getSelectionProvider()
    {
        // A new provider is returned on each call, and it reads the view's selection when asked
        // rather than when created.
        return new SelectionProviderBase()
        {
            @Override
            public MonitorEntry getSelectedEntry()
            {
                return view.getSelectedMonitor();
            }
        };
    }

    @Override
    protected void createComponents()
    {
        // The view is assigned before the superclass step so it exists when layoutComponents adds
        // it to the card pane.
        view = getRootView();
        super.createComponents();
    }

    public MonitorHistory getHistory()
    {
        // Uses super.getParentGroup, so the override below, which calls getHistory, does not
        // recurse.
        return (MonitorHistory)super.getParentGroup();
    }

    @Override
    public SectionViewFilterPanel getParentGroup()
    {
        return getHistory();
    }
}
