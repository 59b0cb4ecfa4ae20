/*
 * Runs a three-step wizard that chooses a JVM search type, searches for JVMs and then shows the
 * results for checking against the JRE table. stepEntered drives the flow: entering the search
 * step starts a low-priority thread running a fresh JvmSearcher, which then moves to the check
 * step on the event thread. The search type NONE skips straight ahead. The cancelled flag is
 * shared between that thread and cancelWizard under the wizard's monitor. currentStep remembers
 * the previous step, so the check page loads search results only when it is reached from the
 * search step.
 */
package com.zendeno.frontend.integration.jre;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.wizard.Wizard;
import com.welneria.framework.wizard.WizardStepListener;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.integration.jre.pages.CheckPage;
import com.zendeno.frontend.settings.integration.jre.pages.SearchPage;
import com.zendeno.frontend.settings.integration.jre.pages.SearchTypePage;

import javax.swing.SwingUtilities;

public class JvmSearchWizard extends Wizard implements WizardStepListener {
    public static final String JVM_SEARCH_TYPE_KEY = "jvmSearchType";
    public static final String JVM_SEARCH_KEY = "jvmSearch";
    public static final String JVM_CHECK_KEY = "jvmCheck";
    private static final int WIDTH = 650;
    private static final int HEIGHT = 450;

    private static final String HELP_TOPIC = "zendeno.setup";

    private SearchTypePage searchTypePage;
    private SearchPage searchPage;
    private CheckPage checkPage;

    /**
     * Name of the previous step; it is empty before the first step and is updated at the end of
     * stepEntered.
     */
    private String currentStep = "";

    /**
     * Written in synchronized cancelWizard and read by the search thread while holding the same
     * lock.
     */
    private boolean cancelled = false;

    private JreTable jreTable;

    private JvmSearcher jvmSearcher;

    public JvmSearchWizard(JreTable jreTable) {
        super(null, FrontendMessages.getMessage("jre.search.title"));
        this.jreTable = jreTable;
        initWizard();
    }

    @Override
    public void stepEntered(final String step) {
        switch (step) {
            case JVM_SEARCH_TYPE_KEY:
                searchTypePage.refresh();
                break;
            case JVM_SEARCH_KEY:
                final SearchType searchType = searchTypePage.getSearchType();
                // A new searcher each time the step is entered drops the results of any earlier
                // run.
                this.jvmSearcher = new JvmSearcher(searchPage, searchType, false, null);
                boolean skipSearch = searchType == SearchType.NONE;
                if (skipSearch) {
                    // Recorded before nextStep, and the return skips the final update, so the
                    // check step sees the search step as the previous one and reads results from
                    // this searcher, which never ran.
                    currentStep = step;
                    nextStep();
                    return;
                }
                searchPage.refresh();
                Thread searchThread = new Thread() {
                    {
                        setName("JVM search");
                        // Priority 3 is below Thread.NORM_PRIORITY (5), which keeps the scan from
                        // competing with the event thread.
                        setPriority(3);
                    }

                    @Override
                    public void run() {
                        try {
                            jvmSearcher.search();
                        } finally {
                            // Runs in finally, so the wizard advances even if the search throws.
                            // Because cancelWizard holds the same lock while its dialog is open,
                            // the thread waits for the user's answer before it decides whether to
                            // advance.
                            synchronized (JvmSearchWizard.this) {
                                if (!cancelled) {
                                    // nextStep touches Swing components, so it is queued on the
                                    // event dispatch thread instead of being run on the search
                                    // thread.
                                    SwingUtilities.invokeLater(() -> nextStep());
                                }
                            }
                        }
                    }
                };
                searchThread.start();
                break;
            case JVM_CHECK_KEY:
                // Arriving from any other step keeps the results already on the check page.
                if (currentStep.equals(JVM_SEARCH_KEY)) {
                    checkPage.setResults(jvmSearcher.getJvms(), jvmSearcher.getJvmHomes());
                }
                checkPage.refresh();
                break;
        }
        currentStep = step;
    }

    /**
     * @return whether the wizard was cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    protected int getWizardWidth() {
        return WIDTH;
    }

    @Override
    protected int getWizardHeight() {
        return HEIGHT;
    }

    @Override
    protected void initWizard() {
        super.initWizard();
        createPages();
    }

    @Override
    protected void onHelp() {
        super.onHelp();
        Dialogs.getGuiContext().showHelp(getRootPane(), HELP_TOPIC);
    }

    @Override
    protected boolean isStepEnabled(String step) {
        if (step.equals(JVM_SEARCH_KEY)) {
            // Reports the search step as not enabled; the wizard reaches it only through the flow,
            // never by direct choice.
            return false;
        } else {
            return super.isStepEnabled(step);
        }
    }

    @Override
    protected boolean hasFinishButton() {
        return false;
    }

    /**
     * Clean the collected JVM data.
     */
    public void clearCheckResults() {
        checkPage.clear();
    }

    @Override
    protected void addIndexEntries() {
        addIndexEntry(JVM_SEARCH_TYPE_KEY, FrontendMessages.getMessage("jvm.search.mode.index.label"));
        addIndexEntry(JVM_SEARCH_KEY, FrontendMessages.getMessage("search.for.jvms.index.label"));
        addIndexEntry(JVM_CHECK_KEY, FrontendMessages.getMessage("check.found.jvms.index.label"));
    }

    /**
     * Pages are added in the same order as the index entries.
     */
    protected void createPages() {
        searchTypePage = new SearchTypePage(this);
        searchPage = new SearchPage(this);
        checkPage = new CheckPage(this, jreTable);
        addPage(searchTypePage);
        addPage(searchPage);
        addPage(checkPage);
    }

    @Override
    public synchronized void cancelWizard() {
        // Answering No changes nothing, and a running search continues.
        DialogOption confirmCancel = Dialogs.showEnumDialog(this, FrontendMessages.getMessage("confirm.cancel.alert"),
            FrontendMessages.getMessage("confirm.cancel.search.wizard.message"),
            DialogOption.YES, DialogOption.NO, 3);

        if (confirmCancel.isYes()) {
            // The search page is cancelled before the flag is set, and both happen under the lock,
            // so a search that ends meanwhile will not advance the wizard.
            searchPage.cancel(true);
            cancelled = true;
            setVisible(false);
        }
    }
}
