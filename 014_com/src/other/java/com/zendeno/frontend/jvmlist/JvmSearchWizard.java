/*
 * Three-step wizard. It lets the user pick a search mode, runs a JvmSearcher on a background
 * thread while a progress page shows its status, then passes the found JVMs and the default home
 * to a results page that can merge them into a JvmListPanel. onPhaseChanged drives the steps, and
 * lastStep records the previous phase so results are loaded only when arriving from the search
 * step. The search thread and cancel synchronize on the wizard, so a cancelled wizard does not
 * advance when the search ends.
 */
package com.zendeno.frontend.jvmlist;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.jvmlist.wizard.MergeResultsPage;
import com.zendeno.frontend.jvmlist.wizard.SearchModePage;
import com.zendeno.frontend.jvmlist.wizard.SearchProgressPage;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JvmSearchWizard extends WizardPanel implements PhaseListener {

  public static final String SEARCH_TYPE_STEP = "jvmSearchType";
  public static final String SEARCH_STEP = "jvmSearch";
  public static final String CHECK_STEP = "jvmCheck";

  private static final int WIDTH = 650;
  private static final int HEIGHT = 450;
  private static final String SETUP_HELP_ID = "zendeno.setup";

  private SearchModePage searchTypePage;
  private SearchProgressPage searchPage;
  private MergeResultsPage checkPage;
  private String lastStep = "";
  private boolean cancelled = false;
  private JvmListPanel config;
  private JvmSearcher searcher;

  public JvmSearchWizard(JvmListPanel config) {
    super(null, "JRE Search");
    this.config = config;
    initialize();
  }

  @Override
  public void onPhaseChanged(String newPhase) {
    switch (newPhase) {
      case SEARCH_TYPE_STEP:
        searchTypePage.activate();
        break;
      case SEARCH_STEP:
        SearchType searchType = searchTypePage.getSearchMode();
        // The progress page is the SearchListener, so its canceled flag is what stops the walk.
        searcher = new JvmSearcher(searchPage, searchType, false);
        // NONE skips the search. lastStep is set first so that the check step, if entered next,
        // still receives the empty results.
        if (searchType == SearchType.NONE) {
          lastStep = newPhase;
          gotoNextPhase();
          return;
        }
        searchPage.activate();

        new Thread() {
          {
            setName("JVM search");
            setPriority(Thread.MIN_PRIORITY + 2);
          }

          @Override
          public void run() {
            try {
              searcher.runSearch();
            } finally {
              // Testing cancelled under the same lock that cancel holds keeps the wizard from
              // moving on once the user has confirmed cancellation.
              synchronized (JvmSearchWizard.this) {
                if (!cancelled) {
                  SwingUtilities.invokeLater(() -> gotoNextPhase());
                }
              }
            }
          }
        }.start();
        break;
      case CHECK_STEP:
        if (lastStep.equals(SEARCH_STEP)) {
          checkPage.setResults(searcher.getJvms(), searcher.getDefaultJvmHome());
        }
        checkPage.activate();
        break;
    }
    lastStep = newPhase;
  }

  /**
   * Reports whether the wizard was cancelled.
   */
  public boolean createSidebar() {
    return cancelled;
  }

  @Override
  protected int getDialogWidth() {
    return WIDTH;
  }

  @Override
  protected int getDialogHeight() {
    return HEIGHT;
  }

  @Override
  protected void initialize() {
    super.initialize();
    createPages();
  }

  @Override
  protected void onShow() {
    super.onShow();
    IconLoader.getContext().bindHelpKey(getRootPane(), SETUP_HELP_ID);
  }

  @Override
  protected boolean isPhaseEnterable(String phase) {
    // The search step is never enterable through this check; other phases defer to the superclass.
    if (phase.equals(SEARCH_STEP)) {
      return false;
    }
    return super.isPhaseEnterable(phase);
  }

  @Override
  protected boolean shouldInitialize() {
    return false;
  }

  /**
   * Delegates to the results page to merge the found JVMs into the list.
   */
  public void showOverlay() {
    checkPage.mergeIntoList();
  }

  @Override
  protected void buildPhases() {
    addPhase(SEARCH_TYPE_STEP, "JVM search mode");
    addPhase(SEARCH_STEP, "Search for JVMs");
    addPhase(CHECK_STEP, "Check found JVMs");
  }

  protected void createPages() {
    searchTypePage = new SearchModePage(this);
    searchPage = new SearchProgressPage(this);
    checkPage = new MergeResultsPage(this, config);
    // Pages are added in the same order as the phases declared in buildPhases.
    addPanel(searchTypePage);
    addPanel(searchPage);
    addPanel(checkPage);
  }

  /**
   * Asks for confirmation first. Only on yes is the search told to stop, the cancelled flag set
   * and the wizard hidden, all while holding the lock the search thread uses.
   */
  @Override
  public void cancel() {
    synchronized (this) {
      if (((YesNo) IconLoader.showEnumOption(this, "Confirm cancel", "Really cancel the search wizard?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE)).isYes()) {
        searchPage.setCanceled(true);
        cancelled = true;
        setVisible(false);
      }
    }
  }

  @Override
  protected JComponent createSidebarFooter() {
    return null;
  }

}
