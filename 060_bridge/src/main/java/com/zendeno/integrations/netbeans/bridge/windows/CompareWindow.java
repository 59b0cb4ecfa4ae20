/*
 * IDE window that embeds a snapshot-comparison frame, stacking its menu bar state, summary view
 * and startup page from top to bottom. Closing goes through the shared top-component base, which
 * reaches this frame through getModel.
 */
package com.zendeno.integrations.netbeans.bridge.windows;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.BorderLayout;

import org.openide.util.HelpCtx;

public class CompareWindow extends ProfilerTopComponent
{
    private SnapshotComparisonFrame view;

    public CompareWindow()
    {
        buildUi();
    }

    public HelpCtx getHelpCtx()
    {
        // The help topic id is the embedded frame's view name.
        return new HelpCtx(view.getViewName());
    }

    private void buildUi()
    {
        setLayout(new BorderLayout());
        view = new SnapshotComparisonFrame();

        add(view.getMenuBarState(), BorderLayout.NORTH);
        add(view.getSummaryView(), BorderLayout.CENTER);
        add(view.getStartupPage(), BorderLayout.SOUTH);

        setName("Compare snapshots");
        setIcon(SnapshotComparisonFrame.smallIcon.getImage());
    }

    @Override
    public void open()
    {
        super.open();
        requestVisible();
        // Marks the window as opened so that the base class's canClose will later let it close.
        markOpened();
    }

    @Override
    protected BaseFrame getModel()
    {
        return view;
    }

    protected String preferredID()
    {
        return "zendeno_compare";
    }
}
