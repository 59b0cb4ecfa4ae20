package com.zendeno.integrations.netbeans.bridge.windows;

import com.zendeno.frontend.compare.CompareView;
import com.zendeno.frontend.views.FrontendView;

import java.awt.BorderLayout;

import org.openide.util.HelpCtx;

public class CompareWindow extends ProfilerTopComponent
{
    private CompareView view;

    public CompareWindow()
    {
        buildUi();
    }

    public HelpCtx getHelpCtx()
    {
        return new HelpCtx(view.getHelpId());
    }

    private void buildUi()
    {
        setLayout(new BorderLayout());
        view = new CompareView();

        add(view.getToolBar(), BorderLayout.NORTH);
        add(view.getContentPanel(), BorderLayout.CENTER);
        add(view.getStatusBar(), BorderLayout.SOUTH);

        // Fixed title; each instance gets the same tab name.
        setName("Compare snapshots");
        setIcon(CompareView.COMPARE_ICON.getImage());
    }

    @Override
    public void open()
    {
        // Unlike profiling windows, the compare window opens unconditionally and is immediately
        // closable.
        super.open();
        requestVisible();
        markOpened();
    }

    @Override
    protected FrontendView getModel()
    {
        return view;
    }

    protected String preferredID()
    {
        return "zendeno_compare";
    }
}
