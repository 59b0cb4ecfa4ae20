/*
 * Shows the JVM search's progress and acts as its listener: directory and count updates are queued
 * onto the Swing event thread, and a volatile cancel flag carries the stop request back to the
 * searching side. The stop button and the wizard's cancel both set that flag, and activate clears
 * it for each new search.
 */
package com.zendeno.frontend.jvmsearch.wizard;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.jvmsearch.JvmSearchListener;
import com.zendeno.frontend.jvmsearch.JvmSearchWizard;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SearchProgressPage extends SearchWizardPage implements
        JvmSearchListener
{
    private static final String PAGE_NAME = SearchProgressPage.class.getName();
    
    /**
     * Package-visible so SetDirectoryTask and SetJvmCountTask can update them on the event thread.
     */
    JLabel directoryLabel;
    JLabel countLabel;
    private JButton stopButton;
    /**
     * Volatile because it is set on the event thread and may be read through isCanceled from the
     * search thread.
     */
    private volatile boolean cancelled;

    public SearchProgressPage(JvmSearchWizard wizard)
    {
        super(wizard, PAGE_NAME);
        setupGui();
    }

    @Override
    public void setDirectory(String dir)
    {
        // May be called off the event thread, so the label change is queued with invokeLater.
        SwingUtilities.invokeLater(new SetDirectoryTask(this, dir));
    }

    @Override
    public void setJVMsFound(int jvmCount)
    {
        SwingUtilities.invokeLater(new SetJvmCountTask(this, jvmCount));
    }

    @Override
    public boolean isCanceled()
    {
        return cancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Stopping disables both buttons and raises the flag; other buttons fall through to the
        // superclass.
        if (e.getSource() == stopButton)
        {
            stopButton.setEnabled(false);
            cancelButton.setEnabled(false);
            setCancelled(true);
        }
        else
            super.actionPerformed(e);
    }

    @Override
    public void activate()
    {
        // Each new search starts uncancelled, with both buttons enabled and a zero count, even
        // after an earlier stop.
        cancelled = false;
        stopButton.setEnabled(true);
        cancelButton.setEnabled(true);

        setJVMsFound(0);

        super.activate();
    }

    @Override
    protected String getHeading()
    {
        return "Searching for Java virtual machines";
    }

    @Override
    protected void initialize()
    {
        super.initialize();

        // A single space rather than empty text keeps the label from collapsing to zero height
        // before the first directory arrives.
        directoryLabel = new JLabel(" ");
        countLabel = new JLabel("0");
        stopButton = ButtonUtils.withSmallIcon(new JButton("Stop Search"));
        stopButton.putClientProperty("buttonEqualize", Boolean.FALSE);

        backButton.setVisible(false);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();

        stopButton.addActionListener(this);
    }

    @Override
    protected JPanel createContent()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]2*para[][]"));
        panel.add(new WrappingTextLabel("Searching for installed JVMs. You may stop the search at any time and review the JVMs found up to that point."),
                "growx, spanx");
        panel.add(new JLabel("Searching directory:"));
        panel.add(directoryLabel, "growx");
        panel.add(new JLabel("JVMs found:"));
        panel.add(countLabel, "growx");
        return panel;
    }

    @Override
    protected Box createButtonBar()
    {
        return ButtonUtils.horizontalBox(new Component[] { stopButton, Box.createHorizontalStrut(5), cancelButton }, 1);
    }
}
