package com.zendeno.frontend.jvmsettings;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.wizard.StepWizardPanel;
import com.welneria.framework.wizard.WizardStepPanel;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jvmlist.JvmSearcher;
import com.zendeno.frontend.jvmlist.SearchType;
import com.zendeno.frontend.jvmsettings.dialogs.AbstractJvmDialog;
import com.zendeno.frontend.jvmsettings.dialogs.FoundJvmsDialog;
import com.zendeno.frontend.jvmsettings.dialogs.JvmSearchModeDialog;
import com.zendeno.frontend.jvmsettings.dialogs.SearchProgressDialog;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Searches for installed JVMs for a JvmListPanel in three steps: choose how to search, search,
 * then check and name the found JVMs. The search runs on its own thread and the wizard moves on
 * to the found JVMs when it ends or is stopped; with no automatic search the wizard goes there
 * directly. If the wizard is finished, applyResults merges the found JVMs into the panel.
 */
public class JvmWizard extends StepWizardPanel
{
    private final JvmSearchModeDialog searchModeDialog;
    private final SearchProgressDialog searchProgressDialog;
    private final FoundJvmsDialog foundJvmsDialog;

    private JvmSearcher searcher;
    /**
     * Set when the wizard is canceled, so a search that ends afterwards does not move it on.
     */
    private boolean aborted;

    public JvmWizard(JvmListPanel owner)
    {
        super(FrontendMessages.getText("jre.search.title", "JRE Search"));
        searchModeDialog = new JvmSearchModeDialog(this);
        searchProgressDialog = new SearchProgressDialog(this);
        foundJvmsDialog = new FoundJvmsDialog(this, owner);
        addStep(searchModeDialog);
        addStep(searchProgressDialog);
        addStep(foundJvmsDialog);
    }

    /**
     * Merges the found JVMs into the owner's list.
     */
    public void applyResults()
    {
        foundJvmsDialog.mergeFoundJvms();
    }

    @Override
    public void showStep(WizardStepPanel step)
    {
        super.showStep(step);
        ((AbstractJvmDialog)step).onShown();
    }

    @Override
    public void next()
    {
        if (getCurrentStep() == searchModeDialog)
        {
            startSearch(searchModeDialog.getSelectedMode());
        }
        else
        {
            super.next();
        }
    }

    /**
     * The search step cannot be entered again by going back, so the found JVMs lead back to the
     * choice of the search mode.
     */
    @Override
    public void back()
    {
        if (getCurrentStep() == foundJvmsDialog)
        {
            showStep(searchModeDialog);
        }
        else
        {
            super.back();
        }
    }

    /**
     * Asks first; a running search is told to stop.
     */
    @Override
    public synchronized void cancel()
    {
        DialogOption option = DialogUtil.confirm(this, FrontendMessages.getText("confirm.cancel.alert", "Confirm cancel"),
                FrontendMessages.getText("confirm.cancel.search.wizard.message", "Really cancel the search wizard?"),
                DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE);
        if (option == DialogOption.YES)
        {
            aborted = true;
            searchProgressDialog.setCanceled(true);
            super.cancel();
        }
    }

    private void startSearch(SearchType mode)
    {
        // A new searcher for every search, so the results of an earlier one are dropped.
        searcher = new JvmSearcher(searchProgressDialog, mode, false);
        if (mode == SearchType.NONE)
        {
            showResults();
            return;
        }
        showStep(searchProgressDialog);
        Thread searchThread = new Thread(() -> {
            try
            {
                searcher.runSearch();
            }
            finally
            {
                // The same lock as cancel, so the wizard does not move on once a cancel is
                // confirmed.
                synchronized (JvmWizard.this)
                {
                    if (!aborted)
                    {
                        SwingUtilities.invokeLater(this::showResults);
                    }
                }
            }
        }, "JVM search");
        searchThread.setPriority(Thread.MIN_PRIORITY + 2);
        searchThread.start();
    }

    private void showResults()
    {
        foundJvmsDialog.setResults(new java.util.ArrayList<>(searcher.getJvms()), searcher.getDefaultJvmHome());
        showStep(foundJvmsDialog);
    }
}
