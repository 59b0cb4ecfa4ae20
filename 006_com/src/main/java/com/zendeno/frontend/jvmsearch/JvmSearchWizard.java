/*
 * Runs a three-step JVM search: pick a mode, search on a background thread, then review the
 * results and merge them into a JvmListPanel. onPhaseRequested drives each step, creating a
 * JvmLocator that reports to the progress page and starting a SearchThread, which calls advance()
 * on the event thread when done. currentStep records the last step, so the check page loads the
 * worker's results only when it is reached from the search step. The cancelled flag is shared with
 * SearchThread and guarded by the wizard's monitor.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.wizard.PhaseHandler;
import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.jvmsearch.wizard.CheckJvmsPage;
import com.zendeno.frontend.jvmsearch.wizard.SearchModePage;
import com.zendeno.frontend.jvmsearch.wizard.SearchProgressPage;

import javax.swing.JComponent;

/**
 * Wizard to search for JVMs and merge them into a JVM list.
 */
public class JvmSearchWizard extends WizardPanel2 implements PhaseHandler
{
    public static final String STEP_SEARCH_TYPE = "jvmSearchType";
    public static final String STEP_SEARCH = "jvmSearch";
    public static final String STEP_CHECK = "jvmCheck";
    
    private static final int WIDTH2 = 650;
    private static final int HEIGHT2 = 450;

    private static final String HELP_TOPIC = "zendeno.setup";

    private SearchModePage modePage;
    private SearchProgressPage searchPage;
    private CheckJvmsPage checkPage;
    private String currentStep = "";
    /**
     * Read by SearchThread while it holds the wizard's monitor; cancel() sets it under the same
     * lock.
     */
    boolean cancelled = false;
    private JvmListPanel jvmListPanel;
    JvmLocator searchWorker;

    public JvmSearchWizard(JvmListPanel jvmListPanel)
    {
        super(null, "JRE Search");
        this.jvmListPanel = jvmListPanel;
        // jvmListPanel must be set before initialize(), since initPages hands it to CheckJvmsPage.
        initialize();
    }

    @Override
    protected void buildPhases()
    {
        addStep(STEP_SEARCH_TYPE, "JVM search mode");
        addStep(STEP_SEARCH, "Search for JVMs");
        addStep(STEP_CHECK, "Check found JVMs");
    }

    @Override
    public void onPhaseRequested(String phaseName)
    {
        if (phaseName.equals(STEP_SEARCH_TYPE))
        {
            modePage.activate();
        }
        else if (phaseName.equals(STEP_SEARCH))
        {
            SearchMode searchMode = modePage.getSelectedMode();
            // The progress page is passed as the JvmSearchListener. The worker is created even for
            // NONE, so the check step can still query it for results.
            searchWorker = new JvmLocator(searchPage, searchMode, false);

            // no search selected: go straight on to the next step
            if (searchMode == SearchMode.NONE)
            {
                // Recorded before advance() so that the check step sees it follows the search
                // step.
                currentStep = phaseName;

                advance();

                return;
            }

            searchPage.activate();

            // The search runs off the event thread; SearchThread advances the wizard when the
            // search ends.
            new SearchThread(this).start();
        }
        else if (phaseName.equals(STEP_CHECK))
        {
            // Results are loaded only when coming from the search step; the second value is later
            // matched against JVM names when merging.
            if (currentStep.equals(STEP_SEARCH))
                checkPage.loadFoundJvms(searchWorker.getJvms(), searchWorker.getDefaultJvmHome());
            checkPage.activate();
        }

        currentStep = phaseName;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    protected int getWizardWidth()
    {
        return WIDTH2;
    }

    @Override
    protected int getWizardHeight()
    {
        return HEIGHT2;
    }

    @Override
    protected void initialize()
    {
        super.initialize();

        initPages();
    }

    @Override
    protected void onShow()
    {
        super.onShow();

        FrontendUtil.enableHelpKey(getRootPane(), HELP_TOPIC);
    }

    @Override
    protected boolean isPhaseAllowed(String phase)
    {
        // The search step is reported as not allowed; every other step defers to the superclass.
        if (phase.equals(STEP_SEARCH))
            return false;

        return super.isPhaseAllowed(phase);
    }

    @Override
    protected boolean autoStart()
    {
        return false;
    }

    public void mergeIntoJvmList()
    {
        checkPage.mergeIntoJvmList();
    }

    protected void initPages()
    {
        modePage = new SearchModePage(this);
        searchPage = new SearchProgressPage(this);
        checkPage = new CheckJvmsPage(this, jvmListPanel);

        addPanel(modePage);
        addPanel(searchPage);
        addPanel(checkPage);
    }

    @Override
    public synchronized void cancel()
    {
        // cancel() is synchronized with SearchThread's check, so a search that ends after the flag
        // is set sees it and does not schedule advance().
        YesNo ans = (YesNo) FrontendUtil.askEnumOption(this, "Really cancel the search wizard?", YesNo.YES, YesNo.NO, 3);
        if (ans.isYes())
        {
            // Raises the flag that the progress page reports through isCanceled.
            searchPage.setCancelled(true);
            cancelled = true;
            this.setVisible(false);
        }
    }

    @Override
    protected JComponent createSidebarFooter()
    {
        return null;
    }
}
