/*
 * Three-step wizard that picks a search mode, runs a JvmSearcher on a background thread while the
 * progress page is shown, then shows the found JVMs on the check page. onStepChanged reacts to
 * each step and records lastStep, so the check page loads search results only when entered
 * straight from the search step. Finish is never enabled; after the wizard closes, the owner reads
 * the outcome through isCancelled and showCheckResults. The wizard instance is the lock shared by
 * the search thread's completion and cancelWizard.
 */
package com.zendeno.frontend.jvmsearch;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.jvmsearch.pages.CheckJvmsPage;
import com.zendeno.frontend.jvmsearch.pages.SearchModePage;
import com.zendeno.frontend.jvmsearch.pages.SearchProgressPage;
import com.sylanex.widgets.DialogResult;
import com.sylanex.base.wizard.WizardDialog;
import com.sylanex.base.wizard.WizardListener;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JvmSearchWizard extends WizardDialog implements WizardListener {

    public static final String searchTypeKey = "jvmSearchType";
    public static final String searchKey = "jvmSearch";
    public static final String checkKey = "jvmCheck";

    private static final int wizardWidth = 650;
    private static final int wizardHeight = 450;

    private static final String setupKey = "zendeno.setup";

    private SearchModePage searchTypePage;
    private SearchProgressPage searchPage;
    private CheckJvmsPage checkPage;

    private String lastStep = "";
    private boolean cancelled = false;

    private JvmListPanel owner;
    private JvmSearcher jvmSearch;

    public JvmSearchWizard(JvmListPanel owner) {
        super(null, "JRE Search");
        this.owner = owner;
        initPages();
    }

    public void onStepChanged(final String key) {
        if (key.equals(searchTypeKey)) {
            searchTypePage.onEnter();
        } else if (key.equals(searchKey)) {
            SearchMode mode = searchTypePage.getSelectedMode();
            jvmSearch = new JvmSearcher(searchPage, mode, false);
            // With no automatic search the step is passed at once, but lastStep is still the
            // search key, so the check page still calls setResults on this unsearched JvmSearcher.
            if (mode == SearchMode.NONE) {
                // search page is skipped
                lastStep = key;
                advance();
                return;
            }
            searchPage.onEnter();
            new Thread() {
                {
                    setName("JVM search");
                    // Priority is MIN_PRIORITY + 2, i.e. 3, keeping the search below normal
                    // threads.
                    setPriority(Thread.MIN_PRIORITY + 2);
                }
                public void run() {
                    try {
                        jvmSearch.search();
                    } finally {
                        // The wizard's lock is also taken by cancelWizard, so a cancel either
                        // lands before this check and stops the advance, or waits until it has
                        // been queued.
                        synchronized (JvmSearchWizard.this) {
                            if (!cancelled) {
                                // advance runs on the event thread, as Swing requires.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        advance();
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        } else if (key.equals(checkKey)) {
            if (lastStep.equals(searchKey)) {
                checkPage.setResults(jvmSearch.getJvms(), jvmSearch.getDefaultPath());
            }
            checkPage.onEnter();
        }
        lastStep = key;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    protected int getWizardWidth() {
        return wizardWidth;
    }

    protected int getWizardHeight() {
        return wizardHeight;
    }

    protected JComponent createSidebar() {
        return null;
    }

    protected void initPages() {
        createPages();
    }

    protected void onShow() {
        super.onShow();
        GuiHelper.registerHelp(getRootPane(), setupKey);
    }

    protected boolean isPageEnabled(String key) {
        // Reports the search step as disabled; other steps follow WizardDialog.
        if (key.equals(searchKey)) {
            return false;
        }
        return super.isPageEnabled(key);
    }

    protected boolean isFinishEnabled() {
        return false;
    }

    public void showCheckResults() {
        checkPage.mergeFoundJvms();
    }

    protected void createSteps() {
        addStep(searchTypeKey, "JVM search mode");
        addStep(searchKey, "Search for JVMs");
        addStep(checkKey, "Check found JVMs");
    }

    protected void createPages() {
        searchTypePage = new SearchModePage(this);
        searchPage = new SearchProgressPage(this);
        checkPage = new CheckJvmsPage(this, owner);
        addPage(searchTypePage);
        addPage(searchPage);
        addPage(checkPage);
    }

    public synchronized void cancelWizard() {
        if (GuiHelper.selectEnum(this, "Really cancel the search wizard?",
                DialogResult.YES, DialogResult.NO, JOptionPane.QUESTION_MESSAGE).isAffirmative()) {
            // The progress page is told to cancel, and the flag is set under the lock the search
            // thread checks, so no advance follows.
            searchPage.setCancelled(true);
            cancelled = true;
            setVisible(false);
        }
    }

}
