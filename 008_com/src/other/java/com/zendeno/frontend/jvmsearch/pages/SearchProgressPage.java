/*
 * Wizard page that shows search progress and acts as JvmSearcher's SearchListener. Callbacks may
 * come from the search thread, so each label update is posted to the Swing event thread. The
 * cancellation flag is a volatile field, written by the Stop button and polled by the searcher.
 * onEnter resets the flag, the buttons and the count each time the page is shown, so a repeated
 * search starts from zero.
 */
package com.zendeno.frontend.jvmsearch.pages;

import com.sylanex.widgets.ComponentBoxes;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.jvmsearch.JvmSearchWizard;
import com.zendeno.frontend.jvmsearch.JvmSearcher;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SearchProgressPage extends WizardPage implements JvmSearcher.SearchListener {
    private static final String PAGE_ID = SearchProgressPage.class.getName();
    private JLabel directoryLabel;
    private JLabel countLabel;
    private JButton stopButton;

    private volatile boolean cancelled;

    public SearchProgressPage(JvmSearchWizard dialog) {
        super(dialog, PAGE_ID);
        initPage();
    }

    @Override
    public void onDirectoryChanged(final String dirName) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                directoryLabel.setText(dirName);
                // The width is pinned to the room left in the page, so a long path does not widen
                // the layout; the height stays the label's own preferred height.
                Dimension dimension = directoryLabel.getPreferredSize();
                dimension.width = getWidth() - directoryLabel.getX() - 30; // FIXME: This is an ugly hack which relies on magic numbers
                directoryLabel.setPreferredSize(dimension);
                directoryLabel.setMaximumSize(dimension);
            }
        });
    }

    @Override
    public void onJvmCountChanged(final int count) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                countLabel.setText(String.valueOf(count));
            }
        });
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Stop disables both Stop and Cancel and only raises the flag. The searcher ends at its
        // next isCancelled check.
        if (e.getSource() == stopButton) {
            stopButton.setEnabled(false);
            cancelButton.setEnabled(false);
            setCancelled(true);
        } else
            super.actionPerformed(e);
    }

    @Override
    public void onEnter() {
        cancelled = false;
        stopButton.setEnabled(true);
        cancelButton.setEnabled(true);
        // Posts a zero count so that a figure from an earlier run is not shown.
        onJvmCountChanged(0);
        super.onEnter();
    }

    @Override
    protected String getTitle() {
        return "Searching for Java virtual machines";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // A single space keeps the label's preferred height above zero before the first directory
        // arrives.
        directoryLabel = new JLabel(" ");
        countLabel = new JLabel("0");
        stopButton = ComponentBoxes.prepareButton(new JButton("Stop Search"));
        stopButton.putClientProperty("buttonEqualize", Boolean.FALSE);
        backButton.setVisible(false);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        stopButton.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]2*para[][]"));
        panel.add(new MultiLineLabel("Searching for installed JVMs. You may stop the search at any time and review the JVMs found up to that point."), "growx, spanx");
        panel.add(new JLabel("Searching directory:"));
        panel.add(directoryLabel, "growx");
        panel.add(new JLabel("JVMs found:"));
        panel.add(countLabel, "growx");
        return panel;
    }

    /**
     * The button row holds only Stop and Cancel, separated by a 5-pixel strut.
     */
    @Override
    protected Box createButtonBox() {
        return ComponentBoxes.createBox(new Component[] {
                stopButton, Box.createHorizontalStrut(5), cancelButton
        }, 1);
    }
}
