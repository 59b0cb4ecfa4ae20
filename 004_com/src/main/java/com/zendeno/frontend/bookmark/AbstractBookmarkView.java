/*
 * Graph-based view base that adds a bookmark context menu, a lazily created settings model and
 * refresh handling on top of GraphView. During initComponents the subclass supplies the bookmark
 * operations, and the popup menu is created after them. buildLayout then puts the graph from
 * createGraph, built via newView and createView, in the panel centre. Mouse listeners from
 * createMouseListener open that menu on the platform's popup trigger. Refresh events whose key
 * equals the data source's key reset the graph, run the onDataRefreshed hook and repaint it.
 */
package com.zendeno.frontend.bookmark;

import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.monitor.MonitorThresholds;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.GraphView;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.display.base.ViewDescriptor;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.SettingsPageBase;
import com.welneria.framework.gui.view.ValueKind;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractBookmarkView<F extends FrameSession, T extends GraphPanel> extends GraphView
{
    /**
     * Created on the first getBookmarkModel call and closed in unregisterListeners; stays null
     * while hasSettingsPage returns false.
     */
    private SettingsPageBase bookmarkModel;
    private BookmarkPopupMenu contextMenu;
    /**
     * Set once in initComponents from createBookmarkActions and may be null, in which case
     * writeContent writes no bookmark output.
     */
    private BookmarkOperations bookmarkActions;

    public AbstractBookmarkView(SectionViewFilterPanel sectionViewFilterPanel)
    {
        super(sectionViewFilterPanel);
    }

    public AbstractBookmarkView(SectionViewFilterPanel sectionViewFilterPanel, ViewDescriptor view)
    {
        super(sectionViewFilterPanel, view);
    }

    @Override
    public void unregisterListeners()
    {
        super.unregisterListeners();
        if (bookmarkModel != null)
        {
            bookmarkModel.close();
        }
    }

    @Override
    protected boolean writeContent(PrintWriter pw, File directory)
    {
        // When the superclass writes nothing, none of this view's content is written either and
        // false is passed on to the caller.
        if (!super.writeContent(pw, directory))
        {
            return false;
        }
        pw.print("<p>");
        getBaseView().writeContent(pw, directory);
        pw.print("</p>");

        if (bookmarkActions != null)
        {
            bookmarkActions.writeContent(pw, directory);
        }
        return true;
    }

    public BookmarkOperations getBookmarkActions()
    {
        return bookmarkActions;
    }

    /**
     * All three callbacks run the same check because the event that counts as a popup trigger
     * differs between platforms, press on some and release on others.
     */
    public MouseListener createMouseListener()
    {
        return new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                showPopupIfTriggered(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                showPopupIfTriggered(e);
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                showPopupIfTriggered(e);
            }
        };
    }

    /**
     * Returns null here; overriding views can supply their own adapter.
     */
    public MouseAdapter getMouseAdapter()
    {
        return null;
    }

    @SuppressWarnings("unchecked")
    public T getBaseView()
    {
        // Unchecked cast: createGraph returns the view made by createView, so the graph is taken
        // to be of type T.
        return (T) getGraph();
    }

    @Override
    public void onRefreshEvent(UpdateEvent e)
    {
        super.onRefreshEvent(e);
        // Only events for this view's own data key reset the graph; any other key is handled by
        // the superclass alone.
        if (e.getKey().equals(getDataKey()))
        {
            GraphPanel v = getBaseView();
            // Reset comes before the onDataRefreshed hook so the hook works on a cleared graph,
            // and the repaint comes last to show the final state.
            v.reset();
            onDataRefreshed();
            v.repaint();
        }
    }

    protected String getDataKey()
    {
        return getDataSource().getKey();
    }

    @Override
    public AbstractSettingsDialog getBookmarkModel()
    {
        // Lazy creation; when hasSettingsPage is false this returns null on every call.
        if (bookmarkModel == null && hasSettingsPage())
        {
            bookmarkModel = createBookmarkModel();
        }
        return bookmarkModel;
    }

    protected final T newView()
    {
        return createView();
    }

    protected abstract T createView();

    protected abstract SettingsPageBase createBookmarkModel();

    protected abstract MonitorThresholds getDataSource();

    protected abstract BookmarkOperations createBookmarkActions();

    @Override
    protected void initView()
    {
        super.initView();
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        // Bookmark actions are created before the popup menu, which reads getBookmarkActions when
        // deciding whether bookmark items go into the menu.
        bookmarkActions = createBookmarkActions();
        contextMenu = createPopupMenu();
    }

    @Override
    protected void buildLayout()
    {
        super.buildLayout();
        getBaseView().getZoomResetAction().updateState();

        JPanel panel = getPanel();
        panel.setLayout(new BorderLayout());
        panel.add(createComponent(getBaseView()), BorderLayout.CENTER);
    }

    /**
     * Hook for wrapping the graph before it is placed in the panel; the default adds it unchanged.
     */
    protected JComponent createComponent(T view)
    {
        return view;
    }

    protected BookmarkPopupMenu createPopupMenu()
    {
        return new DefaultBookmarkPopupMenu(this);
    }

    protected void onDataRefreshed()
    {
    }

    private void showPopupIfTriggered(MouseEvent e)
    {
        if (!e.isPopupTrigger())
        {
            return;
        }

        int x = e.getX();
        int y = e.getY();
        // Coordinates are relative to the source component, which is also the component the menu
        // is shown on.
        contextMenu.show((Component) e.getSource(), x, y);
    }

    public boolean isFilterable()
    {
        return false;
    }

    public boolean isCustomizable()
    {
        return false;
    }

    @Override
    public void onReset()
    {
        super.onReset();
        // Passing null clears the hover point held by the graph after the reset.
        getBaseView().setHoverPoint((Point)null);
    }

    @Override
    protected ValueKind createGraph()
    {
        return newView();
    }
}
