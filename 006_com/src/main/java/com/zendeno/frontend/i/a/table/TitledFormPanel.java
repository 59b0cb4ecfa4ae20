/*
 * Base panel that stores a frame and a description, then builds itself through ordered hooks:
 * createComponents, layoutComponents, initView, bindListeners and finishLayout. Added components
 * get a titled border from getTitleText when shouldDecorate allows it.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ViewWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class TitledFormPanel extends ViewWrapper implements ActionListener
{
    private FrontendFrame target;

    private String title;

    /**
     * This constructor skips initialize, so target and title stay null until a subclass calls it.
     */
    public TitledFormPanel(FrontendFrame frontendFrame)
    {
        super(frontendFrame);
    }

    public TitledFormPanel(FrontendFrame frontendFrame, String description)
    {
        this(frontendFrame);
        // This runs during construction, before a subclass's field initializers, so hook overrides
        // must not rely on those fields.
        initialize(frontendFrame, description);
    }

    protected abstract String getTitleText();

    protected void initialize(FrontendFrame target, String description)
    {
        this.target = target;
        this.title = description;

        createComponents();
        layoutComponents();
        initView();
        bindListeners();
        finishLayout();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
    }

    @Override
    protected String getDescription()
    {
        // Returns the description given to initialize, or null until initialize has run.
        return title;
    }

    protected void createComponents()
    {
    }

    protected void layoutComponents()
    {
    }

    protected void bindListeners()
    {
    }

    protected void finishLayout()
    {
    }

    @Override
    protected void onComponentAdded(JComponent component)
    {
        if (shouldDecorate()) {
            // Replaces any border on the component with the title plus 3 pixels of padding on each
            // side.
            component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(getTitleText()),
                                                                   BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        }
    }

    protected void setTitledBorder(JPanel j3dPanel, String panelTitle)
    {
        j3dPanel.setBorder(BorderFactory.createTitledBorder(panelTitle));
    }

    protected boolean shouldDecorate()
    {
        return true;
    }

    protected FrontendFrame getTarget()
    {
        return target;
    }
}
