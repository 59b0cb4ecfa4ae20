/*
 * Wizard page offering one radio button per SearchMode value and exposing the user's choice
 * through getSearchMode. createElements builds the selector. createLayoutPanel adds the selector
 * below an explanatory text and then hides the mode not offered on the current platform, so the
 * layout step depends on the selector already existing.
 */
package com.zendeno.frontend.jvmlist.wizard;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.jvmlist.JvmWizard;
import com.zendeno.frontend.jvmlist.SearchMode;
import com.zendeno.platform.PlatformUtils;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page to choose the JVM search mode.
 */
public class SearchModePage extends JvmWizardPage {
  private static final String PAGE_ID = SearchModePage.class.getName();

  private RadioButtonGroup<SearchMode> modeSelector;

  /**
   * Constructor.
   * @param wizard underlying wizard
   */
  public SearchModePage(JvmWizard wizard) {
    super(wizard, PAGE_ID);
    initPage();
  }

  /**
   * @return the selected search mode
   */
  public SearchMode getSearchMode() {
    return modeSelector.getSelected();
  }

  @Override
  protected String getTitle() {
    return "Choose JVM search mode";
  }

  // create elements
  @Override
  protected void createElements() {
    super.createElements();

    // mode selector
    modeSelector = new RadioButtonGroup<>(SearchMode.values());
  }

  // dialog layout
  @Override
  protected JPanel createLayoutPanel() {
    // A single growing column with one component per row; hidemode 3 keeps hidden radio buttons
    // from taking up space.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[grow]", "[]2*para[][]"));
    panel.add(new PlainTextArea("Please choose how you would like ZendeNo to search for " +
      "installed JREs and JDKs. 'Common locations' is fast and will find all relevant JVMs in most " +
      "cases. You can also skip the automatic search and configure JVMs manually in the next step."), "growx");
    // Indents the radio buttons by 15 pixels.
    modeSelector.addToPanel(panel, "gapleft 15");
      hideUnavailableModes(modeSelector);
    return panel;
  }

  // Hide search modes depending on the platform.
  protected void hideUnavailableModes(RadioButtonGroup<SearchMode> modeSelector) {
    // Exactly one of these two modes is hidden: LOCAL_HARD_DRIVES on AIX, NONE on every other
    // platform.
    if (PlatformUtils.current.isAix())
      modeSelector.getButton(SearchMode.LOCAL_HARD_DRIVES).setVisible(false);
    else
      modeSelector.getButton(SearchMode.NONE).setVisible(false);

  }

}
