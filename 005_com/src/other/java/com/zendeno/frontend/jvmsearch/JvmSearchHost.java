/*
 * Runs the JVM search as a three-phase wizard: pick a search mode, watch the search, then review
 * the results. Entering the search phase starts a background thread running a JvmSearchListener
 * that reports to the progress page; when the thread ends, it moves the wizard to the check phase
 * on the Swing thread unless the user has cancelled. lastAction holds the previous phase, so the
 * check phase hands results to the results page only when it is reached from the search. The
 * search thread and cancel() both lock the dialog so that they agree on the cancelled flag.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.config.jvms.wizard.JvmResultsPage;
import com.zendeno.frontend.panels.config.jvms.wizard.SearchModePage;
import com.zendeno.frontend.panels.config.jvms.wizard.SearchProgressPage;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JvmSearchHost extends PhasedDialog implements PhaseListener {

    /**
     * Phase keys, registered in this order by definePhases and dispatched on by onPhaseChanged.
     */
    public final static String SEARCH_TYPE_KEY = "jvmSearchType";
    public final static String SEARCH_KEY = "jvmSearch";
    public final static String CHECK_KEY = "jvmCheck";

    private final static int WIDTH = 650;
    private final static int HEIGHT = 450;
    private static final String HELP_TOPIC = "zendeno.setup";

    private SearchModePage modePage;
    private SearchProgressPage progressPage;
    private JvmResultsPage resultsPage;
    /**
     * Key of the phase entered before the current one; it is empty until the first phase change.
     */
    private String lastAction = "";
    private boolean cancelled = false;
    private JvmSearchController jvmPanel;
    private JvmSearchListener finder;

    public JvmSearchHost(JvmSearchController jvmPanel) {
        super(null, FrontendMessages.getMessage("jre.search.title"));
        this.jvmPanel = jvmPanel;
        // build is called explicitly because usesAutoBuild returns false; it creates the three
        // pages.
        build();
    }

    @Override
    public void onPhaseChanged(String phase) {
        switch (phase) {
            case SEARCH_TYPE_KEY:
                modePage.reset();
                break;
            case SEARCH_KEY:
                SearchMode searchMode = modePage.getSelectedMode();
                // A finder is created for every mode, NONE included, so the check phase always has
                // one to read; passing a null javaHome makes it fall back to the running JVM's
                // home.
                finder = new JvmSearchListener(progressPage, searchMode, false, null);
                // With NONE nothing is searched: lastAction is set to this phase before advancing,
                // so the check phase sees it came from the search and shows the finder's empty
                // list and empty best path.
                if (searchMode == SearchMode.NONE) {
                    lastAction = phase;
                    advance();

                    break;
                }

                progressPage.reset();
                // The scan runs off the Swing thread, below normal priority, and reports through
                // the progress page acting as its listener.
                new Thread() {

                    {
                        setName("JVM search");
                        setPriority(3);
                    }

                    @Override
                    public void run() {
                        try {
                            finder.search();
                        } finally {
                            // Holding the dialog's lock, which cancel() also takes, means the
                            // cancelled flag cannot change between this check and scheduling
                            // advance; the finally block makes sure the check happens however
                            // search ends.
                            synchronized (JvmSearchHost.this) {
                                if (!cancelled)
                                    SwingUtilities.invokeLater(() -> advance());
                            }
                        }
                    }
                }.start();
                break;
            case CHECK_KEY:
                // Results are pushed only when this phase is entered straight from the search
                // phase; otherwise the results page keeps what it already holds before it is
                // reset.
                if (lastAction.equals(SEARCH_KEY))
                    resultsPage.setSearchResults(finder.getFoundJvms(), finder.getBestJvmPath());
                resultsPage.reset();
                break;
        }
        // Recorded after the switch, so the cases above still see the previous phase.
        lastAction = phase;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    protected int getBaseWidth() {
        return WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return HEIGHT;
    }

    @Override
    protected void build() {
        super.build();
        createSidebar();
    }

    @Override
    protected void registerHelp() {
        super.registerHelp();
        Dialogs.getContext().registerHelp(getRootPane(), HELP_TOPIC);
    }

    @Override
    protected boolean canEnterPhase(String key) {
        // don't allow the user to click in the progress phase
        if (key.equals(SEARCH_KEY))
            return false;
        return super.canEnterPhase(key);
    }

    @Override
    protected boolean usesAutoBuild() {
        return false;
    }

    /**
     * Called by JvmSearchController after the wizard closes without cancelling; it only delegates
     * to the results page.
     */
    public void getPlatformPadding() {
        resultsPage.mergeFoundJvms();
    }

    @Override
    protected void definePhases() {
        addPhase(SEARCH_TYPE_KEY, FrontendMessages.getMessage("jvm.search.mode.index.label"));
        addPhase(SEARCH_KEY, FrontendMessages.getMessage("search.for.jvms.index.label"));
        addPhase(CHECK_KEY, FrontendMessages.getMessage("check.found.jvms.index.label"));
    }

    /**
     * Pages are added in the same order as the phases in definePhases.
     */
    protected void createSidebar() {
        modePage = new SearchModePage(this);
        progressPage = new SearchProgressPage(this);
        resultsPage = new JvmResultsPage(this);
        addPanel(modePage);
        addPanel(progressPage);
        addPanel(resultsPage);
    }

    @Override
    public synchronized void cancel() {
        ConfirmChoice3 option = Dialogs.showEnumDialog(this,
                FrontendMessages.getMessage("confirm.cancel.alert"),
                FrontendMessages.getMessage("confirm.cancel.search.wizard.message"),
                ConfirmChoice3.YES,
                ConfirmChoice3.NO,
                JOptionPane.QUESTION_MESSAGE);
        if (option.isAffirmative()) {
            progressPage.setCanceled(true);
            cancelled = true;
            setVisible(false);
        }
    }
}
