/*
 * Base class for wizard pages. Each page is named after its phase, and that name is the card key
 * Wizard.showPage switches to. activate shows the page and makes it the page whose isCancellable
 * answer decides whether the tree may navigate away; isReady is consulted by canGoTo for
 * registered pages. Helper methods build a bottom-aligned content box and add full-width text rows
 * to a GridBagLayout panel.
 */
package com.quavofen.ui;

import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.MessageLabel;
import com.app.ui.TreeValidatingPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public abstract class WizardPage extends TreeValidatingPanel
{
    private static final Dimension GAP_SIZE = new Dimension(0, 5);

    private Wizard wizard;
    private boolean complete = false;

    public WizardPage(Wizard wizard, String phaseName)
    {
        this.wizard = wizard;
        // Also serves as the card name used by Wizard.showPage and addPanel.
        setName(phaseName);
    }

    public Wizard getWizard()
    {
        return wizard;
    }

    public void activate()
    {
        wizard.showPage(this);
        requestFocus();
    }

    public boolean isCancellable()
    {
        return true;
    }

    public boolean isReady()
    {
        return true;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * The content goes at the bottom of a BorderLayout, so extra height stays above it. The
     * optional divider is framed by 5-pixel gaps, and a 5-pixel gap closes the box.
     */
    protected JPanel wrapContent(Box content, boolean showsTopDivider)
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        Box componentBox = createBox();

        if (showsTopDivider)
        {
            componentBox.add(Box.createVerticalStrut(GAP_SIZE.height));
            componentBox.add(createSeparator());
            componentBox.add(Box.createVerticalStrut(GAP_SIZE.height));
        }

        componentBox.add(content);
        componentBox.add(Box.createRigidArea(GAP_SIZE));

        mainPanel.add(componentBox, BorderLayout.SOUTH);
        return mainPanel;
    }

    protected Box createBox() {
        return Box.createVerticalBox();
    }

    protected JSeparator createSeparator()
    {
        JSeparator separator = new JSeparator();
        // Keeps BoxLayout from squeezing the separator below its preferred size.
        separator.setMinimumSize(separator.getPreferredSize());
        return separator;
    }

    protected MessageLabel addText(String text, GridBagConstraints gbc)
    {
        return addTextTo(text, gbc, this);
    }

    /**
     * Stretches the label across the row, advances gbc to the next row, then restores fill and
     * weightx so the caller can keep using the same constraints.
     */
    protected MessageLabel addTextTo(String text, GridBagConstraints gbc, JPanel panel)
    {
        int fill = gbc.fill;
        double weightx = gbc.weightx;

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        MessageLabel label = new MessageLabel();
        label.setText(text);
        panel.add(label, gbc);

        gbc.gridy += 1;
        
        gbc.fill = fill;
        gbc.weightx = weightx;

        return label;
    }

    /**
     * A dialog ancestor is preferred; otherwise the frame ancestor is returned, or null when the
     * page is in neither.
     */
    public Window getParentWindow()
    {
        BaseDialog dialog = getWizardDialog();
        if (dialog != null)
        {
            return dialog;
        }

        return getWizardFrame();
    }

    public CascadeFrame getWizardFrame()
    {
        return (CascadeFrame)SwingUtilities.getAncestorOfClass(CascadeFrame.class, this);
    }

    public BaseDialog getWizardDialog()
    {
        return (BaseDialog)SwingUtilities.getAncestorOfClass(BaseDialog.class, this);
    }
}
