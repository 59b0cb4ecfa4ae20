/*
 * First wizard page; it offers one radio button per SearchMode value for how to search for
 * installed JVMs, and the choice is read back through getSelectedMode. init creates the button
 * group before createPanel adds it to the panel. hideUnavailableModes then hides one mode,
 * depending on the operating system.
 */
package com.zendeno.frontend.panels.config.jvms.wizard;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.config.jvms.JvmSearchHost;
import com.zendeno.frontend.panels.config.jvms.SearchMode;
import com.zendeno.probe.SystemEnvironment;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SearchModePage extends WizardPage {
  private static final String CLASS_NAME = SearchModePage.class.getName();

  /**
   * Created in init and null before then, so getSelectedMode depends on init having run.
   */
  private EnumRadioButtonGroup<SearchMode> modeSelector;

  public SearchModePage(JvmSearchHost frame) {
    super(frame, CLASS_NAME);
    buildPage();
  }

  public SearchMode getSelectedMode() {
    return modeSelector.getSelected();
  }

  @Override
  protected String getTitle() {
    return FrontendMessages.getMessage("choose.jvm.search.mode.label");
  }

  @Override
  protected void init() {
    super.init();
    modeSelector = new EnumRadioButtonGroup<SearchMode>(SearchMode.values());
  }

  @Override
  protected JPanel createPanel() {
    // "hidemode 3" makes MigLayout give hidden components no space, so a hidden radio button
    // leaves no gap.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[grow]", "[]2*para[][]"));
    panel.add(new MessageLabel(FrontendMessages.getText(
        "jvm.search.options",
        "Please choose how you would like ZendeNo to search for installed JREs and JDKs. " +
        "'Common locations' is fast and will find all relevant JVMs in most cases. " +
        "You can also skip the automatic search and configure JVMs manually in the next step.")), "growx");
    modeSelector.addTo(panel, "gapleft 15");
    hideUnavailableModes(modeSelector);
    return panel;
  }

  protected void hideUnavailableModes(EnumRadioButtonGroup<SearchMode> modeSelector) {
    // On macOS the local-hard-drives search is hidden; on every other system the NONE option is
    // hidden instead.
    if (SystemEnvironment.isMac()) {
      modeSelector.getButton(SearchMode.LOCAL_HARD_DRIVES).setVisible(false);
    }
    else {
      modeSelector.getButton(SearchMode.NONE).setVisible(false);
    }
  }
}
