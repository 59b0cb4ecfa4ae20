/*
 * Wizard step shown while a JvmSearcher runs. As its SearchListener, it receives the directory
 * being scanned and the running count, and it reports a stop request through isCanceled. Label
 * updates are posted to the event dispatch thread, and the canceled flag is volatile, so a write
 * from the stop button is seen by a reader on another thread. onActivated resets the flag, the
 * buttons and the count, so the step can be entered again for a new search.
 */
package com.zendeno.frontend.jvmsettings.dialogs;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jvmlist.JvmSearcher;
import com.zendeno.frontend.jvmsettings.JvmWizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the directory that is currently searched and how many JVMs have been found.
 * The user can stop the search.
 */
public class SearchProgressDialog extends AbstractJvmDialog implements JvmSearcher.SearchListener
{
    private static final String className = SearchProgressDialog.class.getName();

    private JLabel directoryLabel;
    private JLabel countLabel;
    private JButton stopButton;
    /**
     * Set by the stop button and reset in onActivated; volatile so reads from another thread see
     * the latest value.
     */
    private volatile boolean canceled;

    public SearchProgressDialog(JvmWizard wizard)
    {
        super(wizard, className);
        init();
    }

    @Override
    public void setDirectory(String directory)
    {
        // Posted with invokeLater, so the labels are only touched on the event thread whichever
        // thread calls.
        SwingUtilities.invokeLater(() -> {
            directoryLabel.setText(directory);
            Dimension dim = directoryLabel.getPreferredSize();
            // Width is capped at the panel width minus the label's x position and 30 pixels, so
            // long paths do not widen the panel; for example, a 500-pixel step with the label at x
            // 120 gives 350.
            dim.width = getWidth() - directoryLabel.getX() - 30;
            directoryLabel.setPreferredSize(dim);
            directoryLabel.setMaximumSize(dim);
        });
    }

    @Override
    public void setJVMsFound(final int jvmsFound)
    {
        // The count is captured per call, so each posted update shows the value passed in.
        SwingUtilities.invokeLater(() -> countLabel.setText(String.valueOf(jvmsFound)));
    }

    @Override
    public boolean isCanceled()
    {
        return canceled;
    }

    public void setCanceled(boolean canceled)
    {
        this.canceled = canceled;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == stopButton)
        {
            // Stop disables both stop and cancel and only sets the flag; any other source, such as
            // cancel, goes to the base handler.
            stopButton.setEnabled(false);
            cancelButton.setEnabled(false);
            setCanceled(true);
        }
        else
        {
            super.actionPerformed(e);
        }
    }

    @Override
    public void onActivated()
    {
        // Reset before super.onActivated, so a repeated search starts with a clear flag, enabled
        // buttons and a zero count.
        canceled = false;
        stopButton.setEnabled(true);
        cancelButton.setEnabled(true);
        setJVMsFound(0);
        super.onActivated();
    }

    @Override
    protected String getTitle()
    {
        return FrontendMessages.getMessage("searching.for.jvms.label");
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        directoryLabel = new JLabel(" ");
        countLabel = new JLabel("0");
        stopButton = ButtonFactory.style(new JButton(FrontendMessages.getMessage("stop.search.action")));
        stopButton.putClientProperty("buttonEqualize", false);

        // No back navigation while a search is running.
        backButton.setVisible(false);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        stopButton.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel contentPanel = new JPanel(new MigLayout(
                "insets 0, wrap",
                "[][grow]",
                "[]2*para[][]"
        ));

        contentPanel.add(new HtmlTextPane(FrontendMessages.getText("jvm.search.progress",
                "Searching for installed JVMs. You may stop the search " +
                        "at any time and review the JVMs found up to that point.")),
                "growx, spanx"
        );

        contentPanel.add(new JLabel(FrontendMessages.getMessage("searching.directory.label")));
        contentPanel.add(directoryLabel, "growx");
        contentPanel.add(new JLabel(FrontendMessages.getMessage("jvms.found.label")));
        contentPanel.add(countLabel, "growx");

        return contentPanel;
    }

    @Override
    protected Box createButtonBox()
    {
        // Stop and cancel sit side by side with a 5-pixel gap.
        return ButtonLayoutUtils.createHorizontalBox(new Component[]{
                stopButton,
                Box.createHorizontalStrut(5),
                cancelButton
        }, 1);
    }
}
